package cn.com.quavovik.psbc.client.imp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cn.com.quavovik.psbc.client.cacheutil.CacheMgr;
import cn.com.quavovik.psbc.service.file.FileManager;
import cn.com.quavovik.psbc.service.file.FileQuarter;
import cn.com.quavovik.psbc.util.PropertyUtil;

public class FileImpTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Properties settings;
	String oldPath;
	File server;

	/** Points services.properties' fileServerPath at a temporary folder. */
	@Before
	@SuppressWarnings("unchecked")
	public void pointAtFolder() throws Exception {
		server = tmp.newFolder("fileserver");
		PropertyUtil.getCacheProperty("services.properties", "fileServerPath");
		Field f = PropertyUtil.class.getDeclaredField("cache");
		f.setAccessible(true);
		Map<String, Properties> cache = (Map<String, Properties>) f.get(null);
		settings = cache.get("services.properties");
		if (settings == null) {
			settings = new Properties();
			cache.put("services.properties", settings);
		}
		oldPath = settings.getProperty("fileServerPath");
		settings.setProperty("fileServerPath", server.getPath());
		CacheMgr.getCacheMap().clear();
	}

	@After
	public void restore() {
		if (oldPath == null) {
			settings.remove("fileServerPath");
		} else {
			settings.setProperty("fileServerPath", oldPath);
		}
		CacheMgr.getCacheMap().clear();
	}

	@Test
	public void failedUploadIsQueuedAndReplayed() throws Exception {
		File local = new File(tmp.getRoot(), "out/a.txt");
		assertFalse(FileImp.fsUpload(local.getPath()));
		assertFalse(FileImp.fsUpload(local.getPath()));
		assertEquals(1, CacheMgr.getCacheMap().get("upload").size());
		assertEquals("{\"fileName\":\"" + local.getPath().replace("\\", "\\\\") + "\"}",
				CacheMgr.getCacheMap().get("upload").get(0));

		FileQuarter.dealFileQuarter(null);
		assertEquals(1, CacheMgr.getCacheMap().get("upload").size());

		FileUtils.writeStringToFile(local, "data", "UTF-8");
		FileQuarter.dealFileQuarter(null);
		assertTrue(CacheMgr.getCacheMap().get("upload").isEmpty());
		assertTrue(new File(server, local.getAbsolutePath()).isFile());
		assertTrue(FileImp.fsExists(local.getPath()));
		assertArrayEquals("data".getBytes("UTF-8"), FileImp.fsDownload(local.getPath()));
	}

	@Test
	public void failedMoveIsQueuedAndReplayed() throws Exception {
		File src = new File(tmp.getRoot(), "in/b.txt");
		File tgt = new File(tmp.getRoot(), "bak/b.txt");
		assertFalse(FileImp.fsMove(src.getPath(), tgt.getPath()));
		assertTrue(CacheMgr.getCacheMap().get("move").get(0).contains("\"srcFilePath\""));

		FileUtils.writeStringToFile(src, "data", "UTF-8");
		assertTrue(FileImp.fsUpload(src.getPath()));
		FileQuarter.dealFileQuarter(null);
		assertTrue(CacheMgr.getCacheMap().get("move").isEmpty());
		assertNull(FileImp.fsDownload(src.getPath()));
		assertArrayEquals("data".getBytes("UTF-8"), FileImp.fsDownload(tgt.getPath()));
	}

	/** One replay runs every queued entry; the one that fails again stays queued. */
	@Test
	public void replayRunsEveryEntryAndKeepsTheOneFailingAgain() throws Exception {
		File a = new File(tmp.getRoot(), "q/a.txt");
		File b = new File(tmp.getRoot(), "q/b.txt");
		File c = new File(tmp.getRoot(), "q/c.txt");
		for (File f : new File[] { a, b, c })
			assertFalse(FileImp.fsCopy(f.getPath(), f.getPath() + ".bak"));
		assertEquals(3, CacheMgr.getCacheMap().get("copy").size());
		FileUtils.writeStringToFile(a, "a", "UTF-8");
		FileUtils.writeStringToFile(b, "b", "UTF-8");
		assertTrue(FileImp.fsUpload(a.getPath()));
		assertTrue(FileImp.fsUpload(b.getPath()));

		FileQuarter.dealFileQuarter(null);
		List<String> left = CacheMgr.getCacheMap().get("copy");
		assertEquals(1, left.size());
		assertTrue(left.get(0), left.get(0).contains("c.txt"));
		List<String> names = FileManager.getFileFromPath(new File(server, new File(tmp.getRoot(), "q").getAbsolutePath()).getPath());
		Collections.sort(names);
		assertEquals(Arrays.asList("a.txt", "a.txt.bak", "b.txt", "b.txt.bak"), names);
		assertTrue(FileManager.getFileFromPath(new File(tmp.getRoot(), "none").getPath()).isEmpty());
	}
}
