/*
 * Writes a batch of BankUtil records into the ADR, PTY and PTA tables over one JDBC connection. A
 * party is matched by BIC against PTY.EXTKEY: a match is updated, and no match is inserted under a
 * newly drawn key. executeSqlQueryWithTransaction drives the work, calling getBankUtilExists and
 * then insertAndUpdateDb for each record inside a manual transaction. It commits in segments of
 * maxRowPerDbCommit rows and once more at the end. The connection and the commit size are shared
 * instance state, and connection settings come from BankCfgUtil.
 */
package com.quavovik.db;

import com.quavovik.swift.imp.BankCfgUtil;
import com.quavovik.swift.imp.BankUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.dbutils.DbUtils;
import org.sss.module.hibernate.CountWork;

public class JDBCUtil {
	/**
	 * Adopts a caller-supplied connection and takes only the commit size from configuration; the
	 * URL and credentials stay empty, so any reopen in getConnection would use those empty values.
	 */
	public JDBCUtil(Connection connection) throws Exception {
		this.connection = connection;
		maxRowPerDbCommit = BankCfgUtil.maxRowPerDbCommit;
	}

	private Connection connection;

	private String dbDriverClassName = "";

	private String dbConnectionUrl = "";

	private String dbUserName = "";

	private String dbPassword = "";

	private int maxRowPerDbCommit = 20000;

	/**
	 * Counts records across every call on this instance and feeds only the progress log line.
	 */
	private int rowCount = 0;

	private final Log logger = LogFactory.getLog(JDBCUtil.class);

	/**
	 * Loads the connection settings and commit size, then loads the driver class, which throws if
	 * it is absent; the connection itself opens later in getConnection.
	 */
	public JDBCUtil() throws Exception {
		dbDriverClassName = BankCfgUtil.dbDriverClassName;
		dbConnectionUrl = BankCfgUtil.dbConnectionUrl;
		dbUserName = BankCfgUtil.dbUserName;
		dbPassword = BankCfgUtil.dbPassword;
		maxRowPerDbCommit = BankCfgUtil.maxRowPerDbCommit;
		Class.forName(dbDriverClassName);
	}

	/**
	 * Opens the connection lazily, or reopens it if closed. On failure it logs and throws an
	 * unchecked exception that carries the cause.
	 */
	private Connection getConnection() {
		try {
			if (connection == null) {
				connection = DriverManager.getConnection(dbConnectionUrl,
						dbUserName, dbPassword);
				logger.info("建立数据库连接");
			} else {
				if (connection.isClosed() == true) {
					connection = DriverManager.getConnection(dbConnectionUrl,
							dbUserName, dbPassword);
					logger.info("建立数据库连接");
				}
			}
		} catch (Exception e) {
			logger.error("获取数据库连接失败. ", e);
			throw new IllegalStateException(e);
		}
		return connection;
	}

	/**
	 * Returns true only after the final commit. An empty list returns false without opening a
	 * connection, yet the finally block still closes any connection passed to the constructor. Any
	 * failure rolls back and is rethrown, and the nested finally closes the connection on every
	 * path.
	 */
	public boolean executeSqlQueryWithTransaction(List<BankUtil> bankUtils)
			throws Exception {
		boolean successed = false;
		try {
			if (bankUtils.size() > 0) {
				connection = getConnection();
				int row = 0;
				// 关闭自动事务提交
				connection.setAutoCommit(false);
                for (BankUtil bankUtil: bankUtils) {
					rowCount++;
					logger.info(new StringBuilder("正在操作第").append(rowCount)
							.append("条记录").toString());
					// 查询数据库是否存在此条数据，存在返回true,否则返回false
					bankUtil.isDbExists = getBankUtilExists(bankUtil);

					this.insertAndUpdateDb(bankUtil);

					// With maxRowPerDbCommit at -1, row stays 0 and never matches, so everything
					// commits once at the end. With 20000 and 45000 records, commits happen after
					// rows 20000 and 40000, and the last 5000 go in the final commit.
					if (this.maxRowPerDbCommit != -1) {
						row++;
					}

					if (row == this.maxRowPerDbCommit) {
						logger.info("分段commit");
						connection.commit();
						row = 0;
					}
				}

				logger.info("commit");
				connection.commit();
				successed = true;
			}
		} catch (Exception e) {
			logger.error("执行executeSqlQueryWithTransaction异常.", e);
			try {
				// Undoes only the rows since the last segment commit; earlier segments stay
				// written.
				connection.rollback();
			} catch (Exception me) {
				logger.error("执行executeSqlQueryWithTransaction异常.", me);
			}
			throw e;
		} finally {
			try {
				if (connection != null) {
					// Restores auto-commit before closing, so the connection is not left in
					// manual-commit mode.
					connection.setAutoCommit(true);
				}
			} catch (Exception e) {
				logger.error("关闭数据库连接异常.", e);
				throw e;
			} finally {
				DbUtils.closeQuietly(connection);
			}
		}
		return successed;
	}

