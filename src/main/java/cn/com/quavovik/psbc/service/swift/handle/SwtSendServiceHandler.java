/*
 * Pushes one pending SWIFT file to a front-end server over a socket. dealSwtToTxqz first checks a
 * status flag in msgMap and asks fetchToSendCallback for a file name. If the file is not on local
 * disk, it downloads it from the file server. It then tries the configured server addresses in
 * order and uses the first one that connects. That server gets the file as a length-prefixed "SWT"
 * frame and answers with a length-prefixed JSON reply. The outcome is passed to the callback
 * argument, and the static callback and gson fields are shared by every caller.
 */
package cn.com.quavovik.psbc.service.swift.handle;

import cn.com.quavovik.psbc.client.imp.FileImp;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.util.ConstUtil;

import com.google.gson.Gson;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;
import org.sss.util.ContainerUtils;

public class SwtSendServiceHandler extends Thread {

	/**
	 * Static, so each constructor call replaces it for every user; dealSwtToTxqz does not read it
	 * because its own callback parameter shadows it.
	 */
	private static ICallback callback;
	static final Log log = LogFactory.getLog(SwtSendServiceHandler.class);
	static final int STATUS_CLOSE = 0;
	static final int STATUS_NORMAL = 1;
	static final String POSTFIX_STATUS = "ReqService";
	private static Gson gson;
										 

	/**
	 * The key is prefix plus "ReqService", e.g. "SwtMQSend" reads "SwtMQSendReqService"; "Y" or
	 * "X" in any case means NORMAL, while null or any other value means CLOSE.
	 */
	final static int getStatus(Map<String, String> map, String prefix)
	{

		String status = map.get(prefix + POSTFIX_STATUS);
		log.debug("getStatus:" + status);
		
		if ("Y".equalsIgnoreCase(status) || "X".equalsIgnoreCase(status))
			return STATUS_NORMAL;
		
		else
			return STATUS_CLOSE;
		
	}
	
	 public SwtSendServiceHandler(ICallback callback) {
		 this.callback = callback;
	 }

	/**
	 * Reads exactly length bytes without consuming past them; a stream that ends early throws
	 * EOFException.
	 */
	private static byte[] readMessage(InputStream in, int length) throws IOException {
		if (length < 0)
			throw new IOException("invalid message length: " + length);
		byte[] data = IOUtils.toByteArray(new BoundedInputStream(in, length));
		if (data.length != length)
			throw new EOFException("Length to read: " + length + " actual: " + data.length);
		return data;
	}

	/**
	 * SWIFT报文发送至通讯前置处理
	 */
	public static void dealSwtToTxqz(IState state,Map msgMap,ICallback fetchToSendCallback,ICallback callback){
		 gson = new Gson();
		int status = getStatus(msgMap, "SwtMQSend");
		if (status == STATUS_NORMAL) {
			Socket socket = null;
			boolean flag = true;
			//文件服务器操作
			String fileName = (String)fetchToSendCallback.invoke(new Object[0]);
			log.info("SendSwtFile to Txqz :"+fileName);
			boolean existFlg = true;
			//文件名不为空时
			if (!ContainerUtils.isEmpty(fileName))
			{
				new FileImp();
				// Only a file missing from local disk is fetched from the file server; the
				// downloaded bytes are written to the same path so the later read finds them.
				boolean flg = ContainerUtils.fileExists(fileName);
				//文件不存在时
				if (!flg)
				{
					if(FileImp.fsExists(fileName))
					{
						Object fileContent = FileImp.fsDownload(fileName);
							if (ContainerUtils.isEmpty(fileContent) || fileContent == null)
							{
								log.info("fsDownload from fileserver is null.");
								existFlg = false;
							}else
							{
								log.info("fsDownload from fileserver is notnull.");
								byte[] buffer = null;
								File file = null;
								buffer = (byte[])fileContent;
								file = new File(fileName);
								try{
									FileOutputStream fos = new FileOutputStream(file);
									try{
										fos.write(buffer);
										fos.close();
									}catch (Exception e)
									{
										log.error("fsDownload writeOrClose error.");
										existFlg = false;
									}finally
									{
										IOUtils.closeQuietly(fos);
									}
								}catch (Exception e)
								{
									log.error("fsDownload error.");
									existFlg = false;
								}
							}
						
					}else
					{
						log.info("文件不存在。");
						existFlg = false;
					}
				}
				
			}
			
			// Sending needs a name plus a file that was either local or downloaded and written
			// without error.
			if (!ContainerUtils.isEmpty(fileName)&&existFlg)
			{

				String[] serverIps = ConstUtil.Txqz_Server .split(",");
				
				String serverIP = null;
				int port = ServicePortManager.SWT_RCV_PORT;
				log.info("port:" +port);
				for (int i = 0; i < serverIps.length; i++)
				{
					serverIP = serverIps[i];
					log.info("serverIP:" + serverIP);
					

					SocketAddress hostAddress = 
							new InetSocketAddress(serverIP, port);
					
					// A failed connect is only printed; the unconnected socket then fails the
					// isConnected check and the next address is tried.
					socket = new Socket();
					
					try {
						socket.connect(hostAddress);
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// The first address that connects is the only one used: the break below runs
					// whether the exchange succeeded, threw or the callback returned false.
					if (socket.isConnected())
					{

						Map<String, Object> map = new HashMap();
						
						try {
							
							String jsonStr = FileUtils.readFileToString(new File(fileName));
							
							log.info("jsonStr is :" + jsonStr );
							byte[] buffer = new byte[8];
							// Frame is an 8-digit zero-padded length, "SWT", then the file text,
							// e.g. 1234 bytes gives "00001234".
							String msglen = String.format("%08d", jsonStr.getBytes().length);
							// The header counts bytes in the default charset, which IOUtils.write
							// also uses for the body, so length and body agree.
							IOUtils.write(msglen, socket.getOutputStream());
							IOUtils.write("SWT", socket.getOutputStream());
							IOUtils.write(jsonStr, socket.getOutputStream());
							log.debug("开始接收通讯前置反馈信息。");
							
							buffer = new byte[8];
							// The reply mirrors the request framing: an 8-digit length, then that
							// many bytes of JSON.
							IOUtils.readFully(socket.getInputStream(), buffer);
							log.info("反馈信息长度:"+new String(buffer));
							int messageLength = Integer.parseInt(new String(buffer));
							buffer = readMessage(socket.getInputStream(), messageLength);
							String gmStr = new String(buffer);
							log.info("反馈信息内容:"+gmStr);
							map = gson.fromJson(gmStr, Map.class);
							String rspcod = (String) map.get("rspcod");
							String detail = (String) map.get("detail");
							// Only "000000" means success; a reply without rspcod makes equals
							// throw NullPointerException, which the IOException handler does not
							// catch. Both branches take detail from "desp".
							if (rspcod.equals("000000")) {
								flag = true;
								detail = (String) map.get("desp");
							}
							else {
								flag = false;
								detail = (String) map.get("desp");
							}
							// The callback must return a Boolean; a null result fails on unboxing.
							boolean updatefile = (boolean)callback.invoke(new Object[]{fileName,flag,detail});
							if(!updatefile)
							{
								log.debug("updateState失败,返回错误....");
								break;
							}
							
						} catch (IOException e) {
							e.printStackTrace();
						} finally {

							IOUtils.closeQuietly(socket);
							log.info("关闭客户端连接");
								
						}
						break;
					}
				
				}
			}
		}
	}
}
