/*
 * Loads a test class's mfd and tfi rows into a named in-memory H2 database and points
 * BankCfgUtil's connection settings at it. open and close must be called as a pair, since close
 * restores the four settings that open saved and a second open would overwrite them.
 */
package com.quavovik.swift;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;

import com.quavovik.db.DBConnection;
import com.quavovik.swift.imp.BankCfgUtil;

import standin.StandIn;
import standin.host.HostMain;

/**
 * An in-memory H2 database made from schema.sql by the host stand-in (its work folder set to the
 * given one meanwhile), holding the mfd and tfi rows a test needs; BankCfgUtil, which
 * DBConnection reads, points at it until {@link #close}.
 */
class SwiftTables {

	/**
	 * Holds the driver, URL, user and password that BankCfgUtil had before open, in that order.
	 */
	private static String[] saved;

	static void open(File work, String name, Object[][] mfd, Object[][] tfi) throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes. This
		// matters because the connection opened here is closed before tests reach it again through
		// DBConnection.
		String url = "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
		String oldUrl = StandIn.get("db.url");
		String oldWork = StandIn.get("work.dir");
		StandIn.set("db.url", url);
		StandIn.set("work.dir", work.getPath());
		Connection conn;
		// db.url and work.dir are restored in finally, so the host settings are back to their old
		// values even if connect fails.
		try {
			conn = HostMain.connect();
		} finally {
			StandIn.set("db.url", oldUrl);
			StandIn.set("work.dir", oldWork);
		}
		try {
			// mfd rows must have 9 values and tfi rows 7, matching the placeholders.
			insert(conn, "insert into mfd values (?,?,?,?,?,?,?,?,?)", mfd);
			insert(conn, "insert into tfi values (?,?,?,?,?,?,?)", tfi);
		} finally {
			conn.close();
		}
		saved = new String[] { BankCfgUtil.dbDriverClassName, BankCfgUtil.dbConnectionUrl, BankCfgUtil.dbUserName,
				BankCfgUtil.dbPassword };
		BankCfgUtil.dbDriverClassName = "org.h2.Driver";
		BankCfgUtil.dbConnectionUrl = url;
		// User and password fall back to "sa" and an empty string when they are not set.
		BankCfgUtil.dbUserName = StandIn.get("db.user", "sa");
		BankCfgUtil.dbPassword = StandIn.get("db.password", "");
	}

	static void close() throws Exception {
		Connection conn = DBConnection.getConnection();
		try {
			// SHUTDOWN closes the database, which discards an in-memory one even with
			// DB_CLOSE_DELAY=-1, so a later open with the same name starts empty.
			conn.createStatement().execute("SHUTDOWN");
		} finally {
			conn.close();
		}
		BankCfgUtil.dbDriverClassName = saved[0];
		BankCfgUtil.dbConnectionUrl = saved[1];
		BankCfgUtil.dbUserName = saved[2];
		BankCfgUtil.dbPassword = saved[3];
	}

	private static void insert(Connection conn, String sql, Object[][] rows) throws Exception {
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			for (Object[] row : rows) {
				// JDBC parameter indexes start at 1.
				for (int i = 0; i < row.length; i++)
					ps.setObject(i + 1, row[i]);
				ps.executeUpdate();
			}
		} finally {
			ps.close();
		}
	}
}
