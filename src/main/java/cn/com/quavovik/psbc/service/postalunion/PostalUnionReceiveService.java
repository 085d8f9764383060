/*
 * Listens on the fixed receive port and passes each accepted connection, together with the shared
 * parameter map, to a PostalUnionReceiveServiceHandler on a fixed-size thread pool. The accept
 * loop runs while the IState reports continued; afterwards the server socket is closed and the
 * pool is shut down.
 */
package cn.com.quavovik.psbc.service.postalunion;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.postalunion.handle.PostalUnionReceiveServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.IState;

public class PostalUnionReceiveService extends AbstractSocketService {
	
	private static PostalUnionReceiveService instance;
	
	private Map<String,String> paraMap;
	
	private PostalUnionReceiveService(IState state, Map<String, String> paraMap) throws IOException{
		// The ServerSocket is bound before the instance exists, so a port already in use makes
		// getInstance throw and leaves instance null.
		super(state, null, new ServerSocket(ServicePortManager.PostalUnion_Receive_Port));
		this.paraMap = paraMap;
		executorService = Executors.newFixedThreadPool(POOL_SIZE);
	}
	
	public static PostalUnionReceiveService getInstance(IState state, Map<String, String> paraMap) throws IOException{
		if(instance == null){
			instance = new PostalUnionReceiveService(state,paraMap);
		}
		return instance;
	}
	
	@Override
	public void run(){
		log.info("PostalUnionReceiveService begin socket listen,port:" + socket.getLocalPort());
		while (state.getContinued()){
			try {
				log.debug("waiting for connection.");
				// accept blocks, so the state flag is only checked again after a connection
				// arrives or accept fails.
				Socket newSocket = socket.accept();
				executorService.execute(new PostalUnionReceiveServiceHandler(newSocket, paraMap));//每个socket任务交给一个线程池处理
			} catch (Exception e) {
				log.error(e);
				e.printStackTrace();
			}
		}
		log.debug("shutdown ServerSocket");
		IOUtils.closeQuietly(socket);
		// shutdown lets handlers already queued finish but accepts no new tasks.
		executorService.shutdown();
	}
	
}
