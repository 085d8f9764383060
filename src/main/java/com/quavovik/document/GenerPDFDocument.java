/*
 * Fills PDF form templates from a value map and lays out SWIFT message drafts as PDF pages, using
 * iText, with wrappers that hand the bytes to an IStream or write them to filePath/filenam.pdf.
 * For a form, generateAppStream stamps the logo, watermark and signature images, then fills and
 * flattens the fields. addPdfAttach then reads the result back, clears the buffer and rebuilds it
 * with an attachment page appended. generateSwiftStream writes a tag table, then rereads its
 * output to stamp a watermark under each page. The attachment and watermark steps cast the
 * OutputStream to ByteArrayOutputStream, so callers are expected to pass one. getPDFFields and
 * main list a template's field names.
 */
package com.quavovik.document;

import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sss.common.model.IStream;
import org.sss.presentation.zk.ZkUtils;

public class GenerPDFDocument {
	static final Log log = LogFactory.getLog(GenerPDFDocument.class);

	/**
	 * Lists the form field names of the template at filePath/filenam, in the order the AcroFields
	 * map yields its keys; a template without form fields gives an empty list.
	 */
	public static List<String> getPDFFields(String filePath, String filenam)
			throws IOException, DocumentException {
		List<String> lst = new ArrayList<String>();
		File templetFile = new File(filePath, filenam);
		PdfReader reader = new PdfReader(FileUtils.readFileToByteArray(templetFile));
		reader.consolidateNamedDestinations();
		// The stamper writes to a throwaway buffer; it is opened only to reach the form fields,
		// and its output is dropped on close.
		PdfStamper stamper = new PdfStamper(reader, new ByteArrayOutputStream());
		AcroFields fields = stamper.getAcroFields();
		for (Object field : fields.getFields().keySet()) {
			lst.add(field.toString());
		}
		stamper.close();
		reader.close();
		return lst;
	}
	
	/**
	 * 根据模版生成申请书PDF文件
	 * @param filenam -- 文件名字
	 * @param filePath -- 目标文件路径
	 * @param templetFile -- pdf模版
	 * @param map -- 表单内容
	 * @param logoFile -- logo文件
	 * @throws IOException
	 * @throws DocumentException
	 */
	public static void generatePdfFile(String filenam, String filePath,
			String templetFile, Map<String, Object> map, String logoFile, IStream stream)
			throws IOException, DocumentException {
		// Builds the PDF through the stream, which must hand out a ByteArrayOutputStream, and
		// keeps the bytes for the file copy below.
		byte[] appdata = generateApplyDocument(templetFile, map, logoFile, stream);
		if (appdata == null)
			return;
		// The target is filePath plus "/" plus filenam plus ".pdf"; an existing file of that name
		// is overwritten.
		FileOutputStream fos = new FileOutputStream(new File(filePath + "/"
				+ filenam + ".pdf"));
		fos.write(appdata);
		fos.flush();
		fos.close();
	}
	
	/**
	 *  根据模版生成申请书PDF数据，并写入stream
	 * @param templetFile -- pdf模版
	 * @param map -- 表单内容
	 * @param logoFile -- logo文件
	 * @param stream -- 输出流
	 * @throws IOException
	 * @throws DocumentException
	 */
	public static byte[] generateApplyDocument(String templetFile,
			Map<String, Object> map, String logoFile,IStream stream) 
			throws IOException, DocumentException {
		// Because of the cast on return, the stream must hand out a ByteArrayOutputStream; any
		// other kind fails with ClassCastException after the PDF has been written.
		OutputStream os = stream.getOutputStream();
		generateAppStream(templetFile, map, logoFile, os);
		stream.setType("pdf");
		// The stream name is the template's file name with ".pdf" appended, so a template path
		// ending in "apply.pdf" gives "apply.pdf.pdf".
		String pdfnam = FilenameUtils.getName(templetFile);
		stream.setName(pdfnam + ".pdf");
		return ((ByteArrayOutputStream) os).toByteArray();
	}
	

