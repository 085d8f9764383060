/*
 * Listens on ServicePortManager.TH_SEND_PORT and runs a SpecialSendServiceHandler per connection
 * on a fixed-size pool. A single instance is held statically and returned by getInstance. run()
 * accepts while the shared IState continues, then closes the listening socket before shutting the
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

public class ReturnTransactionSendService extends AbstractSocketService {

	private static ReturnTransactionSendService instance;

	private ReturnTransactionSendService(IState state, ICallback callback)
			throws IOException {
		super(state, callback, new ServerSocket(ServicePortManager.TH_SEND_PORT));
        // POOL_SIZE caps concurrent handlers; further connections wait in the pool's queue.
        executorService = Executors.newFixedThreadPool(POOL_SIZE);
	}

	public static ReturnTransactionSendService getInstance(IState state, ICallback callBack) throws IOException {
		if (instance == null) {
			instance = new ReturnTransactionSendService(state, callBack);
		}
		return instance;
	}

	@Override
	public void run() {
		log.info("ReturnTransactionSendService begin socket listen,port:" + socket.getLocalPort());
		// The loop condition is read only after accept returns, so a stop is noticed on the next
		// connection or failure.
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
    	// Runs after the socket is closed, so no new tasks arrive while the pool drains.
    	executorService.shutdown();
	}
	
}
