/*
 * Test sender that looks in PATH for a file named cips.111.lj.txt, sends its trimmed UTF-8 text to
 * HOST and PORT behind an eight-digit length header, prints the reply read until the server
 * closes, then deletes the file.
 */
package com.quavovik.cips;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.commons.io.IOUtils;

public class SndMock {

	public static final String PATH = "D:\\testCIPS";
	public static final String CIPST = "/home/weblogic/cipsmsg/cipsmock";
	public static final String HOST = "203.0.113.10";
	public static final int PORT = 9229;

	public final static void runMock() throws IOException, InterruptedException {
		File file = new File(PATH);
		if (file == null) {
			return;
		}
		File[] flist = file.listFiles();
		if (flist == null || flist.length == 0) {
			System.out.println("There is no file in current dir,please put some!");
			return;
		}
		char[] charbuf = new char[1024];
		byte[] bs = new byte[2048];
		BufferedReader br = null;
		FileInputStream fis = null;
		for (File fi : flist) {
			if (fi.isDirectory()) {
				continue;
			}
			String fileName = fi.getName();
			if(!fileName.equals("cips.111.lj.txt")){
				continue;
			}
			Socket sc = null;
			try {
				fis = new FileInputStream(fi);
				StringBuffer sb = new StringBuffer();
				br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
				int len = 0;
				while ((len = br.read(charbuf)) != -1) {
					sb.append(charbuf, 0, len);
				}
				String fileStr = sb.toString().trim();
				System.out.println("fileStr:" + fileStr);
				// The header counts UTF-8 bytes, not characters: a 120-byte body is preceded by
				// 00000120.
				bs = fileStr.getBytes("UTF-8");

				sc = new Socket(HOST, PORT);
				OutputStream out = new BufferedOutputStream(sc.getOutputStream());
				InputStream in = new BufferedInputStream(sc.getInputStream());
				// 8-digit zero-padded length header before the body
				IOUtils.write(String.format("%08d", bs.length), sc.getOutputStream());
				// The header goes straight to the socket before the body enters the buffer, and
				// the body leaves only at flush, so the header arrives first.
				out.write(bs);

				out.flush();
				// Half-closing the output lets a reader that reads to end of stream finish while
				// the reply can still come back.
				sc.shutdownOutput();
				len = 0;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] rbuf = new byte[2048];
				while ((len = in.read(rbuf)) != -1) {
					bos.write(rbuf, 0, len);
				}
				
				Thread.sleep(1000);
				System.out.println("aaa=" + new String(bos.toByteArray()));
				// Deleting the file after the exchange keeps it from being sent again on the next
				// run; an exception skips the delete.
				fi.delete();
			} finally {
				IOUtils.closeQuietly(br);
				IOUtils.closeQuietly(fis);
				if (sc != null) {
					sc.close();
				}
			}
		}
	}
	
	public static void main(String[] args) throws IOException, InterruptedException {
		runMock();
	}
}
