/*
 * Accepts connections on ServicePortManager.GS_SEND_PORT and queues a SpecialSendServiceHandler
 * for each on a fixed pool of POOL_SIZE threads. The single instance comes from getInstance. run()
 * keeps accepting while the shared IState says to continue, then releases the socket and the pool.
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

public class LostTransactionSendService extends AbstractSocketService {

	private static LostTransactionSendService instance;

	private LostTransactionSendService(IState state, ICallback callback)
			throws IOException {
		// Binding happens before the pool exists, so a failed bind creates no threads.
		super(state, callback, new ServerSocket(ServicePortManager.GS_SEND_PORT));
        executorService = Executors.newFixedThreadPool(POOL_SIZE);
	}

	/**
	 * A second call returns the first instance even if given a different state or callback.
	 */
	public static LostTransactionSendService getInstance(IState state, ICallback callBack) throws IOException {
		if (instance == null) {
			instance = new LostTransactionSendService(state, callBack);
		}
		return instance;
	}

	@Override
	public void run() {
		log.info("LostTransactionSendService begin socket listen,port:" + socket.getLocalPort());
		while(state.getContinued()){
			try {
				log.debug("waiting for connection.");
                Socket clientSocket = socket.accept();
                // 创建工作线程处理连接
                executorService.execute(new SpecialSendServiceHandler(clientSocket, callback));
			} catch (Exception e) {
				// Accept or submit failures are logged and the loop carries on, so one bad
				// connection does not stop the listener.
				log.error(e);
				e.printStackTrace();
			}
		}
		log.debug("shutdown ServerSocket");
    	IOUtils.closeQuietly(socket);
    	executorService.shutdown();
	}
	
}
