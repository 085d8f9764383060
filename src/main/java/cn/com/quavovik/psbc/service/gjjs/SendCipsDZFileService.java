/*
 * Accepts connections on a fixed server port and runs a GjjsSendDZFileServiceHandler for each on a
 * fixed-size thread pool, passing both callbacks to it. The first getInstance call creates the
 * single instance, and later calls return it unchanged, whatever callbacks they pass. run accepts
 * while the shared state allows, logs failures and continues, then closes the listener and shuts
 * the pool down.
 */
package cn.com.quavovik.psbc.service.gjjs;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.gjjs.handle.GjjsSendDZFileServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class SendCipsDZFileService extends AbstractSocketService {


    private static SendCipsDZFileService instance = null;

    /**
     * Second callback, kept only to be handed to each handler along with the inherited callback.
     */
    private ICallback fetchCallback;

    private SendCipsDZFileService(IState state, ICallback fetchCallback, ICallback callback) throws IOException {

        // Gjjs_Send_Port is also bound by SendFileService, so constructing both in one process
        // makes the second bind throw IOException.
        super(state, callback, new ServerSocket(ServicePortManager.Gjjs_Send_Port));
        this.fetchCallback = fetchCallback;
        executorService = Executors.newFixedThreadPool(POOL_SIZE);
    }


    public static SendCipsDZFileService getInstance(IState state, ICallback fetchCallback, ICallback callback) throws IOException {
        if (instance == null)
            instance = new SendCipsDZFileService(state, fetchCallback, callback);
        return instance;
    }


    public void run() {
        log.info(new StringBuilder("SendFileService begin socket listen,port:").append(socket.getLocalPort()).toString());
        // Re-evaluated only after each accept returns.
        while (state.getContinued()) {
            try {
                log.debug("waiting for connection.");
                Socket newSocket = socket.accept();
                executorService.execute(new GjjsSendDZFileServiceHandler(newSocket, fetchCallback, callback));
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
