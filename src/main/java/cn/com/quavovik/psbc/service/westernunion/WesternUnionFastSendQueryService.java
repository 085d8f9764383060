/*
 * Listens on the fast-send query port and gives each accepted connection to a
 * WesternUnionFastSendQueryServiceHandler on a fixed thread pool, along with both callbacks.
 * getInstance creates the single instance, whose constructor binds the port, and run accepts
 * connections while state reports continue.
 */
package cn.com.quavovik.psbc.service.westernunion;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.westernunion.handle.WesternUnionFastSendQueryServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class WesternUnionFastSendQueryService extends AbstractSocketService {

	/**
	 * Forwarded to each handler created for an accepted connection.
	 */
	private ICallback responseCallback;
	
	private static WesternUnionFastSendQueryService instance;
	
	/**
	 * Later calls return the first instance, so their callback arguments have no effect.
	 */
	public static WesternUnionFastSendQueryService getInstance(IState state,ICallback callback,ICallback responseCallback) throws IOException{
		if(instance == null){
			instance = new WesternUnionFastSendQueryService(state,callback,responseCallback);
		}
		return instance;
	}
	
	private WesternUnionFastSendQueryService(IState state,ICallback callback,ICallback responseCallback) throws IOException {
		super(state, callback, new ServerSocket(ServicePortManager.WU_FAST_SEND_QUERY_PORT));
		this.responseCallback = responseCallback;
		// Up to processors times POOL_SIZE connections are handled at once; further ones wait in
		// the queue.
		executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * POOL_SIZE);
	}	
	
	@Override
	public void run() {
		log.info("WesternUnionFastSendQueryService begin socket listen,port:"+socket.getLocalPort());
		// Since accept blocks, clearing the flag takes effect only after the next connection or an
		// accept error.
		while(state.getContinued()){
			try{
				log.debug("waiting for connection.");
				Socket newSocket = socket.accept();
				executorService.execute(new WesternUnionFastSendQueryServiceHandler(newSocket,callback,responseCallback));
			}catch(Exception e){
				log.error(e);
				e.printStackTrace();
			}
		}
		log.debug("shutdown ServerSocket");
		IOUtils.closeQuietly(socket);
		// Submitted handlers still finish; new tasks are refused.
		executorService.shutdown();
	}

}
