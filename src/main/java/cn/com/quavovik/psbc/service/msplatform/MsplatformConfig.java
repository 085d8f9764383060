/*
 * Builds the login information for the short-connection SMS API: "MONITOR" selects that
 * department's client id and password, any other type the default pair, and the local IP, server
 * IP and server port are the same for both.
 */
package cn.com.quavovik.psbc.service.msplatform;

import cn.com.quavovik.psbc.util.ConstUtil;

import com.boco.vas.msplatform.api.partner.CMSShortAPILoginInformation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 创建连接对象配置参数
 */
public class MsplatformConfig {
	protected final static Log log = LogFactory.getLog(MsplatformConfig.class);

	/**
	 * 构建连接对象参数
	 * 
	 * @param typ
	 * @return
	 */
	public static CMSShortAPILoginInformation synShortConnPara(String typ) {
		// 建立登录凭证对象，并填入程序参数
		CMSShortAPILoginInformation objStartParameter = new CMSShortAPILoginInformation();
		// 设置客户编号和密码
		if ("MONITOR".equals(typ)) {
			// Integer.valueOf throws NumberFormatException if the configured client id is not a
			// decimal integer.
			objStartParameter.setIClientId(Integer.valueOf(ConstUtil.JK_CLIENT_ID));
			objStartParameter.setStrPassword(ConstUtil.JK_PASSWORD);
		} else {
			objStartParameter.setIClientId(Integer.valueOf(ConstUtil.CLIENT_ID));
			objStartParameter.setStrPassword(ConstUtil.PASSWORD);
		}
		objStartParameter.setStrLocalIP(ConstUtil.LOCAL_IP);
		// The server port is parsed the same way, so a non-numeric constant fails here rather than
		// at connect time.
		objStartParameter.setIServerPort(Integer.valueOf(ConstUtil.SERVER_PORT));
		objStartParameter.setStrServerIP(ConstUtil.SERVER_IP);
		return objStartParameter;

	}
}
