/*
 * Listens on the fast-send-confirm port and gives each accepted connection to a
 * WesternUnionFastSendConfirmServiceHandler on a fixed thread pool. Each handler gets the request
 * callback and responseCallback. getInstance builds the single instance and binds the port, and
 * run accepts connections while state reports continue.
 */
package cn.com.quavovik.psbc.service.westernunion;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.westernunion.handle.WesternUnionFastSendConfirmServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class WesternUnionFastSendConfirmService extends AbstractSocketService {

	/**
	 * Shared by every handler this service starts.
	 */
	private ICallback responseCallback;
	
	private static WesternUnionFastSendConfirmService instance;
	
	/**
	 * The instance is made once; later callers get it back regardless of the arguments they pass.
	 */
	public static WesternUnionFastSendConfirmService getInstance(IState state,ICallback callback,ICallback responseCallback) throws IOException{
		if(instance == null){
			instance = new WesternUnionFastSendConfirmService(state,callback,responseCallback);
		}
		return instance;
	}
	
	private WesternUnionFastSendConfirmService(IState state,ICallback callback,ICallback responseCallback) throws IOException {
		super(state, callback, new ServerSocket(ServicePortManager.WU_FAST_SEND_CONFIRM_PORT));
		this.responseCallback = responseCallback;
		// Processors times POOL_SIZE threads serve connections; the rest wait in the pool's queue.
		executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * POOL_SIZE);
	}	
	
	@Override
	public void run() {
		log.info("WesternUnionFastSendConfirmService begin socket listen,port:"+socket.getLocalPort());
		// Because accept blocks, a stop request is seen only after another connection arrives or
		// accept throws.
		while(state.getContinued()){
			try{
				log.debug("waiting for connection.");
				Socket newSocket = socket.accept();
				executorService.execute(new WesternUnionFastSendConfirmServiceHandler(newSocket,callback,responseCallback));
			}catch(Exception e){
				log.error(e);
				e.printStackTrace();
			}
		}
		log.debug("shutdown ServerSocket");
		IOUtils.closeQuietly(socket);
		// Queued handlers are allowed to finish after the server socket closes.
		executorService.shutdown();
	}

}
