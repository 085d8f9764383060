/*
 * Reads a GB18030 text file, trims it, and sends the re-encoded bytes behind a fixed header: a
 * six-digit length, a four-digit code and two 20-character fields. It then blocks for a fixed-size
 * reply and prints it. The finally block closes the socket, reader and stream whichever step
 * failed.
 */
package cn.com.quavovik.psbc.service.ceshi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

import org.apache.commons.io.IOUtils;

public class RcvpFMTTest {

	@SuppressWarnings("resource")
	public static void main(String[] args) throws IOException {

		File fi=new File("D:\\testFMT\\200.txt");
		int len = 0;
		char[] charbuf=new char[2048];
		byte[] bs=new byte[2048];
		BufferedReader br = null; 
		FileInputStream fis = null;
		Socket sc = null;
		try
		{
			fis = new FileInputStream(fi);
			StringBuffer sb=new StringBuffer();
			br = new BufferedReader(new InputStreamReader(fis,"GB18030"));
			while ((len = br.read(charbuf)) != -1)
			{
				sb.append(charbuf, 0, len);
			}
			String fileStr = sb.toString().trim();
			System.out.println(fileStr);
			bs = fileStr.getBytes("GB18030");
			// The length covers the 44 header characters after itself (4 + 20 + 20) plus the body,
			// so a 100-byte body gives 000144.
			String lenStr = String.format("%06d", bs.length+44);
			sc = new Socket("203.0.113.20",11111);
			
			IOUtils.write(lenStr, sc.getOutputStream());
			IOUtils.write(String.format("%04d", 1010), sc.getOutputStream());
			// %20d right-aligns 1010 in 20 characters, with 16 leading spaces.
			IOUtils.write(String.format("%20d", 1010), sc.getOutputStream());
			IOUtils.write(String.format("%20d", 1010), sc.getOutputStream());
			IOUtils.write(bs, sc.getOutputStream());
			
			byte[] buffer = new byte[234];
			System.out.println("@@@@@@@@@@@@");
			// readFully blocks until exactly 234 bytes arrive, and throws EOFException if the peer
			// closes first.
			IOUtils.readFully(sc.getInputStream(), buffer);
			System.out.println("!!!!!!!!!!!");
			
			// This decodes with the platform default charset, not GB18030.
			System.out.println(new String(buffer));
			
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			
			IOUtils.closeQuietly(sc);
			if (br != null)
			{
				br.close();
			}
			if (fis != null)
			{
				fis.close();
			}
		}
	}
}
