/*
 * Starts zjqsReceiveService on Zjqs_Receive_Port with nine callbacks and plays the clearing system
 * against it. Requests are JSON framed with a six-digit total length. They are checked by MAC
 * where the code needs one, stored through receive, answered from startn for queries, and given
 * canned replies for some codes. Code 807007 announces a file offered in the eftp folder: a PGZ
 * reconciliation file is checked against the notice and its own body, handed to dzfile, then
 * followed up in the background by a differences file and a tuxedo notice. A PGJ result file goes
 * to jsResult. start sets the key, the tuxedo reply fields and the folders before the service
 * starts, and clear resets every callback before each test.
 */
package cn.com.quavovik.psbc.service.zjqs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static cn.com.quavovik.psbc.service.SocketChannelPeer.count;
import static cn.com.quavovik.psbc.service.SocketChannelPeer.mac;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.sss.common.model.IState;

import com.google.gson.Gson;

import cn.com.quavovik.psbc.service.ServiceManager;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.SocketChannelPeer;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Calls;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Entry;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Task;
import cn.com.quavovik.psbc.service.SocketChannelPeer.WorkFolder;
import cn.com.quavovik.psbc.service.zjqs.handle.QSReceiveServiceHandler;
import cn.com.quavovik.psbc.util.ConstUtil;
import standin.StandIn;

/**
 * The fund-clearing listener as the host starts it, driven by the clearing system as its
 * peer, and the trigger client.
 */
public class QSReceiveServiceTest {

	@ClassRule
	public static WorkFolder tmp = new WorkFolder();

	static Task task;

	/**
	 * receive stores messages and startn looks up an original message for a query. sndpl gives
	 * settlement rows and recdz the own records for reconciliation. jsResult and dzfile take the
	 * rows of the result and reconciliation files, and updateDZ takes the rows after comparison.
	 */
	static final Calls receive = new Calls(Boolean.TRUE), startn = new Calls(Boolean.TRUE), sndpl = new Calls(Boolean.TRUE),
			recdz = new Calls(Boolean.TRUE), jsResult = new Calls(Boolean.TRUE), dzfile = new Calls(Boolean.TRUE),
			updateDZ = new Calls(Boolean.TRUE);
	/**
	 * Records each call like the others but answers from a fixed table keyed by the first
	 * argument, ignoring answer; an unknown key gets null. The before value matches the day in the
	 * PGZ names, and pldz matches the 00002 in the differences file's name.
	 */
	static final Calls number = new Calls(Boolean.TRUE) {
		public Object invoke(Object... args) {
			super.invoke(args);
			Map<String, String> numbers = new HashMap<String, String>();
			numbers.put("kuji", "20240105");
			numbers.put("before", "20240104");
			numbers.put("pljs", "00001");
			numbers.put("pldz", "00002");
			return numbers.get(args[0]);
		}
	};

	@BeforeClass
	public static void start() throws Exception {
		// Set before the service starts. The reply field ending 167872197 is the one
		// reconciliationFollowUpIsTriedThreeTimes switches to 999999 to make notices fail.
		tmp.set("csp.key." + ConstUtil.OWN_SYSTEM_CODE, "zjqs-test-key");
		tmp.set("tuxedo.EXHBSYS2BAL.167872197", "000000");
		tmp.set("tuxedo.EXHBSYS2BAL.167872228", "OK");
		tmp.fileServer();
		// The service writes reconciliation files and settlement files into these folders.
		new File(ConstUtil.BATCH_CHECK_ACCOUNT_FILE_PATH).mkdirs();
		new File(ConstUtil.BATCH_ACCOUNT_FILE_PATH).mkdirs();

		task = SocketChannelPeer.start("zjqs", new Entry() {
			public void run(IState state) throws Exception {
				ServiceManager.zjqsReceiveService(state, receive, startn, sndpl, recdz, number, jsResult, dzfile,
						updateDZ);
			}
		}, ServicePortManager.Zjqs_Receive_Port);
	}

	@AfterClass
	public static void stop() throws Exception {
		task.stop();
	}

