/*
 * Listens on the fixed Ria_Receive_Port and passes each accepted socket, together with the shared
 * parameter map, to a RiaReceiveServiceHandler run on the executor pool. The loop ends when the
 * shared state stops, then the server socket is closed and the pool shut down.
 */
package cn.com.quavovik.psbc.service.ria;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.ria.handle.RiaReceiveServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.IState;

/**
 * 瑞亚接收报文监听与处理服务
 * 
 */
public class RiaReceiveService extends AbstractSocketService {

	private static RiaReceiveService instance = null;

	private Map<String, String> paraMap;

	private RiaReceiveService(IState state, Map<String, String> paraMap)
			throws IOException {
		// The ServerSocket is bound in the constructor, so a port already in use makes getInstance
		// throw IOException.
		super(state, null, new ServerSocket(ServicePortManager.Ria_Receive_Port));
		this.paraMap = paraMap;
		this.executorService = Executors.newFixedThreadPool(POOL_SIZE);
	}

	public static RiaReceiveService getInstance(IState state,
			Map<String, String> paraMap) throws IOException {
		if (instance == null) {
			instance = new RiaReceiveService(state, paraMap);
		}
		return instance;
	}

	@Override
	public void run() {
		Socket socket_ = null;
		log.info("RiaReceiveService begin socket listen,port:"
				+ this.socket.getLocalPort());
		// accept blocks, so a stop request is noticed only after the next connection arrives or
		// accept fails.
		while (state.getContinued()) {
			try {
				log.debug("waiting for connection.");
				socket_ = this.socket.accept();
				executorService.execute(new RiaReceiveServiceHandler(socket_,
						paraMap));
			} catch (Exception ex) {
				log.error(ex);
				ex.printStackTrace();
			}
		}

		log.debug("shutdown ServerSocket");
		IOUtils.closeQuietly(this.socket);
		// shutdown lets handlers already submitted run to completion.
		executorService.shutdown();
	}
}
