/*
 * Sends short messages of three business types and one long-connection message, then reads the
 * spool files written under the work directory's "sms" folder to check the credentials and fields
 * each one went out with. Each spool file is a list of key=value lines. The test relies on the
 * files, sorted by name, coming back in sending order.
 */
package cn.com.quavovik.psbc.service.msplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandIn;

public class MsSyncShortConnAPITest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Lists the "sms" folder under the temporary root, sorts the files by name and reads each as
	 * UTF-8. Index i of the result is the i-th file in that order.
	 */
	private String[] spooled() throws Exception {
		File[] files = new File(tmp.getRoot(), "sms").listFiles();
		Arrays.sort(files);
		String[] texts = new String[files.length];
		for (int i = 0; i < files.length; i++)
			texts[i] = FileUtils.readFileToString(files[i], "UTF-8");
		return texts;
	}

	@Test
	public void messagesGoOutWithTheCredentialsOfTheirType() throws Exception {
		// Points the work directory at this test's folder, so spool files land in tmp/sms.
		StandIn.set("work.dir", tmp.getRoot().getPath());
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("bustyp", "MONITOR");
		map.put("strDesMsisdn", "13800000001");
		map.put("strFeeMsisdn", "13800000001");
		map.put("strContent", "day end done");
		// An rspState of 0 is the result the test expects for each accepted message.
		assertEquals(0, MsSyncShortConnAPI.sendShortMessage(map).get("rspState"));
		map.put("bustyp", "AML");
		map.put("strDesMsisdn", "13800000002");
		assertEquals(0, MsSyncShortConnAPI.sendShortMessage(map).get("rspState"));
		// Without a bustyp the message goes out with the default set.
		map.remove("bustyp");
		map.put("strDesMsisdn", "13800000004");
		assertEquals(0, MsSyncShortConnAPI.sendShortMessage(map).get("rspState"));

		// From here on, the same map is reused for the long-connection send, and every field it
		// needs is set by the caller.
		map.put("strDesMsisdn", "13800000003");
		map.put("strBusinessCode", "02");
		map.put("strLinkId", "9");
		map.put("strLongCode", "1000");
		map.put("strServiceCode", "EIBS");
		for (String key : new String[] { "bMediaType", "bTpPid", "bTpUdhi" })
			map.put(key, "0");
		for (String key : new String[] { "iProxyClientId", "bPKNumber", "bPKTotal" })
			map.put(key, "1");
		map.put("sSecondsOfTimeout", "30");
		map.put("bContentType", "8");
		// This is the fourth message, written with connection=long.
		msSyncLongConnAPI.sendMessage(map);

		String[] sms = spooled();
		assertEquals(4, sms.length);
		// MONITOR goes out with client and proxy ids 2, and the content is the last line of the
		// file.
		assertTrue(sms[0], sms[0].contains("connection=short\niClientId=2\n") && sms[0].contains("strDesMsisdn=13800000001\n")
				&& sms[0].contains("iProxyClientId=2\n") && sms[0].endsWith("strContent=day end done\n"));
		// AML goes out with ids 1 and business code 01, although the map had no strBusinessCode
		// yet. The long message keeps the caller's 02.
		assertTrue(sms[1], sms[1].contains("iClientId=1\n") && sms[1].contains("iProxyClientId=1\n") && sms[1].contains("strBusinessCode=01\n"));
		assertTrue(sms[2], sms[2].contains("iClientId=1\n") && sms[2].contains("strDesMsisdn=13800000004\n"));
		assertTrue(sms[3], sms[3].contains("connection=long\n") && sms[3].contains("strDesMsisdn=13800000003\n") && sms[3].contains("strBusinessCode=02\n"));
	}
}
