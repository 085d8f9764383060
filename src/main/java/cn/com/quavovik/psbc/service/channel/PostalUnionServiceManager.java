/*
 * Two blocking entry points start PostalUnion services, each taking its settings and callbacks
 * from the parameter map. service starts only the send service. service2 starts a socket sender, a
 * receiver and a message handler that monitors a directory. Both then wait on the shared state
 * until it stops continuing, and only log termination for the services they hold.
 */
package cn.com.quavovik.psbc.service.channel;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.postalunion.PostalUnionMessageHandleService;
import cn.com.quavovik.psbc.service.postalunion.PostalUnionReceiveService;
import cn.com.quavovik.psbc.service.postalunion.PostalUnionSendService;
import cn.com.quavovik.psbc.service.postalunion.PostalUnionSocketSendService;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

/**
 * 描述：处理PostalUnion报文业务管理器
 *
 *
 */
public class PostalUnionServiceManager {
	
	static final Log logger = LogFactory.getLog(PostalUnionServiceManager.class);
	
	/**
	 * Runs on the caller's thread until the state stops continuing. A null instance from the
	 * factory is logged, and the wait happens anyway.
	 */
	public static final void service(IState state, Map<String,Object> paramMap) throws IOException {
		
		logger.info("<-------- PostalUnionSendService starting...");
		ICallback postalUnionSendServiceCallback = (ICallback)paramMap.get("PostalUnionSendServiceCallback");
		
		AbstractSocketService postalUnionSendService = PostalUnionSendService.getInstance(state, postalUnionSendServiceCallback);
		
		if (postalUnionSendService != null) {
			postalUnionSendService.start();
			logger.info("<-------- PostalUnionSendService started.");
		}
		else
		{
			logger.info("获取PostalUnionSendService实例失败,服务启动被终止.");
		}
		
		while(state.getContinued()) {
			state.sleep();
		}
		
		if (postalUnionSendService != null)
		{
			logger.info("<-------- PostalUnionSendService terminated.");
		}
		
	}
	
	/**
	 * parasMap is a separate string map handed only to the receiver; every other setting comes
	 * from paramMap.
	 */
	public static final void service2(IState state, Map<String,Object> paramMap, Map<String,String> parasMap) throws IOException {
		
		//PostalUnion Socket Send
		PostalUnionSocketSendService postalUnionSocketSendService = null;
		
		//PostalUnion Receive
		AbstractSocketService postalUnionReceiveService = null;
		
		//PostalUnion Message Handler
		PostalUnionMessageHandleService postalUnionMessageHandleService = null;
		
		logger.info("<-------- PostalUnionSocketSendService starting...");
		ICallback postalUnionSocketSendServiceFetchCallback = (ICallback) paramMap.get("PostalUnionSocketSendServiceFetchCallback");
		ICallback postalUnionSocketSendServiceStateCallback = (ICallback) paramMap.get("PostalUnionSocketSendServiceStateCallback");
		// A missing address key throws NullPointerException here, before any of the three services
		// starts.
		String postalUnionRemoteFrontAddress = paramMap.get("PostalUnionRemoteFrontAddress").toString();
		
		// The sender takes two callbacks, one to fetch and one for state, plus the remote front
		// address.
		postalUnionSocketSendService = new PostalUnionSocketSendService(postalUnionSocketSendServiceFetchCallback, postalUnionSocketSendServiceStateCallback, state, postalUnionRemoteFrontAddress);
		if (postalUnionSocketSendService != null)
		{
			postalUnionSocketSendService.start();
			logger.info("<-------- PostalUnionSocketSendService started.");
		}
		
		logger.info("<-------- PostalUnionReceiveService starting...");
		// The receiver starts after the sender is running. A null result is logged, and startup
		// continues with the handler.
		postalUnionReceiveService = PostalUnionReceiveService.getInstance(state, parasMap);
		
		if (postalUnionReceiveService != null) {
			postalUnionReceiveService.start();
			logger.info("<-------- PostalUnionReceiveService started.");
		}
		else
		{
			logger.info("获取PostalUnionReceiveService实例失败,服务启动被终止.");
		}
		
		logger.info("<-------- PostalUnionMessageHandleService starting...");
		ICallback postalUnionMessageHandleServiceCallback = (ICallback)paramMap.get("PostalUnionMessageHandleServiceCallback");
		// Missing path keys only yield null here, unlike the address and interval keys, which
		// throw at once.
		String monitorPath = (String)paramMap.get("PostalUnionMessageHandleServiceMonitorPath");
		String backupPath = (String)paramMap.get("PostalUnionMessageHandleServiceBackupPath");
		// A missing interval throws NullPointerException and a non-numeric one
		// NumberFormatException; the sender and receiver already started keep running.
		int monitorInterval = Integer.parseInt(paramMap.get("PostalUnionMessageHandleServiceMonitorInterval").toString());
		
		postalUnionMessageHandleService = PostalUnionMessageHandleService.getInstance(state, postalUnionMessageHandleServiceCallback, monitorPath, backupPath, monitorInterval);
		if (postalUnionMessageHandleService != null) {
			postalUnionMessageHandleService.start();
			logger.info("<-------- PostalUnionMessageHandleService started.");
		}
		else
		{
			logger.info("获取PostalUnionMessageHandleService实例失败,服务启动被终止.");
		}
		
		// Blocks until getContinued returns false, calling state.sleep between checks.
		while(state.getContinued()) {
			state.sleep();
		}
		
		// Each service that was obtained gets a termination log line; none is stopped here.
		if (postalUnionSocketSendService != null)
		{
			logger.info("<-------- PostalUnionSocketSendService terminated.");
		}
		if (postalUnionReceiveService != null) {
			logger.info("<-------- PostalUnionReceiveService terminated.");
		}
		if (postalUnionMessageHandleService != null) {
			logger.info("<-------- PostalUnionMessageHandleService terminated.");
		}
		
	}

}
