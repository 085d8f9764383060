/*
 * Serves one Guiyuan connection per handler instance. It checks the peer address against the
 * teller trust list, then reads a message framed as a 6-digit total length followed by XML. For
 * PCODE 611120 it downloads the named file, passes its rows to the callback and writes the request
 * document back with RESPCODE set. For any other PCODE it writes the document back unchanged. The
 * socket is closed in every case.
 */
package cn.com.quavovik.psbc.service.guiyuan.handle;

import cn.com.quavovik.psbc.service.ServiceTrustManager;
import cn.com.quavovik.psbc.service.branch.XmlReadAndWrite;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.sss.common.model.ICallback;

public class GuiyuanReceiveServiceHandler extends  AbsGYServiceGuiyuanHandler {

	private static Log log = LogFactory.getLog(GuiyuanReceiveServiceHandler.class);
	private Socket socket;
	private ICallback callback;

	public GuiyuanReceiveServiceHandler(Socket socket, ICallback callback) {
		this.socket = socket;
		this.callback = callback;
	}

	@Override
	public void run() {

		XmlReadAndWrite xreader = null;
		try {
			String address = this.socket.getInetAddress().getHostAddress();
			log.info("Incomming connection from " + address);

			// An untrusted peer gets no reply; the return still passes through the finally block,
			// which closes the socket.
			if(!ServiceTrustManager.TellerConfig.trust(address)){
				return;
			}
			log.info("connection is right");
			byte[] buffer = new byte[6];
			IOUtils.readFully(this.socket.getInputStream(), buffer);
			// The 6-digit header counts itself: "000106" means 100 bytes of XML follow. Text that
			// is not a number, or a length under 6, throws and ends up in the catch block.
			int msgLength = Integer.parseInt(new String(buffer));
			buffer = new byte[msgLength-6];
			IOUtils.readFully(this.socket.getInputStream(), buffer);
			// Bytes are decoded with the platform default charset, matching the getBytes() used
			// when the reply is sent.
			String xml = new String(buffer);
			xreader = new XmlReadAndWrite(xml);
			String pcode = xreader.getXmlNoticeByNode("PCODE");
			log.info("PCODE=" + pcode);
			if("611120".equals(pcode)){//柜员信息同步交易
				// FILE_NAME names the file to fetch from the file service; DownLoadGuiyuanXMLtoMap
				// checks that it is a plain name before using it.
				String fileName = xreader.getXmlNoticeByNode("FILE_NAME");//从收到的报文中获取文件名，不是保存在本地的文件
				Map<String, Object> map= DownLoadGuiyuanXMLtoMap(fileName);
				if(map!=null){
					// The unboxing cast relies on ReturnCode always being a Boolean, which
					// DownLoadGuiyuanXMLtoMap guarantees.
					if(!(Boolean) map.get("ReturnCode")){
						xreader.setXmlNoticeByNode("RESPCODE", "999999");
						sendResponseToGuiyuan(xreader.getDoc());
						log.info(map.get("ReturnDesc"));
					}else if(SaveGuiyuanInfo(map)){
						log.info("柜员信息保存成功");
						xreader.setXmlNoticeByNode("RESPCODE", "000000");
						sendResponseToGuiyuan(xreader.getDoc());
					}else{
						xreader.setXmlNoticeByNode("RESPCODE", "999999");
						sendResponseToGuiyuan(xreader.getDoc());
						log.info("柜员信息保存失败");
					}
				}
			}
			else{
				// 其他交易
				sendResponseToGuiyuan(xreader.getDoc());
			}
		}
		catch (Exception e) {
			if (xreader != null) {
				xreader.setXmlNoticeByNode("RESPCODE", "999999");
			}
			log.error("Receive Message Throw Exception............", e);
		}
		finally {
			IOUtils.closeQuietly(this.socket);
		}
		
	}
	

	/**
	 * Frames the reply the same way requests are read: a 6-digit length that includes itself, then
	 * the XML bytes. A 94-byte document is sent as "000100" followed by the document.
	 */
	public void sendResponseToGuiyuan(Document document)
	        throws IOException {
	        String xml = document.asXML();
	        byte[] buffer = xml.getBytes();
	        IOUtils.write(String.format("%06d", 6 + buffer.length), socket.getOutputStream());
	        IOUtils.write(buffer, socket.getOutputStream());
	        log.info("Soceket 发送消息成功");
	    }

	/**
	 * Hands the parsed rows and the code "611120" to the host callback, which decides whether
	 * saving succeeded. The callback's result must be a non-null Boolean for the unboxing to work.
	 */
	public boolean SaveGuiyuanInfo(Map<String, Object> map){
		// 柜员信息交给主机回调保存
		if (callback == null) {
			return false;
		}
		boolean isSave = (Boolean) callback.invoke(new Object[]{map.get("ReturnDesc"), "611120"});
		
		return isSave;
	}
	
	
	/**
	 * Starts a standalone listener on port 8103 with one thread per connection. Because callback
	 * is null, every 611120 request is answered with RESPCODE 999999.
	 */
	public static void main(String[] args)
			throws Exception
		{
			ServerSocket ss = new ServerSocket(8103);
			while (true) {
				Socket socket = ss.accept();
				new GuiyuanReceiveServiceHandler(socket, null).start();
		    }
		}
}
