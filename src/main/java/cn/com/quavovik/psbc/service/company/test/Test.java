/*
 * Single-request version of the same exchange: main sends one JSON map of six fields behind a
 * six-digit length prefix, reads the six-digit reply length, then reads and prints the reply body.
 * Any I/O or parse error propagates out of main.
 */
package cn.com.quavovik.psbc.service.company.test;

import com.google.gson.Gson;

import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class Test {

	public static void main(String[] args) throws Exception {
		Socket socket = new Socket("203.0.113.10", 9103);

		Map msgMap = new HashMap();
		msgMap.put("PCODE", "200001");
		msgMap.put("SEQNO", "200001");
		msgMap.put("SENDINST", "200001");
		msgMap.put("CLEARDATE", "200001");
		msgMap.put("FILE_NAME", "200001");
		msgMap.put("ALL_RESULT_NUM", "200001");

		byte[] Send = mapToBytes(msgMap);
		// Send.length + 6 makes the prefix count its own six digits as well as the JSON bytes.
		IOUtils.write(String.format("%06d", Send.length + 6),
				socket.getOutputStream());
		IOUtils.write(Send, socket.getOutputStream());

		byte[] bSuccessCode = new byte[6];
		// 报文长度
		IOUtils.readFully(socket.getInputStream(), bSuccessCode);
		// Subtracting 6 leaves only the body length. A non-numeric prefix throws
		// NumberFormatException out of main.
		int iSuccessCode = Integer.parseInt(new String(bSuccessCode)) - 6;
		bSuccessCode = new byte[iSuccessCode];

		IOUtils.readFully(socket.getInputStream(), bSuccessCode);

		String GmStr = new String(bSuccessCode);
		System.out.println("报文内容:" + GmStr);

	}

	/**
	 * The map is a HashMap, so Gson writes the fields in hash iteration order and their order in
	 * the JSON is not fixed.
	 */
	public static byte[] mapToBytes(Map msgMap) {
		return new Gson().toJson(msgMap).getBytes();
	}
}
