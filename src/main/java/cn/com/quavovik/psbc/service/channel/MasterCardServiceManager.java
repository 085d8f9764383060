/*
 * Starts the MasterCard file send service, built from settings in sndMap, and the receive service,
 * obtained from a factory with a callback from rcvMap. It then blocks the calling thread until the
 * shared state stops continuing. Afterwards it only logs a termination line for each service it
 * holds.
 */
package cn.com.quavovik.psbc.service.channel;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.mastercard.MastercardFileReceiveService;
import cn.com.quavovik.psbc.service.mastercard.MastercardFileSendService;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

/**
 * 描述：处理MASTERCARD业务管理器
 *
 *
 */
public class MasterCardServiceManager {
	
	static final Log logger = LogFactory.getLog(MasterCardServiceManager.class);
	
	public static final void service(IState state, Map<String,Object> rcvMap, Map<String,Object> sndMap) throws IOException {
		
		MastercardFileSendService mastercardSocketSendService = null;
		
		//MasterCard File Receive
		AbstractSocketService mastercardReceiveService = null;
		

		//SQ
		logger.info("<-------- MasterCardSendFileService starting...");
		
		// Each of these keys must be present: a missing one makes toString throw
		// NullPointerException before any service starts.
		String masterCardRemoteFrontAddress = sndMap.get("MasterCardRemoteFrontAddress").toString();
		String monitorPath = sndMap.get("MasterCardSendMonitorPath").toString();
		String backupPath = sndMap.get("MasterCardSendBackupPath").toString();
		// A non-numeric interval throws NumberFormatException here.
		int interval = Integer.parseInt(sndMap.get("MasterCardSendMonitorInterval").toString());
		
		mastercardSocketSendService = new MastercardFileSendService(state, monitorPath, backupPath,masterCardRemoteFrontAddress, interval);
		
		
		if (mastercardSocketSendService != null){
			//启动Mastercard 发送服务
			mastercardSocketSendService.start();
			logger.info("<-------- MasterCardSendFileService started.");
		}
		
		
		//RI
		logger.info("<-------- MasterCardReceiveFileService starting...");
		// A value that is not an ICallback throws ClassCastException; a missing key passes null on
		// to getInstance.
		ICallback masterCardReceiveFileCallback = (ICallback) rcvMap.get("MasterCardReceiveFileCallback");
		// If getInstance returns null, only a log line is written, and the method still enters the
		// wait loop with the send service running.
		mastercardReceiveService = MastercardFileReceiveService.getInstance(state, masterCardReceiveFileCallback);
		
		if (mastercardReceiveService != null) {
			mastercardReceiveService.start();
			logger.info("<-------- MasterCardReceiveFileService started.");
		}
		else
		{
			logger.info("获取MasterCardReceiveFileService实例失败,服务启动被终止.");
		}
		
		// Each pass calls state.sleep between checks; the loop ends only when getContinued returns
		// false.
		while(state.getContinued()) {
			state.sleep();
		}
		
		if (mastercardSocketSendService != null)
		{
			logger.info("<-------- MasterCardSendFileService terminated.");
		}
		if (mastercardReceiveService != null) {
			logger.info("<-------- MasterCardReceiveFileService terminated.");
		}
		
	}

}
