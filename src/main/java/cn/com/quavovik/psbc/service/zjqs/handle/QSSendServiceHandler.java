package cn.com.quavovik.psbc.service.zjqs.handle;

import cn.com.quavovik.psbc.service.coin.FML32FieldTable;
import cn.com.quavovik.psbc.client.imp.FileImp;
import cn.com.quavovik.psbc.service.cluster.ClusterConfig;
import cn.com.quavovik.psbc.service.mq.SendMessageToMonitorMQ;
import cn.com.quavovik.psbc.service.zjqs.AckThread;
import cn.com.quavovik.psbc.util.ConstUtil;

import com.quavovik.eibs.interfaceWork.texudo.Fml32Convertor;
import com.quavovik.swift.MessageReader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;
import org.sss.util.ContainerUtils;

import weblogic.wtc.gwt.TuxedoConnection;
import weblogic.wtc.gwt.TuxedoConnectionFactory;
import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TypedFML32;

/**
 * Connection and timestamp state is static, so every instance and every static method shares one
 * TuxedoConnection and one pair of localdate and localtime values; uploadFile and genMac are not
 * declared here and come from AbsQSServiceHandler.
 */
public class QSSendServiceHandler extends AbsQSServiceHandler{

	/**
	 * Factory looked up by its JNDI name in initWTC; only used to obtain tc.
	 */
	private static TuxedoConnectionFactory tcf = null;
	
	/**
	 * Shared connection used by send. Most request methods end with tpterm, which terminates it,
	 * so the next initWTC sees isTerminated() and obtains a new one.
	 */
	private static TuxedoConnection tc = null;
	
	/**
	 * Reused for both patterns; initWTC reassigns it twice on each call and leaves it set to the
	 * time pattern.
	 */
	private  static SimpleDateFormat sf = null;
	
	/**
	 * Eight-character yyyyMMdd date of the latest initWTC call; it goes into LOCALDATE and into
	 * the trace number of the 020780 requests.
	 */
	private static String localdate = null;
	
	/**
	 * Six-character HHmmss time of the latest initWTC call; besides LOCALTIME it ends SEQNO and
	 * SYS_TRACE_NO in the 020780 requests, so two such requests for the same accdat built in the
	 * same second get the same values.
	 */
	private static String localtime = null;
	
	private ICallback fetchSendCallback;
	
	protected ICallback updateCallback;
	
	public QSSendServiceHandler(){}
	
	public QSSendServiceHandler(ICallback fetchSendCallback, ICallback updateCallback){
		this.fetchSendCallback = fetchSendCallback;
		this.updateCallback = updateCallback;
	}
	
	/**
	 * Obtains a connection only when none exists or the previous one was terminated, and always
	 * refreshes localdate and localtime. Every exception is logged and swallowed. If the JNDI
	 * lookup throws, the date and time lines are skipped and the fields keep their previous
	 * values, which are null on the very first call. send then fails on the unusable connection
	 * and returns null.
	 */
	public static void initWTC() {
		try {
				if (tc == null || tc.isTerminated()) {
					Context ct = new InitialContext();
					tcf = (TuxedoConnectionFactory) ct.lookup("tuxedo.services.TuxedoConnection");
					tc = tcf.getTuxedoConnection();
					if (tc == null) {
						log.debug("TuxedoConnection is null");
					}else{
						log.debug("getTuxedoConnection successed");
					}
				}
			sf = new SimpleDateFormat("yyyyMMdd");
			localdate = sf.format(new Date());
			sf = new SimpleDateFormat("HHmmss");
			localtime = sf.format(new Date());
		} catch (Exception e) {
			log.error("error:", e);
		}
	}
	
	/**
	 * Thin wrapper over dealPL. It writes the batch file under the given path and name, uploads
	 * it, and sends notice 020748 once the upload succeeds.
	 */
	public Map<String,Object> sendAccountDataFile(List<List<Object>> dataList, String accdat 
			, String batchAccountFilePath, String batchAccountFileName) {
		return dealPL(dataList, accdat, batchAccountFilePath, batchAccountFileName);
	}
	
	
	/**
	 * Transaction 000100 goes to DCC_SYSSIGN, falling back to ZB_DCC_SYSSIGN. ReturnDesc is the
	 * text in field RESPINFO and may be null.
	 */
	public static Map<String,Object> dealPCDOENetTest(String accdat){
		// Stays null until a reply is read, so a failure before that point returns ReturnDesc
		// null.
		String responseInfo = null;
		Map<String,Object> map = new HashMap<String, Object>();
		initWTC();
		Reply reply = null;
		TypedFML32 fml32 = new TypedFML32();
		try {
			// PCODE selects the transaction. RESPCODE and RESPINFO go out empty, and the copies in
			// the reply buffer are the ones read afterwards.
			fml32.Fchg(FML32FieldTable.PCODE, 0, "000100");
			fml32.Fchg(FML32FieldTable.LOCALTIME, 0, localtime);
			fml32.Fchg(FML32FieldTable.LOCALDATE, 0, localdate);
			fml32.Fchg(FML32FieldTable.CLEARDATE, 0, accdat);
			fml32.Fchg(FML32FieldTable.SENDINST, 0, ConstUtil.OWN_SYSTEM_CODE);
			fml32.Fchg(FML32FieldTable.RESPCODE, 0, "");
			fml32.Fchg(FML32FieldTable.RESPINFO, 0, "");
			fml32.Fchg(FML32FieldTable.NETWORK_CODE, 0, "501");
			log.info("获取网络测试信息.....");
			log.info("before tpcall .......");
			TypedFML32 revfml = null;
			log.info("尝试连接DCC_SYSSIGN。。.");		
			// send returns null when tpcall throws. ContainerUtils.isEmpty decides whether this
			// reply is usable, and only when it is not is the backup service called with the same
			// request buffer.
			revfml = send("DCC_SYSSIGN", fml32);
			if(!ContainerUtils.isEmpty(revfml)){
				log.info("NetTest1 RESPONSE="+revfml.Fget(FML32FieldTable.RESPCODE, 0));
				log.info("SENDINST="+revfml.Fget(FML32FieldTable.SENDINST, 0));
				responseInfo = (String)revfml.Fget(FML32FieldTable.RESPINFO, 0);
			}else{
				log.info("DCC_SYSSIGN连接失败，尝试连接ZB_DCC_SYSSIGN。。.");
				revfml = send("ZB_DCC_SYSSIGN", fml32);
				// If the backup call also returns null, this Fget throws and the catch block
				// reports ReturnCode false with ReturnDesc still null.
				log.info("NetTest2 RESPONSE="+revfml.Fget(FML32FieldTable.RESPCODE, 0));
				responseInfo = (String)revfml.Fget(FML32FieldTable.RESPINFO, 0);
				}
			
			// Success means only an exact "000000" in field RESPCODE. A missing value counts as
			// failure.
			if("000000".equals(revfml.Fget(FML32FieldTable.RESPCODE, 0))){
				map.put("ReturnCode", true);
			}else{
				map.put("ReturnCode", false);
			}
			map.put("ReturnDesc", responseInfo);
			
			// Terminating here makes the next initWTC open a new connection. On the exception path
			// this line is skipped and the connection is not terminated.
			tc.tpterm();
		} catch (Exception e) {
			map.put("ReturnCode", false);
			map.put("ReturnDesc", responseInfo);
			log.error("网络测试error:", e);
		}

		return map;
	}
	
	/**
	 * Transaction 010410 with type in field NETWORK_CODE. The result follows the same rules as
	 * dealPCDOENetTest.
	 */
	public static Map<String,Object> dealPCDOE000000(String type, String accdat){
		String responseInfo = null;
		Map<String,Object> map = new HashMap<String, Object>();
		initWTC();
		Reply reply = null;
		TypedFML32 fml32 = new TypedFML32();
		try {
			// Same layout as the network test, plus fixed TRANBRANCH and OPRCODE values and one
			// extra field set by its raw numeric id instead of a FML32FieldTable constant. The
			// caller's type goes into NETWORK_CODE unchanged.
			fml32.Fchg(FML32FieldTable.PCODE, 0, "010410");
			fml32.Fchg(FML32FieldTable.LOCALTIME, 0, localtime);
			fml32.Fchg(FML32FieldTable.LOCALDATE, 0, localdate);
			fml32.Fchg(FML32FieldTable.CLEARDATE, 0, accdat);
			fml32.Fchg(FML32FieldTable.SENDINST, 0, ConstUtil.OWN_SYSTEM_CODE);
			fml32.Fchg(FML32FieldTable.RESPCODE, 0, "");
			fml32.Fchg(FML32FieldTable.TRANBRANCH, 0, "99999999");
			fml32.Fchg(FML32FieldTable.OPRCODE, 0, "ASD456");
			fml32.Fchg(FML32FieldTable.RESPINFO, 0, "");
			fml32.Fchg(167872211, 0, "1060000000000000");
			fml32.Fchg(FML32FieldTable.NETWORK_CODE, 0, type);
			log.info("获取签到签退信息.....");
			log.info("before tpcall .......");
			log.info("尝试连接DCC_SYSSIGN。。.");
			TypedFML32 revfml = null;
			revfml = send("DCC_SYSSIGN", fml32);
			if(!ContainerUtils.isEmpty(revfml)){
				log.info("RESPONSE1="+revfml.Fget(FML32FieldTable.RESPCODE, 0));
				log.info("RESPONSE1 INFO="+revfml.Fget(FML32FieldTable.RESPINFO, 0));
				responseInfo = (String)revfml.Fget(FML32FieldTable.RESPINFO, 0);
			}else{
				revfml = send("ZB_DCC_SYSSIGN", fml32);
				log.info("DCC_SYSSIGN连接失败，尝试连接ZB_DCC_SYSSIGN。。.");
				log.info("RESPONSE2="+revfml.Fget(FML32FieldTable.RESPCODE, 0));
				log.info("RESPONSE2 INFO="+revfml.Fget(FML32FieldTable.RESPINFO, 0));
				responseInfo = (String)revfml.Fget(FML32FieldTable.RESPINFO, 0);
			}
			
			if("000000".equals(revfml.Fget(FML32FieldTable.RESPCODE, 0))){
				map.put("ReturnCode", true);
			}else{
				map.put("ReturnCode", false);
			}
			map.put("ReturnDesc", responseInfo);
			tc.tpterm();
		} catch (Exception e) {
			map.put("ReturnCode", false);
			map.put("ReturnDesc", responseInfo);
			log.error("签到签退error:", e);
		}
		return map;
	}
	
	/**
	 * Transaction 010411 with an empty field KEYDATA. The result follows the same rules as
	 * dealPCDOENetTest.
	 */
	public static Map<String,Object> dealPCDOE010411(String accdat){
		String responseInfo = null;
		Map<String,Object> map = new HashMap<String, Object>();
		initWTC();
		Reply reply = null;
		TypedFML32 fml32 = new TypedFML32();
		try {
			// KEYDATA is not read back from the reply; only RESPCODE and RESPINFO reach the result
			// map.
			fml32.Fchg(FML32FieldTable.PCODE, 0, "010411");
			fml32.Fchg(FML32FieldTable.LOCALTIME, 0, localtime);
			fml32.Fchg(FML32FieldTable.LOCALDATE, 0, localdate);
			fml32.Fchg(FML32FieldTable.CLEARDATE, 0, accdat);
			fml32.Fchg(FML32FieldTable.SENDINST, 0, ConstUtil.OWN_SYSTEM_CODE);
			fml32.Fchg(FML32FieldTable.RESPCODE, 0, "");
			fml32.Fchg(FML32FieldTable.TRANBRANCH, 0, "99999999");
			fml32.Fchg(FML32FieldTable.OPRCODE, 0, "ASD456");
			fml32.Fchg(FML32FieldTable.RESPINFO, 0, "");
			fml32.Fchg(167872211, 0, "1060000000000000");
			fml32.Fchg(FML32FieldTable.KEYDATA, 0, "");
			log.info("获取申请密钥信息.....");
			log.info("before tpcall .......");
			TypedFML32 revfml = null;
			revfml = send("DCC_SYSSIGN", fml32);
			if(!ContainerUtils.isEmpty(revfml)){
				log.info("尝试连接DCC_SYSSIGN。。.");
				log.info("RESPONSE1="+revfml.Fget(FML32FieldTable.RESPCODE, 0));
				log.info("RESPONSE1 INFO="+revfml.Fget(FML32FieldTable.RESPINFO, 0));
				responseInfo = (String)revfml.Fget(FML32FieldTable.RESPINFO, 0);
			}else{
				revfml = send("ZB_DCC_SYSSIGN", fml32);
				log.info("DCC_SYSSIGN连接失败，尝试连接ZB_DCC_SYSSIGN。。.");
				log.info("RESPONSE2="+revfml.Fget(FML32FieldTable.RESPCODE, 0));
				log.info("RESPONSE2 INFO="+revfml.Fget(FML32FieldTable.RESPINFO, 0));
				responseInfo = (String)revfml.Fget(FML32FieldTable.RESPINFO, 0);
			}
			
			if("000000".equals(revfml.Fget(FML32FieldTable.RESPCODE, 0))){
				map.put("ReturnCode", true);
			}else{
				map.put("ReturnCode", false);
			}
			map.put("ReturnDesc", responseInfo);
			tc.tpterm();
		} catch (Exception e) {
			map.put("ReturnCode", false);
			map.put("ReturnDesc", responseInfo);
			log.error("申请密钥error:", e);
		}
		return map;
	}
	
