/*
 * Wraps the Jolt client steps: open a session, bind a named service to it, call the service and
 * split its output text, then end the session. Callers use them in that order, as JoltClientUtil
 * does. Each method logs its exceptions and returns null or nothing instead of throwing.
 */
package cn.com.quavovik.psbc.service.jolt;

import bea.jolt.JoltMessage;
import bea.jolt.JoltRemoteService;
import bea.jolt.JoltSession;
import bea.jolt.JoltSessionAttributes;

import cn.com.quavovik.psbc.util.ConstUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JoltToupper {
	protected static final Log log = LogFactory.getLog(JoltToupper.class);
	/**
	 * Each getToupper call overwrites this; on failure it is set to null and null is returned.
	 */
	private JoltRemoteService toupper = null; 
	
	public JoltSession getJoltRemoteService() {
		JoltSessionAttributes sattr = null;
		JoltSession session = null;
		try 
        { 
            //设置Jolt编码
            System.setProperty("bea.jolt.encoding", "GBK");
            String ipStr = "//"+ConstUtil.CHANNELIP+":"+ConstUtil.CHANNELPORT;
            log.info("channel session ip:"+ipStr);
            sattr = new  JoltSessionAttributes(); 
            sattr.setString("APPADDRESS", ipStr);  
            // A non-numeric timeout makes parseInt throw; like any failure here, it is logged and
            // the method returns null.
            sattr.setInt("IDLETIMEOUT", Integer.parseInt(ConstUtil.CHANNETIMEOUT.trim()));  
            session = new JoltSession(sattr, null, null, null, null); 
            
        }  
        catch (Exception e) 
        {  
            log.info("channel session error:",e);
        }  
		return session;
	}
	
	public JoltRemoteService getToupper(String sysCode,JoltSession session){

		try{
			toupper = new JoltRemoteService(sysCode, session);
		}catch(Exception e){
			toupper = null;
			log.info("channel JoltRemoteService error:",e);
		}
		return toupper;
	}
	
	public String[] callToupper(JoltRemoteService toupper){
		log.info("jolt call Toupper...");
		String[] strPar = null;
		try {
			// 调用此服务
			toupper.call(null); 
			// 获取此服务实例的接口
			toupper.getDefinition(); 
			// 获得此服务的输出内容 
			JoltMessage jm = toupper.getOutputs();
			// Splits the output's text form at each ": pair, producing the pieces that
			// responseInfoMap splits again; null is returned if any step throws.
			strPar = jm.toString().split("\":");
			log.info("channel toupper call info="+strPar);
		}catch(Exception e) {
			log.info("channel callToupper error:",e);
		}
		return strPar;
	}
	
	public void destroySession(JoltSession  session) throws Exception{
		try{
			// Only a live session is ended. A null session from a failed open throws inside the
			// try and is just logged.
			if (session.isAlive()){
				session.endSession();
			}
		}catch(Exception e){
			log.info("channel destroySession error:",e);
		}
	}

}
