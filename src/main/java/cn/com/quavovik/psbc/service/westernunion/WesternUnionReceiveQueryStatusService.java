/*
 * Listens on WU_RECEIVE_QUERYSTATUS_PORT and hands every accepted socket to a
 * WesternUnionReceiveQueryStatusServiceHandler on a fixed thread pool, passing along both the
 * request callback and the response callback. One instance is built through getInstance. run
 * accepts connections while state reports continue, then closes the listener and shuts down the
 * pool.
 */
package cn.com.quavovik.psbc.service.westernunion;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.westernunion.handle.WesternUnionReceiveQueryStatusServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class WesternUnionReceiveQueryStatusService extends AbstractSocketService{
	
	//实例对象
	private static WesternUnionReceiveQueryStatusService instance;
	//应答回调客户端
	private ICallback responseCallback;
	
	/**
	 * The port is bound here, so construction fails with IOException if it is in use. The pool
	 * holds processors times POOL_SIZE threads, e.g. 4 processors and a POOL_SIZE of 10 give 40.
	 */
	private WesternUnionReceiveQueryStatusService(IState state, ICallback callback, ICallback responseCallback) throws IOException{
		super(state, callback, new ServerSocket(ServicePortManager.WU_RECEIVE_QUERYSTATUS_PORT));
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
    public static WesternUnionReceiveQueryStatusService getInstance(IState state, ICallback callback, ICallback responseCallback) throws IOException{
        // Only the first call's state and callbacks are kept.
        if (instance == null) {
        	instance = new WesternUnionReceiveQueryStatusService(state, callback, responseCallback);
        }
        return instance;
    }

	@Override
	public void run() {
		log.info("WesternUnionReceiveQueryStatusService begin socket listen,port:"+socket.getLocalPort());
		while (state.getContinued()) {
			Socket newSocket=null;
			try {
				log.debug("waiting for connection.");
				// accept blocks, so a stop request is noticed only after the next connection
				// arrives or accept fails.
				newSocket = socket.accept();
				executorService.execute(new WesternUnionReceiveQueryStatusServiceHandler(newSocket, callback, responseCallback));
			} catch (Exception e) {
				log.error(e);
				e.printStackTrace();
			}
		}

		log.debug("shutdown ServerSocket");
		IOUtils.closeQuietly(socket);
		// shutdown lets already queued handlers finish but rejects new ones.
		executorService.shutdown();
	}

}