	/**
	 * Expects getBankUtilExists to have run on the same connection. Existing parties get their
	 * three rows updated by the stored inr; new parties get a fresh inr and three inserted rows,
	 * so all three tables share one key per party.
	 */
	private void insertAndUpdateDb(BankUtil bankUtil) throws Exception {
		PreparedStatement ptyStmt = null;
		PreparedStatement adrStmt = null;
		PreparedStatement ptaStmt = null;
		String status = "0";

        try {
			if (bankUtil.isDbExists == true) {
				if ("D".equals(bankUtil.state)) {
					// State D sets STATUS to 1; any other state writes 0.
					status = "1";
				}

				System.out.println(new StringBuilder("UPDATE  ").append(
						bankUtil.bic).toString());
				adrStmt = connection
						.prepareStatement("UPDATE ADR SET ADR = ?,CNT = ?,EXTKEY = ? WHERE INR = ?");
				adrStmt.setString(1, bankUtil.adrBlock);
				adrStmt.setString(2, bankUtil.countryName);
				adrStmt.setString(3, bankUtil.bic);
				adrStmt.setString(4, bankUtil.inr);

				ptyStmt = connection
						.prepareStatement("UPDATE PTY SET NAM = ?,ENGNAM = ?,STATUS = ?,EXTKEY = ? WHERE INR = ?");
                String name = "";
				// Names over 100 characters are cut to their first 99 before going into NAM and
				// ENGNAM.
				if (bankUtil.bankName.length() > 100) {
					name = bankUtil.bankName.substring(0, 99);
				} else {
					name = bankUtil.bankName;
				}
				ptyStmt.setString(1, name);
				ptyStmt.setString(2, name);

				ptyStmt.setString(3, status);
				ptyStmt.setString(4, bankUtil.bic);
				ptyStmt.setString(5, bankUtil.inr);

				ptaStmt = connection
						.prepareStatement("UPDATE PTA SET NAM = ?,PTYINR = ?,PTYEXTKEY = ? WHERE INR = ?");
				if (bankUtil.bankName.length() > 80) {
					ptaStmt.setString(1, bankUtil.bankName.substring(0, 79));
				} else {
					ptaStmt.setString(1, bankUtil.bankName);
				}

				ptaStmt.setString(2, bankUtil.inr);
				ptaStmt.setString(3, bankUtil.bic);
				ptaStmt.setString(4, bankUtil.inr);

				adrStmt.executeUpdate();
				ptyStmt.executeUpdate();
				ptaStmt.executeUpdate();
			} else {
				// Draws the next value of the counter named pty on this connection to build the
				// new key.
				CountWork counter = new CountWork();
				counter.setName("pty");
				counter.execute(connection);
				int val = counter.getCountValue();
				// Pads to seven digits and prefixes F, so 42 becomes F0000042; values above
				// 9999999 simply grow longer.
				DecimalFormat  format = new DecimalFormat("0000000");
				String inr = format.format(val);
				inr =  new StringBuilder("F").append(inr).toString();
				// Written back onto the record because PTA.PTYINR and all three inserts reuse it.
				bankUtil.inr = inr;
				System.out.println(new StringBuilder("inr:").append(inr)
						.toString());
				System.out.println(new StringBuilder("INSERT  ").append(
						bankUtil.bic).toString());

				adrStmt = connection
						.prepareStatement("INSERT INTO ADR(INR,ADR,CNT,EXTKEY) VALUES(?,?,?,?)");
				adrStmt.setString(1, bankUtil.inr);
				adrStmt.setString(2, bankUtil.adrBlock);
				adrStmt.setString(3, bankUtil.countryName);
				adrStmt.setString(4, bankUtil.bic);

				ptyStmt = connection
						.prepareStatement("INSERT INTO PTY(INR,NAM,ENGNAM,STATUS,EXTKEY,PTYTYP) VALUES(?,?,?,?,?,?)");
				ptyStmt.setString(1, bankUtil.inr);
                String name = "";
				if (bankUtil.bankName.length() > 100) {
					name = bankUtil.bankName.substring(0, 99);
				} else {
					name = bankUtil.bankName;
				}
				ptyStmt.setString(2, name);
				ptyStmt.setString(3, name);

				// New parties always start with STATUS 0 and PTYTYP B.
				ptyStmt.setString(4, "0");
				ptyStmt.setString(5, bankUtil.bic);
				ptyStmt.setString(6, "B");

				ptaStmt = connection
						.prepareStatement("INSERT INTO PTA(INR,NAM,PTYINR,PTYEXTKEY) VALUES(?,?,?,?)");
				ptaStmt.setString(1, bankUtil.inr);
				if (bankUtil.bankName.length() > 80) {
					ptaStmt.setString(2, bankUtil.bankName.substring(0, 80));
				} else {
					ptaStmt.setString(2, bankUtil.bankName);
				}
				ptaStmt.setString(3, bankUtil.inr);
				ptaStmt.setString(4, bankUtil.bic);

				adrStmt.executeUpdate();
				ptyStmt.executeUpdate();
				ptaStmt.executeUpdate();
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Closes all three statements even when an earlier prepare failed; closeQuietly
			// tolerates the null ones.
			DbUtils.closeQuietly(ptyStmt);
			DbUtils.closeQuietly(ptaStmt);
			DbUtils.closeQuietly(adrStmt);
		}
	}

	/**
	 * Finds a party by BIC and copies the INR of the first match. Query errors are logged and
	 * rethrown unchecked, so the caller rolls back.
	 */
	private boolean getBankUtilExists(BankUtil bankUtil) {
		boolean existed = false;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// Uses the connection field directly, so getConnection must have run first.
			stmt = connection
					.prepareStatement("SELECT INR,EXTKEY FROM PTY WHERE EXTKEY = ?");
			stmt.setString(1, bankUtil.bic);
			rs = stmt.executeQuery();

			// Only the first row is read, and when there is no match bankUtil.inr keeps its
			// previous value.
			if (rs.next() == true) {
				String inr = rs.getString("INR");
				bankUtil.inr = inr;
				existed = true;
			}
		} catch (Exception e) {
			logger.error("执行getResultsetCount异常. ", e);
			throw new IllegalStateException(e);
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(stmt);

		}
		return existed;
	}

	public void close() throws Exception {
		// closeQuietly accepts a null connection and swallows any close error.
		DbUtils.closeQuietly(connection);
	}
}
