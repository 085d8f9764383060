/*
 * Sends one file to a server on port 6103 behind a six-digit length prefix, then waits for a
 * six-byte reply and logs it. Both the file stream and the socket are closed in finally, even when
 * sending or reading fails. The loop pauses one second per connection.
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

public class RecvFileTest {

	static final Log logger = LogFactory.getLog(RecvFileTest.class);
	
	public static void main(String[] args) throws IOException, Exception {

		

		int THREAD_COUNT = 1;

		for (int i = 0; i < THREAD_COUNT; i++) {

			// The arguments are read inside the loop, so every pass uses the same address and
			// file.
			String serverIP =  args.length > 0 ? args[0] : "203.0.113.20";
			
			String fileName =  args.length > 1 ? args[1] : "D:\\testFMT\\199-js.jsf";
			
			Socket socket = new Socket();
			SocketAddress hostAddress = new InetSocketAddress(serverIP,6103);
			socket.connect(hostAddress);
			
			if (socket.isConnected()) {
				File file = new File(fileName);
				FileInputStream fis = new FileInputStream(file);
				try {

				long length = file.length();
				logger.debug("准备发送文件信息...");
				
					// The length includes its own six digits, so a 200-byte file gives 000206.
					// %06d is only a minimum width, so a length above 999999 produces more digits.
					IOUtils.write(String.format("%06d", length+6), socket.getOutputStream());
					
					
					byte[] buffer = new byte[(int) length];
					IOUtils.readFully(fis, buffer);
					logger.debug("发送："+new String(buffer));
					IOUtils.write(buffer, socket.getOutputStream());
					
					
					buffer = new byte[6];
					// This blocks until six bytes arrive; if the peer closes first, EOFException
					// is thrown and finally still closes both resources.
					IOUtils.readFully(socket.getInputStream(), buffer);
					logger.debug("接收："+new String(buffer));
			
				} finally {
					IOUtils.closeQuietly(fis);
					IOUtils.closeQuietly(socket);
				}
			}

			Thread.sleep(1000);
		}

	}
}
