/*
 * Writes a list of payment-journal rows as a GB2312 XML data file, saves it in the given
 * directory, sends it to the file server and then uploads it over EFTP. The whole document is
 * built in a StringWriter first, then encoded and written in one go. The return value reflects
 * only the EFTP upload; the file-server result is just logged. Any exception, such as a row with
 * fewer than 28 values, makes the method return false.
 */
package cn.com.quavovik.psbc.service.fxq;

import cn.com.quavovik.psbc.client.imp.FileImp;

import cn.com.quavovik.psbc.service.eftp.EFTPManager;
import com.quavovik.swift.SwtBufferedWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;

public class FxqMessageWriter {
	
	static final Log log = LogFactory.getLog(FxqMessageWriter.class);

	public static boolean generFxqMessage(List<List<Object>> dataList,String filePath,String fileName) {
		log.debug("\u5f00\u59cb\u5c06\u6570\u636e\u5199\u5165\u6587\u4ef6\u540d\u4e3a  :"+fileName+"\u6587\u4ef6\u8def\u5f84  :"+filePath);
		StringWriter sw = null;
		SwtBufferedWriter bw = null;
		FileWriter fw = null;
		// 数据记录条数
		int num = dataList.size();
		log.info("\u6570\u636e\u8bb0\u5f55\u6761\u6570  :"+num);
		try {
			sw = new StringWriter();
			bw = new SwtBufferedWriter(sw);
			// The XML declaration names GB2312, which matches the charset used when the bytes are
			// written below.
			bw.write("<?xml version=\"1.0\" encoding=\"GB2312\"?>");bw.newLine();
			bw.write("<DATAFILE>");bw.newLine();
			bw.write("   <DATAHEAD>");bw.newLine();
			bw.write("      <DATA_NAME>INTER_PAY_JNL</DATA_NAME >");bw.newLine();
			bw.write("      <DATA_TYPE>A</DATA_TYPE>");bw.newLine();
			// The same row count appears in ROW_NUM and in the page's RECORDNUM, and all rows go
			// on a single page.
			bw.write("      <ROW_NUM>"+num+"</ROW_NUM>");bw.newLine();
			bw.write("      <PAGE_NUM>1</PAGE_NUM>");bw.newLine();
			// FIELD_NUM and the 28 FIELD entries below must match the 28 values written for each
			// row in the body.
			bw.write("      <FIELD_NUM>28</FIELD_NUM>");bw.newLine();
			bw.write("      <FIELDS>");bw.newLine();
			bw.write("         <FIELD ID = '1' type='VARCHAR2(8)'>sys_seqno</FIELD>");bw.newLine();
			bw.write("         <FIELD ID = '2' type='VARCHAR2(17)'>Sys_trail_id</FIELD>");bw.newLine();
			bw.write("         <FIELD ID = '3' type='VARCHAR2(8)'>Tx_dt</FIELD>");bw.newLine();
			bw.write("         <FIELD ID = '4' type='VARCHAR2(14)'>Tx_time</FIELD>");bw.newLine();
			bw.write("         <FIELD ID = '5' type='VARCHAR2(8)'>TX_ORG_CD</FIELD>");bw.newLine();
			bw.write("         <FIELD ID = '6' type='VARCHAR2(1)'>TX_ATTR_CD</FIELD>");bw.newLine();
			bw.write("         <FIELD ID = '7' type='VARCHAR2(6)'>Tran_cd</FIELD>");bw.newLine();
			bw.write("         <FIELD ID = '8' type='NUMBER'>Tx_amt</FIELD>");bw.newLine();
			bw.write("         <FIELD ID = '9' type='VARCHAR2(1)'>TX_STATUS_CD</FIELD>");bw.newLine();
			bw.write("         <FIELD ID = '10' type='VARCHAR2(3)'>Currency_cd</FIELD>");bw.newLine();
			bw.write("         <FIELD ID = '11' type='VARCHAR2(2)'>Tx_channel_cd</FIELD>");bw.newLine();
			bw.write("         <FIELD ID = '12' type='VARCHAR2(1)'>dr_cr_flag</FIELD>");bw.newLine();
			bw.write("         <FIELD ID = '13' type='VARCHAR2(32)'>TSFOUT_ACC</FIELD>");bw.newLine();
			bw.write("         <FIELD ID = '14' type='VARCHAR2(32)'>TSFIN_ACC</FIELD>");bw.newLine();
			bw.write("         <FIELD ID = '15' type='VARCHAR2(12)'>TSFOUT_BANKCODE</FIELD>");bw.newLine();
			bw.write("         <FIELD ID = '16' type='VARCHAR2(12)'>TSFIN_BANKCODE</FIELD>");bw.newLine();
			bw.write("         <FIELD ID = '17' type='VARCHAR2(100)'>TSFIN_NAME</FIELD>");bw.newLine();
			bw.write("         <FIELD ID = '18' type='VARCHAR2(100)'>TSFOUT_NAME</FIELD>");bw.newLine();
			bw.write("         <FIELD ID = '19' type='VARCHAR2(18)'>TSFIN_ID_NUM</FIELD>");bw.newLine();
			bw.write("         <FIELD ID = '20' type='VARCHAR2(18)'>TSFOUT_ID_NUM</FIELD>");bw.newLine();
			bw.write("         <FIELD ID = '21' type='VARCHAR2(2)'>TSFIN_ID_TYPE</FIELD>");bw.newLine();
			bw.write("         <FIELD ID = '22' type='VARCHAR2(2)'>TSFOUT_ID_TYPE</FIELD>");bw.newLine();
			bw.write("         <FIELD ID = '23' type='VARCHAR2(30)'>PAY_TRAN_SEQ</FIELD>");bw.newLine();
			bw.write("         <FIELD ID = '24' type='VARCHAR2(12)'>SEND_BANKCODE</FIELD>");bw.newLine();
			bw.write("         <FIELD ID = '25' type='VARCHAR2(8)'>DEP_DT</FIELD>");bw.newLine();
			bw.write("         <FIELD ID = '26' type='VARCHAR2(1)'>CEN_SYS_CD</FIELD>");bw.newLine();
			bw.write("         <FIELD ID = '27' type='VARCHAR2(100)'>TSFOUT_BANKNM</FIELD>");bw.newLine();
			bw.write("         <FIELD ID = '28' type='VARCHAR2(100)'>TSFIN_BANKNM</FIELD>");bw.newLine();
			bw.write("      </FIELDS>");bw.newLine();
			bw.write("   </DATAHEAD>");bw.newLine();
			bw.write("   <DATABODY>");bw.newLine();
			bw.write("      <PAGE PAGENO ='1' RECORDNUM ='" + String.valueOf(num)
					+ "'>");
			bw.newLine();
			if (dataList != null) {
				for (List<Object> list: dataList) {
					// Each row becomes one line: six spaces, then values 0 to 26 each followed by
					// |+|, then value 27 followed by |-|. For example, values v0 to v27 give "
					// v0|+|v1|+|...|+|v26|+|v27|-|". Values past index 27 are ignored, and a null
					// value throws.
					for(int i =0;i<28;i++){
						if(i==0){
							bw.write("      "+list.get(i).toString()+"|+|");
						}
						else if(i==27){
							bw.write(list.get(i).toString()+"|-|");
							break;
						}
						else{
							bw.write(list.get(i).toString()+"|+|");
						}
					}
					bw.newLine();
				}
			}
			bw.write("      </PAGE>");bw.newLine();
			bw.write("   </DATABODY>");bw.newLine();
			bw.write("</DATAFILE>");
			// Flushing pushes buffered text into the StringWriter before its contents are read.
			bw.flush();
			String buffer = sw.toString();
			File file = new File(filePath, fileName);
			// An existing file of the same name is overwritten, and the stream is closed even if
			// the write fails.
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(buffer.getBytes("GB2312"));
			} finally {
				fos.close();
			}
			
			// 上传至文件服务器
			  FileImp fsManager = new FileImp();  
		      // The file-server upload gets the full path of the written file; its outcome does
		      // not change the return value.
		      boolean flg = fsManager.fsUpload(file.getPath());  
		      if(flg){  
		          log.info("uploadToFileServerSuccess.");  
		      }else{  
		          log.info("uploadToFileServerFailure.");  
		      }  
			
			// The EFTP upload receives the directory and the name separately, and its result is
			// what the method returns.
			boolean success = EFTPManager.eftpUpload("9970020",filePath,fileName);
			
			return success;
			
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		} finally {
			IOUtils.closeQuietly(bw);
			IOUtils.closeQuietly(fw);
		}
	}
}
