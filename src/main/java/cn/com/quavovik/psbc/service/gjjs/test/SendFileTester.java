/*
 * Acts as the receiving side of the file exchange on ServicePortManager.Gjjs_Send_Port. It sends
 * "101020", reads an 8-byte answer and continues only if bytes 6–7 are "10". Next it reads a
 * 35-byte header and collects the "20"-prefixed chunks in memory, acknowledging each with
 * "400000". On a final "30" it writes the collected bytes to a ".sf2" file named by the current
 * time in milliseconds. Any exception is printed, and the socket is closed in all cases.
 */
package cn.com.quavovik.psbc.service.gjjs.test;

import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.gjjs.GjjsConfig;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

public class SendFileTester {
	public static void main(String[] args) {
		Socket socket = new Socket();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		String serverIP = args.length > 0 ? args[0] : "203.0.113.10";
		String path = args.length > 1 ? args[1] : "D:/temp/gjjs";
		String fileName = path +"/"+ System.currentTimeMillis()+".sf2";
		try {
			SocketAddress hostAddress = new InetSocketAddress(serverIP, ServicePortManager.Gjjs_Send_Port);
			socket.connect(hostAddress);
			if (socket.isConnected()) {
				IOUtils.write("101020",socket.getOutputStream());
				byte[] buffer = new byte[8];
				IOUtils.readFully(socket.getInputStream(),buffer);
				// Only the last two of the eight bytes are examined; the first six are discarded.
				String command = new String(buffer,6,2);
				System.out.println("command="+command);
				if("10".equals(command)){
					buffer = new byte[35];
					IOUtils.readFully(socket.getInputStream(),buffer);
					// The 35-byte header is the 26-character name field followed by a 9-digit
					// length, the same "%26s%09d" layout the sender builds.
					int length = Integer.parseInt(new String(buffer,26,9));
					IOUtils.write("400000",socket.getOutputStream());
					int offset = 0;
					while(offset < length){
						buffer = new byte[2];
						IOUtils.readFully(socket.getInputStream(),buffer);
						// Any two-byte token other than "20" is consumed and ignored, and the loop
						// keeps reading until the declared length is reached.
						if("20".equals(new String(buffer))){
							// Must use the same remaining-bytes sizing as the sender; otherwise
							// the chunk boundaries drift and later tokens are read as data.
							buffer = new byte[GjjsConfig.getPackageSize(length-offset)];
							IOUtils.readFully(socket.getInputStream(),buffer);
							IOUtils.write(buffer,bos);
							IOUtils.write("400000",socket.getOutputStream());
							offset += buffer.length;
						}
					}
					System.out.println("receive over.");
					buffer = new byte[2];
					IOUtils.readFully(socket.getInputStream(),buffer);
					if("30".equals(new String(buffer))){
						System.out.println("4");
						FileOutputStream fos = new FileOutputStream(fileName);
						IOUtils.write(bos.toByteArray(),fos);
						IOUtils.closeQuietly(bos);
						IOUtils.closeQuietly(fos);
						buffer = new byte[2];
						// Reads one more two-byte token before the closing acknowledgement; its
						// value is not checked.
						IOUtils.readFully(socket.getInputStream(),buffer);
						IOUtils.write("400000",socket.getOutputStream());
					}
				}else{
					// Sent instead of reading the header when the command bytes are not "10".
					IOUtils.write("401002",socket.getOutputStream());
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			IOUtils.closeQuietly(socket);
		}
	}
}
