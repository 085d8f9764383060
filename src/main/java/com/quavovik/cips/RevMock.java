/*
 * Test listener on port 9339 that takes one connection at a time, reads it until the sender closes
 * its output, prints the bytes in the platform default charset and closes the socket.
 */
package com.quavovik.cips;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class RevMock implements Runnable{

	/**
	 * Volatile so a close() call from another thread is seen, but the loop checks it only after
	 * accept returns.
	 */
	private volatile boolean isOpen = true;

	public static void main(String[] args) {
		new Thread(new RevMock()).start();
	}
	
	@Override
	public void run() {
		byte[] bs = new byte[2048];
		ServerSocket sc;
		try {
			sc = new ServerSocket(9339);
			while (isOpen) {
				Socket sk = sc.accept();
				try {
					InputStream in = new BufferedInputStream(sk.getInputStream());
					int len = 0;
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					while ((len = in.read(bs)) != -1) {
						bos.write(bs, 0, len);
					}
					System.out.println("aaa=" + new String(bos.toByteArray()));
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					sk.close();
				}
			}
			sc.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void close() {
		isOpen = false;
	}
}
