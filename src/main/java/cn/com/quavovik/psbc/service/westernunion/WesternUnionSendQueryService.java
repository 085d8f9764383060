/*
 * Listens on WU_SEND_QUERY_PORT and submits each accepted socket, with the request and response
 * callbacks, to a fixed thread pool as a WesternUnionSendQueryServiceHandler. Callers get the
 * single instance through getInstance. When state stops reporting continue, run leaves its accept
 * loop, closes the socket and shuts down the pool.
 */
package cn.com.quavovik.psbc.service.westernunion;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.westernunion.handle.WesternUnionSendQueryServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class WesternUnionSendQueryService extends AbstractSocketService{
	
	// 实例对象
	private static WesternUnionSendQueryService instance;
	// 应答回调客户端
	private ICallback responseCallback;

	/**
	 * The ServerSocket binds at construction, so a port already in use throws IOException. The
	 * pool has availableProcessors multiplied by POOL_SIZE threads.
	 */
	private WesternUnionSendQueryService(IState state, ICallback callback, ICallback responseCallback) throws IOException{
		super(state, callback, new ServerSocket(ServicePortManager.WU_SEND_QUERY_PORT));
		this.responseCallback=responseCallback;
		executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors()*POOL_SIZE);
	}
	
	/**
     * 单例模式，初始化服务
     *
     * @param state            服务状态
     * @param callback         请求回调
     * @param responseCallback 应答回调
     * @return instance 实例对象
     * @throws IOException 创建ServerSocket失败
     */
    public static WesternUnionSendQueryService getInstance(IState state, ICallback callback, ICallback responseCallback) throws IOException{
        // After the first call, the passed state and callbacks are not used.
        if (instance == null) {
        	instance = new WesternUnionSendQueryService(state, callback, responseCallback);
        }
        return instance;
    }

	@Override
	public void run() {
		log.info("WesternUnionSendQueryService begin socket listen,port:"+socket.getLocalPort());
		while (state.getContinued()) {
			Socket newSocket = null;
			try {
				log.debug("waiting for connection.");
				// Blocks waiting for a client; a stop request takes effect only after this returns
				// or throws.
				newSocket = socket.accept();
				executorService.execute(new WesternUnionSendQueryServiceHandler(newSocket, callback, responseCallback));
			} catch (Exception e) {
				log.error(e);
				e.printStackTrace();
			}
		}

		log.debug("shutdown ServerSocket");
		IOUtils.closeQuietly(socket);
		// Queued handlers still complete after shutdown; new submissions are refused.
		executorService.shutdown();
	}

}
