/*
 * Writes two rows with FxqMessageWriter.generFxqMessage into a temporary folder and parses the
 * result as XML. It checks the GB2312 declaration, the field list, the record count and the row
 * text. It then checks that copies landed in the EFTP folder and under the file server root. The
 * same call with a null value among the rows must return false.
 */
package cn.com.quavovik.psbc.service.fxq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.w3c.dom.Document;

import cn.com.quavovik.psbc.service.SocketChannelPeer.WorkFolder;

public class FxqMessageWriterTest {

	@Rule
	public WorkFolder tmp = new WorkFolder();

	/**
	 * Root returned by tmp.fileServer(). The copy made by the writer is looked up beneath it.
	 */
	File fileServer;

	/** Stand-in folders and services.properties' fileServerPath in a temporary folder. */
	@Before
	public void folders() throws Exception {
		fileServer = tmp.fileServer();
	}

	@Test
	public void journalFileIsWellFormedGb2312AndSent() throws Exception {
		File dir = tmp.newFolder("fxq");
		List<List<Object>> rows = new ArrayList<List<Object>>();
		// Builds two rows of 29 values, v1 to v29. Only the second row's 17th value is the
		// non-ASCII 张, which the GB2312 file must carry through.
		for (int r = 0; r < 2; r++) {
			List<Object> row = new ArrayList<Object>();
			for (int i = 1; i <= 29; i++)
				row.add(r == 1 && i == 17 ? "张" : "v" + i);
			rows.add(row);
		}
		assertTrue(FxqMessageWriter.generFxqMessage(rows, dir.getPath(), "FXQ_20240305.xml"));

		File file = new File(dir, "FXQ_20240305.xml");
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		assertEquals("GB2312", doc.getXmlEncoding());
		assertEquals("28", doc.getElementsByTagName("FIELD_NUM").item(0).getTextContent());
		assertEquals(28, doc.getElementsByTagName("FIELD").getLength());
		assertEquals("VARCHAR2(100)", doc.getElementsByTagName("FIELD").item(27).getAttributes().getNamedItem("type").getNodeValue());
		// RECORDNUM counts rows, so two rows give 2.
		assertEquals("2", doc.getElementsByTagName("PAGE").item(0).getAttributes().getNamedItem("RECORDNUM").getNodeValue());
		String body = doc.getElementsByTagName("PAGE").item(0).getTextContent();
		// Values are joined by |+| and each row ends with |-|. So the first row starts v1|+|v2|+|
		// and ends v28|-|.
		assertTrue(body, body.contains("v1|+|v2|+|") && body.contains("|+|张|+|") && body.contains("v28|-|"));
		// Only the first 28 values are written, matching FIELD_NUM. So v29 of either row must not
		// appear.
		assertFalse(body, body.contains("v29"));
		assertTrue(new File(tmp.getRoot(), "eftp/99306000000/FXQ_20240305.xml").isFile());
		// The file server copy sits under its root at the written file's full absolute path.
		assertTrue(new File(fileServer, file.getAbsolutePath()).isFile());

		// Index 5 is the sixth value of the second row. One null is enough to make the whole write
		// return false.
		rows.get(1).set(5, null);
		assertFalse(FxqMessageWriter.generFxqMessage(rows, dir.getPath(), "FXQ_BAD.xml"));
	}
}
