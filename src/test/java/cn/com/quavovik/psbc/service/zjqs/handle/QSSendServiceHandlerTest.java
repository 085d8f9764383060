/*
 * Drives the clearing handler's static entry points end to end, checking both their results and
 * the request log that the Tuxedo peer keeps. Before and after each test every service is switched
 * off, and each test then answers only the services it needs. So a missing primary service sends
 * the handler to its ZB_ standby, while a refusal comes back as a failed result. Script callbacks
 * are Calls objects, each keeping in its calls list every argument array the handler passes. The
 * log grows with each call, so checks search it with contains or count, or cut it at a recorded
 * length.
 */
package cn.com.quavovik.psbc.service.zjqs.handle;

import static cn.com.quavovik.psbc.service.SocketChannelPeer.count;
import static cn.com.quavovik.psbc.service.SocketChannelPeer.mac;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.sss.common.impl.ServiceThread;

import cn.com.quavovik.psbc.client.imp.FileImp;
import cn.com.quavovik.psbc.service.SocketChannelPeer;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Calls;
import cn.com.quavovik.psbc.service.SocketChannelPeer.WorkFolder;
import cn.com.quavovik.psbc.util.ConstUtil;
import standin.StandIn;

/**
 * The clearing statics the host's scripts and tasks call, against the Tuxedo, MAC,
 * EFTP and file-server stand-ins.
 */
public class QSSendServiceHandlerTest {

	/**
	 * One working folder serves the whole class: settings() configures it once before any test,
	 * and file() writes under its root.
	 */
	@ClassRule
	public static WorkFolder tmp = new WorkFolder();

	/**
	 * Shared thread state, built once and passed unchanged to each handler that takes one.
	 */
	static final ServiceThread state = new ServiceThread(null, null, null, "zjqsSend", 0, 100);

	/**
	 * Runs once. It stores a key setting under csp.key plus the own system code, prepares the file
	 * server, and creates the four batch folders the handlers write settlement and check files
	 * into; mkdirs leaves existing folders as they are.
	 */
	@BeforeClass
	public static void settings() throws Exception {
		tmp.set("csp.key." + ConstUtil.OWN_SYSTEM_CODE, "zjqs-test-key");
		tmp.fileServer();
		for (String dir : new String[] { ConstUtil.BATCH_ACCOUNT_FILE_PATH, ConstUtil.CIPS_BATCH_CHECK_ACCOUNT_FILE_PATH,
				ConstUtil.CIPS_BATCH_ACCOUNT_FILE_PATH, ConstUtil.SHXB_BATCH_CHECK_ACCOUNT_FILE_PATH })
			new File(dir).mkdirs();
	}

	/**
	 * Running both before and after each test means no test starts with, or leaves behind, an
	 * answering signing or balance service.
	 */
	@Before
	@After
	public void noServices() {
		for (String service : new String[] { "DCC_SYSSIGN", "ZB_DCC_SYSSIGN", "EXHBSYS2BAL", "ZB_EXHBSYS2BAL" })
			answer(service, null, null);
	}

	/** What the Tuxedo stand-in answers for a service; null codes take the service away. */
	static void answer(String service, String code, String info) {
		// Code and info go under two separate numbered keys per service; answer(service, null,
		// null) clears both, which the handler sees as a missing service (the log shows no such
		// service).
		StandIn.set("tuxedo." + service + ".167872197", code);
		StandIn.set("tuxedo." + service + ".167872228", info);
	}

	/**
	 * Returns the whole request and reply log as text; later checks in a test also see that test's
	 * earlier calls.
	 */
	static String tuxedo() throws IOException {
		return SocketChannelPeer.records("tuxedo");
	}

	/**
	 * The null charset means the platform default is used; writing the same name again overwrites
	 * the file.
	 */
	static File file(String name, String text) throws IOException {
		File file = new File(tmp.getRoot(), name);
		FileUtils.writeStringToFile(file, text, (String) null);
		return file;
	}

