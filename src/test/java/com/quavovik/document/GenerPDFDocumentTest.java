/*
 * Tests GenerPDFDocument's two kinds of output. One is an AcroForm template filled from a map and
 * flattened, optionally followed by an attachment page. The other is an MT message laid out as a
 * table with an optional watermark image. @Before builds a template with ten text fields and five
 * 8x8 images, and the tests read the results back with PdfReader and PdfTextExtractor.
 */
package com.quavovik.document;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sss.common.impl.StreamImpl;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.TextField;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

public class GenerPDFDocumentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File dir;

	/** An AcroForm template and tiny images: logo, signature, apply.gif, draft.jpg, copy.jpg. */
	@Before
	public void templateAndImages() throws Exception {
		dir = tmp.newFolder("tpl");
		Document doc = new Document(PageSize.A4);
		PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(new File(dir, "apply.pdf")));
		doc.open();
		doc.add(new Paragraph("Application"));
		int y = 700;
		// The fields are spaced 22 points apart from y=700 downward, so the boxes do not overlap.
		for (String name : new String[] { "name", "lst0", "lst1", "par1", "par2", "d1", "d2", "d3", "chk1", "chk2" }) {
			writer.addAnnotation(new TextField(writer, new Rectangle(100, y, 300, y + 18), name).getTextField());
			y -= 22;
		}
		doc.close();
		for (String name : new String[] { "logo.png", "sign.png", "apply.gif", "draft.jpg", "copy.jpg" }) {
			BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
			img.setRGB(1, 1, 0xff0000);
			// ImageIO knows JPEG as "jpeg", so the jpg files need that name; the others use their
			// extension, png or gif.
			ImageIO.write(img, name.endsWith("jpg") ? "jpeg" : name.substring(name.indexOf('.') + 1), new File(dir, name));
		}
	}

	static PdfReader onePdf(byte[] pdf) throws Exception {
		String text = new String(pdf, "ISO-8859-1");
		// Equal first and last offsets of "%PDF-" mean the bytes hold one PDF, not two documents
		// joined together.
		assertEquals("one PDF in the bytes", text.indexOf("%PDF-"), text.lastIndexOf("%PDF-"));
		return new PdfReader(pdf);
	}

	static String text(PdfReader reader, int page) throws Exception {
		return new PdfTextExtractor(reader).getTextFromPage(page);
	}

	@Test
	public void formIsFilledFlattenedAndGetsItsAttachmentPage() throws Exception {
		String template = new File(dir, "apply.pdf").getPath();
		assertEquals(10, GenerPDFDocument.getPDFFields(dir.getPath(), "apply.pdf").size());
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", "ZHANG SAN");
		// The page text checks below expect the comma lists to appear in the form, the date to
		// print as year, month and day separated by spaces, and the word null in par.a to print
		// nothing.
		map.put("lst.f", "AAA,BBB");
		map.put("par.a", "1,PPP,2,null");
		map.put("d.3", new GregorianCalendar(2024, Calendar.MARCH, 5).getTime());
		map.put("chk.4", "Urgent");
		map.put("signfile", new File(dir, "sign.png").getPath());
		// With attlst present the output gains an attachment page, two pages in all; once it is
		// removed for app2, there is one page.
		map.put("attlst", "true;memo,Remarks");
		map.put("memo", "some remarks");
		StreamImpl stream = new StreamImpl();
		File out = tmp.newFolder("out");
		GenerPDFDocument.generatePdfFile("app1", out.getPath(), template, map, new File(dir, "logo.png").getPath(), stream);

		byte[] pdf = FileUtils.readFileToByteArray(new File(out, "app1.pdf"));
		// The same bytes go to the file and into the stream, whose name is the template's file
		// name with .pdf appended.
		assertArrayEquals(stream.toByteArray(), pdf);
		assertEquals("apply.pdf.pdf", stream.getName());
		assertEquals("pdf", stream.getType());
		PdfReader reader = onePdf(pdf);
		assertEquals(2, reader.getNumberOfPages());
		// No form fields remain, which shows that the form was flattened.
		assertTrue(reader.getAcroFields().getFields().isEmpty());
		String page1 = text(reader, 1);
		assertTrue(page1, page1.contains("AAA") && page1.contains("BBB") && page1.contains("PPP") && page1.contains("2024 03 05"));
		assertFalse(page1, page1.contains("null"));
		// The raw bytes contain /Image, so an image was drawn on the page.
		assertTrue(new String(pdf, "ISO-8859-1").contains("/Image"));

		map.remove("attlst");
		GenerPDFDocument.createApplyPdfFile("app2", out.getPath(), template, map, null);
		assertEquals(1, onePdf(FileUtils.readFileToByteArray(new File(out, "app2.pdf"))).getNumberOfPages());

		// A missing template is reported to the caller, and no empty file is written.
		try {
			GenerPDFDocument.createApplyPdfFile("app3", out.getPath(), new File(dir, "none.pdf").getPath(), map, null);
			fail("no template, no PDF");
		} catch (java.io.IOException expected) {
			assertFalse(new File(out, "app3.pdf").exists());
		}

		StreamImpl attach = new StreamImpl();
		map.put("attlst", "false;memo");
		GenerPDFDocument.addPdfAttach(map, new File(dir, "logo.png").getPath(), attach);
		// Called on its own, addPdfAttach writes a single-page PDF into the given stream.
		assertEquals(1, onePdf(attach.toByteArray()).getNumberOfPages());
	}

	@Test
	public void swiftDraftIsATableWithItsWatermark() throws Exception {
		Map<String, String[]> data = new HashMap<String, String[]>();
		data.put("sequence", new String[] { "TO", "20", "32A" });
		data.put("TO", new String[] { "BANKUS33XXX" });
		data.put("20", new String[] { "REF123", "Sender's Reference" });
		data.put("32A", new String[] { "240305USD1000,", "Value Date/Currency/Amount" });
		data.put("MT", new String[] { "700" });
		File out = tmp.newFolder("out");
		GenerPDFDocument.createTcoPdfFile(data, "litopn", dir.getPath(), out.getPath(), "draft");
		byte[] pdf = FileUtils.readFileToByteArray(new File(out, "draft.pdf"));
		String page = text(onePdf(pdf), 1);
		// The draft starts with SWF and the MT number, has an empty FROM line and the TO value,
		// and shows each tag as its description, the tag and the value.
		assertTrue(page, page.startsWith("SWF700") && page.contains(":FROM :") && page.contains(":TO :BANKUS33XXX"));
		assertTrue(page, page.contains("Sender's Reference:20:REF123"));
		assertTrue(new String(pdf, "ISO-8859-1").contains("/Image"));

		StreamImpl stream = new StreamImpl();
		// With the last argument true, the page begins MT-700 and has no FROM line.
		byte[] copy = GenerPDFDocument.generateSwiftDocument(data, stream, "litopn", dir.getPath(), true);
		assertEquals("litopn.pdf", stream.getName());
		page = text(onePdf(copy), 1);
		assertTrue(page, page.startsWith("MT-700") && !page.contains("FROM"));

		// A template folder that does not exist gives a PDF without images, and the gitopn kind is
		// expected to print as SWF760.
		GenerPDFDocument.generateSwiftFile(data, new StreamImpl(), "gitopn", tmp.getRoot().getPath() + "/none", out.getPath(), "plain");
		pdf = FileUtils.readFileToByteArray(new File(out, "plain.pdf"));
		assertTrue(text(onePdf(pdf), 1).startsWith("SWF760"));
		assertFalse(new String(pdf, "ISO-8859-1").contains("/Image"));

		FileUtils.writeStringToFile(new File(out, "mt.txt"), "{4::20:REF-}", "UTF-8");
		assertEquals("{4::20:REF-}", DocumentUtil.loadTxt(new File(out, "mt.txt").getPath()));
		// loadTxt on a directory returns null.
		assertNull(DocumentUtil.loadTxt(out.getPath()));
	}
}
