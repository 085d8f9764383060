/*
 * Builds a map from mapped class names to comma-joined database names. It scans one directory for
 * files named "hibernate.<name>.xml" and reads the class attribute of every mapping element in
 * them. A class listed in several files collects each file's name, in the order listFiles returns
 * the files, which is not guaranteed.
 */
package com.quavovik.xml;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DbMapping {
	  /**
	   * Logs under the AbsXmlResolver category, not DbMapping's.
	   */
	  static final Log LOG = LogFactory.getLog(AbsXmlResolver.class);
  public static void main(String[] args){
	  LOG.debug("DbMap="+DbMapping.class.toString());
	  Map<String, String> map = DbMapping.getMap("D:\\tomcat8\\webapps\\eIBS\\WEB-INF\\classes");
	  LOG.debug("DbMap="+map);
  }
  

	public static Map<String, String> getMap(String dir) {
		File[] allListFiles = new File(dir).listFiles();
		Map<String, String> map = new HashMap<String, String>();
		for (File file : allListFiles) {
			// \w* also admits an empty middle, so "hibernate..xml" yields an empty database name.
			if (file.getName().matches("hibernate\\.\\w*\\.xml")) {
				String dbname = file.getName();
				// "hibernate.main.xml" becomes "main.xml" and then "main".
				dbname = dbname.substring(dbname.indexOf('.') + 1);
				dbname = dbname.substring(0, dbname.indexOf('.'));
				getMappingFromXml(file, map,dbname);
			}
		}
		return map;
	}

	public static void getMappingFromXml(File file, Map<String, String> map,String dbname) {
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory
					.newDocumentBuilder();
			documentBuilder.setEntityResolver(new IgnoreDTDEntityResolver());
			Document document = documentBuilder.parse(file);
			NodeList nodelist = document.getElementsByTagName("mapping");
			for (int i = 0; i < nodelist.getLength(); i++) {
				Node node = nodelist.item(i).getAttributes()
						.getNamedItem("class");
				if (node == null) {
					continue;
				}
				// Every ".Eibs" in the class name is replaced by ".", so "a.b.EibsUser" is stored
				// as "a.b.User".
				String moduleClass = node.getNodeValue()
						.replace(".Eibs", ".");
				if (map.containsKey(moduleClass)) {
					String dbs = map.get(moduleClass);
					map.put(moduleClass, dbs+","+dbname);
				} else {
					map.put(moduleClass, dbname);
				}
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
