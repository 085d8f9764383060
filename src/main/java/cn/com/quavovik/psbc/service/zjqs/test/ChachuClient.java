/*
 * Connects to a fixed host and port, then uses a receive handler built from only the socket and
 * nulls to send one error message over that socket.
 */
package cn.com.quavovik.psbc.service.zjqs.test;

import cn.com.quavovik.psbc.service.zjqs.handle.QSReceiveServiceHandler;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.commons.io.IOUtils;

public class ChachuClient {
	

	public static void main(String[] args) {
		Socket socket = null;
		try {
			socket = new Socket("172.29.31.179", 9999);
			QSReceiveServiceHandler handler = new QSReceiveServiceHandler(socket, null, null, null, null, null, null, null, null);
			handler.sendMsgToError(socket, "MYFILE", 1, 1.0, 1, 1);
		}  catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			// closeQuietly accepts a null socket, so this also works when the connect threw.
			IOUtils.closeQuietly(socket);
		}
		
	}

}
