/*
 * Each call loads the driver class named in BankCfgUtil, then opens a new connection from its URL,
 * user and password fields.
 */
package com.quavovik.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import com.quavovik.swift.imp.BankCfgUtil;

/**
 * 按BankCfgUtil中的数据库设置建立连接，每次调用新建一个连接，由调用方关闭
 */
public class DBConnection {

	public static Connection getConnection() throws ClassNotFoundException, SQLException {
		Class.forName(BankCfgUtil.dbDriverClassName);
		return DriverManager.getConnection(BankCfgUtil.dbConnectionUrl, BankCfgUtil.dbUserName, BankCfgUtil.dbPassword);
	}
}
