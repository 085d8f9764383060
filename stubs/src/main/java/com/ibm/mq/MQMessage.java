package com.ibm.mq;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Stand-in for the IBM MQ message: the descriptor fields the project sets and a body that is
 * written at its end and read from a cursor. A put stores the body as the message file; a get
 * replaces the body with the file's bytes and puts the cursor at its start.
 */
public class MQMessage {
	public int characterSet;
	public int encoding;
	public int expiry;

	private ByteArrayOutputStream body = new ByteArrayOutputStream();
	private int position;

	public void write(byte[] b) throws IOException {
		body.write(b);
	}

	public void writeUTF(String s) throws IOException {
		new DataOutputStream(body).writeUTF(s);
	}

	public int getMessageLength() {
		return body.size();
	}

	public void readFully(byte[] b) throws IOException {
		byte[] data = body.toByteArray();
		if (data.length - position < b.length)
			throw new EOFException("MQ stand-in: " + b.length + " bytes asked, " + (data.length - position) + " left");
		System.arraycopy(data, position, b, 0, b.length);
		position += b.length;
	}

	public String readUTF() throws IOException {
		byte[] data = body.toByteArray();
		ByteArrayInputStream in = new ByteArrayInputStream(data, position, data.length - position);
		String s = new DataInputStream(in).readUTF();
		position = data.length - in.available();
		return s;
	}

	byte[] body() {
		return body.toByteArray();
	}

	void setBody(byte[] data) {
		body = new ByteArrayOutputStream();
		body.write(data, 0, data.length);
		position = 0;
	}
}
