/*
 * Builds MT-format interbank message text from a map of field values and writes it to an IStream.
 * The older 103 and 110 paths read a JSON file through the inherited read, turn it into a Map with
 * Gson, derive amounts, references and address lines from named keys, and return OWNREF on success
 * or null on failure. The newer 103, 202, 202COV, other-202 and N9n paths take a map keyed mostly
 * by field tags with ready-made values, and return the generated text prefixed with S, or "E组报错误"
 * when nothing usable comes back. Each ...AndSave method sets the static
 * ConstUtil.IS_USING_TEST_BIC flag, generates, and then writes. The generators build blocks 1, 2,
 * an optional block 3 and block 4 into a StringWriter through SwtBufferedWriter, while
 * getAddressBlock and getBlock cut free text into lines of at most 35 characters.
 */
package com.quavovik.swift;

import cn.com.quavovik.psbc.util.ConstUtil;

import com.quavovik.eibs.interfaceWork.util.CurrencyUtil;
import com.google.gson.Gson;

import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.IStream;
import org.sss.util.ContainerUtils;

/**
 * 生成MT1XX贷记电文处理类
 */
public class MT1XXMessageReader extends MessageReader{

	/**
	 * One CurrencyUtil instance is shared by every call of gener103Message and gener110Message; it
	 * maps the CURRENCY value to the code written before each amount.
	 */
	public static CurrencyUtil currencyUtil = new CurrencyUtil();

	/**
	 * 生成103电文并写入流
	 * @param path 数据map文件路径
	 * @param smhInr
	 * @param rcvbic
	 * @param flg
	 * @param txt
	 * @param is 流文件
	 * @param isTestBic 是否使用测试BIC
	 * @param sortCode
	 * @param sndbic 发送行BIC
	 * @return 电报参考号，失败返回null
	 */
	public static String gener103MessageAndSave(String path, String smhInr, String rcvbic, Boolean flg, String txt, IStream is, boolean isTestBic, String sortCode, String sndbic)  {
		// The flag is set before the read, so it keeps isTestBic even when reading or generation
		// fails later; as static state, each call overwrites the value left by the previous call.
		ConstUtil.IS_USING_TEST_BIC = isTestBic;
		String srcmsg = read(path);// 用于读取数据map文件
		// A null from the inherited read ends the method before Gson is used.
		if(srcmsg == null) {
			return null;
		}
		Gson gson = new Gson();
		// Gson turns JSON numbers in an untyped Map into Double, which is why AMOUNT is read later
		// through toString and parsing instead of a cast.
		Map msgMap = (Map) gson.fromJson(srcmsg, Map.class); // 转为map
		// OWNREF is read here and becomes the return value on success; gener103Message returns
		// null without it, so a successful return is never null.
		String seqnum = (String) msgMap.get("OWNREF"); // 电报参考号
		String msg = gener103Message(msgMap, smhInr, rcvbic, flg, txt, isTestBic, sortCode, sndbic); // 生成103MT电文

		// 生成电文失败，返回null
		if (msg == null) {
			return null;
		}
		try {
			// IOUtils.write leaves the stream open, so closing it is left to the IStream owner.
			IOUtils.write(msg, is.getOutputStream());
			return seqnum;
		} catch (Exception e) {
			// A write failure and a generation failure both end in null, so the caller cannot tell
			// them apart.
			e.printStackTrace();
			return null;
		}
	}

	// 生成103电文并写入流
	public static String gener103MessageAndSave2(Map msgMap, IStream is)  {
		// The newer paths always clear the test flag; the generators they call take the sender
		// from the SNDBIC key, not from a parameter.
		ConstUtil.IS_USING_TEST_BIC = false;
		
		String result = gener103Message2(msgMap);
		
		// The result starts with a one-character flag, "S" on success. The text after the flag is
		// the message, which is not written when the flag is "E". A null result, or one no longer
		// than the flag, gives "E组报错误". A write failure is printed and also gives
		// "E组报错误".
		if (result != null && result.length() > 1) {
			String flg = result.substring(0, 1);
			String msg = result.substring(1);
			if (!"E".equals(flg)) {
				try {
					IOUtils.write(msg, is.getOutputStream());
				} catch (Exception e) {
					e.printStackTrace();
					return "E组报错误";
				}
			}
			// On success the whole result is returned, S flag included, while only the text after
			// the flag was written.
			return result;
		} else {
			return "E组报错误";
		}
	}
	
