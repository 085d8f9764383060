/*
 * Validates CIPS XML messages against XSD schemas and provides string, Base64 and charset helpers
 * for handling those messages. validateCnt and validatePath parse text or a file into a dom4j
 * Document and pass it to validate, which builds a schema-aware SAX parser and gathers every
 * reported error. The other public validate overload instead parses a stream with a DOM builder
 * and reports through a separate handler. The static tables map message type identifiers to schema
 * base names and list the types for which notNeedSign returns true. dealJGitem splits multi-line
 * text into field arrays using the ENDS terminator and the SPLITREG separator.
 */
package com.quavovik.cips;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.SAXValidator;
import org.dom4j.util.XMLErrorHandler;
import org.xml.sax.SAXException;

public class CipsUtil{

	/**
	 * JAXP property names. The schema language must be set before a schema source can be accepted,
	 * which is why both parser builders set SCHEMA_LANG_PROP first.
	 */
	private static final String SCHEMA_LANG_PROP = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    private static final String XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
    private static final String SCHEMA_SOURCE_PROP = "http://java.sun.com/xml/jaxp/properties/schemaSource";
    static final Log log = LogFactory.getLog(CipsUtil.class);
    /**
     * Schema directory used only by validateCnt, which appends a platform separator, the mapped
     * schema name and ".xsd".
     */
    public static final String
                          XSDLOCATION="/app/weblogic/resource/eIBS.ear/eIBS.war/cipsmsg/scheme";
	public static final String
	                                 xsd111= "pacs.008.001.04",
	                                 xsd112= "pacs.009.001.04",
	                                 xsd601= "pacs.002.001.05",
	                                 xsd301= "camt.035.001.03",
	                                 xsd302= "camt.036.001.03",
	                                 xsd303= "camt.008.001.05",
	                                 xsd304= "pacs.002.001.05",
	                                 xsd307= "cips.307.001.01",
	                                 xsd308= "cips.308.001.01",
	                                 xsd309= "cips.309.001.01",
	                                 xsd611= "camt.086.001.01",
	                                 xsd900= "camt.025.001.03",
	                                 xsd912= "cips.912.001.01",
	                                 xsd305= "camt.005.001.05",
	                                 xsd306= "camt.006.001.05",
	                                 xsd353= "camt.007.001.05",
	                                 xsd356= "camt.003.001.05",
	                                 xsd357= "camt.004.001.05",
	                                 xsd350= "camt.051.001.03",
	                                 xsd352= "cips.352.001.01",
	                                 xsd354= "camt.011.001.05",
	                                 xsd355= "camt.010.001.05",
	                                 xsd358= "camt.004.001.05",
	                                 xsd701= "camt.052.001.04",
	                                 xsd710= "camt.060.001.03",
	                                 xsd711= "camt.052.001.04",
	                                 xsd712= "camt.060.001.03",
	                                 xsd713= "camt.052.001.04",
	                                 xsd714= "camt.033.001.04",
	                                 xsd715= "camt.034.001.04",
	                                 xsd801= "cips.801.001.01",
	                                 xsd805= "cips.805.001.01",
	                                 xsd806= "cips.806.001.01",
	                                 xsd807= "cips.807.001.01",
	                                 xsd902= "cips.902.001.01",
	                                 xsd904= "cips.904.001.01",
	                                 xsd803= "cips.803.001.01",
	                                 xsd901= "cips.901.001.01",
	                                 xsd903= "cips.903.001.01",
	                                 xsd906= "cips.906.001.01",
	                                 xsd914= "cips.914.001.01",
	                                 xsd990= "ccms.990.002.01",
	                                 xsd991= "ccms.991.002.01",
	                                 xsd992= "ccms.992.002.01";
	public static final int XSDSIZE= 45;
	/**
	 * Maps a message type identifier to a schema file base name. Several types share one schema:
	 * for example, cips.601.001.01 and cips.304.001.01 both resolve to pacs.002.001.05. A key that
	 * is not listed makes get return null.
	 */
	final public static Map<String,String> typeXsd = new HashMap<String,String>();
	static{
			typeXsd.put("cips.111.001.01",xsd111);
			typeXsd.put("cips.112.001.01",xsd112);
			typeXsd.put("cips.601.001.01",xsd601);
			typeXsd.put("cips.301.001.01",xsd301);
			typeXsd.put("cips.302.001.01",xsd302);
			typeXsd.put("cips.303.001.01",xsd303);
			typeXsd.put("cips.304.001.01",xsd304);
			typeXsd.put("cips.307.001.01",xsd307);
			typeXsd.put("cips.308.001.01",xsd308);
			typeXsd.put("cips.309.001.01",xsd309);
			typeXsd.put("cips.611.001.01",xsd611);
			typeXsd.put("cips.900.001.01",xsd900);
			typeXsd.put("cips.912.001.01",xsd912);
			typeXsd.put("cips.305.001.01",xsd305);
			typeXsd.put("cips.306.001.01",xsd306);
			typeXsd.put("cips.353.001.01",xsd353);
			typeXsd.put("cips.356.001.01",xsd356);
			typeXsd.put("cips.357.001.01",xsd357);
			typeXsd.put("cips.350.001.01",xsd350);
			typeXsd.put("cips.352.001.01",xsd352);
			typeXsd.put("cips.354.001.01",xsd354);
			typeXsd.put("cips.355.001.01",xsd355);
			typeXsd.put("cips.358.001.01",xsd358);
			typeXsd.put("cips.701.001.01",xsd701);
			typeXsd.put("cips.710.001.01",xsd710);
			typeXsd.put("cips.711.001.01",xsd711);
			typeXsd.put("cips.712.001.01",xsd712);
			typeXsd.put("cips.713.001.01",xsd713);
			typeXsd.put("cips.714.001.01",xsd714);
			typeXsd.put("cips.715.001.01",xsd715);
			typeXsd.put("cips.801.001.01",xsd801);
			typeXsd.put("cips.805.001.01",xsd805);
			typeXsd.put("cips.806.001.01",xsd806);
			typeXsd.put("cips.807.001.01",xsd807);
			typeXsd.put("cips.902.001.01",xsd902);
			typeXsd.put("cips.904.001.01",xsd904);
			typeXsd.put("cips.803.001.01",xsd803);
			typeXsd.put("cips.901.001.01",xsd901);
			typeXsd.put("cips.903.001.01",xsd903);
			typeXsd.put("cips.906.001.01",xsd906);
			typeXsd.put("cips.914.001.01",xsd914);
			typeXsd.put("ccms.990.002.01",xsd990);
			typeXsd.put("ccms.991.002.01",xsd991);
			typeXsd.put("ccms.992.002.01",xsd992);
		}//end static
	/**
	 * Holds the same type identifiers that key typeXsd. notNeedSign answers by membership in this
	 * list, and each lookup is a linear scan of the ArrayList.
	 */
	public static final List<String> notSIGN = new ArrayList<String>();
	static{
		notSIGN.add("cips.111.001.01");
		notSIGN.add("cips.112.001.01");
		notSIGN.add("cips.601.001.01");
		notSIGN.add("cips.301.001.01");
		notSIGN.add("cips.302.001.01");
		notSIGN.add("cips.303.001.01");
		notSIGN.add("cips.304.001.01");
		notSIGN.add("cips.307.001.01");
		notSIGN.add("cips.308.001.01");
		notSIGN.add("cips.309.001.01");
		notSIGN.add("cips.611.001.01");
		notSIGN.add("cips.900.001.01");
		notSIGN.add("cips.912.001.01");
		notSIGN.add("cips.305.001.01");
		notSIGN.add("cips.306.001.01");
		notSIGN.add("cips.353.001.01");
		notSIGN.add("cips.356.001.01");
		notSIGN.add("cips.357.001.01");
		notSIGN.add("cips.350.001.01");
		notSIGN.add("cips.352.001.01");
		notSIGN.add("cips.354.001.01");
		notSIGN.add("cips.355.001.01");
		notSIGN.add("cips.358.001.01");
		notSIGN.add("cips.701.001.01");
		notSIGN.add("cips.710.001.01");
		notSIGN.add("cips.711.001.01");
		notSIGN.add("cips.712.001.01");
		notSIGN.add("cips.713.001.01");
		notSIGN.add("cips.714.001.01");
		notSIGN.add("cips.715.001.01");
		notSIGN.add("cips.801.001.01");
		notSIGN.add("cips.805.001.01");
		notSIGN.add("cips.806.001.01");
		notSIGN.add("cips.807.001.01");
		notSIGN.add("cips.902.001.01");
		notSIGN.add("cips.904.001.01");
		notSIGN.add("cips.803.001.01");
		notSIGN.add("cips.901.001.01");
		notSIGN.add("cips.903.001.01");
		notSIGN.add("cips.906.001.01");
		notSIGN.add("cips.914.001.01");
		notSIGN.add("ccms.990.002.01");
		notSIGN.add("ccms.991.002.01");
		notSIGN.add("ccms.992.002.01");
	}//end static
	public static final String  ENCODING = "UTF-8";
	/**
	 * ENDS is matched literally as a line terminator. SPLITREG is a regex for the literal "|+|",
	 * with both pipes and the plus escaped because they are regex metacharacters.
	 */
	public static final String  ENDS="|-|";
	public static final String  SPLITREG="\\|\\+\\|";
	
