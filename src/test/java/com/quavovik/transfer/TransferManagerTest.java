/*
 * Round-trips a file through TransferManager against a local HTTP transfer server started for each
 * test. put uploads from a temporary out folder to a remote path, get downloads into an in folder,
 * and a missing name must answer 404 without writing a file.
 */
package com.quavovik.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.quavovik.config.ConfigManager;
import com.sun.net.httpserver.HttpServer;

import cn.com.quavovik.psbc.service.SocketChannelPeer.WorkFolder;
import standin.StandIn;
import standin.transfer.TransferServer;

public class TransferManagerTest {

	@Rule
	public WorkFolder tmp = new WorkFolder();

	HttpServer server;

	/** Starts the transfer server stand-in on a free port and points transferServer at it. */
	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which is then read back from the server's
		// address.
		server = TransferServer.start(0);
		tmp.setting("services.properties", "transferServer", "127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void stopServer() {
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void putThenGet() throws Exception {
		File out = tmp.newFolder("out");
		File in = tmp.newFolder("in");
		FileUtils.writeStringToFile(new File(out, "BAL20240101.txt"), "balance", "UTF-8");
		TransferManager transferFile = new TransferManager();
		transferFile.setCfg(new ConfigManager());

		Response put = transferFile.put(out.getPath() + File.separator + "BAL20240101.txt", "/qs/bal/99306000000/");
		assertEquals("201", put.getResponseCode());
		// The uploaded file must land under the server's "transfer" folder at the remote path
		// without its leading slash.
		assertEquals("balance", FileUtils.readFileToString(
				new File(StandIn.folder("transfer"), "qs/bal/99306000000/BAL20240101.txt"), "UTF-8"));

		Response get = transferFile.get("/qs/bal/99306000000/", "BAL20240101.txt", in.getPath());
		assertEquals("200", get.getResponseCode());
		assertEquals("balance", FileUtils.readFileToString(new File(in, "BAL20240101.txt"), "UTF-8"));

		Response absent = transferFile.get("/qs/bal/99306000000/", "NONE.txt", in.getPath());
		assertEquals("404", absent.getResponseCode());
		// A 404 answer must leave no partial file behind.
		assertFalse(new File(in, "NONE.txt").exists());
	}
}
