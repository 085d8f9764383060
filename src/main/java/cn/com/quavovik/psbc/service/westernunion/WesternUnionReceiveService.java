/*
 * Serves WU_RECEIVE_PORT: each accepted connection is wrapped in a
 * WesternUnionReceiveServiceHandler with the request and response callbacks and run on a fixed
 * thread pool. The single instance comes from getInstance. The accept loop in run lasts while
 * state says continue, after which the server socket is closed and the pool shut down.
 */
package cn.com.quavovik.psbc.service.westernunion;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.westernunion.handle.WesternUnionReceiveServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class WesternUnionReceiveService extends AbstractSocketService{
	
	// 实例对象
	private static WesternUnionReceiveService instance;
	// 应答回调客户端
	private ICallback responseCallback;

	/**
	 * The port is bound during construction, so a port conflict throws IOException here. The
	 * thread count is availableProcessors times POOL_SIZE.
	 */
	private WesternUnionReceiveService(IState state, ICallback callback, ICallback responseCallback) throws IOException{
		super(state, callback, new ServerSocket(ServicePortManager.WU_RECEIVE_PORT));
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
    public static WesternUnionReceiveService getInstance(IState state, ICallback callback, ICallback responseCallback) throws IOException{
        // Only the first call constructs; its callbacks are the ones used from then on.
        if (instance == null) {
        	instance = new WesternUnionReceiveService(state, callback, responseCallback);
        }
        return instance;
    }

	@Override
	public void run() {
		log.info("WesternUnionReceiveService begin socket listen,port:"+socket.getLocalPort());
		while (state.getContinued()) {
			Socket newSocket = null;
			try {
				log.debug("waiting for connection.");
				// Blocks until a client connects, which delays noticing a stop request.
				newSocket = socket.accept();
				executorService.execute(new WesternUnionReceiveServiceHandler(newSocket, callback, responseCallback));
			} catch (Exception e) {
				log.error(e);
				e.printStackTrace();
			}
		}

		log.debug("shutdown ServerSocket");
		IOUtils.closeQuietly(socket);
		// Handlers already queued finish; no new ones are accepted.
		executorService.shutdown();
	}

}