	public static void main(String args[]) throws DocumentException, ParserConfigurationException, SAXException, IOException{
		String schema ="D:/cipsmsg/pacs.008.001.04.xsd";
		String xmlDoc="D:/cipsmsg/cips.OUTPUT.pack";
		Reader rd= new BufferedReader(new FileReader("D:\\cips.uft8.txt"));
		// Every read call fills the buffer starting from index 0.
		char[] bf =new char[655536];
		try{
			while(rd.read(bf)!=-1);
		}finally{
			rd.close();
		}
		// The whole buffer becomes the string, including any unfilled zero characters, so the
		// sizes printed below count them too.
		String test = String.valueOf(bf);
		System.out.println("UFT-8:"+test);
		// Encodes the same text in GB18030 and in UTF-8 so that the two byte lengths can be
		// compared.
		byte barr[]=test.getBytes("GB18030");
		byte barru[]=test.getBytes("utf-8");
		System.out.println("GB18030 size :"+barr.length);
		System.out.println("utf size :"+barru.length);
		String t=new String(barr,"GB18030");
		
	}
	public static boolean validateCnt(String xmlstr,String scheme) throws DocumentException, ParserConfigurationException, SAXException, MalformedURLException{
		Document doc = null;
		SAXReader reader = new SAXReader();
		// Rejects any input that declares a DOCTYPE, so such text fails in read before schema
		// validation starts.
		reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		doc = reader.read(new StringReader(xmlstr));
		// Example: scheme "cips.111.001.01" with separator "/" gives XSDLOCATION +
		// "/pacs.008.001.04.xsd".
		String xsdPath=XSDLOCATION+System.getProperty("file.separator","/")+typeXsd.get(scheme)+".xsd";
		return validate(doc,xsdPath);
	}
	/**
	 * xmlstr is a file system path, not XML content. It is turned into a file URL and read from
	 * disk.
	 */
	public static boolean validatePath(String xmlstr,String xsdPath) throws DocumentException, ParserConfigurationException, SAXException, MalformedURLException{
		SAXReader rd = new SAXReader();
		// Turns off external general and parameter entities and external DTD loading, so parsing
		// does not fetch outside resources.
		rd.setFeature("http://xml.org/sax/features/external-general-entities", false);
		rd.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		rd.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = rd.read(new File(xmlstr).toURI().toURL());
		return validate(doc,xsdPath);
	}
	public static boolean validate(Document doc,String xsdPath) throws ParserConfigurationException, SAXException{
		
			  // A new parser is built on every call, so no parser state is shared between
			  // validations.
			  SAXParser parser=getSAXParser(xsdPath);
			  return validate(doc,parser);
	}