	/**
	 * Reports a message status with transaction 020780. map must hold jsnpth (a JSON file with
	 * CURRENCY, TRANBRANCH, SEQNO and TX_AMOUNT), accdat, subtyp, ref20 and sta. It returns true
	 * only on RESPCODE "000000". A non-success reply or any exception starts an AckThread with the
	 * same map. The early returns for a null JSON map, an empty accdat or a null MAC return false
	 * without starting one.
	 */
	public static boolean dealPCODE020780(Map<String,String> map){
		
		boolean flag = false;
		initWTC();
		
		try {
			// Gson yields null for an empty file, and the next check handles that. A missing file
			// or a null jsnpth throws instead and goes to the catch block, which starts an
			// AckThread.
			Map<String, Object> ogm = new Gson().fromJson(FileUtils.readFileToString(new File(map.get("jsnpth"))),
			        new TypeToken<Map<String, Object>>() {
			        }.getType());
			if(ogm==null){
				log.error("没有该流水号");
				return false;
			}
			
			String[] encdata = new String[6]; 
			encdata[0] = "020780";
			
			encdata[1] = "0";
			
			String accdat = map.get("accdat");
			if(ConstUtil.isEmpty(accdat)){
				log.error("会计日期为空");
				return false;
			}
			
			// SEQNO is accdat, a fixed six-character part, and the six-digit localtime from the
			// initWTC call at the top of this method; with an eight-digit accdat it is 20
			// characters.
			String seqno = accdat + "993060" + localtime;
			encdata[2] = seqno;
			encdata[3] = accdat;
			encdata[4] = ConstUtil.OWN_SYSTEM_CODE;
			// A CURRENCY that is not a JSON string makes this cast throw ClassCastException,
			// handled by the catch block. An absent CURRENCY leaves the entry null.
			encdata[5] = (String) ogm.get("CURRENCY");
			// The MAC is computed over encdata in this order. The same six values are later placed
			// in fields PCODE, TRADEFLAG, SEQNO, CLEARDATE, SENDINST and CURRENCY. If
			// any of those fields gets a value different from its encdata entry, the MAC no longer
			// covers what is sent. A null result stops the request and returns false.
			byte[] encMacData = new AbsQSServiceHandler().genMac(encdata);
			if(encMacData == null){
				log.error("报文异步MAC生成失败");
				return false;
			}
			
			Reply reply = null;
			TypedFML32 fml32 = new TypedFML32();

			fml32.Fchg(FML32FieldTable.PCODE, 0, encdata[0]);
			fml32.Fchg(FML32FieldTable.CHNLNO, 0, "29");
			fml32.Fchg(FML32FieldTable.TRADEFLAG, 0, encdata[1]);
			fml32.Fchg(FML32FieldTable.SEQNO, 0, encdata[2]);
			log.info("seqno="+encdata[2]+"..............");
			fml32.Fchg(FML32FieldTable.LOCALTIME, 0, localtime);
			fml32.Fchg(FML32FieldTable.LOCALDATE, 0, localdate);
			fml32.Fchg(FML32FieldTable.CLEARDATE, 0, encdata[3]);
			fml32.Fchg(FML32FieldTable.SENDINST, 0, encdata[4]);
			fml32.Fchg(FML32FieldTable.RESPCODE, 0, "");
			fml32.Fchg(FML32FieldTable.TRANBRANCH, 0, "99999999");
			// OPRCODE gets the TRANBRANCH value from the JSON file, while TRANBRANCH itself is
			// sent as a fixed value.
			fml32.Fchg(FML32FieldTable.OPRCODE, 0, ogm.get("TRANBRANCH"));
			fml32.Fchg(FML32FieldTable.RESPINFO, 0, "");
			// The trace number joins OWN_SYSTEM_CODE, accdat, localdate, localtime and a trailing
			// "0". With an eight-digit accdat it is the system code followed by 8 + 8 + 6 + 1 = 23
			// characters.
			String systrance = ConstUtil.OWN_SYSTEM_CODE + accdat +  localdate + localtime + "0";
			fml32.Fchg(FML32FieldTable.SYS_TRACE_NO, 0,systrance);
			log.info("systrance="+systrance);
			fml32.Fchg(FML32FieldTable.ORGMSGTYPE, 0, map.get("subtyp"));
			fml32.Fchg(FML32FieldTable.ORGSEQNO, 0, ogm.get("SEQNO"));
			fml32.Fchg(FML32FieldTable.ORGAMOUNT, 0, ogm.get("TX_AMOUNT"));
			fml32.Fchg(FML32FieldTable.BIC_TX_NO, 0, map.get("ref20"));
			fml32.Fchg(FML32FieldTable.CURRENCY, 0, encdata[5]);
			fml32.Fchg(FML32FieldTable.PROC_STAT, 0, map.get("sta"));
			// The MAC bytes are put in as a String decoded with the platform default charset.
			fml32.Fchg(FML32FieldTable.MAC, 0, new String(encMacData));
			log.info("生成MAC信息："+new String(encMacData));
			
			log.info("获取发送报文状态信息.....");
			log.info("before tpcall .......");
			log.info("尝试连接EXHBSYS2BAL。。。");
			TypedFML32 revfml = null;
			revfml = send("EXHBSYS2BAL", fml32);
			if(!ContainerUtils.isEmpty(revfml)){
				log.info("RESPONSE1="+revfml.Fget(FML32FieldTable.RESPCODE, 0));
				log.info("RESPONSE1 INFO="+revfml.Fget(FML32FieldTable.RESPINFO, 0));
				log.info("SENDINST1="+revfml.Fget(FML32FieldTable.SENDINST, 0));
			}else{
				log.info("EXHBSYS2BAL连接失败，尝试连接ZB_EXHBSYS2BAL。。。");
				revfml = send("ZB_EXHBSYS2BAL", fml32);
				log.info("RESPONSE2="+revfml.Fget(FML32FieldTable.RESPCODE, 0));
				log.info("RESPONSE2 INFO="+revfml.Fget(FML32FieldTable.RESPINFO, 0));
				log.info("SENDINST2="+revfml.Fget(FML32FieldTable.SENDINST, 0));
			}
			
			// The AckThread runs on its own, and this method returns without waiting for it.
			if("000000".equals(revfml.Fget(FML32FieldTable.RESPCODE, 0))){
				flag = true;
				log.info("发送异步报文状态成功");
			}else{
				AckThread ackthread = new AckThread(map);
				ackthread.start();
				log.info("发送异步报文状态失败");
			}
			tc.tpterm();
		} catch (Exception e) {
			AckThread ackthread = new AckThread(map);
			ackthread.start();
			log.error("发送异步报文状态error：", e);
		}
		return flag;
	}
	
	/**
	 * Builds the same 020780 request and MAC as dealPCODE020780 from the same map keys. A failed
	 * reply or an exception is only logged and yields false; no AckThread is started and the MAC
	 * is not logged.
	 */
	public static boolean dealTryPCODE020780(Map<String,String> map){
		
		boolean flag = false;
		initWTC();
		
		try {
			Map<String, Object> ogm = new Gson().fromJson(FileUtils.readFileToString(new File(map.get("jsnpth"))),
			        new TypeToken<Map<String, Object>>() {
			        }.getType());
			if(ogm==null){
				log.error("没有该流水号");
				return false;
			}
			
			String[] encdata = new String[6]; 
			encdata[0] = "020780";
			
			encdata[1] = "0";
			
			String accdat = map.get("accdat");
			if(ConstUtil.isEmpty(accdat)){
				log.error("会计日期为空");
				return false;
			}
			
			// SEQNO and SYS_TRACE_NO use this call's localtime, so a repeat carries new values and
			// genMac is run again over them.
			String seqno = accdat + "993060" + localtime;
			encdata[2] = seqno;
			encdata[3] = accdat;
			encdata[4] = ConstUtil.OWN_SYSTEM_CODE;
			encdata[5] = (String) ogm.get("CURRENCY");
			byte[] encMacData = new AbsQSServiceHandler().genMac(encdata);
			if(encMacData == null){
				log.error("报文异步MAC生成失败");
				return false;
			}
			
			Reply reply = null;
			TypedFML32 fml32 = new TypedFML32();

			fml32.Fchg(FML32FieldTable.PCODE, 0, encdata[0]);
			fml32.Fchg(FML32FieldTable.CHNLNO, 0, "29");
			fml32.Fchg(FML32FieldTable.TRADEFLAG, 0, encdata[1]);
			fml32.Fchg(FML32FieldTable.SEQNO, 0, encdata[2]);
			log.info("seqno="+encdata[2]+"..............");
			fml32.Fchg(FML32FieldTable.LOCALTIME, 0, localtime);
			fml32.Fchg(FML32FieldTable.LOCALDATE, 0, localdate);
			fml32.Fchg(FML32FieldTable.CLEARDATE, 0, encdata[3]);
			fml32.Fchg(FML32FieldTable.SENDINST, 0, encdata[4]);
			fml32.Fchg(FML32FieldTable.RESPCODE, 0, "");
			fml32.Fchg(FML32FieldTable.TRANBRANCH, 0, "99999999");
			fml32.Fchg(FML32FieldTable.OPRCODE, 0, ogm.get("TRANBRANCH"));
			fml32.Fchg(FML32FieldTable.RESPINFO, 0, "");
			String systrance = ConstUtil.OWN_SYSTEM_CODE + accdat +  localdate + localtime + "0";
			fml32.Fchg(FML32FieldTable.SYS_TRACE_NO, 0,systrance);
			log.info("systrance="+systrance);
			fml32.Fchg(FML32FieldTable.ORGMSGTYPE, 0, map.get("subtyp"));
			fml32.Fchg(FML32FieldTable.ORGSEQNO, 0, ogm.get("SEQNO"));
			fml32.Fchg(FML32FieldTable.ORGAMOUNT, 0, ogm.get("TX_AMOUNT"));
			fml32.Fchg(FML32FieldTable.BIC_TX_NO, 0, map.get("ref20"));
			fml32.Fchg(FML32FieldTable.CURRENCY, 0, encdata[5]);
			fml32.Fchg(FML32FieldTable.PROC_STAT, 0, map.get("sta"));
			fml32.Fchg(FML32FieldTable.MAC, 0, new String(encMacData));
			log.info("获取发送报文状态信息.....");
			log.info("before tpcall .......");
			log.info("尝试连接EXHBSYS2BAL。。。");
			TypedFML32 revfml = null;
			revfml = send("EXHBSYS2BAL", fml32);
			if(!ContainerUtils.isEmpty(revfml)){
				log.info("RESPONSE1="+revfml.Fget(FML32FieldTable.RESPCODE, 0));
				log.info("RESPONSE1 INFO="+revfml.Fget(FML32FieldTable.RESPINFO, 0));
				log.info("SENDINST1="+revfml.Fget(FML32FieldTable.SENDINST, 0));
			}else{
				log.info("EXHBSYS2BAL连接失败，尝试连接ZB_EXHBSYS2BAL。。。");
				revfml = send("ZB_EXHBSYS2BAL", fml32);
				log.info("RESPONSE2="+revfml.Fget(FML32FieldTable.RESPCODE, 0));
				log.info("RESPONSE2 INFO="+revfml.Fget(FML32FieldTable.RESPINFO, 0));
				log.info("SENDINST2="+revfml.Fget(FML32FieldTable.SENDINST, 0));
			}
			
			if("000000".equals(revfml.Fget(FML32FieldTable.RESPCODE, 0))){
				flag = true;
				log.info("发送异步报文状态成功");
			}else{
				log.info("发送异步报文状态失败");
			}
			tc.tpterm();
		} catch (Exception e) {
			log.error("发送异步报文状态error：", e);
		}
		return flag;
	}
	
