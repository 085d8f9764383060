package org.sss.module.hibernate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in of the host platform's counter: the next value of the named counter in table
 * {@code cnt(nam, val)}, on the caller's connection.
 */
public class CountWork {
	private String name;
	private int countValue;

	public void setName(String name) {
		this.name = name;
	}

	public int getCountValue() {
		return countValue;
	}

	public void execute(Connection conn) throws SQLException {
		PreparedStatement stmt = conn.prepareStatement("UPDATE cnt SET val=val+1 WHERE nam=?");
		try {
			stmt.setString(1, name);
			if (stmt.executeUpdate() == 0) {
				stmt.close();
				stmt = conn.prepareStatement("INSERT INTO cnt (nam, val) VALUES (?, 1)");
				stmt.setString(1, name);
				stmt.executeUpdate();
			}
		} finally {
			stmt.close();
		}
		stmt = conn.prepareStatement("SELECT val FROM cnt WHERE nam=?");
		try {
			stmt.setString(1, name);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			countValue = rs.getInt(1);
		} finally {
			stmt.close();
		}
	}
}
