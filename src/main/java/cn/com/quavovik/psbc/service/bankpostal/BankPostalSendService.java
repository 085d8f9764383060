/*
 * Listens on a fixed server port and passes each accepted connection to a pooled handler thread,
 * together with the status callback and a second callback that the handler uses to build
 * references. A single instance is kept, and listening continues until the shared state stops.
 */
package cn.com.quavovik.psbc.service.bankpostal;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.bankpostal.handle.BankPostalSendServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

/**
 * 邮政储蓄的报文接收服务
 *
 */
public class BankPostalSendService extends AbstractSocketService {

	/**
	 * 本类唯一实例
	 */
	private static BankPostalSendService instance;

	/**
	 * Static, so every handler gets the callback given when the single instance was built.
	 */
	private static ICallback ownCallback;

	/**
	 * 仅供内部使用的构造函数
	 * 
	 * @param state
	 *            处理状态机
	 * @param callback
	 *            回调函数
	 * @param ownCallback
	 * 			  自有callback机制
	 * @throws IOException
	 *             通讯错误
	 */
	private BankPostalSendService(IState state, ICallback callback,
			ICallback ownCallback) throws IOException {
		// The port is bound here; if binding fails, the IOException leaves getInstance and no
		// instance is stored.
		super(state, callback, new ServerSocket(ServicePortManager.BankPostal_Send_Port));
		BankPostalSendService.ownCallback = ownCallback;
		executorService = Executors.newFixedThreadPool(POOL_SIZE);
	}

	/**
	 * 单例取得instance的方式
	 * 
	 * @param state
	 *            处理状态机
	 * @param callback
	 *            回调函数
	 * @param ownCallback
	 * 			  自有callback机制
	 * @return BankPostalSendService
	 * @throws IOException
	 *             通讯错误
	 */
	public static BankPostalSendService getInstance(IState state,
			ICallback callback, ICallback ownCallback) throws IOException {
		// Only the first call's arguments build the instance; later calls return it and ignore
		// their arguments.
		if (instance == null) {
			instance = new BankPostalSendService(state, callback, ownCallback);
		}
		return instance;
	}

	/**
	 * 处理入口
	 */
	@Override
	public void run() {
		log.info(new StringBuilder("BankPostalSendService begin socket listen,port:").append(socket.getLocalPort()).toString());
		// The state is checked only between connections, since accept blocks until a client
		// arrives.
		while (state.getContinued()) {
			try {
				log.debug("waiting for connection.");
				Socket newSocket = socket.accept();
				// Each connection runs on the fixed pool of POOL_SIZE threads; an accept or submit
				// error is logged and listening goes on.
				executorService.execute(new BankPostalSendServiceHandler(newSocket, callback, ownCallback));
			} catch (Exception e) {
				log.error(e);
				e.printStackTrace();
			}
		}
		log.debug("shutdown ServerSocket");
		IOUtils.closeQuietly(socket);
		// shutdown stops new tasks, while handlers already queued still run to completion.
		executorService.shutdown();
	}

}
