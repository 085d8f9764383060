/*
 * Handles a fast send confirmation in two phases on one thread per client socket. The first phase
 * checks the trust list, reads the length-prefixed JSON request, passes it to the request
 * callback, builds an FML32 buffer and, outside local test mode, forwards the raw bytes through
 * IPSwitcher with sendRequestWithTimeOut. The second phase runs only if the first finished; it
 * merges the reply into the buffer, passes the displayed fields to the response callback and
 * answers the client. Failures answer 999999 in the first phase and 110022 in the second, and only
 * the second phase reports to the monitoring queue.
 */
package cn.com.quavovik.psbc.service.westernunion.handle;

import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.ServiceTrustManager;
import cn.com.quavovik.psbc.service.TuxedoCommonServiceHandler;
import cn.com.quavovik.psbc.service.mq.SendMessageToMonitorMQ;
import cn.com.quavovik.psbc.service.remote.ServiceHostAddressList;

import com.quavovik.eibs.interfaceWork.json.JsonConvertor;
import com.quavovik.eibs.interfaceWork.remote.IPSwitcher;
import cn.com.quavovik.psbc.service.coin.FML32FieldTable;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;

import weblogic.wtc.jatmi.TypedFML32;

public class WesternUnionFastSendConfirmServiceHandler extends Thread{

	static final Log logger = LogFactory.getLog(WesternUnionFastSendConfirmServiceHandler.class);
	
	private Socket socket;
	
	private ICallback callback;
	
	private ICallback responseCallback;
	
	/**
	 * tmpmap, error and the two send timestamps carry state from the first phase to the monitoring
	 * report in the second phase's finally block.
	 */
	private Map<String,Object> tmpmap;
	
	private String error;
	
	private Date begsnddat;
	
	private Date begrcvdat;
	
	public WesternUnionFastSendConfirmServiceHandler(Socket socket,ICallback callback,ICallback responseCallback) throws IOException {
		this.socket = socket;
		this.callback = callback;
		this.responseCallback = responseCallback;
	}
	
	@Override
	public void run() {
		Date rcvdat=new Date();
		TuxedoCommonServiceHandler commonHandler = new TuxedoCommonServiceHandler();
		TypedFML32 fml32 = null;
		Map<String,Object> responseMap = null;
		try {
			// display remote client information
			commonHandler.displayRemoteInformation(logger, socket);
			// check remote ip before message process
			if(!commonHandler.isTrustRemoteAddress(ServiceTrustManager.WesternUnionConfig, socket.getInetAddress().getHostAddress())){
				// Returning here skips the second phase, so no monitoring report is sent for an
				// untrusted client.
				return;
			}
			logger.info("trust address, begin message process");
			// read message length first
			int messageLength = commonHandler.getMessageLength(socket, 8);
			logger.debug("报文长度："+messageLength);
			byte[] buffer = commonHandler.getMessageData(socket, messageLength, 8);
			Map<String,Object> map = JsonConvertor.byteToMap(buffer, Map.class);
			logger.info("报文内容:");
			logger.info(map);
			
			// record the request
			storeRequestData(map);
			
			fml32 = commonHandler.getFml32FromMap(map);
			
			//现场测试用
			if(ServicePortManager.WesternUnionLocalTest){
				fml32 = fillTestData(fml32);
				
			}else{
			
			begsnddat=new Date();
			// send message to remote host
			IPSwitcher ipSwitcher = new IPSwitcher("西联汇款快捷发汇确认", ServiceHostAddressList.WUHostAddressList);
			begrcvdat=new Date();
			// The query handlers use sendRequest while this one uses the timeout variant; the
			// reply is held in responseMap for the second phase.
			responseMap = commonHandler.sendRequestWithTimeOut(ipSwitcher, buffer);
			
			tmpmap = responseMap;
			
			error="000000";
			
			}
			
		} catch (Exception e) {
			logger.error(e);
			try {
				if (fml32 == null) {
					fml32 = new TypedFML32();
				}
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "系统异常");
				error="999999";
				commonHandler.sendResponse(fml32);
			} catch (Exception se) {
				logger.error(se);	
				se.printStackTrace();
			}
			// Returning here skips the second phase entirely, including its monitoring report.
			return;
		} finally{
			logger.debug("关闭客户端连接");
			IOUtils.closeQuietly(socket);
		}
		
		try{
			//现场测试用
			if(!ServicePortManager.WesternUnionLocalTest){
				// In test mode the buffer already holds the canned answer, so only a remote reply
				// needs merging.
				fml32 = commonHandler.getFml32FromMap(fml32,responseMap);
			}
			
			responseMap=commonHandler.displayFml32Data(logger, fml32);
			// The displayed fields are stored through the response callback before replying; a
			// failure there leads to the 110022 reply.
			storeResponseData(responseMap);
			
			tmpmap=responseMap;
			error="000000";
			
			// respond to client
			commonHandler.sendResponse(fml32);
			
		} catch (Exception e) {
			logger.error(e);
			try {
				// The merged buffer is kept and only the response code changes, to 110022 rather
				// than the first phase's 999999.
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "110022");
				commonHandler.sendResponse(fml32);
			} catch (Exception se) {
				logger.error(se);	
				se.printStackTrace();
			}
			return;
		} finally{
			logger.debug("关闭客户端连接");
			
			Date enddat=new Date();
			
			//报告交易监控状态
			
			SendMessageToMonitorMQ.invokeSendRTMessage(tmpmap,rcvdat,enddat,
					begsnddat,begrcvdat,
					error,"99700010000","XLQZ");
			
			IOUtils.closeQuietly(socket);
		}
	}
	
	/**
	 * synchronized locks this handler object; the callback result is cast to Boolean and unboxed.
	 */
	private synchronized boolean storeRequestData(Map<String,Object> map){
		return (Boolean)this.callback.invoke(map);
	}
	
	private synchronized boolean storeResponseData(Map<String,Object> map){
		return (Boolean)this.responseCallback.invoke(map);
	}
	
	public TypedFML32 fillTestData(TypedFML32 fml32){
		
		try {
			
			fml32.Fchg(FML32FieldTable.RECEIPTNO, 0, "1234567890");
			fml32.Fchg(FML32FieldTable.RESPCODE, 0, "000000");
			// FILLER2 occurrence 0 takes SEQNO from index 7 on, so "ABCDEFG123" gives "123"; a
			// SEQNO shorter than seven characters throws, which is logged and leaves occurrence 1
			// unset.
			fml32.Fchg(FML32FieldTable.FILLER2, 0, fml32.Fget(FML32FieldTable.SEQNO, 0).toString().substring(7));
			fml32.Fchg(FML32FieldTable.FILLER2, 1, "20140904");
			
		} catch (Exception e) {
			logger.error(e);
		}
		
		return fml32;
	}
}
