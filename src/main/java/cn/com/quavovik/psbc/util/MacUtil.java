/*
 * Builds and checks MACs through a connect, call, disconnect cycle on psbc_csp_api, and assembles
 * the ordered field arrays that feed those calls. The String[] overloads turn the fields into
 * bytes with Mac.GenMacStr, so the slot order of the array from getEncDataStrForZJQS or
 * getEncDataStrForLJJZ decides which bytes are MACed. Every public method is static synchronized
 * on MacUtil.class, so within one class loader no two of them run at once. Generation uses the
 * OWN_SYSTEM_CODE subject and verification uses the GUOJIYEWU_SYSTEM_CODE subject.
 */
package cn.com.quavovik.psbc.util;

import cn.com.quavovik.psbc.service.zjqs.Mac;

import datech.com.cn.psbc_csp_api;
import datech.com.cn.psbc_csp_handle;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.sss.util.ContainerUtils;

public class MacUtil {

	static final Log logger  = LogFactory.getLog(MacUtil.class);

	/**
	 * 生成mac
	 * @param encData 加密数据
	 * @return
	 */
	public static synchronized byte[] genMac(String[] encData) {
		byte[] userData = Mac.GenMacStr(encData);
		// Calls the byte[] overload, which takes the same class lock again; Java monitors are
		// reentrant, so this nested call does not block.
		return genMac(userData);
	}

	/**
	 * 生成MAC
	 * @param encData 加密数据
	 * @return
	 */
	
	public static synchronized byte[] genMac(byte[] encData) {
		// A new API object is made per call, and PSBC_Disconnect in the finally block runs even
		// when connecting or generating threw.
		psbc_csp_api psbcCspApi = new psbc_csp_api();
		byte[] encMacData = null;
		try {
			byte[] subjectID = ConstUtil.OWN_SYSTEM_CODE.getBytes();
			byte[] userData = encData;
			psbc_csp_handle cspHandle = new psbc_csp_handle();
			psbcCspApi.PSBC_Connect(null);
			// verifyMac passes the same algorithm type 2.
			int algoType = 2;
			encMacData = psbcCspApi.PSBC_GenMac(cspHandle, algoType,
					subjectID, userData);
			// A null result is only logged, so callers get null back and must check for it.
			if(encMacData == null){
				logger.info("密管平台生成MAC失败");
			}else{
				logger.info("MAC生成成功:" + new String(encMacData));
			}
			
		}catch (Exception e) {
			logger.error(e);
			// Returns whatever was assigned before the exception, which is null when the connect
			// or generate call itself threw.
			return encMacData;
		} finally {
			psbcCspApi.PSBC_Disconnect(null);
		}
		return encMacData;
	}

	/**
	 * 验证mac
	 * @param mac mac数据
	 * @param verData 待验证数据
	 * @return
	 */
	public static synchronized boolean verifyMac(String mac, String[] verData) {
		// getBytes uses the JVM default charset, so the MAC bytes passed on depend on the platform
		// encoding.
		return verifyMac(mac.getBytes(), verData);
	}

	/**
	 * 验证mac
	 * @param macData mac数据
	 * @param verData 待验证数据
	 * @return
	 */
	public static synchronized boolean verifyMac(byte[] macData, String[] verData) {
		//验证标志
		boolean verify = false;
		psbc_csp_api psbcCspApi = new psbc_csp_api();
		try {

			// Unlike genMac, the subject here is GUOJIYEWU_SYSTEM_CODE.
			byte[] subjectID = ConstUtil.GUOJIYEWU_SYSTEM_CODE.getBytes();
			byte[] userData = Mac.GenMacStr(verData);
			psbc_csp_handle cspHandle = new psbc_csp_handle();
			psbcCspApi.PSBC_Connect(null);
			int algoType = 2;
			// verify stays false if any step before this assignment throws, and the catch returns
			// that false.
			verify = psbcCspApi.PSBC_VerifyMac(cspHandle, algoType,
					subjectID, userData, macData);
		} catch (Exception e) {
			logger.error(e);
			return verify;
		} finally {
			psbcCspApi.PSBC_Disconnect(null);
		}
		return verify;
	}

