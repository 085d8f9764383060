/*
 * Serves one connection from a special-transaction listener: checks the caller's address against
 * ServiceTrustManager.SpecialConfig, reads a length-prefixed JSON message, and builds an FML32
 * buffer from it. It then replies through TuxedoCommonServiceHandler with a RESPCODE and RESPINFO.
 * Messages that pass the checks go to the listener's ICallback, whose Boolean result picks the
 * success or failure reply. Any exception produces a 999999 reply, and the socket is closed in
 * every case.
 */
package cn.com.quavovik.psbc.service.special.handle;

import cn.com.quavovik.psbc.service.ServiceTrustManager;
import cn.com.quavovik.psbc.service.TuxedoCommonServiceHandler;

import com.quavovik.eibs.interfaceWork.json.JsonConvertor;
import cn.com.quavovik.psbc.service.coin.FML32FieldTable;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.util.ContainerUtils;

import weblogic.wtc.jatmi.TypedFML32;

/**
 * Extends Thread but is submitted to an executor, which calls run() on a pool thread.
 */
public class SpecialSendServiceHandler extends Thread {
    static final Log log = LogFactory.getLog(SpecialSendServiceHandler.class);
    private Socket socket;
    private ICallback callback;

    public SpecialSendServiceHandler(Socket socket, ICallback callback) throws IOException {
        this.socket = socket;
        this.callback = callback;
    }

    public void run() {
        TypedFML32 fml32 = null;
        TuxedoCommonServiceHandler commonHandler = new TuxedoCommonServiceHandler();
        try {
            commonHandler.displayRemoteInformation(log,socket);
            // An untrusted address gets no reply; the return still passes through finally, which
            // closes the socket.
            if(!commonHandler.isTrustRemoteAddress(ServiceTrustManager.SpecialConfig, socket.getInetAddress().getHostAddress())){
            	return;
            }
            log.info("trust address, begin message process");
			//获取报文长度
            int messageLength = commonHandler.getMessageLength(socket,8);
            log.debug("报文长度：" + messageLength);
            
			//获取正式报文
            byte[] buffer = commonHandler.getMessageData(socket,messageLength,8);
            Map<String, Object> map = JsonConvertor.byteToMap(buffer, Map.class);
            log.info("报文内容:");
            log.info(map);
            
            fml32 = commonHandler.getFml32FromMap(map);
            // A message without PCODE throws here and falls to the catch, which answers 999999.
            String pcode = map.get("PCODE").toString();
            
            log.info("Special PCODE:" + pcode);
            
            boolean flg=false;
            // Only PCODE 634050 is checked: a 31-character FILLER1.11 sets 999999 and flg, so the
            // callback is skipped, while 30 characters passes.
            if(pcode.equals("634050") && !ContainerUtils.isEmpty(map.get("FILLER1.11"))){
	            String pyebnkciy = map.get("FILLER1.11").toString();
				if (pyebnkciy.length()>30){
					fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
	        		fml32.Fchg(FML32FieldTable.RESPINFO, 0, "收汇银行所在城市超长");
	        		flg = true;
	            }
            }
            
            //将文件储存并信息传给逻辑集中
            if(!flg) {
	            if(storeReceiveFileStream(map))
	            {
	    			fml32.Fchg(FML32FieldTable.RESPCODE, 0, "000000");
	    			fml32.Fchg(FML32FieldTable.RESPINFO, 0, "交易已被接受");
	            } else {
	    			fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
	    			fml32.Fchg(FML32FieldTable.RESPINFO, 0, "系统异常");
	            }
            }
            
            // returnMap is built only for the debug log; the reply is sent from fml32.
            Map<String, Object> returnMap = commonHandler.getJsonMapFromFml32(fml32);
            log.debug(returnMap);
			commonHandler.sendResponse(fml32);
        } catch (Exception e) {
            log.error(e);
            try {
				// If the failure came before fml32 was built, an empty buffer carries the reply.
				if (fml32 == null) {
					fml32 = new TypedFML32();
				}
				fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
				fml32.Fchg(FML32FieldTable.RESPINFO, 0, "系统异常");
                commonHandler.sendResponse(fml32);
            } catch (Exception se) {
                log.error(se);
            }
        } finally {
            log.debug("关闭客户端连接");
            IOUtils.closeQuietly(socket);
        }
    }
    
    /**
     * Passes the parsed map and a fixed operation label to the callback; a non-Boolean result
     * throws ClassCastException, which run() turns into a 999999 reply.
     */
    private synchronized boolean storeReceiveFileStream(Map<String, Object> xml) {
        String operation = "逻辑集中特殊类交易报文";
        Boolean result = (Boolean) this.callback.invoke(new Object[]{xml, operation});
        return result;
    }

}