	@Test
	public void signOnNetTestAndKeyFallBackToTheStandbyService() throws Exception {
		// Only the standby answers: the handler tries DCC_SYSSIGN, logs no such service, then
		// sends the same request to ZB_DCC_SYSSIGN and returns its info as ReturnDesc.
		answer("ZB_DCC_SYSSIGN", "000000", "standby signed");
		Map<String, Object> signOn = QSSendServiceHandler.dealPCDOE000000("1", "20240105");
		assertEquals(Boolean.TRUE, signOn.get("ReturnCode"));
		assertEquals("standby signed", signOn.get("ReturnDesc"));
		String calls = tuxedo();
		assertTrue(calls.contains("tpcall DCC_SYSSIGN failed: no such service"));
		assertTrue(calls.contains("tpcall ZB_DCC_SYSSIGN flags=0 request {167872161[0]=\"010410\""));
		// The last request field carries the first argument, "1".
		assertTrue(calls.contains("167872259[0]=\"1\"}"));

		answer("DCC_SYSSIGN", "000000", "signed");
		assertEquals("signed", QSSendServiceHandler.dealPCDOENetTest("20240105").get("ReturnDesc"));
		assertEquals(Boolean.TRUE, QSSendServiceHandler.dealPCDOE010411("20240105").get("ReturnCode"));
		// With the primary answering, the net test and the 010411 call never reach the standby, so
		// its count stays at the single call made above.
		assertEquals(1, count(tuxedo(), "ZB_DCC_SYSSIGN flags=0"));

		// The standby would still answer 000000, yet the result is FALSE: a refusal from the
		// primary does not switch to the standby, only a missing service does.
		answer("DCC_SYSSIGN", "999999", "refused");
		assertEquals(Boolean.FALSE, QSSendServiceHandler.dealPCDOE000000("2", "20240105").get("ReturnCode"));
		answer("DCC_SYSSIGN", null, null);
		answer("ZB_DCC_SYSSIGN", null, null);
		// With both services gone, the call reports failure rather than throwing.
		assertEquals(Boolean.FALSE, QSSendServiceHandler.dealPCDOE010411("20240105").get("ReturnCode"));
	}