	@Before
	public void clear() {
		for (Calls cb : new Calls[] { receive, startn, sndpl, recdz, jsResult, dzfile, updateDZ, number }) {
			cb.calls.clear();
			// Tests change answers, so each is put back to TRUE.
			cb.answer = Boolean.TRUE;
		}
	}

	/** One framed request; the whole reply as text after its 6-digit total length, which must be exact. */
	static String send(String json) throws Exception {
		Socket socket = SocketChannelPeer.connect(ServicePortManager.Zjqs_Receive_Port);
		try {
			// Framed with a six-digit length that counts itself, and read back the same way.
			SocketChannelPeer.writeFrame(socket.getOutputStream(), json.getBytes(), 6, true);
			byte[] reply = SocketChannelPeer.readFrame(socket.getInputStream(), 6, true);
			// The service sends one reply per connection and closes.
			assertEquals("nothing after the framed reply", -1, socket.getInputStream().read());
			return new String(reply);
		} finally {
			socket.close();
		}
	}

	static Map<String, Object> exchange(Map<String, Object> request) throws Exception {
		return SocketChannelPeer.json(send(new Gson().toJson(request)));
	}

	/**
	 * A LinkedHashMap keeps key order, so Gson writes keys as given and stored(0) can equal the
	 * request's JSON exactly. Keys and values alternate, and an odd count throws.
	 */
	static Map<String, Object> msg(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	static Map<String, Object> payment(String pcode) {
		Map<String, Object> m = msg("PCODE", pcode, "SEQNO", "S1", "ORGSEQNO", "O1", "TX_AMOUNT", 1234.5, "CURRENCY",
				"840", "INIDATE", "20240105", "PAYER_BANK_ACCT", "A1", "PAYER_BANK_NO", "B1", "PAYER_BANK_ADR", "ADR1",
				"RECE_BANK_ACCT", "A2", "RECE_BANK_NO", "B2", "RECE_BANK_ADR", "ADR2");
		// The MAC covers these values in order, with the amount right-aligned in 17 characters
		// with two decimals: 1234.5 becomes ten spaces and 1234.50.
		m.put("MAC", mac("S1", "O1", "          1234.50", "840", "20240105", "A1", "B1", "ADR1", "A2", "B2", "ADR2"));
		return m;
	}

	static String stored(int call) throws Exception {
		// What the service stored: the first argument of the chosen receive call, as text.
		return SocketChannelPeer.text(receive.calls.get(call)[0]);
	}

	static void await(Calls cb, int calls) throws InterruptedException {
		// The follow-up runs after the reply, so the test polls every 50 ms for up to 15 s, then
		// asserts the exact count.
		long end = System.currentTimeMillis() + 15000;
		while (cb.calls.size() < calls && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals(calls, cb.calls.size());
	}

	static String tuxedo() throws IOException {
		return SocketChannelPeer.records("tuxedo");
	}

	static String awaitTuxedo(String text) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		// Polls the tuxedo records the same way; the failure message includes the full text.
		while (!tuxedo().contains(text) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue(text + " in " + tuxedo(), tuxedo().contains(text));
		return tuxedo();
	}

	/** A reconciliation row of 34 fields: sequence number, currency, amount, value date, remote status. */
	static String row(String seqno, String amount, String status) {
		// Every field not set here is x. Fields 31 and 32 are single spaces that the follow-up
		// fills; field 32 becomes 14 for a row with no own record.
		String[] f = new String[34];
		Arrays.fill(f, "x");
		f[0] = ConstUtil.ZJQS_SYSTEM_CODE;
		f[1] = ConstUtil.OWN_SYSTEM_CODE;
		f[26] = seqno;
		f[27] = "840";
		f[28] = amount;
		f[29] = "20240105";
		f[30] = status;
		f[31] = " ";
		f[32] = " ";
		f[33] = "0";
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < f.length; i++)
			line.append(i > 0 ? "|" : "").append(f[i]);
		return line.toString();
	}

	/** A file the clearing system offers over EFTP. */
	static void offer(String name, String text) throws IOException {
		// Written in the platform default charset under a folder named by ZJQS_SYSTEM_CODE, where
		// the service fetches the announced file.
		FileUtils.writeStringToFile(new File(StandIn.folder("eftp"), ConstUtil.ZJQS_SYSTEM_CODE + "/" + name), text,
				(String) null);
	}

	@Test
	public void macCheckedMessagesAreStoredAndAnswered() throws Exception {
		Map<String, Object> reply = exchange(payment("001210"));
		assertEquals("000000", reply.get("RESPCODE"));
		assertEquals("S1", reply.get("SEQNO"));

		Map<String, Object> m199 = msg("PCODE", "001199", "SEQNO", "S2", "ORGSEQNO", "O2", "ADDOPERATMSG", "text");
		// For 001199 the MAC covers SEQNO, ORGSEQNO and ADDOPERATMSG.
		m199.put("MAC", mac("S2", "O2", "text"));
		assertEquals("000000", exchange(m199).get("RESPCODE"));

		Map<String, Object> m292 = msg("PCODE", "001292", "SEQNO", "S3", "SWT_MSG_TYP", "103", "SWT_MSG_SENT_DATE",
				"20240105", "SWT_MEG_NO", "0123456789", "ADDOPERATMSG", "x", "ADD_INFO", "y");
		// 001292 has no ORGSEQNO, so the MAC takes an empty string where ORGSEQNO would go.
		m292.put("MAC", mac("S3", "", "103", "20240105", "0123456789", "x", "y"));
		assertEquals("000000", exchange(m292).get("RESPCODE"));

		assertEquals(3, receive.calls.size());
		assertEquals("资金清算服务接口报文", receive.calls.get(0)[1]);
		// Stored exactly as sent, key order included.
		assertEquals(new Gson().toJson(payment("001210")), stored(0));
		assertTrue(stored(2).contains("\"PCODE\":\"001292\""));
	}

	@Test
	public void macThatDoesNotVerifyIsRefused() throws Exception {
		Map<String, Object> tampered = payment("001210");
		// 1234.6 changes the formatted amount, so the MAC no longer matches.
		tampered.put("TX_AMOUNT", 1234.6);
		Map<String, Object> reply = exchange(tampered);
		assertEquals("999999", reply.get("RESPCODE"));
		assertEquals("MAC校验失败", reply.get("RESPINFO"));

		Map<String, Object> m299 = msg("PCODE", "001299", "SEQNO", "S4", "ADDOPERATMSG", "x", "MAC",
				mac("S4", "", "y"));
		// 001299 has its own failure text.
		assertEquals("[299]JSON报文MAC校验失败", exchange(m299).get("RESPINFO"));

		// A query's MAC covers SYS_TRACE_NO and ORGSEQNO; O8 against the sent O9 fails.
		Map<String, Object> query = msg("PCODE", "900001", "SYS_TRACE_NO", "T1", "ORGSEQNO", "O9", "MAC", mac("T1", "O8"));
		assertEquals("MAC校验失败", exchange(query).get("RESPINFO"));
		// No refused message is stored, and startn is never asked.
		assertEquals(0, receive.calls.size());
		assertEquals(0, startn.calls.size());
	}

	@Test
	public void ordersAndForwardedMessagesAreCheckedAndStoredWithTheirKind() throws Exception {
		// 001202 carries no MAC and is checked on its fields instead.
		Map<String, Object> order = msg("PCODE", "001202", "TX_AMOUNT", 100.5, "INIDATE", "20240105", "CURRENCY",
				"840", "RECE_BANK_NO", "B2", "SWT_RECE_BANK_NO", "BANKUS33");
		assertEquals("000000", exchange(order).get("RESPCODE"));
		// Seven digits, one short of a date, are refused with the value-date format text.
		order.put("INIDATE", "2024015");
		assertEquals("起息日格式不符，请检查", exchange(order).get("RESPINFO"));

		// 100010 is stored with kind FMT as a third argument.
		assertEquals("000000", exchange(msg("PCODE", "100010", "FMT", "103")).get("RESPCODE"));
		Map<String, Object> zhq = msg("PCODE", "300010", "MSGID", "Z12345678901", "SENDINST", "99306000000",
				"TRANBRANCH", "1", "TELLER_CODE", "T", "DESTINST", "D", "CUSTID", "C", "CUSOPR", "O", "TRNCOD",
				"b2e0005", "ACTACN", "123");
		assertEquals("000000", exchange(zhq).get("RESPCODE"));
		// An MSGID starting with X instead of Z is refused.
		zhq.put("MSGID", "X12345678901");
		assertEquals("报文标志号格式不正确", exchange(zhq).get("RESPINFO"));
		// An amount that is not text fails the check and is answered in the CIPS form, code 999999.
		zhq.put("MSGID", "Z12345678901");
		zhq.put("TRNCOD", "b2e0019");
		for (String key : new String[] { "TRNTYP", "INSID", "GRPIDT", "FRACTACN", "TOACTACN", "TRNCUR" })
			zhq.put(key, "1");
		zhq.put("TRNAMT", 12.5);
		assertEquals("999999{\"resp\":\"JSON报文格式错误,请检查\"}", send(new Gson().toJson(zhq)));

		// The three stored messages are the first order, FMT and ZHQ; the refused ones are not
		// stored.
		assertEquals(3, receive.calls.size());
		// The order is stored without a kind argument.
		assertEquals(2, receive.calls.get(0).length);
		assertEquals("FMT", receive.calls.get(1)[2]);
		assertEquals("ZHQ", receive.calls.get(2)[2]);

		receive.answer = Boolean.FALSE;
		// When receive answers FALSE, the reply reports the failed store.
		assertEquals("[999]JSON报文数据保存失败，返回失败响应", exchange(msg("PCODE", "100010")).get("RESPINFO"));
	}

	@Test
	public void queryAnswersWithTheStatusOfTheOriginalMessageAndANewMac() throws Exception {
		File original = tmp.newFile("original.json");
		// The original message's file, whose path startn returns in jsnpth.
		FileUtils.writeStringToFile(original, "{\"PCODE\":\"001202\",\"SEQNO\":\"S9\"}", "UTF-8");
		Map<String, String> found = new HashMap<String, String>();
		found.put("jsnpth", original.getPath());
		found.put("sta", "2");
		found.put("ownref", "REF123");
		startn.answer = found;
		Map<String, Object> query = msg("PCODE", "900001", "SEQNO", "Q1", "SYS_TRACE_NO", "T1", "ORGSEQNO", "O9",
				"TX_AMOUNT", 10.0, "CURRENCY", "840");
		query.put("MAC", mac("T1", "O9"));
		Map<String, Object> reply = exchange(query);
		// startn is asked with the query's ORGSEQNO.
		assertEquals("O9", startn.calls.get(0)[0]);
		assertEquals("999999", reply.get("RESPCODE"));
		assertEquals("SWIFT 202报文回执为NCK", reply.get("RESPINFO"));
		// TRADEFLAG is startn's sta, and SYS_TRACE_NO is its ownref.
		assertEquals("2", reply.get("TRADEFLAG"));
		assertEquals("REF123", reply.get("SYS_TRACE_NO"));
		// The reply's MAC is made anew over the query's SEQNO, ORGSEQNO, the amount in 17
		// characters, the currency, and seven nulls for the payment fields the query lacks.
		assertEquals(mac("Q1", "O9", "            10.00", "840", null, null, null, null, null, null, null),
				reply.get("MAC"));

		startn.answer = null;
		// A null answer from startn means no original message.
		assertEquals("没有该原始流水号", exchange(query).get("RESPINFO"));
	}

	@Test
	public void cannedAndClosedCodesAreAnswered() throws Exception {
		// 807012 succeeds only with KEYDATA.
		assertEquals("000000", exchange(msg("PCODE", "807012", "KEYDATA", "K")).get("RESPCODE"));
		assertEquals("密钥重置失败", exchange(msg("PCODE", "807012")).get("RESPINFO"));
		// 900003 gets the reply code xxxxxx.
		assertEquals("xxxxxx", exchange(msg("PCODE", "900003")).get("RESPCODE"));
		assertEquals("没有该交易码", exchange(msg("PCODE", "123456")).get("RESPINFO"));
		// The CIPS reply: the 6-digit total length, a 2-character code, then the JSON.
		assertEquals("99{\"resp\":\"CIPS业务暂未开通\"}", send("{\"PCODE\":\"023358\"}"));
		// 200010 gets the same CIPS reply as 023358.
		assertEquals("99{\"resp\":\"CIPS业务暂未开通\"}", send("{\"PCODE\":\"200010\"}"));
	}

	@Test
	public void badJsonIsAnsweredWithTheErrorReply() throws Exception {
		// Only the reply's length is compared with the error JSON's length.
		assertEquals("{\"RESPINFO\":\"Gson报文转换出错，请检查报文格式！\",\"RESPCODE\":\"999999\"}".length(),
				send("{not json").length());
		// Valid JSON that is not an object gets the same error reply.
		Map<?, ?> reply = new Gson().fromJson(send("[1,2]"), Map.class);
		assertEquals("999999", reply.get("RESPCODE"));
		assertEquals("Gson报文转换出错，请检查报文格式！", reply.get("RESPINFO"));
	}

	@Test
	public void reconciliationFileIsCheckedStoredAndItsDifferencesSent() throws Exception {
		String name = ConstUtil.ZJQS_SYSTEM_CODE + "PGZ2024010400001_i";
		tmp.made(new File(ConstUtil.BATCH_CHECK_ACCOUNT_FILE_PATH, name));
		// The header holds the day, the count 2 and the sum 150.50, which is 100.00 + 50.50 from
		// the rows.
		offer(name, "20240104|00000002|150.50\n" + row("SEQ1", "100.00", "0") + "\n" + row("SEQ2", "50.50", "0"));
		List<Map<String, String>> local = new ArrayList<Map<String, String>>();
		Map<String, String> seq1 = new HashMap<String, String>();
		seq1.put("seqno", "SEQ1");
		seq1.put("amount", "100");
		seq1.put("currency", "840");
		seq1.put("valdat", "20240105");
		seq1.put("sta", "0");
		local.add(seq1);
		// Only SEQ1 has an own record.
		recdz.answer = local;

		// The notice's count 2 and sum 150.50 match both header and body, so the file is accepted.
		Map<String, Object> reply = exchange(msg("PCODE", "807007", "FILE_NAME", name, "ALL_RESULT_NUM", "2", "SUM_AMT",
				"150.50"));
		assertEquals("文件校验正确", reply.get("RESPINFO"));
		assertEquals("000000", reply.get("RESPCODE"));
		List<?> rows = (List<?>) dzfile.calls.get(0)[0];
		assertEquals(2, rows.size());
		// dzfile gets each row split on pipes; index 28 is the amount.
		assertEquals("50.50", ((String[]) rows.get(1))[28]);

		// The follow-up: the own records, the differences file (SEQ2 has no local record), notice 020748.
		await(updateDZ, 1);
		// recdz is asked with the file's sequence numbers, in order.
		assertEquals(Arrays.asList("SEQ1", "SEQ2"), recdz.calls.get(0)[0]);
		// 00002 is the pldz number.
		String diffName = ConstUtil.ZJQS_SYSTEM_CODE + "PGZ2024010400002_i";
		File diff = new File(ConstUtil.BATCH_CHECK_ACCOUNT_FILE_PATH, diffName);
		tmp.made(diff);
		String text = FileUtils.readFileToString(diff, (String) null);
		// The header holds one differing row and its amount, zero-padded to 17 characters.
		assertTrue(text, text.startsWith("20240104|00000001|00000000000050.50\n"));
		// SEQ2 is padded to 20 characters, then come the currency, the amount, the value date,
		// remote status 0, and the follow-up's 3 and 14.
		assertTrue(text.contains("|SEQ2                |840|00000000000050.50|20240105|0|3|14|0"));
		assertTrue(new File(StandIn.folder("eftp"), ConstUtil.DATA_SHARE_MIDDLE + "/" + diffName).isFile());
		// The notice carries the differences file's name and code 020748.
		assertTrue(awaitTuxedo(diffName).contains("167872161[0]=\"020748\""));
		// updateDZ gets the rows with SEQ2's field 32 set to 14.
		assertEquals("14", ((String[]) ((List<?>) updateDZ.calls.get(0)[0]).get(1))[32]);
	}

	@Test
	public void reconciliationFileWhoseTotalsDoNotMatchIsRefused() throws Exception {
		String name = ConstUtil.ZJQS_SYSTEM_CODE + "PGZ2024010400003_i";
		tmp.made(new File(ConstUtil.BATCH_CHECK_ACCOUNT_FILE_PATH, name));
		String body = row("SEQ1", "100.00", "0") + "\n" + row("SEQ2", "50.50", "0");
		offer(name, "20240104|00000002|150.50\n" + body);
		// The notice's sum 160.50 differs from the header's 150.50.
		assertEquals("文件头里的金额和文件通知中的金额不符", exchange(msg("PCODE", "807007", "FILE_NAME", name,
				"ALL_RESULT_NUM", "2", "SUM_AMT", "160.50")).get("RESPINFO"));
		// The notice's count 3 differs from the header's 2.
		assertEquals("文件头里的文件总数和文件通知中的文件总数不符", exchange(msg("PCODE", "807007", "FILE_NAME", name,
				"ALL_RESULT_NUM", "3", "SUM_AMT", "150.50")).get("RESPINFO"));
		offer(name, "20240104|00000002|160.50\n" + body);
		// Header and notice agree on 160.50, but the rows add up to 150.50.
		assertEquals("文件头里的金额和文件体里的总金额不一致", exchange(msg("PCODE", "807007", "FILE_NAME", name,
				"ALL_RESULT_NUM", "2", "SUM_AMT", "160.50")).get("RESPINFO"));
		offer(name, "20240104|00000003|150.50\n" + body);
		// Header and notice say 3, but the body has 2 rows.
		assertEquals("文件头里的文件总数和文件体里的消息总数不一致", exchange(msg("PCODE", "807007", "FILE_NAME", name,
				"ALL_RESULT_NUM", "3", "SUM_AMT", "150.50")).get("RESPINFO"));
		// No refused file reaches dzfile.
		assertEquals(0, dzfile.calls.size());
	}

	@Test
	public void reconciliationFollowUpIsTriedThreeTimes() throws Exception {
		String name = ConstUtil.ZJQS_SYSTEM_CODE + "PGZ2024010400004_i";
		tmp.made(new File(ConstUtil.BATCH_CHECK_ACCOUNT_FILE_PATH, name));
		// The differences file takes the pldz number 00002 again.
		tmp.made(new File(ConstUtil.BATCH_CHECK_ACCOUNT_FILE_PATH, ConstUtil.ZJQS_SYSTEM_CODE + "PGZ2024010400002_i"));
		offer(name, "20240104|00000001|5.00\n" + row("SEQ5", "5.00", "1"));
		// With no own records, SEQ5 differs and a notice is due.
		recdz.answer = new ArrayList<Map<String, String>>();
		// Only log text after this offset belongs to this test.
		int start = tuxedo().length();
		// Every notice now gets 999999.
		StandIn.set("tuxedo.EXHBSYS2BAL.167872197", "999999");
		try {
			assertEquals("000000", exchange(msg("PCODE", "807007", "FILE_NAME", name, "ALL_RESULT_NUM", "1", "SUM_AMT",
					"5.00")).get("RESPCODE"));
			String notice = "request {167872161[0]=\"020748\"";
			long end = System.currentTimeMillis() + 10000;
			while (count(tuxedo().substring(start), notice) < 3 && System.currentTimeMillis() < end)
				Thread.sleep(50);
			// Waits a further 1.5 s to see that no fourth attempt follows.
			Thread.sleep(1500);
			assertEquals(3, count(tuxedo().substring(start), notice));
		} finally {
			// Restored so later tests get 000000.
			StandIn.set("tuxedo.EXHBSYS2BAL.167872197", "000000");
		}
		// A notice that never succeeds leaves updateDZ uncalled.
		assertEquals(0, updateDZ.calls.size());
	}

	@Test
	public void settlementResultFileIsCheckedAndStored() throws Exception {
		String name = ConstUtil.ZJQS_SYSTEM_CODE + "PGJ2024010500001_o";
		tmp.made(new File(ConstUtil.BATCH_ACCOUNT_FILE_PATH, name));
		// A header line and three rows; the third row has code 999999.
		offer(name, "3|2|1|300.00|50.00|x\n" + "r|000000|r|r|100.00|r|r|r|r|50.00|r|r|S1\n"
				+ "r|000000|r|r|100.00|r|r|r|r|50.00|r|r|S2\n" + "r|999999|r|r|25.00|r|r|r|r|25.00|r|r|S3");
		// SUM_AMT goes as a number here, not as text.
		Map<String, Object> reply = exchange(msg("PCODE", "807007", "FILE_NAME", name, "ALL_RESULT_NUM", "3", "SUM_AMT",
				350.0));
		assertEquals("获取批量结算结果文件成功", reply.get("RESPINFO"));
		List<?> rows = (List<?>) jsResult.calls.get(0)[0];
		// Rows are split on pipes and kept whole, failed ones included.
		assertArrayEquals(new String[] { "r", "999999", "r", "r", "25.00", "r", "r", "r", "r", "25.00", "r", "r", "S3" },
				(String[]) rows.get(2));
	}

	@Test
	public void triggerClientStartsTheSettlementFileAndTheNotices() throws Exception {
		// One settlement row with two amounts of 100.25.
		sndpl.answer = Arrays.asList(Arrays.<Object> asList(1L, "ACC1", "840", 100.25, "20240105", "20240105", "ACC2",
				"840", 100.25, "20240105", "20240105", "SEQ0001"));
		String name = ConstUtil.ZJQS_SYSTEM_CODE + "PGJ2024010500001_i";
		File file = new File(ConstUtil.BATCH_ACCOUNT_FILE_PATH, name);
		tmp.made(file);
		// Code 020748 builds the settlement file from sndpl's rows and sends its notice.
		QSSendService.main(new String[] { "020748" });
		String notices = awaitTuxedo(name);
		// 200.5 is the row's two 100.25 amounts added together.
		assertTrue(notices.contains("167875535[0]=\"1\", 134321232[0]=200.5}"));
		// sndpl is asked for the kuji day.
		assertEquals("20240105", sndpl.calls.get(0)[0]);
		// The file header is the row count and the two totals, each zero-padded to 17 characters,
		// followed by the numbered row.
		assertTrue(FileUtils.readFileToString(file, (String) null)
				.startsWith("00000001|00000000000100.25|00000000000100.25\n00000001|ACC1 "));

		// 020765 sends its notice with that code.
		QSSendService.main(new String[] { "020765" });
		awaitTuxedo("167872161[0]=\"020765\"");

		// 999999 with a day, a folder and a name sends the notice for the given file.
		QSSendService.main(new String[] { "999999", "20240105", ConstUtil.BATCH_ACCOUNT_FILE_PATH, name });
		awaitTuxedo("167875535[0]=\"1000\"");
	}

	@Test
	public void errorNoticeDeclaresTheFieldsItCarries() throws Exception {
		// Port 0 takes any free port; the one connection links client and peer.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Socket client = new Socket("127.0.0.1", server.getLocalPort());
		Socket peer = server.accept();
		try {
			// The handler is built directly on the server-side socket and writes the error notice
			// to it.
			new QSReceiveServiceHandler(peer, receive, startn, sndpl, recdz, number, jsResult, dzfile, updateDZ)
					.sendMsgToError(peer, "MYFILE", 1, 1.0, 1, 1);
			// The six-digit length counts itself, so six fewer bytes remain.
			byte[] message = new byte[Integer.parseInt(SocketChannelPeer.read(client, 6)) - 6];
			// Reads exactly the rest of the message, failing if the stream ends first.
			IOUtils.readFully(client.getInputStream(), message);
			// 12 header bytes, then the bitmap of fields 1, 11, 12, 13, 32, 70, 100 and 120.
			assertArrayEquals(Method8583.EZj2String(new int[] { 1, 11, 12, 13, 32, 70, 100, 120 }),
					Arrays.copyOfRange(message, 12, 28));
		} finally {
			client.close();
			peer.close();
			server.close();
		}
	}
}
