/*
 * Listens on the fixed Ria_Send_Port and passes each accepted socket, together with the shared
 * callback, to a RiaSendServiceHandler run on the executor pool. The loop ends when the shared
 * state stops, then the server socket is closed and the pool shut down.
 */
package cn.com.quavovik.psbc.service.ria;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.ria.handle.RiaSendServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class RiaSendService extends AbstractSocketService {

	private static RiaSendService instance = null;

	private RiaSendService(IState state, ICallback callback)
			throws IOException {
		// The ServerSocket is bound during construction, so a port already in use makes
		// getInstance throw IOException.
		super(state, callback, new ServerSocket(ServicePortManager.Ria_Send_Port));
		this.executorService = Executors.newFixedThreadPool(POOL_SIZE);
	}

	public static RiaSendService getInstance(IState state,
			ICallback callback) throws IOException {
		if (instance == null) {
			instance = new RiaSendService(state, callback);
		}
		return instance;
	}

	@Override
	public void run() {
		Socket socket_ = null;
		log.info("RiaSendService begin socket listen,port:"
				+ this.socket.getLocalPort());
		// accept blocks, so the stop flag is checked only after the next connection arrives or
		// accept fails. An accept failure is logged and the loop continues.
		while (state.getContinued()) {
			try {
				log.debug("waiting for connection.");
				socket_ = this.socket.accept();
				executorService.execute(new RiaSendServiceHandler(socket_, this.callback));
			} catch (Exception ex) {
				log.error(ex);
				ex.printStackTrace();
			}
		}

		log.debug("shutdown ServerSocket");
		IOUtils.closeQuietly(this.socket);
		executorService.shutdown();
	}
}
