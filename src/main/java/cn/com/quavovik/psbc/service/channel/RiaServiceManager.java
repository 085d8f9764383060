/*
 * Starts the Ria services from settings and callbacks in the parameter map, then blocks until the
 * shared state stops continuing. service starts only the send service. service2 starts, in order,
 * a receiver, a message handler that watches a directory and writes acknowledgements, and a
 * scan-file sender that watches the acknowledgement directory and sends files to the remote front
 * address. A failed getInstance is logged and startup goes on.
 */
package cn.com.quavovik.psbc.service.channel;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ria.RiaMessageHandleService;
import cn.com.quavovik.psbc.service.ria.RiaReceiveService;
import cn.com.quavovik.psbc.service.ria.RiaScanFileSendService;
import cn.com.quavovik.psbc.service.ria.RiaSendService;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

/**
 * 描述：处理Ria环球通Umessag报文业务管理器
 *
 *
 */
public class RiaServiceManager {
	
	static final Log logger = LogFactory.getLog(RiaServiceManager.class);
	
	/**
	 * Blocks on the caller's thread; a null RiaSendService is logged, and the method still waits
	 * for the state.
	 */
	public static final void service(IState state, Map<String,Object> paramMap) throws IOException {
		
		logger.info("<-------- RiaSendService starting...");
		ICallback riaSendServiceCallback = (ICallback)paramMap.get("RiaSendServiceCallback");
		
		AbstractSocketService riaSendService = RiaSendService.getInstance(state, riaSendServiceCallback);
		
		if (riaSendService != null) {
			riaSendService.start();
			logger.info("<-------- RiaSendService started.");
		}
		else
		{
			logger.info("获取RiaSendService实例失败,服务启动被终止.");
		}
		
		while(state.getContinued()) {
			state.sleep();
		}
		
		if (riaSendService != null)
		{
			logger.info("<-------- RiaSendService terminated.");
		}
		
	}
	
	public static final void service2(IState state, Map<String,Object> paramMap, Map<String,String> parasMap) throws IOException {
		
		//Ria Receive
		AbstractSocketService riaReceiveService = null;
		
		//Ria Message Receive Handler
		RiaMessageHandleService riaMessageHandleService = null;
		
		//Ria ACK  File Send Handler
		RiaScanFileSendService riaScanFileSendService = null;
		
		logger.info("<-------- RiaReceiveService starting...");
		// The receiver is the only service here that uses the string map parasMap.
		riaReceiveService = RiaReceiveService.getInstance(state, parasMap);
		
		if (riaReceiveService != null) {
			riaReceiveService.start();
			logger.info("<-------- RiaReceiveService started.");
		}
		else
		{
			logger.info("获取RiaReceiveService实例失败,服务启动被终止.");
		}
		
		
		logger.info("<-------- RiaMessageHandleService starting...");
		ICallback riaMessageHandleServiceCallback = (ICallback)paramMap.get("RiaMessageHandleServiceCallback");
		// The paying correspondent ID is passed only to the message handler, and a missing key
		// gives null.
		String riaPayingCorrespID = (String)paramMap.get("RiaPayingCorrespID");
		String monitorPath = (String)paramMap.get("RiaMessageHandleServiceMonitorPath");
		String backupPath = (String)paramMap.get("RiaMessageHandleServiceBackupPath");
		// This key is read again below as the scan sender's monitor path, so the handler's
		// acknowledgement output is exactly the sender's input directory.
		String ackPath = (String)paramMap.get("RiaMessageHandleServiceAckPath");
		// A missing interval throws NullPointerException and a non-numeric one
		// NumberFormatException, after the receiver has already started.
		int monitorInterval = Integer.parseInt(paramMap.get("RiaMessageHandleServiceMonitorInterval").toString());
		
		riaMessageHandleService = RiaMessageHandleService.getInstance(state, riaMessageHandleServiceCallback, monitorPath, backupPath, monitorInterval, ackPath,riaPayingCorrespID);
		if (riaMessageHandleService != null) {
			riaMessageHandleService.start();
			logger.info("<-------- RiaMessageHandleService started.");
		}
		else
		{
			logger.info("获取RiaMessageHandleService实例失败,服务启动被终止.");
		}
		
		logger.info("<-------- RiaScanFileSendService starting...");
		String ackMonitorPath = (String)paramMap.get("RiaMessageHandleServiceAckPath");
		String ackBackupPath = (String)paramMap.get("RiaMessageHandleServiceAckBackupPath");
		// The sender's polling interval uses its own key, separate from the handler's monitor
		// interval.
		int ackMonitorInterval = Integer.parseInt(paramMap.get("RiaReceiveAckInterval").toString());
		String remoteAddress = (String)paramMap.get("RiaRemoteFrontAddress");
		
		riaScanFileSendService = RiaScanFileSendService.getInstance(state, ackMonitorPath, ackBackupPath, ackMonitorInterval, remoteAddress);
		if (riaScanFileSendService != null) {
			riaScanFileSendService.start();
			logger.info("<-------- RiaScanFileSendService started.");
		}
		else
		{
			logger.info("获取RiaScanFileSendService实例失败,服务启动被终止.");
		}
		
		// Each pass calls state.sleep; the loop ends only when getContinued returns false, after
		// which the code only logs.
		while(state.getContinued()) {
			state.sleep();
		}
		
		if (riaReceiveService != null) {
			logger.info("<-------- RiaReceiveService terminated.");
		}
		if (riaMessageHandleService != null) {
			logger.info("<-------- RiaMessageHandleService terminated.");
		}
		if (riaScanFileSendService != null) {
			logger.info("<-------- RiaScanFileSendService terminated.");
		}
		
	}

}
