/*
 * Downloads files that are announced by queue messages, then checks and uploads them. Each public
 * receiveMessage overload creates the shared MsgReceiver on first use, then loops: it reads a
 * message, logs and acknowledges it, and takes the sender code and file name from it. Names that
 * fail isPlainFileName are skipped. Other names are chosen by substring for
 * EFTPManager.eftpDownload, plus optional renaming, monitor notification, content checks and
 * upload through FileImp. The loop ends when no message arrives, and the method returns the file
 * name left from the last message, or null. All overloads are static synchronized, so they never
 * use the shared receiver at the same time.
 */
package cn.com.quavovik.psbc.service.eftp;

import cn.com.quavovik.psbc.client.imp.FileImp;
import cn.com.quavovik.psbc.service.mq.SendMessageToMonitorMQ;

import com.nantian.cpdsmessage.CpdsMsgException;
import com.nantian.cpdsmessage.MsgReceiver;
import com.nantian.cpdsmessage.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Message;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sss.common.model.ICallback;
import org.sss.util.ContainerUtils;

/**
 * 业务消息处理
 */
public class EFTPMessageReceive {

	protected final static Log log = LogFactory.getLog(EFTPMessageReceive.class);

	/**
	 * One receiver is shared by all three overloads. Whichever overload runs first creates it with
	 * fixed arguments, and the later calls reuse it.
	 */
	private static MsgReceiver mr = null;//消息接收
	//收到方法指令后，文件下载方法
	public synchronized static String receiveMessage(String path, String checkPath, ICallback callback, ICallback rspCallback){

		// flg is reset for each message and decides whether filnam survives that iteration.
		Boolean flg = false;
		String filnam = null;
		Map<String, String> map = new HashMap<String, String>();
		try {
			log.debug("receive message using eftp");
			if(mr == null){
				mr = new MsgReceiver("server","dest1");
			}
			// Drains messages until receiveMessage yields null, so only the last message's file
			// name reaches the caller.
			while (true) {
				Message recvmsg = null;
				recvmsg = mr.receiveMessage();
				if (recvmsg == null) {
					log.info("未接收到消息通知.");
					return filnam;
				}else {
					log.info("接收到消息通知.");

					map = Util.resolveMessage(recvmsg);
					for(String key : map.keySet()){
						log.info("key:" + key +",value:" + map.get(key));
					}
					// The acknowledgement comes before any download, rename, check or upload, so
					// the result of those steps has no effect on it.
					Util.acknowledge(recvmsg);
					flg = false;

					//交易开始时间
					Date begdat = new Date();
					//发送方代码
					String sendCode = map.get("Send_sys_code").toString();

					// 得到文件名
					filnam = map.get("File_name").toString();
					log.info("文件名:" + filnam);
					// Rejecting separators, NUL, "." and ".." keeps path.concat(filnam) and new
					// File(checkPath, filnam) inside the given directories.
					if (!isPlainFileName(filnam)) {
						log.info("文件名格式不符:" + filnam);
						filnam = null;
						continue;
					}
					// MASTER names are cut at fixed positions: type from characters 19 to 22, an
					// yyyyMMdd date from 29 to 36, and a trimmed sequence from 47 to 48. The
					// target name is type + "07070" + a three-digit day of year + sequence; date
					// 20240301 gives 31+29+1 = 61, so "061". A name shorter than 49 characters
					// throws StringIndexOutOfBoundsException, which is not caught here.
					if (filnam.contains("MASTER")) {
						// 交易类型
						String typ = filnam.substring(19, 23);
						// 日期
						String dat = filnam.substring(29, 37);
						// 转换日期
						int num = orderDate(dat);
						// 序号
						String seq = filnam.substring(47, 49).trim();
						// 目标文件名
						String chgFileName = typ + "07070" + String.format("%03d", num) + seq;
						flg = EFTPManager.eftpDownload(sendCode, path, filnam);
						if(flg){
							log.info("文件另存为：" + path.concat(filnam));
							//重命名
							File file = new File(path.concat(filnam));  
							// The upload below uses the renamed path, not the downloaded name.
							file.renameTo(new File(path.concat(chgFileName)));
							//上传到文件服务器
							String fullpath = ContainerUtils.catPath(path, chgFileName);
							FileImp fsupload = new FileImp();
							boolean flg1 = fsupload.fsUpload(fullpath);
							if(flg1){
								log.info("uploadToFileServerSuccess.");
							}
							else log.info("uploadToFileServerFailure.");
						}
						// The value reported for a MASTER file joins the target name and the
						// original name. It is kept only if the download succeeded.
						filnam = chgFileName + filnam;
					}
					else if (filnam.contains("CIPSO")) {
						// CIPSO files go into path, not checkPath. After the download they are
						// reported to the monitor queue, checked with the main callback, and
						// uploaded.
						flg = EFTPManager.eftpDownload(sendCode, path, filnam);
						if(flg){
							Date enddat = new Date();
					        // enddat is taken after the download, so the monitor record covers the
					        // time from receipt of the message to the finished download.
					        SendMessageToMonitorMQ.invokeSendFile(begdat, enddat,"CIPSLJZO", "接收", "99350000000", "true", filnam, path);//BatchName, TrxType, SrcAgent, Flag, FileNme, Msg
					        //校验处理文件
							checkFileAndHandleCIPSO(path, filnam, callback);
							//上传到文件服务器
							String fullpath = ContainerUtils.catPath(path, filnam);
							FileImp fsupload = new FileImp();
							boolean flg1 = fsupload.fsUpload(fullpath);
							if(flg1){
								log.info("uploadToFileServerSuccess.");
							}
							else log.info("uploadToFileServerFailure.");
						}
					}
					else {
						// All other names are downloaded into checkPath. Only names containing MIO
						// or MOI are checked, but every successful download is uploaded.
						flg = EFTPManager.eftpDownload(sendCode, checkPath, filnam);
						if(flg){
							// MIO is tested first, so a name that contains both MIO and MOI goes
							// to the MIO check with the main callback.
							if (filnam.contains("MIO")) {
								Date enddat = new Date();
						        SendMessageToMonitorMQ.invokeSendFile(begdat, enddat,"MIO", "接收", "99350000000", "true", filnam, checkPath);//BatchName, TrxType, SrcAgent, Flag, FileNme, Msg
						        //校验处理文件
								checkFileAndHandleMIO(checkPath, filnam, callback);
							}
							else if (filnam.contains("MOI")) {
								Date enddat = new Date();
						        SendMessageToMonitorMQ.invokeSendFile(begdat, enddat,"MOI", "接收", "99350000000", "true", filnam, checkPath);//BatchName, TrxType, SrcAgent, Flag, FileNme, Msg
						        //校验处理文件
								checkFileAndHandleMOI(checkPath, filnam, rspCallback);
							}
							//上传到文件服务器
							String fullpath = ContainerUtils.catPath(checkPath, filnam);
							FileImp fsupload = new FileImp();
							boolean flg1 = fsupload.fsUpload(fullpath);
							if(flg1){
								log.info("uploadToFileServerSuccess.");
							}
							else log.info("uploadToFileServerFailure.");
						}
					}
					// 如果拉取文件失败，文件名返回null
					if (!flg) {
						// A failed download clears the name, so a caller that gets null knows the
						// last file was not fetched.
						filnam = null;
					}
				}
			}

		} catch (CpdsMsgException e) {
			// A messaging error ends the loop, and the method falls through to return whatever
			// name the last message left.
			e.printStackTrace();
		}
		return filnam;
	}
	/**
	 * 文件校验
	 * @param checkPath
	 * @param filnam
	 * @param callback
	 */
	private static void checkFileAndHandleMIO(String checkPath, String filnam, ICallback callback) {
		
		// The whole file is read into memory. The header must be date|count, and each body line
		// must have exactly four fields, with fields 0, 2 and 3 not blank. The callback runs only
		// if every check passes; any failure logs and returns. An empty file (null header) or a
		// count that is not a number throws, and the catch below logs it. String.split drops
		// trailing empty fields, so a line ending in "|" has too few fields and fails the length
		// check.
		try {
			// readFileToString without a charset decodes with the platform default.
			String str = FileUtils.readFileToString(new File(checkPath, filnam));
			
			StringReader sr = new StringReader(str);  
	        BufferedReader bread = new BufferedReader(sr);  
	        
	        // 第一行为文件头
	        String head = bread.readLine();
	    	String[] heads = head.split("\\|");	    	
	    	if( heads == null || heads.length != 2){
	    		log.info("文件头格式不符");
	    		return ;
	    	}
	    	String accdat = heads[0];
	    	String body=null;//身体处理
	    	int number = 0;
	    	List<String[]> list = new ArrayList<String[]>();
	    	while((body=bread.readLine())!=null) {    		
	    		number++;
	    		String[] tempstr = body.split("\\|");
	    		if( tempstr.length != 4){
	    			log.info("文件体格式不符，请检查");
	    			return ;
	    		}
	    		// 核对会计日期不能为空
	    		if(tempstr[0] == null || "".equals(tempstr[0].trim())){
		    		log.info("第[" + number + "]条记录的会计日期为空");
		    		return ;
	    		}
	    		// 文件名不能为空
	    		if(tempstr[2] == null || "".equals(tempstr[2].trim())){
		    		log.info("第[" + number + "]条记录的文件名为空");
		    		return ;
	    		}
	    		// 核对状态不能为空
	    		if(tempstr[3] == null || "".equals(tempstr[3].trim())){
		    		log.info("第[" + number + "]条记录的核对状态为空");
		    		return ;
	    		}
	    		list.add(tempstr);
	    	}
	    	
	    	int len = list.size();
	    	// The header count must equal the number of body lines; header "20240301|2" needs
	    	// exactly two records.
	    	if(len != Integer.parseInt(heads[1])){
	    		log.info("文件头里的文件总数和文件体里的消息总数不一致");
	    		return ;
	    	}
        	// The whole record list is passed as the single element of the argument array.
        	callback.invoke(new Object[]{list});
		} catch (Exception e1) {
			log.error("万事达对账文件error:", e1);
		}
	}
	/**
	 * 文件校验
	 * @param checkPath
	 * @param filnam
	 * @param rspCallback
	 */
	private static void checkFileAndHandleMOI(String checkPath, String filnam, ICallback rspCallback) {
		
		// Same layout rules as the MIO check, but records have three fields. Field 0 trimmed must
		// equal the untrimmed header date, and the result goes to rspCallback.
		try {
			String str = FileUtils.readFileToString(new File(checkPath, filnam));
			
			StringReader sr = new StringReader(str);  
	        BufferedReader bread = new BufferedReader(sr);  
	        
	        // 第一行为文件头
	        String head = bread.readLine();
	    	String[] heads = head.split("\\|");	    	
	    	if( heads == null || heads.length != 2){
	    		log.info("文件头格式不符");
	    		return ;
	    	}
	    	String accdat = heads[0];
	    	String body=null;//身体处理
	    	int number = 0;
	    	List<String[]> list = new ArrayList<String[]>();
	    	while((body=bread.readLine())!=null) {    		
	    		number++;
	    		String[] tempstr = body.split("\\|");
	    		if( tempstr.length != 3){
	    			log.info("文件体格式不符，请检查");
	    			return ;
	    		}
	    		// 核对会计日期不能为空
	    		if(tempstr[0] == null || "".equals(tempstr[0].trim())){
		    		log.info("第[" + number + "]条记录的会计日期为空");
		    		return ;
	    		}
		    	if(!accdat.equals(tempstr[0].trim())){
		    		log.info("第[" + number + "]条记录的会计日期与文件头会计日期不符");
		    		return ;
		    	}
	    		// 文件名不能为空
	    		if(tempstr[2] == null || "".equals(tempstr[2].trim())){
		    		log.info("第[" + number + "]条记录的文件名为空");
		    		return ;
	    		}
	    		list.add(tempstr);
	    	}
	    	
	    	int len = list.size();
	    	if(len != Integer.parseInt(heads[1])){
	    		log.info("文件头里的文件总数和文件体里的消息总数不一致");
	    		return ;
	    	}
        	rspCallback.invoke(new Object[]{list});
		} catch (Exception e1) {
			log.error("万事达对账文件error:", e1);
		}
	}
	
	
	/**
	 * 文件校验
	 * @param checkPath
	 * @param filnam
	 * @param rspCallback
	 */
	private static void checkFileAndHandleCIPSO(String checkPath, String filnam, ICallback rspCallback) {
		
		// The header has three fields; header[0] is the accounting date and header[1] is the
		// record count. Each record needs 14 fields. Field 1 must match the header date, and
		// fields 3 and 4 must not be blank.
		try {
			String str = FileUtils.readFileToString(new File(checkPath, filnam));
			
			StringReader sr = new StringReader(str);  
	        BufferedReader bread = new BufferedReader(sr);  
	        
	        // 第一行为文件头
	        String head = bread.readLine();
	    	String[] heads = head.split("\\|");	    	
	    	if( heads == null || heads.length != 3){
	    		log.info("文件头格式不符");
	    		return ;
	    	}
	    	String accdat = heads[0];
	    	String body=null;//身体处理
	    	int number = 0;
	    	List<String[]> list = new ArrayList<String[]>();
	    	while((body=bread.readLine())!=null) {    		
	    		number++;
	    		String[] tempstr = body.split("\\|");
	    		if( tempstr.length != 14){
	    			log.info("文件体格式不符，请检查");
	    			return ;
	    		}
	    		// 核对会计日期不能为空
	    		if(tempstr[1] == null || "".equals(tempstr[1].trim())){
		    		log.info("第[" + number + "]条记录的会计日期为空");
		    		return ;
	    		}
		    	if(!accdat.equals(tempstr[1].trim())){
		    		log.info("第[" + number + "]条记录的会计日期与文件头会计日期不符");
		    		return ;
		    	}
	    		// 支付交易序号不能为空
	    		if(tempstr[3] == null || "".equals(tempstr[3].trim())){
		    		log.info("第[" + number + "]条记录的支付交易序号为空");
		    		return ;
	    		}
	    		// 业务类型不能为空
	    		if(tempstr[4] == null || "".equals(tempstr[4].trim())){
		    		log.info("第[" + number + "]条记录的业务类型为空");
		    		return ;
	    		}
	    		list.add(tempstr);
	    	}
	    	
	    	int len = list.size();
	    	if(len != Integer.parseInt(heads[1])){
	    		log.info("文件头里的文件总数和文件体里的消息总数不一致");
	    		return ;
	    	}
        	rspCallback.invoke(new Object[]{list});
		} catch (Exception e1) {
			log.error("对账文件error:", e1);
		}
	}
	/**
	 * Accepts only a single non-empty name component: no '/', '\\' or NUL, and neither "." nor
	 * "..".
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && name.length() > 0
				&& !".".equals(name) && !"..".equals(name)
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& name.indexOf('\0') < 0;
	}
	/**
	 * Turns yyyyMMdd into day of year by adding the lengths of the months before month, then
	 * adding day. For example, 20241231 gives 335 + 31 = 366. Day and month are not range-checked;
	 * only the parsing can throw.
	 */
	private static int orderDate(String dat) {
		int year = Integer.parseInt(dat.substring(0, 4));
		int month = Integer.parseInt(dat.substring(4, 6));
		int day = Integer.parseInt(dat.substring(6, 8));
		log.info(year+","+month+","+day);
		int cou = 1;// month为1的时候
		int dateSum = 0;// 天数
		/**
		 * 当为0是为平年，1为闰年
		 */
		int isSleepYear = 0;
		while (cou < month) {
			switch (cou) {
			case 1:
				dateSum += 31;
				break;
			case 3:
				dateSum += 31;
				break;
			case 5:
				dateSum += 31;
				break;
			case 7:
				dateSum += 31;
				break;
			case 8:
				dateSum += 31;
				break;
			case 10:
				dateSum += 31;
				break;
			case 12:
				dateSum += 31;
				break;
			case 4:
				dateSum += 30;
				break;
			case 6:
				dateSum += 30;
				break;
			case 9:
				dateSum += 30;
				break;
			case 11:
				dateSum += 30;
				break;
			case 2:
				// The non-short-circuit & binds tighter than |, so this is (divisible by 4 and not
				// by 100) or divisible by 400: 1900 gives 0 and 2000 gives 1.
				isSleepYear = (year % 4 == 0 & year % 100 != 0
						| year % 400 == 0) ? 1 : 0;
				if (isSleepYear == 1) {// 闰年29天
					dateSum += 29;
				} else {
					dateSum += 28;
				}
				break;
			}

			cou++;
		}
		dateSum += day;
		return dateSum;
	}
	
