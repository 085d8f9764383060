/*
 * Listens on the international bill send port and hands each accepted connection to an
 * InternationalBillSendServiceHandler on a fixed-size pool. Each handler receives both the outer
 * callback and the inner callback kept in ownCallback. Accepting goes on until the shared state
 * says to stop, and then the socket and the pool are shut down.
 */
package cn.com.quavovik.psbc.service.internationalbill;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.internationalbill.handle.InternationalBillSendServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class InternationalBillSendService extends AbstractSocketService {

    private static InternationalBillSendService instance;

    /**
     * It is static yet set by the constructor, and since getInstance builds at most one instance,
     * the value from the first call is the one handlers receive.
     */
    private static ICallback ownCallback; // callback object in inside.

    private InternationalBillSendService(IState state, ICallback callback, ICallback own) throws IOException {

        super(state, callback, new ServerSocket(ServicePortManager.internationalBill_Send_Port));
        ownCallback = own;
        executorService = Executors.newFixedThreadPool(POOL_SIZE);

    }

    /**
     * Only the first call builds the object and binds the port; later calls ignore their
     * arguments.
     */
    public static InternationalBillSendService getInstance(IState state, ICallback callback, ICallback ownCallback)
            throws IOException {

        if (instance == null) {
            instance = new InternationalBillSendService(state, callback, ownCallback);
        }

        return instance;

    }

    public void run() {

        log.info("InternationalBillSendService begin socket listen,port:" + socket.getLocalPort());

        // The stop flag is checked only between accepts, so a blocked accept() must return before
        // shutdown begins.
        while (state.getContinued()) {

            try {

                log.debug("waiting for connection.");
                Socket newSocket = socket.accept();
                executorService.execute(new InternationalBillSendServiceHandler(newSocket, callback, ownCallback));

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
