/*
 * Serves a country information query, one client socket per thread. run checks the peer address
 * against the trust settings, reads a length-prefixed JSON request and converts it to an FML32
 * buffer. In local test mode canned answer fields are written into that buffer; otherwise the raw
 * request bytes go to the remote host list through IPSwitcher and the reply is merged into a
 * buffer. The buffer goes back to the client, any failure is answered with response code 999999,
 * and the finally block reports timings and status to the monitoring queue and closes the socket.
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

public class WesternUnionDataQueryCountryServiceHandler extends Thread{

	static final Log logger = LogFactory.getLog(WesternUnionDataQueryCountryServiceHandler.class);
	
	private Socket socket;
	
	private ICallback callback;
	
	/**
	 * tmpmap, error, begsnddat and begrcvdat are written in run's try and catch blocks and read in
	 * its finally block for the monitoring report; steps that are skipped leave them null.
	 */
	private Map<String,Object> tmpmap;
	
	private String error;
	
	private Date begsnddat;
	
	private Date begrcvdat;
	
	public WesternUnionDataQueryCountryServiceHandler(Socket socket,ICallback callback) throws IOException{
		this.socket = socket;
		this.callback = callback;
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
				// The finally block still runs, so an untrusted client is sent nothing but a
				// monitoring report with null status still goes out.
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
			// The buffer is built before the branch so the test path, the remote path and the
			// error reply all start from the request fields.
			fml32 = commonHandler.getFml32FromMap(map);
			
			//现场测试用
			if(ServicePortManager.WesternUnionLocalTest){
				fml32 = fillTestData(fml32);
				
			}else{
			
			begsnddat=new Date();
			// send message to remote host
			IPSwitcher ipSwitcher = new IPSwitcher("西联汇款国家信息查询", ServiceHostAddressList.WUHostAddressList);
			begrcvdat=new Date();
			// The original request bytes are forwarded, not the FML32 buffer; both send timestamps
			// are taken before this call.
			responseMap = commonHandler.sendRequest(ipSwitcher, buffer);
			// A fresh buffer from the request map is overlaid with the response fields, so the
			// reply carries the request fields plus what the remote host returned.
			fml32 = commonHandler.getFml32FromMap(map);
			fml32 = commonHandler.getFml32FromMap(fml32,responseMap);
			
			tmpmap = responseMap;
			
			}
			
			// The displayed field map replaces the remote response and is what the monitoring
			// report receives.
			responseMap=commonHandler.displayFml32Data(logger, fml32);
			tmpmap=responseMap;
			// Set before sending; if sendResponse throws, the catch block overwrites it with
			// 999999.
			error="000000";
			
			// respond to client
			commonHandler.sendResponse(fml32);
		} catch (Exception e) {
			logger.error(e);			
			try {
				// If the failure came before fml32 was built, an empty buffer carries the error
				// reply.
				if (fml32 == null) {
					fml32 = new TypedFML32();
				}
				// Only occurrence 0 of each field is overwritten, keeping other request fields
				// already in the buffer.
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "系统异常");
				
				error="999999";
				
				commonHandler.sendResponse(fml32);
			} catch (Exception se) {
				logger.error(se);	
			}
			// The return still passes through finally, so the failure is reported to monitoring
			// too.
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
	 * Writes fixed answer values for local testing; a failed write is logged and the buffer is
	 * returned with the fields set so far.
	 */
	public TypedFML32 fillTestData(TypedFML32 fml32){
		
		try {
			
			fml32.Fchg(FML32FieldTable.RECEIPTNO, 0, "1234567890");
			fml32.Fchg(FML32FieldTable.RESPCODE, 0, "000000");
			fml32.Fchg(FML32FieldTable.FILLER2, 0, "US");
			fml32.Fchg(FML32FieldTable.FILLER2, 1, "0");
			fml32.Fchg(FML32FieldTable.FILLER2, 2, "0");
			fml32.Fchg(FML32FieldTable.FILLER2, 3, "0");
			
		} catch (Exception e) {
			logger.error(e);
		}
		
		return fml32;
		
	}
}
