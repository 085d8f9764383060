/*
 * Serves one cluster peer connection per instance using a length-prefixed JSON protocol. Each
 * message is a six-digit ASCII length that counts its own six bytes, followed by a JSON object
 * parsed into a Map. The PCODE entry selects the action: the X0000n codes delegate to a new
 * QSSendServiceHandler, EFTPUPLOAD hands a file to EFTPManager, and the WU and MG codes change
 * host endpoint lists in ServiceHostAddressList. Every path past the trust check, including parse
 * failures and unknown codes, ends in sendResponseToClusterClient. That method echoes the request
 * map with RESPCODE and RESPINFO added and frames it the same way, after which the socket is
 * closed.
 */
package cn.com.quavovik.psbc.service.cluster.handle;

import cn.com.quavovik.psbc.service.cluster.ClusterConfig;
import cn.com.quavovik.psbc.service.remote.ServiceHostAddressList;
import cn.com.quavovik.psbc.service.zjqs.handle.AbsQSServiceHandler;
import cn.com.quavovik.psbc.service.zjqs.handle.QSSendServiceHandler;

import cn.com.quavovik.psbc.service.eftp.EFTPManager;
import com.quavovik.eibs.interfaceWork.remote.EndPoint;
import com.google.gson.Gson;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.sss.util.ContainerUtils;

public class ClusterReceiveServiceHandler extends AbsQSServiceHandler {
	private Socket socket = null;
	/**
	 * Raw bytes of the last request body, kept after it is decoded.
	 */
	private byte[] jsnbuf = null;
	private Gson gs;

    public ClusterReceiveServiceHandler(Socket socket) throws IOException{
        this.socket = socket;
        this.gs = new Gson();
    }

