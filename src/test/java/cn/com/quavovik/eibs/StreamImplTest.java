/*
 * Checks that StreamImpl reads bzip2-packed content through getCompressedInputStream and plain
 * content through getInputStream, and that it refuses writing.
 */
package cn.com.quavovik.eibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class StreamImplTest {

	@Test
	public void readsPlainAndBzip2Content() throws Exception {
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		BZip2CompressorOutputStream bz = new BZip2CompressorOutputStream(packed);
		// The block text is bzip2-compressed in memory first, so the stream under test holds
		// packed bytes.
		bz.write("{4::20:REF-}".getBytes("UTF-8"));
		bz.close();
		StreamImpl stream = new StreamImpl(new ByteArrayInputStream(packed.toByteArray()));
		assertFalse(stream.isEmpty());
		assertEquals("{4::20:REF-}", IOUtils.toString(stream.getCompressedInputStream(), "UTF-8"));
		// Reading the compressed stream to its end leaves the stream empty.
		assertTrue(stream.isEmpty());
		stream.close();

		StreamImpl plain = new StreamImpl(new ByteArrayInputStream("abc".getBytes("UTF-8")));
		assertEquals("abc", IOUtils.toString(plain.getInputStream(), "UTF-8"));
		try {
			plain.getOutputStream();
			// Reached only if getOutputStream did not throw, in which case the test fails.
			assertTrue("read-only", false);
		} catch (UnsupportedOperationException e) {
		}
	}
}
