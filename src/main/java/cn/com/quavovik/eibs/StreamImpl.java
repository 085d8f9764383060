/*
 * Read-only IStream over a single InputStream, supplied directly or opened from a file, with an
 * optional BZip2-decompressing view over that same stream. Only plain input, compressed input, the
 * emptiness check and close do work; the other IStream and IValue operations throw
 * UnsupportedOperationException.
 */
package cn.com.quavovik.eibs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.sss.common.model.IStream;
import org.sss.common.model.IValue;

public class StreamImpl implements IStream{

	InputStream is;
	/**
	 * Created on first request and then reused. It consumes bytes from is, so reading both streams
	 * pulls from the same source.
	 */
	InputStream bzis;

	private StreamImpl() {
	}

	public StreamImpl(File file) throws IOException {
		is = new FileInputStream(file);
	}

	public StreamImpl(InputStream is) {
		this.is = is;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return is;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public InputStream getCompressedInputStream() throws IOException {
		// Building the decompressor reads the BZip2 header from is and throws an IOException if
		// the data is not BZip2.
		if (bzis == null)
			bzis = new BZip2CompressorInputStream(is);
		return bzis;
	}

	@Override
	public OutputStream getCompressedOutputStream() throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isEmpty() {
		try {
			// For a ByteArrayInputStream, available() is the exact number of unread bytes, so a
			// fully read stream reports empty. Any error is also treated as empty.
			if (is.available() == 0)
				return true;
			return false;
		} catch (Exception e) {
			return true;
		}
	}

	@Override
	public String getValue() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String setValue(String value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getName() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setName(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setType(String type) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void close() {
		// Closing the decompressor also closes is, and closing is again covers the case where no
		// compressed view was made.
		if (bzis != null)
			IOUtils.closeQuietly(bzis);
		bzis = null;
		IOUtils.closeQuietly(is);
	}

	@Override
	public int compareTo(IValue<String> o) {
		throw new UnsupportedOperationException();
	}

}
