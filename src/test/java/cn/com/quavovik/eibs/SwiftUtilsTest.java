/*
 * Tests that insertSendNumber puts a {3:{108:…}} block holding the send number directly before
 * block 4, whether given a file path or the text itself, and that it returns false when it cannot.
 */
package cn.com.quavovik.eibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sss.common.impl.StreamImpl;

public class SwiftUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sendNumberGoesBeforeBlockFour() throws Exception {
		String mt = "{1:F01BANKCNBJAXXX0000000000}{2:I103BANKUS33XXXXN}{4:\r\n:20:REF\r\n-}";
		File file = tmp.newFile("send.sf2");
		FileUtils.writeStringToFile(file, mt, "UTF-8");
		StreamImpl out = new StreamImpl();
		assertTrue(SwiftUtils.insertSendNumber(file.getPath(), out, "GJZFQZ00000001"));
		assertEquals("{1:F01BANKCNBJAXXX0000000000}{2:I103BANKUS33XXXXN}{3:{108:GJZFQZ00000001}}{4:\r\n:20:REF\r\n-}", out.getValue());

		StreamImpl text = new StreamImpl();
		// The Object cast selects the overload that takes the message text itself rather than a
		// path.
		assertTrue(SwiftUtils.insertSendNumber((Object) mt, text, "N2"));
		assertTrue(text.getValue().contains("}{3:{108:N2}}{4:"));

		// Text with no {4: block to insert before, and then a missing file, both yield false.
		assertFalse(SwiftUtils.insertSendNumber((Object) "{1:F01}{2:I103}", new StreamImpl(), "N3"));
		assertFalse(SwiftUtils.insertSendNumber(new File(tmp.getRoot(), "none").getPath(), new StreamImpl(), "N4"));
	}
}