	/**
	 * Sends notice 020748 for a file that is already uploaded. The fields are the file name,
	 * accdat as both CLEARDATE and START_DATE, totnum as a decimal string and sumamt as a double.
	 * ReturnDesc is the reply's RESPINFO, or null if the exception came before it was read.
	 */
	public Map<String,Object> dealPCODE020748(String accdat, String filename, int totnum, BigDecimal sumamt){
		
		String msg = null;
		Map<String,Object> map = new HashMap<String, Object>();
		try {
			initWTC();
			Reply reply = null;
			TypedFML32 fml32 = new TypedFML32();

			fml32.Fchg(FML32FieldTable.PCODE, 0, "020748");
			fml32.Fchg(FML32FieldTable.LOCALTIME, 0, localtime);
			fml32.Fchg(FML32FieldTable.LOCALDATE, 0, localdate);
			fml32.Fchg(FML32FieldTable.CLEARDATE, 0, accdat);
			fml32.Fchg(FML32FieldTable.SENDINST, 0, ConstUtil.OWN_SYSTEM_CODE);
			fml32.Fchg(FML32FieldTable.RESPCODE, 0, "");
			fml32.Fchg(FML32FieldTable.TRANBRANCH, 0, "99999999");
			fml32.Fchg(FML32FieldTable.OPRCODE, 0, "ASD456");
			fml32.Fchg(FML32FieldTable.RESPINFO, 0, "");
			fml32.Fchg(FML32FieldTable.FILE_NAME, 0,filename);
			fml32.Fchg(FML32FieldTable.START_DATE, 0 ,accdat);
			fml32.Fchg(FML32FieldTable.ALL_RESULT_NUM, 0, String.valueOf(totnum));
			// SUM_AMT takes a double, so the BigDecimal is converted here. A null sumamt throws
			// and yields ReturnCode false.
			fml32.Fchg(FML32FieldTable.SUM_AMT, 0, sumamt.doubleValue());
			log.info("文件通知中的金额为:"+fml32.Fget(FML32FieldTable.SUM_AMT, 0));
			log.info("获取文件通知信息.....");
			log.info("before tpcall .......");
			log.info("尝试连接EXHBSYS2BAL。。。");
			TypedFML32 revfml = null;
			revfml = send("EXHBSYS2BAL", fml32);
			if(!ContainerUtils.isEmpty(revfml)){
				log.info("RESPONSE1="+revfml.Fget(FML32FieldTable.RESPCODE, 0));
				log.info("RESPONSE1 INFO="+revfml.Fget(FML32FieldTable.RESPINFO, 0));
				log.info("FILENAME1 IS:"+revfml.Fget(FML32FieldTable.FILE_NAME, 0));
				log.info("SENDINST1="+revfml.Fget(FML32FieldTable.SENDINST, 0));
			}else{
				log.info("EXHBSYS2BAL连接失败，尝试连接ZB_EXHBSYS2BAL。。。");
				revfml = send("ZB_EXHBSYS2BAL", fml32);
				log.info("RESPONSE2="+revfml.Fget(FML32FieldTable.RESPCODE, 0));
				log.info("RESPONSE2 INFO="+revfml.Fget(FML32FieldTable.RESPINFO, 0));
				log.info("FILENAME2 IS:"+revfml.Fget(FML32FieldTable.FILE_NAME, 0));
				log.info("SENDINST2="+revfml.Fget(FML32FieldTable.SENDINST, 0));
			}
			msg = (String)revfml.Fget(FML32FieldTable.RESPINFO, 0 );
			if("000000".equals(revfml.Fget(FML32FieldTable.RESPCODE, 0))){
				map.put("ReturnCode", true);
			}else{
				map.put("ReturnCode", false);
			}
			
			map.put("ReturnDesc", msg);
			
			tc.tpterm();
		} catch (Exception e) {
			map.put("ReturnCode", false);
			map.put("ReturnDesc", msg);
			log.error("发送批量结算文件通知error:", e);
		}
		return map;
	}
	/**
	 * Same request and result rules as dealPCODE020748 but with transaction 023358. It is static,
	 * so the static CIPS file methods can call it without an instance.
	 */
	public static Map<String,Object> dealDZFile(String accdat, String filename, int totnum, BigDecimal sumamt){
		
		String msg = null;
		Map<String,Object> map = new HashMap<String, Object>();
		try {
			initWTC();
			Reply reply = null;
			TypedFML32 fml32 = new TypedFML32();

			fml32.Fchg(FML32FieldTable.PCODE, 0, "023358");
			fml32.Fchg(FML32FieldTable.LOCALTIME, 0, localtime);
			fml32.Fchg(FML32FieldTable.LOCALDATE, 0, localdate);
			fml32.Fchg(FML32FieldTable.CLEARDATE, 0, accdat);
			fml32.Fchg(FML32FieldTable.SENDINST, 0, ConstUtil.OWN_SYSTEM_CODE);
			fml32.Fchg(FML32FieldTable.RESPCODE, 0, "");
			fml32.Fchg(FML32FieldTable.TRANBRANCH, 0, "99999999");
			fml32.Fchg(FML32FieldTable.OPRCODE, 0, "ASD456");
			fml32.Fchg(FML32FieldTable.RESPINFO, 0, "");
			fml32.Fchg(FML32FieldTable.FILE_NAME, 0,filename);
			fml32.Fchg(FML32FieldTable.START_DATE, 0 ,accdat);
			fml32.Fchg(FML32FieldTable.ALL_RESULT_NUM, 0, String.valueOf(totnum));
			fml32.Fchg(FML32FieldTable.SUM_AMT, 0, sumamt.doubleValue());
			log.info("文件通知中的金额为:"+fml32.Fget(FML32FieldTable.SUM_AMT, 0));
			log.info("获取文件通知信息.....");
			log.info("before tpcall .......");
			log.info("尝试连接EXHBSYS2BAL。。。");
			TypedFML32 revfml = null;
			revfml = send("EXHBSYS2BAL", fml32);
			if(!ContainerUtils.isEmpty(revfml)){
				log.info("RESPONSE="+revfml.Fget(FML32FieldTable.RESPCODE, 0));
				log.info("RESPONSE INFO="+revfml.Fget(FML32FieldTable.RESPINFO, 0));
				log.info("FILENAME IS:"+revfml.Fget(FML32FieldTable.FILE_NAME, 0));
				log.info("SENDINST="+revfml.Fget(FML32FieldTable.SENDINST, 0));
			}else{
				log.info("EXHBSYS2BAL连接失败，尝试连接ZB_EXHBSYS2BAL。。。");
				revfml = send("ZB_EXHBSYS2BAL", fml32);
				log.info("RESPONSE2="+revfml.Fget(FML32FieldTable.RESPCODE, 0));
				log.info("RESPONSE2 INFO="+revfml.Fget(FML32FieldTable.RESPINFO, 0));
				log.info("FILENAME2 IS:"+revfml.Fget(FML32FieldTable.FILE_NAME, 0));
				log.info("SENDINST2="+revfml.Fget(FML32FieldTable.SENDINST, 0));
			}
			msg = (String)revfml.Fget(FML32FieldTable.RESPINFO, 0 );
			if("000000".equals(revfml.Fget(FML32FieldTable.RESPCODE, 0))){
				map.put("ReturnCode", true);
			}else{
				map.put("ReturnCode", false);
			}
			
			map.put("ReturnDesc", msg);
			
			tc.tpterm();
		} catch (Exception e) {
			map.put("ReturnCode", false);
			map.put("ReturnDesc", msg);
			log.error("发送批量结算文件通知error:", e);
		}
		return map;
	}
	
	/**
	 * Transaction 023358 like dealDZFile but without SUM_AMT; only the file name, the dates and
	 * the count are sent.
	 */
	public static Map<String,Object> dealSxDZFile(String accdat, String filename, int totnum){
		
		String msg = null;
		Map<String,Object> map = new HashMap<String, Object>();
		try {
			initWTC();
			Reply reply = null;
			TypedFML32 fml32 = new TypedFML32();

			fml32.Fchg(FML32FieldTable.PCODE, 0, "023358");
			fml32.Fchg(FML32FieldTable.LOCALTIME, 0, localtime);
			fml32.Fchg(FML32FieldTable.LOCALDATE, 0, localdate);
			fml32.Fchg(FML32FieldTable.CLEARDATE, 0, accdat);
			fml32.Fchg(FML32FieldTable.SENDINST, 0, ConstUtil.OWN_SYSTEM_CODE);
			fml32.Fchg(FML32FieldTable.RESPCODE, 0, "");
			fml32.Fchg(FML32FieldTable.TRANBRANCH, 0, "99999999");
			fml32.Fchg(FML32FieldTable.OPRCODE, 0, "ASD456");
			fml32.Fchg(FML32FieldTable.RESPINFO, 0, "");
			fml32.Fchg(FML32FieldTable.FILE_NAME, 0,filename);
			fml32.Fchg(FML32FieldTable.START_DATE, 0 ,accdat);
			fml32.Fchg(FML32FieldTable.ALL_RESULT_NUM, 0, String.valueOf(totnum));
			log.info("文件通知的长度信息"+fml32.Fget(FML32FieldTable.ALL_RESULT_NUM, 0));
			log.info("获取文件通知信息.....");
			log.info("before tpcall .......");
			log.info("尝试连接EXHBSYS2BAL。。。");
			TypedFML32 revfml = null;
			revfml = send("EXHBSYS2BAL", fml32);
			if(!ContainerUtils.isEmpty(revfml)){
				log.info("RESPONSE="+revfml.Fget(FML32FieldTable.RESPCODE, 0));
				log.info("RESPONSE INFO="+revfml.Fget(FML32FieldTable.RESPINFO, 0));
				log.info("FILENAME IS:"+revfml.Fget(FML32FieldTable.FILE_NAME, 0));
				log.info("SENDINST="+revfml.Fget(FML32FieldTable.SENDINST, 0));
			}else{
				log.info("EXHBSYS2BAL连接失败，尝试连接ZB_EXHBSYS2BAL。。。");
				revfml = send("ZB_EXHBSYS2BAL", fml32);
				log.info("RESPONSE2="+revfml.Fget(FML32FieldTable.RESPCODE, 0));
				log.info("RESPONSE2 INFO="+revfml.Fget(FML32FieldTable.RESPINFO, 0));
				log.info("FILENAME2 IS:"+revfml.Fget(FML32FieldTable.FILE_NAME, 0));
				log.info("SENDINST2="+revfml.Fget(FML32FieldTable.SENDINST, 0));
			}
			msg = (String)revfml.Fget(FML32FieldTable.RESPINFO, 0 );
			if("000000".equals(revfml.Fget(FML32FieldTable.RESPCODE, 0))){
				map.put("ReturnCode", true);
			}else{
				map.put("ReturnCode", false);
			}
			
			map.put("ReturnDesc", msg);
			
			tc.tpterm();
		} catch (Exception e) {
			map.put("ReturnCode", false);
			map.put("ReturnDesc", msg);
			log.error("发送外汇资金上划下拨对账文件通知error:", e);
		}
		return map;
	}
	
