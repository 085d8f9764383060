/*
 * Load-tests the receive service. It runs 100 times: each run connects to port 6103 on the host in
 * args[0] (or a default) and sends the file named in args[1] (or a default) as one frame. It then
 * reads a six-byte reply, closes the socket and pauses 100 ms.
 */
package cn.com.quavovik.psbc.service.zjqs.test;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;

/**
 * 向接收端发送文件
 */
public class RecvFileTest {
	
	static final Log log= LogFactory.getLog(RecvFileTest.class);

	public static void main(String[] args) throws IOException, Exception {
		int THREAD_COUNT =100;
		for(int i = 0;i<THREAD_COUNT;i++){
			String serverIP = args.length>0 ? args[0] : "203.0.113.79";
			String fileName = args.length>1 ? args[1] : "D:\\test\\000000.txt";

			Socket socket = new Socket();
			SocketAddress hostAddress = new InetSocketAddress(serverIP, 6103);

			socket.connect(hostAddress);

			if (socket.isConnected()) {
				File file = new File(fileName);
				FileInputStream fis = new FileInputStream(file);
				long length = file.length();
				log.debug("准备发送文件信息...");
				
				// The header is the six-digit total length, counting itself: a 44-byte file sends
				// 000050.
				IOUtils.write(String.format("%06d", 6+length), socket.getOutputStream());

				// The whole file goes into one buffer. readFully throws if the stream yields fewer
				// bytes than the file's length.
				byte[] buffer = new byte[(int) length];
				IOUtils.readFully(fis, buffer);
				IOUtils.closeQuietly(fis);
				log.debug("发送："+new String(buffer));
				IOUtils.write(buffer, socket.getOutputStream());


				// The reply is exactly six bytes. readFully blocks until all six arrive or the
				// stream ends.
				buffer = new byte[6];
				IOUtils.readFully(socket.getInputStream(), buffer);

				log.debug("接收："+new String(buffer));

				IOUtils.closeQuietly(socket);
			}
			
			Thread.sleep(100);
		}
	}

}
