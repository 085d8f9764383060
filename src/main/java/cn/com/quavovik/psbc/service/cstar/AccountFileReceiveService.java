/*
 * Singleton accept loop for incoming file deliveries. The private constructor binds a ServerSocket
 * on ServicePortManager.WU_CS_MG_CHECKACCOUNT_PORT and creates a five-thread pool, and getInstance
 * builds the object on its first call. run accepts connections while state.getContinued() holds
 * and hands each socket to an AccountFileReceiveServiceHandler on the pool.
 */
package cn.com.quavovik.psbc.service.cstar;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.cstar.handle.AccountFileReceiveServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.IState;

/**
 * 从各服务商收取清算文件的统一的接收中转类。
 */
public class AccountFileReceiveService extends AbstractSocketService {

	private static AccountFileReceiveService instance = null;

	private AccountFileReceiveService(IState state) throws IOException {
		super(state, null, new ServerSocket(
				ServicePortManager.WU_CS_MG_CHECKACCOUNT_PORT));
		// At most five handlers run at once; further connections wait in the executor queue.
		executorService = Executors.newFixedThreadPool(5);
	}

	public static AccountFileReceiveService getInstance(
			IState state) throws IOException {
		// Later calls return the first instance and ignore their state argument.
		if (instance == null) {
			instance = new AccountFileReceiveService(state);
		}
		return instance;
	}

	@Override
	public void run() {

		log.info("AccountFileReceiveService begin socket listen,port:"
				+ socket.getLocalPort());

		while (state.getContinued()) {
			try {
				log.debug("waiting for connection.");
				// accept blocks, so the continue flag is checked again only after a connection
				// arrives or accept throws.
				final Socket newSocket = socket.accept();
				executorService.execute(new AccountFileReceiveServiceHandler(
						newSocket));
			} catch (Exception e) {
				log.error(e);
				e.printStackTrace();
			}
		}

		log.debug("shutdown ServerSocket");
		IOUtils.closeQuietly(socket);
		// shutdown lets handlers that are already queued finish, but accepts no new ones.
		executorService.shutdown();
	}
}
