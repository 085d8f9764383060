/*
 * Accepts connections on the MoneyGram receive port and hands each one to a
 * MoneyGramReceiveCommonHandler on a fixed thread pool, passing both the request and response
 * callbacks. The loop runs while the shared state allows; afterwards the server socket is closed
 * and the pool shut down.
 */
package cn.com.quavovik.psbc.service.moneygram;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.moneygram.handle.MoneyGramReceiveCommonHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class MoneyGramReceiveService extends AbstractSocketService {

    private static MoneyGramReceiveService instance;
    private ICallback responseCallback;

    /**
     * The port is bound here, so an IOException (a port already in use, for example) leaves no
     * instance; the pool holds processors × POOL_SIZE threads.
     */
    private MoneyGramReceiveService(IState state, ICallback requestCallback, ICallback responseCallback) throws IOException {
        super(state, requestCallback, new ServerSocket(ServicePortManager.MoneyGram_Receive_Port));
        this.responseCallback = responseCallback;
        executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * POOL_SIZE);
    }

    /**
     * Arguments matter only on the first successful call; if construction throws, the next call
     * tries again.
     */
    public static MoneyGramReceiveService getInstance(IState state, ICallback requestCallback, ICallback responseCallback) throws IOException {
        if (instance == null) {
            instance = new MoneyGramReceiveService(state, requestCallback, responseCallback);
        }
        return instance;
    }

    public void run() {
        log.info("MoneyGramReceiveService begin socket listen,port:" + socket.getLocalPort());
        while (state.getContinued()) {
            try {
                log.debug("waiting for connection.");
                // Blocks, so a stop request is seen only after the next connection or an accept
                // failure.
                Socket newSocket = socket.accept();
                executorService.execute(new MoneyGramReceiveCommonHandler(newSocket, callback, responseCallback));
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
