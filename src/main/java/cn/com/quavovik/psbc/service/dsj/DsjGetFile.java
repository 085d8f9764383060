/*
 * Wraps a SQL text into an XML file whose header takes its type, db and schema values from
 * underscore-separated parts of fileName. The file is written as UTF-8 under filePath and uploaded
 * through FileImp and then EFTPManager. The EFTP outcome is reported to the monitoring queue under
 * type SJGK.
 */
package cn.com.quavovik.psbc.service.dsj;

import cn.com.quavovik.psbc.client.imp.FileImp;
import cn.com.quavovik.psbc.service.mq.SendMessageToMonitorMQ;
import cn.com.quavovik.psbc.util.ConstUtil;

import cn.com.quavovik.psbc.service.eftp.EFTPManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weblogic.xml.saaj.util.IOUtils;

/**
 * 大数据共享上传文件类
 */
public class DsjGetFile {
	static final Log logger = LogFactory.getLog(DsjGetFile.class);

	/**
	 * 生成数据文件
	 * 
	 * @param sqlStr
	 * @param fileName
	 * @param filePath
	 */
	public static void generatorFile(String sqlStr, String fileName, String filePath) {
		FileOutputStream fos = null;
		StringBuilder sb = new StringBuilder();

		// fileName must split into at least seven parts. For "p_sch_db_x_y_z_T.xml", s[1] = "sch",
		// s[2] = "db" and s[6] = "T.xml". Fewer parts throw before any file is written.
		String[] s = fileName.split("_");

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		// exp_time is the current local time when the file is built, in "yyyyMMdd HH:mm:ss".
		String date = simpleDateFormat.format(new Date());
		String DSJ_SYSTEM_CODE = ConstUtil.DSJ_SYSTEM_CODE;

		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("\n");
		sb.append("<DATAFILE>");
		sb.append("\n");
		sb.append("<DATAHEAD>");
		sb.append("\n");
		sb.append("    <DATA_NAME>示例企业</DATA_NAME>");
		sb.append("\n");
		sb.append("    <DATA_TYPE>" + s[6] + "</DATA_TYPE>");
		sb.append("\n");
		sb.append("    <PAGE_NUM>1</PAGE_NUM>");
		sb.append("\n");
		sb.append("    <FIELD_NUM>1</FIELD_NUM>");
		sb.append("\n");
		sb.append("    <EXT_PARAMETERS>");
		sb.append("\n");
		sb.append("       <PARAMETER NAME=\"system\">国际支付前置系统</PARAMETER>");
		sb.append("\n");
		sb.append("       <PARAMETER NAME=\"db\">" + s[2] + "</PARAMETER>");
		sb.append("\n");
		sb.append("       <PARAMETER NAME=\"schema\">" + s[1] + "</PARAMETER>");
		sb.append("\n");
		sb.append("       <PARAMETER NAME=\"exp_time\">" + date + "</PARAMETER>");
		sb.append("\n");
		sb.append("    </EXT_PARAMETERS>");
		sb.append("\n");
		sb.append("</DATAHEAD>");
		sb.append("\n");
		sb.append("<DATABODY>");
		sb.append("\n");
		sb.append("<DATA>");
		// sqlStr is inserted verbatim between the DATA tags.
		sb.append(sqlStr);
		sb.append("</DATA>");
		sb.append("\n");
		sb.append("</DATABODY>");
		sb.append("\n");
		sb.append("</DATAFILE>");
		File file = new File(filePath, fileName);
		try {
			fos = new FileOutputStream(file);
			fos.write(sb.toString().getBytes("UTF-8"));
			logger.info("生成Oracle建表数据成功");
			//全量上传数据上共享			
		    FileImp	fileimp=new FileImp();
			// The FileImp result is only logged; the EFTP upload runs either way.
			boolean flg= fileimp.fsUpload(file.getPath());
			
			if(flg){
				logger.info( "uploadToFileServerSuccess.");
			}else
			{
				logger.info( "uploadToFileServerFailure.");
			}
			
			Date begdat = new Date();
			// Only this EFTP outcome is sent to the monitor, as the string "true" or "false".
			boolean success = EFTPManager.eftpUpload(DSJ_SYSTEM_CODE, filePath, fileName);			
			if (success) {
				logger.info("上传数据共享成功");
				Date enddat = new Date();
				
				SendMessageToMonitorMQ.invokeSendFile(begdat,enddat, "SJGK", "发送", DSJ_SYSTEM_CODE,"true", fileName, filePath);
			} else {
				logger.info("上传数据共享失败");
				Date enddat = new Date();
				SendMessageToMonitorMQ.invokeSendFile(begdat,enddat, "SJGK", "发送", DSJ_SYSTEM_CODE, "false", fileName, filePath);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException("生成数据文件失败: " + file.getPath(), e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("生成数据文件失败: " + file.getPath(), e);
		}finally{
			IOUtils.closeQuietly(fos);
		}
	}
}
