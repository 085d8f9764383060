/*
 * Imports a tab-separated bank file in chunks. The first line gives the column titles by position,
 * and each later line becomes a BankUtil built from a map keyed by those titles. importBankFile
 * calls getBankFileContent repeatedly and hands each chunk of up to maxRowPerRead rows to
 * JDBCUtil.executeSqlQueryWithTransaction. It stops when a read returns null, then closes the
 * reader and the JDBCUtil. The open reader and the row counter persist between calls, so each
 * chunk resumes where the previous one stopped. startImport and ImpbnkInfo run this on a caller's
 * connection and report success as a boolean, while main asks for the file path on standard input.
 */
package com.quavovik.swift.imp;

import com.quavovik.db.JDBCUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BankImporter {

	private File bankFile = null;
	private BufferedReader fileReader = null;
	/**
	 * Maps a column index (an autoboxed Integer) to the title text from the first line;
	 * getBankFileContent looks titles up with the same int indices.
	 */
	public HashMap titleMap = null;
	public List<BankUtil> contentList = null;
	private final String FIELD_SPLIT = "\\t";
	private int maxRowPerRead = 50000;
	private int maxNameLength = 0;// /最大银行名称长度
	/**
	 * Counts rows across every chunk, so the logged row numbers keep rising from one chunk to the
	 * next.
	 */
	private int contentRowCount = 0;// /总行数
	private final Log logger = LogFactory.getLog(BankImporter.class);

	private BankImporter() {
	}

	public BankImporter(File bankFile) {
		this();
		this.bankFile = bankFile;
		this.maxRowPerRead = BankCfgUtil.maxRowPerRead;
	}

	/**
	 * 获取配置行信息
	 * 
	 * @return
	 * @throws Exception
	 */
	private boolean getBankFileTitle() throws Exception {
		boolean loaded = false;
		try {
			// The reader is opened only once, so the title line is consumed exactly once; any
			// later call leaves the reader and titleMap as they are.
			if (this.fileReader == null) {
				this.logger.info("打开代理行文件[" + bankFile.getAbsolutePath() + "]");
				this.fileReader = new BufferedReader(new FileReader(this.bankFile));// 文件读取流
				if (this.titleMap == null) {
					this.logger.info("开始加载数据定义行内容.");
					String line = this.fileReader.readLine();// //读取第一行的数据文件配置信息
					// String.split drops trailing empty strings, so trailing empty titles get no
					// index.
					String[] fields = line.split(this.FIELD_SPLIT);
					this.titleMap = new HashMap();
					for (int i = 0; i < fields.length; i++) {
						this.titleMap.put(i, fields[i]);
					}
					this.logger.info("加载数据定义行内容结束.");
					return loaded;
				}
			}
		} catch (Exception e) {
			this.logger.error("加载文件定义行失败.", e);
			throw e;
		}
		return loaded;
	}

	/**
	 * 获取文件信息
	 * 
	 * @return
	 * @throws Exception
	 */
	private List<BankUtil> getBankFileContent() throws Exception {
		try {
			// On the first call this opens the file and consumes the title line, so the loop below
			// starts at the first data row.
			if (this.fileReader == null) {
				getBankFileTitle();
			}
			// The previous chunk is cleared in place, which also empties the list the caller
			// received last time; the caller must be done with it before asking for the next
			// chunk.
			if (this.contentList != null) {
				this.contentList.clear();
				this.contentList = null;
			}
			int rowPerRead = 0;
			String line = this.fileReader.readLine();
			// The list is created only when a row remains. At end of file contentList stays null,
			// and that null is what ends the import loops.
			if (line != null) {
				this.logger.info("分段加载代理行数据文件.");
				this.contentList = new ArrayList();
			}
			while (line != null) {
				// 处理数据行
				rowPerRead++;
				contentRowCount++;
				this.logger.info("正在加载第" + contentRowCount + "行数据信息");
				String[] fields = line.split(this.FIELD_SPLIT);
				// 定义内容存贮
				HashMap contentMap = new HashMap();
				for (int i = 0; i < fields.length; i++) {
					// A line with more fields than titles puts its extra values under a null key,
					// because titleMap.get returns null for an unknown index.
					contentMap.put(this.titleMap.get(i), fields[i]);
				}
				BankUtil bankUtil = new BankUtil(contentMap);
				System.out.println("BIC:" + bankUtil.bic);
				this.contentList.add(bankUtil);
				if (this.maxNameLength < bankUtil.bankName.length()) {
					this.maxNameLength = bankUtil.bankName.length();
				}
				// 计数器
				if (rowPerRead == this.maxRowPerRead) {
					break;
				}
				line = this.fileReader.readLine();// 继续读下一行
			}
		} catch (Exception e) {
			this.logger.error("代理行信息导入失败.", e);
			throw e;
		}
		if (this.contentList != null) {
			this.logger.info("分段读取结束");
		}
		return this.contentList;
	}
	
	
	/**
	 * 开始进行文件导入
	 * @throws Exception
	 */
	public void importBankFile() throws Exception {
		this.logger.info("开始执行代理行数据导入");
		JDBCUtil jdbcUtil = null;
		try {

			List<BankUtil> bankList = this.getBankFileContent();
			if (bankList != null) {
				// A JDBCUtil is only created when there is at least one data row, so an empty file
				// opens no database resources.
				jdbcUtil = new JDBCUtil();
			}
			while (bankList != null) {
				this.logger.info("开始将内存数据导入数据库");
				jdbcUtil.executeSqlQueryWithTransaction(bankList);
				this.logger.info("将内存数据导入数据库结束");
				// Reading the next chunk clears the list just written, so this call must come
				// after the insert.
				bankList = this.getBankFileContent();
			}
			this.fileReader.close();
			if (jdbcUtil != null) {
				jdbcUtil.close();
			}
		} catch (Exception e) {
			this.logger.info("代理行导入执行异常完毕", e);
			// The reader can still be null here if the file failed to open.
			if (this.fileReader != null) {
				this.fileReader.close();
			}
			if (jdbcUtil != null) {
				jdbcUtil.close();
			}
			throw e;
		}
		this.logger.info("代理行导入成功执行完毕");
	}
	
	
	/**
	 * 开始进行文件导入
	 * @throws Exception
	 */
	public void importBankFile(Connection connection) throws Exception {
		this.logger.info("开始执行代理行数据导入");
		JDBCUtil jdbcUtil = null;
		try {

			List<BankUtil> bankList = this.getBankFileContent();
			if (bankList != null) {
				// Unlike the no-argument overload, this writes through the connection the caller
				// passed in.
				jdbcUtil = new JDBCUtil(connection);
			}
			while (bankList != null) {
				this.logger.info("开始将内存数据导入数据库");
				jdbcUtil.executeSqlQueryWithTransaction(bankList);
				this.logger.info("将内存数据导入数据库结束");
				bankList = this.getBankFileContent();
			}
			this.fileReader.close();
			if (jdbcUtil != null) {
				jdbcUtil.close();
			}
		} catch (Exception e) {
			this.logger.info("代理行导入执行异常完毕", e);
			if (this.fileReader != null) {
				this.fileReader.close();
			}
			if (jdbcUtil != null) {
				jdbcUtil.close();
			}
			throw e;
		}
		this.logger.info("代理行导入成功执行完毕");
	}

	/**
	 * Returns true only when importBankFile(conn) finishes without an exception. A missing path or
	 * a directory prints a message and returns false.
	 */
	public static boolean startImport(String filePath,Connection conn) {
		
		boolean successed=false;
		try {
			File bankFile = new File(filePath);
			if (bankFile.exists()) {
				if (bankFile.isFile()) {
					BankImporter bankImporter = new BankImporter(bankFile);
					try {
						bankImporter.importBankFile(conn);
						successed=true;
					} catch (Exception e) {
						successed=false;
						System.out.println("导入失败");

						e.printStackTrace();
					}

				} else {
					System.out.println("不是合法文件");
				}
			} else {
				System.out.println("代理行文件不存在");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("导入结果:"+successed);
		return successed;
	}
	
	
	public static Boolean ImpbnkInfo(Connection conn,String _filePath){
		System.out.println("进来了");
		try {
			System.out.println("测试");
			// getMetaData is called here only to print the URL; a null connection or a metadata
			// failure lands in the catch and returns false.
			System.out.println("connection:"+conn.getMetaData().getURL());
			return BankImporter.startImport(_filePath,conn);
		} catch (Exception e1) {
			return false;
		}
		
	}
	
			 
	
	/**
	 * Uses the no-argument JDBCUtil constructor and exits with status 1 on any exception.
	 */
	public static void main(String[] args) throws Exception {
		try {
			System.out.println("请输入要导入的代理行文件路径:");
			Scanner in = new Scanner(System.in);
			String bankFilePath = in.nextLine();
			File bankFile = new File(bankFilePath);
			if (bankFile.exists()) {
				if (bankFile.isFile()) {
					BankImporter bankImporter = new BankImporter(bankFile);
					bankImporter.importBankFile();
				} else {
					System.out.println("不是合法文件");
				}
			} else {
				System.out.println("代理行文件不存在");
			}

		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}

	}

}
