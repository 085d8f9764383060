/*
 * Accepts connections on port 9999 one at a time and parses each frame. A frame is a six-digit
 * ASCII total length, a 12-byte part, a 16-byte bitmap and the body. The server prints the bitmap
 * bytes and the body, then closes the socket.
 */
package cn.com.quavovik.psbc.service.zjqs.test;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.io.IOUtils;

/**
 * 测试接收端
 * 
 * 
 */
public class ChachuServer {

	public static void main(String[] args) {

		Socket socket = null;
		try {
			ServerSocket ss = new ServerSocket(9999);
			while (true) {
				System.out.println("accept.....");
				socket = ss.accept();
				byte[] buffer = new byte[6];
				IOUtils.readFully(socket.getInputStream(), buffer);
				int totallen = Integer.parseInt(new String(buffer));
				System.out.println(totallen);
				// The length counts its own six digits, so a header of 000050 leaves 44 bytes to
				// read.
				buffer = new byte[totallen - 6];
				
				IOUtils.readFully(socket.getInputStream(), buffer);
				
				byte[] bitmap = new byte[16];
				System.arraycopy(buffer, 12, bitmap, 0, 16);
				for (int i = 0; i < bitmap.length; i++) {
					System.out.println(bitmap[i]);
				}
				
				// The body is whatever follows the first 28 bytes; with 44 bytes read, that is 16.
				byte body[] = new byte[buffer.length-12-16];
				System.arraycopy(buffer, 28, body, 0, body.length);
				System.out.println("get Body Info: "+ new String(body));
				IOUtils.closeQuietly(socket);
			}

		} catch (IOException e) {
			System.out.println(e.getMessage());
		} finally {
			IOUtils.closeQuietly(socket);
		}

	}

}
