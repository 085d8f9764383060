/*
 * Checks the folder scan against three files: each file's text reaches the callback as a stream
 * along with the detail argument. A file is deleted once the callback answers true and kept when
 * it answers false. A file whose callback throws is offered again on a later poll. The test waits
 * on these effects, then stops the scan through the state.
 */
package cn.com.quavovik.psbc.service;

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

public class ReceiveFileScanServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void callbackGetsStreamAndDetailAndDecidesTheDelete() throws Exception {
		File dir = tmp.newFolder("rcv");
		File accepted = new File(dir, "ok.txt");
		File refused = new File(dir, "no.txt");
		FileUtils.writeStringToFile(accepted, "ok", "UTF-8");
		FileUtils.writeStringToFile(refused, "no", "UTF-8");
		// A file whose callback throws does not end the scan: it is tried again on the next poll.
		FileUtils.writeStringToFile(new File(dir, "bad.txt"), "bad", "UTF-8");
		final List<String> calls = new CopyOnWriteArrayList<String>();
		ICallback callback = new ICallback() {
			public Object invoke(Object... args) {
				try {
					String text = IOUtils.toString(((IStream) args[0]).getInputStream(), "UTF-8");
					calls.add(text + "/" + args[1]);
					if ("bad".equals(text))
						throw new IllegalStateException("store refused");
					// Only "ok" answers true, so ok.txt is the one file the scan should delete and
					// no.txt stays.
					return "ok".equals(text);
				} catch (java.io.IOException e) {
					throw new IllegalStateException(e);
				}
			}
		};
		ServiceThread state = new ServiceThread(null, null, null, "rcv", 0, 20);
		ReceiveFileScanService.service(state, dir.getPath(), callback, "detailA", false);
		// Waits at most 200 × 20 ms = 4 s, until ok.txt is gone and "bad/detailA" has been
		// recorded twice or more. The first and last index of that entry are equal both when it is
		// absent (-1 and -1) and when it was recorded once.
		for (int i = 0; i < 200 && (accepted.exists() || calls.indexOf("bad/detailA") == calls.lastIndexOf("bad/detailA")); i++)
			Thread.sleep(20);
		// Stops the scan that was started with this state.
		state.resetContinued();

		assertFalse(accepted.exists());
		assertTrue(refused.exists());
		assertTrue(calls.toString(), calls.contains("ok/detailA"));
		assertTrue(calls.toString(), calls.contains("no/detailA"));
		// Equal first and last indexes mean ok.txt was offered exactly once, since it was gone
		// after its true answer.
		assertEquals(calls.indexOf("ok/detailA"), calls.lastIndexOf("ok/detailA"));
		assertTrue(calls.toString(), calls.indexOf("bad/detailA") < calls.lastIndexOf("bad/detailA"));
	}
}
