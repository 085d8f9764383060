/*
 * Decrypts an encrypted database password before Hibernate's driver-manager connection provider
 * configures itself, and otherwise encrypts plaintext passwords in hibernate.*.xml files at the
 * class-path root. configure reads hibernate.connection.password. A value starting with "{AES}"
 * has that prefix stripped and is passed through Decrypt, and the result replaces the map entry
 * before super.configure runs. Encrypt and Decrypt share the static KEY, AES/ECB/PKCS5Padding and
 * Base64 text, so a value that updateCfgsPassword writes can be read back by Decrypt. Each static
 * helper prints and swallows its exceptions rather than throwing them.
 */
package cn.com.quavovik.psbc.jdbc;

import com.quavovik.xml.IgnoreDTDEntityResolver;

import java.io.File;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.hibernate.engine.jdbc.connections.internal.DriverManagerConnectionProviderImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 从配置读取加密的密码，解码后替换原始值提供给hibernate。
 * 加密密码为带有“{AES}”前缀的AES加密产生字符串。密钥固定在代码中。
 * 如果密码未加密，则直接采用原始密码，并将类路径下hibernate.*.xml中的明文密码加密写回。
 */
public class PsbcConnectionProvider extends DriverManagerConnectionProviderImpl {
	private static final long serialVersionUID = -4331626119302012243L;

	static final Log log = LogFactory.getLog(PsbcConnectionProvider.class);

	/**
	 * AES Key
	 */
	public static String KEY = "CHANGE_ME_16BYTE";

	@Override
	@SuppressWarnings("rawtypes")
	public void configure(Map configurationValues) {
		String pass = (String) configurationValues.get("hibernate.connection.password");
		// Only a value starting with "{AES}" is decrypted. For example, "{AES}xyz" becomes "xyz"
		// after substring(5). If Decrypt fails it returns null, and that null is written over the
		// password entry.
		if ((pass != null) && pass.startsWith("{AES}")) {// 解码密码
			pass = pass.substring(5);
			pass = Decrypt(pass);
			configurationValues.put("hibernate.connection.password", pass);
		} else {
			// A plain or missing password is passed on unchanged. The class-path root comes from
			// the context class loader, and FileUtils.toFile gives null for a non-file URL, such
			// as one inside a jar, so then no file is rewritten. A rewrite only changes what later
			// startups read.
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			File file = FileUtils.toFile(cl.getResource("."));
			if (file != null) {
				String path = file.getAbsolutePath();
				updateCfgsPassword(path);
			}
		}
		// Runs after the map is updated, so the base provider reads the decrypted password.
		super.configure(configurationValues);
	}

	/**
	 * 加密，失败时返回null
	 */
	public static String Encrypt(String sSource) {
		String sResult = null;
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(), "AES"));
			sResult = new String(new Base64().encode(cipher.doFinal(sSource.getBytes())));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sResult;
	}

	/**
	 * 解密，失败时返回null
	 */
	public static String Decrypt(String sSource) {
		// Reverses Encrypt: it Base64-decodes the input, decrypts with the same KEY and builds the
		// String in the platform charset. A wrong key, bad padding or malformed input is printed
		// and gives null.
		String sResult = null;
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(), "AES"));
			sResult = new String(cipher.doFinal(new Base64().decode(sSource.getBytes())));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sResult;
	}

	/**
	 * Looks only at files directly inside dir whose names match hibernate.<word characters>.xml,
	 * such as hibernate.cfg.xml. Inside each file, property elements whose name attribute contains
	 * connection.password are handled in document order, so hibernate.connection.password also
	 * matches.
	 */
	public static void updateCfgsPassword(String dir) {
		try {
			File[] allListFiles = new File(dir).listFiles();
			for (File file : allListFiles) {
				if (file.getName().matches("hibernate\\.\\w*\\.xml")) {
					DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
					documentBuilder.setEntityResolver(new IgnoreDTDEntityResolver());
					Document document = documentBuilder.parse(file);
					NodeList nodelist = document.getElementsByTagName("property");
					// flg records whether any property was changed, so a file with nothing to
					// encrypt is not written back.
					boolean flg = false;
					for (int i = 0; i < nodelist.getLength(); i++) {
						Node node = nodelist.item(i).getAttributes().getNamedItem("name");
						String nodeValue = node.getNodeValue();
						if (nodeValue != null && nodeValue.contains("connection.password")) {
							String password = nodelist.item(i).getTextContent();
							if (password != null && !password.startsWith("{AES}")) {
								nodelist.item(i).setTextContent(new StringBuilder("{AES}").append(Encrypt(password)).toString());
								flg = true;
							} else {
								// 遇到已加密或为空的密码时停止扫描
								break;
							}
						}
					}
					if (flg) {
						if (document.getDoctype() != null) {
							document.getDoctype().toString();
						}
						DOMSource doms = new javax.xml.transform.dom.DOMSource(document);
						StreamResult sr = new StreamResult(file);
						TransformerFactory tff = TransformerFactory.newInstance();
						Transformer tf = tff.newTransformer();
						// Copies the DOCTYPE public and system ids into the output properties so
						// the rewritten file keeps its DOCTYPE declaration, which serializing the
						// DOM alone would drop.
						if (document.getDoctype() != null) {
							tf.setOutputProperty("doctype-public", document.getDoctype().getPublicId());
							tf.setOutputProperty("doctype-system", document.getDoctype().getSystemId());
						}
						// Overwrites the original file in place with the updated document.
						tf.transform(doms, sr);
						log.info(new StringBuilder(String.valueOf(file.getName())).append(" password Encrypted.").toString());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
