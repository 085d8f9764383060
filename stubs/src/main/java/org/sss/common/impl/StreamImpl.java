package org.sss.common.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.sss.common.model.IStream;
import org.sss.common.model.IValue;

/**
 * Stand-in of the host platform's in-memory stream: what is written to its output stream (a
 * ByteArrayOutputStream) is read back from its input stream.
 */
public class StreamImpl implements IStream {
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private String name;
	private String type;

	public StreamImpl() {
	}

	public StreamImpl(byte[] data) {
		buffer.write(data, 0, data.length);
	}

	public byte[] toByteArray() {
		return buffer.toByteArray();
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(buffer.toByteArray());
	}

	public OutputStream getOutputStream() {
		return buffer;
	}

	public InputStream getCompressedInputStream() throws java.io.IOException {
		return new GZIPInputStream(getInputStream());
	}

	public OutputStream getCompressedOutputStream() throws java.io.IOException {
		return new GZIPOutputStream(buffer);
	}

	public boolean isEmpty() {
		return buffer.size() == 0;
	}

	public String getValue() {
		return buffer.toString();
	}

	public String setValue(String value) {
		buffer.reset();
		byte[] data = value.getBytes();
		buffer.write(data, 0, data.length);
		return value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void close() {
	}

	public int compareTo(IValue<String> o) {
		return getValue().compareTo(o.getValue());
	}
}
