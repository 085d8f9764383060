/*
 * Accepts TCP connections on the Guiyuan receive port and hands each one to a
 * GuiyuanReceiveServiceHandler running on a fixed-size thread pool. The constructor binds the
 * ServerSocket and creates the pool, and run() keeps accepting until the shared state says to
 * stop. Then it closes the listening socket and shuts the pool down.
 */
package cn.com.quavovik.psbc.service.guiyuan;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.guiyuan.handle.GuiyuanReceiveServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class GYReceiveServiceGuiyuan extends AbstractSocketService {
	/**
	 * Holds the single instance; getInstance creates it on the first call and returns it on every
	 * later call.
	 */
	private static GYReceiveServiceGuiyuan instance;

	public GYReceiveServiceGuiyuan(IState state, ICallback callback) throws IOException {
		super(state, callback, new ServerSocket(ServicePortManager.Guiyuan_Receive_Port));
		// The pool is created after super(...) so the inherited executorService is set before
		// run() starts handing work to it.
		executorService = Executors.newFixedThreadPool(POOL_SIZE);
	}

	/**
	 * The first call binds the port; later calls return the same object and ignore their state and
	 * callback arguments.
	 */
	public static GYReceiveServiceGuiyuan getInstance(IState state, ICallback callback) throws IOException {
		if (instance == null) {
			instance = new GYReceiveServiceGuiyuan(state, callback);
		}
		return instance;
	}

	@Override
	public void run() {
		// The stop flag is read only before each accept, so a blocked accept() must return (a new
		// connection or an exception) before the loop can end.
		while (state.getContinued()) {
			try {
				log.debug("waiting for connection.");
				Socket newSocket = socket.accept();
				executorService.execute(new GuiyuanReceiveServiceHandler(newSocket, callback));
			} catch (Exception e) {
				log.error(e);
				e.printStackTrace();
			}
		}
		IOUtils.closeQuietly(socket);
		executorService.shutdown();
	}
}
