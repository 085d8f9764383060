/*
 * Static entry points that move files between local disk, the file server behind FileImp and the
 * EFTP server. Each transfer reads the server name from eftp_app_conf.properties, then the user
 * name and password stored under keys prefixed by that name, and hands them to a fresh
 * EFTPConnection. Uploads first make sure the local file exists, fetching it from the file server
 * through fsDownload when it is absent. A successful download is copied to the file server
 * afterwards. Exceptions inside the transfer block are logged, and the method returns false.
 */
package cn.com.quavovik.psbc.service.eftp;

import cn.com.quavovik.psbc.client.imp.FileImp;
import cn.com.quavovik.psbc.util.PropertyUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sss.util.ContainerUtils;

public class EFTPManager {
	protected static final Log log = LogFactory.getLog(EFTPManager.class);

	public static boolean eftpDownload(String sendSystem, String downloadPath,
			String downloadFile) {
		boolean downloaded = false;
		try {
			log.debug("download file using eftp");
			// The server name is both the address given to open and the key prefix: if eftp_server
			// is "srv1", the credentials are read from "srv1.user_name" and "srv1.passwd".
			String serverName = PropertyUtil.getProperty(
					"eftp_app_conf.properties", "eftp_server");
			String userName = PropertyUtil.getProperty(
					"eftp_app_conf.properties", serverName + ".user_name");
			String passwd = PropertyUtil.getProperty(
					"eftp_app_conf.properties", serverName + ".passwd");

			EFTPConnection connection = new EFTPConnection();
			downloaded = connection.recv(serverName, userName, passwd, downloadPath, downloadFile, sendSystem);
		} catch (Exception e) {
			log.error(e);
		}
		
    	// The copy to the file server runs only after a successful receive, and it sits outside
    	// the try, so its exceptions reach the caller.
    	if(downloaded)
    	{
			FileImp.fsUpload(ContainerUtils.catPath(downloadPath, downloadFile));
    	}
		return downloaded;
	}

	public static boolean eftpUpload(String receiveSystem,
			String uploadFileFullName) {
		boolean uploaded = false;
		try {
			log.debug("upload file using eftp");
			String serverName = PropertyUtil.getProperty(
					"eftp_app_conf.properties", "eftp_server");
			String userName = PropertyUtil.getProperty(
					"eftp_app_conf.properties", serverName + ".user_name");
			String passwd = PropertyUtil.getProperty(
					"eftp_app_conf.properties", serverName + ".passwd");
			
			// The result of fsDownload is not checked. If the file server has nothing, send still
			// runs against the missing path, and its own result decides the return value.
			if(!new File(uploadFileFullName).exists())
				fsDownload(uploadFileFullName);

			EFTPConnection connection = new EFTPConnection();
			uploaded = connection.send(serverName, userName, passwd,
					receiveSystem, uploadFileFullName);
		} catch (Exception e) {
			log.error(e);
		}
		return uploaded;
	}

	public static boolean eftpUpload(String receiveSystem,
			String uploadFilePath, String uploadFileName) {
		boolean uploaded = false;
		try {
			log.debug("upload file using eftp");
			String serverName = PropertyUtil.getProperty(
					"eftp_app_conf.properties", "eftp_server");
			String userName = PropertyUtil.getProperty(
					"eftp_app_conf.properties", serverName + ".user_name");
			String passwd = PropertyUtil.getProperty(
					"eftp_app_conf.properties", serverName + ".passwd");
			
			// Path and name are joined with catPath, and the joined path is used for the existence
			// check, the fetch and the send alike.
			if(!new File(ContainerUtils.catPath(uploadFilePath, uploadFileName)).exists())
				fsDownload(ContainerUtils.catPath(uploadFilePath, uploadFileName));

			EFTPConnection connection = new EFTPConnection();
			uploaded = connection.send(serverName, userName, passwd,
					receiveSystem,ContainerUtils.catPath(uploadFilePath, uploadFileName));
		} catch (Exception e) {
			log.error(e);
		}
		return uploaded;
	}

	/**
	 * 发送信息文件
	 * 
	 * @param uploadFilePath
	 * @param uploadFileName
	 * @param filtyp
	 * @return
	 */
	public static boolean eftpInfoUpload(String uploadFilePath, String uploadFileName,String filtyp) {
		boolean uploaded = false;
		try {
			log.debug("upload file using eftp");
			String serverName = PropertyUtil.getProperty(
					"eftp_app_conf.properties", "eftp_server");
			String userName = PropertyUtil.getProperty(
					"eftp_app_conf.properties", serverName + ".user_name");
			String passwd = PropertyUtil.getProperty(
					"eftp_app_conf.properties", serverName + ".passwd");
			
			if(!new File(ContainerUtils.catPath(uploadFilePath, uploadFileName)).exists())
				fsDownload(ContainerUtils.catPath(uploadFilePath, uploadFileName));

			EFTPConnection connection = new EFTPConnection();
			// Unlike eftpUpload, this path builds a property record through sendInfo, and no
			// receiving system is passed in; the receiver is chosen there from filtyp and the file
			// name.
			uploaded = connection.sendInfo(serverName, userName, passwd,ContainerUtils.catPath(uploadFilePath, uploadFileName),filtyp);
		} catch (Exception e) {
			log.error(e);
		}
		return uploaded;
	}

	/**
	 * 根据文件的全路径发送信息文件
	 * @param uploadFullFileName
	 * @param filtyp
	 * @return
	 */
	public static boolean eftpInfoUpload(String uploadFullFileName,String filtyp) {
		boolean uploaded = false;
		try {
			log.debug("upload file using eftp");
			String serverName = PropertyUtil.getProperty(
					"eftp_app_conf.properties", "eftp_server");
			String userName = PropertyUtil.getProperty(
					"eftp_app_conf.properties", serverName + ".user_name");
			String passwd = PropertyUtil.getProperty(
					"eftp_app_conf.properties", serverName + ".passwd");
			
			if(!new File(uploadFullFileName).exists())
				fsDownload(uploadFullFileName);

			EFTPConnection connection = new EFTPConnection();
			// Same flow as the path-and-name overload, with the full name used directly.
			uploaded = connection.sendInfo(serverName, userName, passwd,uploadFullFileName,filtyp);
		} catch (Exception e) {
			log.error(e);
		}
		return uploaded;
	}

	/**
	 * 从文件服务器下载文件并写到本地同名路径
	 * @param fileName
	 * @return
	 */
	public  static File fsDownload(String fileName)
	{
		byte[] buffer = FileImp.fsDownload(fileName);
		// A null buffer means nothing is written and null is returned to the caller.
		if(buffer == null)
		{
			log.info("fsDownload from fileserver is null.");
			return null;
		}
		File file = new File(fileName);
		FileOutputStream fos = null;
		try
		{
			// Writes to the same path that was requested, replacing any existing file. A missing
			// parent directory makes the constructor throw, and that is only logged, so the File
			// is returned even when nothing was written.
			fos = new FileOutputStream(file);
			IOUtils.write(buffer, fos);
		}
		catch(Exception e)
		{
			log.error("fsDownload writeOrClose error.");
		}
		finally
		{
			// closeQuietly also accepts the null stream left when the constructor failed.
			IOUtils.closeQuietly(fos);
		}
		return file;
	}
}
