/*
 * Receives one message from server1/dest3 and prints its resolved fields. It then sends the same
 * map back to server1/dest4 with the system codes and respond code set. Any exception is printed
 * and not rethrown.
 */
package com.quavovik.jms;

import com.nantian.cpdsmessage.CpdsMsgException;
import com.nantian.cpdsmessage.MsgReceiver;
import com.nantian.cpdsmessage.MsgSender;
import com.nantian.cpdsmessage.Util;

import java.util.Map;

import javax.jms.Message;

public class Receiver {
	public static void main(String[] args) throws InterruptedException,
			CpdsMsgException {
		Message msg1 = null;

		try {
				System.out.println("receive data........");
				MsgReceiver mr1 = new MsgReceiver("server1", "dest3");
				Map<String, String> map2 = null;
				msg1 = mr1.receiveMessage();
				if (msg1 != null) {
					map2 = Util.resolveMessage(msg1);
					for (String key : map2.keySet()) {
						System.out.print(new StringBuilder(String.valueOf(key))
								.append(":").toString());
						System.out.println(map2.get(key));
					}
				}
				// When no message arrives, map2 stays null and the method returns without sending
				// a reply.
				if (map2 == null) {
					return;
				}
				System.out.println("消息回执.......");
				// Puts these keys into the received map, so every other field that arrived is
				// echoed back in the reply.
				map2.put("Send_sys_code", "99306000000");
				map2.put("Recv_sys_code", "99700070000");
				map2.put("Respond_code", "000000");
				MsgSender ms1 = new MsgSender("server1", "dest4");
				Message msg4 = ms1.createsetMessage(map2, "datafield1");
				ms1.sendMessage(msg4);
				

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