    public void run(){
        Map<String, Object> msgMap = null;
        try {
            String address = socket.getInetAddress().getHostAddress();
            log.info("Incomming connection from " + address);

            // An untrusted peer gets no reply; the finally block still closes the socket.
            if(!ClusterConfig.trust(address)){
            	return;
            }
            
            byte[] buffer = new byte[6];
            IOUtils.readFully(socket.getInputStream(), buffer);
            log.info("请求报文长度:" + new String(buffer));
            
            // The header counts itself, so a header of "000100" leaves 94 body bytes to read. A
            // non-numeric header throws NumberFormatException and one below 6 gives a negative
            // array size; both end in the error reply.
            int messageLength = Integer.parseInt( new String(buffer)) - 6;

            buffer = new byte[messageLength];
            IOUtils.readFully(socket.getInputStream(), buffer);
            // Header and body are decoded with the platform default charset, matching getBytes in
            // mapToBytes.
            String gmStr = new String(buffer);
            jsnbuf=buffer;
            log.info("报文内容:" + gmStr);

            // Gson maps untyped JSON numbers to Double, which is why SUMAMT is read through
            // toString.
            msgMap = gs.fromJson(gmStr, Map.class);

            String pcode = (String) msgMap.get("PCODE");
    		log.info("PCODE="+pcode);
            if ("X00001".equals(pcode)) {
				String accdat = (String) msgMap.get("ACCDAT");
				QSSendServiceHandler qsSendServiceHandler = new  QSSendServiceHandler();
				Map<String, Object> resultMap = qsSendServiceHandler.dealPCDOENetTest(accdat);
				// ReturnCode goes through toString and Boolean.parseBoolean, so only a
				// case-insensitive "true" counts as success. A missing ReturnCode throws
				// NullPointerException and is answered as an error.
				sendResponseToClusterClient(msgMap, Boolean.parseBoolean(resultMap.get("ReturnCode").toString()),
						(String)resultMap.get("ReturnDesc"));
            } else if("X00002".equals(pcode)) {
            	String type = (String) msgMap.get("TYPE");
            	String accdat = (String) msgMap.get("ACCDAT");
            	QSSendServiceHandler qsSendServiceHandler = new  QSSendServiceHandler();
				Map<String, Object> resultMap = qsSendServiceHandler.dealPCDOE000000(type,accdat);
				sendResponseToClusterClient(msgMap, Boolean.parseBoolean(resultMap.get("ReturnCode").toString()),
						(String)resultMap.get("ReturnDesc"));
            } else if("X00003".equals(pcode)) {
            	String accdat = (String) msgMap.get("ACCDAT");
            	QSSendServiceHandler qsSendServiceHandler = new  QSSendServiceHandler();
				Map<String, Object> resultMap = qsSendServiceHandler.dealPCDOE010411(accdat);
				sendResponseToClusterClient(msgMap, Boolean.parseBoolean(resultMap.get("ReturnCode").toString()),
						(String)resultMap.get("ReturnDesc"));
            } else if("X00004".equals(pcode)) {
            	String accdat = (String) msgMap.get("ACCDAT");
            	String filePath =  (String) msgMap.get("FILEPATH");
            	String fileName =  (String) msgMap.get("FILENAME");
            	// TOTNUM sent as a JSON number would arrive as a Double and fail this cast with
            	// ClassCastException.
            	int totnum = Integer.parseInt( (String) msgMap.get("TOTNUM")) ;
            	// SUMAMT passes through a double: either "123.45" or 123.45 gives BigDecimal
            	// 123.45.
            	BigDecimal sumamt = BigDecimal.valueOf(Double.parseDouble(msgMap.get("SUMAMT").toString()));
            	QSSendServiceHandler qsSendServiceHandler = new  QSSendServiceHandler();
            	Map<String, Object> resultMap = qsSendServiceHandler.dealPLForCluster(accdat,filePath, fileName, totnum, sumamt);
				sendResponseToClusterClient(msgMap, Boolean.parseBoolean(resultMap.get("ReturnCode").toString()),
						(String)resultMap.get("ReturnDesc"));
            } else if("X00005".equals(pcode)){
				String accdat = (String) msgMap.get("ACCDAT");
				QSSendServiceHandler qsSendServiceHandler = new QSSendServiceHandler();
				Map<String, Object> resultMap = qsSendServiceHandler.dealPCODE020765(accdat);
				sendResponseToClusterClient(msgMap, Boolean.parseBoolean(resultMap.get("ReturnCode").toString()),
						(String) resultMap.get("ReturnDesc"));
			} else if ("EFTPUPLOAD".equals(pcode)) {
				String fileName = (String) msgMap.get("FILENAME");
				String SYSTEMCODE = (String) msgMap.get("SYSTEMCODE");
				// When the file is not yet present, this polls up to five times two seconds apart,
				// about ten seconds at most. The upload is then attempted whether or not the file
				// appeared.
				if(!ContainerUtils.fileExists(fileName)){
					for(int i=0;i<5;i++){
						Thread.sleep(2000);
						if(ContainerUtils.fileExists(fileName)){
							break;
						}
					}
				}
				if(EFTPManager.eftpUpload(SYSTEMCODE,fileName)){
           			sendResponseToClusterClient(msgMap, true, "success");
				}else{
					sendResponseToClusterClient(msgMap, false, "failed");
				}
			} else if ("WU0000".equals(pcode)) {
				String hostAddress = (String) msgMap.get("FIRSTHOSTADDRESS");
				EndPoint endPoint = ServiceHostAddressList.WUHostAddressList.getHostEndPointByHostAddress(hostAddress);
				if(endPoint!=null){
					// A disabled endpoint is re-enabled before it is made the first host.
					if(!endPoint.isEnabled()){
						endPoint.setEnabled(true);
					}
					ServiceHostAddressList.WUHostAddressList.setFirstHostAddress(endPoint);
           			sendResponseToClusterClient(msgMap, true, "success");
				}else{
					// An address not in the WU list is answered as failed without changing
					// anything.
					sendResponseToClusterClient(msgMap, false, "failed");
				}
			} else if ("WU0001".equals(pcode)) {
				String hostAddress = (String) msgMap.get("HOSTADDRESS");
				String status = (String) msgMap.get("STATUS");
				// "ALL" applies the status to every endpoint in the list. STATUS "0" enables, and
				// any other value, including a missing one, disables.
				if("ALL".equals(hostAddress)){
					if("0".equals(status)){
						ServiceHostAddressList.WUHostAddressList.refreshHostEndPointAllEnable();
					}else{
						ServiceHostAddressList.WUHostAddressList.refreshHostEndPointAllDisable();
					}
					sendResponseToClusterClient(msgMap, true, "success");
				}else {
					// The lookup only serves to reply failed for an unknown address; the status
					// itself is then set by address.
					EndPoint endPoint = ServiceHostAddressList.WUHostAddressList.getHostEndPointByHostAddress(hostAddress);
					if(endPoint!=null){
						if("0".equals(status)){
							ServiceHostAddressList.WUHostAddressList.setHostEndPointStatusByHostAddress(hostAddress, true);
						}else{
							ServiceHostAddressList.WUHostAddressList.setHostEndPointStatusByHostAddress(hostAddress,false);
						}
						sendResponseToClusterClient(msgMap, true, "success");
					}else{
						sendResponseToClusterClient(msgMap, false, "failed");
					}
				}
			} else if ("MG0000".equals(pcode)) {
				// Same steps as WU0000, applied to the MG host list.
				String hostAddress = (String) msgMap.get("FIRSTHOSTADDRESS");
				EndPoint endPoint = ServiceHostAddressList.MGHostAddressList.getHostEndPointByHostAddress(hostAddress);
				if(endPoint!=null){
					if(!endPoint.isEnabled()){
						endPoint.setEnabled(true);
					}
					ServiceHostAddressList.MGHostAddressList.setFirstHostAddress(endPoint);
					sendResponseToClusterClient(msgMap, true, "success");
				}else{
					sendResponseToClusterClient(msgMap, false, "failed");
				}
			} else if ("MG0001".equals(pcode)) {
				// Same rules as WU0001, applied to the MG host list.
				String hostAddress = (String) msgMap.get("HOSTADDRESS");
				String status = (String) msgMap.get("STATUS");
				if("ALL".equals(hostAddress)){
					if("0".equals(status)){
						ServiceHostAddressList.MGHostAddressList.refreshHostEndPointAllEnable();
					}else{
						ServiceHostAddressList.MGHostAddressList.refreshHostEndPointAllDisable();
					}
					sendResponseToClusterClient(msgMap, true, "success");
				}else {
					EndPoint endPoint = ServiceHostAddressList.MGHostAddressList.getHostEndPointByHostAddress(hostAddress);
					if(endPoint!=null){
						if("0".equals(status)){
							ServiceHostAddressList.MGHostAddressList.setHostEndPointStatusByHostAddress(hostAddress, true);
						}else{
							ServiceHostAddressList.MGHostAddressList.setHostEndPointStatusByHostAddress(hostAddress,false);
						}
						sendResponseToClusterClient(msgMap, true, "success");
					}else{
						sendResponseToClusterClient(msgMap, false, "failed");
					}
				}
			}else{
				// An unknown PCODE, including a missing one, gets RESPCODE false.
				sendResponseToClusterClient(msgMap, false, "没有该交易码");
            }
        } catch (Exception e) {
            log.error("ClusterReceiveServiceHandler receive message error:",e);
            try {
                // msgMap is null when the failure came before or during JSON parsing, and the
                // helper then replies with a fresh map.
                sendResponseToClusterClient(msgMap, false, "Gson报文转换出错，请检查报文格式！");
            } catch (Exception e1) {
                log.error("error:",e1);
            }
        } finally {
            log.debug("ClusterReceiveServiceHandler关闭客户端连接");
            IOUtils.closeQuietly(socket);
        }
    }

    public void sendResponseToClusterClient(Map msgMap,boolean responseResult,String responseInfo) throws Exception {
		// a request that failed to parse still gets an error reply
		if(msgMap==null){
			msgMap = new HashMap<String, Object>();
		}
		log.info("sendResponseToClusterClient CODE:" + responseResult);
		log.info("sendResponseToClusterClient INFO:" + responseInfo);
		// RESPCODE is stored as a Boolean, so it serializes as JSON true or false, and entries of
		// the same name from the request are overwritten.
		msgMap.put("RESPCODE", responseResult);
		msgMap.put("RESPINFO", responseInfo);
		log.debug("msgmap:"+msgMap);
		log.debug("jsonmsg:"+gs.toJson(msgMap));
		byte[] msgbuf = mapToBytes(msgMap);
		// The header is the body length plus six, zero-padded to six digits, so a 94-byte body
		// gets "000100". Header and body are two separate writes on the same stream.
		IOUtils.write(String.format("%06d", msgbuf.length+6), socket.getOutputStream());
		IOUtils.write(msgbuf, socket.getOutputStream());
		log.info("Soceket 发送消息成功");
	}

	private byte[] mapToBytes(Map msgMap) {
		return gs.toJson(msgMap).getBytes();
	}
    
}
