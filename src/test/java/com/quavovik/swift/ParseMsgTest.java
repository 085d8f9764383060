/*
 * Tests ParseMsg in three ways: writing an MT950 file from a flat tag map in the order of the mfd
 * positions, making an annotated copy that puts each field's mfd name in front of it, and reading
 * a message file back into a flat map. The mfd rows are loaded once per class into in-memory H2
 * through SwiftTables under the type label "MTn950", and they are dropped after the class.
 */
package com.quavovik.swift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParseMsgTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@ClassRule
	public static TemporaryFolder work = new TemporaryFolder();

	@BeforeClass
	public static void loadTables() throws Exception {
		String dsp = "Statement Message";
		SwiftTables.open(work.getRoot(), "parsemsg", new Object[][] {
				{ 21, "20", "Transaction Reference Number", "M", null, "MTn950", 1, null, dsp },
				{ 22, "25", "Account Identification", "M", null, "MTn950", 2, null, dsp },
				{ 23, "28C", "Statement Number/Sequence Number", "M", null, "MTn950", 3, null, dsp },
				{ 24, "60F", "Opening Balance", "M", null, "MTn950", 4, null, dsp },
				{ 25, "61", "Statement Line", "O", "R", "MTn950", 5, null, dsp },
				{ 26, "62F", "Closing Balance", "M", null, "MTn950", 6, null, dsp } }, new Object[0][]);
	}

	@AfterClass
	public static void dropTables() throws Exception {
		SwiftTables.close();
	}

	/** An MT950 appended to a file in mfd order, an annotated copy of it, and a file read to a map. */
	@Test
	public void writesAnnotatesAndReadsAnMtFile() throws Exception {
		// Besides the header keys, the map is keyed by tag, with a second occurrence keyed
		// "61,R1". Entries are put in scrambled order to show that output follows the mfd
		// position. "99" has no mfd row and must not appear in the file.
		Map<String, String> map = new HashMap<String, String>();
		map.put("mty", "MT 950");
		map.put("rltBank", "BANKDEFFXXX");
		map.put("priorityAndmonito", "N");
		map.put("62F", "C240105USD130,");
		map.put("61,R1", "2401050105D20,NTRFB");
		map.put("61", "2401050105C50,NTRFA");
		map.put("20", "STMT1");
		map.put("25", "ACC1");
		map.put("28C", "1/1");
		map.put("60F", "C240104USD100,");
		map.put("99", "NOT IN MFD");
		File msg = new File(tmp.getRoot(), "950.sft");
		assertTrue(ParseMsg.mapAdd2Msg(msg.getPath(), map));
		// The 11-character rltBank "BANKDEFFXXX" is expected as "BANKDEFFAXXX" in block 2. The
		// :61: value goes before :61:,R1, and block 4 closes with a bare "}" rather than "-}".
		assertEquals("{1:F01EXBKZZZZAXXX0010000020}{2:I950BANKDEFFAXXXN020}{4:\r\n:20:STMT1\r\n:25:ACC1\r\n:28C:1/1\r\n"
				+ ":60F:C240104USD100,\r\n:61:2401050105C50,NTRFA\r\n:61:2401050105D20,NTRFB\r\n:62F:C240105USD130,\r\n}",
				FileUtils.readFileToString(msg, "UTF-8"));

		// An 8-character rltBank is expected to give the same block 2 address.
		map.put("rltBank", "BANKDEFF");
		File other = new File(tmp.getRoot(), "8.sft");
		assertTrue(ParseMsg.mapAdd2Msg(other.getPath(), map));
		assertTrue(FileUtils.readFileToString(other, "UTF-8").contains("{2:I950BANKDEFFAXXXN020}"));

		File detail = new File(tmp.getRoot(), "950.txt");
		// Each field line is prefixed by its mfd name. The last field has no trailing CRLF, and
		// the closing brace is left out.
		assertTrue(ParseMsg.getMsgDetailFile(msg.getPath(), detail.getPath()));
		assertEquals("{1:F01EXBKZZZZAXXX0010000020}{2:I950BANKDEFFAXXXN020}{4:\r\nTransaction Reference Number:20:STMT1\r\n"
				+ "Account Identification:25:ACC1\r\nStatement Number/Sequence Number:28C:1/1\r\n"
				+ "Opening Balance:60F:C240104USD100,\r\nStatement Line:61:2401050105C50,NTRFA\r\n"
				+ "Statement Line:61:2401050105D20,NTRFB\r\nClosing Balance:62F:C240105USD130,",
				FileUtils.readFileToString(detail, "UTF-8"));

		File read = new File(tmp.getRoot(), "read.sft");
		// The line "MORE" has no tag, so it is expected to be appended to the previous field with
		// no separator ("B" + "MORE" = "BMORE"). The second :61: goes to "61,R1", and "O950" in
		// block 2 is reported as "MT 950".
		FileUtils.writeStringToFile(read, "{1:F01PSBCCNBJAXXX0000000000}{2:O9501200240105BANKDEFFAXXX12345678902401051201N}"
				+ "{3:{108:X}}\r\n:20:S1\r\n:61:A\r\n:61:B\r\nMORE\r\n}", "UTF-8");
		Map<String, String> parsed = ParseMsg.simParseMsgText(read.getPath());
		assertEquals("MT 950", parsed.get("mty"));
		assertEquals("S1", parsed.get("20"));
		assertEquals("A", parsed.get("61"));
		assertEquals("BMORE", parsed.get("61,R1"));
		// A file that does not exist gives null rather than an empty map.
		assertNull(ParseMsg.simParseMsgText(new File(tmp.getRoot(), "none.sft").getPath()));
	}
}
