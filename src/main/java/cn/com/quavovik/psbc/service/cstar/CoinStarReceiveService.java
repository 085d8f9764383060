/*
 * Singleton dispatcher for CoinStar requests. It binds ServicePortManager.CoinStar_Receive_Port
 * and keeps two callbacks: the request callback is stored by the superclass as callback, and the
 * response callback is stored here. run loops while state.getContinued() holds, accepts each
 * connection and passes it with both callbacks to a CoinStarReceiveCommonHandler on the pool. That
 * handler reads the request and picks the business handler by PCODE.
 */
package cn.com.quavovik.psbc.service.cstar;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.cstar.handle.CoinStarReceiveCommonHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

/**
 * 银星请求的服务分发类。
 * 主要应用于真正使用Tuxedo的服务名的接入，需要由统一的接收端处理异常状态。
 */
public class CoinStarReceiveService extends AbstractSocketService {

    private static CoinStarReceiveService instance = null;

    /**
     * Kept here because the superclass constructor takes only the request callback; both callbacks
     * are passed to every handler.
     */
    private ICallback responseCallback;


    private CoinStarReceiveService(IState state, ICallback requestCallback, ICallback responseCallback) throws
            IOException {
        super(state, requestCallback, new ServerSocket(
                ServicePortManager.CoinStar_Receive_Port));
        this.responseCallback = responseCallback;
        // The pool scales with the core count: for example, 8 processors times a POOL_SIZE of 5
        // gives 40 threads.
        executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * POOL_SIZE);
    }


    public static CoinStarReceiveService getInstance(IState state, ICallback requestCallback,
                                                                     ICallback responseCallback)
            throws IOException {
        // Only the arguments of the first call take effect; later callbacks are ignored.
        if (instance == null) {
            instance = new CoinStarReceiveService(state, requestCallback, responseCallback);
        }
        return instance;
    }

    @Override
    public void run() {

        log.info("CoinStarReceiveService begin socket listen,port:" + socket.getLocalPort());

        while (state.getContinued()) {
            try {
                log.debug("waiting for connection.");
                final Socket newSocket = socket.accept();
                // callback is the request callback that the constructor passed to the superclass.
                executorService.execute(
                        new CoinStarReceiveCommonHandler(newSocket, callback, responseCallback));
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
