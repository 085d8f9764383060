/*
 * Listens on the clean-collection send port and hands each accepted connection to its own
 * CleanCollectionSendServiceHandler on a fixed thread pool. The handler is given the shared
 * callback that stores incoming messages. The accept loop runs while the shared state reports
 * continuation, then closes the server socket and shuts the pool down.
 */
package cn.com.quavovik.psbc.service.cleancollection;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.cleancollection.handle.CleanCollectionSendServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class CleanCollectionSendService extends AbstractSocketService {

    /**
     * Lazily created single instance; the server socket is bound when it is first built.
     */
    private static CleanCollectionSendService instance;

    private CleanCollectionSendService(IState state, ICallback callback) throws IOException {
        super(state, callback, new ServerSocket(ServicePortManager.CleanCollection_Send_Port));
        this.executorService = Executors.newFixedThreadPool(POOL_SIZE);
    }

    /**
     * Not synchronized, so two threads calling this at the same time could each try to build an
     * instance. A bind failure surfaces here as an IOException.
     */
    public static CleanCollectionSendService getInstance(IState state, ICallback callback) throws IOException {
        if (instance == null) {
            instance = new CleanCollectionSendService(state, callback);
        }
        return instance;
    }

    @Override
    public void run() {
        log.info(new StringBuilder().append("CleanCollectionSendService begin socket listen,port:")
                .append(this.socket.getLocalPort()).toString());
        // accept() blocks, so a change in state is only noticed after the next connection arrives
        // or accept throws.
        while (this.state.getContinued()) {
            try {
                log.debug("waiting for connection.");
                Socket newSocket = socket.accept();
                executorService.execute(new CleanCollectionSendServiceHandler(newSocket, this.callback));
            } catch (Exception e) {
                log.error(e);
                e.printStackTrace();
            }
        }
        log.debug("shutdown ServerSocket");
        // The server socket is closed before shutdown(), and shutdown() still lets handlers
        // already queued run to completion.
        IOUtils.closeQuietly(this.socket);
        this.executorService.shutdown();
    }
}
