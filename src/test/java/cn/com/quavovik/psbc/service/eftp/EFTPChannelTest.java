/*
 * Exercises EFTPManager's upload and download and EFTPMessageReceive.receiveMessage against the
 * eftp folder and the file server folder. The peer 99350000000 offers files under its own folder,
 * and notice() drops numbered .msg files into the cpds queue. receiveMessage reads these notices,
 * fetches the files into the given folders, copies them to the file server and passes parsed rows
 * to the Calls recorders. Its result names the last notice's file, or a name built from it, and is
 * null when that file is missing or is of a kind the chosen form does not fetch. One class-wide
 * WorkFolder holds everything, so each test uses its own folder names.
 */
package cn.com.quavovik.psbc.service.eftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import cn.com.quavovik.psbc.service.SocketChannelPeer;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Calls;
import cn.com.quavovik.psbc.service.SocketChannelPeer.WorkFolder;
import cn.com.quavovik.psbc.util.ConstUtil;
import standin.StandIn;

/** EFTP file transfer and the notice-driven receive, with the file server. */
public class EFTPChannelTest {

	@ClassRule
	public static WorkFolder tmp = new WorkFolder();

	/**
	 * The peer system code under which offered files and notices are placed.
	 */
	static final String PEER = "99350000000";
	static File server, hub;

	@BeforeClass
	public static void folders() throws Exception {
		server = tmp.fileServer();
		hub = StandIn.folder("eftp");
	}

	/** A file the peer system offers on the hub. */
	static void offer(String name, String text) throws Exception {
		// The file goes under the peer's code, for example eftp/99350000000/in.txt.
		FileUtils.writeStringToFile(new File(hub, PEER + File.separator + name), text, "UTF-8");
	}

	/** A notice of the peer system for a file, as the cpds queue delivers it. */
	static void notice(String name) throws Exception {
		File queue = StandIn.folder("cpds/server/dest1");
		// Each notice is numbered one past the files already in the queue, so with two there it is
		// 003.msg and the order follows the calls. The message is a Send_sys_code line and a
		// File_name line closed by a blank line.
		int n = queue.list().length + 1;
		FileUtils.writeStringToFile(new File(queue, String.format("%03d.msg", n)),
				"Send_sys_code=" + PEER + "\nFile_name=" + name + "\n\n", "UTF-8");
	}

	static String folder(String name) throws Exception {
		return tmp.newFolder(name).getPath() + File.separator;
	}

