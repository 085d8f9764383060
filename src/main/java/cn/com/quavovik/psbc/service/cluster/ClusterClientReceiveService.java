/*
 * Listens on the cluster client port and runs a ClusterReceiveServiceHandler on a fixed pool for
 * each accepted connection. No callback is passed, so handlers work from the socket alone. The
 * loop stops when the shared state says so, then the socket is closed and the pool shut down.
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

public class ClusterClientReceiveService extends AbstractSocketService {

    private static ClusterClientReceiveService instance;

    /**
     * The port is supplied by getInstance rather than fixed, and the callback slot of the base
     * class is left null.
     */
    private ClusterClientReceiveService(IState state, int port) throws IOException {
        super(state, null, new ServerSocket(port));
        this.executorService = Executors.newFixedThreadPool(POOL_SIZE);
    }

    /**
     * Any failure, such as the port already being bound, is swallowed and null is returned.
     * Callers must check for null. Not synchronized.
     */
    public static ClusterClientReceiveService getInstance(IState state) throws IOException {
        try {
            if (instance == null) {
                // The port comes from cluster.properties (clusterClientPort), or 8102 if loading
                // stopped before that key.
                instance = new ClusterClientReceiveService(state, ClusterConfig.CLUSTER_CLIENT_PORT);
            }
            return instance;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void run() {
        log.info(new StringBuilder().append("ClusterClientReceiveService begin socket listen,port:")
                .append(this.socket.getLocalPort()).toString());
        while (this.state.getContinued()) {
            try {
                log.debug("waiting for connection.");
                Socket newSocket = this.socket.accept();
                // Each connection gets a fresh handler; when all pool threads are busy, further
                // connections wait in the executor queue.
                executorService.execute(new ClusterReceiveServiceHandler(newSocket));
            } catch (Exception e) {
                log.error(e);
                e.printStackTrace();
            }
        }
        log.debug("shutdown ClusterClientReceiveService ServerSocket");
        IOUtils.closeQuietly(this.socket);
        this.executorService.shutdown();
    }
}
