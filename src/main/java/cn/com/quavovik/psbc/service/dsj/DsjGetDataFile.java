/*
 * Builds an XML data file from a row list in which entry 0 holds header parameters, entry 1 column
 * names, entry 2 column types, and later entries hold records. Records are split into pages of
 * 8000. The file is written as UTF-8 under filePath and uploaded through FileImp and then
 * EFTPManager, and the EFTP outcome is reported to the monitoring queue. A control file with the
 * same base name and a .verf extension is then written and uploaded the same way.
 * generatorFileData writes the delimited record lines for each page range.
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
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weblogic.xml.saaj.util.IOUtils;

/**
 * 大数据共享上传文件类
 */
public class DsjGetDataFile {
	static final Log logger = LogFactory.getLog(DsjGetDataFile.class);

	/**
	 * 生成数据文件
	 * 
	 * @param list
	 * @param fileName
	 * @param filePath
	 */
	public static void generatorFile(List<List<Object>> list, String fileName, String filePath) {
		String DSJ_SYSTEM_CODE = ConstUtil.DSJ_SYSTEM_CODE;
		// paraList must hold at least six entries, since indexes 0, 2, 3, 4 and 5 are read.
		List<Object> paraList = list.get(0);
		List<Object> nameList = list.get(1);
		List<Object> typeList = list.get(2);
		FileOutputStream fos = null;
		FileOutputStream fs = null;
		StringBuilder sb = new StringBuilder();
		//记录条数
		int num = list.size() - 3;
		logger.info("符合条件数据记录num:" + num);
		//表字段数目
		int tableNum = nameList.size();
		logger.info("表字段数目tableNum:" + tableNum);
		int PAGE_NUM = 0;
		// PAGE_NUM is the ceiling of num / 8000: 0 gives 0, 16000 gives 2, 5000 gives 1 and 8001
		// gives 2.
		if (num == 0 || num % 8000 == 0) {
			PAGE_NUM = num / 8000;
		} else if(num < 8000){
				PAGE_NUM = 1;
		} else{
			PAGE_NUM = num / 8000 + 1;
		}
		
		
		
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("\n");
		sb.append("<DATAFILE>");
		sb.append("\n");
		sb.append("   <DATAHEAD>");
		sb.append("\n");
		sb.append("      <DATA_NAME>" + paraList.get(0) + "</DATA_NAME>");
		sb.append("\n");
		sb.append("      <PRIMARY_KEY>" + paraList.get(2) + "</PRIMARY_KEY>");
		sb.append("\n");
		sb.append("      <UPDATE_FLAG>" + paraList.get(3) + "</UPDATE_FLAG>");
		sb.append("\n");
		sb.append("      <DELETE_FLAG>" + paraList.get(4) + "</DELETE_FLAG>");
		sb.append("\n");
		sb.append("      <DATA_TYPE>" + paraList.get(5) + "</DATA_TYPE>");
		sb.append("\n");
		sb.append("      <ROW_NUM>" + num + "</ROW_NUM>");
		sb.append("\n");
		sb.append("      <PAGE_NUM>" + PAGE_NUM + "</PAGE_NUM>");
		sb.append("\n");
		sb.append("      <FIELD_NUM>" + tableNum + "</FIELD_NUM>");
		sb.append("\n");
		sb.append("      <FIELDS>");
		sb.append("\n");
		// FIELD IDs are 1-based and pair each type with the name at the same index.
		for (int a = 0; a < tableNum; a++){
			sb.append("         <FIELD ID='" + (a + 1) + "' TYPE='"
					+ typeList.get(a) + "'>" + nameList.get(a)
					+ "</FIELD>");
			sb.append("\n");
		}

		sb.append("      </FIELDS>");
		sb.append("\n");
		sb.append("   </DATAHEAD>");
		sb.append("\n");
		sb.append("   <DATABODY>");
		sb.append("\n");
		// With no records DATABODY stays empty, which matches PAGE_NUM 0.
		if(list.size() > 3){
			// On an exact multiple every page holds 8000 records: 16000 gives ranges [0,8000) and
			// [8000,16000). The i == 0 branch yields the same range as the general formula.
			if(num % 8000 == 0){
				for(int i = 0;i < num / 8000;i++){
					sb.append("      <PAGE PAGENO ='" + (i + 1) + "' RECORDNUM='" + 8000 + "'>");
					sb.append("\n");
					if(i == 0){
						generatorFileData(0, 8000, tableNum, list, sb);
					}else{
						generatorFileData(8000 * i, 8000 * (i+1), tableNum, list, sb);
					}
					sb.append("      </PAGE>");
					sb.append("\n");                                                        
				}
			}else if(num >= 8000){
				// The loop runs num / 8000 + 1 times, and the last pass takes the remainder. For
				// example, 8500 gives page 1 = [0,8000) and page 2 = [8000,8500) with RECORDNUM
				// 500.
				for(int i = 0;i <= num / 8000;i++){
					if(i < num / 8000){
						sb.append("      <PAGE PAGENO ='" + (i + 1) + "' RECORDNUM='" + 8000 + "'>");
						sb.append("\n");
						if(i == 0){
							generatorFileData(0, 8000, tableNum, list, sb);
						}else{
							generatorFileData(8000 * i, 8000 * (i+1), tableNum, list, sb);
						}
						sb.append("      </PAGE>");
						sb.append("\n");
					}else{
						sb.append("      <PAGE PAGENO ='" + (i + 1) + "' RECORDNUM='" + (num - (8000 * i)) + "'>");
						sb.append("\n");
							generatorFileData(8000 * i, num, tableNum, list, sb);
						sb.append("      </PAGE>");
						sb.append("\n");
					}
				}
			}else{
				// Fewer than 8000 records fit in a single page.
				sb.append("      <PAGE PAGENO ='1' RECORDNUM='" + num + "'>");
				sb.append("\n");
				generatorFileData(0, num, tableNum, list, sb);
				sb.append("      </PAGE>");
				sb.append("\n");
			}
		}
		sb.append("   </DATABODY>");
		sb.append("\n");
		sb.append("</DATAFILE>");
		File file = new File(filePath, fileName);
		try {
			fos = new FileOutputStream(file);
			fos.write(sb.toString().getBytes("UTF-8"));
			logger.info("生成数据成功");
			//全量上传数据上共享
			FileImp fileimp=new FileImp();
			// The FileImp result is only logged; the EFTP upload runs either way.
			boolean flg=	fileimp.fsUpload(file.getPath());
			if(flg){
				logger.info( "uploadToFileServerSuccess.");
			}else
			{
				logger.info( "uploadToFileServerFailure.");
			}
			Date begdat = new Date();
			// Only the EFTP outcome goes to the monitor, as the string "true" or "false" under
			// type DSJTABLE.
			boolean success = EFTPManager.eftpUpload(DSJ_SYSTEM_CODE, filePath, fileName);			
			if (success) {
				logger.info("上传数据共享成功");
				Date enddat = new Date();
				SendMessageToMonitorMQ.invokeSendFile(begdat,enddat, "DSJTABLE", "发送", DSJ_SYSTEM_CODE,"true", fileName, filePath);
			} else {
				logger.info("上传数据共享失败");
				Date enddat = new Date();
				SendMessageToMonitorMQ.invokeSendFile(begdat,enddat, "DSJTABLE", "发送", DSJ_SYSTEM_CODE, "false", fileName, filePath);
			}
			//生成控制文件
					
			String s = fileName + " " + sb.toString().getBytes("UTF-8").length+" "+fileName.split("_")[3];
			// Keeps the text before the first dot: "a_b_c_d.xml" becomes "a_b_c_d.verf".
			String ControlfileName = fileName.split("\\.")[0]+".verf";
			File Controlfile = new File(filePath, ControlfileName);
			fs = new FileOutputStream(Controlfile);
			fs.write(s.getBytes("UTF-8"));
			logger.info("生成控制文件数据成功");
			//全量上传数据上共享
			FileImp fileimp1=new FileImp();
			boolean flg1=	fileimp1.fsUpload(Controlfile.getPath());
			if(flg1){
				logger.info( "uploadToFileServerSuccess.");
			}else
			{
				logger.info( "uploadToFileServerFailure.");
			}
			
			Date begdat2 = new Date();
			boolean succes = EFTPManager.eftpUpload(DSJ_SYSTEM_CODE, filePath, ControlfileName);
			
				
			
			if (succes) {
				logger.info("上传数据共享成功");
				Date enddat = new Date();
				// Reported under DSJTABLEVERF, but with the data file name rather than the control
				// file name.
				SendMessageToMonitorMQ.invokeSendFile(begdat2,enddat, "DSJTABLEVERF", "发送", DSJ_SYSTEM_CODE,"true", fileName, filePath);
			} else {
				logger.info("上传数据共享失败");
				Date enddat = new Date();
				SendMessageToMonitorMQ.invokeSendFile(begdat2,enddat, "DSJTABLEVERF", "发送", DSJ_SYSTEM_CODE, "false", fileName, filePath);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}finally{
			// Closes both streams after success or after an exception.
			IOUtils.closeQuietly(fos);
			IOUtils.closeQuietly(fs);
		}
	}

	/**
	 * 拼接数据记录数据域
	 * @param begin
	 * @param num
	 * @param tableNum
	 * @param list
	 * @param sb
	 */
	
	
	public static void generatorFileData(int begin,int num,int tableNum,List<List<Object>> list,StringBuilder sb){
		for(int b = begin; b < num; b++){
			for (int n = 0; n < tableNum; n++){
				// Testing n == 0 first with the tableNum == 1 check makes a single-column row end
				// in "|-|".
				if (n == 0){
					if(list.get(b+3).get(n)!=null){
					 sb.append(list.get(b+3).get(n).toString().trim()+(tableNum == 1 ? "|-|" : "|+|"));
					}else{
					 sb.append(tableNum == 1 ? "|-|" : "|+|");
					}
				}else if (n == tableNum - 1){
					if(list.get(b+3).get(n)!=null){
					 sb.append(list.get(b+3).get(n).toString().trim()+"|-|");
					}else{
					 sb.append("|-|");
					}
				}else{
					if(list.get(b+3).get(n)!=null){
					 sb.append(list.get(b+3).get(n).toString().trim()+"|+|");
					}else{
					 sb.append("|+|");
					}
				}
			}
			sb.append("\n");
		}
	}
}