	/**
	 * Form of dealPCODE020748 that returns nothing. It sends the same fields with the amount given
	 * as a double, only logs the reply, and logs and swallows any exception.
	 */
	public void sendPCODE020748(String accdat, String filename, int totnum, double sumamt){
		try {
			initWTC();
			Reply reply = null;

			TypedFML32 fml32 = new TypedFML32();

			fml32.Fchg(FML32FieldTable.PCODE, 0, "020748");
			fml32.Fchg(FML32FieldTable.LOCALTIME, 0, localtime);
			fml32.Fchg(FML32FieldTable.LOCALDATE, 0, localdate);
			fml32.Fchg(FML32FieldTable.CLEARDATE, 0, accdat);
			fml32.Fchg(FML32FieldTable.SENDINST, 0, ConstUtil.OWN_SYSTEM_CODE);
			fml32.Fchg(FML32FieldTable.RESPCODE, 0, "");
			fml32.Fchg(FML32FieldTable.TRANBRANCH, 0, "99999999");
			fml32.Fchg(FML32FieldTable.OPRCODE, 0, "ASD456");
			fml32.Fchg(FML32FieldTable.RESPINFO, 0, "");
			fml32.Fchg(FML32FieldTable.FILE_NAME, 0,filename);
			fml32.Fchg(FML32FieldTable.START_DATE, 0 ,accdat);
			fml32.Fchg(FML32FieldTable.ALL_RESULT_NUM, 0, String.valueOf(totnum));
			fml32.Fchg(FML32FieldTable.SUM_AMT, 0,(double)sumamt);

			log.info("获取文件通知信息.....");
			log.info("before tpcall .......");
			log.info("尝试连接EXHBSYS2BAL。。。");
			TypedFML32 revfml = null;
			revfml = send("EXHBSYS2BAL", fml32);
			if(!ContainerUtils.isEmpty(revfml)){
				log.info("RESPONSE="+revfml.Fget(FML32FieldTable.RESPCODE, 0));
				log.info("RESPONSE INFO="+revfml.Fget(FML32FieldTable.RESPINFO, 0));
				log.info("FILENAME IS:"+revfml.Fget(FML32FieldTable.FILE_NAME, 0));
				log.info("SENDINST="+revfml.Fget(FML32FieldTable.SENDINST, 0));
			}else{
				log.info("EXHBSYS2BAL连接失败，尝试连接ZB_EXHBSYS2BAL。。。");
				revfml = send("ZB_EXHBSYS2BAL", fml32);
				log.info("RESPONSE2="+revfml.Fget(FML32FieldTable.RESPCODE, 0));
				log.info("RESPONSE2 INFO="+revfml.Fget(FML32FieldTable.RESPINFO, 0));
				log.info("FILENAME2 IS:"+revfml.Fget(FML32FieldTable.FILE_NAME, 0));
				log.info("SENDINST2="+revfml.Fget(FML32FieldTable.SENDINST, 0));
			}
			tc.tpterm();
		} catch (Exception e) {
			log.error("发送批量结算文件通知error:", e);
		}
	}
	
