/*
 * Holds mutable static settings: the receive service's listening port and a send address and port.
 */
package cn.com.quavovik.psbc.service.gssb;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GssbConfig {
	static final Log log = LogFactory.getLog(GssbConfig.class);

	public static int RECEIVE_PORT = 6109;
	
	public static String SEND_IP = "";
	
	public static int SEND_PORT = 9999;

}
