/*
 * Writes three Hibernate configs into a temporary folder and checks that DbMapping.getMap maps
 * classes to the databases taken from the file names. A class in several files gets the names
 * comma-joined, and the map holds only three entries, so nothing from hibernate.my-db.xml is
 * included.
 */
package com.quavovik.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DbMappingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The DOCTYPE points at a host that cannot resolve, so getMap must parse without fetching the
	 * DTD.
	 */
	static String cfg(String... classes) {
		StringBuilder buf = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE hibernate-configuration PUBLIC \"-//Hibernate/Hibernate Configuration DTD 3.0//EN\" \"http://unreachable.invalid/hibernate-configuration-3.0.dtd\">\n"
				+ "<hibernate-configuration><session-factory>\n");
		for (String c : classes)
			buf.append("<mapping class=\"").append(c).append("\"/>\n");
		return buf.append("</session-factory></hibernate-configuration>\n").toString();
	}

	@Test
	public void mappedClassesAreIndexedByDatabase() throws Exception {
		File dir = tmp.getRoot();
		FileUtils.writeStringToFile(new File(dir, "hibernate.core.xml"), cfg("a.b.EibsUser", "a.b.EibsRole"), "UTF-8");
		FileUtils.writeStringToFile(new File(dir, "hibernate.swd.xml"), cfg("a.b.EibsUser", "a.b.Msg"), "UTF-8");
		FileUtils.writeStringToFile(new File(dir, "hibernate.my-db.xml"), cfg("a.b.Other"), "UTF-8");
		Map<String, String> map = DbMapping.getMap(dir.getPath());
		assertEquals(3, map.size());
		// The class a.b.EibsRole is found under the key a.b.Role, and a.b.EibsUser under a.b.User.
		assertEquals("core", map.get("a.b.Role"));
		assertEquals("swd", map.get("a.b.Msg"));
		String user = map.get("a.b.User");
		// Both join orders are accepted because the order in which the files are read is not
		// fixed.
		assertTrue(user, "core,swd".equals(user) || "swd,core".equals(user));
	}
}
