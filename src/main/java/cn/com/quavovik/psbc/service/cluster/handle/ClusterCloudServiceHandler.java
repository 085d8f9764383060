/*
 * Serves one cluster peer connection per instance. It checks the peer address, then reads a single
 * Java-serialized Map through a stream that admits only JDK value classes. The request's PCODE
 * entry picks a callback from the map passed to the constructor. The callback's Map result is
 * written back as one serialized object, or the request map stamped with error code 999999 if the
 * request fails, and then both streams and the socket are closed. Both callback wrappers are
 * static synchronized, so database calls from all handler instances run one at a time.
 */
package cn.com.quavovik.psbc.service.cluster.handle;

import cn.com.quavovik.psbc.service.cluster.ClusterConfig;
import cn.com.quavovik.psbc.service.zjqs.handle.AbsQSServiceHandler;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sss.common.model.ICallback;

public class ClusterCloudServiceHandler extends AbsQSServiceHandler {
	protected final static Log log = LogFactory.getLog(ClusterCloudServiceHandler.class);
	private Socket socket = null;
	private Gson gs;
	/**
	 * Callbacks keyed by PCODE value. A PCODE with no entry yields a null callback, whose invoke
	 * throws NullPointerException, so the request ends in the error reply.
	 */
	private Map map;

    public ClusterCloudServiceHandler(Socket socket,Map<String,Object> map) throws IOException{
        this.socket = socket;
        this.gs = new Gson();
        this.map = map;
    }

    public void run(){
		Map<String, Object> msgMap = null;
		ObjectInputStream is = null;
		ObjectOutputStream os = null;
		try {
			String address = socket.getInetAddress().getHostAddress();
			log.info("Incomming connection from " + address);

			// An untrusted peer gets no reply at all; the finally block still closes the socket.
			if(!ClusterConfig.trust(address)){
				return;
			}

			is = newRequestInputStream(socket.getInputStream());
			// A class outside the accepted packages makes readObject throw InvalidClassException,
			// which falls to the catch block and produces the 999999 reply built on an empty map.
			Object obj = is.readObject();
			// A serialized object that is not a Map throws ClassCastException here and is answered
			// the same way.
			msgMap = (Map<String, Object>) obj;
			log.debug("requestMap:"+msgMap);

			String pcode = (String) msgMap.get("PCODE");
			log.info("PCODE="+pcode);
			if("csdbCounter".equals(pcode)){
				ICallback csdbCounter = (ICallback)map.get(pcode);
				String db = (String) msgMap.get("db");
				String counterName = (String) msgMap.get("counterName");
				String pattern =  (String) msgMap.get("pattern");
				Map<String,Object> rspMap = csdbCounter(csdbCounter,db,counterName,pattern);
				os = sendResponse(rspMap);
			}else if("csdbInsertOrUpdate".equals(pcode)){
				ICallback csdbInsertOrUpdate = (ICallback)map.get(pcode);
				String db = (String) msgMap.get("db");
				List list = (List) msgMap.get("list");
				Map<String,Object> rspMap = csdbInsertOrUpdate(csdbInsertOrUpdate,db,list);
				os = sendResponse(rspMap);
			}else{
				os = sendResponse(msgMap, "999999", "没有该交易码");
			}

		} catch (Exception e) {
			log.error("ClusterCloudServiceHandler receive message error:", e);
			try {
				// msgMap is still null if reading failed, so that reply carries only RESPCODE and
				// RESPINFO; a failure while replying is only logged.
				os = sendResponse(msgMap, "999999", "Gson报文转换出错，请检查报文格式！");
			} catch (Exception e1) {
				log.error("error:", e1);
			}
		} finally {
			log.debug("ClusterCloudServiceHandler关闭客户端连接");
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
			IOUtils.closeQuietly(socket);
		}
	}

    private static ObjectInputStream newRequestInputStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // The class is resolved normally first, then array types are unwrapped to their
                // element type, so String[][] is checked as String.
                Class<?> cl = super.resolveClass(desc);
                Class<?> base = cl;
                while (base.isArray()) {
                    base = base.getComponentType();
                }
                String name = base.getName();
                if (base.isPrimitive() || name.startsWith("java.lang.") || name.startsWith("java.util.")
                        || name.startsWith("java.math.") || name.startsWith("java.sql.")) {
                    return cl;
                }
                throw new InvalidClassException(desc.getName(), "class not accepted in request");
            }
        };
    }

    /**
     * Adds RESPCODE and RESPINFO to the given map, overwriting entries of the same name, so the
     * caller's request map is echoed back with the result attached.
     */
    public ObjectOutputStream sendResponse(Map<String,Object> msgMap,String responseResult,String responseInfo) throws Exception {
        if(msgMap==null){
            msgMap = new HashMap<String, Object>();
        }
        log.info("sendResponse CODE:" + responseResult);
        log.info("sendResponset INFO:" + responseInfo);
        msgMap.put("RESPCODE", responseResult);
        msgMap.put("RESPINFO", responseInfo);
        return sendResponse(msgMap);
    }

    public ObjectOutputStream sendResponse(Map<String, Object> msgMap) throws Exception {
        if(msgMap==null){
            msgMap = new HashMap<String, Object>();
        }
        log.debug("responseMap:"+msgMap);
        // The stream is returned instead of closed so that run can close it in its finally block.
        ObjectOutputStream os = new ObjectOutputStream(socket.getOutputStream());
        os.writeObject(msgMap);
        os.flush();
        log.info("Soceket 发送消息成功");
        return os;
    }


    /**
     * Static synchronized locks the class object, so this method and csdbInsertOrUpdate never run
     * at the same time across handler instances.
     */
    public static synchronized Map<String, Object> csdbCounter(ICallback callback,String db,String counterName, String pattern) {
        return (Map<String, Object>) callback.invoke(db,counterName,pattern);
    }

	public static synchronized Map<String, Object> csdbInsertOrUpdate(ICallback callback, String db, List list){
			return (Map<String, Object>) callback.invoke(db,list);
	}
    
}
