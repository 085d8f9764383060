package cn.com.quavovik.psbc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.quavovik.eibs.interfaceWork.remote.IPSwitcher;

import cn.com.quavovik.psbc.service.SocketChannelPeer.Front;
import cn.com.quavovik.psbc.service.SocketChannelPeer.WorkFolder;
import cn.com.quavovik.psbc.service.coin.FML32FieldTable;
import weblogic.wtc.jatmi.TypedFML32;

/** The relay the counter handlers share: the Tuxedo reply and the framed request to a front. */
public class TuxedoCommonServiceHandlerTest {

	@Rule
	public WorkFolder tmp = new WorkFolder();

	@Before
	public void settings() {
		tmp.set("csp.key.99306000000", "relay-test-key");
		tmp.set("tuxedo.ASYNCREPLY.NOTEINFO", "delivered");
	}

	@Test
	public void repliesThroughTuxedoAndRelaysToTheFront() throws Exception {
		TuxedoCommonServiceHandler handler = new TuxedoCommonServiceHandler();
		Map<String, Object> request = new HashMap<String, Object>();
		request.put("PCODE", "611001");
		request.put("SEQNO", "S9");
		request.put("RETRIEVALREFNBR", "99700010000");
		TypedFML32 fml32 = handler.getFml32FromMap(request);
		fml32.Fchg(FML32FieldTable.RESPCODE, 0, "000000");
		handler.sendResponse(fml32);
		String tuxedo = SocketChannelPeer.records("tuxedo");
		// The whole request must stay on one line with SEQNO "S9", and RESPCODE must be followed
		// by a 16-hex-digit MAC as the last field.
		assertTrue(tuxedo, tuxedo.matches("(?s).*tpcall ASYNCREPLY flags=0 request \\{[^\\n]*SEQNO\\[0\\]=\"S9\"[^\\n]*"
				+ "RESPCODE\\[0\\]=\"000000\", MAC\\[0\\]=\"[0-9A-F]{16}\"\\}.*"));

		Front front = new Front("{\"RESPCODE\":\"000000\",\"RESPINFO\":\"ok\"}");
		try {
			IPSwitcher switcher = new IPSwitcher("relay", front.address());
			// The front reads and writes the 8-digit self-counting frame, so sendRequest has to
			// use that framing to get RESPINFO "ok" back.
			Map<String, Object> reply = handler.sendRequest(switcher, "{\"PCODE\":\"611002\"}".getBytes());
			assertEquals("ok", reply.get("RESPINFO"));
			// The front strips the header, so this is the exact body sent.
			assertEquals("{\"PCODE\":\"611002\"}", front.nextText());
		} finally {
			// Frees the front's port even when an assertion fails.
			front.down();
		}
	}
}
