/*
 * Listens on a fixed server port and runs a GjjsReceiveServiceHandler for each accepted connection
 * on a fixed-size thread pool. The single instance is built by the first getInstance call, and
 * later calls ignore their arguments. run loops while the shared state allows, logging failures
 * without stopping, then closes the listener and shuts the pool down.
 */
package cn.com.quavovik.psbc.service.gjjs;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.gjjs.handle.GjjsReceiveServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class ReceiveFileService extends AbstractSocketService {


    private static ReceiveFileService instance = null;

    private ReceiveFileService(IState state, ICallback callback) throws IOException {

        // Binding happens here, so a busy port surfaces as IOException from getInstance.
        super(state, callback, new ServerSocket(ServicePortManager.Gjjs_Receive_Port));
        executorService = Executors.newFixedThreadPool(POOL_SIZE);
    }


    public static ReceiveFileService getInstance(IState state, ICallback callback) throws IOException {
        if (instance == null)
            instance = new ReceiveFileService(state, callback);
        return instance;
    }


    public void run() {
        log.info(new StringBuilder("ReceiveFileService begin socket listen,port:").append(socket.getLocalPort()).toString());
        // Checked only after accept returns, since accept blocks.
        while (state.getContinued()) {
            try {
                log.debug("waiting for connection.");
                Socket newSocket = socket.accept();
                executorService.execute(new GjjsReceiveServiceHandler(newSocket, callback));
            } catch (Exception e) {
                log.error(e);
                e.printStackTrace();
            }
        }
        log.debug("shutdown ServerSocket");
        // Closing the listener first ensures no more connections are taken before the pool stops
        // accepting tasks.
        IOUtils.closeQuietly(socket);
        executorService.shutdown();
    }
}
