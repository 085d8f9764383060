/*
 * Tests BankImporter against a file-based H2 database in each test's temporary folder.
 * Tab-separated BIC directory rows must update a party already known by BIC and add new ones to
 * PTY, ADR and PTA. main is then run with a file path fed through standard input. The @Before hook
 * points the host work folder and database URL at the temporary folder, so each test gets a fresh
 * database.
 */
package com.quavovik.swift.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandIn;
import standin.host.HostMain;

public class BankImporterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void database() {
		StandIn.set("work.dir", tmp.getRoot().getPath());
		StandIn.set("db.url", "jdbc:h2:file:" + new File(tmp.getRoot(), "host").getAbsolutePath());
	}

	/**
	 * Turns each row into its column values joined by "|" and ending with ";", so a whole table
	 * can be compared as one string.
	 */
	private static String rows(Connection conn, String sql) throws Exception {
		ResultSet rs = conn.createStatement().executeQuery(sql);
		StringBuilder buf = new StringBuilder();
		while (rs.next()) {
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				buf.append(i > 1 ? "|" : "").append(rs.getString(i));
			buf.append(';');
		}
		return buf.toString();
	}

	@Test
	public void bicRowUpdatesAKnownPartyAndInsertsANewOne() throws Exception {
		Connection conn = HostMain.connect();
		// Party F0000099 already holds TESTGB22XXX, so the TESTGB22 row must update it rather than
		// add a duplicate.
		conn.createStatement().executeUpdate("INSERT INTO PTY VALUES ('F0000099', 'OLD', 'OLD', '0', 'TESTGB22XXX', 'B')");
		conn.createStatement().executeUpdate("INSERT INTO ADR VALUES ('F0000099', 'OLD', 'OLD', 'TESTGB22XXX')");
		conn.createStatement().executeUpdate("INSERT INTO PTA VALUES ('F0000099', 'OLD', 'F0000099', 'TESTGB22XXX')");
		File bic = tmp.newFile("bic.txt");
		// The key is BIC CODE plus BRANCH CODE, so TESTUS33 and XXX give TESTUS33XXX.
		FileUtils.writeStringToFile(bic, "MODIFICATION FLAG\tINSTITUTION NAME\tBIC CODE\tBRANCH CODE\tPHYSICAL ADDRESS 1\tCOUNTRY NAME\n"
				+ "A\tFIRST TEST BANK\tTESTUS33\tXXX\t1 MAIN STREET\tUNITED STATES\n"
				+ "D\tSECOND TEST BANK WITH A NAME LONGER THAN ONE LINE\tTESTGB22\tXXX\t2 HIGH ST\tUNITED KINGDOM\n", "UTF-8");

		// The connection is expected to be closed by ImpbnkInfo, so a new one is opened for the
		// checks.
		assertTrue(BankImporter.ImpbnkInfo(conn, bic.getPath()));
		assertTrue(conn.isClosed());

		conn = HostMain.connect();
		// The new party gets F0000001 from the counter, while the updated one keeps F0000099. The
		// fourth column is expected as 0 for the added party and 1 for the updated one.
		assertEquals("F0000001|FIRST TEST BANK|FIRST TEST BANK|0|TESTUS33XXX|B;"
				+ "F0000099|SECOND TEST BANK WITH A NAME LONGER THAN ONE LINE|SECOND TEST BANK WITH A NAME LONGER THAN ONE LINE|1|TESTGB22XXX|B;",
				rows(conn, "SELECT * FROM PTY ORDER BY INR"));
		// The ADR name is cut into 35-character lines. "SECOND TEST BANK WITH A NAME LONGER" is
		// exactly 35 characters, and " THAN ONE LINE" follows on the next line with its leading
		// space. A short name leaves that line empty, the physical address follows, and the
		// country goes in its own column.
		assertEquals("F0000001|FIRST TEST BANK\n\n1 MAIN STREET\n|UNITED STATES|TESTUS33XXX;"
				+ "F0000099|SECOND TEST BANK WITH A NAME LONGER\n THAN ONE LINE\n2 HIGH ST\n|UNITED KINGDOM|TESTGB22XXX;",
				rows(conn, "SELECT * FROM ADR ORDER BY INR"));
		assertEquals("F0000001|FIRST TEST BANK|F0000001|TESTUS33XXX;F0000099|SECOND TEST BANK WITH A NAME LONGER THAN ONE LINE|F0000099|TESTGB22XXX;",
				rows(conn, "SELECT * FROM PTA ORDER BY INR"));
		// The pty counter is 1 because only one new party number was handed out.
		assertEquals("1", rows(conn, "SELECT val FROM cnt WHERE nam='pty'").replace(";", ""));
		// A path that does not exist makes startImport return false.
		assertFalse(BankImporter.startImport(new File(tmp.getRoot(), "none.txt").getPath(), conn));
		conn.close();

		// main reads the path from the console and connects with the settings HostMain.connect gave BankCfgUtil
		File more = tmp.newFile("more.txt");
		// This file has no COUNTRY NAME column and is still expected to import.
		FileUtils.writeStringToFile(more, "MODIFICATION FLAG\tINSTITUTION NAME\tBIC CODE\tBRANCH CODE\tPHYSICAL ADDRESS 1\n"
				+ "A\tTHIRD BANK\tTESTDE44\tXXX\tX STR\n", "UTF-8");
		InputStream console = System.in;
		// main reads the path as one line from System.in, so the console is swapped and then
		// restored in finally even if main fails.
		System.setIn(new ByteArrayInputStream((more.getPath() + "\n").getBytes()));
		try {
			BankImporter.main(new String[0]);
		} finally {
			System.setIn(console);
		}
		conn = HostMain.connect();
		// The new party takes the next counter value, F0000002.
		assertEquals("F0000002|THIRD BANK|TESTDE44XXX;", rows(conn, "SELECT INR, NAM, EXTKEY FROM PTY WHERE INR='F0000002'"));
		conn.close();
	}
}
