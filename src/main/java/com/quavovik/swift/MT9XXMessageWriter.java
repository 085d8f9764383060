package com.quavovik.swift;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Builds MT9xx messages as strings, with every field line ended by CRLF through SwtBufferedWriter.
 */
public class MT9XXMessageWriter extends MTMessageWriter {
	/**
	 * <p>描述：从Map中装配 MT950 SWIFT.sft报文</p>
	 * @param msgMap
	 * 	必填:
	 * 		SWT_RECE_BANK_NO 
			SWT_TAG20 			Transaction Reference Numer
			SWT_TAG25 			Account identification
			SWT_TAG28_STATEMENT	Statement number 
			SWT_TAG28_SEQUENCE	Sequence number
			SWT_TAG60			Opening Balance
			SWT_TAG62			Closing Balance (booked funds) 
	 * 	可选:
			SWT_LIST61			List<String>
			SWT_TAG64			Closing Available Balance
	 * @return
	 */
	public static String generMT950Message(Map msgMap) {
		StringWriter sw = null;
		SwtBufferedWriter bw = null;
		try {
			sw = new StringWriter();
			bw = new SwtBufferedWriter(sw);

			// Block 1 is fixed. Block 2 is an input header for type 950 with the receiver's
			// terminal address and priority N.
			bw.write("{1:F01");
			bw.write("EXBKZZZZAXXX0000000000");
			bw.write("}");
			//消息头块
			bw.write("{2:I950");
			// A receiver BIC that is not 8 or 11 characters long gives null, and the message
			// cannot be built.
			String receiverAddress = getLogicalTerminalAddress((String) msgMap.get("SWT_RECE_BANK_NO"));
			if (receiverAddress == null) {
				throw new IllegalArgumentException("SWT_RECE_BANK_NO must be 8 or 11 characters long");
			}
			bw.write(String.format("%s", receiverAddress));
			bw.write("N");
			bw.write("}");
			//消息正文块			
			bw.write("{4:"); //消息正文块开始
			bw.newLine();
			//20 Transaction Reference Number
			bw.write(":20:");
			bw.write(((String) msgMap.get("SWT_TAG20")));
			bw.newLine();
			//25 Account Identification
			bw.write(":25:");
			bw.write(((String) msgMap.get("SWT_TAG25")));
			bw.newLine();
			//28C Statement Number / Sequence Number
			bw.write(":28C:");
			// Statement and sequence are joined with a slash, so "123" and "1" give "123/1".
			bw.write(((String) msgMap.get("SWT_TAG28_STATEMENT") + "/" + (String) msgMap.get("SWT_TAG28_SEQUENCE")));
			bw.newLine();
			//  60a Opening Balance 
			bw.write(":60F:");
			bw.write(((String) msgMap.get("SWT_TAG60")));
			bw.newLine();
			//  61 Statement Line 
			if (isInMap(msgMap, "SWT_LIST61")) {
				// Each list entry becomes its own :61: line, in list order.
				List<String> list = (List<String>) msgMap.get("SWT_LIST61");
				for (int i = 0; i < list.size(); i++) {
					bw.write(":61:");
					bw.write(list.get(i));
					bw.newLine();
				}

			}
			//62 Closing Balance (booked funds) 
			bw.write(":62F:");
			bw.write((String) msgMap.get("SWT_TAG62"));
			bw.newLine();
			//64 Closing Available Balance (available funds)
			if (isInMap(msgMap, "SWT_TAG64")) {
				bw.write(":64:");
				bw.write((String) msgMap.get("SWT_TAG64"));
				bw.newLine();
			}
			bw.write("-}"); //消息正文块结束

			bw.flush();
			return sw.toString();
		} catch (Exception e) {
			// Any failure, including a missing required key, returns null.
			log.error(e);
			return null;
		} finally {
			IOUtils.closeQuietly(bw);
		}
	}

}
