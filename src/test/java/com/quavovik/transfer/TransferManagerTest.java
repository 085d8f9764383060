package com.quavovik.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quavovik.config.ConfigManager;
import com.sun.net.httpserver.HttpServer;

import cn.com.quavovik.psbc.util.PropertyUtil;
import standin.StandIn;
import standin.transfer.TransferServer;

public class TransferManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	HttpServer server;
	Properties settings;
	String oldServer;
	String oldWorkDir;

	/** Starts the transfer server stand-in on a free port and points transferServer at it. */
	@Before
	@SuppressWarnings("unchecked")
	public void startServer() throws Exception {
		oldWorkDir = StandIn.get("work.dir");
		StandIn.set("work.dir", tmp.newFolder("work").getPath());
		server = TransferServer.start(0);
		PropertyUtil.getCacheProperty("services.properties", "transferServer");
		Field f = PropertyUtil.class.getDeclaredField("cache");
		f.setAccessible(true);
		Map<String, Properties> cache = (Map<String, Properties>) f.get(null);
		settings = cache.get("services.properties");
		if (settings == null) {
			settings = new Properties();
			cache.put("services.properties", settings);
		}
		oldServer = settings.getProperty("transferServer");
		settings.setProperty("transferServer", "127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void stopServer() {
		server.stop(0);
		if (oldServer == null) {
			settings.remove("transferServer");
		} else {
			settings.setProperty("transferServer", oldServer);
		}
		StandIn.set("work.dir", oldWorkDir);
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
		assertEquals("balance", FileUtils.readFileToString(
				new File(StandIn.folder("transfer"), "qs/bal/99306000000/BAL20240101.txt"), "UTF-8"));

		Response get = transferFile.get("/qs/bal/99306000000/", "BAL20240101.txt", in.getPath());
		assertEquals("200", get.getResponseCode());
		assertEquals("balance", FileUtils.readFileToString(new File(in, "BAL20240101.txt"), "UTF-8"));

		Response absent = transferFile.get("/qs/bal/99306000000/", "NONE.txt", in.getPath());
		assertEquals("404", absent.getResponseCode());
		assertFalse(new File(in, "NONE.txt").exists());
	}
}
