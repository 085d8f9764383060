/*
 * Base thread class with helpers shared by the Rhqz handlers. It generates and verifies MACs
 * through psbc_csp_api, and it moves files either over EFTP or over a TransferManager channel,
 * chosen by ConstUtil.IS_EFTP_UPLOAD. Each MAC method opens its own connection, makes one call and
 * disconnects, so no session is kept between calls. getEncDataStr collects the message fields in
 * the fixed order that Mac.GenMacStr turns into MAC input. uploadFile and downloadFile catch
 * exceptions and report any failure as false.
 */
package cn.com.quavovik.psbc.service.rhqz.handle;

import cn.com.quavovik.psbc.service.zjqs.Mac;
import cn.com.quavovik.psbc.util.ConstUtil;

import com.quavovik.config.ConfigManager;
import cn.com.quavovik.psbc.service.eftp.EFTPManager;
import com.quavovik.transfer.Response;
import com.quavovik.transfer.TransferManager;

import datech.com.cn.psbc_csp_api;
import datech.com.cn.psbc_csp_handle;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AbsRhqzServiceHandler extends Thread{
	protected static final Log log = LogFactory.getLog(AbsRhqzServiceHandler.class);
	

	/**
	 * 建立MAC服务链接
	 * @return
	 */
	public static boolean createConn() {
		psbc_csp_api p_api = new psbc_csp_api();
		// Success means a return of 0 only; the session is disconnected before returning.
		int isResult = p_api.PSBC_Connect(null);
		p_api.PSBC_Disconnect(null);
		if(isResult == 0) //返回值为0则认为创建成功
		{
			log.info("createConn succ isResult:" + isResult);
			return true;
		} else {
			log.info("createConn fail isResult:" + isResult);
			// 记录日志
			return false;
		}
	}
	
	/**
	 * 取生成MAC所需的数据项
	 * @param msgMap
	 * @return
	 */
	String[] getEncDataStr(Map msgMap){
		// The slot order is part of the MAC input, so reordering breaks agreement with the peer. A
		// missing key leaves null in its slot, and a non-String value throws ClassCastException.
		String[] encstr = new String[11];

		encstr[0] = (String) msgMap.get("SEQNO");  	 //序号
		encstr[1] = (String) msgMap.get("ORGSEQNO"); //业务申请时报文序号
		// Right-aligns to 17 characters with two decimals: 1234.5 becomes ten spaces followed by
		// "1234.50". TX_AMOUNT must be a floating-point type or BigDecimal; an Integer makes
		// String.format throw IllegalFormatConversionException.
		encstr[2] = String.format("%17.2f", msgMap.get("TX_AMOUNT"));	// 交易金额 (17.2)
		encstr[3] = (String) msgMap.get("CURRENCY");   	//货币代码
		encstr[4] = (String) msgMap.get("INIDATE");    //日期时间
		encstr[5] = (String) msgMap.get("PAYER_BANK_ACCT") ;  //付款方开户账号
		encstr[6] = (String) msgMap.get("PAYER_BANK_NO");    //付款方开户行号
		encstr[7] = (String) msgMap.get("PAYER_BANK_ADR");   //付款方开户行地址
		encstr[8] = (String) msgMap.get("RECE_BANK_ACCT");   //收款方开户账号
		encstr[9] = (String) msgMap.get("RECE_BANK_NO");     //收款方开户行号
		encstr[10] = (String) msgMap.get("RECE_BANK_ADR");   //收款方开户行地址

		return encstr;
	}
	
	/**
	 * 验证MAC(固定自己的算法和密钥)
	 * @param msgMap
	 * @param verData
	 * @return
	 * @throws Exception
	 */
	public boolean verifyMac(Map msgMap,String[] verData)
	throws Exception{
		boolean verify = false;
		// Signs under this system's own code, while the byte[] overload below uses the
		// international-business code.
		byte[] subjectID = ConstUtil.OWN_SYSTEM_CODE.getBytes();
		byte[] userData = Mac.GenMacStr(verData);
		// The MAC is read from the map as a String; a missing MAC key throws NullPointerException.
		byte[] macData = ((String) msgMap.get("MAC")).getBytes();
		psbc_csp_api p_api = new psbc_csp_api();
		psbc_csp_handle cspHandle = new psbc_csp_handle();
		p_api.PSBC_Connect(null);
		int algoType = 2;
		verify = p_api.PSBC_VerifyMac(cspHandle, algoType, subjectID, userData, macData);
		p_api.PSBC_Disconnect(null);
		return verify;
	}
	
	
	/**
	 * 验证MAC(国际业务的密钥)
	 * @param GuojiMac
	 * @param verData
	 * @return
	 * @throws Exception
	 */
	public boolean verifyMac(byte[] GuojiMac, String[] verData)
	throws Exception{
		// Same steps as the Map overload, but the MAC arrives as raw bytes and the subject is
		// ConstUtil.GUOJIYEWU_SYSTEM_CODE.
		boolean verify = false;
		byte[] subjectID = ConstUtil.GUOJIYEWU_SYSTEM_CODE.getBytes();
		byte[] userData = Mac.GenMacStr(verData);
		byte[] macData = GuojiMac;
		psbc_csp_api p_api = new psbc_csp_api();
		psbc_csp_handle cspHandle = new psbc_csp_handle();
		p_api.PSBC_Connect(null);
		int algoType = 2;
		verify = p_api.PSBC_VerifyMac(cspHandle, algoType, subjectID, userData, macData);
		p_api.PSBC_Disconnect(null);
		return verify;
	}
	
	
	/**
	 * 生成MAC（直接调接口第三个参数）
	 * @param encData
	 * @return
	 * @throws Exception
	 */
	public byte[] genMac(String[] encData)
	throws Exception{
		byte[] subjectID = ConstUtil.OWN_SYSTEM_CODE.getBytes();
		byte[] userData = Mac.GenMacStr(encData);
		psbc_csp_api p_api = new psbc_csp_api();
		psbc_csp_handle cspHandle = new psbc_csp_handle();
		p_api.PSBC_Connect(null);
		int algoType = 2;
		// Returns null when the platform fails to produce a MAC, so callers must check for null
		// before using the result.
		byte[] encMacData = p_api.PSBC_GenMac(cspHandle, algoType, subjectID, userData);
		if(encMacData == null){
			log.info("\u5bc6\u7ba1\u5e73\u53f0\u751f\u6210MAC\u5931\u8d25");
		}else{
			log.info("MAC \u751f\u6210\u6210\u529f");
		}
		p_api.PSBC_Disconnect(null);
		return encMacData;
	}
	
	/**
	 * 生成MAC(第三个参数加工后的)
	 * @param encData
	 * @return
	 * @throws Exception
	 */
	public byte[] genMac(byte[] encData)
	throws Exception{
		byte[] subjectID = ConstUtil.OWN_SYSTEM_CODE.getBytes();
		// The bytes go to PSBC_GenMac unchanged, without Mac.GenMacStr, so the caller must pass
		// input that is already built.
		byte[] userData = encData;
		psbc_csp_api p_api = new psbc_csp_api();
		psbc_csp_handle cspHandle = new psbc_csp_handle();
		p_api.PSBC_Connect(null);
		int algoType = 2;
		byte[] encMacData = p_api.PSBC_GenMac(cspHandle, algoType, subjectID, userData);
		if(encMacData == null){
			log.info("\u5bc6\u7ba1\u5e73\u53f0\u751f\u6210MAC\u5931\u8d25");
		}else{
			log.info("MAC \u751f\u6210\u6210\u529f");
		}
		p_api.PSBC_Disconnect(null);
		return encMacData;
	}
	
	/**
	 * 上传文件
	 * @param filePath 
	 * @param fileName 
	 * @param targetSystemCode 
	 */
	public boolean uploadFile(String filePath, String fileName, String targetSystemCode)
	{
		boolean uploaded = false;
		try {
			log.debug("upload file:" + fileName);
			//通过EFTP发送电子凭证文件
			if(ConstUtil.IS_EFTP_UPLOAD){
				// targetSystemCode matters only on the EFTP path; the channel path ignores it.
				uploaded = eftpUpload(filePath, fileName, targetSystemCode);
			}
			//通过通道发送电子凭证文件
			else{
				uploaded = channelUpload(filePath, fileName);
			}
		} catch (Exception e) {
			log.error("upload file error:", e);
		}
		
		return uploaded;
	}

	/**
	 * EFTP上传电子凭证文件
	 * @param filePath 
	 * @param fileName 
	 * @param targetSystemCode 
	 * @throws Exception
	 */
	private boolean eftpUpload(String filePath, String fileName, String targetSystemCode) throws Exception {
		return EFTPManager.eftpUpload(targetSystemCode, filePath, fileName);
	}
	
	/**
	 * EFTP下载电子凭证文件
	 * @param filePath 
	 * @param fileName 
	 * @param systemFrom 
	 * @throws Exception
	 */
	private boolean eftpDownload(String filePath, String fileName, String systemFrom) throws Exception {
		return EFTPManager.eftpDownload(systemFrom, filePath, fileName);
	}
	
	/**
	 * 通过通道上传文件
	 * @param filePath 
	 * @param fileName 
	 * @throws Exception 
	 */
	private boolean channelUpload(String filePath, String fileName) throws Exception {
		boolean uploaded = false;
		
		TransferManager transferFile = new TransferManager();
		transferFile.setCfg(new ConfigManager());
		// The local path is plain concatenation, so filePath must end with a separator. The file
		// always goes to the same fixed remote directory.
		Response response = transferFile.put(filePath + fileName,  "/qs/bal/99306000000/");
		//201 文件上传成功响应码
		if ("201".equals(response.getResponseCode().trim())) {
			uploaded = true;
		}
		
		return uploaded;
	}
	
	/**
	 * 通过通道下载文件
	 * @param filePath 
	 * @param fileName 
	 * @throws Exception 
	 */
	private boolean channelDownload(String filePath, String fileName) throws Exception {
		boolean downloaded = false;
		
		TransferManager transferFile = new TransferManager();
		transferFile.setCfg(new ConfigManager());
		Response response = transferFile.get("/qs/bal/99306000000/", fileName, filePath);
		//200 文件下载成功响应码
		if ("200".equals(response.getResponseCode())) {
			downloaded = true;
		}
		
		return downloaded;
	}
	
	/**
	 * 下载文件
	 * @param filePath 
	 * @param fileName 
	 * @param systemFrom 
	 */
	public boolean downloadFile(String filePath, String fileName, String systemFrom)
	{
		boolean downloaded = false;
		try {
			//通过EFTP下载电子凭证文件
			if(ConstUtil.IS_EFTP_UPLOAD){
				// The same IS_EFTP_UPLOAD flag picks the download route as well; systemFrom is
				// used only by EFTP.
				downloaded = eftpDownload(filePath, fileName, systemFrom);
			}
			//通过通道下载电子凭证文件
			else{
				downloaded = channelDownload(filePath, fileName);
			}
		} catch (Exception e) {
			log.error("downloaded file error:", e);
		}
		
		return downloaded;
	}
}
