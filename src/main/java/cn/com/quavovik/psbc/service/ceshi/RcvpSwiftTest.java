/*
 * Sends one file to a server on port 11112 as an eight-digit length, the three-character tag SWT
 * and then the file bytes, and closes without reading a reply. The address and path come from the
 * arguments or defaults, with a 200 ms pause after each of the THREAD_COUNT connections.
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

public class RcvpSwiftTest {
	static final Log logger = LogFactory.getLog(RcvpSwiftTest.class);
	
	public static void main(String[] args) throws IOException, Exception {
		logger.info("################");
		String serverIP =  args.length > 0 ? args[0] : "203.0.113.30";
		
		
		String fileName =  args.length > 1 ? args[1] : "D:/testMT/swift/950.sf2";

		int THREAD_COUNT = 1;
		
		for (int i = 0; i < THREAD_COUNT; i++) {
			Socket socket = new Socket();
			
			SocketAddress hostAddress = new InetSocketAddress(serverIP,11112);
			socket.connect(hostAddress);
			
			if (socket.isConnected()) {
				File file = new File(fileName);
				logger.debug(file.getAbsoluteFile());
				FileInputStream fis = new FileInputStream(file);

				long length = file.length();
				logger.info("length:" + length);
				// Unlike the CIPS sender, this length counts only the file bytes, not the prefix
				// or the tag, so a 500-byte file gives 00000500.
				IOUtils.write(String.format("%08d",length), socket.getOutputStream());
				IOUtils.write("SWT", socket.getOutputStream());
				byte[] buffer = new byte[(int) length];
				IOUtils.readFully(fis, buffer);
				IOUtils.closeQuietly(fis);
				// The logged text uses the platform default charset.
				logger.info("buffer:" + new String(buffer));
				
				IOUtils.write(buffer, socket.getOutputStream());
				
				logger.info("发送成功，关闭连接");
				
				IOUtils.closeQuietly(socket);
			} 

			Thread.sleep(200);
		}

	} 
}
