/*
 * Serves one inbound connection. The peer address is checked against the SWIFT trust list. The
 * request is framed as an 8-digit ASCII length, a 3-character type and that many body bytes. An
 * "SWT" body goes to the callback as a stream, a six-character code is written back, and the
 * socket is closed. run drives the exchange and uses readMessage and storeReceiveFileStream as
 * helpers.
 */
package cn.com.quavovik.psbc.service.swift.handle;

import cn.com.quavovik.eibs.StreamImpl;
import cn.com.quavovik.psbc.service.ServiceTrustManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.sss.common.model.ICallback;
import org.sss.common.model.IStream;

public class SwtReceiveServiceHandler extends Thread{

	static final Log log = LogFactory.getLog(SwtReceiveServiceHandler.class);
	
	private Socket socket;
	private ICallback callback;

	public SwtReceiveServiceHandler(Socket socket,ICallback callback) throws IOException {
		this.socket = socket;
		this.callback = callback;
	}
	
	/**
	 * 接收通讯前置发送的SWIFT报文并交由回调处理
	 */
	public void run() {
		ByteArrayOutputStream bos = null;
		String rspcod = null;
		try {
			// An untrusted peer gets no reply at all; the early return still passes through the
			// finally block, which closes the socket.
			String address = socket.getInetAddress().getHostAddress();
			log.info("Incomming connection from "+address);
		    //验证服务信任地址
		    if(!ServiceTrustManager.SwtConfig.trust(address))
		    	return;
		    log.info("trust address, begin message process");
		    
			//读请求报文总长度
			byte[] buffer = new byte[8];//报文长度的存储空间
			// The header must parse as an int, e.g. "00001234" gives 1234; non-numeric bytes make
			// parseInt throw, and the client then gets no response code.
			IOUtils.readFully(socket.getInputStream(), buffer);
			int length = Integer.parseInt(new String(buffer));
			log.info("请求报文长度为:"+length);
			
			//读报文类型
			buffer = new byte[3];//报文类型的存储空间
			IOUtils.readFully(socket.getInputStream(), buffer);
			String msgtyp = new String(buffer);
			log.info("报文类型："+msgtyp);
			//读请求业务报文
			buffer = readMessage(socket.getInputStream(), length);
			
			// A type other than "SWT" still has its whole body read first, so the stream is
			// drained before "999999" is sent.
			if("SWT".equals(msgtyp)){
				log.debug("接收完毕,将调用ICallback");
				if(storeReceiveFileStream(buffer)){
					log.debug("ICallback回调返回成功,将发送成功标志");
					rspcod = "000000";
				}else{
					log.debug("ICallback回调返回失败,将发送失败标志");
					rspcod = "999999";
				}
				
			}else{
				log.debug("接收到无效报文指令,将发送失败标志");
				rspcod = "999999";
			}
			log.info("向通讯前置发送响应信息(rspcod):"+rspcod);
			IOUtils.write(rspcod,socket.getOutputStream());
		} catch (Exception e) {
			log.error("receive message error:", e);
		} finally {
			log.debug("关闭客户端连接");
			IOUtils.closeQuietly(socket);
			IOUtils.closeQuietly(bos);
		}
	}

	/**
	 * BoundedInputStream stops after length bytes, so nothing past the frame is consumed; a stream
	 * that ends early yields a shorter array and an EOFException, and a length of 0 gives an empty
	 * array.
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
	 * The callback receives the stream and a description; a null result counts as failure, and a
	 * non-Boolean result throws ClassCastException, which run logs.
	 */
	private synchronized  boolean storeReceiveFileStream(byte[] message) {
		IStream is = new StreamImpl(new ByteArrayInputStream(message));
		try{
			Object result = callback.invoke(new Object[]{is,"接收通讯前置发送的SWIFT报文文件"});
			return result == null ? false : (boolean)result;
		}finally{
			is.close();
		}
	}
}
