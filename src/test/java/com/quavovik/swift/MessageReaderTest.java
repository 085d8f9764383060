/*
 * Tests MessageReader against mfd and tfi rows loaded once per class into in-memory H2 by
 * SwiftTables. It covers header info, field splitting, telex code translation, the readable
 * listing, pattern checks, fund clearing messages, ACK/NAK wrapping, zip unpacking and JSON
 * reading. The tag callback and the currency callback set through setCurIC are static in
 * MessageReader, so the @After and @AfterClass hooks reset them to null to keep one test's
 * callback from reaching another. The three constants are an input MT103, an output MT103 and an
 * output MT950 used as fixtures.
 */
package com.quavovik.swift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sss.common.impl.StreamImpl;
import org.sss.common.model.ICallback;

import cn.com.quavovik.eibs.TelexCodeUtils;
import cn.com.quavovik.psbc.util.ConstUtil;
import standin.host.HostMain;

public class MessageReaderTest {

	/**
	 * In an input message, block 2 starts with "I", then the type and the receiver address. Block
	 * 3 carries 108 "LJJZ123", which getSwfMsgInfo reports as sndnum.
	 */
	static final String I103 = "{1:F01PSBCCNBJAXXX0000000000}{2:I103BANKDEFFXXXXN}{3:{108:LJJZ123}}{4:\r\n"
			+ ":20:REF123\r\n:23B:CRED\r\n:32A:240105USD1000,50\r\n:50K:/12345678\r\nJOHN DOE\r\n"
			+ ":59:/987654\r\nJANE ROE\r\n:71A:OUR\r\n-}";
	/**
	 * In an output message, block 2 starts with "O" and carries the date 240105, the sender
	 * address and the session and sequence numbers; the test expects mir to be built from these as
	 * "240105 BANKDEFFAXXX1234567890".
	 */
	static final String O103 = "{1:F01PSBCCNBJAXXX1234567890}{2:O1031200240105BANKDEFFAXXX12345678902401051201N}{4:\r\n"
			+ ":20:OREF9\r\n:23B:CRED\r\n:32A:240105EUR250,\r\n:50K:ACME LTD\r\n:59:/55501\r\nBOB\r\n:71A:SHA\r\n-}";
	/**
	 * Two :61: lines let the splitter's repeat numbering be checked.
	 */
	static final String O950 = "{1:F01PSBCCNBJAXXX1234567890}{2:O9501200240105BANKDEFFAXXX12345678902401051201N}{4:\r\n"
			+ ":20:STMT0105\r\n:25:123456789\r\n:28C:12/1\r\n:60F:C240104USD10000,00\r\n"
			+ ":61:2401050105C500,00NTRFREF1//BANKREF1\r\n:61:2401050105D200,00NTRFREF2\r\n"
			+ ":62F:C240105USD10300,00\r\n:64:C240105USD10300,00\r\n-}";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A class rule keeps the work folder alive for every test in the class, since the tables are
	 * loaded only once.
	 */
	@ClassRule
	public static TemporaryFolder work = new TemporaryFolder();

	@BeforeClass
	public static void loadTables() throws Exception {
		String mt103 = "Single Customer Credit Transfer", mt950 = "Statement Message";
		// Each mfd row gives an id, tag, name, M or O, a repeat mark, the type label, a position,
		// a loop name and the type's description. Tags such as 50A and 50K, or 60F and 60M, share
		// a position. The only tfi row is for 32A, with pattern "6!n3!a15d" and a sub-field
		// layout.
		SwiftTables.open(work.getRoot(), "swiftreader", new Object[][] {
				{ 1, "20", "Transaction Reference Number", "M", null, "MT 103", 1, null, mt103 },
				{ 2, "23B", "Bank Operation Code", "M", null, "MT 103", 2, null, mt103 },
				{ 3, "32A", "Value Date/Currency/Amount", "M", null, "MT 103", 3, null, mt103 },
				{ 4, "50A", "Ordering Customer", "M", null, "MT 103", 4, null, mt103 },
				{ 5, "50K", "Ordering Customer", "M", null, "MT 103", 4, null, mt103 },
				{ 6, "59", "Beneficiary Customer", "M", null, "MT 103", 5, null, mt103 },
				{ 7, "59A", "Beneficiary Customer", "M", null, "MT 103", 5, null, mt103 },
				{ 8, "71A", "Details of Charges", "M", null, "MT 103", 6, null, mt103 },
				{ 11, "20", "Transaction Reference Number", "M", null, "MT 950", 1, null, mt950 },
				{ 12, "25", "Account Identification", "M", null, "MT 950", 2, null, mt950 },
				{ 13, "28C", "Statement Number/Sequence Number", "M", null, "MT 950", 3, null, mt950 },
				{ 14, "60F", "Opening Balance", "M", null, "MT 950", 4, null, mt950 },
				{ 15, "60M", "Opening Balance", "M", null, "MT 950", 4, null, mt950 },
				{ 16, "61", "Statement Line", "O", "R@", "MT 950", 5, "L61", mt950 },
				{ 17, "62F", "Closing Balance", "M", null, "MT 950", 6, null, mt950 },
				{ 18, "64", "Closing Available Balance", "O", null, "MT 950", 7, null, mt950 } },
				new Object[][] { { "1", "32A", "6!n3!a15d", null, "1:8:Date;2:5:Cur;3:20:Amount", null, "Value date" } });
	}

