/*
 * Listens on the port from ServicePortManager.Rhqz_RCV_PORT and passes each accepted connection to
 * a RhqzReceiveServiceHandler running on a fixed-size thread pool. Along with the general
 * callback, it hands over the five extra callbacks stored here. The constructor opens the
 * ServerSocket, so it throws IOException if the port cannot be bound. run loops while the shared
 * state reports continued, then closes the listening socket and shuts the pool down.
 */
package cn.com.quavovik.psbc.service.rhqz;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.rhqz.handle.RhqzReceiveServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class RQReceiveService  extends AbstractSocketService {
	
	private static RQReceiveService instance;
	private ICallback sumCallback;
	private ICallback fundCallback;
	private ICallback detailsCallback;
	private ICallback fileNameCallback;
	private ICallback fetchFileNameCallback;
	
	private RQReceiveService(IState state, ICallback callback, ICallback sumCallback, ICallback fundCallback, ICallback detailsCallback, ICallback fileNameCallback, ICallback fetchFileNameCallback) throws IOException {
		super(state, callback, new ServerSocket(ServicePortManager.Rhqz_RCV_PORT));
		this.sumCallback = sumCallback;
		this.fundCallback = fundCallback;
		this.detailsCallback = detailsCallback;
		this.fileNameCallback = fileNameCallback;
		this.fetchFileNameCallback = fetchFileNameCallback;
		executorService = Executors.newFixedThreadPool(POOL_SIZE);
	}
	
	
	/**
	 * Only the first call builds the service; later calls return that instance and ignore their
	 * arguments.
	 */
	public static RQReceiveService getInstance(IState state, ICallback callback, ICallback sumCallback,ICallback fundCallback,ICallback detailsCallback, ICallback fileNameCallback, ICallback fetchFileNameCallback) throws IOException{
		if(instance == null){
			instance = new RQReceiveService(state, callback, sumCallback, fundCallback, detailsCallback, fileNameCallback, fetchFileNameCallback);
		}
		return instance;
	}
	
	/**
	 * ServerSocket监听
	 */
	@Override
	public void run() {
		log.info("RQReceiveService begin socket listen,port:"+socket.getLocalPort());
		
		// accept blocks, so a change in state is only seen after the next connection arrives or
		// accept throws.
		while(state.getContinued()){
			try {
				log.debug("waiting for connection.");
				Socket newSocket = socket.accept();
				executorService.execute(new RhqzReceiveServiceHandler(newSocket, callback, sumCallback, fundCallback, detailsCallback, fileNameCallback, fetchFileNameCallback));
			} catch (Exception e) {
				log.error(e);
				e.printStackTrace();
			}
		}
		
		log.debug("shutdown ServerSocket");
		IOUtils.closeQuietly(socket);
		// shutdown stops new submissions but lets handlers that are already queued or running
		// finish.
		executorService.shutdown();
	}

	
}