	//cips的文件接收
	public synchronized static String receiveMessage(String path, ICallback callback){

		// The CIPS-only variant fetches only CIPSO names, into path, and sends no monitor notice.
		// Any other name leaves flg false and is reported as null.
		Boolean flg = false;
		String filnam = null;
		Map<String, String> map = new HashMap<String, String>();
		try {
			log.debug("receive message using eftp-cips");
			if(mr == null){
				mr = new MsgReceiver("server","dest1");
			}
			while (true) {
				Message recvmsg = null;
				recvmsg = mr.receiveMessage();
				if (recvmsg == null) {
					log.info("未接收到消息通知.");
					return filnam;
				}else {
					log.info("接收到消息通知-cips.");

					map = Util.resolveMessage(recvmsg);
					for(String key : map.keySet()){
						log.info("key:" + key +",value:" + map.get(key));
					}
					Util.acknowledge(recvmsg);
					flg = false;
					//发送方代码
					String sendCode = map.get("Send_sys_code").toString();

					// 得到文件名
					filnam = map.get("File_name").toString();
					log.info("文件名:" + filnam);
					if (!isPlainFileName(filnam)) {
						log.info("文件名格式不符:" + filnam);
						filnam = null;
						continue;
					}
					if (filnam.contains("CIPSO")) {
						// Unlike the first overload, this one uploads before it checks the
						// contents, so the file reaches the file server even if the check rejects
						// it.
						flg = EFTPManager.eftpDownload(sendCode, path, filnam);
						if(flg){
							//上传到文件服务器
							String fullpath = ContainerUtils.catPath(path, filnam);
							FileImp fsupload = new FileImp();
							boolean flg1 = fsupload.fsUpload(fullpath);
							if(flg1){
								log.info("uploadToFileServerSuccess.");
							}
							else log.info("uploadToFileServerFailure.");
							//对账文件校验处理
							checkFileAndHandleCIPSO(path, filnam, callback);
						}
					}
					// 如果拉取文件失败，文件名返回null
					if (!flg) {
						filnam = null;
					}
				}
			}

		} catch (CpdsMsgException e) {
			e.printStackTrace();
		}
		return filnam;
	}

