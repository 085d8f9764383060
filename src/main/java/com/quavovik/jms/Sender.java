/*
 * Builds an ordered header map for one file (date, time, system codes, file name, directory and
 * length, plus fixed flags) and sends it to server1/dest1. It then waits for one message on
 * server1/dest2 and prints its fields. Any exception is printed and not rethrown.
 */
package com.quavovik.jms;

import com.nantian.cpdsmessage.MsgReceiver;
import com.nantian.cpdsmessage.MsgSender;
import com.nantian.cpdsmessage.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.Message;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Sender {
	static final Log log = LogFactory.getLog(Sender.class);

	public static void main(String[] args) {
		System.out.println("beging.......");

		// LinkedHashMap keeps the keys in the order they are put.
		Map<String, String> datamsg1 = new LinkedHashMap<String, String>();

		datamsg1.put("Msg_type", "1");
		datamsg1.put("Com_flag", "0");
		datamsg1.put("Enc_flag", "0");

		SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
		// yyyyMMdd gives an eight-digit date, for example 20240105.
		String Date1 = sf.format(new Date());
		// HH uses the 24-hour clock (00 to 23), so 14:05:09 becomes 140509.
		SimpleDateFormat sf1 = new SimpleDateFormat("HHmmss");
		String Time = sf1.format(new Date());

		datamsg1.put("Date", Date1);
		datamsg1.put("Time", Time);
		datamsg1.put("Send_sys_code", "99306000000");

		String File_dir = "/home/weblogic/data1/";
		String File_name = "99420000000_PartyCrossRef_0000_20120630_A_0001_0001.xml";
		File file = new File(File_dir, File_name);
		// File.length() returns 0 when the file does not exist, so File_len is then "0" rather
		// than an error.
		String File_len = String.valueOf(file.length());

		datamsg1.put("File_name", File_name);
		datamsg1.put("Data_name", "7");
		datamsg1.put("Han_type", "Z");
		datamsg1.put("Resend_flag", "3");
		datamsg1.put("File_batch_no", "1");
		datamsg1.put("File_dir", File_dir);
		datamsg1.put("File_len", File_len);
		datamsg1.put("Veri_flag", "0");
		datamsg1.put("Veri_type", "1");
		datamsg1.put("Recv_sys_code", "99700070000");
		try {
			MsgSender ms1 = new MsgSender("server1", "dest1");
			Message msg1 = ms1.createsetMessage(datamsg1, "datafield1");
			ms1.sendMessage(msg1);
			MsgReceiver ms2 = new MsgReceiver("server1", "dest2");
			Message msg2 = ms2.receiveMessage();
			// When receiveMessage returns null, nothing is printed and main ends normally.
			if (msg2 != null) {
				Map<String, String> map2 = Util.resolveMessage(msg2);
				for (String key : map2.keySet()) {
					System.out.print(new StringBuilder(String.valueOf(key))
							.append(":").toString());
					System.out.println(map2.get(key));
				}
				return;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
