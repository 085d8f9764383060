/*
 * Accepts connections on the MoneyGram send port and runs a MoneyGramSendCommonHandler for each
 * one on a fixed thread pool, giving it the send callback. Listening continues while the shared
 * state allows; then the server socket is closed and the pool shut down.
 */
package cn.com.quavovik.psbc.service.moneygram;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.moneygram.handle.MoneyGramSendCommonHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class MoneyGramSendService extends AbstractSocketService {

    private static MoneyGramSendService instance;
    private ICallback responseCallback;

    /**
     * Binding the port here means a busy port fails construction with an IOException; the pool
     * holds processors × POOL_SIZE threads.
     */
    public MoneyGramSendService(IState state, ICallback sendCallback) throws IOException {
        super(state, sendCallback, new ServerSocket(ServicePortManager.MoneyGram_Send_Port));
        executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * POOL_SIZE);
    }

    /**
     * Only the first successful call's arguments are used; later calls return the stored instance.
     */
    public static MoneyGramSendService getInstance(IState state, ICallback sendCallback) throws IOException {
        if (instance == null) {
            instance = new MoneyGramSendService(state, sendCallback);
        }
        return instance;
    }

    public void run() {
        log.info("<-------- MoneyGramSendService begin socket listen,port:" + socket.getLocalPort());
        while (state.getContinued()) {
            try {
                log.debug("waiting for connection...");
                Socket newSocket = socket.accept();
                executorService.execute(new MoneyGramSendCommonHandler(newSocket, callback));
            } catch (Exception e) {
                log.debug(e);
                e.printStackTrace();
            }
        }
        log.debug("shutdown ServerSocket");
        IOUtils.closeQuietly(socket);
        executorService.shutdown();
    }
}