	/**
	 * 生成pdf文件
	 * @param filenam
	 * @param filePath
	 * @param templetFile
	 * @param map
	 * @param logoFile
	 * @throws IOException
	 * @throws DocumentException
	 */
	public static void createApplyPdfFile(String filenam, String filePath,
			String templetFile, Map<String, Object> map, String logoFile)
			throws IOException, DocumentException {
		// A local buffer, so no IStream is needed here; it must be a ByteArrayOutputStream because
		// the attachment step in generateAppStream reads the bytes back from it.
		OutputStream os = new ByteArrayOutputStream();
		generateAppStream(templetFile, map, logoFile, os);
		FileOutputStream fos = new FileOutputStream(new File(filePath + "/"
				+ filenam + ".pdf"));
		fos.write(((ByteArrayOutputStream) os).toByteArray());
		fos.flush();
		fos.close();
	}

	/**
	 * 根据模板生产申请书输出流
	 * @param templetFile
	 * @param map
	 * @param logoFile
	 * @param os
	 * @throws IOException
	 * @throws DocumentException
	 */
	public static void generateAppStream(String templetFile,
			Map<String, Object> map, String logoFile, OutputStream os)
			throws IOException, DocumentException {
		String fieldName, strValue;
		Object objValue;

		// Date values in plain fields (keys without a dot) print as two-digit year, month and day.
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
		try {
			// Any exception in this block is logged and thrown on to the caller.
			PdfReader reader = new PdfReader(templetFile);
			reader.consolidateNamedDestinations();
			// Stamping goes straight into os; the flattened form is later read back from os by
			// addPdfAttach.
			PdfStamper stamper = new PdfStamper(reader, os);
			/**
			 * 添加logo图片
			 */
			File logo = new File(logoFile == null ? "" : logoFile);
			if (logo.exists() && logo.isFile()) {
				Image img = Image.getInstance(FileUtils.readFileToByteArray(logo));
				// The logo is scaled to 333 by 43 points and placed at x 58, y 770 on page 1 only,
				// under the page content.
				img.scaleAbsolute(333, 43);// 直接设定显示尺寸
				img.setAbsolutePosition(58, 770);// 绝对位置
				PdfContentByte under = stamper.getUnderContent(1);
				under.addImage(img);
			}

			Image signImg = null;
			// The "signfile" entry holds a path to a signature image; it is drawn on every page
			// below, and the key is skipped when fields are filled.
			objValue = map.get("signfile");
			if (objValue != null) {
				File sign = new File(objValue.toString());
				if (sign.exists() && sign.isFile()) {
					signImg = Image.getInstance(FileUtils.readFileToByteArray(sign));
					signImg.scaleAbsolute(55, 55);// 直接设定显示尺寸
					signImg.setAbsolutePosition(300, 770);// 绝对位置
				}
			}

			// The watermark "apply.gif" is looked up beside the logo; when the logo path has no
			// parent, getParent() is null and File resolves "apply.gif" against the working
			// directory.
			File water = new File(logo.getParent(), "apply.gif");
			log.debug(logo.getParent() + "");
			Image waterImg = null;
			if (water.exists() && water.isFile()) {
				waterImg = Image.getInstance(FileUtils.readFileToByteArray(water));
			}
			int pagenb = reader.getNumberOfPages();
			// Pages are numbered from 1, and the same Image objects are added to each page, so
			// watermark and signature appear on all of them.
			for (int i = 1; i <= pagenb; i++) {
				PdfContentByte under = stamper.getUnderContent(i);
				if (waterImg != null) {
					waterImg.scaleAbsolute(520, 390);// 直接设定显示尺寸
					waterImg.setAbsolutePosition(80, 230);// 绝对位置
					under.addImage(waterImg);
				}
				if (signImg != null) {
					// Templates whose path contains "cptopn" get the signature over the page
					// content with colour-key transparency; all others get it underneath the
					// content.
					if(templetFile.indexOf("cptopn")>=0){
						PdfContentByte over = stamper.getOverContent(i);
						signImg.setTransparency(new int[] { 0x00, 0x19 });
						over.addImage(signImg);
					}
					else
						under.addImage(signImg);
				}
			}

			AcroFields fields = stamper.getAcroFields();
			// A CJK font from iText's Asian font set, so Chinese text in values renders; it is
			// applied to each field before that field's value is set.
			BaseFont font = BaseFont.createFont("STSong-Light",
					"UniGB-UCS2-H", false);
			// Keys are routed by what follows the first dot: nothing sets the field directly, "c"
			// writes a code-table label, "a" takes name/value pairs, "f" spreads a list over
			// numbered fields, and anything else is read as a count of numbered sub-fields.
			for (String key : map.keySet()) {
				fieldName = key;
				// These keys carry attachment, locale and signature data that is used elsewhere,
				// so they are never treated as field names.
				if (fieldName.startsWith("attlst")
						|| fieldName.equals("locale")
						|| fieldName.equals("signfile"))
					continue;
				objValue = map.get(key);
				// Null values are skipped, which leaves the template's own value in place.
				if (objValue != null && objValue.toString() != null) {
					log.debug(fieldName + "\tvalue=" + objValue);
					fields.setFieldProperty(fieldName, "textFont", font, null);
					int numPath = fieldName.indexOf(".");
					if (numPath < 0) {
						if (objValue instanceof Date) {
							String datestr = sdf.format(objValue);
							// setField returns false when the template has no field of that name;
							// this is only logged, and filling goes on.
							if (!fields.setField(fieldName, datestr))
								log.error("set Field ===[" + fieldName
										+ "] fialure");
						} else if (!fields.setField(fieldName,
								objValue.toString())) {
							log.error("set Field ===[" + fieldName
									+ "] fialure");
						}
					} else {
						String fName = fieldName.substring(0, numPath);
						// Example: key "ccy.cCCY" with value "USD" looks up "USD" in code table
						// "CCY" and writes the label into field "ccy"; if no label is found, the
						// field is left alone.
						if (fieldName.substring(numPath + 1).startsWith("c")) {
							Object lo = map.get("locale");
							// Without a Locale under "locale", labels are taken in simplified
							// Chinese.
							if (lo == null || !(lo instanceof Locale)) {
								lo = java.util.Locale.SIMPLIFIED_CHINESE;
							}
							String ctbvalue = ZkUtils.tbl
									.getCodetableLabel((Locale) lo,
											fieldName.substring(numPath + 2),
											objValue.toString());
							log.debug(fName + "\tcodeto|" + ctbvalue);
							if (ctbvalue != null) {
								fields.setFieldProperty(fName, "textFont",
										font, null);
								fields.setField(fName, ctbvalue);
							}
						} else if (fieldName.substring(numPath + 1).startsWith(
								"a")) { // 逗号分隔的 名称,值 成对填入
							// Values must come in pairs, and an odd count ends with
							// ArrayIndexOutOfBoundsException on the last name. Example: key
							// "ben.a" with "Nam,X,Adr,null" sets benNam to "X" and skips benAdr,
							// because the text "null" marks an empty value.
							String[] values = objValue.toString().split(",");
							for (int i = 0; i < values.length;) {
								String nam = values[i];
								String value = values[i + 1];
								if (!"null".equals(value))
									fields.setField(fName + nam, value);
								log.debug("name=" + fName + nam + " value="
										+ value);
								i = i + 2;
							}
						} else if (fieldName.substring(numPath + 1).startsWith(
								"f")) { // 逗号分隔的值依次填入 fName0, fName1...，fc 时先转码表
							// Example: key "goods.f" with "A,B,C" fills goods0, goods1 and goods2;
							// with "goods.fcUNIT", each value is first replaced by its label from
							// code table "UNIT" when one exists.
							String[] values = objValue.toString().split(",");
							boolean needCtb = false;
							if (fieldName.substring(numPath + 1)
									.startsWith("fc"))
								needCtb = true;
							log.debug("needCtb?" + needCtb);
							Object lo = map.get("locale");
							if (lo == null || !(lo instanceof Locale)) {
								lo = java.util.Locale.SIMPLIFIED_CHINESE;
							}
							for (int i = 0; i < values.length; i++) {
								String value = values[i];
								if (needCtb) {
									// The substring from numPath + 3 skips the dot and the "fc"
									// prefix, leaving the code-table name.
									String ctbvalue = ZkUtils.tbl.getCodetableLabel(
											(Locale) lo, fieldName.substring(numPath + 3),
											value);
									if (ctbvalue != null) {
										value = ctbvalue;
										log.debug(fieldName + "fv value=" + value);
										fields.setFieldProperty(fieldName.substring(0, numPath) + i, "textFont", font, null);
										
									}
								}
								if (!"null".equals(value))
									fields.setField(fieldName.substring(0, numPath) + i,value);
								log.debug("name=" + fieldName.substring(0, numPath) + i
										+ " value=" + value);
							}
						} else {// 后缀为字段个数
							// Any other suffix must be an integer; a key such as "x.b" throws
							// NumberFormatException, which the catch below logs and rethrows.
							String num = fieldName.substring(numPath + 1);
							int muni = Integer.parseInt(num);
							if (objValue instanceof Date) {
								String datestr = null;
								// A date is split into parts for fields fName1, fName2 and so on:
								// count 3 gives year, month and day, count 4 adds the hour, and
								// any other count sets nothing.
								if (muni == 3) {
									datestr = new SimpleDateFormat("yyyy;MM;dd").format(objValue);
								} else if (muni == 4) {
									datestr = new SimpleDateFormat("yyyy;MM;dd;HH").format(objValue);
								}
								String tName = fieldName.substring(0, numPath);
								String[] date = datestr == null ? new String[0] : datestr.split(";");
								for(int i=0;i<date.length;i++){
									fields.setField(tName + (i+1),date[i]);
								}
							}else{
								strValue = objValue.toString();
								// At most muni characters are used. Example: key "acct.5" with
								// "12345" sets acct0 to "1" through acct4 to "5", and "1234567"
								// would stop after acct4.
								for (int i = 0; i < strValue.length(); i++) {
									if (i >= muni) break;
									log.debug("set Field ===[" + fName + i
											+ "] ");
									String one = null;
									String flg = "√";
									// Known option values tick one box instead. For example, key
									// "flag.3" with "2" puts "√" into flag2. Because these are
									// whole-value matches, the same field is set again on each
									// pass of the loop.
									if (strValue.equals("D")
											|| strValue.equals("Normal")
											|| strValue.equals("APPLICANT")
											|| strValue.equals("YES")
											|| strValue.equals("1")
											|| strValue.equals("Advance Payment")) {
										one = flg + "";
										if (!fields.setField(fName + 1, one))
											log.error("fialure");
									} else if (strValue.equals("P")
											|| strValue.equals("Urgent")
											|| strValue.equals("BENEFICIARY")
											|| strValue.equals("NO")
											|| strValue.equals("2")
											|| strValue
													.equals("Payment Against Delivery")) {
										one = flg + "";
										if (!fields.setField(fName + 2, one))
											log.error("fialure");
									} else if (strValue.equals("M")
											|| strValue.equals("FREE")
											|| strValue.equals("3")
											|| strValue.equals("Refund")
											|| strValue.equals("SHA")) {
										one = flg + "";
										if (!fields.setField(fName + 3, one))
											log.error("fialure");
									} else if (strValue.equals("4")
											|| strValue.equals("Others")) {
										one = flg + "";
										if (!fields.setField(fName + 4, one))
											log.error("fialure");
									} else if (strValue.equals("5")) {
										one = flg + "";
										if (!fields.setField(fName + 4, one))
											log.error("fialure");
									} else if (strValue.equals("6")) {
										one = flg + "";
										if (!fields.setField(fName + 4, one))
											log.error("fialure");
									} else {
										// Values that match no option list are spread one
										// character per field, starting at index 0.
										one = strValue.charAt(i) + "";
										if (!fields.setField(fName + i, one))
											log.error("fialure");
									}
								}
							}
						}
					}
				}
				
			}
			// Flattening turns the fields into plain page content, so the filled values can no
			// longer be edited.
			stamper.setFormFlattening(true);
			stamper.close();
			reader.close();
			// Closing the stamper also closes os, but closing a ByteArrayOutputStream has no
			// effect, so addPdfAttach can still read the finished bytes from it.
			addPdfAttach(map, os);
			os.close();
		} catch (Exception e) {
			log.error("", e);
			throw e;
		}
	}
	
