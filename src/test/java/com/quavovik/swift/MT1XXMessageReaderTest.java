/*
 * Checks that MT1XXMessageReader turns a host JSON file or a host map into complete MT103, MT110,
 * MT202, MT202COV and MTn9n texts by comparing what lands in a StreamImpl with an expected
 * literal. Builders that read a file are expected to return the message reference. Builders that
 * read a map return the message prefixed by "S", or an error text when a needed key is missing, in
 * which case the stream stays empty. Each call gets its own StreamImpl so that texts from two
 * builds never mix.
 */
package com.quavovik.swift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sss.common.impl.StreamImpl;

public class MT1XXMessageReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** MT103 and MT110 from the host's JSON file into its stream; the result is the reference. */
	@Test
	public void builds103And110FromTheHostsFile() throws Exception {
		File f = tmp.newFile("lj.json");
		// The expected text shows how these values are rendered: CURRENCY "840" is written as USD,
		// AMOUNT 1234.5 becomes "1234,50" with a comma and two decimals, CLEARDATE 20240105
		// becomes 240105, and the payer name is upper-cased.
		FileUtils.writeStringToFile(f, "{\"OWNREF\":\"LJ2401050001\",\"CURRENCY\":\"840\",\"AMOUNT\":\"1234.5\","
				+ "\"CLEARDATE\":\"20240105\",\"ACCOUNT\":\"6217000011112222\",\"PAYER_NAME\":\"zhang san\","
				+ "\"FILLER1.9\":\"GB29NWBK60161331926819\",\"PAYEE_NAME\":\"JOHN SMITH\",\"FILLER1.1\":\"ORIGREF01\","
				+ "\"LOCALDATE\":\"240105\"}", "UTF-8");
		StreamImpl s = new StreamImpl();
		assertEquals("LJ2401050001", MT1XXMessageReader.gener103MessageAndSave(f.getPath(), "0001", "BANKGB2L", Boolean.TRUE,
				"pay ref", s, false, "", "PSBCCNBJXXX"));
		// Block 3 field 108 is expected as "LJJZ" plus the sequence argument "0001", and the "pay
		// ref" argument comes out as field 72 in upper case.
		assertEquals("{1:F01PSBCCNBJAXXX0000000000}{2:I103BANKGB2LXXXXN}{3:{108:LJJZ0001}}{4:\r\n:20:LJ2401050001\r\n"
				+ ":23B:CRED\r\n:32A:240105USD1234,50\r\n:33B:USD1234,50\r\n:50K:/6217000011112222\r\nZHANG SAN\r\n"
				+ ":59:/GB29NWBK60161331926819\r\nJOHN SMITH\r\n:71A:OUR\r\n:72:PAY REF\r\n-}", s.getValue());
		// An 8-character sender BIC gets the XXX branch in block 1.
		s = new StreamImpl();
		// This is the same call with the sender BIC cut to 8 characters, and only block 1 is
		// checked.
		MT1XXMessageReader.gener103MessageAndSave(f.getPath(), "0001", "BANKGB2L", Boolean.TRUE, "pay ref", s, false, "", "PSBCCNBJ");
		assertTrue(s.getValue(), s.getValue().startsWith("{1:F01PSBCCNBJAXXX0000000000}"));

		s = new StreamImpl();
		// For MT110, :21: is expected from FILLER1.1 and :30: from LOCALDATE, and :59: carries
		// only the payee name with no account line.
		assertEquals("LJ2401050001", MT1XXMessageReader.gener110MessageAndSave(f.getPath(), "0002", "BANKGB2L", s, false));
		assertEquals("{1:F01PSBCCNBJAXXX0000000000}{2:I110BANKGB2LXXXXN}{3:{108:LJJZ0002}}{4:\r\n:20:LJ2401050001\r\n"
				+ ":21:ORIGREF01\r\n:30:240105\r\n:32B:USD1234,50\r\n:59:JOHN SMITH\r\n-}", s.getValue());
	}

	/** MT202 (with and without intermediary), MT202COV and MTn9n from the host's map; "S" marks success. */
	@Test
	public void builds202CovAndN9nFromTheHostsMap() throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("SNDBIC", "PSBCCNBJXXX");
		map.put("RCVBIC", "BANKDEFF");
		map.put("OWNREF", "REF202");
		map.put("20", "REL103");
		map.put("32A", "240105EUR500,");
		StreamImpl s = new StreamImpl();
		// An 8-character RCVBIC "BANKDEFF" is expected as the 12-character address "BANKDEFFXXXX"
		// in block 2. SNDBIC and RCVBIC reappear as 52A and 58A.
		String without = MT1XXMessageReader.gener202MessageAndSave2(map, s);
		assertEquals("S{1:F01PSBCCNBJAXXX0000000000}{2:I202BANKDEFFXXXXN}{4:\r\n:20:REF202\r\n:21:REL103\r\n"
				+ ":32A:240105EUR500,\r\n:52A:PSBCCNBJXXX\r\n:58A:BANKDEFF\r\n-}", without);
		// Apart from its leading "S", the returned value must equal exactly what was written to
		// the stream.
		assertEquals(without.substring(1), s.getValue());
		// The same map is reused, so adding 56A should only insert one line between 52A and 58A.
		map.put("56A", "INTMDEFF");
		String with = MT1XXMessageReader.gener202MessageAndSave2(map, new StreamImpl());
		assertTrue(with, with.contains(":52A:PSBCCNBJXXX\r\n:56A:INTMDEFF\r\n:58A:BANKDEFF\r\n-}"));

		map.put("59", "/456\r\nJOHN");
		// The COV variant is expected to add block 3 {119:COV}, to cite the related reference from
		// key "20" in field 72, to show the receiver as 57A, and to end block 4 with the 59 value
		// copied as given.
		String cov = MT1XXMessageReader.gener202covMessageAndSave2(map, new StreamImpl());
		assertTrue(cov, cov.startsWith("S{1:F01PSBCCNBJAXXX0000000000}{2:I202BANKDEFFXXXXN}{3:{119:COV}}{4:\r\n"));
		assertTrue(cov, cov.contains(":72:/BNF/ COVER OF MT103\r\n/REFNO:REL103\r\n"));
		assertTrue(cov, cov.endsWith(":57A:BANKDEFF\r\n:59:/456\r\nJOHN\r\n-}"));

		Map<String, Object> n99 = new HashMap<String, Object>();
		n99.put("RCVBIC", "BANKDEFFXXX");
		n99.put("MTTYPE", "199");
		n99.put("OWNREF", "REF199");
		n99.put("79", "PLEASE ADVISE");
		// MTTYPE selects the message type and field 79 is copied verbatim. The 11-character BIC
		// "BANKDEFFXXX" gives the same block 2 address as the 8-character one above.
		assertEquals("S{1:F01PSBCCNBJAXXX0000000000}{2:I199BANKDEFFXXXXN}{4:\r\n:20:REF199\r\n:79:PLEASE ADVISE\r\n-}",
				MT1XXMessageReader.generN9nMessageAndSave(n99, new StreamImpl()));

		// Without the related reference "20", the builder must return the error text instead of an
		// "S" message and must write nothing to the stream.
		map.remove("20");
		s = new StreamImpl();
		assertEquals("E组报错误", MT1XXMessageReader.gener202MessageAndSave2(map, s));
		assertFalse(s.getValue().length() > 0);
	}
}
