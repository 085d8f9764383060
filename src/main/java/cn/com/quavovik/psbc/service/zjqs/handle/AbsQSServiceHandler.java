package cn.com.quavovik.psbc.service.zjqs.handle;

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

/**
 * 清算系统上送服务端处理父类
 * 
 */
public class AbsQSServiceHandler extends Thread {

	protected static final Log log= LogFactory.getLog(AbsQSServiceHandler.class);

	
	/**
	 * 连接密管平台
	 * 
	 * @return 连接结果 true，成功；false，失败
	 */
	public static boolean createConn() {

		// Each call builds a new API object. Only a return code of 0 counts as connected; any
		// other code is logged and reported as false. The session is disconnected before returning.
		psbc_csp_api psbcCspApi = new psbc_csp_api();

		int isResult = psbcCspApi
				.PSBC_Connect(null);

		psbcCspApi.PSBC_Disconnect(null);


		if (isResult == 0) {
			log.info("createConn succ isResult:" + isResult);
			return true;
		} else {
			log.info("createConn fail isResult:" + isResult);
			return false;
		}
	}
	
	
	
	/**
	 * Builds the eleven MAC input fields in a fixed order. Reordering them changes the MAC, so
	 * both sides must build the same sequence. A missing key leaves a null entry.
	 */
	String[] getEncDataStr(Map msgMap) {
		// 用于MAC校验的拼装字符
		String[] encstr = new String[11];
		encstr[0] = (String) msgMap.get("SEQNO");
		encstr[1] = (String) msgMap.get("ORGSEQNO");
		// The amount is right-aligned and space-padded to 17 characters with two decimals, so
		// 1234.5 becomes ten spaces plus "1234.50". An Integer value here throws
		// IllegalFormatConversionException.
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
	 * 使用密管对报文明文进行MAC校验
	 * @param msgMap
	 *            MAC中数据
	 * @param verData
	 *            用于MAC校验的数据
	 * @return MAC校验结果
	 * @throws Exception
	 */
	public boolean verifyMac(Map msgMap, String[] verData) throws Exception {

		boolean verify = false;

		// The MAC field is read as text and sent as its bytes. A missing MAC key throws
		// NullPointerException before any connection is made.
		byte[] subjectID = ConstUtil.OWN_SYSTEM_CODE.getBytes();
		byte[] userData = Mac.GenMacStr(verData);
		byte[] macData = ((String) msgMap.get("MAC")).getBytes();

		psbc_csp_api psbcCspApi = new psbc_csp_api();

		psbc_csp_handle cspHandle = new psbc_csp_handle();

		psbcCspApi.PSBC_Connect(null);

		// Every generate and verify call here uses 2. Changing it on one side only makes
		// verification fail.
		int algoType = 2; // MAC生成时使用的算法类型
  
		verify = psbcCspApi.PSBC_VerifyMac(cspHandle, algoType, subjectID,
				userData, macData);

		psbcCspApi.PSBC_Disconnect(null);
 
		return verify;
	}

	
	
	
	/**
	 * 使用密管对报文明文进行MAC校验
	 * @param GuojiMac
	 *            MAC中数据
	 * @param verData
	 *            用于MAC校验的数据
	 * @return MAC校验结果
	 * @throws Exception
	 */
	public boolean verifyMac(byte[] GuojiMac, String[] verData) throws Exception {

		boolean verify = false;

		// This overload verifies against GUOJIYEWU_SYSTEM_CODE, not the own system code. The MAC
		// bytes are passed as given.
		byte[] subjectID = ConstUtil.GUOJIYEWU_SYSTEM_CODE.getBytes();
		byte[] userData = Mac.GenMacStr(verData);
		byte[] macData = GuojiMac;

		psbc_csp_api psbcCspApi = new psbc_csp_api();

		psbc_csp_handle cspHandle = new psbc_csp_handle();

		psbcCspApi.PSBC_Connect(null);

		int algoType = 2; // MAC生成时使用的算法类型
  
		verify = psbcCspApi.PSBC_VerifyMac(cspHandle, algoType, subjectID,
				userData, macData);

		psbcCspApi.PSBC_Disconnect(null);
 
		return verify;
	}

	
	
	

	
	
	/**
	 * 使用密管对报文明文进行MAC生成
	 * @param encData
	 *            用于MAC计算的数据
	 * @return MAC结果
	 * @throws Exception
	 */
	public byte[] genMac(String[] encData) throws Exception {

		 
		byte[] subjectID = ConstUtil.OWN_SYSTEM_CODE.getBytes();
		byte[] userData = Mac.GenMacStr(encData);

		psbc_csp_api psbcCspApi = new psbc_csp_api();

		psbc_csp_handle cspHandle = new psbc_csp_handle();

		psbcCspApi.PSBC_Connect(null);

		int algoType = 2; // MAC生成时使用的算法类型

		byte[] encMacData = psbcCspApi.PSBC_GenMac(cspHandle, algoType,
				subjectID, userData );

		// A null result means the platform failed. It is returned unchanged, so callers must check
		// for null.
		if (encMacData == null) {
			log.info("密管平台生成MAC失败");
		} else {
			log.info("MAC 生成成功");
		}
		psbcCspApi.PSBC_Disconnect(null);
 
		return encMacData;
	}

	/**
	 * 使用密管对报文明文进行MAC生成
	 * @param encData
	 *            用于MAC计算的数据
	 * @return MAC结果
	 * @throws Exception
	 */
	public byte[] genMac(byte[] encData) throws Exception {

		 
		byte[] subjectID = ConstUtil.OWN_SYSTEM_CODE.getBytes();
		// The bytes go to the platform as-is, without Mac.GenMacStr, so callers must pass the
		// already assembled MAC input.
		byte[] userData = encData;

		psbc_csp_api psbcCspApi = new psbc_csp_api();

		psbc_csp_handle cspHandle = new psbc_csp_handle();

		psbcCspApi.PSBC_Connect(null);

		int algoType = 2; // MAC生成时使用的算法类型

		byte[] encMacData = psbcCspApi.PSBC_GenMac(cspHandle, algoType,
				subjectID, userData );

		if (encMacData == null) {
			log.info("密管平台生成MAC失败");
		} else {
			log.info("MAC 生成成功");
		}
		psbcCspApi.PSBC_Disconnect(null);
 
		return encMacData;
	}

	
	
	

	/**
	 * 上传文件
	 * 
	 * @param filePath
	 *            本地路径
	 * @param fileName
	 *            文件名称
	 * @param targetSystemCode
	 *            目标系统
	 * @return 上传结果 true，成功；false，失败
	 */
	public boolean uploadFile(String filePath, String fileName,
			String targetSystemCode) {
		boolean uploaded = false;
		try {
			log.debug("upload file:"+fileName);
			// One flag chooses EFTP or the channel. Any exception is logged and turned into false,
			// so callers see only the boolean.
			if(ConstUtil.IS_EFTP_UPLOAD){
				uploaded = eftpUpload(filePath, fileName, targetSystemCode);
			}else{
				uploaded = channelUpload(filePath, fileName);
			}
		} catch (Exception e) {
			log.error("upload file error:",e);
		}

		return uploaded;

	}

	/**
	 * EFTP上传
	 * @param filePath
	 * @param fileName
	 * @param targetSystemCode
	 * @return
	 * @throws Exception
	 */
	private boolean eftpUpload(String filePath, String fileName,
			String targetSystemCode) throws Exception {
		// EFTPManager takes the system code first, unlike this method's parameter order.
		return EFTPManager.eftpUpload(targetSystemCode, filePath, fileName);
	}
	
	/**
	 * EFTP下载
	 * @param filePath
	 * @param fileName
	 * @param systemFrom
	 * @return
	 * @throws Exception
	 */
	private boolean eftpDownload(String filePath, String fileName, String systemFrom) throws Exception{
		return EFTPManager.eftpDownload(systemFrom,filePath, fileName);
	}
	
	
	
	/**
	 * 通道上载
	 * @param filePath
	 * @param fileName
	 * @return
	 * @throws Exception
	 */
	private boolean channelUpload(String filePath, String fileName) throws Exception{
		boolean uploaded = false;
		TransferManager transferFile = new TransferManager();
		transferFile.setCfg(new ConfigManager());
		// The path is joined without a separator, so filePath must end with one. The remote
		// directory is fixed.
		Response response = transferFile.put(filePath + fileName,
				"/qs/bal/99306000000/");
       
		// Only response code "201" counts as uploaded. A null code throws, and uploadFile reports
		// that as false.
		if ("201".equals(response.getResponseCode().trim())) {
			uploaded = true;
		}
		
		return uploaded;
	}
	
	/**
	 * 通道下载
	 * @param filePath
	 * @param fileName
	 * @return
	 * @throws Exception
	 */
	private boolean channelDownload(String filePath, String fileName) throws Exception{
		boolean downloaded = false;
		TransferManager transferFile = new TransferManager();
		transferFile.setCfg(new ConfigManager());
		//下载
		Response response = transferFile.get("/qs/bal/99306000000/", fileName,
				filePath);

		// Downloads need "200", and the code is not trimmed here, unlike the upload check.
		if ("200".equals(response.getResponseCode())) {
			downloaded = true;
		}
		
		return downloaded;
	}
	
	
	/**
	 * 下载文件
	 * 
	 * @param filePath
	 *            本地路径
	 * @param fileName
	 *            文件名称
	 * @param systemFrom
	 *            目标系统
	 * @return 下载结果 true，成功；false，失败
	 */
	public boolean downloadFile(String filePath, String fileName,
			String systemFrom) {
		boolean downloaded = false;
		try {
			// The same IS_EFTP_UPLOAD flag governs downloads. The channel path ignores systemFrom.
			if(ConstUtil.IS_EFTP_UPLOAD){
				downloaded = eftpDownload(filePath, fileName, systemFrom);
			}else{
				downloaded = channelDownload(filePath, fileName);
			}
		} catch (Exception e) {
			log.error("downloaded file error:",e);
		}

		return downloaded;

	}
}
