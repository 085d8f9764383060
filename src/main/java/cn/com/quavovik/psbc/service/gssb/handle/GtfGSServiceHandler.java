/*
 * Base thread class for GSSB handlers, giving them file upload and download through
 * EFTPConnection. Both directions read the server name from eftp_app_conf.properties, then the
 * user name and password keyed by that server name. Transfers happen only when
 * ConstUtil.IS_EFTP_UPLOAD is true; otherwise the methods return false. Exceptions are logged and
 * turned into false, so callers only see success or failure.
 */
package cn.com.quavovik.psbc.service.gssb.handle;

import cn.com.quavovik.psbc.util.ConstUtil;
import cn.com.quavovik.psbc.util.PropertyUtil;

import cn.com.quavovik.psbc.service.eftp.EFTPConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GtfGSServiceHandler extends Thread{
	
	protected static final Log log = LogFactory.getLog(GtfGSServiceHandler.class);

	/**
	 * Returns false when the EFTP flag is off or the transfer throws; true only when
	 * EFTPConnection.send reports success.
	 */
	public boolean uploadFile(String filePath,String fileName,String targetSystemCode){
		boolean uploaded = 	false;
		try {
			log.debug("upload file:"+fileName);
			if(ConstUtil.IS_EFTP_UPLOAD){
				uploaded = eftpUpload(filePath,fileName,targetSystemCode);
			}
		} catch (Exception e) {
			log.error("upload file error:", e);
		}
		return uploaded;
	}
	
	private boolean eftpUpload(String filePath,String fileName,String targetSystemCode) throws Exception{
		boolean uploaded = 	false;
		log.debug("upload file using eftp");
		String serverName = PropertyUtil.getProperty("eftp_app_conf.properties", "eftp_server");
		String userName = PropertyUtil.getProperty("eftp_app_conf.properties", serverName+".user_name");
		String passwd = PropertyUtil.getProperty("eftp_app_conf.properties", serverName+".passwd");
		EFTPConnection connection = new EFTPConnection();
		// The path is plain concatenation, so filePath must already end with a separator.
		uploaded = connection.send(serverName, userName, passwd, targetSystemCode, filePath+fileName);
		return uploaded;
	}



	private boolean eftpDownload(String filePath,String fileName,String systemFrom) throws Exception{
		boolean downloaded = 	false;
		String serverName = PropertyUtil.getProperty("eftp_app_conf.properties", "eftp_server");
		String userName = PropertyUtil.getProperty("eftp_app_conf.properties", serverName+".user_name");
		String passwd = PropertyUtil.getProperty("eftp_app_conf.properties", serverName+".passwd");
		EFTPConnection connection = new EFTPConnection();
		// Unlike upload, folder and name are passed separately, together with the system the file
		// comes from.
		downloaded = connection.recv(serverName, userName, passwd, filePath, fileName, systemFrom);
		return downloaded;
	}

	/**
	 * Download is governed by the same IS_EFTP_UPLOAD flag as upload.
	 */
	public boolean downloadFile(String filePath,String fileName,String systemFrom){
		boolean downloaded = 	false;
		try {
			if(ConstUtil.IS_EFTP_UPLOAD){
				downloaded = eftpDownload(filePath,fileName,systemFrom);
			}
		} catch (Exception e) {
			log.error("downloaded file error:", e);
		}
		return downloaded;
	}
}