	@AfterClass
	public static void dropTables() throws Exception {
		SwiftTables.close();
		// Also clears the currency callback so that later classes start without one.
		MessageReader.setCurIC(null);
	}

	@After
	public void noTagCallback() {
		MessageReader.initTagCallback(null);
	}

	private File write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		FileUtils.writeStringToFile(f, text, "UTF-8");
		return f;
	}

	/** A script reads an MT file, its blocks, its fields split by the mfd rows and its telex text. */
	@Test
	@SuppressWarnings("unchecked")
	public void readsAndSplitsAnMtMessage() throws Exception {
		File f = write("i103.sft", I103);
		// getSwfMsgInfo is reached by name through HostMain.call with the file path. It should
		// report the amount "1000,50" as "1000.50", sndnum from block 3 field 108, and ordnamadr
		// from the 50K line after the account.
		Map<String, String> info = (Map<String, String>) HostMain.call("com.quavovik.swift.MessageReader.getSwfMsgInfo",
				new String[] { f.getPath() });
		assertEquals("103", info.get("mty"));
		assertEquals("REF123", info.get("ref"));
		assertEquals("USD", info.get("cur"));
		assertEquals("1000.50", info.get("amt"));
		assertEquals("LJJZ123", info.get("sndnum"));
		assertEquals("JOHN DOE", info.get("ordnamadr"));

		// The keys are block numbers and each value is the text between "{n:" and its closing
		// brace.
		Map<Integer, String> head = MessageReader.anlyMsgHead(I103);
		assertEquals("F01PSBCCNBJAXXX0000000000", head.get(1));
		assertEquals("I103BANKDEFFXXXXN", head.get(2));

		// Six tags give six fields, and the 50K value keeps the CRLF between the account and the
		// name.
		List<String[]> fields = MessageReader.splitViaFile(f.getPath());
		assertEquals(6, fields.size());
		assertEquals("50K", fields.get(3)[0]);
		assertEquals("/12345678\r\nJOHN DOE", fields.get(3)[1]);
		// Fields inside the L61 loop get keys of the form "loop,occurrence,tag", so the two :61:
		// lines become "L61,1,61" and "L61,2,61". A field after the loop, such as 62F at index 6,
		// keeps its bare tag.
		List<String[]> lines = MessageReader.splitViaStr(O950);
		assertEquals("L61,1,61", lines.get(4)[0]);
		assertEquals("L61,2,61", lines.get(5)[0]);
		assertEquals("2401050105D200,00NTRFREF2", lines.get(5)[1]);
		assertEquals("62F", lines.get(6)[0]);

		// In this value, "0022 " and "0948 " are replaced by their TelexCodeUtils encoding, while
		// "ABC/", "X" and the five-digit "12345 " stay as they are.
		assertEquals(":79:" + TelexCodeUtils.encode("0022 ") + "ABC/" + TelexCodeUtils.encode("0948 ") + "X 12345 ",
				MessageReader.transCode(":79:0022 ABC/0948 X 12345 "));
	}

	/** The readable listing, field patterns coming from the host's tag callback. */
	@Test
	public void expandsAMessageWithPatternsFromTheHost() throws Exception {
		// The callback gets the tag as its first argument and returns a pattern, a null, and a
		// layout of "index:width:title" columns for 61. It returns null for every other tag.
		MessageReader.initTagCallback(new ICallback() {
			public Object invoke(Object... args) {
				if ("61".equals(args[0]))
					return new String[] { "6!n[4!n]2a[1!a]15d1!a3!c16x", null, "1:8:Value;3:3:DC;5:12:Amount;7:6:Type" };
				return null;
			}
		});
		// The column header is expected as a 5-space indent, then "Value" padded to 8, "DC" to 3,
		// "Amount" to 12 and "Type" to 6. Amounts are shown between # marks with a point decimal
		// ("500,00" becomes "#500.00#"), and the sender of this output message is taken from block
		// 2.
		String text = MessageReader.expansionViaMsg(O950, MessageReader.getTagsInfo("950"));
		assertTrue(text, text.contains("Output Message : 950 Statement Message\r\n"));
		assertTrue(text, text.contains("Sender:                                 BANKDEFFAXXX\r\n"));
		assertTrue(text, text.contains("61:  Statement Line\r\n     Value   DC Amount      Type  \r\n"
				+ "     240105  C  #500.00#    TRF   \r\n     240105  D  #200.00#    TRF   \r\n62F:"));
		// 28C gets no pattern from the callback and is printed raw under its mfd name.
		assertTrue(text, text.contains("28C: Statement Number/Sequence Number\r\n     12/1\r\n"));
	}

	/** A field that breaks its pattern from tfi fails the check; a tag with no pattern fails too. */
	@Test
	public void checksAFieldAgainstItsPattern() {
		// The pattern comes from the tfi row that loadTables inserted for 32A.
		assertEquals("6!n3!a15d", MessageReader.getTagPattern("32A")[0]);
		assertTrue(MessageReader.validateTag("32A", "240105USD1000,50"));
		// Each failing value breaks one part of "6!n3!a15d": a 5-digit date, a 2-letter currency,
		// or a point instead of the comma. 99Z has no tfi row and fails as well.
		assertFalse(MessageReader.validateTag("32A", "24015USD1000,50"));
		assertFalse(MessageReader.validateTag("32A", "240105US1000,50"));
		assertFalse(MessageReader.validateTag("32A", "240105USD1000.50"));
		assertFalse(MessageReader.validateTag("99Z", "ANY"));
		// The width is the sum of the pattern's lengths, 6 + 3 + 15 = 24.
		assertEquals(24, MessageReader.caculateTagWidthByTagNam("32A"));
	}

	/** Block 2 "O": the sender is in block 2 and the receiver in block 1; "I" the other way round. */
	@Test
	public void tellsOutputFromInputByBlock2() {
		// For an "O" message the sender comes from block 2 and the receiver from block 1. For an
		// "I" message it is the other way round, the receiver is the raw 12-character block 2
		// address, and there is no mir.
		Map<String, String> out = MessageReader.getSwfMsgInfoViaMsg(O103);
		assertEquals("O", out.get("direct"));
		assertEquals("BANKDEFFAXXX", out.get("sndbic"));
		assertEquals("PSBCCNBJAXXX", out.get("rcvbic"));
		assertEquals("240105 BANKDEFFAXXX1234567890", out.get("mir"));
		assertEquals("N", out.get("prt"));
		Map<String, String> in = MessageReader.getSwfMsgInfoViaMsg(I103);
		assertEquals("I", in.get("direct"));
		assertEquals("PSBCCNBJAXXX", in.get("sndbic"));
		assertEquals("BANKDEFFXXXX", in.get("rcvbic"));
		assertNull(in.get("mir"));
		assertEquals("N", in.get("prt"));
	}

	/** Fund clearing builds MT202, MT210 and MTn99 from the host's JSON file into its stream. */
	@Test
	public void buildsFundClearingMessages() throws Exception {
		// IS_USING_TEST_BIC is a static flag and stays false after this test. The currency
		// callback maps numeric codes to letters: 840 to USD, 392 to JPY, and anything else to
		// null.
		ConstUtil.IS_USING_TEST_BIC = false;
		MessageReader.setCurIC(new ICallback() {
			public Object invoke(Object... args) {
				return "840".equals(args[0]) ? "USD" : "392".equals(args[0]) ? "JPY" : null;
			}
		});
		// PCODE picks the message (001202 gives MT202, 001210 MT210, 001199 MTn99) and is returned
		// on success. The 8-character SNDBIC "PSBCCNBJ" is expected as the 12-character address in
		// block 1, and the numeric TX_AMOUNT 1000.5 is expected as "1000,50".
		File f202 = write("202.json", "{\"PCODE\":\"001202\",\"SNDBIC\":\"PSBCCNBJ\",\"SWT_RECE_BANK_NO\":\"BANKDEFFXXX\","
				+ "\"SEQNO\":\"ZJQS2401050001\",\"INIDATE\":\"20240105\",\"CURRENCY\":\"840\",\"TX_AMOUNT\":1000.5,"
				+ "\"RECE_BANK_NO\":\"BANKDEFF\",\"RECE_BANK_ACCT\":\"12345\"}");
		StreamImpl s = new StreamImpl();
		// :21: falls back to NONREF, and 58A puts RECE_BANK_ACCT as "/12345" on the line before
		// RECE_BANK_NO. Block 3 108 is expected as ZJQS plus the sequence argument.
		assertEquals("001202", MessageReader.gener202MessageAndSave(f202.getPath(), "0001", s));
		assertEquals("{1:F01PSBCCNBJAXXX0000000000}{2:I202BANKDEFFXXXXN}{3:{108:ZJQS0001}}{4:\r\n:20:ZJQS2401050001\r\n"
				+ ":21:NONREF\r\n:32A:240105USD1000,50\r\n:58A:/12345\r\nBANKDEFF\r\n-}", s.getValue());

		File f210 = write("210.json", "{\"PCODE\":\"001210\",\"SNDBIC\":\"PSBCCNBJXXX\",\"SWT_RECE_BANK_NO\":\"BANKDEFF\","
				+ "\"SEQNO\":\"ZJQS2401050002\",\"INIDATE\":\"20240105\",\"CURRENCY\":\"392\",\"TX_AMOUNT\":5000}");
		s = new StreamImpl();
		assertEquals("001210", MessageReader.gener202MessageAndSave(f210.getPath(), "0002", s));
		assertTrue(s.getValue(), s.getValue().startsWith("{1:F01PSBCCNBJAXXX0000000000}{2:I210BANKDEFFXXXXN}"));
		// The JPY amount 5000 is expected as "5000," with no decimal digits, and :30: comes from
		// INIDATE.
		assertTrue(s.getValue(), s.getValue().contains(":30:240105\r\n:21:NONREF\r\n:32B:JPY5000,\r\n-}"));

		// For MTn99, :21: is taken from ORGSEQNO and :79: from ADDOPERATMSG.
		File f199 = write("199.json", "{\"PCODE\":\"001199\",\"SWT_RECE_BANK_NO\":\"BANKDEFF\",\"SEQNO\":\"ZJQS3\","
				+ "\"ORGSEQNO\":\"ORG1\",\"ADDOPERATMSG\":\"PLEASE CONFIRM\"}");
		s = new StreamImpl();
		assertEquals("001199", MessageReader.gener202MessageAndSave(f199.getPath(), "0003", s));
		assertTrue(s.getValue(), s.getValue().endsWith("{2:I199BANKDEFFXXXXN}{3:{108:ZJQS0003}}{4:\r\n:20:ZJQS3\r\n"
				+ ":21:ORG1\r\n:79:PLEASE CONFIRM\r\n-}"));

		File f292 = write("292.json", "{\"PCODE\":\"001292\",\"SWT_RECE_BANK_NO\":\"BANKDEFF\",\"SEQNO\":\"ZJQS4\","
				+ "\"ORGSEQNO\":\"ZJQS2401050001\",\"SWT_MSG_TYP\":\"202\",\"SWT_MSG_SENT_DATE\":\"20240105\"}");
		// The MT199 just built, with its type rewritten to 202, serves as the original message.
		// The MT292 is expected to carry ORGSEQNO as :21: and SWT_MSG_TYP with the sent date as
		// :11S:, followed by the original's block 4 fields.
		File org = write("org.sft", s.getValue().replace("I199", "I202"));
		s = new StreamImpl();
		assertEquals("001292", MessageReader.gener292MessageAndSave(f292.getPath(), org.getPath(), "0004", s));
		assertTrue(s.getValue(), s.getValue().endsWith(":21:ZJQS2401050001\r\n:11S:202\r\n240105\r\n"
				+ ":20:ZJQS3\r\n:21:ORG1\r\n:79:PLEASE CONFIRM\r\n-}"));
	}

	/** An MT202 names an intermediary (56A) only when one is given. */
	@Test
	public void writesAnIntermediaryOnlyWhenGiven() {
		// Every currency code maps to USD here.
		MessageReader.setCurIC(new ICallback() {
			public Object invoke(Object... args) {
				return "USD";
			}
		});
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("SWT_RECE_BANK_NO", "BANKDEFF");
		map.put("SEQNO", "ZJQS1");
		map.put("INIDATE", "20240105");
		map.put("CURRENCY", "840");
		map.put("TX_AMOUNT", "10");
		map.put("ACC_BANK_NO", "BANKUS33");
		// ACC_BANK_NO becomes 57A and the string "10" becomes "10,00". 56A appears only once
		// ITMD_BANK_NO is set, and it goes before 57A.
		String without = MessageReader.gener202Message(map, "1");
		assertFalse(without, without.contains(":56A:"));
		assertTrue(without, without.contains(":32A:240105USD10,00\r\n:57A:BANKUS33\r\n-}"));
		map.put("ITMD_BANK_NO", "CHASUS33");
		String with = MessageReader.gener202Message(map, "1");
		assertTrue(with, with.contains(":32A:240105USD10,00\r\n:56A:CHASUS33\r\n:57A:BANKUS33\r\n-}"));
	}

	/** A zip unpacked into a folder, an ACK/NAK made in front of a message, a JSON file read. */
	@Test
	public void unpacksZipMakesNackReadsJson() throws Exception {
		File zip = zip("in.zip", "a.sft", "sub/", "sub/b.sft");
		File dir = tmp.newFolder("unz");
		// Only file entries are returned, in archive order. The folder entry "sub/" is not listed,
		// but its file is still written beneath it.
		List<String> names = MessageReader.unCompressZipFile(zip.getPath(), dir.getPath());
		assertEquals(2, names.size());
		assertEquals("a.sft", names.get(0));
		assertEquals("sub/b.sft", names.get(1));
		assertEquals("data of sub/b.sft", FileUtils.readFileToString(new File(dir, "sub/b.sft"), "UTF-8"));

		File msg = write("i103.sft", I103);
		// With flag 1, a block 1 and a block 4 holding {451:1}{405:ZZZ} are expected in front of
		// the whole original message. Reading that back gives NCK, the error code from 405, and
		// the wrapped message's type and reference. With flag 0 the result reads as an ACK.
		String nak = IOUtils.toString(MessageReader.makeNACKMsg(msg.getPath(), 1).getInputStream(), "UTF-8");
		assertEquals("{1:F01PSBCCNBJAXXX0000000000}{4:{451:1}{405:ZZZ}}" + I103, nak);
		Map<String, String> info = MessageReader.getSwfMsgInfoViaMsg(nak);
		assertEquals("NCK", info.get("mty"));
		assertEquals("ZZZ", info.get("errcod"));
		assertEquals("103", info.get("emty"));
		assertEquals("REF123", info.get("ref"));
		String ack = IOUtils.toString(MessageReader.makeNACKMsg(msg.getPath(), 0).getInputStream(), "UTF-8");
		assertEquals("ACK", MessageReader.getSwfMsgInfoViaMsg(ack).get("mty"));

		File json = write("m.json", "{\"PCODE\":\"001202\",\"AMOUNT\":12.5}");
		// A JSON number comes back as a Double (12.5), which is why it is compared with a double.
		Map<?, ?> map = MessageReader.getMapFromJsonFile(json.getPath());
		assertEquals("001202", map.get("PCODE"));
		assertEquals(12.5, map.get("AMOUNT"));
	}

	/** A zip entry, file or folder, that would land outside the target folder is skipped. */
	@Test
	public void keepsZipEntriesInsideTheFolder() throws Exception {
		// "../evil.sft", "../outdir/" and "in/../../evil2.sft" resolve outside the target folder,
		// so they must be skipped and nothing may appear in the parent. The folder entry "in/"
		// resolves inside, so it is still created, and only ok.sft is listed.
		File zip = zip("evil.zip", "../evil.sft", "../outdir/", "in/", "in/../../evil2.sft", "ok.sft");
		File dir = tmp.newFolder("target");
		List<String> names = MessageReader.unCompressZipFile(zip.getPath(), dir.getPath());
		List<String> expected = new ArrayList<String>();
		expected.add("ok.sft");
		assertEquals(expected, names);
		assertFalse(new File(tmp.getRoot(), "evil.sft").exists());
		assertFalse(new File(tmp.getRoot(), "evil2.sft").exists());
		assertFalse(new File(tmp.getRoot(), "outdir").exists());
		assertTrue(new File(dir, "in").isDirectory());
		assertTrue(new File(dir, "ok.sft").isFile());
	}

	/**
	 * Writes a zip to the temporary folder with the entries in the given order. Names ending in
	 * "/" become bodiless folder entries, and each file holds "data of " plus its name so that
	 * content can be checked after unpacking. The stream is closed in finally even when a write
	 * fails.
	 */
	private File zip(String name, String... entries) throws Exception {
		File f = new File(tmp.getRoot(), name);
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f));
		try {
			for (String entry : entries) {
				zos.putNextEntry(new ZipEntry(entry));
				if (!entry.endsWith("/"))
					zos.write(("data of " + entry).getBytes("UTF-8"));
				zos.closeEntry();
			}
		} finally {
			zos.close();
		}
		return f;
	}
}
