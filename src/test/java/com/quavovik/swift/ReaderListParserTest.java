/*
 * Tests ReaderListParser on split MT535 rows and on MT950 statement lines. Each row is a key and a
 * value, where the key is a comma path of sequence names, occurrence numbers and the tag; for
 * example, "B,1,B1,2,35B" is the 35B in the second B1 of the first B. parse535 is expected to
 * return one map per B1 holding followed by the head map built from the A and C sequences.
 * parse536 and parse537 must give the same head map for these rows.
 */
package com.quavovik.swift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ReaderListParserTest {

	/** Split MT535 rows (keys by sequence path) to one map per holding plus the head map last. */
	@Test
	@SuppressWarnings("rawtypes")
	public void parsesHoldingsAndStatementLines() {
		String[][] rows = { { "A,1,13A", ":STAT//535" }, { "A,1,28E", "1/ONLY" }, { "A,1,20C", ":SEME//REF535" },
				{ "A,1,23G", "NEWM" }, { "A,1,R6,1,98A", ":STAT//20240105" }, { "A,1,R7,1,95P", ":ACOW//PSBCCNBJ" },
				{ "A,1,97A", ":SAFE//ACC1" }, { "B,1,B1,1,35B", "ISIN US0378331005\r\nAPPLE" },
				{ "B,1,B1,1,B1a,1,R28,2,98A", ":MATU//20300101" }, { "B,1,B1,1,90A", ":MRKT//PRCT/101,5" },
				{ "B,1,B1,1,R61,1,93B", ":AGGR//FAMT/USD1000,50" }, { "B,1,B1,1,R61,3,93B", ":AVAI//FAMT/USD200," },
				{ "B,1,B1,2,35B", "ISIN XS1234567890" }, { "B,1,B1,2,R61,1,93B", ":AGGR//FAMT/USD500," },
				{ "C,1,R76,1,19A", ":HOLD//USD1500,50" }, { "C,1,R76,2,19A", ":COVA//USD200," } };
		List<String[]> list = new ArrayList<String[]>(Arrays.asList(rows));
		// The dotted path "B.B1" counts distinct B1 occurrences, and the keys hold 1 and 2, so the
		// result is 2.
		assertEquals(2, ReaderListParser.getCountByPath(list, "B.B1"));
		List<Map> holdings = ReaderListParser.parse535(list);
		// Two holdings plus the head map make 3.
		assertEquals(3, holdings.size());
		Map first = holdings.get(0);
		// indref is the ISIN from 35B without its "ISIN " prefix and later lines. valdat comes
		// from the nested 98A. cur and hodamt split ":AGGR//FAMT/USD1000,50" into USD and
		// "1000,50", and covamt comes from the AVAI 93B with its comma kept.
		assertEquals("US0378331005", first.get("indref"));
		assertEquals("20300101", first.get("valdat"));
		assertEquals("101,5", first.get("pri"));
		assertEquals("USD", first.get("cur"));
		assertEquals("1000,50", first.get("hodamt"));
		assertEquals("200,", first.get("covamt"));
		Map head = holdings.get(2);
		// satno comes from 13A, and pagnum and pagflg split 28E "1/ONLY". ref comes from 20C and
		// sfr from 95P. h and c come from the C sequence 19A values, turned to point form, so
		// "1500,50" becomes "1500.50" and "200," becomes "200".
		assertEquals("535", head.get("satno"));
		assertEquals("1", head.get("pagnum"));
		assertEquals("ONLY", head.get("pagflg"));
		assertEquals("REF535", head.get("ref"));
		assertEquals("PSBCCNBJ", head.get("sfr"));
		assertEquals("1500.50", head.get("h"));
		assertEquals("200", head.get("c"));
		assertEquals("1500,50", head.get("hodamt"));
		assertEquals(head, ReaderListParser.parse536(list).get(2));
		assertEquals(head, ReaderListParser.parse537(list).get(2));
		// An empty row list gives null, not an empty list.
		assertNull(ReaderListParser.parse535(new ArrayList<String[]>()));

		// "no line" does not match the :61: layout and is dropped. The other line splits as 240105
		// | 0105 | C | 500,00 | NTRF | REF1 | // | BANKREF1.
		List<Map> lines = ReaderListParser.parse950_61(Arrays.asList("2401050105C500,00NTRFREF1//BANKREF1", "no line"));
		assertEquals(1, lines.size());
		assertEquals("240105", lines.get(0).get("valdat"));
		assertEquals("0105", lines.get(0).get("accdat"));
		assertEquals("C", lines.get(0).get("dcflg"));
		assertEquals("500,00", lines.get(0).get("amt"));
		assertEquals("NTRF", lines.get(0).get("busflg"));
		assertEquals("REF1", lines.get(0).get("ownref"));
		assertEquals("BANKREF1", lines.get(0).get("othref"));
		// A single slash belongs to the own reference; only "//" opens the other reference.
		lines = ReaderListParser.parse950_61(Arrays.asList("2401050105C500,00NTRFSWF OF 12/05/18//BANKREF1"));
		assertEquals("SWF OF 12/05/18", lines.get(0).get("ownref"));
		assertEquals("BANKREF1", lines.get(0).get("othref"));
	}
}