	/**
	 * Follows the same flow as gener103MessageAndSave2 for gener202covMessage2, except that a
	 * failed write is only printed and the S-prefixed result is still returned.
	 */
	public static String gener202covMessageAndSave2(Map msgMap, IStream is)  {
		ConstUtil.IS_USING_TEST_BIC = false;
		String result = gener202covMessage2(msgMap);
		if (result != null && result.length() > 1) {
			String flg = result.substring(0, 1);
			String msg = result.substring(1);
			if (!"E".equals(flg)) {
				try {
					IOUtils.write(msg, is.getOutputStream());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return result;
		} else {
			return "E组报错误";
		}
	}
	
	/**
	 * Follows the same flow as gener202covMessageAndSave2, but calls gener202Message2; a failed
	 * write is printed and the result is still returned.
	 */
	public static String gener202MessageAndSave2(Map msgMap, IStream is)  {
		ConstUtil.IS_USING_TEST_BIC = false;
		String result = gener202Message2(msgMap);
		if (result != null && result.length() > 1) {
			String flg = result.substring(0, 1);
			String msg = result.substring(1);
			if (!"E".equals(flg)) {
				try {
					IOUtils.write(msg, is.getOutputStream());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return result;
		} else {
			return "E组报错误";
		}
	}
	
	/**
	 * Follows the same flow as gener202covMessageAndSave2, but calls generOther202Message2; a
	 * failed write is printed and the result is still returned.
	 */
	public static String generOther202MessageAndSave2(Map msgMap, IStream is)  {
		ConstUtil.IS_USING_TEST_BIC = false;
		String result = generOther202Message2(msgMap);
		if (result != null && result.length() > 1) {
			String flg = result.substring(0, 1);
			String msg = result.substring(1);
			if (!"E".equals(flg)) {
				try {
					IOUtils.write(msg, is.getOutputStream());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return result;
		} else {
			return "E组报错误";
		}
	}
	
	
	/**
	 * Follows the same flow as gener202covMessageAndSave2, but calls generN9nMessage, which takes
	 * the message type from MTTYPE; a failed write is printed and the result is still returned.
	 */
	public static String generN9nMessageAndSave(Map msgMap, IStream is)  {
		ConstUtil.IS_USING_TEST_BIC = false;
		String result = generN9nMessage(msgMap);
		if (result != null && result.length() > 1) {
			String flg = result.substring(0, 1);
			String msg = result.substring(1);
			if (!"E".equals(flg)) {
				try {
					IOUtils.write(msg, is.getOutputStream());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return result;
		} else {
			return "E组报错误";
		}
	}
	
	
	
	/**
	 * Uses the same read, parse, generate and write steps as gener103MessageAndSave, with logging
	 * added, and returns OWNREF or null.
	 */
	public static String gener110MessageAndSave(String path, String smhInr, String rcvbic, IStream is, boolean isTestBic)  {
		ConstUtil.IS_USING_TEST_BIC = isTestBic;
		String srcmsg = read(path);// 用于读取数据map文件
		// The source text is logged before the null check, so a failed read logs the text "null".
		logger.info("原数据信息：" + srcmsg);
		if(srcmsg == null) {
			return null;
		}
		Gson gson = new Gson();
		Map msgMap = (Map) gson.fromJson(srcmsg, Map.class); // 转为map
		String seqnum = (String) msgMap.get("OWNREF"); // 电报参考号
		logger.info("110报文 ownref：" + seqnum);
		String msg = gener110Message(msgMap, smhInr, rcvbic, isTestBic); // 生成110MT电文
		logger.info("110生成报文：" + msg);
		// 生成电文失败，返回null
		if (msg == null) {
			return null;
		}
		try {
			IOUtils.write(msg, is.getOutputStream());
			return seqnum;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * 生成110电文
	 * 
	 * 包含 20、21、30、32B 域，以及可选的 59 域
	 * @param msgMap
	 * @param smhInr 发报顺序号后缀
	 * @param rcvbic 
	 * @return
	 */
	private static String gener110Message(Map msgMap, String smhInr, String rcvbic, boolean isTestBic) {
		StringWriter sw = null;
		SwtBufferedWriter bw = null;
		try {
			// A missing AMOUNT makes toString throw; the catch below turns that into a null result
			// instead of an exception.
			String currency = currencyUtil.getCurrencyCode((String) msgMap.get("CURRENCY")); // 币种
			logger.info("币种：" + currency);
			double amount = Double.parseDouble(msgMap.get("AMOUNT").toString());
			logger.info("金额：" + amount);
			String samt = "";
			//日元币种，保留整数，其他币种保留2位小数
			if ("JPY".equals(currency)) {
				// The pattern "#." shows the decimal separator with no fraction digits and rounds
				// half-even, so 1235.0 gives "1235." and 2.5 gives "2.".
				DecimalFormat df = new DecimalFormat("#.");
				samt = df.format(amount);
			} else {
				samt = String.format("%.2f", amount);
			}
			// After the point becomes a comma, JPY 1235.0 reads "1235," and a non-JPY 1234.5 reads
			// "1234,50" (from "%.2f" giving "1234.50").
			samt = samt.replace(".", ",");
			logger.info("转换后金额：" + samt);
			sw = new StringWriter();
			bw = new SwtBufferedWriter(sw);
			bw.write("{1:F01");
			// Block 1 carries a fixed 12-character sender address plus ten zeros; isTestBic alone
			// picks which of the two fixed addresses is used.
			if (isTestBic) {
				bw.write("PSBCCNB0AXXX0000000000");
			} else {
				bw.write("PSBCCNBJAXXX0000000000");
			}
			bw.write("}");

			bw.write("{2:I110");
			// The receiver address comes from the inherited getLogicalTerminalAddress and is
			// followed by N inside block 2.
			bw.write(String.format("%s", getLogicalTerminalAddress(rcvbic)));
			logger.info("账户行终端IP：" + getLogicalTerminalAddress(rcvbic));
			bw.write("N");
			bw.write("}");

			// Block 3 field 108 is "LJJZ" plus smhInr; with a null smhInr, string concatenation
			// gives "LJJZnull".
			String sndnum = "LJJZ" + smhInr;
			bw.write(String.format("{3:{108:%s}}", sndnum));
			logger.info("发报顺序号：" + sndnum);

			// Block 4 opens with a line break, each field ends with newLine, and "-}" closes the
			// block.
			bw.write("{4:");
			bw.newLine();
			bw.write(":20:");
			String ref20 = (String) msgMap.get("OWNREF");
			logger.info("20域：" + ref20);
			// A missing OWNREF, FILLER1.1 or LOCALDATE each return null and drop the partial text;
			// the finally block still closes the writer.
			if(ref20 == null) {
				return null;
			}
			bw.write(ref20);
			bw.newLine();

			bw.write(":21:");
			String ref21 = (String) msgMap.get("FILLER1.1");
			logger.info("21域：" + ref21);
			if (ref21 == null) {
				return null;
			}
			bw.write(ref21);
			bw.newLine();
			
			bw.write(":30:");
			String ref30 = (String) msgMap.get("LOCALDATE");
			logger.info("当地时间：" + ref30);
			if (ref30 == null) {
				return null;
			}
			bw.write(ref30);
			bw.newLine();
			
			bw.write(":32B:");
			bw.write(currency);
			bw.write(samt);
			bw.newLine();
			
			// Field 59 uses only the payee name and address, with no city line; if both give an
			// empty block, a bare ":59:" line is still written.
			if (isInJsonMap(msgMap, "PAYEE_NAME")) { // 59域
				bw.write(":59:");
				String addressBlock = getAddressBlock(
						trim(msgMap.get("PAYEE_NAME")),
						trim(msgMap.get("PAYEE_ADDR")),
						"", "", "");
				if (!ContainerUtils.isEmpty(addressBlock)) {
					bw.write(addressBlock);
				}
				logger.info("59域：" + (String) msgMap.get("PAYEE_NAME"));
				bw.newLine();
			}
			
			bw.write("-}");
			bw.flush();

			return sw.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(bw);
		}
		return null;
	}

	/**
	 * 生成103电文，汇款人使用50K
	 * 
	 * @param msgMap
	 * @param smhInr 发报顺序号后缀
	 * @param rcvbic
	 * @param flg 为true时71A为OUR，否则为BEN
	 * @param txt
	 * @return
	 */
	public static String gener103Message(Map msgMap, String smhInr, String rcvbic, Boolean flg, String txt, boolean isTestBic, String sortCode, String sndbic) {
		StringWriter sw = null;
		SwtBufferedWriter bw = null;
		try {
			// Currency and amount follow the same rules as in gener110Message: JPY whole amounts
			// with a trailing comma, other currencies with two decimals after a comma.
			String currency = currencyUtil.getCurrencyCode((String) msgMap.get("CURRENCY"));
			double amount = Double.parseDouble(msgMap.get("AMOUNT").toString());
			String samt = "";
			//日元币种，保留整数，其他币种保留2位小数
			if ("JPY".equals(currency)) {
				DecimalFormat df = new DecimalFormat("#.");
				samt = df.format(amount);
			} else {
				samt = String.format("%.2f", amount);
			}
			samt = samt.replace(".", ",");
			// A non-empty sndbic becomes a 12-character address: the first eight characters, then
			// A, then XXX for an 8-character input or the rest of the string after index 8, so
			// "ABCDEFGH" gives "ABCDEFGHAXXX" and "ABCDEFGHXYZ" gives "ABCDEFGHAXYZ". An input
			// shorter than eight characters throws, and the catch below returns null.
			String tmpbic = "PSBCCNBJAXXX";
			if (!ContainerUtils.isEmpty(sndbic)) {
				tmpbic = sndbic.substring(0, 8) + "A" + (sndbic.length() == 8 ? "XXX" : sndbic.substring(8));
			}
			sw = new StringWriter();
			bw = new SwtBufferedWriter(sw);
			bw.write("{1:F01");

			// isTestBic takes precedence over sndbic, so tmpbic is ignored in test mode.
			if (isTestBic) { // 测试BIC
				bw.write("PSBCCNB0AXXX0000000000");
			} else { // 正式服务器
				bw.write(tmpbic + "0000000000");
			}
			bw.write("}");

			bw.write("{2:I103");
			bw.write(String.format("%s", getLogicalTerminalAddress(rcvbic)));
			bw.write("N");
			bw.write("}");

			String sndnum = "LJJZ" + smhInr;
			bw.write(String.format("{3:{108:%s}}", sndnum));

			bw.write("{4:");
			bw.newLine();
			bw.write(":20:");
			String ref20 = (String) msgMap.get("OWNREF");
			if (ref20 == null) {
				return null;
			}
			bw.write(ref20);
			bw.newLine();

			bw.write(":23B:CRED");
			bw.newLine();

			bw.write(":32A:");
			// The first two characters of CLEARDATE are dropped, so an eight-digit date that
			// starts with the year becomes six digits, followed directly by currency and amount.
			bw.write(msgMap.get("CLEARDATE").toString().substring(2));
			bw.write(currency);
			bw.write(samt);
			bw.newLine();

			// 33B repeats exactly the currency and amount of 32A.
			bw.write(":33B:");
			bw.write(currency);
			bw.write(samt);
			bw.newLine();

			bw.write(":50K:");
			bw.write("/");
			// The account line begins with "/" and holds ACCOUNT when present, otherwise
			// RECEIPTNO.
			if (isInJsonMap(msgMap, "ACCOUNT")) { // 有账户则填写账户信息，然后无账户填写RECEIPTNO 证件号码
				bw.write((String) msgMap.get("ACCOUNT"));
			} else {
				bw.write((String) msgMap.get("RECEIPTNO"));
			}
			bw.newLine();

			// FILLER1.4 and FILLER1.5 form the third line, joined by a space; the newLine after
			// the block is written even when the block is empty.
			String addressBlock = getAddressBlock(
					trim(msgMap.get("PAYER_NAME")),
					trim(msgMap.get("PAYER_ADDR")),
					trim(msgMap.get("FILLER1.4")),
					trim(msgMap.get("FILLER1.5")),
					"");
			if (!ContainerUtils.isEmpty(addressBlock)) {
				bw.write(addressBlock);
			}

			bw.newLine();

			// 56A with the FILLER1.17 value is preferred; otherwise 56D with "//FW" plus
			// FILLER1.18; with neither key, no field 56 appears.
			if (isInJsonMap(msgMap, "FILLER1.17")) {
				bw.write(":56A:");
				bw.write((String) msgMap.get("FILLER1.17"));
				bw.newLine();
			} else if (isInJsonMap(msgMap, "FILLER1.18")) {
				bw.write(":56D:");
				bw.write("//FW" + (String) msgMap.get("FILLER1.18"));
				bw.newLine();
			}

			// Under 57A at most one party-identifier line precedes the FILLER1.15 line. With both
			// sortCode and FILLER1.16, the country check picks "//" plus sortCode or "//FW" plus
			// FILLER1.16. Otherwise whichever of the two is present is written.
			if (isInJsonMap(msgMap, "FILLER1.15")) {
				bw.write(":57A:");
				if (!ContainerUtils.isEmpty(sortCode) && isInJsonMap(msgMap, "FILLER1.16")) {
					String bic = msgMap.get("FILLER1.15").toString();
					// Characters at index 4 and 5 are upper-cased and compared with GB and AU; a
					// value shorter than six characters throws, and the whole message becomes
					// null.
					bic = bic.substring(4, 6).toUpperCase();
					if ("GB".equals(bic) || "AU".equals(bic)) {
						bw.write("//" + sortCode);
						bw.newLine();
					} else {
						bw.write("//FW" + msgMap.get("FILLER1.16").toString());
						bw.newLine();
					}
				} else {
					if (!ContainerUtils.isEmpty(sortCode)) {
						bw.write("//" + sortCode);
						bw.newLine();
					}
					if (isInJsonMap(msgMap, "FILLER1.16")) {
						bw.write("//FW" + msgMap.get("FILLER1.16").toString());
						bw.newLine();
					}
				}
				
				bw.write((String) msgMap.get("FILLER1.15"));
				bw.newLine();
			} else if (isInJsonMap(msgMap, "FILLER1.16")) { // 添加57D
				bw.write(":57D:");
				if (!ContainerUtils.isEmpty(sortCode) && isInJsonMap(msgMap, "FILLER1.16")) {
					String bic = msgMap.get("FILLER1.16").toString();
					bic = bic.substring(4, 6).toUpperCase();
					if ("GB".equals(bic) || "AU".equals(bic)) {
						bw.write("//" + sortCode);
						bw.newLine();
					} else {
						bw.write("//FW" + msgMap.get("FILLER1.16").toString());
						bw.newLine();
					}
				} else {
					if (!ContainerUtils.isEmpty(sortCode)) {
						bw.write("//" + sortCode);
						bw.newLine();
					}
					if (isInJsonMap(msgMap, "FILLER1.16")) {
						bw.write("//FW" + msgMap.get("FILLER1.16").toString());
						bw.newLine();
					}
				}
				
				// The 57D name and address come from FILLER1.12, then FILLER1.14 as the street
				// line and FILLER1.13 as the third line; FILLER1.14 and FILLER1.13 are read again
				// for the JPY 72 field below.
				addressBlock = getAddressBlock(
						trim(msgMap.get("FILLER1.12")),
						trim(msgMap.get("FILLER1.14")),
						trim(msgMap.get("FILLER1.13")),
						"", "");
				if (!ContainerUtils.isEmpty(addressBlock)) {
					bw.write(addressBlock);
				}
				bw.newLine();
			}

			// Field 59 is written only when the account key FILLER1.9 exists; without it the
			// message has no beneficiary field.
			if (isInJsonMap(msgMap, "FILLER1.9")) { // 59域，账号取 FILLER1.9
				bw.write(":59:");
				bw.write("/");
				bw.write((String) msgMap.get("FILLER1.9"));
				bw.newLine();
				addressBlock = getAddressBlock(
						trim(msgMap.get("PAYEE_NAME")),
						trim(msgMap.get("PAYEE_ADDR")),
						trim(msgMap.get("FILLER1.10")),
						trim(msgMap.get("FILLER1.11")),
						"");
				if (!ContainerUtils.isEmpty(addressBlock)) {
					bw.write(addressBlock);
				}
				bw.newLine();
			}


			// ADDDATA1 goes through the inherited changeAddr and then toUpper before it is written
			// as field 70.
			if(isInJsonMap(msgMap, "ADDDATA1")) {
				bw.write(":70:");
				bw.write(toUpper(changeAddr(msgMap.get("ADDDATA1"))));
				bw.newLine();
			}

			// flg is a Boolean and is unboxed here, so a null flg throws and the method returns
			// null. OUR writes 71A alone; BEN adds a zero 71F in the message currency.
			if (flg) {
				bw.write(":71A:OUR");
			} else {
				bw.write(":71A:BEN");
				bw.newLine();

				bw.write(":71F:");
				bw.write(currency);
				//日元币种不带小数，其他币种保留2位小数
				if (!"JPY".equals(currency)) {
					bw.write("0,00");
				} else {
					bw.write("0,");
				}
			}
			// This newLine ends whichever line came last: 71A for OUR, or 71F for BEN.
			bw.newLine();

			// For OUR, txt is only upper-cased and is not split into 35-character lines. For BEN,
			// field 72 appears only for JPY, so BEN in other currencies has no 72.
			if (flg) {
				// OUR费用，直接取附言域
				if(!ContainerUtils.isEmpty(txt)) {
					bw.write(":72:");
					bw.write(txt.toUpperCase());
					bw.newLine();
				}
			} else {
				// 日元币种，生成附言域
				if ("JPY".equals(currency)) {
					bw.write(":72:");
					String branchNo = "";
					if (isInJsonMap(msgMap, "FILLER1.14")) {
						branchNo = msgMap.get("FILLER1.14").toString();
					}

					String branchName = "";
					if (isInJsonMap(msgMap, "FILLER1.13")) {
						branchName = msgMap.get("FILLER1.13").toString();
					}

					// With both branch keys absent, the block is "/REC/BRANCHNO:.BRANCHNAME:" (26
					// characters), which stays on one line; longer values are split by getBlock
					// with "//" continuations.
					String block = "/REC/BRANCHNO:" + branchNo + ".BRANCHNAME:" + branchName;

					String newblock = getBlock(block);
					bw.write(newblock.toUpperCase());
					bw.newLine();
				}

			}

			bw.write("-}");
			bw.flush();

			return sw.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(bw);
		}
		return null;
	}
	
	// 新接口生成103MT
	public static String gener103Message2(Map msgMap) {
		StringWriter sw = null;
		SwtBufferedWriter bw = null;
		try {
			sw = new StringWriter();
			bw = new SwtBufferedWriter(sw);
			bw.write("{1:F01");

			// SNDBIC is turned into a 12-character address by getLogicalTerminalAddress2; an
			// absent or empty value falls back to the fixed default address.
			String sndbic = (String) msgMap.get("SNDBIC");
			
			if (sndbic == null || "".equals(sndbic)) {
				bw.write("PSBCCNBJAXXX0000000000");
			} else {
				bw.write(getLogicalTerminalAddress2(sndbic) + "0000000000");
			}

			bw.write("}");
			bw.write("{2:I103");
			// RCVBIC fills both the block 2 address and the 57A field below.
			String rcvbic = (String) msgMap.get("RCVBIC");
			bw.write(String.format("%s", getLogicalTerminalAddress(rcvbic)));
			bw.write("N");
			bw.write("}");

			// Unlike gener103Message, no block 3 is written, and the values below are written as
			// given, with no currency or amount conversion.
			bw.write("{4:");
			bw.newLine();
			bw.write(":20:");
			String ref20 = (String) msgMap.get("OWNREF");
			if (ref20 == null) {
				return null;
			}
			bw.write(ref20);
			bw.newLine();
			
			bw.write(":23B:CRED");
			bw.newLine();
			
			bw.write(":32A:");
			bw.write((String)msgMap.get("32A"));
			bw.newLine();
			
			String _33B = (String)msgMap.get("33B");
			if (_33B != null && !"".equals(_33B)) {
				bw.write(":33B:");
				bw.write(_33B);
				bw.newLine();
			}
			
			// Only one ordering field is written, taken in the order 50A, 50K, 50F; the first
			// non-empty value wins.
			String _50A = (String)msgMap.get("50A");
			if (_50A != null && !"".equals(_50A)) {
				bw.write(":50A:");
				bw.write(_50A);
				bw.newLine();
			} else {
				String _50K = (String)msgMap.get("50K");
				if (_50K != null && !"".equals(_50K)) {
					bw.write(":50K:");
					bw.write(_50K);
					bw.newLine();
				} else {
					String _50F = (String)msgMap.get("50F");
					if (_50F != null && !"".equals(_50F)) {
						bw.write(":50F:");
						bw.write(_50F);
						bw.newLine();
					}
				}
			}
			
			String _52A = (String)msgMap.get("52A");
			if (_52A != null && !"".equals(_52A)) {
				bw.write(":52A:");
				bw.write(_52A);
				bw.newLine();
			} else {
				String _52D = (String)msgMap.get("52D");
				if (_52D != null && !"".equals(_52D)) {
					bw.write(":52D:");
					bw.write(_52D);
					bw.newLine();
				}
			}
			
			String _53A = (String)msgMap.get("53A");
			if (_53A != null && !"".equals(_53A)) {
				bw.write(":53A:");
				bw.write(_53A);
				bw.newLine();
			}
			
			String _54A = (String)msgMap.get("54A");
			if (_54A != null && !"".equals(_54A)) {
				bw.write(":54A:");
				bw.write(_54A);
				bw.newLine();
			}
			
			// 57A is always present and holds the raw RCVBIC value, not the converted terminal
			// address.
			bw.write(":57A:");
			bw.write(rcvbic);
			bw.newLine();

			// Only one beneficiary field is written, chosen in the order 59, 59A, 59F.
			String _59 = (String)msgMap.get("59");
			if (_59 != null && !"".equals(_59)) {
				bw.write(":59:");
				bw.write(_59);
				bw.newLine();
			} else {
				String _59A = (String)msgMap.get("59A");
				if (_59A != null && !"".equals(_59A)) {
					bw.write(":59A:");
					bw.write(_59A);
					bw.newLine();
				} else {
					String _59F = (String)msgMap.get("59F");
					if (_59F != null && !"".equals(_59F)) {
						bw.write(":59F:");
						bw.write(_59F);
						bw.newLine();
					}
				}
			}
			
			String _70 = (String)msgMap.get("70");
			if (_70 != null && !"".equals(_70)) {
				bw.write(":70:");
				bw.write(_70);
				bw.newLine();
			}
			
			String _71A = (String)msgMap.get("71A");
			if (_71A != null && !"".equals(_71A)) {
				bw.write(":71A:");
				bw.write(_71A);
				bw.newLine();
			}
			
			String _71F = (String)msgMap.get("71F");
			if (_71F != null && !"".equals(_71F)) {
				bw.write(":71F:");
				bw.write(_71F);
				bw.newLine();
			}
			
			
			String _72 = (String)msgMap.get("72");
			if (_72 != null && !"".equals(_72)) {
				bw.write(":72:");
				bw.write(_72);
				bw.newLine();
			}
			
			bw.write("-}");
			bw.flush();

			// The S prefix is the success flag that the AndSave2 wrappers strip before writing;
			// failures return null and carry no flag.
			return "S" + sw.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(bw);
		}
		return null;
	}
	
	// 生成MT202
	public static String gener202Message2(Map msgMap) {
		StringWriter sw = null;
		SwtBufferedWriter bw = null;
		try {
			sw = new StringWriter();
			bw = new SwtBufferedWriter(sw);
			bw.write("{1:F01");

			String sndbic = (String) msgMap.get("SNDBIC");
			
			if (sndbic == null || "".equals(sndbic)) {
				bw.write("PSBCCNBJAXXX0000000000");
			} else {
				bw.write(getLogicalTerminalAddress2(sndbic) + "0000000000");
			}

			bw.write("}");
			bw.write("{2:I202");
			String rcvbic = (String) msgMap.get("RCVBIC");
			bw.write(String.format("%s", getLogicalTerminalAddress(rcvbic)));
			bw.write("N");
			bw.write("}");

			bw.write("{4:");
			bw.newLine();
			bw.write(":20:");
			String ref20 = (String) msgMap.get("OWNREF");
			if (ref20 == null) {
				return null;
			}
			bw.write(ref20);						
			
			bw.newLine();
			bw.write(":21:");
			// Field 21 takes the value under the key "20"; without it the method returns null.
			String ref21 = (String) msgMap.get("20");
			if (ref21 == null) {
				return null;
			}
			bw.write(ref21);
			bw.newLine();
			
			bw.write(":32A:");
			bw.write((String)msgMap.get("32A"));
			bw.newLine();
			
			// 52A repeats SNDBIC as given, not the 12-character form used in block 1.
			if (sndbic != null && !"".equals(sndbic)) {
				bw.write(":52A:");
				bw.write(sndbic);
				bw.newLine();
			}
			
			String _53a = (String)msgMap.get("53A");
			if (_53a != null && !"".equals(_53a)) {
				bw.write(":53A:");
				bw.write(_53a);
				bw.newLine();
			}
			
			String _54a = (String)msgMap.get("54A");
			if (_54a != null && !"".equals(_54a)) {
				bw.write(":54A:");
				bw.write(_54a);
				bw.newLine();
			}
			
			// Only one of 56A, 56B, 56D is written, in that order of preference.
			String _56A = (String)msgMap.get("56A");
			if (_56A != null && !"".equals(_56A)) {
				bw.write(":56A:");
				bw.write(_56A);
				bw.newLine();
			} else {
				String _56B = (String)msgMap.get("56B");
				if (_56B != null && !"".equals(_56B)) {
					bw.write(":56B:");
					bw.write(_56B);
					bw.newLine();
				} else {
					String _56D = (String)msgMap.get("56D");
					if (_56D != null && !"".equals(_56D)) {
						bw.write(":56D:");
						bw.write(_56D);
						bw.newLine();
					}
				}
			}
			
			// 57A is read from ACTBIC, not from a "57A" key.
			String _57A = (String)msgMap.get("ACTBIC");
			if (_57A != null && !"".equals(_57A)) {
				bw.write(":57A:");
				bw.write(_57A);
				bw.newLine();
			}
			
			bw.write(":58A:");
			bw.write(rcvbic);
			bw.newLine();
			
			// Unlike the other generators, the 72 value starts on the line after its tag.
			String _72 = (String)msgMap.get("72");
			if (_72 != null && !"".equals(_72)) {
				bw.write(":72:");
				bw.newLine();
				bw.write(_72);
				bw.newLine();
			}
			
			
			bw.write("-}");
			bw.flush();

			return "S" + sw.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(bw);
		}
		return null;
	}

	// 生成其他202报文
	public static String generOther202Message2(Map msgMap) {
		StringWriter sw = null;
		SwtBufferedWriter bw = null;
		try {
			sw = new StringWriter();
			bw = new SwtBufferedWriter(sw);
			bw.write("{1:F01");

			String sndbic = (String) msgMap.get("SNDBIC");

			if (sndbic == null || "".equals(sndbic)) {
				bw.write("PSBCCNBJAXXX0000000000");
			} else {
				bw.write(getLogicalTerminalAddress2(sndbic) + "0000000000");
			}

			bw.write("}");
			bw.write("{2:I202");
			String rcvbic = (String) msgMap.get("RCVBIC");
			bw.write(String.format("%s", getLogicalTerminalAddress(rcvbic)));
			bw.write("N");
			bw.write("}");

			bw.write("{4:");
			bw.newLine();
			bw.write(":20:");
			String ref20 = (String) msgMap.get("OWNREF");
			if (ref20 == null) {
				return null;
			}
			bw.write(ref20);

			// Each optional field here writes its line break before its tag, so the 20 line is
			// ended by whatever follows; the unconditional newLine before 32A closes the last of
			// them.
			String ref21 = (String) msgMap.get("OTHREF");
			if(ref21 != null && !"".equals(ref21)) {
				bw.newLine();
				bw.write(":21:");
				bw.write(ref21);
			}

			bw.newLine();
			bw.write(":32A:");
			bw.write((String)msgMap.get("32A"));
			bw.newLine();

			// 53B holds only an account, written as "/" plus 53BACT.
			String _53bact = (String)msgMap.get("53BACT");
			if (_53bact != null && !"".equals(_53bact)) {
				bw.write(":53B:");
				bw.write("/" + _53bact);
				bw.newLine();
			}

			String _57A = (String)msgMap.get("57A");
			if (_57A != null && !"".equals(_57A)) {
				bw.write(":57A:");
				bw.write(_57A);
				bw.newLine();
			}

			// 58A is optional here; a non-empty 58AACT adds a "/" account line before the 58A
			// value.
			String _58A = (String)msgMap.get("58A");
			if (_58A != null && !"".equals(_58A)) {
				bw.write(":58A:");

				String _58act = (String)msgMap.get("58AACT");
				if (_58act != null && !"".equals(_58act)) {
					bw.write("/" + _58act);
					bw.newLine();					
				}
				bw.write(_58A);
				bw.newLine();
			}

			bw.write("-}");
			bw.flush();

			return "S" + sw.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(bw);
		}
		return null;
	}

	
	// 生成MT202COV
	public static String gener202covMessage2(Map msgMap) {
		StringWriter sw = null;
		SwtBufferedWriter bw = null;
		try {
			sw = new StringWriter();
			bw = new SwtBufferedWriter(sw);
			bw.write("{1:F01");

			String sndbic = (String) msgMap.get("SNDBIC");
			
			if (sndbic == null || "".equals(sndbic)) {
				bw.write("PSBCCNBJAXXX0000000000");
			} else {
				bw.write(getLogicalTerminalAddress2(sndbic) + "0000000000");
			}

			bw.write("}");
			bw.write("{2:I202");
			String rcvbic = (String) msgMap.get("RCVBIC");
			bw.write(String.format("%s", getLogicalTerminalAddress(rcvbic)));
			bw.write("N");
			bw.write("}");

			// Block 3 with 119:COV is written only by this generator.
			bw.write("{3:{119:COV}}");
			
			bw.write("{4:");
			bw.newLine();
			bw.write(":20:");
			String ref20 = (String) msgMap.get("OWNREF");
			if (ref20 == null) {
				return null;
			}
			bw.write(ref20);						
			
			bw.newLine();
			bw.write(":21:");
			String ref21 = (String) msgMap.get("20");
			if (ref21 == null) {
				return null;
			}
			bw.write(ref21);
			bw.newLine();
			
			bw.write(":32A:");
			bw.write((String)msgMap.get("32A"));
			bw.newLine();
			
			if (sndbic != null && !"".equals(sndbic)) {
				bw.write(":52A:");
				bw.write(sndbic);
				bw.newLine();
			}
			
			// 53A and 54A can each carry a "/" account line from 53ACT or 54ACT before their
			// value.
			String _53a = (String)msgMap.get("53A");
			if (_53a != null && !"".equals(_53a)) {
				bw.write(":53A:");
				String _53act = (String)msgMap.get("53ACT");
				if (_53act != null && !"".equals(_53act)) {
					bw.write("/" +_53act);
					bw.newLine();					
				}
				bw.write(_53a);
				bw.newLine();
			}
			
			String _54a = (String)msgMap.get("54A");
			if (_54a != null && !"".equals(_54a)) {
				bw.write(":54A:");
				String _54act = (String)msgMap.get("54ACT");
				if (_54act != null && !"".equals(_54act)) {
					bw.write("/" +_54act);
					bw.newLine();					
				}
				bw.write(_54a);
				bw.newLine();
			}
			
			String _56A = (String)msgMap.get("56A");
			if (_56A != null && !"".equals(_56A)) {
				bw.write(":56A:");
				bw.write(_56A);
				bw.newLine();
			} else {
				String _56B = (String)msgMap.get("56B");
				if (_56B != null && !"".equals(_56B)) {
					bw.write(":56B:");
					bw.write(_56B);
					bw.newLine();
				} else {
					String _56D = (String)msgMap.get("56D");
					if (_56D != null && !"".equals(_56D)) {
						bw.write(":56D:");
						bw.write(_56D);
						bw.newLine();
					}
				}
			}
			
			String _57A = (String)msgMap.get("ACTBIC");
			if (_57A != null && !"".equals(_57A)) {
				bw.write(":57A:");
				bw.write(_57A);
				bw.newLine();
			}
			
			bw.write(":58A:");
			bw.write(rcvbic);
			bw.newLine();
			
			// After 58A comes a fixed 72 text and a /REFNO line that repeats the related reference
			// from key "20". The customer fields that follow reuse the same map keys.
			bw.write(":72:");
			bw.write("/BNF/ COVER OF MT103");
			bw.newLine();
			
			bw.write("/REFNO:" + ref21);
			bw.newLine();
			
			String _50A = (String)msgMap.get("50A");
			if (_50A != null && !"".equals(_50A)) {
				bw.write(":50A:");
				bw.write(_50A);
				bw.newLine();
			} else {
				String _50K = (String)msgMap.get("50K");
				if (_50K != null && !"".equals(_50K)) {
					bw.write(":50K:");
					bw.write(_50K);
					bw.newLine();
				} else {
					String _50F = (String)msgMap.get("50F");
					if (_50F != null && !"".equals(_50F)) {
						bw.write(":50F:");
						bw.write(_50F);
						bw.newLine();
					}
				}
			}
			
			// 52A and the 56 choice are written a second time from the same keys, and 57A gets
			// RCVBIC, the same value as 58A.
			if (sndbic != null && !"".equals(sndbic)) {
				bw.write(":52A:");
				bw.write(sndbic);
				bw.newLine();
			}
			
			String _56A1 = (String)msgMap.get("56A");
			if (_56A1 != null && !"".equals(_56A1)) {
				bw.write(":56A:");
				bw.write(_56A1);
				bw.newLine();
			} else {
				String _56B = (String)msgMap.get("56B");
				if (_56B != null && !"".equals(_56B)) {
					bw.write(":56B:");
					bw.write(_56B);
					bw.newLine();
				} else {
					String _56D = (String)msgMap.get("56D");
					if (_56D != null && !"".equals(_56D)) {
						bw.write(":56D:");
						bw.write(_56D);
						bw.newLine();
					}
				}
			}
			
			bw.write(":57A:");
			bw.write(rcvbic);
			bw.newLine();

			String _59 = (String)msgMap.get("59");
			if (_59 != null && !"".equals(_59)) {
				bw.write(":59:");
				bw.write(_59);
				bw.newLine();
			} else {
				String _59A = (String)msgMap.get("59A");
				if (_59A != null && !"".equals(_59A)) {
					bw.write(":59A:");
					bw.write(_59A);
					bw.newLine();
				} else {
					String _59F = (String)msgMap.get("59F");
					if (_59F != null && !"".equals(_59F)) {
						bw.write(":59F:");
						bw.write(_59F);
						bw.newLine();
					}
				}
			}
			
			String _70 = (String)msgMap.get("70");
			if (_70 != null && !"".equals(_70)) {
				bw.write(":70:");
				bw.write(_70);
				bw.newLine();
			}
			
			// A non-empty "72" key adds a second 72 field after the fixed one written above.
			String _72 = (String)msgMap.get("72");
			if (_72 != null && !"".equals(_72)) {
				bw.write(":72:");
				bw.write(_72);
				bw.newLine();
			}
			
			String _33B = (String)msgMap.get("33B");
			if (_33B != null && !"".equals(_33B)) {
				bw.write(":33B:");
				bw.write(_33B);
				bw.newLine();
			}
			
			bw.write("-}");
			bw.flush();

			return "S" + sw.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(bw);
		}
		return null;
	}
	
	// 按MTTYPE生成指定类型的报文
	public static String generN9nMessage(Map msgMap) {
		StringWriter sw = null;
		SwtBufferedWriter bw = null;
		try {
			sw = new StringWriter();
			bw = new SwtBufferedWriter(sw);
			bw.write("{1:F01");

			String sndbic = (String) msgMap.get("SNDBIC");

			if (sndbic == null || "".equals(sndbic)) {
				bw.write("PSBCCNBJAXXX0000000000");
			} else {
				bw.write(getLogicalTerminalAddress2(sndbic) + "0000000000");
			}

			bw.write("}");
			// MTTYPE is placed as-is after "{2:I"; without it the method returns null and drops
			// the block 1 text already written.
			String mtType = (String) msgMap.get("MTTYPE");
			if (mtType == null) {
				return null;
			}
			bw.write("{2:I");
			bw.write(mtType);
			String rcvbic = (String) msgMap.get("RCVBIC");
			bw.write(String.format("%s", getLogicalTerminalAddress(rcvbic)));
			bw.write("N");
			bw.write("}");

			bw.write("{4:");
			bw.newLine();
			bw.write(":20:");
			String ref20 = (String) msgMap.get("OWNREF");
			if (ref20 == null) {
				return null;
			}
			bw.write(ref20);
			
			// Each optional field writes its line break before its tag, so the line of the last
			// field written stays open until the final newLine.
			String _21 = (String)msgMap.get("OTHREF");
			if (_21 != null && !"".equals(_21)) {
				bw.newLine();
				bw.write(":21:");
				bw.write(_21);
			}
			
			
			// Where two or three field options exist (11R/11S, 32B/32C/32D, 52A/52D, 77A/77E),
			// only the first non-empty one in that order is written.
			String _11R = (String)msgMap.get("11R");
			if (_11R != null && !"".equals(_11R)) {
				bw.newLine();
				bw.write(":11R:");
				bw.write(_11R);
			} else {
				String _11S = (String)msgMap.get("11S");
				if (_11S != null && !"".equals(_11S)) {
					bw.newLine();
					bw.write(":11S:");
					bw.write(_11S);
				}
			}
			
			String _12 = (String)msgMap.get("12");
			if (_12 != null && !"".equals(_12)) {
				bw.newLine();
				bw.write(":12:");
				bw.write(_12);
			}
			
			String _25 = (String)msgMap.get("25");
			if (_25 != null && !"".equals(_25)) {
				bw.newLine();
				bw.write(":25:");
				bw.write(_25);
			}

			String _32B = (String)msgMap.get("32B");
			if (_32B != null && !"".equals(_32B)) {
				bw.newLine();
				bw.write(":32B:");
				bw.write(_32B);
			} else {
				String _32C = (String)msgMap.get("32C");
				if (_32C != null && !"".equals(_32C)) {
					bw.newLine();
					bw.write(":32C:");
					bw.write(_32C);
				} else {
					String _32D = (String)msgMap.get("32D");
					if (_32D != null && !"".equals(_32D)) {
						bw.newLine();
						bw.write(":32D:");
						bw.write(_32D);
					}
				}
			}

			String _52A = (String)msgMap.get("52A");
			if (_52A != null && !"".equals(_52A)) {
				bw.newLine();
				bw.write(":52A:");
				bw.write(_52A);
			} else {
				String _52D = (String)msgMap.get("52D");
				if (_52D != null && !"".equals(_52D)) {
					bw.newLine();
					bw.write(":52D:");
					bw.write(_52D);
				}
			}
			
			
			// As in gener202Message2, 57A comes from ACTBIC.
			String _57A = (String)msgMap.get("ACTBIC");
			if (_57A != null && !"".equals(_57A)) {
				bw.newLine();
				bw.write(":57A:");
				bw.write(_57A);
			}

			String _71B = (String)msgMap.get("71B");
			if (_71B != null && !"".equals(_71B)) {
				bw.newLine();
				bw.write(":71B:");
				bw.write(_71B);
			}
			
			
			String _72 = (String)msgMap.get("72");
			if (_72 != null && !"".equals(_72)) {
				bw.newLine();
				bw.write(":72:");
				bw.write(_72);
			}

			String _75 = (String)msgMap.get("75");
			if (_75 != null && !"".equals(_75)) {
				bw.newLine();
				bw.write(":75:");
				bw.write(_75);
			}

			String _76 = (String)msgMap.get("76");
			if (_76 != null && !"".equals(_76)) {
				bw.newLine();
				bw.write(":76:");
				bw.write(_76);
			}

			String _77A = (String)msgMap.get("77A");
			if (_77A != null && !"".equals(_77A)) {
				bw.newLine();
				bw.write(":77A:");
				bw.write(_77A);
			} else {
				String _77E = (String)msgMap.get("77E");
				if (_77E != null && !"".equals(_77E)) {
					bw.newLine();
					bw.write(":77E:");
					bw.write(_77E);
				}
			}

			String _79 = (String)msgMap.get("79");
			if (_79 != null && !"".equals(_79)) {
				bw.newLine();
				bw.write(":79:");
				bw.write(_79);
			}
			
			// This line break ends the last field written, so "-}" stands on its own line.
			bw.newLine();
			bw.write("-}");
			bw.flush();

			return "S" + sw.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(bw);
		}
		return null;
	}

	/**
	 * 生成发送方逻辑终端地址
	 * 8位或11位BIC在第8位后插入A
	 * @param bic
	 * @return
	 */
	public static String getLogicalTerminalAddress2(String bic) {
		if (bic == null) {
			return null;
		}
		
		// 错误BIC返回null
		if (bic.length() != 8 && bic.length() != 11 && bic.length() != 12) {
			return null;
		}
		
		// 转换为12位时，第8位后加A
		if (bic.length() == 11) {
			return bic.substring(0, 8) + "A" + bic.substring(8, 11);
		} else if (bic.length() == 8){
			return bic.substring(0, 8) + "AXXX";
		} else {
			return bic;
		}
	}

	/**
	 * Returns an empty string for null and toString otherwise, leaving whitespace untouched, so
	 * callers can pass raw map values to getAddressBlock.
	 */
	public static String trim(Object object) {
		if(object == null) {
			return "";
		}
		return object.toString();
	}
	/**
	 * 组装地址块，每行最长35个字符
	 * 去掉行尾空格并转为大写
	 * @param name
	 * @param street
	 * @param city
	 * @param province
	 * @param country
	 * @return
	 */
	public static String getAddressBlock(String name, String street, String city, String province, String country) {
		String addressBlock = "";
		if(!ContainerUtils.isEmpty(name)) {
			// Name, street and the combined third line are each cut to 35 characters on their own,
			// so the block has at most three lines.
			if(name.length() > 35) {
				name = name.substring(0, 35);
			}
			
			addressBlock += name;
		}
		
		if(!ContainerUtils.isEmpty(street)) {
			// CRLF is added only between non-empty parts, so missing parts leave no blank lines.
			if(!ContainerUtils.isEmpty(addressBlock)) {
				addressBlock += "\r\n";
			}
			
			if(street.length() > 35) {
				street = street.substring(0, 35);
			}
			
			addressBlock += street;					
		}
		
		String line = "";
		if(!ContainerUtils.isEmpty(city)) {
			// City and province each carry a trailing space, so "CITY" and "PROV" with an empty
			// country give "CITY PROV ".
			line += city + " ";
		}
		
		if(!ContainerUtils.isEmpty(province)) {
			line += province + " ";
		}
		
		if(!ContainerUtils.isEmpty(country)) {
			line += country;
		}
		
		if(!ContainerUtils.isEmpty(line)) {
			if(!ContainerUtils.isEmpty(addressBlock)) {
				addressBlock += "\r\n";
			}
			
			if(line.length() > 35) {
				line = line.substring(0, 35);
			}
			
			addressBlock += line;			
		}
		
		// Only spaces directly before a CRLF are removed, so the trailing space from the example
		// above stays when that line comes last.
		addressBlock = addressBlock.replaceAll("[ ]+(?=\\r\\n)", "");
		
		return toUpper(addressBlock);
	}

	//附言域内容，将条目分解成每行35个字符，符合swift要求
	public static String getBlock(String block) {
		String addressBlock = "";			
		
		// An 80-character input comes out as lines of 35, 35 and 14 characters. After the first 35
		// characters, "//" plus the other 45 makes 47. Its first 35 are cut, and "//" plus the
		// last 12 makes 14.
		do {
			if(block.length() > 35) {
				addressBlock += block.substring(0, 35) + "\r\n";
				// Each continuation line starts with "//", so it carries at most 33 characters of
				// the original text.
				block = "//" + block.substring(35); 
			} else {
				// An input of 35 characters or fewer is returned unchanged on the first pass, with
				// block emptied so nothing is added after the loop.
				if("".equals(addressBlock)) {
					addressBlock = block;
					block = "";
				} else {
					addressBlock += block;	
				}					
			}						
		} while(block.length() > 35);
		
		// Appends the last piece left by the loop, which is at most 35 characters long.
		if(!"".equals(block)) {
			addressBlock += block;
		}
		return addressBlock;
	}
	
	/**
	 * Runs getBlock on a fixed long sample and prints the split lines.
	 */
	public static void main(String[] args) {
		String block = "/REC/BRANCHNO:515.BRANCHNME:N12345FDSAFDSAFSADFDSAFASFADSFSAFDSAFDSAFDSAFDSAFDSAFASDFDSAFDSAFDSAFDAS6";
		System.out.println(getBlock(block));
	}
}
