/*
 * Listens on a fixed port and passes each accepted connection to a QSReceiveServiceHandler on a
 * fixed-size thread pool, together with the callbacks given when the single instance was created.
 * getInstance builds the instance once; later calls return it and ignore their arguments. run
 * keeps accepting while state reports continued, then closes the server socket and shuts the pool
 * down.
 */
package cn.com.quavovik.psbc.service.zjqs;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.zjqs.handle.QSReceiveServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class QSReceiveService extends AbstractSocketService {

    private ICallback startn;
    private ICallback sndpl;
	private ICallback recdz;
	private ICallback numberCallback;
	private ICallback jsResultCallback;
    private ICallback dzfileCalllback;
    private ICallback updateDZcallCallback;
    
    private static QSReceiveService instance;

    private QSReceiveService(IState state, ICallback callback,ICallback startn,
    		ICallback sndpl,ICallback recdz,ICallback numberCallback,ICallback jsResultCallback,
    		ICallback dzfileCalllback,ICallback updateDZcallCallback) throws IOException {
        // The port is bound here, so if it is unavailable the IOException leaves instance null and
        // a later getInstance tries again.
        super(state, callback, new ServerSocket(ServicePortManager.Zjqs_Receive_Port));
        this.startn = startn;
        this.sndpl = sndpl;
        this.recdz = recdz;
        this.numberCallback = numberCallback;
        this.jsResultCallback = jsResultCallback;
        this.dzfileCalllback = dzfileCalllback;
        this.updateDZcallCallback = updateDZcallCallback;
        executorService = Executors.newFixedThreadPool(POOL_SIZE);
    }
    
    public static QSReceiveService getInstance(IState state, ICallback callback,
    		ICallback startn,ICallback sndpl,ICallback recdz,
    		ICallback numberCallback,ICallback jsResultCallback,ICallback dzfileCalllback,
    		ICallback updateDZcallCallback) throws IOException {
    	if(instance==null)
			instance = new QSReceiveService(state, callback, startn, sndpl , recdz ,numberCallback ,jsResultCallback,
					dzfileCalllback,updateDZcallCallback);
		return instance;
	}

    @Override
    public void run() {
    	
        log.info("QSReceiveService begin socket listen,port:" + socket.getLocalPort());
        
        
        // The flag is checked only between accepts. Because accept blocks, a stop request takes
        // effect once the next connection arrives or accept fails.
        while (state.getContinued()) {
            try {
                log.debug("waiting for connection.");
                Socket newSocket = socket.accept();
                executorService.execute(new QSReceiveServiceHandler(newSocket, callback , startn , sndpl , recdz ,numberCallback,jsResultCallback,dzfileCalllback,updateDZcallCallback));
                
            } catch (Exception e) {
            	log.error(e);
                e.printStackTrace();
            }
        }
        log.debug("shutdown QSReceiveService ServerSocket");
        IOUtils.closeQuietly(socket);
        // Accepts no new handlers but lets those already submitted finish.
        executorService.shutdown();
    } 
}
