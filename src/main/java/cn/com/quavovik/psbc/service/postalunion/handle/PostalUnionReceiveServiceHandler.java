/*
 * Accepts one connection per thread. If the peer address is trusted, it reads a length-prefixed
 * JSON message, writes its FileData field to a file named by FileName under the configured receive
 * directory, and uploads that file through FileImp. It answers with a 14-byte reply whose code is
 * 000000 once the upload has been attempted, whatever the outcome, or 999999 if any step throws.
 */
package cn.com.quavovik.psbc.service.postalunion.handle;

import cn.com.quavovik.psbc.client.imp.FileImp;
import cn.com.quavovik.psbc.service.ServiceTrustManager;

import com.quavovik.eibs.interfaceWork.json.JsonConvertor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * 邮银返回报文处理
 * 
 *
 */
public class PostalUnionReceiveServiceHandler extends Thread {

	static final Log log = LogFactory.getLog(PostalUnionReceiveServiceHandler.class);
	private Socket socket;
	private String receiveDir = "";

	/**
	 * 构造方法
	 * 
	 * @param socket 客户端Socket
	 * @param paraMap 参数表，从中读取PostalUnionReceiveDir作为文件存放目录
	 * @throws IOException 异常
	 */
	public PostalUnionReceiveServiceHandler(Socket socket,
			Map<String, String> paraMap) throws IOException {
		this.socket = socket;
		// A missing PostalUnionReceiveDir falls back to the empty string, so the path logic in run
		// never sees null.
		receiveDir = paraMap.get("PostalUnionReceiveDir");
		if (receiveDir == null) {
			receiveDir = "";
		}
	}

	/**
	 * 消息处理方法
	 */
	public void run() {
		InputStream is = null;
		try {
			String address = socket.getInetAddress().getHostAddress();
			log.info("Incomming connection from " + address);
            boolean isTrusted=ServiceTrustManager.PostalUnionConfig.trust(address);
            // An untrusted peer gets no reply, and the finally block still closes the socket.
            if(!isTrusted){
            	return;
            }
            log.info("trust address, begin message process");
			// 8位lenght|报文体
			byte[] buffer = new byte[8];
			is = socket.getInputStream();
			IOUtils.readFully(is, buffer);
			log.info("请求报文长度:" + new String(buffer));
			// The 8-digit header counts itself, so a header of 00000120 leaves 112 body bytes to
			// read; a non-numeric header throws and yields the 999999 reply.
			int length = Integer.parseInt( new String(buffer)) - 8;
			log.debug("buffer 长度：" + length);
			buffer = new byte[length];
			IOUtils.readFully(is, buffer);
			final String mapString = new String(buffer);
			log.info("报文内容:" + mapString);

			Map<String, Object> map = JsonConvertor.byteToMap(buffer, Map.class);
			
			String fileName = (String)map.get("FileName");
			String fileData = (String)map.get("FileData");
			String filePath = "";
			String baseDir = "";
			if(receiveDir.endsWith("/") || receiveDir.endsWith("\\")){
				baseDir = receiveDir;
				filePath = receiveDir + fileName;
			}else{
				baseDir = receiveDir + "/";
				filePath = receiveDir + "/" + fileName;
			}
			// Names such as ../x that would resolve outside the base directory are rejected before
			// anything is written.
			if (!isInsideDir(new File(baseDir), new File(filePath))) {
				throw new IOException("Invalid file name: " + fileName);
			}
			FileUtils.writeStringToFile(new File(filePath), fileData, false);
			
			FileImp ft = new FileImp();
			boolean flg = ft.fsUpload(filePath);
			
			if(flg){
				log.info("uploadToFileServerSuccess.");
			}else{
				log.info("uploadToFileServerFailure.");
			}
			
			// The header 00000014 covers its own 8 bytes plus the 6-byte result code.
			IOUtils.write(String.format("%08d", 14), socket.getOutputStream());
			IOUtils.write("000000", socket.getOutputStream());

		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			try {
				IOUtils.write(String.format("%08d", 14), socket.getOutputStream());
				IOUtils.write("999999", socket.getOutputStream());
			} catch (Exception ie) {
				log.error(ie);
				ie.printStackTrace();
			}
		} finally {
			log.debug("关闭客户端连接");
			IOUtils.closeQuietly(socket);
		}
	}

	private static boolean isInsideDir(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		// Both paths are canonicalised first, so .. segments are resolved; the length check also
		// rejects a target equal to the base itself.
		return targetPath.startsWith(basePath) && targetPath.length() > basePath.length();
	}
}