	/**
	 * Writes the batch file and then sends notice 020748. The layout is a header "count|debit
	 * total|credit total", a newline, and one line per row. Only rows with exactly 12 elements are
	 * written. The header count and the totnum in the notice both use lst.size(), which also
	 * counts skipped rows. If an exception is thrown, the returned map has ReturnCode false.
	 */
	public Map<String,Object> dealPL(List<List<Object>> lst, String accdat, String filePath, String fileName) {
		
		Map<String,Object> map = new HashMap<String, Object>();
		// These defaults are returned for any exception thrown before the upload step, because the
		// catch block only logs and the method then returns this map.
		map.put("ReturnCode", false);
		map.put("ReturnDesc", "发送批量结算文件异常");
		try {
			StringWriter sw = new StringWriter();
			
			BufferedWriter bw = new BufferedWriter(sw);
			
			BigDecimal dtotamt = new BigDecimal("0");
			
			BigDecimal ctotamt = new BigDecimal("0");
			
			// This leading newline ends up between the header, inserted later at position 0, and
			// the first row. With an empty list there is no newline and the file holds the header
			// alone.
			if(lst.size()>0){
				bw.newLine();
			}
			
			for (List<Object> objLst : lst) {
				// Rows of any other length are skipped without a log entry.
				if(objLst.size()!=12)
					continue;
				// %08d needs an integral value such as Integer or Long. A Double or String throws
				// IllegalFormatConversionException, the file is abandoned and the default map
				// comes back. Example: 5 is written as 00000005.
				bw.write(String.format("%08d", objLst.get(0)));
				bw.write("|");
				bw.write(String.format("%-32s", objLst.get(1)));
				bw.write("|");
				// %3s right-aligns in three characters, but longer values are written whole, so
				// the columns have fixed widths only when the inputs fit.
				bw.write(String.format("%3s", objLst.get(2)));
				bw.write("|");
				// The cast requires a Double. new BigDecimal(double) keeps the exact binary value,
				// so 0.1 enters dtotamt as a value slightly above 0.1. %017.2f rounds only the
				// written text: 123.4 is written as 00000000000123.40.
				BigDecimal intger = new BigDecimal((Double) objLst.get(3));
				bw.write(String.format("%017.2f", intger));
				dtotamt = dtotamt.add(intger);
				log.info("dtotamt:"+dtotamt);
				bw.write("|");
				bw.write(String.format("%-8s", objLst.get(4)));
				bw.write("|");
				bw.write(String.format("%-8s", objLst.get(5)));
				bw.write("|");
				bw.write(String.format("%-32s", objLst.get(6)));
				bw.write("|");
				bw.write(String.format("%3s", objLst.get(7)));
				bw.write("|");
				// The credit amount at index 8 is handled like the debit at index 3 and summed
				// into ctotamt.
				BigDecimal ig = new BigDecimal((Double) objLst.get(8));
				bw.write(String.format("%017.2f", ig));
				ctotamt = ctotamt.add(ig);
				bw.write("|");
				bw.write(String.format("%-8s", objLst.get(9)));
				bw.write("|");
				bw.write(String.format("%8s", objLst.get(10)));
				bw.write("|");
				bw.write(String.format("%-20s", objLst.get(11)));
				bw.newLine();
			}
			
			bw.flush();
			
			sw.flush();
			
			StringBuffer plbuf = sw.getBuffer();
			
			StringBuilder hdbuf = new StringBuilder();
			
			// Example: two 12-element rows with debits 100.0 and 50.0 and credits 100.0 and 50.0
			// give the header 00000002|00000000000150.00|00000000000150.00.
			hdbuf.append(String.format("%08d", lst.size()));
			hdbuf.append("|");
			hdbuf.append(String.format("%017.2f", dtotamt));
			hdbuf.append("|");
			hdbuf.append(String.format("%017.2f", ctotamt));
			
			// header line goes in front of the detail lines
			plbuf.insert(0, hdbuf);
			
			File file = new File(filePath, fileName);
			
			FileOutputStream fos = new FileOutputStream(file);
			
			try {
				// The widths above count characters. getBytes encodes with the platform default
				// charset, so a multi-byte character adds bytes beyond those widths.
				fos.write(plbuf.toString().getBytes());
			} catch (IOException e) {
				// The stream is closed before rethrowing, and the outer catch then logs the error
				// and the default map is returned.
				IOUtils.closeQuietly(fos);
				throw e;
			}
			
			fos.close();
						
			log.info("文件路径："+file.getPath());
			
			FileImp fsupld = new FileImp();
			
			// The fsUpload result is only logged. Whether the notice is sent depends on uploadFile
			// alone.
			boolean flg = fsupld.fsUpload(file.getPath());
			
			if(flg){
				log.info("uploadToFileServerSuccess.");
			}else{
				log.info("uploadToFileServerFailure.");
			}
			// begdat is taken after fsUpload, so the monitor message times only the uploadFile
			// step.
			Date begdat = new Date();
			if(uploadFile(filePath, fileName, ConstUtil.ZJQS_SYSTEM_CODE)){
				
				Date enddat = new Date();
				SendMessageToMonitorMQ.invokeSendFile(begdat, enddat, "PGJI", "发送", ConstUtil.ZJQS_SYSTEM_CODE, "true", fileName, filePath);
				// The notice carries lst.size() and the sum of both column totals, 300.00 for the
				// header example above. The map from dealPCODE020748 replaces the defaults.
				map =	dealPCODE020748(accdat, fileName, lst.size(), dtotamt.add(ctotamt));
					
				return map;
			}else{
				Date enddat = new Date();
				SendMessageToMonitorMQ.invokeSendFile(begdat, enddat, "PGJI", "发送", ConstUtil.ZJQS_SYSTEM_CODE, "false", fileName, filePath);
				map.put("ReturnCode", false);
				map.put("ReturnDesc", "生成结算异常，请检查eftp服务相关配置!!!");
				return map;
			}			
			
		} catch (Exception e) {
			log.error("发送批量结算文件error:",e);
		}
		return map;
	}
	
	
	/**
	 * Gets the file lines from generateCipsDZFile, writes them under
	 * CIPS_BATCH_CHECK_ACCOUNT_FILE_PATH, uploads the file and on success sends 023358 through
	 * dealDZFile. callback receives a ReturnCode/ReturnDesc map on both upload outcomes, but not
	 * when the path is empty or an exception is thrown.
	 */
	public static void dealCipsDZFile(ICallback generateCipsDZFile, ICallback callback, String accdat){
				
		Map<String,Object> map = new HashMap<String, Object>();
		
		List<String> lst = (List<String>) generateCipsDZFile.invoke(new Object[0]);
		String filePath = ConstUtil.CIPS_BATCH_CHECK_ACCOUNT_FILE_PATH;
		
		if("".equals(filePath)){
			log.error("获取批量对账保存路径失败");
			return;
		}
		log.debug("批量对账保存路径:"+filePath);
		
		// Only the first seven characters of ZJQS_SYSTEM_CODE are used. A shorter code makes
		// substring throw StringIndexOutOfBoundsException before any file is written.
		String fileName = ConstUtil.ZJQS_SYSTEM_CODE.substring(0, 7)+accdat+"CIPS000.i";
		
		log.debug("批量对账文件名称为:"+fileName);
		
		// The first element is the header. An empty list makes get(0) throw here, outside the try,
		// so the exception reaches the caller and callback is not invoked.
		String header = lst.get(0);
		
		log.info("file header is :"+header);
		
		// The amount is the third pipe-separated header field; split takes a regex, so the pipe is
		// escaped. Example: "A|B|12.30" gives 12.3 through Double, and dealDZFile later turns that
		// back into the same double.
		BigDecimal amt = new BigDecimal(Double.valueOf(header.split("\\|")[2]));
		
		log.info("对账金额amt is :"+amt);
		
		FileOutputStream fos = null;
		
		try{
			File file = new File(filePath, fileName);
			
			fos = new FileOutputStream(file);
			
			// Lines are written back to back with no separator, so each element must carry its own
			// line ending if the file needs one.
			for (String str : lst) {
				
				fos.write(str.getBytes());
				
			}
			
			fos.flush();
			
			Date begdat = new Date();
			
			// A new instance is created because this method is static and uploadFile is an
			// instance method.
			AbsQSServiceHandler handler = new QSSendServiceHandler();
			FileImp fsupld = new FileImp();
			
			boolean flg = fsupld.fsUpload(file.getPath());
			
			if(flg){
				log.info("uploadToFileServerSuccess.");
			}else{
				log.info("uploadToFileServerFailure.");
			}
			
			if(handler.uploadFile(filePath, fileName, ConstUtil.ZJQS_SYSTEM_CODE)){
				
				Date enddat = new Date();
				SendMessageToMonitorMQ.invokeSendFile(begdat, enddat, "CIPSZQSDZI", "发送", ConstUtil.ZJQS_SYSTEM_CODE, "true", fileName, filePath);
				
				int len = lst.size();
				
				// len - 1 leaves the header out of the count: one header and 40 rows report 40.
				map = dealDZFile(accdat, fileName, len - 1, amt);
				
				callback.invoke(map);
			}else{
				Date enddat = new Date();
				SendMessageToMonitorMQ.invokeSendFile(begdat, enddat, "CIPSZQSDZI", "发送", ConstUtil.ZJQS_SYSTEM_CODE, "false", fileName, filePath);
				map.put("ReturnCode", false);
				map.put("ReturnDesc", "生成对账异常，请检查eftp服务相关配置!!!");
				callback.invoke(map);
				
			}
			
		}catch(Exception e){
			log.error("发送批量对账文件error:",e);
		}finally{
			try {
				if(fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes the lines from generateShxbDZFile as a new numbered SHXB file, uploads it with
	 * uploadFile only, and sends 023358 without an amount through dealSxDZFile. Unlike
	 * dealCipsDZFile it sends no monitor message and does not call fsUpload. callback receives the
	 * result map or a failure map.
	 */
	public static void dealShxbDZFile(ICallback generateShxbDZFile, ICallback callback, String accdat){
				
		Map<String,Object> map = new HashMap<String, Object>();
		
		List<String> lst = (List<String>) generateShxbDZFile.invoke(new Object[0]);
		
		String filePath = ConstUtil.SHXB_BATCH_CHECK_ACCOUNT_FILE_PATH;
		
		if("".equals(filePath)){
			log.error("获取批量对账保存路径失败");
			return;
		}
		log.debug("批量对账保存路径:"+filePath);
		
		String fileName = "";
		int filnum = 0;
		File dir = new File(filePath);
		
		String[] filnam = dir.list();
		
		// count the files already written for this accounting date
        for(int i=0;i<filnam.length;i++)
        {
        	// Plain substring test, so any entry whose name contains accdat counts, whatever its
        	// prefix or type.
        	if(filnam[i].indexOf(accdat)>=0){
        		filnum++;
        	}
        }
        
        log.debug("当前会计日期已有SHXB对账文件数目"+filnum);
		
        // Pads the count to three digits: 0 gives 000, 7 gives 007 and 42 gives 042. From 100 on
        // the number is written as is, so 123 gives 123 and 1000 gives four digits.
        if(filnum<10){
			
			fileName = ConstUtil.ZJQS_SYSTEM_CODE+"SHXB"+accdat+"00"+filnum+".i";
			
		}else if(filnum<100){
			
			fileName = ConstUtil.ZJQS_SYSTEM_CODE+"SHXB"+accdat+"0"+filnum+".i";
		}else{
			
			fileName = ConstUtil.ZJQS_SYSTEM_CODE+"SHXB"+accdat+filnum+".i";

		}
        
        log.debug("批量对账文件名称为:"+fileName);
		
		// The header is read only for logging. As in dealCipsDZFile, an empty list throws here,
		// before the try.
		String header = lst.get(0);
		
		log.info("file header is :"+header);
		
		FileOutputStream fos = null;
		
		try{
			File file = new File(filePath, fileName);
			
			fos = new FileOutputStream(file);
			
			for (String str : lst) {
				
				fos.write(str.getBytes());
				
			}
			
			fos.flush();
			
			AbsQSServiceHandler handler = new QSSendServiceHandler();
			
			if(handler.uploadFile(filePath, fileName, ConstUtil.ZJQS_SYSTEM_CODE)){
				
				int len = lst.size();
				
				// The header line is excluded from the count, as in dealCipsDZFile.
				map = dealSxDZFile(accdat, fileName, len - 1);
				
				callback.invoke(map);
			}else{
				
				map.put("ReturnCode", false);
				map.put("ReturnDesc", "生成对账异常，请检查eftp服务相关配置!!!");
				
				callback.invoke(map);
				
			}
			
		}catch(Exception e){
			log.error("发送批量对账文件error:",e);
		}finally{
			try {
				if(fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes the lines from generateCipsJZFile as a CIPS accounting file, uploads it and sends
	 * 023358 through dealDZFile with the header amount. A null list is only logged. numberCallback
	 * supplies the sequence part of the file name.
	 */
	public static void dealCipsJZFile(IState state, ICallback generateCipsJZFile, ICallback callback, ICallback numberCallback, String accdat){
				
		Map<String,Object> map = new HashMap<String, Object>();
		
		List<String> lst = (List<String>)generateCipsJZFile.invoke(new Object[0]);
		if (null!=lst) {
			String filePath = ConstUtil.CIPS_BATCH_ACCOUNT_FILE_PATH;
			
			if("".equals(filePath)){
				log.error("获取批量记账保存路径失败");
				return;
			}
			log.debug("批量记账保存路径:"+filePath);
			
			// The name joins ZJQS_SYSTEM_CODE, CIPS, accdat, the value numberCallback returns for
			// "pljs", and _i. By string concatenation a null return appears as the text null.
			String fileName = ConstUtil.ZJQS_SYSTEM_CODE+"CIPS"+accdat+numberCallback.invoke("pljs")+"_i";
			
			log.debug("批量记账文件名称为:"+fileName);
			
			String header = lst.get(0);
			
			// Same amount parsing as dealCipsDZFile: the third pipe-separated field of the first
			// line, converted through Double.
			BigDecimal amt = new BigDecimal(Double.valueOf(header.split("\\|")[2]));
			
			log.info("记账金额:amt" + amt);
			
			FileOutputStream fos = null;
			
			try{
				File file = new File(filePath, fileName);
				
				fos = new FileOutputStream(file);
				
				for (String str : lst) {
					
					fos.write(str.getBytes());
					fos.flush();
					
				}
				
				FileImp fsupld = new FileImp();
				
				boolean flg = fsupld.fsUpload(file.getPath());
				
				if(flg){
					log.info("uploadToFileServerSuccess.");
				}else{
					log.info("uploadToFileServerFailure.");
				}
				
				AbsQSServiceHandler handler = new QSSendServiceHandler();
				
				Date begdat = new Date();
				
				if(handler.uploadFile(filePath, fileName, ConstUtil.ZJQS_SYSTEM_CODE)){
					
					Date enddat = new Date();
					SendMessageToMonitorMQ.invokeSendFile(begdat, enddat, "CIPSZQSJZI", "发送", ConstUtil.ZJQS_SYSTEM_CODE, "true", fileName, filePath);
					
					// The count excludes the header, as in dealCipsDZFile.
					map = dealDZFile(accdat, fileName, lst.size() - 1, amt);
					
					callback.invoke(map);
				}else{
					// This failure map reaches callback instead of a notice result, and no notice
					// is sent.
					map.put("ReturnCode", false);
					map.put("ReturnDesc", "生成记账异常，请检查eftp服务相关配置!!!");
					Date enddat = new Date();
					SendMessageToMonitorMQ.invokeSendFile(begdat, enddat, "CIPSZQSJZI", "发送", ConstUtil.ZJQS_SYSTEM_CODE, "false", fileName, filePath);
					callback.invoke(map);	
				}
				
			}catch(Exception e){
				log.error("发送批量记账文件error:",e);
			}finally{
				try {
					if(fos != null)
						fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			log.info("无发送cips记账文件");
		}
	}
	
	/**
	 * Writes the reconciliation file from lst, uploads it and sends notice 020748 with the total
	 * of column 28. It returns true only when that notice succeeds, and only then passes list to
	 * QSReceiveServiceHandler.UpdateDZFile. An exception, an uploadFile failure or a failed notice
	 * returns false without that call.
	 */
	public boolean dealCheck(List<String[]> list, List<String[]> lst, String accdat, String filePath, String fileName){
		
		boolean flag = false;
		
		try{
						
			StringWriter sw = new StringWriter();
			
			BufferedWriter bw = new BufferedWriter(sw);
			
			BigDecimal totalamt = new BigDecimal("0");
			
			// Same leading-newline scheme as dealPL, so the header inserted later sits alone on
			// the first line.
			if(lst.size()>0){
				bw.newLine();
			}
			int cnt = 0;
			for(String[] str : lst){
				// Only 34-field rows are written. cnt counts the written rows, while the header
				// and the notice use lst.size().
				if(str.length!=34)
					continue;
				cnt++;
				bw.write(String.format("%11s", str[0]));
				bw.write("|");
				bw.write(String.format("%11s", str[1]));
				bw.write("|");
				bw.write(String.format("%-20s", str[2]));
				bw.write("|");
				bw.write(String.format("%6s", str[3]));
				bw.write("|");
				bw.write(String.format("%1s", str[4]));
				bw.write("|");
				bw.write(String.format("%6s", str[5]));
				bw.write("|");
				bw.write(String.format("%8s", str[6]));
				bw.write("|");
				bw.write(String.format("%8s", str[7]));
				bw.write("|");
				bw.write(String.format("%-8s", str[8]));
				bw.write("|");
				bw.write(String.format("%-11s", str[9]));
				bw.write("|");
				bw.write(String.format("%-34s", str[10]));
				bw.write("|");
				bw.write(String.format("%-35s", str[11]));
				bw.write("|");
				bw.write(String.format("%11s", str[12]));
				bw.write("|");
				bw.write(String.format("%140s", str[13]));
				bw.write("|");
				bw.write(String.format("%-35s", str[14]));
				bw.write("|");
				bw.write(String.format("%11s", str[15]));
				bw.write("|");
				bw.write(String.format("%140s", str[16]));
				bw.write("|");
				bw.write(String.format("%-35s", str[17]));
				bw.write("|");
				bw.write(String.format("%11s", str[18]));
				bw.write("|");
				bw.write(String.format("%140s", str[19]));
				bw.write("|");
				bw.write(String.format("%-35s", str[20]));
				bw.write("|");
				bw.write(String.format("%11s", str[21]));
				bw.write("|");
				bw.write(String.format("%140s", str[22]));
				bw.write("|");
				bw.write(String.format("%-35s", str[23]));
				bw.write("|");
				bw.write(String.format("%11s", str[24]));
				bw.write("|");
				bw.write(String.format("%140s", str[25]));
				bw.write("|");
				bw.write(String.format("%-20s", str[26]));
				bw.write("|");
				bw.write(String.format("%3s", str[27]));
				bw.write("|");
				// The amount is parsed from trimmed text, so the total is exact decimal
				// arithmetic. A non-numeric value throws NumberFormatException and the method
				// returns false.
				BigDecimal amt = new BigDecimal(str[28].trim());
				bw.write(String.format("%017.2f", amt));
				bw.write("|");
				totalamt = totalamt.add(amt);
				bw.write(String.format("%8s", str[29]));
				bw.write("|");
				bw.write(String.format("%1s", str[30]));
				bw.write("|");
				bw.write(String.format("%1s", str[31]));
				bw.write("|");
				bw.write(String.format("%-2s", str[32]));
				bw.write("|");
				bw.write(String.format("%1s", str[33]));
				// No newline follows the row whose cnt equals lst.size(), which is the last row
				// when none were skipped. If any row was skipped, cnt never reaches lst.size() and
				// every written row ends with a newline.
				if(cnt!=lst.size())
					bw.newLine();
			}
			bw.flush();
			sw.flush();
			StringBuffer plbuf = sw.getBuffer();
			StringBuilder hdbuf = new StringBuilder();
			// The header differs from dealPL: accdat right-aligned in eight characters, the row
			// count and a single total. Example: amounts 10.5 and 20 give
			// accdat|00000002|00000000000030.50.
			hdbuf.append(String.format("%8s",accdat));
			hdbuf.append("|");
			hdbuf.append(String.format("%08d",lst.size()));
			hdbuf.append("|");
			hdbuf.append(String.format("%017.2f",totalamt));
			plbuf.insert(0, hdbuf);
			File file = new File(filePath, fileName);
			
			FileOutputStream fos = new FileOutputStream(file);
			
			try {
				fos.write(plbuf.toString().getBytes());
			} catch (IOException e) {
				IOUtils.closeQuietly(fos);
				throw e;
			}
			
			fos.close();
			
			log.info("文件路径："+file.getPath());
			FileImp fsupld = new FileImp();
			
			boolean flg = fsupld.fsUpload(file.getPath());
			
			if(flg){
				log.info("uploadToFileServerSuccess.");
			}else{
				log.info("uploadToFileServerFailure.");
			}
			
			Date begdat = new Date();
			
			if(uploadFile(filePath, fileName, ConstUtil.ZJQS_SYSTEM_CODE)){
				Date enddat = new Date();
				SendMessageToMonitorMQ.invokeSendFile(begdat, enddat, "PGZI", "发送", ConstUtil.ZJQS_SYSTEM_CODE, "true", fileName, filePath);
				Map<String,Object> m = dealPCODE020748(accdat, fileName, lst.size(), totalamt);
				
				// dealPCODE020748 always stores a Boolean in ReturnCode, so this unboxing never
				// meets null.
				if((Boolean)m.get("ReturnCode")){
					flag = true;
					
					QSReceiveServiceHandler.UpdateDZFile(list);
				}
				
			}
			
		}catch(Exception e){
			log.error("发送批量结算文件error:", e);
		}
		return flag;
	}
	
	/**
	 * Sends transaction 020765 with only the dates, SENDINST and empty response fields. The result
	 * follows the RESPCODE "000000" rule, but on an exception ReturnDesc is a fixed WTC error text
	 * instead of the reply text.
	 */
	public static Map<String,Object> dealPCODE020765(String accdat){
		String responseInfo = null;
		Map<String,Object> map = new HashMap<String, Object>();
		
		initWTC();
		try{
			Reply reply = null;
			TypedFML32 fml32 = new TypedFML32();
			fml32.Fchg(FML32FieldTable.PCODE, 0, "020765");
			fml32.Fchg(FML32FieldTable.LOCALDATE, 0, localdate);
			fml32.Fchg(FML32FieldTable.LOCALTIME, 0, localtime);
			fml32.Fchg(FML32FieldTable.CLEARDATE, 0, accdat);
			fml32.Fchg(FML32FieldTable.SENDINST, 0, ConstUtil.OWN_SYSTEM_CODE);
			fml32.Fchg(FML32FieldTable.RESPCODE, 0, "");
			fml32.Fchg(FML32FieldTable.RESPINFO, 0, "");
			
			log.info("获取对账申请信息.....");
			log.info("before tpcall .......");
			log.info("尝试连接EXHBSYS2BAL。。。");
			// This new buffer is replaced by the return value of send, and a null return takes the
			// backup branch.
			TypedFML32 revfml = new TypedFML32();
			
			revfml = send("EXHBSYS2BAL", fml32);
			
			if(!ContainerUtils.isEmpty(revfml)){
				log.info("RESPONSE1="+revfml.Fget(FML32FieldTable.RESPCODE, 0));
				log.info("RESPONSE1 INFO="+revfml.Fget(FML32FieldTable.RESPINFO, 0));
				log.info("SENDINST1="+revfml.Fget(FML32FieldTable.SENDINST, 0));
				
				responseInfo = (String)revfml.Fget(FML32FieldTable.RESPINFO, 0);
			}else{
				
				log.info("EXHBSYS2BAL连接失败，尝试连接ZB_EXHBSYS2BAL。。。");
				revfml = send("ZB_EXHBSYS2BAL", fml32);
				
				log.info("RESPONSE2="+revfml.Fget(FML32FieldTable.RESPCODE, 0));
				log.info("RESPONSE2 INFO="+revfml.Fget(FML32FieldTable.RESPINFO, 0));
				log.info("SENDINST2="+revfml.Fget(FML32FieldTable.SENDINST, 0));
				responseInfo = (String)revfml.Fget(FML32FieldTable.RESPINFO, 0);
			}
			
			if("000000".equals(revfml.Fget(FML32FieldTable.RESPCODE, 0))){
				map.put("ReturnCode", true);
			}else{
				map.put("ReturnCode", false);
			}
			
			map.put("ReturnDesc", responseInfo);
			
			tc.tpterm();
		}catch(Exception e){
			map.put("ReturnCode", false);
			map.put("ReturnDesc", "WTC服务异常!");
			log.error("对账申请异常error:", e);
		}
		
		return map;
		
	}
	
	/**
	 * Checks accdat and BATCH_ACCOUNT_FILE_PATH, then names the file ZJQS_SYSTEM_CODE, PGJ,
	 * accdat, the number from QSReceiveServiceHandler.getAccountNumber("pljs") and _i, and runs
	 * dealPL. A null list or a failed check returns ReturnCode false with a reason.
	 */
	public Map<String,Object> SendAccountFile(List<List<Object>> list, String accdat){
		String batchAccountFilePath = null;
		String batchAccountFileName = null;
		
		Map<String,Object> map = new HashMap<String, Object>();
		
		if(list!=null){
				
			if(ConstUtil.isEmpty(accdat)){
				log.error("获取会计日期失败");
				map.put("ReturnCode", false);
				map.put("ReturnDesc", "获取会计日期失败");
				return map;
			}
			log.debug("会计日期:"+accdat);
			batchAccountFilePath = ConstUtil.BATCH_ACCOUNT_FILE_PATH;
			
			if("".equals(batchAccountFilePath)){
				log.error("获取批量记账保存路径失败");
				map.put("ReturnCode", false);
				map.put("ReturnDesc", "获取批量记账保存路径失败");
				return map;
			}
			log.debug("批量记账保存路径:"+batchAccountFilePath);
			
			batchAccountFileName = ConstUtil.ZJQS_SYSTEM_CODE + "PGJ" + accdat + QSReceiveServiceHandler.getAccountNumber("pljs") + "_i";
			
			log.debug("批量记账文件名称为:"+batchAccountFileName);
			
			map =	sendAccountDataFile(list, accdat, batchAccountFilePath, batchAccountFileName);

			return map;
			
		} else{
			log.error("批量结算对账异常!!!");
			map.put("ReturnCode", false);
			map.put("ReturnDesc", "批量结算对账异常!!!");
			return map;
		} 
	}
	
	/**
	 * Uploads an existing file and on success sends notice 020748 with a fixed count of 1000 and a
	 * fixed amount. BigDecimal drops the leading zeros, so the amount is 12332945.77. The notice
	 * result is discarded.
	 */
	public void sendTestAccountFile(String accdat, String filePath, String fileName){
		
		try {
			BigDecimal bb = new BigDecimal("00000012332945.77"); 
			
			if(uploadFile(filePath, fileName, ConstUtil.ZJQS_SYSTEM_CODE)){
				dealPCODE020748(accdat, fileName, 1000, bb);
			}
		} catch (Exception e) {
			log.error(e);
		}
	}
	
	/**
	 * Calls dealPCODE020765 once and, if that fails, up to three more times with a 60-second sleep
	 * before each retry, returning true at the first success. In the worst case it blocks the
	 * caller for about three minutes plus the call times. An interrupt during a sleep is caught
	 * and returns false.
	 */
	public static boolean checkAccount(String accdat){
		
		try {
			Map<String,Object> map = dealPCODE020765(accdat);
			boolean success = (Boolean)map.get("ReturnCode");
			if(!success){
				for(int i = 0; i < 3; i++){
					Thread.sleep(60000L);
					map = dealPCODE020765(accdat);
					success = (Boolean)map.get("ReturnCode");
					if(success){
						return success;
					}
				}
				return success;
			} else {
				return success;
			}
		} catch (Exception e) {
			log.error(e);
			return false;
		}
	}
	
	/**
	 * Static form of SendAccountFile that takes the sequence part pjsnum from the caller, so
	 * repeated calls with the same arguments write the same file name. A null list reaches dealPL,
	 * throws there and comes back as its default failure map.
	 */
	public static Map<String,Object> SendAccountFileEx(List<List<Object>> list, String accdat, String pjsnum){
		String batchAccountFilePath = null;
		String batchAccountFileName = null;
		
		Map<String,Object> map = new HashMap<String, Object>();
		
		initWTC();
		
		if(ConstUtil.isEmpty(accdat)){
			log.error("获取会计日期失败");
			map.put("ReturnCode", false);
			map.put("ReturnDesc", "获取会计日期失败");
			return map;
		}
		if(ConstUtil.isEmpty(pjsnum)){
			log.error("请检查是否有会计日期记录");
			map.put("ReturnCode", false);
			map.put("ReturnDesc", "请检查是否有会计日期记录");
			return map;
		}
		
		batchAccountFilePath = ConstUtil.BATCH_ACCOUNT_FILE_PATH;
		
		if("".equals(batchAccountFilePath)){
			log.error("获取批量记账保存路径失败");
			map.put("ReturnCode", false);
			map.put("ReturnDesc", "获取批量记账保存路径失败");
			return map;
		}
		log.debug("AccountFile Path:"+batchAccountFilePath);
		
		batchAccountFileName = ConstUtil.ZJQS_SYSTEM_CODE + "PGJ" + accdat + pjsnum + "_i";
		        
		log.debug("AccountFile　Name:"+batchAccountFileName);
		
		QSSendServiceHandler handler = new QSSendServiceHandler();
		
		map =	handler.dealPL(list, accdat, batchAccountFilePath, batchAccountFileName);
		
		return map;
	}
	
	/**
	 * Retries SendAccountFileEx with the same arguments in the same once-plus-three pattern as
	 * checkAccount, 60 seconds apart. Each attempt rewrites and re-uploads the same file and, when
	 * the upload succeeds, sends notice 020748 again.
	 */
	public static boolean account(List<List<Object>> list, String accdat, String pjsnum){
		
		try {
			Map<String,Object> map = SendAccountFileEx(list, accdat, pjsnum);
			boolean success = (Boolean)map.get("ReturnCode");
			if(!success){
				for(int i = 0; i < 3; i++){
					Thread.sleep(60000);
					map = SendAccountFileEx(list, accdat, pjsnum);
					success = (Boolean)map.get("ReturnCode");
					if(success){
						return success;
					}
				}
				return success;
			} else {
				return success;
			}
		} catch (Exception e) {
			log.error(e);
			return false;
		}
	}

	public boolean sendMsgtoZQS(Map<String, Object> fileConvertoMap) {
		return false;
	}

	public Map<String, Object> fileConvertoMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		String fileName = (String) fetchSendCallback.invoke(new Object[0]);
		return map;
	}

	/**
	 * Uploads a file that already exists at filePath/fileName and sends notice 020748 with the
	 * caller's count and amount. Unlike dealPL it writes nothing and does not call fsUpload.
	 * begdat is taken before uploadFile, so the monitor message times that step.
	 */
	public Map<String, Object> dealPLForCluster(String accdat, String filePath, String fileName, int totnum, BigDecimal sumamt) {
		Map<String,Object> map = new HashMap<String, Object>();
		Date begdat = new Date();
		try {
			
			if(uploadFile(filePath, fileName, ConstUtil.ZJQS_SYSTEM_CODE)){
								
				Date enddat = new Date();
				SendMessageToMonitorMQ.invokeSendFile(begdat, enddat, "PGJI", "发送", ConstUtil.ZJQS_SYSTEM_CODE, "true", fileName, filePath);
				map =	dealPCODE020748(accdat, fileName, totnum, sumamt);
				return map;
			}else{
				Date enddat = new Date();
				SendMessageToMonitorMQ.invokeSendFile(begdat, enddat, "PGJI", "发送", ConstUtil.ZJQS_SYSTEM_CODE, "false", fileName, filePath);
				map.put("ReturnCode", false);
				map.put("ReturnDesc", "生成结算异常，请检查eftp服务相关配置!!!");
				return map;
			}			

		} catch (Exception e) {
			log.error("发送批量结算文件error:",e);
		}
		return map;
	}
	
	
	/**
	 * Sends map as JSON over a new socket to the configured cluster server and reads one framed
	 * reply. ReturnCode here is the reply's RESPCODE value, or "999999" when the socket cannot be
	 * created, not a Boolean. An error after connecting returns the map as filled so far, empty if
	 * the reply was never parsed.
	 */
	public static Map<String,Object> sendRequestToClusterServer(Map<String,Object> map){
		Map<String,Object> resultMap = new HashMap<String, Object>();
		Socket socket = null;
		try {
			socket = new Socket(ClusterConfig.CLUSTER_SERVER_IPADDRESS, ClusterConfig.CLUSTER_SERVER_PORT);
		} catch (IOException e1) {
			log.error(e1);
			resultMap.put("ReturnCode", "999999");
			resultMap.put("ReturnDesc", "创建双机负载集群客户端失败.");
			return resultMap;
		}
		
		try {
			Gson g = new Gson();
			// The prefix counts bytes of this encoding, not characters: a 94-byte body goes out as
			// 000100 followed by the 94 bytes.
			byte[] buffer = g.toJson(map, Map.class).getBytes();
			// 6-digit length prefix that counts itself
			IOUtils.write(String.format("%06d", 6 + buffer.length), socket.getOutputStream());
			IOUtils.write(buffer, socket.getOutputStream());
			byte[] len = new byte[6];
			IOUtils.readFully(socket.getInputStream(), len);
			log.info("开始读取返回信息....");
			// The reply uses the same framing: a prefix of 000050 means 44 body bytes follow.
			// readFully blocks until they all arrive and throws EOFException if the stream ends
			// first.
			int messageLength = Integer.parseInt(new String(len)) - 6;
			buffer = new byte[messageLength];
			IOUtils.readFully(socket.getInputStream(), buffer);
			String gmStr = new String(buffer);
			log.info("报文内容:"+gmStr);
			// Gson parses into a raw Map, so numeric JSON values come back as Double and
			// ReturnCode takes whatever type RESPCODE has in the reply.
			Map<String,Object> msgMap = g.fromJson(gmStr, Map.class);
			resultMap.put("ReturnCode", msgMap.get("RESPCODE"));
			resultMap.put("ReturnDesc", msgMap.get("RESPINFO"));
		} catch (Exception e) {
			log.error("socket error:", e);
			return resultMap;
		}finally{
			IOUtils.closeQuietly(socket);
		}
		
		return resultMap;
		
	}
	

	/**
	 * Takes a list of inr:file strings from fetchCallback and sends the JSON in each file as
	 * transaction 020781 or 020782. mpecallback gets (inr, ok, text) for each entry that reached
	 * the send step or failed to read its file. Entries with an empty inr or file, or whose file
	 * is found neither locally nor on the file server, get no call. Finally mpscallback gets the
	 * list and a flag that is false if any entry failed to read or send.
	 */
	public static void dealFMTToZjqs(IState state, ICallback fetchCallback, ICallback mpecallback, ICallback mpscallback, String accdat) {
		boolean flg = true;	
		List<String> lst = (List<String>)fetchCallback.invoke(new Object[0]);
		if(!ContainerUtils.isEmpty(lst)){
			// One two-element array is reused for every entry; each send attempt overwrites both
			// slots before mpecallback reads them.
			Object[] objects = new Object[2];
			for(int i = 0; i < lst.size(); i++){
				String str = lst.get(i);
				// Only the part before the first colon and the part between the first and second
				// colons are used.
				String[] strlst = str.split(":");
				String inr = strlst[0];
				String file = strlst[1];
				log.debug("fmt json file:" + file);
				boolean existFlg = true;
				if(!ContainerUtils.isEmpty(file)){
					FileImp fsupld = new FileImp();	
					// When the path is not on local disk, the file server copy is downloaded and
					// written to that same path, so the read below can use the local file.
					boolean flg2 = ContainerUtils.fileExists(file);
					if(!flg2){
						if(fsupld.fsExists(file)){
							Object object = fsupld.fsDownload(file);
							if(ContainerUtils.isEmpty(object) || object == null){
								log.info("fsDownload from fileserver is null.");
								existFlg = false;
							} else {
								log.info("fsDownload from fileserver is notnull.");
								byte[] buffer = null;
								File file2 = null;
								buffer = (byte[]) object;
								file2 = new File(file);
								try {
									FileOutputStream fos = new FileOutputStream(file2);
									try {
										fos.write(buffer);
										fos.close();
									} catch (Exception e) {
										log.error("fsDownload writeOrClose error.");
										IOUtils.closeQuietly(fos);
										existFlg = false;
									}
								} catch (Exception e) {
									log.error("fsDownload error.");
									existFlg = false;
								}
							}
						} else{
							log.info("文件不存在。");
							existFlg = false;
						}
					}
				}
				if(!ContainerUtils.isEmpty(file) && !ContainerUtils.isEmpty(inr) && existFlg){
					String jsnStr = null;
					try {
						jsnStr = FileUtils.readFileToString(new File(file));
						log.debug("file to json:" + jsnStr);
					} catch (IOException e1) {
						e1.printStackTrace();
						log.error("与资金清算境内外币文件转换出错:", e1);
						flg = false;
						mpecallback.invoke(inr, false, "接口调用错误");
						continue;
					}
					// Called for every entry: it reconnects only when needed and refreshes
					// localtime, so each request carries its own time. This method never calls
					// tpterm, so one connection serves the whole loop.
					initWTC();
					Reply reply = null;
					Fml32Convertor fml32Convertor = new Fml32Convertor();
					TypedFML32 fml32 = new TypedFML32();
					Map<String, Object> msgMap = null;
					Gson gs = new Gson();
					msgMap = gs.fromJson(jsnStr, Map.class);
					String fmttyp = (String) msgMap.get("FMT");
					log.debug("fmttyp is:" + fmttyp);
					try {
						// Substring test against the pipe-joined list: 103 and 204 pick 020782 and
						// 300 picks 020781, and a shorter value such as 20 also matches because it
						// occurs inside 200. A null FMT throws inside the try and is reported as a
						// failed entry.
						if("100|103|200|201|204".indexOf(fmttyp) >= 0){
							fml32.Fchg(FML32FieldTable.PCODE, 0, "020782");
						} else {
							fml32.Fchg(FML32FieldTable.PCODE, 0, "020781");
						}
						fml32.Fchg(FML32FieldTable.LOCALTIME, 0, localtime);
						fml32.Fchg(FML32FieldTable.LOCALDATE, 0, localdate);
						fml32.Fchg(FML32FieldTable.CLEARDATE, 0, accdat);
						fml32.Fchg(FML32FieldTable.SENDINST, 0, ConstUtil.OWN_SYSTEM_CODE);
						fml32.Fchg(FML32FieldTable.RESPCODE, 0, "");
						fml32.Fchg(FML32FieldTable.FILLER1, 0, jsnStr);		
						log.info("获取境内外币接口信息.....");
						log.info("before tpcall .......");	
						TypedFML32 revfml = send("EXHBSYS2BAL", fml32);
						if (ContainerUtils.isEmpty(revfml)) {
							log.info("EXHBSYS2BAL连接失败，尝试连接ZB_EXHBSYS2BAL。。。");
							revfml = send("ZB_EXHBSYS2BAL", fml32);
						}
						if ("000000".equals(revfml.Fget(FML32FieldTable.RESPCODE, 0))) {
							objects[0] = true;
						} else {
							objects[0] = false;
							flg = false;
						}
						objects[1] = revfml.Fget(FML32FieldTable.RESPINFO, 0);
					} catch (Exception e) {
						objects[0] = false;
						objects[1] = "接口调用错误";
						flg = false;
						log.error("与资金清算境内外币接口调用错误:", e);
					} finally{
						log.debug("objects[0]:");
						log.debug(objects[0]);
						log.debug("objects[1]:");
						log.debug(objects[1]);
						// The callback must return a Boolean, and that result is only logged.
						boolean updatefile = (Boolean) mpecallback.invoke(inr, objects[0], objects[1]);
						if (!updatefile) {
							log.debug("updateState失败,返回错误....");
						}
					}
				}				
			}
			log.debug("mpsflg:" + flg);
			boolean updatefile = (Boolean) mpscallback.invoke(lst, flg);
			if (!updatefile) {
				log.debug("updateState失败,返回错误....");
			}
		}
	}

	/**
	 * callback receives the overall flag and the reply text from field RESPINFO, or a fixed error
	 * text.
	 */
	public static void dealCPSToZjqs(IState state, ICallback fetchCallback, ICallback callback, String accdat) {
		// fetchCallback returns a single path. An empty result skips everything, including
		// callback.
		String fileName = (String) fetchCallback.invoke(new Object[0]);
		log.info("BD transfer file name:" + fileName);
		boolean flag = true;
		Object[] object = new Object[2];
		boolean existFlg = true;
		if(!ContainerUtils.isEmpty(fileName)){
			FileImp fsupld = new FileImp();	
			// Same local-or-file-server lookup as in dealFMTToZjqs. Failing to find or write the
			// file skips both the send and callback.
			boolean flg = ContainerUtils.fileExists(fileName);
			if(!flg){
				if(fsupld.fsExists(fileName)){
					Object object1 = fsupld.fsDownload(fileName);
					if(ContainerUtils.isEmpty(object1) || object1 == null){
						log.info("fsDownload from fileserver is null.");
						existFlg = false;
					} else {
						log.info("fsDownload from fileserver is notnull.");
						byte[] buffer = null;
						File file = null;
						buffer = (byte[]) object1;
						file = new File(fileName);
						try {
							FileOutputStream fos = new FileOutputStream(file);
							try {
								fos.write(buffer);
								fos.close();
							} catch (Exception e) {
								log.error("fsDownload writeOrClose error.");
								existFlg = false;
							}
						} catch (Exception e) {
							log.error("fsDownload error.");
							existFlg = false;
						}
					}
				} else{
					log.info("文件不存在。");
					existFlg = false;
				}
			}
		}
		if (!ContainerUtils.isEmpty(fileName) && existFlg) {
			try {
				// The same downloaded file is sent whole as JSON in field FILLER1 with
				// transaction 020784.
				String jsnStr = FileUtils.readFileToString(new File(fileName));
				initWTC();
				Reply reply = null;
				Fml32Convertor fml32Convertor = new Fml32Convertor();
				TypedFML32 fml32 = new TypedFML32();
				Gson gson = new Gson();
				// The parsed map is not read afterwards, but a malformed file throws here and is
				// reported as a failure before any request is sent.
				Map<String, Object> map = gson.fromJson(jsnStr, Map.class);
				fml32.Fchg(FML32FieldTable.PCODE, 0, "020784");
				fml32.Fchg(FML32FieldTable.LOCALTIME, 0, localtime);
				fml32.Fchg(FML32FieldTable.LOCALDATE, 0, localdate);
				fml32.Fchg(FML32FieldTable.CLEARDATE, 0, accdat);
				fml32.Fchg(FML32FieldTable.SENDINST, 0, ConstUtil.OWN_SYSTEM_CODE);
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "");
				fml32.Fchg(FML32FieldTable.FILLER1, 0, jsnStr);
				log.info("获取CIPS跨境支付接口信息.....");
				log.info("before tpcall .......");
				TypedFML32 revfml = null;
				log.info("尝试连接EXHBSYS2BAL。。。");
				revfml = send("EXHBSYS2BAL", fml32);
				if (!ContainerUtils.isEmpty(revfml)) {
					log.info("FmtToZjqs RESPONSE1="
							+ revfml.Fget(FML32FieldTable.RESPCODE, 0));
				} else {
					log.info("EXHBSYS2BAL连接失败，尝试连接ZB_EXHBSYS2BAL。。。");
					revfml = send("ZB_EXHBSYS2BAL", fml32);
					log.info("FmtToZjqs RESPONSE2="
							+ revfml.Fget(FML32FieldTable.RESPCODE, 0));
				}
				if ("000000".equals(revfml.Fget(FML32FieldTable.RESPCODE, 0))) {
					object[0] = true;
				} else {
					object[0] = false;
					flag = false;
				}
				object[1] = revfml.Fget(FML32FieldTable.RESPINFO, 0);
				// Converts the request buffer, not the reply, into a map for the log line.
				Map<String, Object> ogm = fml32Convertor.getJsonMapFromFml32(fml32);
				log.info("已将Tuxedo fml32消息转换为Json格式.");
				log.info(ogm);
				tc.tpterm();
			} catch (Exception e) {
				object[0] = false;
				object[1] = "接口调用错误";
				flag = false;
				log.error("与资金清算境内外币接口调用错误:", e);
			} finally{
				log.debug("object[0]:");
				log.debug(object[0]);
				log.debug("object[1]:");
				log.debug(object[1]);
				// flag equals object[0] on every path through the try, so the two always agree
				// when callback runs.
				boolean updatefile = (Boolean) callback.invoke(flag, object[1]);
				if (!updatefile) {
					log.debug("updateState失败,返回错误....");
				}
			}
			log.debug("mpsflg:" + flag);
		}
	}

	/**
	 * Reads the message file named by fetchCallback. For MT950 or MT299 it sends a JSON summary as
	 * transaction 020783 with the message reference in SEQNO, and callback gets (file, ok, text).
	 * Other types are not sent but are reported to callback as successful with the text NONE. A
	 * file found neither locally nor on the file server skips everything.
	 */
	public static void dealSWTToZjqs(IState state, ICallback fetchCallback, ICallback callback, String accdat) {
		String file = (String) fetchCallback.invoke(new Object[0]);
		log.debug("MT file full name :" + file);
		boolean existFlg = true;
		
		if(!ContainerUtils.isEmpty(file)){
			FileImp fsupld = new FileImp();	
			boolean flg = ContainerUtils.fileExists(file);
			if(!flg){
				if(fsupld.fsExists(file)){
					Object object = fsupld.fsDownload(file);
					if(ContainerUtils.isEmpty(object) || object == null){
						log.info("fsDownload from fileserver is null.");
						existFlg = false;
					} else {
						log.info("fsDownload from fileserver is notnull.");
						byte[] buffer = null;
						File file2 = null;
						buffer = (byte[]) object;
						file2 = new File(file);
						try {
							FileOutputStream fos = new FileOutputStream(file2);
							try {
								fos.write(buffer);
								fos.close();
							} catch (Exception e) {
								log.error("fsDownload writeOrClose error.");
								existFlg = false;
							}
						} catch (Exception e) {
							log.error("fsDownload error.");
							existFlg = false;
						}
					}
				} else{
					log.info("文件不存在。");
					existFlg = false;
				}
			}
		}
		
		if (!ContainerUtils.isEmpty(file) && existFlg) {
			String responseInfo = null;
			Map<String, String> map = MessageReader.getSwfMsgInfo(file);
			String mty = map.get("mty");
			String jsonstr = null;
			// Substring test on the pipe-joined list, so 950 and 299 pass and 103 does not. The
			// inner check then picks the builder by exact match, so any other value that passes
			// goes down the MT299 path.
			if ("950|299".indexOf(mty) > -1) {
				if ("950".equals(mty)) {
					jsonstr = getMT950JsonStr(map);
				} else {
					jsonstr = getMT299JsonStr(map);
				}
				log.info("发送给资金的MT报文内容：" + jsonstr);
				initWTC();
				Object[] objects = new Object[2];
				Reply reply = null;
				Fml32Convertor fml32Converter = new Fml32Convertor();
				TypedFML32 fml32 = new TypedFML32();
				try {
					fml32.Fchg(FML32FieldTable.PCODE, 0, "020783");
					fml32.Fchg(FML32FieldTable.SEQNO, 0, map.get("ref"));
					fml32.Fchg(FML32FieldTable.LOCALTIME, 0, localtime);
					fml32.Fchg(FML32FieldTable.LOCALDATE, 0, localdate);
					fml32.Fchg(FML32FieldTable.CLEARDATE, 0, accdat);
					fml32.Fchg(FML32FieldTable.SENDINST, 0, ConstUtil.OWN_SYSTEM_CODE);
					fml32.Fchg(FML32FieldTable.RESPCODE, 0, "");
					fml32.Fchg(FML32FieldTable.FILLER1, 0, jsonstr);

					log.info("获取发送给资金清算MT报文接口返回信息.....");
					log.info("before tpcall .......");
					TypedFML32 revfml = null;
					log.info("尝试连接EXHBSYS2BAL。。。");
					revfml = send("EXHBSYS2BAL", fml32);
					if (ContainerUtils.isEmpty(revfml)) {
						log.info("EXHBSYS2BAL连接失败，尝试连接ZB_EXHBSYS2BAL。。。");
						revfml = send("ZB_EXHBSYS2BAL", fml32);
					}
					// ok is the Boolean result of the RESPCODE check. No tpterm follows, so the
					// connection stays open for the next request.
					objects[0] = "000000".equals(revfml.Fget(FML32FieldTable.RESPCODE, 0));
					objects[1] = revfml.Fget(FML32FieldTable.RESPINFO, 0);
				} catch (Exception e) {
					objects[0] = false;
					objects[1] = "接口调用错误";
					log.error("发送给资金清算MT报文接口调用错误:", e);
				}finally{
					log.debug("objects[0]:");
					log.debug(objects[0]);
					log.debug("objects[1]:");
					log.debug(objects[1]);
					boolean updatefile = (Boolean) callback.invoke(file, objects[0], objects[1]);
					if (!updatefile) {
						log.debug("updateState失败,返回错误....");
					}
				}
			} else {
				log.info("未定义报文接口，不进行后续处理");
				Object[] objects = new Object[2];
				objects[0] = true;
				objects[1] = "NONE";
				boolean updatefile = (Boolean) callback.invoke(file, objects[0], objects[1]);
				if (!updatefile) {
					log.debug("updateState失败,返回错误....");
				}
			}

		}
	}

	/**
	 * Same download-then-send flow as dealCPSToZjqs, but the transaction code depends on the JSON
	 * content. callback gets the overall flag and the reply text or a fixed error text.
	 */
	public static void dealZHQToZjqs(IState state, ICallback fetchCallback, ICallback callback, String accdat) {
		String fileName = (String) fetchCallback.invoke(new Object[0]);
		log.info("BD transfer file name:" + fileName);
		boolean flag = true;
		Object[] object = new Object[2];
		boolean existFlg = true;
		if(!ContainerUtils.isEmpty(fileName)){
			FileImp fsupld = new FileImp();	
			boolean flg = ContainerUtils.fileExists(fileName);
			if(!flg){
				if(fsupld.fsExists(fileName)){
					Object object2 = fsupld.fsDownload(fileName);
					if(ContainerUtils.isEmpty(object2) || object2 == null){
						log.info("fsDownload from fileserver is null.");
						existFlg = false;
					} else {
						log.info("fsDownload from fileserver is notnull.");
						byte[] buffer = null;
						File file = null;
						buffer = (byte[]) object2;
						file = new File(fileName);
						try {
							FileOutputStream fos = new FileOutputStream(file);
							try {
								fos.write(buffer);
								fos.close();
							} catch (Exception e) {
								log.error("fsDownload writeOrClose error.");
								existFlg = false;
							}
						} catch (Exception e) {
							log.error("fsDownload error.");
							existFlg = false;
						}
					}
				} else{
					log.info("文件不存在。");
					existFlg = false;
				}
			}
		}
		if (!ContainerUtils.isEmpty(fileName) && existFlg) {
			try {
				String jsnStr = FileUtils.readFileToString(new File(fileName));
				log.info("jsnStr:" + jsnStr);
				initWTC();
				Reply reply = null;
				Fml32Convertor fml32Convertor = new Fml32Convertor();
				TypedFML32 fml32 = new TypedFML32();
				Gson gson = new Gson();
				Map<String, Object> map = gson.fromJson(jsnStr, Map.class);
				String msgrspcod = (String) map.get("MSGRSPCOD");
				// TRNCOD b2e0073 selects 023702 whatever MSGRSPCOD holds. Otherwise MSGRSPCOD B107
				// or 1012 selects 023709, and anything else, including an absent value, selects
				// 023705. An absent TRNCOD throws here and is reported as a failure.
				if (map.get("TRNCOD").equals("b2e0073")) {
					fml32.Fchg(FML32FieldTable.PCODE, 0, "023702");
				} else if("B107".equals(msgrspcod) || "1012".equals(msgrspcod)){
					fml32.Fchg(FML32FieldTable.PCODE, 0, "023709");
				} else {
					fml32.Fchg(FML32FieldTable.PCODE, 0, "023705");
				}
				fml32.Fchg(FML32FieldTable.LOCALTIME, 0, localtime);
				fml32.Fchg(FML32FieldTable.LOCALDATE, 0, localdate);
				fml32.Fchg(FML32FieldTable.CLEARDATE, 0, accdat);
				fml32.Fchg(FML32FieldTable.SENDINST, 0, ConstUtil.OWN_SYSTEM_CODE);
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "");
				fml32.Fchg(FML32FieldTable.FILLER1, 0, jsnStr);
				log.info("获取中行前置接口信息.....");
				log.info("before tpcall .......");
				TypedFML32 revfml = null;
				log.info("尝试连接EXHBSYS2BAL。。。");
				revfml = send("EXHBSYS2BAL", fml32);
				if (!ContainerUtils.isEmpty(revfml)) {
					log.info("ZhqzToZjqs RESPONSE1="
							+ revfml.Fget(FML32FieldTable.RESPCODE, 0));
				} else {
					log.info("EXHBSYS2BAL连接失败，尝试连接ZB_EXHBSYS2BAL。。。");
					revfml = send("ZB_EXHBSYS2BAL", fml32);
					log.info("ZhqzToZjqs RESPONSE2="
							+ revfml.Fget(FML32FieldTable.RESPCODE, 0));
				}
				if ("000000".equals(revfml.Fget(FML32FieldTable.RESPCODE, 0))) {
					object[0] = true;
				} else {
					object[0] = false;
					flag = false;
				}
				object[1] = revfml.Fget(FML32FieldTable.RESPINFO, 0);
				// As in dealCPSToZjqs, the request buffer is converted only for logging.
				Map<String, Object> ogm = fml32Convertor
						.getJsonMapFromFml32(fml32);
				log.info("已将Tuxedo fml32消息转换为Json格式.");
				log.info(ogm);
				tc.tpterm();
			} catch (Exception e) {
				object[0] = false;
				object[1] = "接口调用错误";
				flag = false;
				log.error("与资金清算中行前置接口调用错误:", e);
			}finally{
				log.debug("object[0]:");
				log.debug(object[0]);
				log.debug("object[1]:");
				log.debug(object[1]);
				boolean updatefile = (Boolean) callback.invoke(flag, object[1]);
				if (!updatefile) {
					log.debug("updateState失败,返回错误....");
				}
			}
			log.debug("mpsflg:" + flag);
		}
	}

	/**
	 * Maps the reader's keys to the JSON keys of the summary. 20, 25, 28C, 60F, 60M, 62F, 62M and
	 * 64 are message field tags. Field 64 is added only when valamt is neither null nor empty.
	 */
	public static String getMT950JsonStr(Map<String, String> map) {
		Map<String, String> sndMap = new HashMap<String, String>();
		sndMap.put("MT", map.get("mty"));
		// Drops the character at index 8 and keeps the rest, so a 12-character value yields 11
		// characters (indices 0–7 and 9–11). A value shorter than nine characters makes substring
		// throw StringIndexOutOfBoundsException.
		sndMap.put("ACTBIC", map.get("sndbic").substring(0, 8)+map.get("sndbic").substring(9));
		sndMap.put("20", map.get("ref"));
		sndMap.put("25", map.get("act"));
		sndMap.put("28C", map.get("bilnum"));
		sndMap.put("60F", map.get("begamtf"));
		sndMap.put("60M", map.get("begamtm"));
		sndMap.put("62F", map.get("endamtf"));
		sndMap.put("62M", map.get("endamtm"));
		String valamt = map.get("valamt");
		if (valamt != null && !"".equals(valamt)) {
			sndMap.put("64", valamt);
		}
		String jsonstr = new Gson().toJson(sndMap, Map.class);
		return jsonstr;
	}

	/**
	 * Builds the MT299 summary from the type, the sender with index 8 removed as in
	 * getMT950JsonStr, the reference, the related reference and the additional text.
	 */
	public static String getMT299JsonStr(Map<String, String> map) {
		Map<String, String> sndMap = new HashMap<String, String>();
		sndMap.put("MT", map.get("mty"));
		sndMap.put("SNDBIC", map.get("sndbic").substring(0, 8)+map.get("sndbic").substring(9));
		sndMap.put("20", map.get("ref"));
		sndMap.put("21", map.get("tscref"));
		sndMap.put("ADDOPERATMSG", map.get("addinfo"));
		String jsonstr = new Gson().toJson(sndMap, Map.class);
		return jsonstr;
	}
	/**
	 * Calls the named service synchronously with flags 0 on the shared connection and returns the
	 * reply buffer. Any exception, including a null connection or a service failure raised by
	 * tpcall, is logged and becomes null, and callers treat null as the cue to try the ZB_
	 * service.
	 */
	public static TypedFML32 send(String str, TypedFML32 fml32){
		Reply reply = null;
		TypedFML32 recvFml = null;
		try {
			log.info("tpcall ["+ str +"]");
			reply = tc.tpcall(str, fml32, 0);
			log.info("tpcall success");
			recvFml = (TypedFML32) reply.getReplyBuffer();
		} catch (Exception e) {
			log.error(e);
		}
		return recvFml;
	}
		
	/**
	 * Uploads one fixed file and, if that succeeds, sends notice 020748 for it with a count of
	 * 1000 and the same fixed amount as sendTestAccountFile.
	 */
	public static void main(String[] args) throws Exception {

		QSSendServiceHandler qs = new QSSendServiceHandler();
		BigDecimal bb = new BigDecimal("00000012332945.77"); 
		if(qs.uploadFile("/home/weblogic/data/batchAccount/",
				"99700020001PGJ2012092900001_i", ConstUtil.ZJQS_SYSTEM_CODE)) {
			qs.dealPCODE020748("20120917", "99700020001PGJ2012092900001_i", 1000, bb);
		}
	}

}
