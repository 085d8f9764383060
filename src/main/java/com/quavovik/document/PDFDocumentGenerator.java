/*
 * Holds fixed sizes and positions for a logo, a signature and a watermark. When the class loads,
 * it reads Logo.properties from the context class loader into one shared static Properties object.
 */
package com.quavovik.document;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class PDFDocumentGenerator {
	static final Log log = LogFactory.getLog(PDFDocumentGenerator.class);
     
    //Logo Property
    private static float logoWidth = 333f;
    private static float logoHeight = 43f;
    private static float logoX = 58f;
    private static float logoY = 770f;
    
    //Sign Property
    private static float signWidth = 55f;
    private static float signHeight = 55f;
    private static float signX = 300f;
    private static float signY = 770f;
    
    //WaterMark Property
    private static float waterWidth = 520f;
    private static float waterHeight = 39f;
    private static float waterX = 80f;
    private static float waterY =  230f;
    
    /**
     * Stays empty when the resource is missing or cannot be read, because the static block logs or
     * prints the failure instead of throwing.
     */
    private static Properties properties = new Properties();
    
    static {
    	URL filrurl =  Thread.currentThread().getContextClassLoader().getResource("Logo.properties");
    	String file = null;
    	if (filrurl != null) {
    		// toFile returns null for a URL that is not a file URL, so a properties file packaged
    		// inside a jar is skipped.
    		File localFile = FileUtils.toFile(filrurl);
    		file = localFile != null ? localFile.getPath() : null;
    	}
    	
    	if (file != null) {
    		InputStream is = null;
    		try {
    			is = FileUtils.openInputStream(new File(file));
    			properties.load(is);
    			
            } catch(NullPointerException  e) {
    			log.error("配置文件不存在");
    		} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closes the stream even after a failed load; a null stream is ignored.
				IOUtils.closeQuietly(is);
			}
    	}
    }
    
	
}