	/**
	 * 在文档中加入附件页
	 * @param map - 数据Map
	 * @param logoFile - logo文件
	 * @param stream
	 * @throws DocumentException
	 * @throws IOException
	 */
	public static void addPdfAttach(Map<String, Object> map, String logoFile,
			IStream stream) throws DocumentException, IOException {
		// The stream's buffer may already hold a PDF, and the attachment step appends to it; if
		// the buffer is empty, the attachment pages are written alone.
		OutputStream os = stream.getOutputStream();
		addPdfAttach(map, os);
		File logo = new File(logoFile == null ? "" : logoFile);
		// Re-stamping needs a PDF in the buffer: the bytes are read, the buffer is cleared, and
		// the stamper writes the version with the logo back into it.
		if (logo.exists() && logo.isFile()) {
			PdfReader reader = new PdfReader(
					((ByteArrayOutputStream) os).toByteArray());
			reader.consolidateNamedDestinations();
			((ByteArrayOutputStream) os).reset();
			PdfStamper stamper = new PdfStamper(reader, os);
			Image img = Image.getInstance(FileUtils.readFileToByteArray(logo));
			img.scaleAbsolute(333, 43);// 直接设定显示尺寸
			img.setAbsolutePosition(58, 770);// 绝对位置
			PdfContentByte under = stamper.getUnderContent(1);
			under.addImage(img);

			stamper.setFormFlattening(true);

			stamper.close();
		}
		os.close();
	}
	
