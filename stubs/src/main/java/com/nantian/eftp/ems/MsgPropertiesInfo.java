package com.nantian.eftp.ems;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the EFTP notice properties: the fields of the notice that goes with a file, kept in
 * order under the names the notices carry (Msg_type, Date, Time, Send_sys_code, File_name, ...).
 * {@link #getFields()} is the stand-in's own way to read them.
 */
public class MsgPropertiesInfo {
	private final Map<String, String> fields = new LinkedHashMap<String, String>();

	/** All fields set, in the order they were set. */
	public Map<String, String> getFields() {
		return fields;
	}

	public void setMsg_type(String value) {
		fields.put("Msg_type", value);
	}

	public void setCom_flag(String value) {
		fields.put("Com_flag", value);
	}

	public void setEnc_flag(String value) {
		fields.put("Enc_flag", value);
	}

	public void setDateStr(String value) {
		fields.put("Date", value);
	}

	public void setTimeStr(String value) {
		fields.put("Time", value);
	}

	public void setSend_sys_code(String value) {
		fields.put("Send_sys_code", value);
	}

	public void setData_name(String value) {
		fields.put("Data_name", value);
	}

	public void setFile_name(String value) {
		fields.put("File_name", value);
	}

	public void setHan_type(String value) {
		fields.put("Han_type", value);
	}

	public void setResend_flag(String value) {
		fields.put("Resend_flag", value);
	}

	public void setFile_batch_no(String value) {
		fields.put("File_batch_no", value);
	}

	public void setFile_no(String value) {
		fields.put("File_no", value);
	}

	public void setFile_num(String value) {
		fields.put("File_num", value);
	}

	public void setFile_dir(String value) {
		fields.put("File_dir", value);
	}

	public void setFile_len(String value) {
		fields.put("File_len", value);
	}

	public void setVeri_flag(String value) {
		fields.put("Veri_flag", value);
	}

	public void setVeri_type(String value) {
		fields.put("Veri_type", value);
	}

	public void setVeri_code(String value) {
		fields.put("Veri_code", value);
	}

	public void setRecv_sys_code(String value) {
		fields.put("Recv_sys_code", value);
	}
}
