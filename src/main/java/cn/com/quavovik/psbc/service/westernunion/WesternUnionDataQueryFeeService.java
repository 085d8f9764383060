/*
 * Listens on the query-fee port and runs a WesternUnionDataQueryFeeServiceHandler per accepted
 * connection on a fixed thread pool. Each handler receives both the request callback and
 * responseCallback. getInstance builds the single instance and binds the port, and run keeps
 * accepting while state reports continue.
 */
package cn.com.quavovik.psbc.service.westernunion;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.westernunion.handle.WesternUnionDataQueryFeeServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class WesternUnionDataQueryFeeService extends AbstractSocketService {

	/**
	 * Passed unchanged to every handler this service creates.
	 */
	private ICallback responseCallback;
	
	private static WesternUnionDataQueryFeeService instance;
	
	/**
	 * Only the first call constructs; later calls get that instance back and their callbacks are
	 * ignored.
	 */
	public static WesternUnionDataQueryFeeService getInstance(IState state,ICallback callback,ICallback responseCallback) throws IOException{
		if(instance == null){
			instance = new WesternUnionDataQueryFeeService(state,callback,responseCallback);
		}
		return instance;
	}
	
	private WesternUnionDataQueryFeeService(IState state,ICallback callback,ICallback responseCallback) throws IOException {
		super(state, callback, new ServerSocket(ServicePortManager.WU_DATA_QUERYFEE_PORT));
		this.responseCallback = responseCallback;
		// The thread count is processors times POOL_SIZE; extra connections queue until a thread
		// is free.
		executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * POOL_SIZE);
	}	
	
	@Override
	public void run() {
		log.info("WesternUnionDataQueryFeeService begin socket listen,port:"+socket.getLocalPort());
		// accept blocks, so a cleared continue flag is noticed only after the next connection or
		// accept error.
		while(state.getContinued()){
			try{
				log.debug("waiting for connection.");
				Socket newSocket = socket.accept();
				executorService.execute(new WesternUnionDataQueryFeeServiceHandler(newSocket,callback,responseCallback));
			}catch(Exception e){
				log.error(e);
				e.printStackTrace();
			}
		}
		log.debug("shutdown ServerSocket");
		IOUtils.closeQuietly(socket);
		// Handlers already queued still run; no new ones are accepted.
		executorService.shutdown();
	}

}
