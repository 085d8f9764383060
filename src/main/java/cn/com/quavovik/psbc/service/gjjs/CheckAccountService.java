/*
 * Listens on a fixed server port and hands each accepted connection to a
 * CheckAccountServiceHandler, which runs on a fixed-size thread pool. One instance is created on
 * the first getInstance call, and later calls return it without using their arguments. run keeps
 * accepting while the shared state says to continue, logs any failure and goes on, then closes the
 * server socket and shuts the pool down.
 */
package cn.com.quavovik.psbc.service.gjjs;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.gjjs.handle.CheckAccountServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

/**
 * 国际结算服务接口
 *
 */
public class CheckAccountService extends AbstractSocketService {


    private static CheckAccountService instance = null;

    private CheckAccountService(IState state, ICallback callback) throws IOException {

        // The port is bound here, so a port already in use makes the constructor, and so
        // getInstance, throw IOException.
        super(state, callback, new ServerSocket(ServicePortManager.Gjjs_CheckAccount_Port));
        executorService = Executors.newFixedThreadPool(POOL_SIZE);
    }


    public static CheckAccountService getInstance(IState state, ICallback callback) throws IOException {
        if (instance == null)
            instance = new CheckAccountService(state, callback);
        return instance;
    }


    public void run() {
        log.info(new StringBuilder("CheckAccountService begin socket listen,port:").append(socket.getLocalPort()).toString());
        // The flag is checked only between connections, because accept blocks until a client
        // arrives.
        while (state.getContinued()) {
            try {
                log.debug("waiting for connection.");
                Socket newSocket = socket.accept();
                executorService.execute(new CheckAccountServiceHandler(newSocket, callback));
            } catch (Exception e) {
                log.error(e);
                e.printStackTrace();
            }
        }
        log.debug("shutdown ServerSocket");
        IOUtils.closeQuietly(socket);
        // shutdown stops new tasks but lets handlers already submitted finish.
        executorService.shutdown();
    }
}