	private static boolean validate(Document doc,SAXParser parser) throws ParserConfigurationException, SAXException{
		String strErrors="";
		// XMLErrorHandler records each warning, error and fatal error as a child element of its
		// errors element. The document is valid only when that element has no content.
		XMLErrorHandler handler= new XMLErrorHandler();
		// SAXValidator replays the already parsed dom4j tree as SAX events into the
		// schema-validating reader, so the document is not parsed again.
		SAXValidator validator =new SAXValidator(parser.getXMLReader());
		validator.setErrorHandler(handler);
		validator.validate(doc);
		if(!handler.getErrors().hasContent()){
			return true;
		}else{
			Element errorsNode = (Element)handler.getErrors();
			List<Element> errorNodes = errorsNode.elements();

			StringBuffer errorBuffer = new StringBuffer();
			String lineSep = System.getProperty("line.separator");
			errorBuffer.append("xml validate error."+lineSep);
			int errorSize = errorNodes.size();
			for (int i = 0; i < errorSize; i++)
			{
				Element errorNode = (Element)errorNodes.get(i);
				String column = errorNode.attributeValue("column");
				String line = errorNode.attributeValue("line");
				String systemID = errorNode.attributeValue("systemID");
				String errorText = errorNode.getText();
				// Each entry shows the system ID, line and column attributes followed by the
				// message on a new line. Any attribute that was not recorded shows as "null".
				errorBuffer.append("Error: [" + systemID + "](line:" + line + ",column:" + column + ") : "+ lineSep + errorText);

				// A separator goes between entries but not after the last one.
				if (!(i == (errorSize - 1))) {
					errorBuffer.append(lineSep);
				}
			}
			strErrors = errorBuffer.toString();
			// The error text is only logged at info level. Callers receive just false.
			log.info("#####  validate Error"+ strErrors);
			return false;
		}
	}

