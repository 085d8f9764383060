/*
 * Resolves every external entity, such as a DTD, to empty input, so the parser never fetches the
 * file the document refers to.
 */
package com.quavovik.xml;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * 解析XML时不读取DTD等外部实体，一律返回空内容
 */
public class IgnoreDTDEntityResolver implements EntityResolver {

	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}
}
