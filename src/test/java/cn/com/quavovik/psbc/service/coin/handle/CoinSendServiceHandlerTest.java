/*
 * Checks CoinSendServiceHandler.SendCoinStarFile end to end. A thread plays the settlement front
 * on COINPROT and answers three framed requests with one payout each. The handler then writes the
 * settlement file in GUOJIYEWU_FILE_PATH, uploads it through TUXFTPFILE and sends an R99001
 * notice, all read back from the tuxedo records. A second test uploads a 20000-byte file directly
 * through TuxedoFileConnect to check the split into 8192-byte blocks.
 */
package cn.com.quavovik.psbc.service.coin.handle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import cn.com.quavovik.psbc.service.SocketChannelPeer;
import cn.com.quavovik.psbc.service.SocketChannelPeer.WorkFolder;
import cn.com.quavovik.psbc.service.cointran.TuxedoFileConnect;
import cn.com.quavovik.psbc.util.ConstUtil;

/** The CoinStar settlement file, its block upload through TUXFTPFILE and its notice. */
public class CoinSendServiceHandlerTest {

	@Rule
	public WorkFolder tmp = new WorkFolder();

	@Before
	public void settings() throws Exception {
		// Each test gets a new work folder from the rule, so the file server and the three answers
		// are set again before each test.
		tmp.fileServer();
		tmp.set("tuxedo.TUXFTPFILE.43554439", "0");
		tmp.set("tuxedo.R99001.167872197", "0000");
		tmp.set("tuxedo.R99001.167872198", "file received");
	}

	@Test
	public void writesUploadsAndNoticesTheSettlementFile() throws Exception {
		// the settlement front at services.properties ip1:coinport: %06d length incl. the header, then JSON
		final ServerSocket front = new ServerSocket(Integer.parseInt(ConstUtil.COINPROT.trim()));
		final List<String> agents = Collections.synchronizedList(new ArrayList<String>());
		Thread peer = new Thread() {
			public void run() {
				try {
					// The thread serves exactly three connections and then ends; a fourth request
					// would find no one answering.
					for (int i = 0; i < 3; i++) {
						Socket c = front.accept();
						// The same 6-and-true framing is used below to write the answer back.
						byte[] request = SocketChannelPeer.readFrame(c.getInputStream(), 6, true);
						agents.add((String) SocketChannelPeer.json(new String(request, "UTF-8")).get("AgentId"));
						// tmtNumber is 1000 plus the loop index, so the second answer carries
						// 1001, the number checked on the file's third line.
						byte[] answer = ("{\"PayoutTransactions\":[{\"tmtNumber\":" + (1000 + i) + ",\"transactionDate\":{\"year\":2024,"
								+ "\"month\":1,\"day\":2,\"timezone\":480,\"hour\":9,\"minute\":30,\"second\":5},\"originatingCountry\":"
								+ "\"USA\",\"destinationCountry\":\"CHN\",\"payoutAmount\":100.25,\"agentCommision\":1.5,"
								+ "\"payableToAgent\":98.75}]}").getBytes("UTF-8");
						SocketChannelPeer.writeFrame(c.getOutputStream(), answer, 6, true);
						c.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		peer.start();
		// the settlement folder of services.properties (guojiyewuFilePath), relative to the working folder
		File folder = new File(ConstUtil.GUOJIYEWU_FILE_PATH);
		folder.mkdirs();
		File file = new File(folder, "9970001CSC20240102901.i");
		try {
			Map<String, String> countries = new HashMap<String, String>();
			countries.put("USA", "US");
			countries.put("CHN", "CN");
			Map<String, Object> result = CoinSendServiceHandler.SendCoinStarFile("20240102", "901", countries);
			assertEquals(Boolean.TRUE, result.get("ReturnCode"));
			// The agent ids arrive in the order the handler asked, 162216 to 162218.
			assertEquals("[162216, 162217, 162218]", agents.toString());

			String[] lines = FileUtils.readFileToString(file, "UTF-8").split("\r?\n");
			// The header line holds the record count 3 and the date, closed by |-|.
			assertEquals("00000003|+|20240102|-|", lines[0]);
			// Amounts are scaled by 10000 and zero-padded to 16 digits: 100.25 becomes
			// 0000000001002500, 1.5 becomes 0000000000015000 and 98.75 becomes 0000000000987500.
			// The date parts become 20240102093005, and USA and CHN go through the country map to
			// US and CN.
			assertEquals("00000002|+|1001|+|20240102093005|+|US|+|CN|+|978|+|0000000001002500|+|0000000000015000|+|0000000000987500|-|", lines[2]);
			// One header line plus three records gives four lines.
			assertEquals(4, lines.length);
			String tuxedo = SocketChannelPeer.records("tuxedo");
			assertTrue(tuxedo.contains("tpcall TUXFTPFILE flags=0 request {43554444[0]=2, 43554433[0]=2, 177772163[0]=\"9970001CSC20240102901.i\""));
			assertTrue(tuxedo.contains("tpcall R99001 flags=0 request {167872161[0]=\"990001\""));
			// The R99001 notice carries the file name right after 0101.
			assertTrue(tuxedo.contains("167872327[0]=\"01019970001CSC20240102901.i"));
		} finally {
			front.close();
			// The settlement folder is not under the rule's folder, so this file is removed here.
			file.delete();
		}
	}

	@Test
	public void aLargeFileGoesInEightKilobyteBlocks() throws Exception {
		File file = tmp.newFile("large.i");
		FileUtils.writeByteArrayToFile(file, new byte[20000]);
		assertTrue(new TuxedoFileConnect(file).UploadFile());
		String tuxedo = SocketChannelPeer.records("tuxedo");
		// 20000 bytes in 8192-byte blocks make three blocks, and each recorded block call carries
		// 3 and the total 20000.
		assertTrue(tuxedo.contains("43554441[0]=3, 43554442[0]=8192, 43554443[0]=3, 43554437[0]=20000"));
		// Block data is recorded base64-encoded.
		assertTrue(tuxedo.contains("43554443[0]=3, 43554437[0]=20000, 211326598[0]=base64:"));
		// The last block carries the remainder: 20000 − 2 × 8192 = 3616 bytes.
		assertTrue(tuxedo.contains("43554439[0]=3616}"));
	}
}
