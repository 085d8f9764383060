package cn.com.quavovik.psbc.service.euro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

import cn.com.quavovik.psbc.service.ChannelRecords;
import cn.com.quavovik.psbc.service.ServiceManager;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.SocketChannelPeer;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Entry;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Task;
import standin.StandIn;

/** Euro requests (J26): own reference, the host, the Tuxedo answer and the monitor record. */
public class EuroChannelTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final int PORT = ServicePortManager.Euro_Send_Port;
	static String oldWorkDir;
	static Task task;
	static volatile Map<?, ?> stored;

	/** The host takes every request but PCODE 635099. */
	static final ICallback store = new ICallback() {
		public Object invoke(Object... args) {
			stored = (Map<?, ?>) args[0];
			return Boolean.valueOf(!"635099".equals(stored.get("PCODE")));
		}
	};

	@BeforeClass
	public static void start() throws Exception {
		oldWorkDir = StandIn.get("work.dir");
		StandIn.set("work.dir", tmp.getRoot().getPath());
		task = SocketChannelPeer.start("euro", new Entry() {
			public void run(IState state) throws Exception {
				ServiceManager.euroSendService(state, store);
			}
		}, PORT);
	}

	@AfterClass
	public static void stop() throws Exception {
		task.stop();
		StandIn.set("work.dir", oldWorkDir);
	}

	static String send(String json) throws Exception {
		Socket peer = SocketChannelPeer.connect(PORT);
		SocketChannelPeer.write(peer, String.format("%08d", json.getBytes("UTF-8").length + 8) + json);
		return SocketChannelPeer.readToEnd(peer);
	}

	@Test
	public void requestGetsItsReferenceGoesToTheHostAndIsMonitored() throws Exception {
		assertEquals("", send("{\"PCODE\":\"635010\",\"SEQNO\":\"J26001\",\"CURRENCY\":\"978\"}"));
		String ownref = (String) stored.get("OWNREF");
		assertTrue(ownref, ownref.matches("EO\\d{14}"));
		String reply = ChannelRecords.tuxedoRequest("J26001");
		assertTrue(reply, reply.contains("OWNREF[0]=\"" + ownref + "\"") && reply.contains("RESPCODE[0]=\"000000\""));
		boolean monitored = false;
		for (String record : ChannelRecords.queue("MONITOR_QM", "MONITOR_QU"))
			monitored |= record.contains("\"sendTranId\":\"J26001\"") && record.contains("\"sourceTrancode\":\"635010\"");
		assertTrue(monitored);
	}

	@Test
	public void refusedByTheHostIsAnswered999999() throws Exception {
		send("{\"PCODE\":\"635099\",\"SEQNO\":\"J26002\",\"CURRENCY\":\"978\"}");
		assertTrue(ChannelRecords.tuxedoRequest("J26002").contains("RESPCODE[0]=\"999999\""));
	}
}
