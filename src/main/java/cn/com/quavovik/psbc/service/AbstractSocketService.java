/*
 * Base for socket-listening services. The constructor keeps the server socket and registers a stop
 * callback on the state that closes it, which makes a thread blocked in accept throw and so lets
 * it end.
 */
package cn.com.quavovik.psbc.service;

import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

/**
 * 接口监测通道服务，停止时关闭监听套接字
 */
public abstract class AbstractSocketService extends AbstractService {
	protected ServerSocket socket;
	// 线程池
	protected ExecutorService executorService;
	// 线程池的大小
	protected int POOL_SIZE = 20;

	public AbstractSocketService(IState state, ICallback callback, ServerSocket socket) {
		super(state, callback);
		this.socket = socket;
		// state must not be null here. closeQuietly ignores a null socket and any error while
		// closing.
		state.setStopCallback(new IState.IStopCallback() {

			public void stop() {
				IOUtils.closeQuietly(AbstractSocketService.this.socket);
			}
		});
	}

}
