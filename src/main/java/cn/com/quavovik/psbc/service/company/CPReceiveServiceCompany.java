/*
 * Listens on the company receive port and, while the shared state says to continue, accepts
 * connections. Each socket is handed to a new CompanyReceiveServiceHandler on a fixed-size pool,
 * together with both callbacks. When the loop ends, it closes the server socket and shuts the pool
 * down.
 */
package cn.com.quavovik.psbc.service.company;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.company.handle.CompanyReceiveServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class CPReceiveServiceCompany extends AbstractSocketService {
	
	private static CPReceiveServiceCompany instance;
	//错单内部清算回调
	private ICallback selCallback;

	public CPReceiveServiceCompany(IState state,
			ICallback callback, ICallback selCallback) throws IOException {
		super(state, callback, new ServerSocket(ServicePortManager.Company_Receive_Port));
		this.selCallback = selCallback;
		executorService = Executors.newFixedThreadPool(POOL_SIZE);
	}

	public static CPReceiveServiceCompany getInstance(IState state,
			ICallback callback, ICallback selCallback) throws IOException {
		// Only the first call builds the instance and binds the port; later calls return that
		// instance and ignore their arguments.
		if (instance == null) {
			instance = new CPReceiveServiceCompany(state, callback, selCallback);
		}
		return instance;
	}

	@Override
	public void run() {
		while (state.getContinued()) {
			try {
				log.debug("waiting for connection.");
				// Blocks here, so a stop request is only noticed after the next connection arrives
				// or accept fails.
				Socket newSocket = socket.accept();

				executorService.execute(new CompanyReceiveServiceHandler(newSocket, callback, selCallback));
			} catch (Exception e) {
				log.error(e);
				e.printStackTrace();
			}
		}
		IOUtils.closeQuietly(socket);
		executorService.shutdown();
	}
}
