/*
 * One instance serves one parse, because nothing sets valid back to true; reusing an instance
 * carries an earlier error into later results, and warnings only reach the log.
 */
package com.quavovik.cips;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * 报文校验错误处理：出现error或fatalError后isValid()为false
 */
public class ValidationHandler implements ErrorHandler {
	static final Log log = LogFactory.getLog(ValidationHandler.class);

	private boolean valid = true;

	public boolean isValid() {
		return valid;
	}

	public void warning(SAXParseException e) {
		log.warn(message(e));
	}

	public void error(SAXParseException e) {
		valid = false;
		log.error(message(e));
	}

	public void fatalError(SAXParseException e) {
		valid = false;
		log.error(message(e));
	}

	private static String message(SAXParseException e) {
		return "line " + e.getLineNumber() + ", column " + e.getColumnNumber() + ": " + e.getMessage();
	}
}
