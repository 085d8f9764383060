package cn.com.quavovik.eibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TelexCodeUtilsTest {

	static String ch(int codePoint) {
		return new String(Character.toChars(codePoint));
	}

	// MessageReader.transCode passes each four-digit group with its one trailing whitespace
	// character; the expected characters are those of the Unihan field kMainlandTelegraph.
	@Test
	public void encodesCodeGroups() {
		assertEquals(ch(0x4E00), TelexCodeUtils.encode("0001 ")); // init0
		assertEquals(ch(0x75E0), TelexCodeUtils.encode("4000\r")); // init1
		assertEquals(ch(0x873B), TelexCodeUtils.encode("5808\n")); // init2
		assertNull(TelexCodeUtils.encode("0272 "));
	}
}
