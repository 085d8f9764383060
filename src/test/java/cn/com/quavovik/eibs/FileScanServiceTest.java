/*
 * Tests the folder scanner. service1 runs on its own thread and feeds each matching file's content
 * to a callback; it deletes files the callback accepts and keeps refused ones until the shared
 * ServiceThread is told to stop. service2 yields a callback that moves a file into a folder.
 */
package cn.com.quavovik.eibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sss.common.impl.ServiceThread;
import org.sss.common.model.ICallback;
import org.sss.common.model.IStream;

public class FileScanServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void acceptedFileIsDeletedAndRefusedFileKept() throws Exception {
		File dir = tmp.newFolder("scan");
		final File accepted = new File(dir, "a.txt");
		final File refused = new File(dir, "b.sf2");
		FileUtils.writeStringToFile(accepted, "accept", "UTF-8");
		FileUtils.writeStringToFile(refused, "refuse", "UTF-8");
		FileUtils.writeStringToFile(new File(dir, "c.dat"), "other", "UTF-8");
		// A thread-safe list is needed because the scanner thread appends to it while the test
		// thread reads it.
		final List<String> seen = new CopyOnWriteArrayList<String>();
		final ServiceThread state = new ServiceThread(null, null, null, "scan", 0, 20);
		// Returns true only for the content accept, so a.txt counts as accepted and b.sf2 as
		// refused.
		final ICallback callback = new ICallback() {
			public Object invoke(Object... args) {
				try {
					String text = IOUtils.toString(((IStream) args[0]).getInputStream(), "UTF-8");
					seen.add(text);
					return "accept".equals(text);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		};
		Thread task = new Thread() {
			public void run() {
				FileScanService.service1(state, tmp.getRoot().getPath() + "/scan", callback);
			}
		};
		task.start();
		// Waits at most 200 × 20 ms = 4 s, until a.txt is gone, b.sf2 has been offered and at
		// least three calls were seen; since a.txt is counted once below, a third call means b.sf2
		// was offered again on a later pass.
		for (int i = 0; i < 200 && (accepted.exists() || !seen.contains("refuse") || seen.size() < 3); i++)
			Thread.sleep(20);
		// Ends the scan loop; without this call the join would wait out its 5 s and the thread
		// would still be alive.
		state.resetContinued();
		task.join(5000);

		assertFalse(task.isAlive());
		assertFalse(accepted.exists());
		assertTrue(refused.exists());
		assertTrue(new File(dir, "c.dat").exists());
		assertFalse(seen.contains("other"));
		assertEquals(1, countOf(seen, "accept"));
	}

	private static int countOf(List<String> list, String value) {
		int n = 0;
		for (String s : list)
			if (value.equals(s))
				n++;
		return n;
	}

	@Test
	public void service2CallbackMovesAFileIntoAFolder() throws Exception {
		File from = tmp.newFile("x.txt");
		File to = new File(tmp.getRoot(), "done");
		ServiceThread state = new ServiceThread(null, null, null, "move", 0, 20);
		ICallback move = FileScanService.service2(state);
		// The first move succeeds; the second returns false because x.txt is no longer at its
		// source path.
		assertEquals(Boolean.TRUE, move.invoke(from.getPath(), to.getPath()));
		assertTrue(new File(to, "x.txt").isFile());
		assertEquals(Boolean.FALSE, move.invoke(from.getPath(), to.getPath()));
		state.resetContinued();
	}
}
