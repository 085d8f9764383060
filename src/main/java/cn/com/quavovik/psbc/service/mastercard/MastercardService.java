/*
 * Listens on the Mastercard port and runs a MastercardServiceHandler per connection in a fixed
 * thread pool. Every handler gets the same accounting date and the three callbacks captured when
 * the singleton was built.
 */
package cn.com.quavovik.psbc.service.mastercard;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.mastercard.handle.MastercardServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

/**
 * 万事达服务器端口监听
 */
public class MastercardService extends AbstractSocketService {
	private static MastercardService instance;
	private ICallback seqCallback;
	private ICallback stateCallback;
	private String accdat;

	private MastercardService(IState state, String accdat, ICallback seqCallback, ICallback callback,
			ICallback stateCallback) throws IOException {
		super(state, callback, new ServerSocket(ServicePortManager.MASTERCARD_PORT));
		executorService = Executors.newFixedThreadPool(POOL_SIZE);
		this.seqCallback = seqCallback;
		this.accdat = accdat;
		this.stateCallback = stateCallback;
	}

	/**
	 * This method takes callback before seqCallback while the constructor takes them the other way
	 * round, and the call below swaps them back to match. Only the first call counts, so accdat is
	 * fixed from then on.
	 */
	public static MastercardService getInstance(IState state, String accdat, ICallback callback, ICallback seqCallback,
			ICallback stateCallback) throws IOException {
		if (instance == null) {
			instance = new MastercardService(state, accdat, seqCallback, callback, stateCallback);
		}
		return instance;
	}

	@Override
	public void run() {
		log.info("MastercardService begin socket listen,port:" + socket.getLocalPort());
		// Checked only between accepts; an accept error is logged and listening goes on.
		while (state.getContinued()) {
			try {
				log.debug("waiting for connection.");
				Socket newSocket = socket.accept();
				executorService.execute(
						new MastercardServiceHandler(newSocket, accdat, seqCallback, callback, stateCallback));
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
