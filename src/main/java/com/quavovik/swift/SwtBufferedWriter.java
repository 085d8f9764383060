/*
 * BufferedWriter whose newLine always writes CR LF rather than the platform separator, so message
 * lines end the same way everywhere.
 */
package com.quavovik.swift;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

public class SwtBufferedWriter extends BufferedWriter {
	
	/**
	 *  使用\r\n作为换行符
	 */
	private static final String NEW_LINE = "\r\n";

	public SwtBufferedWriter(Writer out) {
		super(out);
	}
	
	@Override
	public void newLine() throws IOException {
        write(NEW_LINE);
    }

}
