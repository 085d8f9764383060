/*
 * Accepts connections on the cluster server port and passes each to a ClusterReceiveServiceHandler
 * running on a fixed thread pool. Handlers get only the socket. The loop ends once the shared
 * state stops continuation, after which the socket is closed and the pool shut down.
 */
package cn.com.quavovik.psbc.service.cluster;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.cluster.handle.ClusterReceiveServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.IState;

public class ClusterServerReceiveService extends AbstractSocketService {

    private static ClusterServerReceiveService instance;

    /**
     * Binding happens here, so a port conflict fails construction with an IOException.
     */
    private ClusterServerReceiveService(IState state, int port) throws IOException {
        super(state, null, new ServerSocket(port));
        this.executorService = Executors.newFixedThreadPool(POOL_SIZE);
    }

    /**
     * That IOException is caught and turned into a null return; the throws clause is never
     * exercised. Not synchronized.
     */
    public static ClusterServerReceiveService getInstance(IState state) throws IOException {
        try {
            if (instance == null) {
                // The port is the same one ClusterReceiveService uses, so only one of the two can
                // hold it at a time on a host.
                instance = new ClusterServerReceiveService(state, ClusterConfig.CLUSTER_SERVER_PORT);
            }
            return instance;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void run() {
        log.info(new StringBuilder().append("ClusterServerReceiveService begin socket listen,port:")
                .append(this.socket.getLocalPort()).toString());
        while (this.state.getContinued()) {
            try {
                log.debug("waiting for connection.");
                Socket newSocket = this.socket.accept();
                // The same handler class serves ClusterReceiveService and
                // ClusterClientReceiveService connections.
                executorService.execute(new ClusterReceiveServiceHandler(newSocket));
            } catch (Exception e) {
                log.error(e);
                e.printStackTrace();
            }
        }
        log.debug("shutdown ClusterServerReceiveService ServerSocket");
        IOUtils.closeQuietly(this.socket);
        // Called after the socket is closed; tasks already queued still run.
        this.executorService.shutdown();
    }
}
