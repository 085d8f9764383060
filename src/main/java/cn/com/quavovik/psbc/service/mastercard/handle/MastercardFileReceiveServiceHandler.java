/*
 * Receives one file per socket connection from a trusted peer and hands it to a callback for
 * saving. run reads an 8-digit total length, a 14-byte name and then exactly the remaining content
 * bytes, and storeRcvFile rejects names with directory parts before invoking the callback.
 */
package cn.com.quavovik.psbc.service.mastercard.handle;

import cn.com.quavovik.eibs.StreamImpl;
import cn.com.quavovik.psbc.service.ServiceTrustManager;

import com.quavovik.eibs.interfaceWork.texudo.Fml32Convertor;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;

/**
 * Socket Client handler
 * 
 */
public class MastercardFileReceiveServiceHandler extends Thread {
	static final Log logger = LogFactory.getLog(MastercardServiceHandler.class);
	private Socket socket;
	private ICallback callback;
	private Gson gs;
	Fml32Convertor fml32Convertor;
	private byte[] jsnbuf;
	
	public MastercardFileReceiveServiceHandler(Socket socket, ICallback callback) throws IOException {
		this.socket = socket;
		this.callback = callback;
		gs = new Gson();
		fml32Convertor = new Fml32Convertor();
	}

	/*
	 * 接收客户端发送的文件（8位总长度 + 14位文件名 + 文件内容）并交由回调保存。
	 */
	@Override
	public void run() {
		// 判断请求ip是否可用
		String address = socket.getInetAddress().getHostAddress();
		logger.info("Incomming connection from " + address);
		// An untrusted address returns here, before the try, so nothing is read.
		if (!ServiceTrustManager.MasterCardConfig.trust(address)){
			return ;
		}
		Map<String,Object> msgMap = new HashMap<String,Object>();
		

		byte[] buffer = new byte[8];
		try{
			// 1. 接收文件长度
			IOUtils.readFully(socket.getInputStream(), buffer);
			logger.info("接收文件长度:" + new String(buffer));
			
			// 2.接收文件名
			byte[] nameBuffer = new byte[14];
			IOUtils.readFully(socket.getInputStream(), nameBuffer);
			String fileName = new String(nameBuffer);
			logger.info("文件名称:" + new String(nameBuffer));			

			// 3. 接收文件内容（总长度扣除长度域和文件名）
			int messageLength = Integer.parseInt(new String(buffer))-22;
			buffer = new byte[messageLength];
			IOUtils.readFully(socket.getInputStream(), buffer);
			// ISO-8859-1 is used only for the log line; the raw bytes are what gets stored.
			String gmStr = new String(buffer,"ISO-8859-1");
			jsnbuf = buffer;
			logger.info("文件内容:" + gmStr);
			
			//4. 写入文件
			boolean flg = storeRcvFile(fileName,buffer);
			if(flg)
				logger.info("file save successed!!");
			else
				logger.info("file save failed!!");
			
		}catch(IOException e) {
			e.printStackTrace();
		} finally {
			
			logger.debug("MastercardFileTranferServiceHandler关闭客户端连接");
			IOUtils.closeQuietly(socket);
		}
	}

	/**
	 * 保存接收到的文件
	 * 
	 * @param fileName
	 *            文件名称
	 * @param buffer
	 *            文件内容
	 * @return 处理状态
	 */
	
	private synchronized boolean storeRcvFile(String fileName,byte[] buffer) {
		if (!isPlainFileName(fileName)) {
			logger.info("文件名称不合法:" + fileName);
			return false;
		}
		// The callback must return a Boolean. The name it receives is the untrimmed 14-character
		// string, padding included.
		return (Boolean) callback.invoke(fileName,new StreamImpl(new ByteArrayInputStream(buffer)));
	}

	/**
	 * 判断文件名称是否为不含目录部分的单一文件名
	 * 
	 * @param fileName
	 *            文件名称
	 * @return 是否为单一文件名
	 */
	private static boolean isPlainFileName(String fileName) {
		// Trimming affects only this check: ../x or a\b is rejected for its separator, and a bare
		// . or .. is rejected even when padded with spaces.
		String name = fileName.trim();
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0
				&& !".".equals(name) && !"..".equals(name);
	}
	
}
