/*
 * Sends one file to a server on port 9411 behind an eight-digit length prefix, then closes the
 * socket without reading a reply. The server address and file path come from the first two
 * arguments, with defaults otherwise. The loop connects THREAD_COUNT times in sequence, pausing
 * one second after each.
 */
package cn.com.quavovik.psbc.service.ceshi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;

public class RcvCipsTest {
	static final Log logger = LogFactory.getLog(RcvCipsTest.class);
	
	public static void main(String[] args) throws IOException, Exception {

		String serverIP =  args.length > 0 ? args[0] : "203.0.113.20";

		
		String fileName =  args.length > 1 ? args[1] : "d:/test/630040.json";

		int THREAD_COUNT = 1;

		for (int i = 0; i < THREAD_COUNT; i++) {
			Socket socket = new Socket();
			SocketAddress hostAddress = new InetSocketAddress(serverIP,9411);
			socket.connect(hostAddress);
			
			if (socket.isConnected()) {
				File file = new File(fileName);
				FileInputStream fis = new FileInputStream(file);
				try {

				long length = file.length();
				
				logger.info("11111");
				// The prefix counts its own eight digits, so a 1000-byte file is announced as
				// 00001008.
				IOUtils.write(String.format("%08d",length+8), socket.getOutputStream());
				// The int cast limits the file to what fits in one array.
				byte[] buffer = new byte[(int) length];
				IOUtils.readFully(fis, buffer);
				logger.info("22222");
				IOUtils.write(buffer, socket.getOutputStream());
				} finally {
					IOUtils.closeQuietly(fis);
				}
				
				logger.info("开始接收接口返回消息.");
				
				logger.info("模拟接收返回，强制关闭连接.");
				// The socket is closed right after sending, with no reply read.
				IOUtils.closeQuietly(socket);
				
			}

			Thread.sleep(1000);
		}

	} 
}
