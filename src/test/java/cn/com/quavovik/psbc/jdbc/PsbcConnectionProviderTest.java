/*
 * Tests PsbcConnectionProvider. Configured with a plain password, it connects and rewrites that
 * password as an {AES} value in the Hibernate settings file at the context classpath root.
 * Configured with that stored value, it decrypts it in the settings map before connecting.
 */
package cn.com.quavovik.psbc.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PsbcConnectionProviderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Saved so that restore can put back the thread's context class loader after the test swaps
	 * it.
	 */
	final ClassLoader loader = Thread.currentThread().getContextClassLoader();
	Connection keep;

	@After
	public void restore() throws Exception {
		Thread.currentThread().setContextClassLoader(loader);
		if (keep != null)
			keep.close();
	}

	static String cfg(String password) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE hibernate-configuration PUBLIC \"-//Hibernate/Hibernate Configuration DTD 3.0//EN\" \"http://www.hibernate.org/dtd/hibernate-configuration-3.0.dtd\">\n"
				+ "<hibernate-configuration><session-factory>\n"
				+ "<property name=\"hibernate.connection.password\">" + password + "</property>\n"
				+ "<mapping class=\"com.example.EibsUser\"/>\n"
				+ "</session-factory></hibernate-configuration>\n";
	}

	private Map<String, Object> settings(String url, String password) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("hibernate.connection.driver_class", "org.h2.Driver");
		map.put("hibernate.connection.url", url);
		map.put("hibernate.connection.username", "sa");
		map.put("hibernate.connection.password", password);
		return map;
	}

	/**
	 * A plain password is used as it is and encrypted into every hibernate.<word>.xml at the
	 * classpath root (here a temporary folder); an {AES} one is decrypted before the connection.
	 */
	@Test
	public void plainPasswordIsEncryptedIntoTheSettingsFiles() throws Exception {
		File root = tmp.newFolder("classes");
		FileUtils.writeStringToFile(new File(root, "hibernate.core.xml"), cfg("pw1"), "UTF-8");
		FileUtils.writeStringToFile(new File(root, "hibernate.my-db.xml"), cfg("pw1"), "UTF-8");
		String url = "jdbc:h2:mem:psbc1;DB_CLOSE_DELAY=-1";
		// This first connection creates the named in-memory database with user sa and password
		// pw1; DB_CLOSE_DELAY=-1 plus the kept connection keep it alive for the provider's
		// connections.
		keep = DriverManager.getConnection(url, "sa", "pw1");
		// A loader over only the temporary folder and with no parent, so the provider finds just
		// these two settings files at the classpath root.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { root.toURI().toURL() }, null));
		PsbcConnectionProvider plain = new PsbcConnectionProvider();
		plain.configure(settings(url, "pw1"));
		plain.getConnection().close();

		String core = FileUtils.readFileToString(new File(root, "hibernate.core.xml"), "UTF-8");
		assertFalse(core, core.contains(">pw1<"));
		// Cuts out the stored value, from {AES} up to the closing tag, to feed it back as the
		// password below.
		String stored = core.substring(core.indexOf("{AES}"), core.indexOf("</property>"));
		assertTrue(core, core.contains("hibernate-configuration-3.0.dtd"));
		// hibernate.my-db.xml, whose middle part has a hyphen, keeps its plain text unchanged.
		assertEquals(cfg("pw1"), FileUtils.readFileToString(new File(root, "hibernate.my-db.xml"), "UTF-8"));

		Thread.currentThread().setContextClassLoader(loader);
		Map<String, Object> map = settings(url, stored);
		PsbcConnectionProvider aes = new PsbcConnectionProvider();
		aes.configure(map);
		// configure replaced the {AES} value in the passed map with the decrypted plain password.
		assertEquals("pw1", map.get("hibernate.connection.password"));
		aes.getConnection().close();
	}
}
