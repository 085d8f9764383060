/*
 * Listens on the fast-send company-query port and runs a
 * WesternUnionFastSendQueryCompanyServiceHandler for each accepted connection on a fixed thread
 * pool. Each handler is passed both callbacks. getInstance creates the single instance and binds
 * the port, and run keeps accepting while state reports continue.
 */
package cn.com.quavovik.psbc.service.westernunion;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.westernunion.handle.WesternUnionFastSendQueryCompanyServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class WesternUnionFastSendQueryCompanyService extends AbstractSocketService {

	/**
	 * Handed to each handler alongside the request callback.
	 */
	private ICallback responseCallback;
	
	private static WesternUnionFastSendQueryCompanyService instance;
	
	/**
	 * Arguments matter only on the first call, which constructs the instance; later calls return
	 * it unchanged.
	 */
	public static WesternUnionFastSendQueryCompanyService getInstance(IState state,ICallback callback,ICallback responseCallback) throws IOException{
		if(instance == null){
			instance = new WesternUnionFastSendQueryCompanyService(state,callback,responseCallback);
		}
		return instance;
	}
	
	private WesternUnionFastSendQueryCompanyService(IState state,ICallback callback,ICallback responseCallback) throws IOException {
		super(state, callback, new ServerSocket(ServicePortManager.WU_FAST_SEND_QUERYCOMPANY_PORT));
		this.responseCallback = responseCallback;
		// Concurrency is capped at processors times POOL_SIZE threads; connections over the cap
		// wait their turn.
		executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * POOL_SIZE);
	}	
	
	@Override
	public void run() {
		log.info("WesternUnionFastSendQueryCompanyService begin socket listen,port:"+socket.getLocalPort());
		// The continue flag is read between accepts only, so stopping waits for the blocked accept
		// to return or fail.
		while(state.getContinued()){
			try{
				log.debug("waiting for connection.");
				Socket newSocket = socket.accept();
				executorService.execute(new WesternUnionFastSendQueryCompanyServiceHandler(newSocket,callback,responseCallback));
			}catch(Exception e){
				log.error(e);
				e.printStackTrace();
			}
		}
		log.debug("shutdown ServerSocket");
		IOUtils.closeQuietly(socket);
		// shutdown stops new work while letting submitted handlers complete.
		executorService.shutdown();
	}

}
