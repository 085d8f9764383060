/*
 * Listens on its own fixed port and gives each accepted connection to a pooled handler. A single
 * instance is kept, and it loops until the shared state stops it, then closes the socket and the
 * pool.
 */
package cn.com.quavovik.psbc.service.bankpostal;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.bankpostal.handle.SwdStaSendServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

/**
 * 实物汇票兑付通知的报文接收服务
 *
 */
public class SwdStaSendService extends AbstractSocketService {

	/**
	 * 本类唯一实例
	 */
	private static SwdStaSendService instance;

	/**
	 * 仅供内部使用的构造函数
	 * 
	 * @param state
	 *            处理状态机
	 * @param callback
	 *            回调函数
	 * @throws IOException
	 *             通讯错误
	 */
	private SwdStaSendService(IState state, ICallback callback)
			throws IOException {
		// Binding the port can throw, and in that case getInstance stores no instance.
		super(state, callback, new ServerSocket(ServicePortManager.SwdSta_Send_Port));
		executorService = Executors.newFixedThreadPool(POOL_SIZE);
	}

	/**
	 * 单例取得instance的方式
	 * 
	 * @param state
	 *            处理状态机
	 * @param callback
	 *            回调函数
	 * @return SwdStaSendService
	 * @throws IOException
	 *             通讯错误
	 */
	public static SwdStaSendService getInstance(IState state, ICallback callback)
			throws IOException {
		// The first call's state and callback are the ones used for good; later arguments are
		// ignored.
		if (instance == null) {
			instance = new SwdStaSendService(state, callback);
		}
		return instance;
	}

	/**
	 * 处理入口
	 */
	@Override
	public void run() {
		log.info(new StringBuilder("SwdStaRcvService begin socket listen,port:").append(socket.getLocalPort()).toString());
		// accept blocks, so a stop request takes effect only after the next connection arrives or
		// fails.
		while (state.getContinued()) {
			try {
				log.debug("waiting for connection.");
				Socket newSocket = socket.accept();
				// Only the status callback is passed on; these handlers need no reference
				// generator.
				executorService.execute(new SwdStaSendServiceHandler(newSocket, callback));
			} catch (Exception e) {
				log.error(e);
				e.printStackTrace();
			}
		}
		log.debug("shutdown ServerSocket");
		IOUtils.closeQuietly(socket);
		// Closing the server socket first stops new connections, and the pool then drains the
		// handlers it already has.
		executorService.shutdown();
	}

}
