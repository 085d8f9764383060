package org.sss.common.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stand-in of the host platform's stream value, handed to and from the host's callbacks. */
public interface IStream extends IValue<String> {
	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	InputStream getCompressedInputStream() throws IOException;

	OutputStream getCompressedOutputStream() throws IOException;

	boolean isEmpty();

	String getName();

	void setName(String name);

	String getType();

	void setType(String type);

	void close();
}
