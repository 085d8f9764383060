/*
 * Runs a blocking accept loop on the port from ServicePortManager and hands each accepted
 * connection, with the accounting date fixed at construction and the shared callback, to a
 * BranchReceiveServiceHandler on a pool of POOL_SIZE threads. The loop checks state.getContinued()
 * only between accepts, so once that turns false it stops after the next connection arrives, then
 * closes the listening socket and shuts the pool down, letting queued handlers finish.
 */
package cn.com.quavovik.psbc.service.branch;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.branch.handle.BranchReceiveServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

/**
 * 
 * 该类用于<机构增量同步>
 * 
 */
public class JGReceiveServiceBranch extends AbstractSocketService {

	private static JGReceiveServiceBranch instance;

	private String accdate;

	// 初始化socket服务
	public JGReceiveServiceBranch(String accdat, IState state, ICallback callback)
			throws IOException {
		super(state, callback, new ServerSocket(ServicePortManager.Jgou_Receive_Port));
		this.accdate = accdat;
		this.executorService = Executors.newFixedThreadPool(POOL_SIZE);
	}

	/**
	 * Builds the instance on the first call only; later calls ignore their arguments, so the
	 * accounting date from that first call is the one every handler receives.
	 */
	public static JGReceiveServiceBranch getInstance(String accdat, IState state,
			ICallback callback) throws IOException {
		if (JGReceiveServiceBranch.instance == null) {
			instance = new JGReceiveServiceBranch(accdat, state, callback);
		}
		return instance;
	}

	@Override
	public void run() {
		while (this.state.getContinued()) {
			try {
				log.debug("waiting for connection.");
				Socket socket = this.socket.accept();
				// The handler extends Thread but is passed to the pool as a Runnable, so its run
				// executes on a pool thread and no separate thread is started.
				this.executorService.execute(new BranchReceiveServiceHandler(this.accdate,
						socket, this.callback));
			} catch (Exception e) {
				// An accept or submit failure is only logged and the loop waits for the next
				// connection.
				log.error(e);
				e.printStackTrace();
			}
		}
		IOUtils.closeQuietly(this.socket);
		this.executorService.shutdown();
	}
}
