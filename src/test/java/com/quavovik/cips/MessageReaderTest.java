/*
 * Tests MessageReader.generCipsFromLj2, which reads a host JSON file, picks the CIPS message type
 * from its PCODE, writes that message as JSON into the given StreamImpl and returns the PCODE.
 * build() writes the input file, checks the returned PCODE and parses the stream back with Gson so
 * that fields can be compared. An unknown PCODE or a missing file returns null.
 */
package com.quavovik.cips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sss.common.impl.StreamImpl;

import com.google.gson.Gson;

public class MessageReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Map<?, ?> build(String json, String pcode) throws Exception {
		File f = tmp.newFile();
		FileUtils.writeStringToFile(f, json, "UTF-8");
		StreamImpl s = new StreamImpl();
		assertEquals(pcode, MessageReader.generCipsFromLj2(f.getPath(), s));
		return new Gson().fromJson(s.getValue(), Map.class);
	}

	/** The host's JSON file by PCODE to cips.111, cips.301 and cips.302 in its stream. */
	@Test
	public void buildsCipsMessagesByPcode() throws Exception {
		// For cips.111, LOCALDATE and LOCALTIME join into an ISO date-time, CURRENCY 156 and
		// AMOUNT 1234.5 become CNY1234.50, FILLER1.3 gives the expected settlement date with
		// hyphens, and the padded TRANBRANCH, NOTEINFO.5 and FILLER1.11 are trimmed; RecNm has no
		// source key and comes out empty.
		Map<?, ?> m111 = build("{\"PCODE\":\"628550\",\"FILLER1.0\":\"CIPS1\",\"NOTEINFO.7\":\"PSBCCNBJXXX\","
				+ "\"NOTEINFO.3\":\"BKCHCNBJXXX\",\"LOCALDATE\":\"20240105\",\"LOCALTIME\":\"093015\",\"TRANBRANCH\":\" 11000 \","
				+ "\"CURRENCY\":\"156\",\"AMOUNT\":1234.5,\"INIDATE\":\"20240105\",\"FILLER1.3\":\"20240106\","
				+ "\"NOTEINFO.5\":\" LI SI \",\"FILLER1.11\":\" FOR GOODS \"}", "628550");
		assertEquals("cips.111.001.01", m111.get("Tp"));
		assertEquals("CIPS1", m111.get("MsgId"));
		assertEquals("2024-01-05T09:30:15", m111.get("CreDtTm"));
		assertEquals("CNY1234.50", m111.get("IntrBkSttlmAmt"));
		assertEquals("2024-01-06", m111.get("XpctdSttlmDt"));
		assertEquals("11000", m111.get("OrgNumber"));
		assertEquals("LI SI", m111.get("PayerNm"));
		assertEquals("", m111.get("RecNm"));
		assertEquals(Arrays.asList("FOR GOODS"), m111.get("Ustrd"));

		// For cips.301 the amount may be a string: ORGAMOUNT "100" becomes CNY100.00, and
		// ORGMSGTYPE 628550 maps back to the type cips.111.001.01.
		Map<?, ?> m301 = build("{\"PCODE\":\"628560\",\"FILLER1.0\":\"CIPS2\",\"FILLER1.1\":\"PSBCCNBJXXX\","
				+ "\"FILLER1.2\":\"ID01\",\"FILLER1.3\":\"BKCHCNBJXXX\",\"LOCALDATE\":\"20240105\",\"LOCALTIME\":\"101010\","
				+ "\"FILLER1.4\":\"CIPS1\",\"ORGMSGTYPE\":\"628550\",\"CURRENCY\":\"156\",\"ORGAMOUNT\":\"100\"}", "628560");
		assertEquals("cips.301.001.01", m301.get("Tp"));
		Map<?, ?> cas = (Map<?, ?>) m301.get("Case");
		assertEquals("CNY100.00", cas.get("OrgnlIntrBkSttlmAmt"));
		assertEquals("cips.111.001.01", cas.get("OrgnlTp"));
		assertEquals("PSBCCNBJXXX", ((Map<?, ?>) m301.get("Assgnr")).get("MmbId"));

		Map<?, ?> m302 = build("{\"PCODE\":\"628570\",\"FILLER1.0\":\"CIPS3\",\"FILLER1.1\":\"PSBCCNBJXXX\","
				+ "\"FILLER1.3\":\"BKCHCNBJXXX\",\"LOCALDATE\":\"20240105\",\"LOCALTIME\":\"111111\",\"FILLER1.8\":\"AGREED\","
				+ "\"ORGMSGTYPE\":\"628560\",\"CURRENCY\":\"156\",\"ORGAMOUNT\":100}", "628570");
		// For cips.302 the Assgnr member comes from FILLER1.3, where cips.301 took FILLER1.1.
		assertEquals("cips.302.001.01", m302.get("Tp"));
		assertEquals("cips.301.001.01", m302.get("OrgnlTp"));
		assertEquals("CNY100.00", m302.get("OrgnlIntrBkSttlmAmt"));
		assertEquals("BKCHCNBJXXX", ((Map<?, ?>) m302.get("Assgnr")).get("MmbId"));

		File other = tmp.newFile();
		FileUtils.writeStringToFile(other, "{\"PCODE\":\"628999\"}", "UTF-8");
		StreamImpl s = new StreamImpl();
		assertNull(MessageReader.generCipsFromLj2(other.getPath(), s));
		// An unknown PCODE writes nothing to the stream.
		assertTrue(s.isEmpty());
		assertNull(MessageReader.generCipsFromLj2(new File(tmp.getRoot(), "none.json").getPath(), s));
	}
}
