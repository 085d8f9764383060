/*
 * Tests ExlImp.getRecordsFromExl on a one-sheet .xls written with POI. The header row is skipped
 * and each later row becomes a string array. A missing file, or bytes that are not a workbook,
 * give null.
 */
package com.quavovik.swift;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExlImpTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sheetRowsAfterTheHeaderAreRead() throws Exception {
		HSSFWorkbook book = new HSSFWorkbook();
		HSSFSheet sheet = book.createSheet("tags");
		String[][] rows = { { "TAG", "PATTERN", "DESC" }, { "20", "16x", "Sender's Reference" }, { "32A", "6!n3!a15d", "Value Date" } };
		for (int i = 0; i < rows.length; i++) {
			HSSFRow row = sheet.createRow(i);
			for (int j = 0; j < rows[i].length; j++)
				row.createCell(j).setCellValue(rows[i][j]);
		}
		// A numeric cell is expected back as Java's double text, so 59 reads as "59.0".
		sheet.createRow(3).createCell(0).setCellValue(59);
		File xls = tmp.newFile("tags.xls");
		FileOutputStream out = new FileOutputStream(xls);
		book.write(out);
		out.close();

		List<String[]> records = ExlImp.getRecordsFromExl(xls.getPath());
		// Three rows follow the header, so there are three records.
		assertEquals(3, records.size());
		assertArrayEquals(rows[1], records.get(0));
		assertArrayEquals(rows[2], records.get(1));
		assertArrayEquals(new String[] { "59.0" }, records.get(2));
		assertNull(ExlImp.getRecordsFromExl(new File(tmp.getRoot(), "none.xls").getPath()));
		// The stream overload also gives null for input that POI cannot read.
		assertNull(ExlImp.getRecordsFromExl(new ByteArrayInputStream("not a sheet".getBytes("UTF-8"))));
	}
}
