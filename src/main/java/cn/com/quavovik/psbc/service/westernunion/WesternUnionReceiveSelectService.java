/*
 * Accepts TCP connections on WU_RECEIVE_SELECT_PORT and dispatches each socket to a
 * WesternUnionReceiveSelectServiceHandler running on a fixed thread pool, together with the
 * request and response callbacks. getInstance creates the single instance. run keeps accepting
 * until state says stop, then releases the listening socket and the pool.
 */
package cn.com.quavovik.psbc.service.westernunion;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.westernunion.handle.WesternUnionReceiveSelectServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class WesternUnionReceiveSelectService extends AbstractSocketService{
	
	// 实例对象
	private static WesternUnionReceiveSelectService instance;
	// 应答回调客户端
	private ICallback responseCallback;

	/**
	 * Binding the ServerSocket in the constructor means an occupied port surfaces as IOException
	 * at creation. Pool size scales with the processor count times POOL_SIZE.
	 */
	private WesternUnionReceiveSelectService(IState state, ICallback callback, ICallback responseCallback) throws IOException{
		super(state, callback, new ServerSocket(ServicePortManager.WU_RECEIVE_SELECT_PORT));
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
    public static WesternUnionReceiveSelectService getInstance(IState state, ICallback callback, ICallback responseCallback) throws IOException{
        // Arguments of later calls are ignored once an instance exists.
        if (instance == null) {
        	instance = new WesternUnionReceiveSelectService(state, callback, responseCallback);
        }
        return instance;
    }

	@Override
	public void run() {
		log.info("WesternUnionReceiveSelectService begin socket listen,port:"+socket.getLocalPort());
		while (state.getContinued()) {
			Socket newSocket = null;
			try {
				log.debug("waiting for connection.");
				// This call blocks, so the continue flag is rechecked only after a connection or
				// an error.
				newSocket = socket.accept();
				executorService.execute(new WesternUnionReceiveSelectServiceHandler(newSocket, callback, responseCallback));
			} catch (Exception e) {
				log.error(e);
				e.printStackTrace();
			}
		}

		log.debug("shutdown ServerSocket");
		IOUtils.closeQuietly(socket);
		// Already submitted handlers still run to completion after shutdown.
		executorService.shutdown();
	}

}
