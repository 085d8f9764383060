/*
 * Listens on the Euro send port and hands each accepted connection to a new EuroSendServiceHandler
 * running on a fixed-size thread pool. getInstance creates the single service object on its first
 * call; later calls return that object and ignore their arguments.
 */
package cn.com.quavovik.psbc.service.euro;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.euro.handle.EuroSendServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class EuroSendService extends AbstractSocketService {

	private static EuroSendService instance = null;

	private EuroSendService(IState state, ICallback callback)
			throws IOException {
		super(state, callback, new ServerSocket(
				ServicePortManager.Euro_Send_Port));
		this.executorService = Executors.newFixedThreadPool(POOL_SIZE);
	}

	public static EuroSendService getInstance(IState state, ICallback callback)
			throws IOException {
		if (instance == null) {
			instance = new EuroSendService(state, callback);
		}
		return instance;
	}

	@Override
	public void run() {
		log.info("EuroSendService begin socket listen,port:" + this.socket.getLocalPort());
		// Accept failures are logged and listening goes on; the loop stops only when the shared
		// state says not to continue. The server socket is then closed and the pool shut down,
		// which lets queued handlers finish.
		while (this.state.getContinued()) {
			try {
				log.debug("waiting for connection.");
				Socket newSocket = this.socket.accept();
				executorService.execute(new EuroSendServiceHandler(newSocket,this.callback));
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
