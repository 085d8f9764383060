package standin.transfer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import standin.StandIn;

/**
 * Stand-in for the channel transfer server, the peer of the project's own
 * com.quavovik.transfer.TransferManager: an HTTP file server over the folder
 * {@code StandIn.folder("transfer")}. PUT stores the body under the request path (201),
 * GET answers the stored file (200) or 404. Each request is recorded in records/transfer.log.
 */
public class TransferServer {

	/** Serves on 127.0.0.1 at that port (0 = a free one); the running server is returned. */
	public static HttpServer start(int port) throws IOException {
		final File root = StandIn.folder("transfer").getCanonicalFile();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					String method = exchange.getRequestMethod();
					String path = exchange.getRequestURI().getPath();
					File file = new File(root, path).getCanonicalFile();
					int code;
					if (!file.getPath().startsWith(root.getPath() + File.separator)) {
						code = 403;
						exchange.sendResponseHeaders(code, -1);
					} else if ("PUT".equals(method)) {
						file.getParentFile().mkdirs();
						InputStream is = exchange.getRequestBody();
						OutputStream os = new FileOutputStream(file);
						try {
							IOUtils.copy(is, os);
						} finally {
							os.close();
						}
						code = 201;
						exchange.sendResponseHeaders(code, -1);
					} else if ("GET".equals(method)) {
						if (file.isFile()) {
							byte[] data = FileUtils.readFileToByteArray(file);
							code = 200;
							exchange.sendResponseHeaders(code, data.length);
							exchange.getResponseBody().write(data);
						} else {
							code = 404;
							exchange.sendResponseHeaders(code, -1);
						}
					} else {
						code = 405;
						exchange.sendResponseHeaders(code, -1);
					}
					StandIn.record("transfer", method + " " + path + " " + code);
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
		return server;
	}
}
