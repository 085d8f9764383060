/*
 * Tests two paths. main builds six MAC fields and has the base handler generate a MAC from them.
 * It then verifies a fixed MAC against fixed data through psbc_csp_api and prints the result.
 * dealPCDOENetTest sends a network-test request over a WebLogic Tuxedo connection: initWTC caches
 * the connection and the local date and time in static fields, the request fills an FML32 buffer
 * and calls DCC_SYSSIGN, and the reply maps to ReturnCode and ReturnDesc. All calls share this
 * static state.
 */
package cn.com.quavovik.psbc.service.zjqs.test;

import cn.com.quavovik.psbc.service.coin.FML32FieldTable;
import cn.com.quavovik.psbc.service.zjqs.handle.AbsQSServiceHandler;
import cn.com.quavovik.psbc.util.ConstUtil;

import datech.com.cn.psbc_csp_api;
import datech.com.cn.psbc_csp_handle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;

import weblogic.wtc.gwt.TuxedoConnection;
import weblogic.wtc.gwt.TuxedoConnectionFactory;
import weblogic.wtc.jatmi.CallDescriptor;
import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TypedFML32;

/**
 * wtc通道
 */

public class WtcTest  extends AbsQSServiceHandler {
	// 创建服务连接工厂对象
	private static TuxedoConnectionFactory tcf = null;
	// 创建服务连接对象
	private static TuxedoConnection tc = null;
	// 日期时间格式
	private static SimpleDateFormat sf = null;
	// 系统本地日期和时间
	private static String localdate = null;
	/**
	 * initWTC sets this as HHmmss and localdate as yyyyMMdd; each request carries both.
	 */
	private static String localtime = null;
	
	public static void main(String[] args) throws Exception {
		
		
		
		String[] encdata = new String[6];
		encdata[0] = "020780";
		encdata[1] = "0";
		encdata[2] = "00000000000000000010";
		// Index 3 is the account date; the other fields are fixed literals.
		encdata[3] = ConstUtil.getAccountDate();
		encdata[4] = "99306000000";
		encdata[5] = "156";
		
		// The returned MAC is not kept; the call only exercises generation and its log line.
		AbsQSServiceHandler test = new AbsQSServiceHandler();
		test.genMac(encdata);
		
		
		
		
		
		boolean verify = false;

		byte[] subjectID = ConstUtil.OWN_SYSTEM_CODE.getBytes();
		
		byte[] userData = "32134 001299 231564 2315645 2133454".getBytes();
		byte[] macData = "1E113CB0038035B9".getBytes();

		psbc_csp_api psbcCspApi = new psbc_csp_api();

		psbc_csp_handle cspHandle = new psbc_csp_handle();

		psbcCspApi.PSBC_Connect(null);

		int algoType = 2; // MAC生成时使用的算法类型

		verify = psbcCspApi.PSBC_VerifyMac(cspHandle, algoType, subjectID,
				userData, macData);

		System.out.println(verify);
		
	}

	
	

	/**
	 * A connection is looked up only when none is cached or the cached one is terminated, so later
	 * calls reuse it. The date and time are refreshed on each call unless an exception is logged
	 * first.
	 */
	public static void initWTC() {
		// 初始化服务连接
		try {
			if (tc == null || tc.isTerminated()) {
				Context ct = new InitialContext();
				tcf = (TuxedoConnectionFactory) ct
						.lookup("tuxedo.services.TuxedoConnection");
				tc = tcf.getTuxedoConnection();
				CallDescriptor ci = null;
				if (ci != null) {
					tc.tpgetrply(ci, 32);
				}
				if (tc == null) {
				
					log.debug("TuxedoConnection is null");
				}else{
					log.debug("getTuxedoConnection successed");
				}
			}
				// 系统本地日期和时间
				sf = new SimpleDateFormat("yyyyMMdd");
				localdate = sf.format(new Date());
				sf = new SimpleDateFormat("HHmmss");
				localtime = sf.format(new Date());

		} catch (Exception e) {
			log.error("error:",e);

		}
	}
	
	
	/**
	 * 网络测试
	 * */
	public static Map<String,Object> dealPCDOENetTest(String accdat){
		 // This stays null until the reply is read, so an earlier failure reports a null
		 // ReturnDesc.
		 String responseInfo = null;
		 Map<String,Object> map=new HashMap<String,Object>();
		// If initWTC could not connect, tc may be null or terminated; tpcall then throws and the
		// catch sets ReturnCode to false.
		initWTC();
		// 超时值
		int time_out = 0;
		Reply reply = null;
		TypedFML32 fml32 = new TypedFML32();
		
		String trancode="501";
		String buscode="000100";
		
	    try  {
	    	// 网络测试交易
			fml32.Fchg(FML32FieldTable.PCODE, 0, buscode);
			fml32.Fchg(FML32FieldTable.LOCALTIME, 0, localtime);// 交易时间
			fml32.Fchg(FML32FieldTable.LOCALDATE, 0, localdate);// 交易日期
			fml32.Fchg(FML32FieldTable.CLEARDATE, 0, accdat);// 账务日期
			fml32.Fchg(FML32FieldTable.SENDINST,0, ConstUtil.OWN_SYSTEM_CODE);// 发起机构代码
			fml32.Fchg(FML32FieldTable.RESPCODE, 0, "");// 返回码
			fml32.Fchg(FML32FieldTable.RESPINFO, 0, "");// 返回信息
			fml32.Fchg(FML32FieldTable.NETWORK_CODE, 0,trancode );//交易码
			
			log.info("before tpcall .......");
			reply = tc.tpcall("DCC_SYSSIGN", fml32, time_out);
			log.info("tpcall success..........");
			
			TypedFML32 revfml = null;
			revfml = (TypedFML32) reply.getReplyBuffer();
			log.info("获取网络测试信息.....");
			log.info("NetTest RESPONSE=" + revfml.Fget(FML32FieldTable.RESPCODE, 0));
			log.info("SENDINST=" + revfml.Fget(FML32FieldTable.SENDINST, 0));
			responseInfo = (String) revfml.Fget(FML32FieldTable.RESPINFO,0); 
			// Only a response code of 000000 counts as success.
			if("000000".equals(revfml.Fget(FML32FieldTable.RESPCODE, 0)))
				map.put("ReturnCode", true);// 返回码
			else
				map.put("ReturnCode", false);
			map.put("ReturnDesc", responseInfo);//返回信息
			// After tpterm, the next initWTC call sees a terminated connection and opens a fresh
			// one.
			tc.tpterm();//关闭连接
	    }catch (Exception e) {
	    	// Any failure, including a missing connection or reply, yields ReturnCode false.
	    	map.put("ReturnCode", false);
			map.put("ReturnDesc", responseInfo);
			log.error("网络测试error:",e);
		}
		return map;
	}
}