	public synchronized static String receiveMessage(String path){

		Boolean flg = false;
		String filnam = null;
		Map<String, String> map = new HashMap<String, String>();
		try {
			log.debug("receive message using eftp [JGFile]");
			if(mr == null){
				mr = new MsgReceiver("server","dest1");
			}
			while (true) {
				Message recvmsg = null;
				recvmsg = mr.receiveMessage();
				if (recvmsg == null) {
					log.info("未接收到消息通知.");
					return filnam;
				}else {
					log.info("接收到消息通知.");

					map = Util.resolveMessage(recvmsg);
					for(String key : map.keySet()){
						log.info("key:" + key +",value:" + map.get(key));
					}
					Util.acknowledge(recvmsg);
					flg = false;
					//发送方代码
					String sendCode = map.get("Send_sys_code").toString();

					// 得到文件名
					filnam = map.get("File_name").toString();
					log.info("文件名:" + filnam);
					if (!isPlainFileName(filnam)) {
						log.info("文件名格式不符:" + filnam);
						filnam = null;
						continue;
					}
					// Only JGQL or JGXZ names are downloaded. Every other name keeps flg false and
					// is dropped below.
					if (filnam.contains("JGQL") || filnam.contains("JGXZ")) {
						flg = EFTPManager.eftpDownload(sendCode, path, filnam);
					}
					// 如果拉取文件失败，文件名返回null
					if (!flg) {
						filnam = null;
						// continue skips the upload, so only files that were downloaded are sent
						// to the file server.
						continue;
					}
					//上传到文件服务器
					String fullpath = ContainerUtils.catPath(path, filnam);
					FileImp fsupload = new FileImp();
					boolean flg1 = fsupload.fsUpload(fullpath);
					if(flg1){
						log.info("uploadToFileServerSuccess.");
					}
					else log.info("uploadToFileServerFailure.");
				}
			}

		} catch (CpdsMsgException e) {
			e.printStackTrace();
		}
		return filnam;
	}

}
