/*
 * Listens on the query-country port and hands each accepted connection to a
 * WesternUnionDataQueryCountryServiceHandler running on a fixed thread pool. getInstance creates
 * the single instance, whose constructor binds the port, and run then accepts connections for as
 * long as state reports continue.
 */
package cn.com.quavovik.psbc.service.westernunion;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.westernunion.handle.WesternUnionDataQueryCountryServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class WesternUnionDataQueryCountryService extends AbstractSocketService {

	private static WesternUnionDataQueryCountryService instance;
	
	/**
	 * The first call's arguments win; later calls return that instance and ignore their own
	 * arguments.
	 */
	public static WesternUnionDataQueryCountryService getInstance(IState state,ICallback callback) throws IOException{
		if(instance == null){
			instance = new WesternUnionDataQueryCountryService(state,callback);
		}
		return instance;
	}
	
	private WesternUnionDataQueryCountryService(IState state,ICallback callback) throws IOException {
		super(state, callback, new ServerSocket(ServicePortManager.WU_DATA_QUERYCOUNTRY_PORT));
		// The pool holds processors times POOL_SIZE threads; connections beyond that wait in the
		// pool's queue.
		executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * POOL_SIZE);
	}	
	
	@Override
	public void run() {
		log.info("WesternUnionDataQueryCountryService begin socket listen,port:"+socket.getLocalPort());
		// The flag is read only between accepts, and accept blocks, so a stop takes effect once
		// the next connection arrives or accept fails.
		while(state.getContinued()){
			try{
				log.debug("waiting for connection.");
				Socket newSocket = socket.accept();
				executorService.execute(new WesternUnionDataQueryCountryServiceHandler(newSocket,callback));
			}catch(Exception e){
				log.error(e);
				e.printStackTrace();
			}
		}
		log.debug("shutdown ServerSocket");
		IOUtils.closeQuietly(socket);
		// shutdown lets handlers already submitted finish but takes no new ones.
		executorService.shutdown();
	}

}
