/*
 * Accepts dual-center sync connections on a port chosen from the local host name. Each connection
 * is passed to a ClusterCloudServiceHandler together with one map supplied at first creation. The
 * accept loop runs until the shared state stops it, then the socket is closed and the pool shut
 * down.
 */
package cn.com.quavovik.psbc.service.cluster;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.cluster.handle.ClusterCloudServiceHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.IState;

/**
 * 双中心数据同步处理服务
 */
public class ClusterCloudService extends AbstractSocketService {
    private static ClusterCloudService instance;
    /**
     * The same map instance is handed to every handler, so all connections share it concurrently.
     */
    private Map<String, Object> map;

    private ClusterCloudService(IState state, Map<String, Object> map, int port) throws IOException {
        super(state, null, new ServerSocket(port));
        this.executorService = Executors.newFixedThreadPool(POOL_SIZE);
        this.map = map;
    }

    /**
     * The map argument is used only on the first successful call; later calls return the existing
     * instance and ignore it.
     */
    public static ClusterCloudService getInstance(IState state, Map<String, Object> map) throws IOException {
        try {
            if (instance == null) {
                // the listening port depends on the local host name prefix
                String hostname = InetAddress.getLocalHost().getHostName();
                // This side listens on the YZ port when the host name starts with "y".
                // ClusterConfig.sendRequestToClusterCloud sends to the HF center from such hosts,
                // so the two ends pair up.
                if (hostname.startsWith("y")) {
                    instance = new ClusterCloudService(state, map, ClusterConfig.CLUSTER_CLOUD_PORT_YZ);
                } else {
                    instance = new ClusterCloudService(state, map, ClusterConfig.CLUSTER_CLOUD_PORT_HF);
                }
            }
            return instance;
        } catch (Exception e) {
            // An unknown local host or a bind failure yields null rather than an exception,
            // despite the throws clause.
            return null;
        }
    }

    @Override
    public void run() {
        log.info(new StringBuilder().append("ClusterCloudService begin socket listen,port:").append(this.socket.getLocalPort()).toString());
        while (this.state.getContinued()) {
            try {
                log.debug("waiting for connection.");
                Socket newSocket = this.socket.accept();
                executorService.execute(new ClusterCloudServiceHandler(newSocket, this.map));
            } catch (Exception e) {
                log.error(e);
                e.printStackTrace();
            }
        }
        log.debug("shutdown ClusterServerReceiveService ServerSocket");
        IOUtils.closeQuietly(this.socket);
        // shutdown() does not interrupt running handlers; those already submitted finish on their
        // own.
        this.executorService.shutdown();
    }
}