	@Test
	public void statusAckCarriesItsMacAndIsRetriedWhenItFails() throws Exception {
		// The regex below checks sequence, amount and currency taken from this JSON, plus ref20
		// and sta taken from the map.
		File jsn = file("original.json", "{\"SEQNO\":\"S9\",\"TX_AMOUNT\":10.5,\"CURRENCY\":\"840\",\"TRANBRANCH\":\"BR01\"}");
		Map<String, String> ack = new HashMap<String, String>();
		ack.put("jsnpth", jsn.getPath());
		ack.put("accdat", "20240105");
		ack.put("subtyp", "1");
		ack.put("ref20", "REF20");
		ack.put("sta", "1");
		answer("EXHBSYS2BAL", "000000", "OK");
		assertTrue(QSSendServiceHandler.dealPCODE020780(ack));
		// Group 1 captures the number the handler puts in that field and group 2 the MAC at the
		// end; both must be read from the log because the handler chooses the number.
		Matcher m = Pattern.compile("request \\{167872161\\[0\\]=\"020780\".*167872170\\[0\\]=\"(\\d+)\".*"
				+ "167872292\\[0\\]=\"S9\", 134317861\\[0\\]=10.5, 167875384\\[0\\]=\"REF20\", 167872207\\[0\\]=\"840\", "
				+ "167875390\\[0\\]=\"1\", 167872363\\[0\\]=\"(\\w+)\"\\}").matcher(tuxedo());
		assertTrue(tuxedo(), m.find());
		// The expected MAC is rebuilt from the transaction code, "0", the captured number, the
		// accounting date, the own system code and the currency, so changing any of these or their
		// order breaks the match.
		assertEquals(mac("020780", "0", m.group(1), "20240105", ConstUtil.OWN_SYSTEM_CODE, "840"), m.group(2));

		// No service answers: the ack fails and AckThread sends it again once one answers.
		answer("EXHBSYS2BAL", null, null);
		assertFalse(QSSendServiceHandler.dealPCODE020780(ack));
		answer("EXHBSYS2BAL", "000000", "OK");
		String reply = "tpcall EXHBSYS2BAL reply {167872161[0]=\"020780\"";
		// Polls every 100 ms for up to 10 seconds, since the resend happens on another thread. The
		// count of 2 is the first successful reply plus the resent one; the failed call logs no
		// reply.
		long end = System.currentTimeMillis() + 10000;
		while (count(tuxedo(), reply) < 2 && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertEquals(2, count(tuxedo(), reply));
	}

	@Test
	public void settlementFileIsWrittenUploadedAndAnnounced() throws Exception {
		List<List<Object>> rows = new ArrayList<List<Object>>();
		// Each row holds a row number, two blocks of account, currency, amount and two dates, then
		// a sequence.
		rows.add(Arrays.<Object> asList(1L, "ACC1", "840", 100.25, "20240105", "20240105", "ACC2", "840", 100.25,
				"20240105", "20240105", "SEQ1"));
		rows.add(Arrays.<Object> asList(2L, "ACC3", "840", 5.0, "20240105", "20240105", "ACC4", "840", 5.0,
				"20240105", "20240105", "SEQ2"));
		// The handler builds the name from the ZJQS code, PGJ, the accounting date and the batch
		// number 00009, ending in _i.
		String name = ConstUtil.ZJQS_SYSTEM_CODE + "PGJ2024010500009_i";
		File file = new File(ConstUtil.BATCH_ACCOUNT_FILE_PATH, name);
		tmp.made(file);
		answer("EXHBSYS2BAL", "000000", "OK");
		Map<String, Object> result = QSSendServiceHandler.SendAccountFileEx(rows, "20240105", "00009");
		assertEquals(Boolean.TRUE, result.get("ReturnCode"));
		// The header gives the row count, then each side's total, 100.25 + 5.00 = 105.25. Row
		// numbers fill 8 digits, amounts are zero-filled to 17 characters with two decimals, and
		// text fields are space-padded to fixed widths. Line ends are normalised because the file
		// uses the platform separator.
		assertEquals("00000002|00000000000105.25|00000000000105.25\n"
				+ "00000001|ACC1                            |840|00000000000100.25|20240105|20240105|"
				+ "ACC2                            |840|00000000000100.25|20240105|20240105|SEQ1                \n"
				+ "00000002|ACC3                            |840|00000000000005.00|20240105|20240105|"
				+ "ACC4                            |840|00000000000005.00|20240105|20240105|SEQ2                \n",
				FileUtils.readFileToString(file, (String) null).replace(System.getProperty("line.separator"), "\n"));
		// The file is also copied under DATA_SHARE_MIDDLE in the EFTP folder.
		assertTrue(new File(StandIn.folder("eftp"), ConstUtil.DATA_SHARE_MIDDLE + "/" + name).isFile());
		// The announcement carries the name, the date, the row count 2 and 210.5, which is all
		// four amounts added (100.25 twice plus 5.00 twice).
		assertTrue(tuxedo().contains("167872333[0]=\"" + name + "\", 167875398[0]=\"20240105\", 167875535[0]=\"2\", "
				+ "134321232[0]=210.5}"));

		// checkAccount returns true on a 000000 answer; when refused, ReturnDesc carries the
		// service's info text.
		assertTrue(QSSendServiceHandler.checkAccount("20240105"));
		assertTrue(tuxedo().contains("request {167872161[0]=\"020765\""));
		answer("EXHBSYS2BAL", "999999", "refused");
		assertEquals("refused", QSSendServiceHandler.dealPCODE020765("20240105").get("ReturnDesc"));
	}

	@Test
	public void cipsAndShxbFilesAreWrittenAndAnnounced() throws Exception {
		answer("EXHBSYS2BAL", "000000", "OK");
		// The first line is the header, with count 2 and total 30.50; every line is written
		// verbatim and the header values are announced.
		Calls dz = new Calls(Arrays.asList("H|2|30.50\n", "R1|10.25\n", "R2|20.25\n"));
		Calls done = new Calls(Boolean.TRUE);
		QSSendServiceHandler.dealCipsDZFile(dz, done, "20240105");
		// Only the first 7 characters of the ZJQS code start this name, followed by the date and
		// CIPS000.i.
		String dzName = ConstUtil.ZJQS_SYSTEM_CODE.substring(0, 7) + "20240105CIPS000.i";
		File dzFile = new File(ConstUtil.CIPS_BATCH_CHECK_ACCOUNT_FILE_PATH, dzName);
		tmp.made(dzFile);
		assertEquals("H|2|30.50\nR1|10.25\nR2|20.25\n", FileUtils.readFileToString(dzFile, (String) null));
		// The done callback gets a single map whose ReturnCode is TRUE.
		assertEquals(Boolean.TRUE, ((Map<?, ?>) done.calls.get(0)[0]).get("ReturnCode"));
		assertTrue(tuxedo().contains("167872161[0]=\"023358\"")
				&& tuxedo().contains("167872333[0]=\"" + dzName + "\", 167875398[0]=\"20240105\", "
						+ "167875535[0]=\"2\", 134321232[0]=30.5}"));

		// The SHXB name ends in a three-digit sequence equal to the number of files already in the
		// folder whose name holds the date; with none it is 000, with two it is 002.
		String[] before = new File(ConstUtil.SHXB_BATCH_CHECK_ACCOUNT_FILE_PATH).list();
		int n = 0;
		for (String name : before)
			n += name.contains("20240105") ? 1 : 0;
		String shxbName = ConstUtil.ZJQS_SYSTEM_CODE + "SHXB20240105" + String.format("%03d", n) + ".i";
		tmp.made(new File(ConstUtil.SHXB_BATCH_CHECK_ACCOUNT_FILE_PATH, shxbName));
		QSSendServiceHandler.dealShxbDZFile(new Calls(Arrays.asList("H|1\n", "R1\n")), done, "20240105");
		assertTrue(new File(ConstUtil.SHXB_BATCH_CHECK_ACCOUNT_FILE_PATH, shxbName).isFile());
		// A header holding only a count (H|1) announces the count with no amount field.
		assertTrue(tuxedo().contains("167872333[0]=\"" + shxbName + "\", 167875398[0]=\"20240105\", 167875535[0]=\"1\"}"));

		String jzName = ConstUtil.ZJQS_SYSTEM_CODE + "CIPS2024010500003_i";
		tmp.made(new File(ConstUtil.CIPS_BATCH_ACCOUNT_FILE_PATH, jzName));
		// The number callback is called with "pljs", and its answer 00003 becomes the batch number
		// in the file name.
		Calls number = new Calls("00003");
		QSSendServiceHandler.dealCipsJZFile(state, new Calls(Arrays.asList("H|1|7.00\n", "R1|7.00\n")), done, number,
				"20240105");
		assertEquals("pljs", number.calls.get(0)[0]);
		assertTrue(new File(ConstUtil.CIPS_BATCH_ACCOUNT_FILE_PATH, jzName).isFile());
		assertTrue(tuxedo().contains("167872333[0]=\"" + jzName + "\", 167875398[0]=\"20240105\", "
				+ "167875535[0]=\"1\", 134321232[0]=7.0}"));
		// done has been called once for each of the three files.
		assertEquals(3, done.calls.size());
	}

	@Test
	public void filesAreForwardedWithOneStatusCallEach() throws Exception {
		answer("EXHBSYS2BAL", "000000", "OK");
		// The CPS file is only on the file server: it is fetched to its local path first.
		File cps = file("cps.json", "{\"MsgId\":\"CPS0001\"}");
		// After the upload the local copy is removed, so isFile below can only pass if the handler
		// restored it.
		assertTrue(FileImp.fsUpload(cps.getPath()));
		assertTrue(cps.delete());
		Calls cb = new Calls(Boolean.TRUE);
		QSSendServiceHandler.dealCPSToZjqs(state, new Calls(cps.getPath()), cb, "20240105");
		assertTrue(cps.isFile());
		assertEquals(1, cb.calls.size());
		// The callback gets the success flag and the service's info text, once for the file.
		assertArrayEquals(new Object[] { true, "OK" }, cb.calls.get(0));
		assertTrue(tuxedo().contains("167872161[0]=\"020784\""));
		// The file's whole JSON text goes out as one field of the 020784 request.
		assertTrue(tuxedo().contains("167872329[0]=\"{\"MsgId\":\"CPS0001\"}\"}"));

		cb = new Calls(Boolean.TRUE);
		File zhq = file("zhq.json", "{\"TRNCOD\":\"b2e0073\",\"MSGID\":\"Z1\"}");
		QSSendServiceHandler.dealZHQToZjqs(state, new Calls(zhq.getPath()), cb, "20240105");
		assertEquals(1, cb.calls.size());
		assertArrayEquals(new Object[] { true, "OK" }, cb.calls.get(0));
		assertTrue(tuxedo().contains("167872161[0]=\"023702\""));

		Calls mpe = new Calls(Boolean.TRUE), mps = new Calls(Boolean.TRUE);
		// Each entry is id:path. mpe is called once per entry with the id, result and info, and
		// mps once with the whole list and the overall result.
		List<String> fmt = Arrays.asList("11:" + file("fmt1.json", "{\"FMT\":\"103\"}").getPath(),
				"12:" + file("fmt2.json", "{\"FMT\":\"950\"}").getPath());
		QSSendServiceHandler.dealFMTToZjqs(state, new Calls(fmt), mpe, mps, "20240105");
		assertArrayEquals(new Object[] { "11", true, "OK" }, mpe.calls.get(0));
		assertArrayEquals(new Object[] { "12", true, "OK" }, mpe.calls.get(1));
		assertArrayEquals(new Object[] { fmt, true }, mps.calls.get(0));
		// The two entries go out under two different transaction codes.
		assertTrue(tuxedo().contains("167872161[0]=\"020782\"") && tuxedo().contains("167872161[0]=\"020781\""));

		cb = new Calls(Boolean.TRUE);
		File mt950 = file("mt950.txt", "{1:F01BANKCNBJAXXX0000000000}{2:O9501200240105BANKUS33AXXX00000000002401051200N}"
				+ "{4:\r\n:20:REF950\r\n:25:12345678\r\n:28C:1/1\r\n:60F:C240104USD1000,00\r\n:62F:C240105USD1200,00\r\n-}");
		QSSendServiceHandler.dealSWTToZjqs(state, new Calls(mt950.getPath()), cb, "20240105");
		assertArrayEquals(new Object[] { mt950.getPath(), true, "OK" }, cb.calls.get(0));
		// The MT950 is sent under 020783 with its :20: reference.
		assertTrue(tuxedo().contains("167872161[0]=\"020783\", 167872170[0]=\"REF950\""));
		// ACTBIC is the 12-character block 2 address BANKUS33AXXX with its ninth character
		// dropped: BANKUS33 plus XXX.
		assertTrue(tuxedo().contains("\"ACTBIC\":\"BANKUS33XXX\""));
		File mt103 = file("mt103.txt", "{1:F01BANKCNBJAXXX0000000000}{2:O1031200240105BANKUS33AXXX00000000002401051200N}"
				+ "{4:\r\n:20:REF103\r\n-}");
		QSSendServiceHandler.dealSWTToZjqs(state, new Calls(mt103.getPath()), cb, "20240105");
		// The MT103 is still reported successful, but with info NONE in place of a service reply.
		assertArrayEquals(new Object[] { mt103.getPath(), true, "NONE" }, cb.calls.get(1));
		assertEquals(2, cb.calls.size());
	}

	@Test
	public void fmtAndSwtFilesFallBackToTheStandbyService() throws Exception {
		// Only log text written after this point is counted below.
		int start = tuxedo().length();
		answer("ZB_EXHBSYS2BAL", "000000", "standby");
		Calls mpe = new Calls(Boolean.TRUE), mps = new Calls(Boolean.TRUE);
		List<String> fmt = Arrays.asList("21:" + file("fmt3.json", "{\"FMT\":\"202\"}").getPath());
		QSSendServiceHandler.dealFMTToZjqs(state, new Calls(fmt), mpe, mps, "20240105");
		assertArrayEquals(new Object[] { "21", true, "standby" }, mpe.calls.get(0));
		assertArrayEquals(new Object[] { fmt, true }, mps.calls.get(0));
		File mt299 = file("mt299.txt", "{1:F01BANKCNBJAXXX0000000000}{2:O2991200240105BANKUS33AXXX00000000002401051200N}"
				+ "{4:\r\n:20:REF299\r\n:21:REL1\r\n:79:HELLO\r\n-}");
		Calls cb = new Calls(Boolean.TRUE);
		QSSendServiceHandler.dealSWTToZjqs(state, new Calls(mt299.getPath()), cb, "20240105");
		assertArrayEquals(new Object[] { mt299.getPath(), true, "standby" }, cb.calls.get(0));
		String calls = tuxedo().substring(start);
		// Each of the two files finds EXHBSYS2BAL missing and takes its reply from ZB_EXHBSYS2BAL.
		assertEquals(2, count(calls, "tpcall EXHBSYS2BAL failed: no such service"));
		assertEquals(2, count(calls, "tpcall ZB_EXHBSYS2BAL reply"));

		// Neither answers: the entry is reported failed, once.
		answer("ZB_EXHBSYS2BAL", null, null);
		mpe = new Calls(Boolean.TRUE);
		mps = new Calls(Boolean.TRUE);
		QSSendServiceHandler.dealFMTToZjqs(state, new Calls(fmt), mpe, mps, "20240105");
		// The entry gets false with the handler's fixed error text, and mps reports the whole list
		// as failed.
		assertArrayEquals(new Object[] { "21", false, "接口调用错误" }, mpe.calls.get(0));
		assertArrayEquals(new Object[] { fmt, false }, mps.calls.get(0));
	}
}