	/**
	 * 获得ZJQS签名接口所需要的加密数据字符串
	 * @param msgMap
	 * @return
	 */
	public static synchronized String[] getEncDataStrForZJQS(Map msgMap){
		// Missing keys leave null slots, and a non-String value for any other key fails the cast
		// with ClassCastException.
		String[] encstr = new String[11];
		encstr[0] = (String) msgMap.get("SEQNO");
		encstr[1] = (String) msgMap.get("ORGSEQNO");
		// TX_AMOUNT must be a floating type such as Double or BigDecimal for %f; e.g. 1234.5
		// becomes "1234.50" right-aligned with spaces to 17 characters.
		encstr[2] = String.format("%17.2f", msgMap.get("TX_AMOUNT"));
		encstr[3] = (String) msgMap.get("CURRENCY");
		encstr[4] = (String) msgMap.get("INIDATE");
		encstr[5] = (String) msgMap.get("PAYER_BANK_ACCT");
		encstr[6] = (String) msgMap.get("PAYER_BANK_NO");
		encstr[7] = (String) msgMap.get("PAYER_BANK_ADR");
		encstr[8] = (String) msgMap.get("RECE_BANK_ACCT");
		encstr[9] = (String) msgMap.get("RECE_BANK_NO");
		encstr[10] = (String) msgMap.get("RECE_BANK_ADR");
		return encstr;
	}

	/**
	 * 获得LJJZ签名接口所需要的加密数据字符串
	 * @param msgMap
	 * @return
	 */
	public static synchronized String[] getEncDataStrForLJJZ(Map msgMap){
		// PCODE and SEQNO are required, since toString on an absent value throws
		// NullPointerException; each other slot stays null when ContainerUtils.isEmpty holds for
		// its value.
		String[] encstr = new String[14];
		encstr[0] = msgMap.get("PCODE").toString();
		if (!ContainerUtils.isEmpty(msgMap.get("ACCOUNT")))
			encstr[1] = msgMap.get("ACCOUNT").toString();
		if (!ContainerUtils.isEmpty(msgMap.get("AMOUNT")))
			encstr[2] = String.format("%17.2f", msgMap.get("AMOUNT"));
		encstr[3] = msgMap.get("SEQNO").toString();
		if (!ContainerUtils.isEmpty(msgMap.get("LOCALTIME")))
			encstr[4] = msgMap.get("LOCALTIME").toString();
		if (!ContainerUtils.isEmpty(msgMap.get("CLEARDATE")))
			encstr[5] = msgMap.get("CLEARDATE").toString();
		if (!ContainerUtils.isEmpty(msgMap.get("TXN_FLAG")))
			encstr[6] = msgMap.get("TXN_FLAG").toString();
		if (!ContainerUtils.isEmpty(msgMap.get("TRANSINST")))
			encstr[7] = msgMap.get("TRANSINST").toString();
		if (!ContainerUtils.isEmpty(msgMap.get("RESPCODE")))
			encstr[8] = msgMap.get("RESPCODE").toString();
		if (!ContainerUtils.isEmpty(msgMap.get("CURRENCY")))
			encstr[9] = msgMap.get("CURRENCY").toString();
		if (!ContainerUtils.isEmpty(msgMap.get("SECUINFO")))
			encstr[10] = msgMap.get("SECUINFO").toString();
		if (!ContainerUtils.isEmpty(msgMap.get("NETMNGINFOCODE")))
			encstr[11] = msgMap.get("NETMNGINFOCODE").toString();
		if (!ContainerUtils.isEmpty(msgMap.get("DESTINST")))
			encstr[12] = msgMap.get("DESTINST").toString();
		if (!ContainerUtils.isEmpty(msgMap.get("F_FLAG")))
			encstr[13] = msgMap.get("F_FLAG").toString();
		return encstr;
	}

}
