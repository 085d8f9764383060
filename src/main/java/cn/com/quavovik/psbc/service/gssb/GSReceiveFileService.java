/*
 * Listens on GssbConfig.RECEIVE_PORT and starts a new GssbReceiveServiceHandler thread for each
 * accepted connection, passing every handler the same callback. It keeps accepting while
 * state.getContinued() is true, then closes the server socket. The port is bound in the
 * constructor, so construction throws if the port is unavailable.
 */
package cn.com.quavovik.psbc.service.gssb;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.gssb.handle.GssbReceiveServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class GSReceiveFileService extends AbstractSocketService{
	private static GSReceiveFileService instance;
	
	public GSReceiveFileService(IState state, ICallback callback) throws IOException {
		super(state, callback,new ServerSocket(GssbConfig.RECEIVE_PORT));
	}
	
	/**
	 * The first call creates and keeps the instance; later calls return it and ignore their
	 * arguments.
	 */
	public static GSReceiveFileService getInstance(IState state,ICallback callback) throws IOException{
		if(instance == null){
			instance = new GSReceiveFileService(state,callback);
		}
		return instance;
	}

	@Override
	public void run() {
		log.info("GSReceiveFileService begin to listen socket,port"+socket.getLocalPort());
		// The flag is rechecked only after accept returns or fails, so a stop takes effect after
		// the next connection attempt.
		while(state.getContinued()){
			try {
				log.debug("Waiting for connection...");
				// Accept errors are logged and the loop continues, so one bad connection does not
				// stop the listener.
				Socket newSocket = socket.accept();
				GssbReceiveServiceHandler handler = new GssbReceiveServiceHandler(newSocket, callback);
				handler.start();
			} catch (Exception e) {
				log.error(e);
				e.printStackTrace();
			}
		}
		log.info("Shutdown serversocket.");
		IOUtils.closeQuietly(socket);
	}
}
