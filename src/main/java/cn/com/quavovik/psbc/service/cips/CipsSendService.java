/*
 * Runs a TCP listener on the port named by ServicePortManager.CIPS_SND_PORT and passes each
 * accepted connection to a CipsSendServiceHandler on a fixed-size thread pool. The shared state's
 * continue flag drives the accept loop. Once the flag is false, the listener socket is closed and
 * the pool is shut down.
 */
package cn.com.quavovik.psbc.service.cips;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.cips.handle.CipsSendServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

/**
 * CIPS下挂发送服务
 */
public class CipsSendService extends AbstractSocketService
{
	private static CipsSendService instance;

	private CipsSendService(IState state, ICallback callback) throws IOException
	{
		super(state, callback, new ServerSocket(ServicePortManager.CIPS_SND_PORT));
		executorService = Executors.newFixedThreadPool(POOL_SIZE);
	}

	/**
	 * The first call binds the port. Later calls return that same instance and ignore their
	 * arguments.
	 */
	public static CipsSendService getInstance(IState state, ICallback callback) throws IOException
	{
		if (instance == null)
		{
			instance = new CipsSendService(state, callback);
		}
		return instance;
	}

	public void run()
	{
		log.info("CipsSendService begin socket listen,port:" + socket.getLocalPort());
		while (state.getContinued())
		{
			try
			{
				log.debug("waiting for connection.");
				Socket newSocket = socket.accept();
				// An error from one accept or submit is logged and the loop carries on, so the
				// flag is read again only after accept returns.
				executorService.execute(new CipsSendServiceHandler(newSocket, callback));
			}
			catch (Exception e)
			{
				log.error(e);
				e.printStackTrace();
			}
			
		}
		log.debug("shutdown ServerSocket");
		IOUtils.closeQuietly(socket);
		// After shutdown the pool takes no new handlers, but handlers already queued still run.
		executorService.shutdown();
	}
}