	@Test
	public void uploadAndDownloadThroughTheHubAndTheFileServer() throws Exception {
		File out = tmp.newFile("out.txt");
		FileUtils.writeStringToFile(out, "upload me", "UTF-8");
		// Uploading to PEER puts the file into the DATA_SHARE_MIDDLE folder of the hub, not under
		// PEER.
		assertTrue(EFTPManager.eftpUpload(PEER, out.getPath()));
		assertEquals("upload me", FileUtils.readFileToString(new File(hub, ConstUtil.DATA_SHARE_MIDDLE + "/out.txt"), "UTF-8"));

		// a file that is only on the file server is fetched from it first
		File gone = new File(tmp.getRoot(), "gone.txt");
		FileUtils.writeStringToFile(SocketChannelPeer.onFileServer(server, gone), "from file server", "UTF-8");
		// This form takes the folder and the file name as separate arguments.
		assertTrue(EFTPManager.eftpUpload(PEER, tmp.getRoot().getPath(), "gone.txt"));
		assertEquals("from file server", FileUtils.readFileToString(new File(hub, ConstUtil.DATA_SHARE_MIDDLE + "/gone.txt"), "UTF-8"));

		// An info upload with the CIPS argument writes exactly one notice file into
		// 99700070000/.notices.
		assertTrue(EFTPManager.eftpInfoUpload(out.getPath(), "CIPS"));
		String[] notices = new File(hub, "99700070000/.notices").list();
		assertEquals(1, notices.length);

		offer("in.txt", "download me");
		String in = folder("in");
		// A download copies the file from the peer's folder into in and onto the file server; a
		// name the peer never offered returns false.
		assertTrue(EFTPManager.eftpDownload(PEER, in, "in.txt"));
		assertEquals("download me", FileUtils.readFileToString(new File(in, "in.txt"), "UTF-8"));
		assertTrue(SocketChannelPeer.onFileServer(server, new File(in, "in.txt")).isFile());
		assertFalse(EFTPManager.eftpDownload(PEER, in, "absent.txt"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void noticesFetchCheckAndHandOverTheFiles() throws Exception {
		String path = folder("path"), check = folder("check");
		// The master file is stored in path as 12340707006101, and receiveMessage returns that
		// name followed by the original file name.
		String master = "MASTERCARD_FILE_XXX1234ABCDEF20240301ABCDEFGHIJ01Z";
		offer("MOI20240102.txt", "20240102|1\n20240102|x|f1.xml\n");
		offer(master, "master");
		notice("MOI20240102.txt");
		notice(master);
		Calls callback = new Calls(Boolean.TRUE), rsp = new Calls(Boolean.TRUE);
		assertEquals("12340707006101" + master, EFTPMessageReceive.receiveMessage(path, check, callback, rsp));
		// MOI rows go to rsp, not to callback, and the MOI file itself is kept in check and on the
		// file server.
		assertTrue(callback.calls.isEmpty());
		assertEquals(Arrays.asList(Arrays.asList("20240102", "x", "f1.xml")), rows((List<String[]>) rsp.calls.get(0)[0]));
		assertTrue(SocketChannelPeer.onFileServer(server, new File(check, "MOI20240102.txt")).isFile());
		assertTrue(SocketChannelPeer.onFileServer(server, new File(path, "12340707006101")).isFile());

		// The CIPSO header line is not passed on, so the first row's fourth value, SEQ1, is at
		// index 3 of the first array the recorder gets.
		offer("CIPSO20240103.txt", "20240103|1|X\nA|20240103|B|SEQ1|TYP|f|g|h|i|j|k|l|m|n\n");
		notice("CIPSO20240103.txt");
		Calls cips = new Calls(Boolean.TRUE);
		assertEquals("CIPSO20240103.txt", EFTPMessageReceive.receiveMessage(path, cips));
		assertEquals("SEQ1", ((List<String[]>) cips.calls.get(0)[0]).get(0)[3]);

		offer("JGQL20240103.txt", "jg");
		notice("JGQL20240103.txt");
		// With only a path, the JG file is fetched into path, copied to the file server and its
		// name returned.
		assertEquals("JGQL20240103.txt", EFTPMessageReceive.receiveMessage(path));
		assertTrue(SocketChannelPeer.onFileServer(server, new File(path, "JGQL20240103.txt")).isFile());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void oneGoodAndOneMissingFile() throws Exception {
		String path = folder("path2"), check = folder("check2");
		// A MIO file of two rows marked OK; both rows reach callback in one call.
		offer("MIO20240104.txt", "20240104|2\n20240104|1|f1.xml|OK\n20240104|2|f2.xml|OK\n");
		notice("MIO20240104.txt");
		// MIO20240105.txt is announced but never offered, so it is fetched nowhere and, as the
		// last notice, makes the result null.
		notice("MIO20240105.txt");
		Calls callback = new Calls(Boolean.TRUE), rsp = new Calls(Boolean.TRUE);
		// the last notice's file is missing, so nothing is named
		assertNull(EFTPMessageReceive.receiveMessage(path, check, callback, rsp));
		assertEquals(1, callback.calls.size());
		assertEquals(2, ((List<String[]>) callback.calls.get(0)[0]).size());
		assertTrue(SocketChannelPeer.onFileServer(server, new File(check, "MIO20240104.txt")).isFile());
		assertFalse(new File(check, "MIO20240105.txt").exists());
		assertFalse(SocketChannelPeer.onFileServer(server, new File(check, "MIO20240105.txt")).exists());
		// The monitor record begins with 02 and names the fetched MIO file.
		assertTrue(SocketChannelPeer.monitored("02{", "\"fileName\":\"MIO20240104.txt\""));

		// a notice this form does not fetch, after a fetched one, names nothing either
		offer("JGXZ20240106.txt", "jg");
		notice("JGXZ20240106.txt");
		// The one-argument form fetches JGXZ but not OTHER, and since OTHER is the last notice the
		// result is null.
		notice("OTHER20240106.txt");
		assertNull(EFTPMessageReceive.receiveMessage(path));
		assertTrue(SocketChannelPeer.onFileServer(server, new File(path, "JGXZ20240106.txt")).isFile());
		assertFalse(SocketChannelPeer.onFileServer(server, new File(path, "OTHER20240106.txt")).exists());
	}

	/**
	 * Turns each String[] into a list so rows compare with equals; arrays alone compare by
	 * identity.
	 */
	static List<List<String>> rows(List<String[]> list) {
		List<List<String>> rows = new java.util.ArrayList<List<String>>();
		for (String[] row : list)
			rows.add(Arrays.asList(row));
		return rows;
	}
}
