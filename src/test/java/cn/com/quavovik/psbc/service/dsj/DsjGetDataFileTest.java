/*
 * Writes a table dump with DsjGetDataFile.generatorFile and a DDL file with
 * DsjGetFile.generatorFile into a temporary folder. It checks the XML produced, the .verf control
 * file, the copies on the eftp folder and on the file server, and the task ids written to the
 * MONITOR_QM/MONITOR_QU queue folder. The rows list is read by position: a first row of table
 * values, then column names, then column types, then one list per data row.
 */
package cn.com.quavovik.psbc.service.dsj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.w3c.dom.Document;

import cn.com.quavovik.psbc.service.SocketChannelPeer.WorkFolder;

public class DsjGetDataFileTest {

	@Rule
	public WorkFolder tmp = new WorkFolder();

	File fileServer;

	/** Stand-in folders and services.properties' fileServerPath in a temporary folder. */
	@Before
	public void folders() throws Exception {
		fileServer = tmp.fileServer();
	}

	/**
	 * Concatenates each .msg file directly in the monitor queue folder, not in its subfolders, so
	 * task ids can be searched in one string.
	 */
	private String monitor() throws Exception {
		StringBuilder buf = new StringBuilder();
		for (File f : FileUtils.listFiles(new File(tmp.getRoot(), "mq/MONITOR_QM/MONITOR_QU"), new String[] { "msg" }, false))
			buf.append(FileUtils.readFileToString(f, "UTF-8"));
		return buf.toString();
	}

	@Test
	public void dataFileAndControlFileAreWrittenAndSent() throws Exception {
		File dir = tmp.newFolder("dsj");
		List<List<Object>> rows = new ArrayList<List<Object>>();
		rows.add(Arrays.<Object>asList("T_BANK", "x", "ID", "U", "D", "FULL"));
		rows.add(Arrays.<Object>asList("ID", "NAME"));
		rows.add(Arrays.<Object>asList("NUMBER", "VARCHAR2(20)"));
		// Data rows start at index 3; " 1 " is trimmed and the null in the next row is written as
		// an empty value.
		rows.add(Arrays.<Object>asList(" 1 ", "Alpha"));
		rows.add(Arrays.<Object>asList(2, null));
		String name = "EIBS_T_BANK_20240305_001.xml";
		DsjGetDataFile.generatorFile(rows, name, dir.getPath());

		File data = new File(dir, name);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data);
		// Two data rows give ROW_NUM 2, all on page 1.
		assertEquals("2", doc.getElementsByTagName("ROW_NUM").item(0).getTextContent());
		assertEquals("1", doc.getElementsByTagName("PAGE_NUM").item(0).getTextContent());
		assertEquals("VARCHAR2(20)", doc.getElementsByTagName("FIELD").item(1).getAttributes().getNamedItem("TYPE").getNodeValue());
		// Values are joined by |+| and each row is closed by |-|, so 2 and null become 2|+||-|.
		// The text ends with the line break and spaces that come before the closing tag.
		assertEquals("\n1|+|Alpha|-|\n2|+||-|\n      ", doc.getElementsByTagName("PAGE").item(0).getTextContent());
		// With one column, that column is the last one of its row.
		StringBuilder one = new StringBuilder();
		// The first three entries are null because the data rows are read from index 3.
		DsjGetDataFile.generatorFileData(0, 1, 1, Arrays.asList(null, null, null, Arrays.<Object>asList("x")), one);
		assertEquals("x|-|\n", one.toString());
		// The .verf file holds the data file's name, its byte length and the date 20240305 from
		// the name, separated by spaces.
		assertEquals(name + " " + data.length() + " 20240305",
				FileUtils.readFileToString(new File(dir, "EIBS_T_BANK_20240305_001.verf"), "UTF-8"));
		// Both files are copied to eftp/99306000000, and the file server keeps the data file under
		// its absolute path.
		File eftp = new File(tmp.getRoot(), "eftp/99306000000");
		assertTrue(new File(eftp, name).isFile() && new File(eftp, "EIBS_T_BANK_20240305_001.verf").isFile());
		assertTrue(new File(fileServer, data.getAbsolutePath()).isFile());
		String monitor = monitor();
		assertTrue(monitor, monitor.contains("\"taskId\":\"DSJTABLE\"") && monitor.contains("\"taskId\":\"DSJTABLEVERF\""));

		// The FULL part of the name is written as DATA_TYPE and the SQL text as DATA; the file
		// also goes to the eftp folder and an SJGK task is monitored.
		DsjGetFile.generatorFile("CREATE TABLE T (ID NUMBER)", "DDL_EIBS_CORE_X_Y_Z_FULL_20240305.xml", dir.getPath());
		doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, "DDL_EIBS_CORE_X_Y_Z_FULL_20240305.xml"));
		assertEquals("FULL", doc.getElementsByTagName("DATA_TYPE").item(0).getTextContent());
		assertEquals("CREATE TABLE T (ID NUMBER)", doc.getElementsByTagName("DATA").item(0).getTextContent());
		assertTrue(new File(eftp, "DDL_EIBS_CORE_X_Y_Z_FULL_20240305.xml").isFile());
		assertTrue(monitor().contains("\"taskId\":\"SJGK\""));
	}
}