	/**
	 * 在PDF中增加附件页
	 * @param map -- 数据
	 * @param os -- 输出流
	 * @throws DocumentException
	 * @throws IOException
	 */
	private static void addPdfAttach(Map<String, Object> map, OutputStream os)
			throws DocumentException, IOException {
		// "attlst" is a semicolon list such as "true;remark,Remarks;memo". "true" and "false"
		// switch the title, with the last one winning, and every other token names a map key with
		// an optional description after the first comma.
		Object attlstvalues = map.get("attlst");
		if (attlstvalues != null && attlstvalues.toString() != null
				&& !"".equals(attlstvalues.toString())) {
			log.debug("attlst=" + attlstvalues.toString());
			List<String[]> att = new ArrayList<String[]>();
			boolean needTitle = true;
			for (String lstvalue : attlstvalues.toString().split(";")) {
				if ("true".equalsIgnoreCase(lstvalue)) {
					needTitle = true;
				}else if ("false".equalsIgnoreCase(lstvalue)){
					needTitle = false;
				}else{
					int idx = lstvalue.indexOf(",");
					String fldname = null;
					if (idx >= 0) {
						fldname = lstvalue.substring(0, idx);
					} else {
						fldname = lstvalue;
					}
					// The named entry must be a String, or the cast throws ClassCastException;
					// keys whose value is null or empty are left out.
					String fldvalue = (String) map.get(fldname);
					if (fldvalue != null && !"".equals(fldvalue)) {
						String flddesc = null;
						if (idx >= 0) {
							flddesc = lstvalue.substring(
									lstvalue.indexOf(",") + 1, lstvalue.length());
						}
						att.add(new String[] { fldvalue, flddesc });
					}
				}
			}
			// With nothing to list, os is left untouched.
			if (att.size() <= 0)
				return;
			// The current PDF is copied out before the buffer is cleared, because the new Document
			// writes into the same buffer.
			byte[] before = ((ByteArrayOutputStream) os).toByteArray();
			((ByteArrayOutputStream) os).reset();
			// Negative left and right margins let the table reach past the usual A4 margins.
			Document doc = new Document(PageSize.A4, -28, -28, 20, 40);
			PdfWriter writer = PdfWriter.getInstance(doc, os);
			doc.open();
			/**
			 * 如果冠生成前已经有页了，装入。
			 */
			log.debug("size be=" + before.length);
			// Each existing page is imported and redrawn at the origin, with the first page's size
			// used for all of them; the final newPage starts the attachment on a page of its own.
			if (before.length > 0) {
				PdfReader rdr = new PdfReader(
						before);
				PdfContentByte cb = writer.getDirectContent();
				PdfImportedPage page;
				doc.setPageSize(rdr.getPageSize(1));
				int pageCount = rdr.getNumberOfPages();
				int p = 0;
				for (int i = 0; i < pageCount;) {
					doc.newPage();
					p = p + 1;
					i = i + 1;
					// Imported pages are numbered from 1, so i is raised before the call.
					page = writer.getImportedPage(rdr, i);
					cb.addTemplate(page, 0, 0);
				}
				doc.newPage();
			}

			// A single-column borderless table holds the attachment; the title and rule rows, when
			// present, are marked as headers so they repeat at the top of each page.
			Table tb = new Table(1);
			tb.setBorder(Rectangle.NO_BORDER);
			tb.setBorderWidth(0);

			BaseFont bf = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H",
					false);
			Cell title;
			if(needTitle){
				Font fonttitle = new Font(bf, 14, Font.BOLD);
				title = new Cell(new Chunk("申请书附件", fonttitle));
				title.setBorder(Rectangle.NO_BORDER);
				title.setBorderWidth(0);
				title.setHorizontalAlignment("CENTER");
				tb.addCell(title);
				BaseFont fline = FontFactory.getFont(
						FontFactory.COURIER).getCalculatedBaseFont(false);
				fonttitle = new Font(fline, 16, Font.BOLD);
				title = new Cell(new Chunk("______________________________________________________",fonttitle));
				title.setBorder(Rectangle.NO_BORDER);
				title.setBorderWidth(0);
				title.setHorizontalAlignment("CENTER");
				tb.addCell(title);
				tb.endHeaders(); // end header
			}
			Font font = new Font(bf, 12, Font.NORMAL);
			// Each entry becomes a description row ending in ":" when a description was given,
			// followed by the value row.
			for (String[] values : att) {
				if (values[1] == null || "".equals(values[1])) {
				} else {
					Cell cell = new Cell(new Chunk(values[1] + ":", font));
					cell.setBorder(Rectangle.NO_BORDER);
					cell.setBorderWidth(20);
					tb.addCell(cell);
				}
				Cell cel2 = new Cell(new Chunk(values[0], font));
				cel2.setBorder(Rectangle.NO_BORDER);
				cel2.setBorderWidth(0);
				tb.addCell(cel2);
			}
			doc.add(tb);

			doc.close();
			writer.close();
		}
	}

	/**
	 * 生成 swift文稿文件
	 * @param data -- 文稿数据
	 * @param stream -- 文稿输出流
	 * @param trnnam -- 单据或交易类型名字
	 * @param waterfilePath -- 水印图片所在路径
	 * @param filePath -- 文件生成路径
	 * @param filenam -- 文件名字
	 * @throws DocumentException
	 * @throws IOException
	 */
	public static void generateSwiftFile(Map<String, String[]> data,
			IStream stream, String trnnam, String waterfilePath,
			String filePath, String filenam) throws DocumentException,
			IOException {
		// Writes the same bytes the stream received to filePath/filenam.pdf, overwriting any
		// existing file.
		byte[] swData = generateSwiftDocument(data, stream, trnnam,
				waterfilePath);
		if (swData == null)
			return;
		FileOutputStream fos = new FileOutputStream(new File(filePath + "/"
				+ filenam + ".pdf"));
		fos.write(swData);
		fos.flush();
		fos.close();
	}

	/**
	 * 生成 swift文稿并保存为pdf文件
	 * 
	 * @param data
	 * @param trnnam
	 * @param waterfilePath
	 * @param filePath
	 * @param filenam
	 * @throws IOException
	 * @throws DocumentException
	 */
	public static void createTcoPdfFile(Map<String, String[]> data,
			String trnnam, String waterfilePath,
			String filePath, String filenam) throws IOException,
			DocumentException {

		OutputStream os = new ByteArrayOutputStream();
		// Drafts saved this way always use the first-send layout, with the FROM block and the
		// draft watermark.
		generateSwiftStream(data, os, trnnam, waterfilePath, false);

		FileOutputStream fos = new FileOutputStream(new File(filePath + "/"
				+ filenam + ".pdf"));
		fos.write(((ByteArrayOutputStream) os).toByteArray());
		fos.flush();
		fos.close();
	}

	/**
	 * 生成 swift文稿数据
	 * @param data -- 文稿数据
	 * @param stream -- 文稿输出流
	 * @param trnnam -- 单据或交易类型名字
	 * @param waterfilePath -- 水印图片所在路径
	 * @return
	 * @throws DocumentException
	 * @throws IOException
	 */
	public static byte[] generateSwiftDocument(Map<String, String[]> data,
			IStream stream, String trnnam, String waterfilePath)
			throws DocumentException, IOException {
		// A shortcut for the first-send layout.
		return generateSwiftDocument(data, stream, trnnam, waterfilePath, false);
	}

	/**
	 * 生成 swift文稿文件
	 * @param data -- 文稿数据
	 * @param stream -- 文稿输出流
	 * @param trnnam -- 单据或交易类型名字
	 * @param waterfilePath -- 水印图片所在路径
	 * @param isSW2 -- 是否是二次发送状态
	 * @return
	 * @throws DocumentException
	 * @throws IOException
	 */
	public static byte[] generateSwiftDocument(Map<String, String[]> data,
			IStream stream, String trnnam, String waterfilePath, boolean isSW2)
			throws DocumentException, IOException {
		// Type and name are set before generation, and the name is trnnam plus ".pdf".
		stream.setType("pdf");
		stream.setName(trnnam + ".pdf");
		OutputStream os = stream.getOutputStream();
		generateSwiftStream(data, os, trnnam, waterfilePath, isSW2);
		// The stream must hand out a ByteArrayOutputStream, both for this cast and for the
		// watermark step inside generateSwiftStream.
		return ((ByteArrayOutputStream) os).toByteArray();
	}

	/**
	 * 生成swift文稿导出流
	 * @param data -- 文稿数据
	 * @param os -- 文稿输出流
	 * @param trnnam -- 单据或交易类型名字
	 * @param waterfilePath -- 水印图片所在路径
	 * @param isSW2 -- 是否是二次发送状态
	 * @throws DocumentException
	 * @throws IOException
	 */
	public static void generateSwiftStream(Map<String, String[]> data,
			OutputStream os, String trnnam, String waterfilePath, boolean isSW2)
			throws DocumentException, IOException {
		log.debug("data======" + data.size());
		Document doc = null;
		doc = new Document(PageSize.A4, -28, -28, 20, 40);
		BaseFont bf = FontFactory.getFont(FontFactory.COURIER)
				.getCalculatedBaseFont(false);
		// Writer 对象
		PdfWriter writer = PdfWriter.getInstance(doc, os);

		doc.open();
		String title = null;
		// On a second send, the title comes from the first element of the "MT" entry, which must
		// then exist. Otherwise the transaction name picks a fixed title, and unknown names get a
		// blank one.
		if (isSW2) {
			title = "MT-" + data.get("MT")[0];
		} else {
			if (trnnam.equals("litopn")) {
				title = "SWF700";
			} else if (trnnam.equals("gitopn")) {
				title = "SWF760";
			} else if (trnnam.equals("litame")) {
				title = "SWF707";
			} else if (trnnam.equals("gitame")) {
				title = "SWF767";
			} else {
				title = " ";
			}
		}

		Table table = new Table(5);
		table.setBorder(Rectangle.NO_BORDER);
		table.setBorderWidth(0);
		// Relative widths for the description, colon, tag, colon and value columns.
		float wids[] = { 40f, 1f, 5f, 1f, 72 };
		table.setWidths(wids);
		Font font = new Font(bf, 16, Font.BOLD);
		Cell cell = new Cell(new Chunk(title, font));
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setBorderWidth(0);
		cell.setHorizontalAlignment("CENTER");
		cell.setColspan(5);
		table.addCell(cell);

		cell = new Cell(
				new Chunk(
						"______________________________________________________",
						font));
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setBorderWidth(0);
		cell.setHorizontalAlignment("CENTER");
		cell.setColspan(5);
		table.addCell(cell);

		// The title and rule rows repeat at the top of every page.
		table.endHeaders(); // end header

		// The FROM row appears only in the first-send layout and is filled with a fixed sender
		// block.
		if (!isSW2) {
			font = new Font(bf, 8, Font.BOLD);
			cell = new Cell(new Chunk("", font));
			cell.setBorder(Rectangle.NO_BORDER);
			cell.setBorderWidth(0);
			table.addCell(cell);

			font = new Font(bf, 8, Font.BOLD);
			cell = new Cell(new Chunk(":", font));
			cell.setBorder(Rectangle.NO_BORDER);
			cell.setBorderWidth(0);
			table.addCell(cell);

			font = new Font(bf, 8, Font.BOLD);
			cell = new Cell(new Chunk("FROM", font));
			cell.setBorder(Rectangle.NO_BORDER);
			cell.setBorderWidth(0);
			cell.setHorizontalAlignment("LEFT");
			table.addCell(cell);

			font = new Font(bf, 8, Font.BOLD);
			cell = new Cell(new Chunk(":", font));
			cell.setBorder(Rectangle.NO_BORDER);
			cell.setBorderWidth(0);
			table.addCell(cell);

			font = new Font(bf, 8, Font.NORMAL);
			cell = new Cell(
					new Chunk(
							"EXMPXXXXXXX\r\n"
									+ "EXAMPLE TRADING GROUP\r\n"
									+ "NO.1,SAMPLE ROAD,SAMPLE CITY,\r\n"
									+ "SAMPLE REGION 000000", font));
			cell.setBorder(Rectangle.NO_BORDER);
			cell.setBorderWidth(0);
			table.addCell(cell);
		}

		// "sequence" gives the tags in print order. Each tag's entry holds the value at index 0
		// and its description at index 1, and a listed tag that is absent from data throws
		// NullPointerException. Without a sequence, only the headings are printed.
		String tags[] = data.get("sequence");
		if (tags != null && tags.length > 0) {
			for (String key : tags) {
				String value, desc;
				log.debug("key====" + key);
				value = data.get(key)[0];
				log.debug("value====" + value);
				// The "TO" row prints without a description, so its entry may hold only a value.
				if ("TO".equals(key)) { // to 不要desc
					desc = "";
				} else {
					desc = data.get(key)[1];
				}
				log.debug("desc====" + desc);

				font = new Font(bf, 8, Font.BOLD);
				cell = new Cell(new Chunk(desc, font));
				cell.setBorder(Rectangle.NO_BORDER);
				cell.setBorderWidth(0);
				table.addCell(cell);

				font = new Font(bf, 8, Font.BOLD);
				cell = new Cell(new Chunk(":", font));
				cell.setBorder(Rectangle.NO_BORDER);
				cell.setBorderWidth(0);
				table.addCell(cell);

				font = new Font(bf, 8, Font.BOLD);
				cell = new Cell(new Chunk(key, font));
				cell.setBorder(Rectangle.NO_BORDER);
				cell.setBorderWidth(0);
				cell.setHorizontalAlignment("LEFT");
				table.addCell(cell);

				font = new Font(bf, 8, Font.BOLD);
				cell = new Cell(new Chunk(":", font));
				cell.setBorder(Rectangle.NO_BORDER);
				cell.setBorderWidth(0);
				table.addCell(cell);

				font = new Font(bf, 8, Font.NORMAL);
				cell = new Cell(new Chunk(value, font));
				cell.setBorder(Rectangle.NO_BORDER);
				cell.setBorderWidth(0);
				table.addCell(cell);
			}
		}
		doc.add(table);
		// The document must be closed before its bytes are read back for the watermark.
		doc.close();
		writer.close();
		// 加水印
		String wfnam = null;
		// Second sends use "copy.jpg" and first sends use "draft.jpg", both from waterfilePath;
		// when the file is missing, the PDF is left as written.
		if (isSW2) {
			wfnam = "copy.jpg";
		} else {
			wfnam = "draft.jpg";
		}
		Image waterImg = null;
		File water = new File(waterfilePath, wfnam);
		if (water.exists() && water.isFile()) {
			waterImg = Image
					.getInstance(FileUtils.readFileToByteArray(water));
		}
		log.debug(water.getPath() + " exists " + water.exists());
		if (waterImg != null) {
			PdfReader reader = new PdfReader(
					((ByteArrayOutputStream) os).toByteArray());
			reader.consolidateNamedDestinations();
			((ByteArrayOutputStream) os).reset();
			PdfStamper stamper = new PdfStamper(reader, os);

			int pagenb = reader.getNumberOfPages();
			log.debug(" page " + pagenb);
			Rectangle docpageRect = null;
			PdfContentByte under = null;
			for (int i = 1; i <= pagenb; i++) {
				docpageRect = reader.getPageSize(i);

				under = stamper.getUnderContent(i);
				// The image is placed under each page at its own size, 100 points left of the
				// page's left edge and 600 below its top.
				waterImg.setAbsolutePosition(docpageRect.getLeft() - 100,
						docpageRect.getTop() - 600);

				under.addImage(waterImg);
			}

			stamper.close();
			reader.close();
		}
		os.close();
		log.debug("生成报文草稿结束");
	}

	/**
	 * 打印PDF模板中的表单字段名
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void main(String args[]) throws FileNotFoundException,
			IOException {
		// Prints each form field name of a template in a fixed folder to the console.
		try {
			List<String> lst = getPDFFields("D:/attachment", "swprrt.pdf");
			for (String field : lst) {
				System.out.println("key ="+field);
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}
}
