/*
 * Listens on the Mastercard receive port and hands each accepted connection to a fixed pool of
 * handler tasks, stopping once the shared state says not to continue.
 */
package cn.com.quavovik.psbc.service.mastercard;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.mastercard.handle.MastercardFileReceiveServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class MastercardFileReceiveService extends AbstractSocketService {
	private static MastercardFileReceiveService instance;
	
	private MastercardFileReceiveService(IState state, ICallback callback) throws IOException {
		super(state, callback, new ServerSocket(ServicePortManager.MASTERCARD_RCV_PORT));
		executorService = Executors.newFixedThreadPool(POOL_SIZE);
	}

	/**
	 * Only the first call creates the instance and binds the port; later calls return that
	 * instance and ignore their arguments.
	 */
	public static MastercardFileReceiveService getInstance(IState state, ICallback callback) throws IOException {
		if( null == instance)
		{
			instance = new MastercardFileReceiveService(state, callback);
		}
		return instance;
	}
	
	@Override
	public void run() {
		log.info("MastercardFileTranferService begin socket listen,port:" + socket.getLocalPort());
		// The flag is checked only between accepts, so a blocked accept delays shutdown until a
		// connection arrives or the socket fails.
		while (state.getContinued()) {
			try {
				log.debug("waiting for connection.");
				Socket newSocket = socket.accept();
				executorService.execute(new MastercardFileReceiveServiceHandler(newSocket, callback));
			} catch (Exception e) {
				log.error(e);
				e.printStackTrace();
			}
		}
		log.debug("shutdown ServerSocket");
		// Closing the listener first stops new work; shutdown then lets queued handlers finish.
		IOUtils.closeQuietly(socket);
		executorService.shutdown();
	}
}
