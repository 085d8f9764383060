/*
 * Parses a received IFS XML message into maps. getInstance reads the root element name and returns
 * a MonordMessageResolver for a Monord root, a ResordMessageResolver for a Resord root, or null
 * otherwise. Subclasses build their result in getXmlResultMap using put and getElementDateTime.
 */
package cn.com.quavovik.psbc.service.postalunion.handle;

import com.quavovik.xml.AbsXmlResolver;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.FileUtils;
import org.jdom2.Element;

public abstract class AbsReceiveMessageResolver extends AbsXmlResolver {

	static final Log logger = LogFactory.getLog(AbsReceiveMessageResolver.class);
	
	public AbsReceiveMessageResolver(String xml) {
		super(xml);
	}
	
	/**
	 * Joins the Y, M and D attributes with no separator, then adds a space and T when T exists. A
	 * missing Y, M or D becomes the text "null" through Java string concatenation, and a null
	 * element gives "", which put then drops.
	 */
	public String getElementDateTime(Element element){
		if(element==null){
			return "";
		}else{
			String year = element.getAttributeValue("Y");
			String month = element.getAttributeValue("M");
			String day = element.getAttributeValue("D");
			String time = element.getAttributeValue("T");
			if(time==null){
				return year + month + day;
			}else{
	            return year + month + day + " " + time;
			}
		}
	}
	
    /**
     * Stores only non-null, non-empty values, so an absent attribute leaves its key out of the map
     * instead of mapping it to null or "".
     */
    @Override
    public void put(final Map<String, String> map, final String key, final String value) {
        if ((value != null) && !"".equals(value)) map.put(key, value);
    }

	public abstract Map<String,Object> getXmlResultMap();
	
	/**
	 * 工厂获取实例
	 */
	public static AbsReceiveMessageResolver getInstance(String xml){
		// Parses the XML once just to read the root name, and the chosen subclass then parses it
		// again. Returns null when there is no root or the name is neither Monord nor Resord.
		AbsReceiveMessageResolver resovler = null;
		AbsXmlResolver absResovler = new AbsXmlResolver(xml);
		Element rootElement = absResovler.getRootElement();
		if(rootElement!=null){
			String rootElementName = rootElement.getName();
			if("Monord".equals(rootElementName)){
				resovler = new MonordMessageResolver(xml);
			}else if("Resord".equals(rootElementName)){
				resovler = new ResordMessageResolver(xml);
			}else{
				logger.debug("未知的IFS报文类型:"+rootElementName);
			}
		}
		return resovler;
	}
	
	
	
	public static void main(String[] args) {
		try {
			String content = FileUtils.readFileToString(new File("C:\\bb.xml"));
			AbsReceiveMessageResolver resolver = AbsReceiveMessageResolver.getInstance(content);
			Map<String,Object> map = resolver.getXmlResultMap();
			Map<String,String> commonMap = (Map<String,String>)map.get("IFSCommonMap");
			logger.debug(commonMap);
			List<Map<String,String>> orderList = (List<Map<String,String>>)map.get("IFSOrderList");
			for (Map<String,String> orderMap : orderList) {
				logger.debug(orderMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
