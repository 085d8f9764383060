/*
 * Builds the same style of XML data file as DsjGetDataFile from header entries and records, but
 * puts all records in one page. The file is uploaded only through EFTPManager with a fixed system
 * code, and the outcome is only logged. I/O exceptions are printed and not rethrown.
 */
package cn.com.quavovik.psbc.service.dsj;

import cn.com.quavovik.psbc.service.eftp.EFTPManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weblogic.xml.saaj.util.IOUtils;

public class Test {
	static final Log logger = LogFactory.getLog(Test.class);

	/**
	 * 生成数据文件
	 * 
	 * @param list
	 * @param fileName
	 * @param filePath
	 */
	public static void generatorFile(List<List<Object>> list, String fileName, String filePath) {
		// Same layout as DsjGetDataFile: entry 0 holds at least six parameters, entry 1 names,
		// entry 2 types, and entries from 3 on are records.
		List<Object> paraList = list.get(0);
		List<Object> nameList = list.get(1);
		List<Object> typeList = list.get(2);
		FileOutputStream fos = null;
		StringBuilder sb = new StringBuilder();
		//记录条数
		int num = list.size() - 3;
		logger.info("符合条件数据记录num:" + num);
		//表字段数目
		int tableNum = nameList.size();
		logger.info("表字段数目tableNum:" + tableNum);
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("\n");
		sb.append("<DATAFILE>");
		sb.append("\n");
		sb.append("   <DATAHEAD>");
		sb.append("\n");
		sb.append("      <DATA_NAME>" + paraList.get(0) + "</DATA_NAME >");
		sb.append("\n");
		sb.append("      <PRIMARY_KEY>" + paraList.get(2) + "</PRIMARY_KEY >");
		sb.append("\n");
		sb.append("      <UPDATE_FLAG>" + paraList.get(3) + "</UPDATE_FLAG >");
		sb.append("\n");
		sb.append("      <DELETE_FLAG>" + paraList.get(4) + "</DELETE_FLAG >");
		sb.append("\n");
		sb.append("      <DATA_TYPE>" + paraList.get(5) + "</DATA_TYPE>");
		sb.append("\n");
		sb.append("      <ROW_NUM>" + num + "</ROW_NUM>");
		sb.append("\n");
		// PAGE_NUM is the constant 0 here, independent of num.
		sb.append("      <PAGE_NUM>0</PAGE_NUM>");
		sb.append("\n");
		sb.append("      <FIELD_NUM>" + tableNum + "</FIELD_NUM>");
		sb.append("\n");
		sb.append("      <FIELDS>");
		sb.append("\n");
		for (int a = 0; a < tableNum; a++){
			// Attributes here use double quotes and a lowercase "type".
			sb.append("         <FIELD ID=\"" + (a + 1) + "\" type=\""
					+ typeList.get(a) + "\">" + nameList.get(a)
					+ "</FIELD>");
			sb.append("\n");
		}
		
		sb.append("      </FIELDS>");
		sb.append("\n");
		sb.append("   </DATAHEAD>");
		sb.append("\n");
		sb.append("   <DATABODY>");
		sb.append("\n");
		// One PAGE holds every record and is written even when num is 0.
		sb.append("      <PAGE PAGENO ='" + 1 + "' RECORDNUM ='" + num + "'>");
		sb.append("\n");
		// The first value is prefixed with nine spaces, and a null is written as a single space
		// before its separator. For example, ["a", null] becomes "         a|+| |-|".
		for (int b = 0; b < num; b++){
			for (int n = 0; n < tableNum; n++){
				if (n == 0){
					if(list.get(b+3).get(n)!=null){
					 sb.append("         " +list.get(b+3).get(n).toString().trim() + (tableNum == 1 ? "|-|" : "|+|"));
					}else{
					 sb.append(tableNum == 1 ? " |-|" : " |+|");
					}
				}else if (n == tableNum - 1){
					if(list.get(b+3).get(n)!=null){
					 sb.append(list.get(b+3).get(n).toString().trim()+"|-|");
					}else{
					 sb.append(" |-|");
					}
				}else{
					if(list.get(b+3).get(n)!=null){
					 sb.append(list.get(b+3).get(n).toString().trim()+"|+|");
					}else{
					 sb.append(" |+|");
					}
				}
			}
				sb.append("\n");
		}
		sb.append("      </PAGE>");
		sb.append("\n");
		sb.append("   </DATABODY>");
		sb.append("\n");
		sb.append("</DATAFILE>");
		File file = new File(filePath, fileName);
		try {
			fos = new FileOutputStream(file);
			fos.write(sb.toString().getBytes("UTF-8"));
			//全量上传数据上共享
			boolean success = EFTPManager.eftpUpload("9970020", filePath, fileName);
			
			if (success) {
				logger.info("上传数据共享成功");
			} else {
				logger.info("上传数据共享失败");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			IOUtils.closeQuietly(fos);
		}
	}

}
