/*
 * Opens WU_SEND_CONFIRM_PORT and passes each incoming socket, with the request and response
 * callbacks, to a WesternUnionSendConfirmServiceHandler executed on a fixed thread pool.
 * getInstance returns the one shared instance. run loops on accept while state reports continue,
 * then closes the listener and shuts the pool down.
 */
package cn.com.quavovik.psbc.service.westernunion;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.westernunion.handle.WesternUnionSendConfirmServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class WesternUnionSendConfirmService extends AbstractSocketService{
	
	// 实例对象
	private static WesternUnionSendConfirmService instance;
	// 应答回调客户端
	private ICallback responseCallback;

	/**
	 * A bind failure on the port aborts construction with IOException. The pool gets processors
	 * times POOL_SIZE threads, e.g. 8 processors and a POOL_SIZE of 5 yield 40.
	 */
	private WesternUnionSendConfirmService(IState state, ICallback callback, ICallback responseCallback) throws IOException{
		super(state, callback, new ServerSocket(ServicePortManager.WU_SEND_CONFIRM_PORT));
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
    public static WesternUnionSendConfirmService getInstance(IState state, ICallback callback, ICallback responseCallback) throws IOException{
        // The first call's state and callbacks win; later ones are discarded.
        if (instance == null) {
        	instance = new WesternUnionSendConfirmService(state, callback, responseCallback);
        }
        return instance;
    }

	@Override
	public void run() {
		log.info("WesternUnionSendConfirmService begin socket listen,port:"+socket.getLocalPort());
		while (state.getContinued()) {
			Socket newSocket = null;
			try {
				log.debug("waiting for connection.");
				// Because accept blocks, the loop condition is checked again only after a
				// connection or failure.
				newSocket = socket.accept();
				executorService.execute(new WesternUnionSendConfirmServiceHandler(newSocket, callback, responseCallback));
			} catch (Exception e) {
				log.error(e);
				e.printStackTrace();
			}
		}

		log.debug("shutdown ServerSocket");
		IOUtils.closeQuietly(socket);
		// The pool stops taking work but lets running and queued handlers complete.
		executorService.shutdown();
	}

}
