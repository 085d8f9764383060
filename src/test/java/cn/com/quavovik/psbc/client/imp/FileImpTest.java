/*
 * Tests FileImp against a file server rooted in a temporary folder. An operation that fails is
 * queued in CacheMgr's map under its kind (upload, move, copy) as a JSON entry.
 * FileQuarter.dealFileQuarter replays that queue, dropping entries that now succeed and keeping
 * those that fail again.
 */
package cn.com.quavovik.psbc.client.imp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cn.com.quavovik.psbc.client.cacheutil.CacheMgr;
import cn.com.quavovik.psbc.service.SocketChannelPeer;
import cn.com.quavovik.psbc.service.file.FileManager;
import cn.com.quavovik.psbc.service.file.FileQuarter;

public class FileImpTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String oldPath;
	File server;

	/** Points services.properties' fileServerPath at a temporary folder. */
	@Before
	public void pointAtFolder() throws Exception {
		server = tmp.newFolder("fileserver");
		// setting returns the previous value so restore can write it back; the cache map is
		// cleared so queued entries do not leak between tests.
		oldPath = SocketChannelPeer.setting("services.properties", "fileServerPath", server.getPath());
		CacheMgr.getCacheMap().clear();
	}

	@After
	public void restore() throws Exception {
		SocketChannelPeer.setting("services.properties", "fileServerPath", oldPath);
		CacheMgr.getCacheMap().clear();
	}

	@Test
	public void failedUploadIsQueuedAndReplayed() throws Exception {
		File local = new File(tmp.getRoot(), "out/a.txt");
		assertFalse(FileImp.fsUpload(local.getPath()));
		// A second failing upload of the same path still leaves only one entry, so the same upload
		// is not queued twice.
		assertFalse(FileImp.fsUpload(local.getPath()));
		assertEquals(1, CacheMgr.getCacheMap().get("upload").size());
		// The path is JSON-escaped, so each backslash of a Windows path appears doubled.
		assertEquals("{\"fileName\":\"" + local.getPath().replace("\\", "\\\\") + "\"}",
				CacheMgr.getCacheMap().get("upload").get(0));

		FileQuarter.dealFileQuarter(null);
		// Replaying while the file is still missing fails again and keeps the entry.
		assertEquals(1, CacheMgr.getCacheMap().get("upload").size());

		FileUtils.writeStringToFile(local, "data", "UTF-8");
		FileQuarter.dealFileQuarter(null);
		assertTrue(CacheMgr.getCacheMap().get("upload").isEmpty());
		// The server stores the file under its full local path, below the server folder.
		assertTrue(new File(server, local.getAbsolutePath()).isFile());
		assertTrue(FileImp.fsExists(local.getPath()));
		assertArrayEquals("data".getBytes("UTF-8"), FileImp.fsDownload(local.getPath()));
	}

	@Test
	public void failedMoveIsQueuedAndReplayed() throws Exception {
		File src = new File(tmp.getRoot(), "in/b.txt");
		File tgt = new File(tmp.getRoot(), "bak/b.txt");
		// Fails because the source was never uploaded to the server, so the move is queued.
		assertFalse(FileImp.fsMove(src.getPath(), tgt.getPath()));
		assertTrue(CacheMgr.getCacheMap().get("move").get(0).contains("\"srcFilePath\""));

		FileUtils.writeStringToFile(src, "data", "UTF-8");
		assertTrue(FileImp.fsUpload(src.getPath()));
		FileQuarter.dealFileQuarter(null);
		assertTrue(CacheMgr.getCacheMap().get("move").isEmpty());
		// After the replayed move the source is gone, and fsDownload returns null for it.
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
		// Sorted so that the check does not depend on listing order.
		Collections.sort(names);
		assertEquals(Arrays.asList("a.txt", "a.txt.bak", "b.txt", "b.txt.bak"), names);
		// A folder that does not exist lists as empty rather than null.
		assertTrue(FileManager.getFileFromPath(new File(tmp.getRoot(), "none").getPath()).isEmpty());
	}
}
