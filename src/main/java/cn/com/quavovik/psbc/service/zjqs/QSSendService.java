/*
 * Builds the batch accounting and batch reconciliation file names from the account date and a
 * number from QSReceiveServiceHandler.getAccountNumber, then passes the work to
 * QSSendServiceHandler. For reconciliation, the incoming rows are first compared with local
 * results, and mismatched rows are collected for the file. The main method maps a command-line
 * code to a PCODE. It then sends that code as a JSON request with a six-digit length header to a
 * socket on the local host at ServicePortManager.Zjqs_Receive_Port.
 */
package cn.com.quavovik.psbc.service.zjqs;

import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.zjqs.handle.QSReceiveServiceHandler;
import cn.com.quavovik.psbc.service.zjqs.handle.QSSendServiceHandler;
import cn.com.quavovik.psbc.util.ConstUtil;

import com.google.gson.Gson;

import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QSSendService{
	static final Log log = LogFactory.getLog(QSSendService.class);
	public static void handlePCODE020748(List<List<Object>> list){
		//获取会计日期
		String accdat = ConstUtil.getAccountDate();
		if("".equals(accdat)){
			log.error("获取会计日期失败");
			return;
		}
		log.debug("会计日期:"+accdat);
		//获取批量记账保存路径
		String batchAccountFilePath = ConstUtil.BATCH_ACCOUNT_FILE_PATH;
		if("".equals(batchAccountFilePath)){
			log.error("获取批量记账保存路径失败");
			return;
		}
		log.debug("批量记账保存路径:"+batchAccountFilePath);
		//批量记账文件名称
		String batchAccountFileName = ConstUtil.ZJQS_SYSTEM_CODE+"PGJ"+accdat+QSReceiveServiceHandler.getAccountNumber("pljs")+"_i";
		log.debug("批量记账文件名称为:"+batchAccountFileName);

		QSSendServiceHandler handler = new QSSendServiceHandler();
		//生成批量记账文件并发送
		handler.sendAccountDataFile(list,accdat,batchAccountFilePath,batchAccountFileName);
		
	}
	
	//获取hb记录流水号
	public static String getHBNumber(){
		return QSReceiveServiceHandler.getAccountNumber("hb");
	}
	
	public static boolean handleCheckFile(List<String[]> list,List<Map<String, String>> resultlist){
		boolean flag = false;
		//获取会计日期前一天
		String accdat = ConstUtil.getBeforeAccountDate();
		if(ConstUtil.isEmpty(accdat)){
			log.error("获取会计日期失败");
			return false;
		}
		log.debug("会计日期:"+accdat);
		//获取批量对账保存路径
		String batchCheckFilePath = ConstUtil.BATCH_CHECK_ACCOUNT_FILE_PATH;
		if("".equals(batchCheckFilePath)){
			log.error("获取批量对账保存路径失败");
			return false;
		}
		log.debug("批量对账保存路径:"+batchCheckFilePath);
		//批量对账文件名称
		String batchCheckFileName = ConstUtil.ZJQS_SYSTEM_CODE+"PGZ"+accdat+QSReceiveServiceHandler.getAccountNumber("pldz")+"_i";
		log.debug("批量对账文件名称为:"+batchCheckFileName);

		QSSendServiceHandler handler = new QSSendServiceHandler();
		//比对差异后生成对账文件
		List<String[]> differlist = getDiffAccountFile(list,resultlist);
		flag = handler.dealCheck(list,differlist ,accdat,batchCheckFilePath,batchCheckFileName);
		return flag;
	}
	
	
	/**
	 * Row columns read here are 26 for the sequence number, 27 for currency, 28 for amount, 29 for
	 * value date and 30 for the trade flag; column 31 receives the local status and column 32 the
	 * difference code.
	 */
	public static List<String[]> getDiffAccountFile(List<String[]> list,List<Map<String, String>> resultlist){
		String ownseqno = null;//本地流水号
		String ownamount = null;//本地金额
		String owncurrency = null;//本地币种
		String ownvaldat = null;//本地起息日
		String sta = null;//本地状态
		
		List<String[]> diffList = new ArrayList<String[]>();
		for(int i=0;i<list.size();i++){
			int k = 0;
			boolean flag = false;
			String seqno = list.get(i)[26].trim();
			// Both amounts are formatted with %17.2f so that, for example, "100" and "100.00" both
			// become "100.00" right-aligned in 17 characters and compare equal; a non-numeric
			// amount throws NumberFormatException.
			String amount = String.format("%17.2f", Double.parseDouble(list.get(i)[28].trim()));
			String currency = list.get(i)[27].trim();
			String valdat = list.get(i)[29].trim();
			String tradeflag = list.get(i)[30].trim();
			
			if(resultlist.size()!=0){
				for(int j=0;j<resultlist.size();j++){
					ownseqno = resultlist.get(j).get("seqno").trim();
					ownamount = String.format("%17.2f", Double.parseDouble(resultlist.get(j).get("amount").trim()));
					owncurrency = resultlist.get(j).get("currency").trim(); 
					ownvaldat = resultlist.get(j).get("valdat").trim();
					sta = resultlist.get(j).get("sta").trim();
					if(seqno.equals(ownseqno)){
						list.get(i)[31] = sta;
						// When several fields differ, each check overwrites column 32, so the last
						// mismatch wins: a wrong amount and a wrong value date leave "03".
						if(!amount.equals(ownamount)){
							log.info("流水号为[ "+seqno+" ]金额不一致");
							list.get(i)[32] = "01";
							System.out.println("own:"+ownamount);
							list.get(i)[28] = ownamount;
							flag = true;
						}
						if(!currency.equals(owncurrency)){
							log.info("流水号为[ "+seqno+" ]币种不一致");
							list.get(i)[32] = "02";
							list.get(i)[27] = owncurrency;
							flag = true;
						}
						if(!valdat.equals(ownvaldat)){
							log.info("流水号为[ "+seqno+" ]起息日不一致");
							list.get(i)[32] = "03";
							list.get(i)[29] = ownvaldat;
							flag = true;
						}
						if(flag){
							diffList.add(list.get(i));
							flag = false;
						}else{
							// The fields match here, so the statuses decide the outcome: a
							// non-null code marks a status difference and the local currency,
							// amount and date replace the row's values.
							if(getDifferType(tradeflag,sta)!=null){
								list.get(i)[32] = getDifferType(tradeflag,sta);
								//本地数据替换张家港报文
								list.get(i)[27] = owncurrency;
								list.get(i)[28] = ownamount;
								list.get(i)[29] = ownvaldat;
								diffList.add(list.get(i));
								log.info("流水号为[ "+seqno+" ]报文不一致类型码为[ "+getDifferType(tradeflag,sta)+" ]");
							}else{
								log.info("流水号为[ "+seqno+" ]报文成功匹配");
							}
						}
					}else{
						// k counts local rows whose sequence number differs; only when it reaches
						// the list size (no row matched) is the incoming row reported as missing
						// with status "3". If a sequence number appears twice locally, the row is
						// compared once per match and can be added more than once.
						k++;
						if(k==resultlist.size()){
							log.info("流水号为[ "+seqno+" ]不存在");
							list.get(i)[31] = "3";
							list.get(i)[32] = getDifferType(tradeflag,"3");
							diffList.add(list.get(i));
							k=0;
						}
					}
				}
			}else{
				// With no local results, every incoming row is treated as missing.
				list.get(i)[31] = "3";
				list.get(i)[32] = getDifferType(tradeflag,"3");
				diffList.add(list.get(i));
				log.info("流水号为[ "+seqno+" ]不存在");
			}
		}
		return diffList;
	}
	
	/**
	 * The tens digit is the incoming status plus one and the units digit the local status plus
	 * one; for example, incoming "2" with local "3" gives "34". Incoming "0" with local "0" gives
	 * null, as does any status outside 0–3 or 0–2 for the incoming side.
	 */
	private static String getDifferType(String zqsta,String ownsta){
		String msg = null;
		if("0".equals(zqsta.trim())){
			if("1".equals(ownsta.trim())){
				msg = "12";
			}else if("2".equals(ownsta.trim())){
				msg = "13";
			}else if("3".equals(ownsta.trim())){
				msg = "14";
			}
		}else if("1".equals(zqsta.trim())){
			if("0".equals(ownsta.trim())){
				msg = "21";
			}else if("1".equals(ownsta.trim())){
				msg = "22";
			}else if("2".equals(ownsta.trim())){
				msg = "23";
			}else if("3".equals(ownsta.trim())){
				msg = "24";
			}
		}else if("2".equals(zqsta.trim())){
			if("0".equals(ownsta.trim())){
				msg = "31";
			}else if("1".equals(ownsta.trim())){
				msg = "32";
			}else if("2".equals(ownsta.trim())){
				msg = "33";
			}else if("3".equals(ownsta.trim())){
				msg = "34";
			}
		}
		return msg;
	}
	
	public static void handlePCODE020765(){
		//获取会计日期
		String accdat = ConstUtil.getAccountDate();
		if("".equals(accdat)){
			log.error("获取会计日期失败");
			return;
		}
		log.debug("会计日期:"+accdat);
		
		QSSendServiceHandler handler = new QSSendServiceHandler();
		//核对请求
		handler.dealPCODE020765(accdat);
		
	}
	
	/**
	 * args[0] chooses the PCODE, and "999999" also needs args[1] to args[3]; if these are missing,
	 * the exception is caught and logged below.
	 */
	public static void main(String[] args) throws Exception{
		try {
			if(args.length < 1)
			{
				log.error("调用参数不足");
				return;
			}
			String pCode = args[0];
			if("020748".equals(pCode)){
				//发送批量记账请求
				request("000000");
			}else if("020765".equals(pCode)){
				//发送批量对账请求
				request("000001");
			}else if("020780".equals(pCode)){
				//发送日终处理请求
				request("000002");
			}else if("999999".equals(pCode)){
				//发送带会计日期、文件路径和文件名的请求
				request("999999",args[1],args[2],args[3]);
			}else{
				log.error("无法识别的交易代码");
			}
		} catch (Exception e) {
			log.error("QSSendService 处理异常,",e);
		}
        
    }
	private static byte[] mapToBytes(Map msgMap)
	{
		// String.getBytes() here encodes with the platform default charset.
		return new Gson().toJson(msgMap).getBytes();
	}
	//发送请求，报文前带6位定长的长度头
	public static void request(String pcode) throws Exception
	{
		Socket socket = new Socket(
                InetAddress.getLocalHost(),
                ServicePortManager.Zjqs_Receive_Port);
        LinkedHashMap<String, Object> msgMap = new LinkedHashMap<String, Object>();
        log.info("请求的PCODE为:"+pcode+".......");
        
        msgMap.put("PCODE", pcode);
		byte[] msgbuf = mapToBytes(msgMap);
		try {
			// The header counts its own six digits: {"PCODE":"000000"} is 18 bytes, so "000024" is
			// written first.
			IOUtils.write(String.format("%06d", (msgbuf.length + 6)), socket.getOutputStream());
			IOUtils.write(msgbuf, socket.getOutputStream());
		} finally {
			// The socket is closed right after writing; no reply is read.
			IOUtils.closeQuietly(socket);
		}
	}

	public static void request(String pcode,String accdat,String filePath,String fileName) throws Exception
	{
		Socket socket = new Socket(
                InetAddress.getLocalHost(),
                ServicePortManager.Zjqs_Receive_Port);
        LinkedHashMap<String, Object> msgMap = new LinkedHashMap<String, Object>();
        log.info("请求的PCODE为:"+pcode+".......");
        
        msgMap.put("PCODE", pcode);
        // LinkedHashMap keeps the JSON keys in the order PCODE, ACCDAT, FILPTH, FILNAM.
        msgMap.put("ACCDAT", accdat);
        msgMap.put("FILPTH", filePath);
        msgMap.put("FILNAM", fileName);
		byte[] msgbuf = mapToBytes(msgMap);
		try {
			IOUtils.write(String.format("%06d", (msgbuf.length + 6)), socket.getOutputStream());
			IOUtils.write(msgbuf, socket.getOutputStream());
		} finally {
			IOUtils.closeQuietly(socket);
		}
	}
}
