/*
 * Test client that starts numTasks runnables on a cached thread pool. Each runnable opens its own
 * socket to port 9103, sends a Gson JSON map behind a six-digit length prefix, reads a six-digit
 * reply length and then the reply body, and prints the body. Both length prefixes count their own
 * six digits.
 */
package cn.com.quavovik.psbc.service.company.test;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

public class MultiThreadClient {
	/**
	 * Gson writes the JSON and getBytes uses the platform default charset, so the length prefix
	 * counts bytes, not characters.
	 */
	@SuppressWarnings("rawtypes")
	private static byte[] mapToBytes(Map msgMap) {
		return new Gson().toJson(msgMap).getBytes();
	}

	public static void main(String args[]) {

		// Each task opens its own connection, so raising numTasks sends that many requests at the
		// same time.
		int numTasks = 1;

		ExecutorService exec = Executors.newCachedThreadPool();
		for (int i = 0; i < numTasks; i++) {
			exec.execute(createTask(i));
		}

	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Runnable createTask(final int taskID) {
		return new Runnable() {
			private Socket socket = null;
			private int port = 9103;

			public void run() {
				System.out.println("Task " + taskID + ":start");
				try {
					socket = new Socket("203.0.113.10", port);
					socket.getOutputStream();
					Map msgMap = new HashMap();
					msgMap.put("PCODE", "900001");
					byte[] Send = mapToBytes(msgMap);
					// The prefix covers itself as well as the body: the 18-byte body
					// {"PCODE":"900001"} is announced as "000024".
					IOUtils.write(String.format("%06d", Send.length + 6),
							socket.getOutputStream());
					IOUtils.write(Send, socket.getOutputStream());

					// 读取返回报文长度
					byte[] bSuccessCode = new byte[6];
					IOUtils.readFully(socket.getInputStream(), bSuccessCode);
					// The reply prefix also counts its own digits, so six is subtracted to get the
					// body size: "000030" means 24 more bytes to read.
					int iSuccessCode = Integer.parseInt(new String(bSuccessCode)) - 6;
					bSuccessCode = new byte[iSuccessCode];

					IOUtils.readFully(socket.getInputStream(), bSuccessCode);

					String str = new String(bSuccessCode);
					System.out.println("str=\r\n" + str);

				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// The socket is closed in finally, so the connection is released on success
					// and on IOException alike.
					if (socket != null) {
						try {
							socket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
	}

}
