/*
 * Holds static settings for the bank file import. BankImporter copies maxRowPerRead when it is
 * constructed, so a later change only affects importers created afterwards.
 */
package com.quavovik.swift.imp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BankCfgUtil {

	public static String dbDriverClassName = "";
	public static String dbConnectionUrl = "";
	public static String dbUserName = "";
	public static String dbPassword = "";
	public static int maxRowPerRead = 50000;
	public static int maxRowPerDbCommit = 20000;
	final static Log logger = LogFactory.getLog(BankCfgUtil.class);
}
