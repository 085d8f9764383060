/*
 * Wraps one parsed dom4j document, read from a file or from a message string, and offers lookups
 * and edits keyed by element name. Lookups walk fixed shapes: direct children of the root,
 * children of a DATAHEAD or DATABODY element, or children of any root child named pub. Edits
 * change the in-memory tree. Only setDataByAgrument writes it back, to the file given at
 * construction, while callers that reply over a socket take the edited tree through getDoc.
 */
package cn.com.quavovik.psbc.service.branch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.sql.rowset.spi.XmlReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class XmlReadAndWrite {
	
	static final Log log = LogFactory.getLog(XmlReader.class);

	/**
	 * Set only by the File constructor; setDataByAgrument writes to it.
	 */
	private File file;
	
	private Document doc;
	public Document getDoc() {
		return doc;
	}

	public void setDoc(Document doc) {
		this.doc = doc;
	}

	// SAXReader with external entities and external DTD loading disabled
	private static SAXReader createSafeReader() throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// Wrapping the SAX error keeps DocumentException as the single checked failure both
			// constructors declare.
			throw new DocumentException("XML parser setup failed", e);
		}
		return reader;
	}

	public XmlReadAndWrite(File file) throws DocumentException {
		this.file = file;
		SAXReader sax = createSafeReader();// 创建一个SAXReader对象
		this.doc = sax.read(file);
		System.out.println(doc.asXML());
	}

	/**
	 * Parse errors are logged and then rethrown as DocumentException.
	 */
	public XmlReadAndWrite(String str) throws DocumentException {
		try {
			this.doc = createSafeReader().read(new StringReader(str));

		} catch (DocumentException e) {
			log.error("socket XML error:", e);
			throw e;
		}
	}

	/**
	 * Updates the first direct root child with the given name, then rewrites the whole document to
	 * the file even when nothing matched. Returns true only when a child was found and the write
	 * succeeded; a write failure returns false after the in-memory text has already changed.
	 */
	public boolean setDataByAgrument(String agrument, String value) {
		boolean success = false;
		Element root = doc.getRootElement();
		for (Iterator<?> iterator = root.elementIterator(); iterator.hasNext();) {
			Element element = (Element) iterator.next();
			if (element.getName().equals(agrument)) {
				element.setText(value);
				success = true;
				break;
			}
		}
		try {
			XMLWriter writer = new XMLWriter(new FileWriter(file));
			writer.write(doc);
			writer.close();
			return success;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Searches only the direct children of DATAHEAD and stops at the first one named argument. A
	 * leaf returns its own text, while an element with children is resolved by getResultValue. For
	 * example, EXT_PARAMETERS whose children carry NAME="CLEARDATE" yields that child's trimmed
	 * text. Returns null when nothing matches; DATAHEAD must exist.
	 */
	public String getHeadDataByAgrument(String argument, String attri,
			String para) {
		String result = null;
		Element root = doc.getRootElement();
		Element d = root.element("DATAHEAD");
		Iterator<?> iteratord = d.elementIterator();
		log.info("helo " + para);
		while (iteratord.hasNext()) {
			log.info("here");
			Element element = (Element) iteratord.next();
			String elenam = element.getName();
			log.info("emlemt " + element.getName());
			Iterator<?> subiterator = element.elementIterator();
			if (elenam.equals(argument)) {
				if (!subiterator.hasNext()) {
					log.info("emlemt has no next: " + element.getName());
					result = element.getText();
					log.info("result:" + result);
				} else {
					result = getResultValue(element, attri, para);
				}
				break;
			}
		}
		return result;
	}

	/**
	 * Turns each DATABODY child's text into rows: the text is trimmed and read line by line, blank
	 * lines are skipped, every |-| marker is removed and the rest is split on |+|. For example,
	 * the line A|+|B|+|C|-| becomes the row {A, B, C}.
	 */
	public List<String[]> getBodyDataByAgrument() throws IOException {
		List<String[]> list = new ArrayList<String[]>();
		Element root = doc.getRootElement();
		Element d = root.element("DATABODY");
		for (Iterator<?> iteratord = d.elementIterator(); iteratord.hasNext();) {
			Element element = (Element) iteratord.next();
			String str = element.getText().trim();
			StringReader sr = new StringReader(str);
			BufferedReader bread = new BufferedReader(sr);
			String body = null;
			while ((body = bread.readLine()) != null) {
				if(!"".equals(body)){
					body = body.replace("|-|", "").trim();
					String[] temp = body.split("\\|\\+\\|");
					list.add(temp);
				}
			}			
		}
		return list;
	}

	/**
	 * Returns the trimmed text of the first child whose attribute attri, trimmed, equals para, or
	 * null if none does; each child checked up to the match must carry attri, since its value is
	 * trimmed with no null test.
	 */
	public String getResultValue(Element element, String attri, String para) {
		String result = null;
		for (Iterator<?> iteratordd = element.elementIterator(); iteratordd
				.hasNext();) {
			Element ee = (Element) iteratordd.next();
			log.info("element ee:" + ee.getName());
			String temp = ee.attributeValue(attri).trim();
			if (temp.equals(para)) {
				result = ee.getTextTrim();
				break;
			}
		}
		return result;
	}
	
	

	/**
	 * Looks in every root child named pub and does not stop at a match, so with repeated names the
	 * last one wins; returns null when nothing matches.
	 */
	public String getXmlNoticeByNode(String parameter) {
		String str = null;
		Element root = doc.getRootElement();
		for (Iterator<?> iteratordd = root.elementIterator(); iteratordd
				.hasNext();) {
			Element ee = (Element) iteratordd.next();
			log.info("ee name:" + ee.getName());
			if (ee.getName().equals("pub")) {
				for (Iterator<?> subiterator = ee.elementIterator(); subiterator
						.hasNext();) {
					Element subee = (Element) subiterator.next();
					log.info("subee name:" + subee.getName());
					if (subee.getName().equals(parameter)) {
						str = subee.getText();
					}
				}
			}
		}
		return str;
	}

	/**
	 * Sets the text of the first pub child named agrument, or appends a new child with that name
	 * and value when none exists. An append is detected when the loop counter ends equal to the
	 * element-child count, which happens only when no break occurred: three children and no match
	 * give i = cnt = 3. Returns true only for an update, so an append reports false.
	 */
	public boolean setXmlNoticeByNode(String agrument, String value) {
		boolean success = false;
		Element root = doc.getRootElement();
		for (Iterator<?> iterator = root.elementIterator(); iterator.hasNext();) {
			Element element = (Element) iterator.next();
			if (element.getName().equals("pub")) {
				int cnt = 0;
				for (int i = 0; i < element.nodeCount(); i++) {
					Node node = element.node(i);
					if (node instanceof Element) {
						cnt++;
					}
				}
				System.out.println("cnt=" + cnt);
				int i = 0;
				for (Iterator<?> subIt = element.elementIterator(); subIt
						.hasNext();) {
					Element subelement = (Element) subIt.next();
					if (subelement.getName().equals(agrument)) {
						subelement.setText(value);
						success = true;
						break;
					}
					i++;
				}
				System.out.println("i=" + i);
				if (cnt == i) {
					Element addnode = element.addElement(agrument);
					addnode.setText(value);
				}
			}
		}
		return success;
	}

	/**
	 * Loads a notice file from a local path and prints two pub lookups; a name absent from pub
	 * prints null.
	 */
	public static void main(String[] args) throws Exception {
		XmlReadAndWrite xr = new XmlReadAndWrite(new File("D:/notice.xml"));
		System.out.println(xr.getXmlNoticeByNode("FILE_NAME"));
		System.out.println("sfa=" + xr.getXmlNoticeByNode("Tests"));
	}

}
