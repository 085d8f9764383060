/*
 * Feeds UTF-8 text to analyseACFile and analyseSTFile and checks the header, record and trailer
 * maps, comparing each map's values in order. AC records are split on semicolons across lines, and
 * the TOTALS line goes to the trailer. ST lines are quoted CSV with H, D and T rows.
 */
package cn.com.quavovik.psbc.service.westernunion.handle;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The Western Union ST and AC check-account files as the host's scripts read them. */
public class WesternUnionCheckAccountHandlerTest {

	static ByteArrayInputStream file(String text) throws Exception {
		// The handlers read streams, so the text is wrapped in memory.
		return new ByteArrayInputStream(text.getBytes("UTF-8"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void acRecordsSpanSevenLinesSplitOnSemicolonsAndStopAtTheEnd() throws Exception {
		Map<String, Object> ac = WesternUnionCheckAccountHandler.analyseACFile(file("RE: ACTIVITY 20240102 AGENT 123\n"
				+ "P;MTCN0001;100.00;USD;\nJOHN;\nDOE;\nCN;\n20240102;\n1;\nX\n"
				+ "TOTALS;1;1,234.56 ;\n"
				+ "S;MTCN0002;5.00;\nAB\n"));
		// The header is the first line after its leading "RE: ACTIVITY ".
		assertEquals("20240102 AGENT 123", ac.get("ACHeader"));
		List<Map<String, String>> records = (List<Map<String, String>>) ac.get("ACContentMapList");
		assertEquals(2, records.size());
		// Ten fields gathered over seven lines make one record.
		assertEquals("[P, MTCN0001, 100.00, USD, JOHN, DOE, CN, 20240102, 1, X]", records.get(0).values().toString());
		// the last record is cut short by the end of the file, not filled with "null"
		assertEquals("[S, MTCN0002, 5.00, AB]", records.get(1).values().toString());
		// The TOTALS line is kept out of the records, and its amount loses the thousands comma and
		// the trailing space.
		assertEquals("[TOTALS, 1, 1234.56]", ((Map<String, String>) ac.get("ACTrailerMap")).values().toString());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void stFileHasHeaderBodyAndTrailer() throws Exception {
		Map<String, Object> st = WesternUnionCheckAccountHandler.analyseSTFile(file(
				"\"H\",\"20240102\",\"WU\"\n\"D\",\"MTCN0001\",\"100.00\"\n\n\"D\",\"MTCN0002\",\"5.00\"\n\"T\",\"2\",\"105.00\"\n"));
		assertEquals("[H, 20240102, WU]", ((Map<String, String>) st.get("STHeaderMap")).values().toString());
		List<Map<String, String>> records = (List<Map<String, String>>) st.get("STContentMapList");
		// The blank line between the D rows yields no record.
		assertEquals(2, records.size());
		assertEquals("[D, MTCN0002, 5.00]", records.get(1).values().toString());
		// Quotes are stripped from every field.
		assertEquals("[T, 2, 105.00]", ((Map<String, String>) st.get("STTrailerMap")).values().toString());
	}
}
