/*
 * Sends one file's text to the Rhqz server and reports the result through callback as a boolean
 * and a message. dealCipsToRhqz gets the file name from fetchToSendCallback and makes sure a local
 * copy exists, fetching it from the file server through FileImp when it is missing. It then
 * connects to ConstUtil.Rhqz_Server, writes a 9-digit length header followed by the body, and
 * reads back a 6-digit length, a 2-character code and a JSON body.
 */
package cn.com.quavovik.psbc.service.rhqz.handle;

import cn.com.quavovik.psbc.client.imp.FileImp;
import cn.com.quavovik.psbc.util.ConstUtil;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;
import org.sss.util.ContainerUtils;

public class RhqzSendServiceHandler extends Thread{
	private ICallback fetchToSendCallback;
	private ICallback callback;
	static final Log log = LogFactory.getLog(RhqzSendServiceHandler.class);
	
	public RhqzSendServiceHandler(ICallback fetchToSendCallback, ICallback callback){
		this.fetchToSendCallback = fetchToSendCallback;
		this.callback = callback;
	}
	
	public static void dealCipsToRhqz(IState state, ICallback fetchToSendCallback, ICallback callback) {
		String fileName= (String) fetchToSendCallback.invoke();
		log.info("QZ send file to Rhqz :"+fileName);
		// Stays true when the file already exists locally; any failure to fetch it clears the
		// flag, which stops the send below.
		boolean existFlg=true;
		//先去fs检查是否存在，存在则从fs取下来放在本地，不存在则不做处理
		if(!ContainerUtils.isEmpty(fileName)){
			FileImp fp= new FileImp();
			boolean flg = ContainerUtils.fileExists(fileName);
		if(!flg){
			if (fp.fsExists(fileName)) {
				Object object=fp.fsDownload(fileName);
				if(ContainerUtils.isEmpty(object)||object==null){
					log.info("fsDownload from fileserver is null.");
					existFlg=false;
				}else{
					log.info("fsDownload from fileserver is notnull.");
					byte[] buffer = null;
					File file = null;
					// The file server's result must be a byte array; it is written to the same
					// path the name refers to.
					buffer = (byte[]) object;
					file = new File(fileName);
					try {
						FileOutputStream fos = new FileOutputStream(file);
						try{
							fos.write(buffer);
							fos.close();
						}catch(Exception e){
							IOUtils.closeQuietly(fos);
							log.error("fsDownload writeOrClose error.");
							existFlg=false;
						}
					} catch (Exception e1) {
						log.error("fsDownload error.");
						existFlg=false;
					}
				}
			} else {
				log.info("\u6587\u4ef6\u4e0d\u5b58\u5728\u3002");
				existFlg=false;
			}
		}}
		//从本地发送到Rhqz服务端
		if(!ContainerUtils.isEmpty(fileName)&&existFlg){
		// Rhqz_Server must look like "host:port". A missing colon or a non-numeric port throws
		// here, and that exception is not caught in this method.
		String[] parts=ConstUtil.Rhqz_Server.split(":");
		String serverIP=parts[0];
		log.info("serverIP"+serverIP);
		int port=Integer.valueOf(parts[1]);
		log.info("port "+port);
		SocketAddress hostAddress = new InetSocketAddress(serverIP, port);
		//创建文件传输网络连接客户端
		Socket socket =new Socket();
		//创建json
		Gson gson = new Gson();
		//定义返回值
		boolean flag=true;
		//创建连接
		try {
			// A failed connect is printed and reported to callback; the socket then stays
			// unconnected and nothing is sent.
			socket.connect(hostAddress);
		} catch (IOException e) {
			e.printStackTrace();
			callback.invoke(false, e.getMessage());
		}
		//判断是否成功
		if (socket.isConnected()) {
			Map map = new HashMap();
			//开始连接文件服务器发送文件

			try {
				// The file is read with the platform charset, the same one getBytes uses for the
				// length header, so the byte count matches what is written.
				String jsonStr=FileUtils.readFileToString(new File(fileName));
				log.info("jsonStr is :"+jsonStr);
				//报文头
				byte[] buffer = new byte[9];
				// The 9-digit header counts itself plus the body's bytes in the platform
				// encoding, e.g. a 100-byte body gives "000000109".
				String msglen = String.format("%09d", 9 + jsonStr.getBytes().length);
				//发送数据
				IOUtils.write(msglen + jsonStr, socket.getOutputStream());
				//读取socket接口反馈信息
				log.debug("\u5f00\u59cb\u63a5\u6536\u63a5\u53e3\u53cd\u9988\u4fe1\u606f\u3002");
				//取报文长度
				buffer = new byte[6];
				IOUtils.readFully(socket.getInputStream(), buffer);
				log.info("\u53cd\u9988\u4fe1\u606f\u957f\u5ea6:" + new String(buffer));
				int messageLength;
				try {
					// The length counts the 6 length digits and the 2 code characters as well, so
					// "000058" leaves a 50-byte body.
					messageLength = Integer.parseInt(new String(buffer)) - 8;
				} catch (NumberFormatException e) {
					throw new IOException("invalid message length: " + new String(buffer));
				}
				// A declared length below 8, such as "000005", would give a negative body size and
				// is rejected as an IOException.
				if (messageLength < 0) {
					throw new IOException("invalid message length: " + new String(buffer));
				}
				//取业务代码
				buffer = new byte[2];
				IOUtils.readFully(socket.getInputStream(), buffer);
				String rspcod = new String(buffer);
				//取数据内容
				buffer = new byte[messageLength];
				// readFully throws EOFException if the server closes before the declared body
				// length has arrived.
				IOUtils.readFully(socket.getInputStream(), buffer);
				String gmStr = new String(buffer);
				log.info("\u53cd\u9988\u4fe1\u606f\u5185\u5bb9:" + gmStr);
				//把json转换为map
				map = gson.fromJson(gmStr, Map.class);
				// Code "00" means success and any other code means failure. Both cases pass the
				// JSON field "desp" to callback, and unchecked exceptions still reach the finally
				// block that closes the socket.
				if (rspcod.equals("00")) {
					flag = true;
					String message = (String) map.get("desp");
					//回调callback，返回反馈信息
					callback.invoke(flag, message);
				} else {
					flag = false;
					String message = (String) map.get("desp");
					//回调callback，返回反馈信息
					callback.invoke(flag, message);
				}
			} catch (IOException e) {
				// On IOException callback is invoked with false; the socket is still closed below.
				e.printStackTrace();
				callback.invoke(false, e.getMessage());
			} finally {
				//关闭客户端链接
				IOUtils.closeQuietly(socket);
				log.info("\u5173\u95ed\u5ba2\u6237\u7aef\u8fde\u63a5");
			}
		}}
	}
}
