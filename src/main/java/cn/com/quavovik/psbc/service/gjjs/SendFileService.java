/*
 * Accepts connections on a fixed server port and runs a GjjsSendServiceHandler for each on a
 * fixed-size thread pool, passing it both callbacks. A single instance is made by the first
 * getInstance call, and later calls return that instance and ignore their arguments. run keeps
 * accepting while the shared state allows, logs any failure and goes on, then closes the listener
 * and shuts the pool down.
 */
package cn.com.quavovik.psbc.service.gjjs;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.gjjs.handle.GjjsSendServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class SendFileService extends AbstractSocketService {


    private static SendFileService instance = null;
    /**
     * Held only so it can be passed to each handler together with the inherited callback.
     */
    private ICallback fetchCallback;

    private SendFileService(IState state, ICallback fetchCallback, ICallback callback) throws IOException {

        // This binds the same port constant as SendCipsDZFileService, so only one of the two can
        // be bound at a time.
        super(state, callback, new ServerSocket(ServicePortManager.Gjjs_Send_Port));
        this.fetchCallback = fetchCallback;
        executorService = Executors.newFixedThreadPool(POOL_SIZE);
    }


    public static SendFileService getInstance(IState state, ICallback fetchCallback, ICallback callback) throws IOException {
        if (instance == null)
            instance = new SendFileService(state, fetchCallback, callback);
        return instance;
    }


    public void run() {
        log.info(new StringBuilder("SendFileService begin socket listen,port:").append(socket.getLocalPort()).toString());
        // Only re-checked once accept returns with a connection.
        while (state.getContinued()) {
            try {
                log.debug("waiting for connection.");
                Socket newSocket = socket.accept();
                executorService.execute(new GjjsSendServiceHandler(newSocket, fetchCallback, callback));
            } catch (Exception e) {
                log.error(e);
                e.printStackTrace();
            }
        }
        log.debug("shutdown ServerSocket");
        IOUtils.closeQuietly(socket);
        executorService.shutdown();
    }
}
