/*
 * Listens on ServicePortManager.SWT_RCV_PORT and dispatches each accepted connection to a
 * SwtReceiveServiceHandler on a fixed-size pool. A static field holds the one instance. run()
 * keeps accepting while the shared IState allows, then closes the server socket and shuts the pool
 * down.
 */
package cn.com.quavovik.psbc.service.swift;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.swift.handle.SwtReceiveServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class SwtReceiveService extends AbstractSocketService {

	private static SwtReceiveService instance;

	private SwtReceiveService(IState state, ICallback callback)
			throws IOException {
		// Binding here means a port conflict surfaces as IOException from getInstance, with
		// instance left null.
		super(state, callback, new ServerSocket(ServicePortManager.SWT_RCV_PORT));
        executorService = Executors.newFixedThreadPool(POOL_SIZE);
	}

	public static SwtReceiveService getInstance(IState state, ICallback callBack) throws IOException {
		if (instance == null) {
			instance = new SwtReceiveService(state, callBack);
		}
		return instance;
	}

	@Override
	public void run() {
		log.info("SwtReceiveFileService begin socket listen,port:" + socket.getLocalPort());
		// The flag is checked between accepts, so a blocked accept delays shutdown until a
		// connection arrives.
		while(state.getContinued()){
			try {
				log.debug("waiting for connection.");
                Socket clientSocket = socket.accept();
                // 创建工作线程处理连接
                executorService.execute(new SwtReceiveServiceHandler(clientSocket, callback));
			} catch (Exception e) {
				// Failures are logged and the loop continues rather than ending the listener.
				log.error(e);
				e.printStackTrace();
			}
		}
		log.debug("shutdown ServerSocket");
    	IOUtils.closeQuietly(socket);
    	executorService.shutdown();
	}
	
}
