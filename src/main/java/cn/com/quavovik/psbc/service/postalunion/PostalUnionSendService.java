/*
 * Listens on the fixed send port and passes each accepted connection, with the stored callback, to
 * a PostalUnionSendServiceHandler on a fixed-size pool. It runs the same accept loop and shutdown
 * order as the receive service.
 */
package cn.com.quavovik.psbc.service.postalunion;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.postalunion.handle.PostalUnionSendServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class PostalUnionSendService extends AbstractSocketService {
	
	private static PostalUnionSendService instance;
	
	private PostalUnionSendService(IState state, ICallback callback) throws IOException{
		// Binding happens before the instance exists, so a bind failure throws from getInstance
		// and a later call tries again.
		super(state, callback, new ServerSocket(ServicePortManager.PostalUnion_Send_Port));
		executorService = Executors.newFixedThreadPool(POOL_SIZE);
	}
	
	public static PostalUnionSendService getInstance(IState state, ICallback callback) throws IOException{
		if(instance == null){
			instance = new PostalUnionSendService(state, callback);
		}
		return instance;
	}
	
	@Override
	public void run(){
		log.info("PostalUnionSendService begin socket listen,port:" + socket.getLocalPort());
		while (state.getContinued()){
			try {
				log.debug("waiting for connection.");
				// Blocks here, so stopping the state takes effect only after the next connection
				// or accept error.
				Socket newSocket = socket.accept();
				executorService.execute(new PostalUnionSendServiceHandler(newSocket, callback));//每个socket任务交给一个线程池处理
			} catch (Exception e) {
				log.error(e);
				e.printStackTrace();
			}
		}
		log.debug("shutdown ServerSocket");
		IOUtils.closeQuietly(socket);
		executorService.shutdown();
	}
	
}
