/*
 * Listens on the router port and starts one handler thread per accepted connection, passing along
 * the three callbacks given at construction. getInstance builds the instance on its first call;
 * later calls return it and ignore their arguments. run loops while the shared state says to
 * continue, then closes the listening socket.
 */
package cn.com.quavovik.psbc.service.router;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.router.handle.RouterServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

/**
 * 路由服务：在ROUTER_PORT端口监听连接，每个连接交由RouterServiceHandler线程处理
 */
public class RouterService extends AbstractSocketService {
	private static RouterService instance = null;
	private ICallback storeCallback;
	private ICallback bnsstaStatusCallback;
	
	private RouterService(IState state, ICallback callback, 
			ICallback storeCallback, ICallback bnsstaStatusCallback) throws IOException {
		// Binding happens here, so if the port is taken the constructor throws and getInstance
		// leaves instance null, letting a later call try again.
		super(state, callback, new ServerSocket(ServicePortManager.ROUTER_PORT));
		this.bnsstaStatusCallback = bnsstaStatusCallback;
		this.storeCallback = storeCallback;
	}
	
	/**
	 * 创建RouterService 单例
	 */
	public static RouterService getInstance(IState state, ICallback callback,
			ICallback storeCallback, ICallback bnsstaStatusCallback) throws IOException {
		if (instance == null) {
			instance = new RouterService(state,callback,
					storeCallback,bnsstaStatusCallback);
		}
		return instance;
	}
	
	/**
	 * 启动路由服务
	 */
	@Override
	public void run() {
		log.info("RouterService begin socket listen,port:" + socket.getLocalPort());
        // The flag is only read between accepts, so a stop request takes effect after the next
        // connection arrives or accept fails.
        while(state.getContinued()){
        	Socket newSocket;
            try{
            	log.debug("waiting for connection.");
            	newSocket = socket.accept();
            	RouterServiceHandler mh =  new RouterServiceHandler(newSocket,callback,
            			storeCallback,bnsstaStatusCallback);
            	mh.start();
            }catch(Exception e){
            	log.error(e);
            	e.printStackTrace();
            }
        }
       log.debug("shutdown ServerSocket");
       IOUtils.closeQuietly(socket);
	}
	
	public static void main(String[] args) {
	}

}
