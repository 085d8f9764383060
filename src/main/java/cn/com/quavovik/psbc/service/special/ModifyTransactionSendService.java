/*
 * Serves ServicePortManager.GH_SEND_PORT: each accepted socket becomes a SpecialSendServiceHandler
 * task on a fixed pool. getInstance keeps one instance in a static field. run() accepts until the
 * shared IState stops it, then closes the server socket and shuts the pool down.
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

public class ModifyTransactionSendService extends AbstractSocketService {

	private static ModifyTransactionSendService instance;

	private ModifyTransactionSendService(IState state, ICallback callback)
			throws IOException {
		// IOException from binding propagates through getInstance, and instance stays null so a
		// later call can retry.
		super(state, callback, new ServerSocket(ServicePortManager.GH_SEND_PORT));
        executorService = Executors.newFixedThreadPool(POOL_SIZE);
	}

	public static ModifyTransactionSendService getInstance(IState state, ICallback callBack) throws IOException {
		if (instance == null) {
			instance = new ModifyTransactionSendService(state, callBack);
		}
		return instance;
	}

	@Override
	public void run() {
		log.info("ModifyTransactionSendService begin socket listen,port:" + socket.getLocalPort());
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
    	// shutdown() stops new tasks but lets handlers already queued or running finish.
    	executorService.shutdown();
	}
	
}
