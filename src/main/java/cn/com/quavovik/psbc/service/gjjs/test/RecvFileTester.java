/*
 * Uploads one local file to a server on port 6101 using a framed text exchange. It first sends a
 * header made of "101010", the file's base name right-aligned in 26 characters, and a 9-digit
 * zero-padded length. Then, for each chunk, it sends "20" followed by the chunk bytes and waits
 * for a 6-byte reply. It finishes with "40" and one more 6-byte reply. The server IP and file path
 * come from the arguments, with built-in defaults.
 */
package cn.com.quavovik.psbc.service.gjjs.test;

import cn.com.quavovik.psbc.service.gjjs.GjjsConfig;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class RecvFileTester {
	static final Log log = LogFactory.getLog(RecvFileTester.class);
	public static void main(String[] args) throws Exception {
		String serverIP = args.length > 0 ? args[0] : "203.0.113.10";
		String fileName = args.length > 1 ? args[1] : "D:\\testFMT\\USD\\985.jsf";
		Socket socket = new Socket();
		SocketAddress hostAddress = new InetSocketAddress(serverIP, 6101);
		socket.connect(hostAddress);
		if (socket.isConnected()) {
			File file = new File(fileName);
			FileInputStream fis = new FileInputStream(file);
			try {
			long length = file.length();
			// Example: base name "985" and a 1024-byte file give "101010" + 23 X's + "985" +
			// "000001024". The replace turns every space into X, including any spaces inside the
			// name.
			String command = String.format("101010%26s%09d",FilenameUtils.getBaseName(fileName),length).replace(' ', 'X');
			log.debug("发送："+command);
			IOUtils.write(command,socket.getOutputStream());
			long offset = 0;
			while(offset < length){
				log.debug("发送：20");
				IOUtils.write("20",socket.getOutputStream());
				// Chunk size comes from the bytes still to send, so the receiver can compute the
				// same size. readFully throws if the file yields fewer bytes than requested.
				byte[] buffer = new byte[GjjsConfig.getPackageSize(length-offset)];
				IOUtils.readFully(fis, buffer);
				log.debug("发送："+new String(buffer));
				IOUtils.write(buffer,socket.getOutputStream());
				offset += buffer.length;
				buffer = new byte[6];
				// Blocks until the server's 6-byte reply arrives, which keeps sender and receiver
				// in step chunk by chunk. The reply is only logged.
				IOUtils.readFully(socket.getInputStream(),buffer);
				log.debug("接收："+new String(buffer));
			}
			log.debug("发送：40");
			IOUtils.write("40",socket.getOutputStream());
			byte[] buffer = new byte[6];
			IOUtils.readFully(socket.getInputStream(),buffer);
			log.debug("接收："+new String(buffer));
			} finally {
				IOUtils.closeQuietly(fis);
			}
			IOUtils.closeQuietly(socket);
		}
	}
}
