/*
 * Listens on ServicePortManager.ZX_SEND_PORT and hands each accepted connection to a
 * SpecialSendServiceHandler running on a fixed-size pool. One instance is kept in a static field.
 * run() loops while the shared IState allows it, then closes the listening socket and shuts the
 * pool down.
 */
package cn.com.quavovik.psbc.service.special;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.special.handle.SpecialSendServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class CancelTransactionSendService extends AbstractSocketService {

	/**
	 * Set by the first successful getInstance call; later calls return it and ignore their
	 * arguments.
	 */
	private static CancelTransactionSendService instance;

	private CancelTransactionSendService(IState state, ICallback callback)
			throws IOException {
		// The ServerSocket binds here, so a busy port throws IOException out of getInstance and
		// leaves instance null.
		super(state, callback, new ServerSocket(ServicePortManager.ZX_SEND_PORT));
        executorService = Executors.newFixedThreadPool(POOL_SIZE);
	}

	public static CancelTransactionSendService getInstance(IState state, ICallback callBack) throws IOException {
		if (instance == null) {
			instance = new CancelTransactionSendService(state, callBack);
		}
		return instance;
	}

	@Override
	public void run() {
		log.info("CancelTransactionSendService begin socket listen,port:" + socket.getLocalPort());
		// The flag is read only between connections, so a stop takes effect after the next accept
		// returns.
		while(state.getContinued()){
			try {
				log.debug("waiting for connection.");
                Socket clientSocket = socket.accept();
                // 创建工作线程处理连接
                executorService.execute(new SpecialSendServiceHandler(clientSocket, callback));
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
