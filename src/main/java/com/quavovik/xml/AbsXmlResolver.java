/*
 * Holds one JDOM2 document parsed from a string and its root element; another method parses a
 * string only to test whether it is well-formed XML. Every parser comes from createBuilder, which
 * switches off external general and parameter entities and external DTD loading. XML_ENCODING is
 * public, static and mutable, so it is shared by every instance. The two-argument loadXml changes
 * it for all later calls, while the two-argument isXml leaves it alone. A failed load is logged
 * and returns false, and the document and root fields keep their earlier values.
 */
package com.quavovik.xml;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * XML数据包资源
 * 
 */
public class AbsXmlResolver {
    static final Log LOG = LogFactory.getLog(AbsXmlResolver.class);
    public static String XML_ENCODING = "GBK";
    /**
     * Jdom2 Document 实例
     */
    protected Document xmlInstance = null;
    /**
     * 根节点
     */
    protected Element rootElement = null;

    /**
     * 空构造，不装载任何XML
     */
    public AbsXmlResolver() {
    }

    /**
     * 用字符串解析Document
     * 
     * @param xml
     */
    public AbsXmlResolver(String xml) {
	loadXml(xml);
    }

    /**
     * 
     * @param xml
     * @param encoding
     */
    public AbsXmlResolver(String xml, String encoding) {
	loadXml(xml, encoding);
    }

    /**
     * 创建不加载外部实体的解析器
     */
    private static SAXBuilder createBuilder() {
	SAXBuilder builder = new SAXBuilder();
	builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
	builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	return builder;
    }

    /**
     * 装载xml字符串
     * 
     * @param xml
     * @return 是否装载成功
     */
    public boolean loadXml(String xml) {
	SAXBuilder builder = createBuilder();
	try {
		// The string is turned into bytes with the shared XML_ENCODING before parsing.
		xmlInstance = builder.build(new ByteArrayInputStream( xml.getBytes(XML_ENCODING)));
	    rootElement = xmlInstance.getRootElement();
	    return true;
	} catch (Exception e) {
		LOG.error(e);
	} 
	return false;
    }

    public boolean loadXml(String xml, String encoding) {
	// This assignment changes the encoding used by every instance, not only this call.
	XML_ENCODING = encoding;
	return loadXml(xml);
    }

    /**
     * 判断输入的字符串是否为合法的XML
     * 
     * @param xml
     *            输入字符串
     * @return 合法性
     */
    public boolean isXml(String xml) {
	SAXBuilder builder = createBuilder();
	try {
		builder.build(new ByteArrayInputStream( xml.getBytes(XML_ENCODING)));
		return true;
	} catch (Exception e) {
		// Parse failures are logged only at debug level, so they are silent at normal log levels.
		LOG.debug("输入字符串["+xml+"]不是XML格式");
	    return false;
	}
    }

    /**
     * 判断X输入的字符串是否为合法的XML
     * 
     * @param xml
     *            输入字符串
     * @return 合法性
     */
    public boolean isXml(String xml, String encoding) {
	SAXBuilder builder = createBuilder();
	try {
		builder.build(new ByteArrayInputStream(xml.getBytes(encoding)));
		return true;
	} catch (Exception e) {
		LOG.debug("输入字符集["+encoding+"]字符串["+xml+"]不是XML格式");
	    return false;
	}
    }

    /**
     * 获取XML根节点
     * 
     * @return
     */
    public Element getRootElement() {
	return rootElement;
    }

    public void put(Map<String, String> map, String key, String value) {
	// Null and empty values are skipped, so the map never gets blank entries and an existing entry
	// is left as it was.
	if (value == null || "".equals(value))
	    return;
	else
	    map.put(key, value);
    }
    
    
  
}
