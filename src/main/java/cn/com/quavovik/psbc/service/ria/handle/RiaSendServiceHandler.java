/*
 * Serves one socket connection on its own thread, using TuxedoCommonServiceHandler for the trust
 * check, length framing and reply. The JSON body becomes a map and an FML32 buffer. The map and
 * its re-serialized bytes go to the injected callback, whose Boolean result selects RESPCODE and
 * RESPINFO in the reply. Any exception still leads to a 999999 reply, built in a new TypedFML32 if
 * none exists yet, and the finally block always closes the socket.
 */
package cn.com.quavovik.psbc.service.ria.handle;

import cn.com.quavovik.eibs.StreamImpl;
import cn.com.quavovik.psbc.service.ServiceTrustManager;
import cn.com.quavovik.psbc.service.TuxedoCommonServiceHandler;

import com.quavovik.eibs.interfaceWork.json.JsonConvertor;
import cn.com.quavovik.psbc.service.coin.FML32FieldTable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;

import weblogic.wtc.jatmi.TypedFML32;

public class RiaSendServiceHandler extends Thread {
    /**
     * Logger for this class
     */
    static final Log     log = LogFactory.getLog(RiaSendServiceHandler.class);
    private Socket       socket;
    /**
     * Called with Object[]{Map, StreamImpl} and expected to return a Boolean. A null or any other
     * return type ends in the exception branch.
     */
    private ICallback	 callback;
    
    public RiaSendServiceHandler(Socket socket,ICallback callback)throws IOException{
        this.socket = socket;
        this.callback = callback;
    }
    
    @Override
    public void run(){
    	TypedFML32 fml32 = null;
    	TuxedoCommonServiceHandler commonHandler = new TuxedoCommonServiceHandler();
        try {
        	commonHandler.displayRemoteInformation(log, this.socket);
            if(!commonHandler.isTrustRemoteAddress(ServiceTrustManager.RiaConfig, this.socket.getInetAddress().getHostAddress())){
                return;
            }
            log.info("trust address, begin message process");
            
            int messageLength = commonHandler.getMessageLength(this.socket,8);
    		log.debug("报文长度："+messageLength);
    		
    		byte[] buffer = commonHandler.getMessageData(this.socket,messageLength,8);
    		Map<String,Object> requestMap = JsonConvertor.byteToMap(buffer, Map.class);
    		// The callback receives the bytes of the parsed map re-serialized, not the raw bytes
    		// that were read from the socket.
    		buffer = JsonConvertor.mapToByte(requestMap);
    		log.info("报文内容:");
    		log.info(requestMap);
    		
            fml32 = commonHandler.getFml32FromMap(requestMap);
            
            // A missing PCODE key throws here, which leads to the 999999 reply. The value is only
            // logged.
            String pcode = requestMap.get("PCODE").toString();
            log.info("Ria PCODE:"+pcode);
            
            if(this.storeReceiveFileStream(requestMap, buffer)){
            	fml32.Fchg(FML32FieldTable.RESPCODE,0,"000000");
            	fml32.Fchg(FML32FieldTable.RESPINFO,0,"交易已被接受");
            }else{
            	fml32.Fchg(FML32FieldTable.RESPCODE,0,"999999");
            	fml32.Fchg(FML32FieldTable.RESPINFO,0,"系统异常");            	
            }
            
            commonHandler.sendResponse(fml32);
        }catch(Exception e){
            log.error(e);
            try{
                // fml32 is still null when the failure happens before getFml32FromMap returns.
                if (fml32 == null) {
                    fml32 = new TypedFML32();
                }
                fml32.Fchg(FML32FieldTable.RESPCODE,0,"999999");
            	fml32.Fchg(FML32FieldTable.RESPINFO,0,"系统异常");
            	commonHandler.sendResponse(fml32);
            }catch(Exception se){
            	log.error(se);
            }
        }finally{
        	log.debug("关闭客户端连接");
            IOUtils.closeQuietly(this.socket);
        }
    }
    
    
    /**
     * The lock is this handler object, which serves one connection only, so it does not order
     * callback calls coming from different connections.
     */
    private synchronized boolean storeReceiveFileStream(Map<String, Object> map, byte[] buffer){
		return (Boolean)this.callback.invoke(new Object[]{map,new StreamImpl(new ByteArrayInputStream(buffer))});    	
    }
    
}