	private static SAXParser getSAXParser(String xsdPath)throws ParserConfigurationException, SAXException{
		SAXParser parser=getSAXParser();
        // The xsd path is handed to the parser as the schema source, which overrides any schema
        // location hints inside the document.
        parser.setProperty(SCHEMA_SOURCE_PROP, xsdPath);
        return parser;
	}

	private static SAXParser getSAXParser() throws ParserConfigurationException, SAXException{
		SAXParserFactory factory = SAXParserFactory.newInstance();
        // DTD validation must be switched on together with the schema language property below.
        // Otherwise the JAXP parser does not apply XSD validation.
        factory.setValidating(true);
        factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();
        parser.setProperty(SCHEMA_LANG_PROP, XML_SCHEMA);
        return parser;

	}

	/**
	 * scheme is used directly as the schema source (a path or URI); it is not looked up in
	 * typeXsd. The result comes only from handler.isValid().
	 */
	public static boolean validate(String scheme, InputStream xmlmsg){
		DocumentBuilder builder = createDocumentBuilder(scheme);
		ValidationHandler handler = new ValidationHandler();

		

		builder.setErrorHandler(handler);
		try{
			builder.parse(xmlmsg);
		}catch(SAXException se){
			se.printStackTrace();
			log.debug("Validation Error: " + se.getMessage());
		}catch(IOException ioe){
         ioe.printStackTrace();
		}
		return handler.isValid();
	}

	private static DocumentBuilder createDocumentBuilder(String schema) {
        DocumentBuilderFactory dbf =
            DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setValidating(true);

        // As with the SAX parser, the language attribute is set before the source attribute, and
        // both require setValidating(true).
        dbf.setAttribute(SCHEMA_LANG_PROP, XML_SCHEMA);
        dbf.setAttribute(SCHEMA_SOURCE_PROP, schema);

        DocumentBuilder builder = null;
            try{
              // If the factory rejects this feature, or builder creation fails, the exception is
              // printed and the method returns null.
              dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
              builder = dbf.newDocumentBuilder();
            }catch(ParserConfigurationException e){
                e.printStackTrace();
            }
        return builder;
    }
	
	/**
	 * Returns null for a null string, when begin is at or past the length, or when begin exceeds
	 * end. Example: ("abcdef",2,4) gives "cd" and ("abc",3,5) gives null. An end past the length
	 * still throws StringIndexOutOfBoundsException from substring.
	 */
	public static String getSubStr(String str,int begin,int end){
		if (str ==null) {
                    return null;
                }

        if ( str.length() <= begin ) {
                    return null;
                }
        if(begin>end) return null;
        return str.substring(begin,end);
		
	}
	
	/**
	 * Example: ("abcdef",4) gives "ef", while begin equal to the length gives null rather than "".
	 * A negative begin passes the checks and substring throws.
	 */
	public static String getSubStr(String str,int begin){
		if (str ==null) {
			return null;
		}

		if ( str.length() <= begin ) {
			return null;
		}
		return str.substring(begin);
		
	}

