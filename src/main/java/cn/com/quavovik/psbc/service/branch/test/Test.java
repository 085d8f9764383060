/*
 * Calls a Jolt remote service once over a GBK-encoded session with PCODE and SEQNO set, splits the
 * output message text, prints the pieces as a map and one by one, then ends the session.
 */
package cn.com.quavovik.psbc.service.branch.test;

import bea.jolt.JoltMessage;
import bea.jolt.JoltRemoteService;
import bea.jolt.JoltSession;
import bea.jolt.JoltSessionAttributes;

import java.util.HashMap;
import java.util.Map;

public class Test {

	public static void main(String[] args) {
		
		JoltRemoteService toupper = null;
		JoltSessionAttributes sattr = null;
		System.setProperty("bea.jolt.encoding", "GBK");
		sattr = new JoltSessionAttributes();
		sattr.setString("APPADDRESS", "//203.0.113.10:8895");
		sattr.setInt("IDLETIMEOUT", 3000); // 在3000接收中内没有通讯则断开连接,这个值应该大于超时时间.
		JoltSession session = new JoltSession(sattr, null, null, null, null);
		toupper = new JoltRemoteService("99700060000", session);
		
		toupper.setStringItem("PCODE", 0, "611010");
		toupper.setStringItem("SEQNO", 0, "612040");
		toupper.call(null);
		
		toupper.getDefinition();
		
		JoltMessage jm = toupper.getOutputs();
		
		String[] strPar = jm.toString().split("\":");
		
		System.out.println("af="+responseInfoMap(strPar));
		
		
		for (int i = 0; i < strPar.length; i++) {
			System.out.println("item:" + strPar[i] + ".......");
			if(strPar[i].startsWith("RESPCODE[0]S=\"")){
				// Splitting on the double quote keeps the text after the first quote, so
				// RESPCODE[0]S="00000000 yields 00000000.
				String s1 =strPar[i].split("\"")[1];
				boolean eq="00000000".equals(s1);
			}
		}
		session.endSession();
	}
	
/**
 * Each piece is split on the literal [0]S=" into a trimmed key and value. A later duplicate key
 * overwrites the earlier one, and a piece without the marker throws
 * ArrayIndexOutOfBoundsException.
 */
public static Map<String, Object> responseInfoMap(String[] strPar)
{
	Map<String, Object> returnmap=new HashMap<String, Object>(); 
	for (int i = 0; i < strPar.length; i++) {
		String[] s = strPar[i].split("\\[0]S=\"");
		returnmap.put(s[0].trim(), s[1].trim());
    }
	return returnmap;
}

}
