/*
 * Sends two teller transactions to a remote Jolt service, one per public send method, each with
 * its own fixed PCODE. Each send opens a session through JoltToupper and fills string items from
 * the caller's map, from system-code constants and from the current date and time. It then calls
 * the service, ends the session in a finally block, and turns the returned strings into a
 * key/value map with responseInfoMap. main and the test methods build sample request maps and run
 * a send.
 */
package cn.com.quavovik.psbc.service.jolt;

import bea.jolt.JoltRemoteService;
import bea.jolt.JoltSession;

import cn.com.quavovik.psbc.util.ConstUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JoltClientUtil {
	protected static final Log log = LogFactory.getLog(JoltClientUtil.class);
	
	//用户注册上送详细信息
	@SuppressWarnings("deprecation")
	public static Map<String,Object> sendUserRegister(Map<String,Object> map) throws Exception{
		log.info("上送详细信息为:" + map);
		// A new JoltToupper per request, so the service reference it keeps is never shared between
		// calls.
		JoltToupper joiltutil = new JoltToupper();
		JoltSession  session = joiltutil.getJoltRemoteService(); 
		JoltRemoteService toupper = joiltutil.getToupper(ConstUtil.CHANNESERVERNAME,session);

		// PCODE and TRANSINST always come from constants; values the caller puts in the map under
		// those keys are ignored.
		toupper.setStringItem("PCODE", 0,"612010");
		// Map values are cast to String, so a non-String value throws ClassCastException before
		// anything is sent.
		toupper.setStringItem("SEQNO", 0,(String)map.get("SEQNO"));//全局交易序列号
		toupper.setStringItem("TELLER_NAME", 0,(String)map.get("TELLER_NAME"));//柜员姓名
		toupper.setStringItem("PERSONCODE", 0,(String)map.get("PERSONCODE"));
		toupper.setStringItem("TELLER_INST", 0,(String)map.get("TELLER_INST"));//网点机构号
		toupper.setStringItem("TRANSINST", 0,ConstUtil.OWN_SYSTEM_CODE);//发起系统代码
		toupper.setStringItem("TELLER_CODE", 0,(String)map.get("TELLER_CODE"));//员工卡工号
		SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");  
		//获取当前系统的时间 
		String localdate = sf.format(new Date());  //交易日期
		toupper.setStringItem("LOCALDATE", 0,localdate);
		
		// The time comes from its own clock read, formatted like 140509 for 14:05:09.
		sf = new SimpleDateFormat("HHmmss");   
		String localtime = sf.format(new Date());  

		toupper.setStringItem("LOCALTIME", 0,localtime);
		toupper.setStringItem("IS_AUTH", 0,(String)map.get("IS_AUTH"));//是否需要授权
		toupper.setStringItem("SENDINST", 0,ConstUtil.OWN_SYSTEM_CODE);//操作员发送系统
		toupper.setStringItem("DESTINST", 0,ConstUtil.GUIYUAN_SYSTEM_CODE);//系统接收方
		toupper.setStringItem("SYS_TRACE_NO", 0,(String)map.get("SYS_TRACE_NO"));
		String[] strs;
		// callToupper logs its own failures and then returns null. The finally block still ends
		// the session, and the null array goes on to responseInfoMap.
		try {
			strs = joiltutil.callToupper(toupper);
		} finally {
			//DestroySession
			joiltutil.destroySession(session); 
		}
		return responseInfoMap(strs);
	}
	
	/*
	 * 用户注销上送详细信息
	 * 
	 */
	public static Map<String,Object> sendUserLoginOut(Map<String,Object> map) throws Exception{
		log.info("上送详细信息为:" + map);
		JoltToupper joiltutil = new JoltToupper();
		JoltSession  session = joiltutil.getJoltRemoteService(); 
		JoltRemoteService toupper = joiltutil.getToupper(ConstUtil.CHANNESERVERNAME,session);

		// Logout sends CHG_TELLER_NO in place of the registration's TELLER_NAME, PERSONCODE and
		// TELLER_INST.
		toupper.setStringItem("PCODE", 0,"612030");
		toupper.setStringItem("SEQNO", 0,(String)map.get("SEQNO"));//全局交易序列号
		toupper.setStringItem("CHG_TELLER_NO", 0,(String)map.get("CHG_TELLER_NO"));//员工卡工号
		toupper.setStringItem("TRANSINST", 0,ConstUtil.OWN_SYSTEM_CODE);//发起系统代码
		toupper.setStringItem("TELLER_CODE", 0,(String)map.get("TELLER_CODE"));//员工卡工号
		SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");  
		//获取当前系统的时间 
		String localdate = sf.format(new Date());  //交易日期
		toupper.setStringItem("LOCALDATE", 0,localdate);
		
		sf = new SimpleDateFormat("HHmmss");   
		String localtime = sf.format(new Date());  

		toupper.setStringItem("LOCALTIME", 0,localtime);
		toupper.setStringItem("IS_AUTH", 0,(String)map.get("IS_AUTH"));//是否需要授权
		toupper.setStringItem("SENDINST", 0,ConstUtil.OWN_SYSTEM_CODE);//操作员发送系统
		toupper.setStringItem("DESTINST", 0,ConstUtil.GUIYUAN_SYSTEM_CODE);//系统接收方
		toupper.setStringItem("SYS_TRACE_NO", 0,(String)map.get("SYS_TRACE_NO"));
		String[] strs;
		try {
			strs = joiltutil.callToupper(toupper);
			// Unlike registration, each raw response string is logged here. A null array from a
			// failed call throws NullPointerException inside the try, so the session is still
			// ended before the exception propagates.
			for(String str:strs){
				log.info("响应信息：" + str);
			}
		} finally {
			//DestroySession
			joiltutil.destroySession(session); 
		}
		return responseInfoMap(strs);
	}
	
	/**
	 * Each element must contain the marker [0]S=". The trimmed text before the marker becomes the
	 * key and the trimmed text after it the value, e.g. RESPCODE[0]S="000000 gives RESPCODE ->
	 * 000000. An element without the marker has no s[1] and throws ArrayIndexOutOfBoundsException,
	 * a null array throws NullPointerException, and a repeated key keeps its last value.
	 */
	public static Map<String,Object> responseInfoMap(String[] strPar){
		Map<String,Object> returnmap = new HashMap<String, Object>();
		for(int i = 0;i < strPar.length;i++){
			String[] s = strPar[i].split("\\[0]S=\"");
			returnmap.put(s[0].trim(),s[1].trim()); 
			log.info("responseInfoMap s[0]:" + s[0]);
			log.info("responseInfoMap s[1]:" + s[1]);
		}
		log.info("return map :" + returnmap);
		return returnmap;
	}
	
	public static void main(String[] args) throws Exception{
		
		// Runs only the logout sample; testregister is not called from here.
		JoltClientUtil.testloginout();
		
	}
	
	public static void testregister() throws Exception{
		Map<String,Object> map = new HashMap<String, Object>();
		map.put("PCODE", "612010");
		map.put("SEQNO", "20000000002000000000");
		map.put("TELLER_NAME", "张明");
		map.put("PERSONCODE", "110101199003070011");
		map.put("TELLER_INST", "11005293");
		map.put("TRANSINST", "99306000000");
		map.put("TELLER_CODE", "20000000001");
		map.put("IS_AUTH", "01");
		map.put("SYS_TRACE_NO", "2000000000200000000020000000001234");
		Map<String,Object> returnmap = JoltClientUtil.sendUserRegister(map);
		
		String respcode = (String)returnmap.get("RESPCODE");
		String chgno = (String)returnmap.get("CHG_TELLER_NO");
		String respinfo = (String)returnmap.get("RESPINFO");
	}
	
	public static void testloginout() throws Exception{
			Map<String,Object> map = new HashMap<String, Object>();
			map.put("PCODE", "612030");
			map.put("SEQNO", "20000000002000000001");
			map.put("CHG_TELLER_NO", "20000000002");
			map.put("PERSONCODE", "110101199003070011");
			map.put("TELLER_INST", "11005293");
			map.put("TRANSINST", "99306000000");
			map.put("TELLER_CODE", "20000000001");
			map.put("IS_AUTH", "01");
			map.put("SYS_TRACE_NO", "2000000000200000000020000000001235");
			Map<String,Object> returnmap = JoltClientUtil.sendUserLoginOut(map);
	}

}
