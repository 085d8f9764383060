package cn.com.quavovik.psbc.service.special;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sss.common.model.IState;

import cn.com.quavovik.psbc.service.ChannelRecords;
import cn.com.quavovik.psbc.service.ServiceManager;
import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.SocketChannelPeer;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Calls;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Entry;
import cn.com.quavovik.psbc.service.SocketChannelPeer.Task;
import standin.StandIn;

/** Special transactions (J28): cancel, return, modify and lost on their four ports. */
public class SpecialChannelTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final int[] PORTS = { ServicePortManager.ZX_SEND_PORT, ServicePortManager.TH_SEND_PORT,
			ServicePortManager.GH_SEND_PORT, ServicePortManager.GS_SEND_PORT };
	static final Calls store = new Calls(Boolean.TRUE);
	static String oldWorkDir;
	static Task task;

	@BeforeClass
	public static void start() throws Exception {
		oldWorkDir = StandIn.get("work.dir");
		StandIn.set("work.dir", tmp.getRoot().getPath());
		task = SocketChannelPeer.start("spc", new Entry() {
			public void run(IState state) throws Exception {
				ServiceManager.specialSendService(state, store);
			}
		}, PORTS[3]);
	}

	@AfterClass
	public static void stop() throws Exception {
		task.stop();
		StandIn.set("work.dir", oldWorkDir);
	}

	static String send(int port, String json) throws Exception {
		Socket peer = SocketChannelPeer.connect(port);
		SocketChannelPeer.write(peer, String.format("%08d", json.getBytes("UTF-8").length + 8) + json);
		return SocketChannelPeer.readToEnd(peer);
	}

	@Test
	public void eachOfTheFourPortsTakesARequestToTheHost() throws Exception {
		for (int i = 0; i < PORTS.length; i++) {
			assertEquals("", send(PORTS[i], "{\"PCODE\":\"634050\",\"SEQNO\":\"J2800" + i + "\",\"FILLER1.11\":\"PARIS\"}"));
			Object[] call = store.calls.get(store.calls.size() - 1);
			assertEquals("J2800" + i, ((Map<?, ?>) call[0]).get("SEQNO"));
			assertEquals("逻辑集中特殊类交易报文", call[1]);
			assertTrue(ChannelRecords.tuxedoRequest("J2800" + i).contains("RESPCODE[0]=\"000000\""));
		}
	}

	@Test
	public void longCityOf634050IsRefusedWithoutTheHost() throws Exception {
		int before = store.calls.size();
		send(PORTS[0], "{\"PCODE\":\"634050\",\"SEQNO\":\"J28010\",\"FILLER1.11\":\"ABCDEFGHIJABCDEFGHIJABCDEFGHIJX\"}");
		assertEquals(before, store.calls.size());
		assertTrue(ChannelRecords.tuxedoRequest("J28010").contains("RESPINFO[0]=\"收汇银行所在城市超长\""));
	}
}
