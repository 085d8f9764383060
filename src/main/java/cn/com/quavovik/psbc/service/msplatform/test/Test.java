/*
 * Builds a short-message request with a target number, a billing number and the message text,
 * sends it through MsSyncShortConnAPI.sendShortMessage, and logs the map that comes back.
 */
package cn.com.quavovik.psbc.service.msplatform.test;

import cn.com.quavovik.psbc.service.msplatform.MsSyncShortConnAPI;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Test {
	
	protected final static Log log = LogFactory.getLog(Test.class);
	
	public static void main(String[] arg){
		Map<String, Object> testmap =new HashMap<String, Object>();
		Map<String, Object> returnmap =new HashMap<String, Object>();
		//目标手机号
		testmap.put("strDesMsisdn", "13800000000");
		//计费手机号码
		testmap.put("strFeeMsisdn", "13800000000");
		//短信具体内容
		testmap.put("strContent", "API短连接测试发送短信息.......");
		try {
			// If the send throws, only the stack trace is printed and returnmap stays the empty
			// map created above, so the log line shows {}.
			returnmap = MsSyncShortConnAPI.sendShortMessage(testmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		log.info("返回的详细信息："+returnmap);
	}
}