	/**
	 * regex is a regular expression, and trailing empty fields are dropped. Example: ("a|+|b|+|",
	 * SPLITREG) gives ["a","b"].
	 */
	public static String[] split(String s,String regex){
		return s.split(regex);
	}
	public static String encode(String data) throws UnsupportedEncodingException{
		// Produces a single unbroken line of Base64, unlike encodeSafe.
		byte[] b = Base64.encodeBase64((data).getBytes(ENCODING));
		return  new String(b,ENCODING);
		
	}
	 // Base64编码，按76字符分行
    public static String encodeSafe(String data) throws UnsupportedEncodingException {
        byte[] b = Base64.encodeBase64((data).getBytes(ENCODING),true);
        return new String(b, ENCODING);
    }
	
	public static String decode(String data) throws UnsupportedEncodingException{
		// Decodes the Base64 text to bytes and reads those bytes back as UTF-8 text. decodeBase64
		// below returns the raw bytes instead.
		byte[] b = Base64.decodeBase64((data).getBytes(ENCODING));
		return new String(b,ENCODING);
	}

	
	public static byte[] decodeBase64(String data) throws UnsupportedEncodingException{
		byte[] b =Base64.decodeBase64((data).getBytes(ENCODING));	
		return b;
	}
	public static String bytesToString(byte[] bytes,String encoding) throws UnsupportedEncodingException{
								
		return new String(bytes,encoding);
	}
	
	public static byte[] strToBytes(String str,String encoding) throws UnsupportedEncodingException
	{
		// A null string yields null, while bytesToString has no such check.
		if(str==null){
			return null;
		}
		return str.getBytes(encoding);				
	}
	
	public static boolean notNeedSign(String tp)
	{
		
		// A null or empty type is rejected with IllegalArgumentException instead of being looked
		// up.
		if(tp==null){throw new IllegalArgumentException("报文参数错误");}
		if("".equals(tp)){throw new IllegalArgumentException("报文参数错误");}			
		return notSIGN.contains(tp);		
	}
	public static boolean startWith(String src,String sub){
		if(src==null||sub==null){
			throw new IllegalArgumentException("报文参数错误");
		}
		// An empty prefix throws here, even though String.startsWith would return true for it.
		if("".equals(src)||"".equals(sub)){
			throw new IllegalArgumentException("报文参数错误");
		}
		return src.startsWith(sub);
	}

	/**
	 * Encodes src in the given charset and decodes it with the same charset. Characters the
	 * charset cannot represent come back as its replacement character, and other text returns
	 * unchanged. An unknown charset name throws UnsupportedEncodingException.
	 */
	public static String codeTransfer(String src, String dencode) throws IOException {
		if(src==null||dencode==null){
			throw new IllegalArgumentException("报文参数错误");
		}
		
		if("".equals(src)||"".equals(dencode)){
			throw new IllegalArgumentException("报文参数错误");
		}
		//按指定编码转为字节后再还原为字符串
		return new String(src.getBytes(dencode),dencode);
			
	}
	
	/**
	 * 将 111 01000001|+|RemitNo
	 *        01000010|+|RemitNo2
	 * 转化成数组
	 */
	public static List<String[]> dealJGitem(String src, String dencode) throws IOException {
		// Only the content as a whole is trimmed. Lines inside it keep their own surrounding
		// spaces.
		if(src==null){
			throw new IllegalArgumentException("待解析内容为null");
		}
		src=src.trim();
		if("".equals(src)){
			throw new IllegalArgumentException("待解析内容为空");
		}
		// The text is wrapped as bytes in the given charset and read back line by line. readLine
		// accepts \n, \r or \r\n as a line end.
		BufferedReader br =new BufferedReader(new InputStreamReader(new ByteArrayInputStream(src.getBytes(dencode)),dencode));
		String line="";
		String[] field;
		List<String[]> itemList=new ArrayList<String[]>();
		int end=0;
		while((line=br.readLine())!=null){
			// Everything from the first "|-|" onwards is dropped. Example:
			// "01000001|+|RemitNo|-|x" becomes "01000001|+|RemitNo" and then splits into
			// ["01000001","RemitNo"].
			end=line.indexOf(ENDS);
			if(end>=0){
				line=line.substring(0, end);
			}
			// A blank line inside the content still adds an entry, the single-element array [""].
			field=line.split(SPLITREG);
			itemList.add(field);
		}
		return itemList;
	}

	
}
