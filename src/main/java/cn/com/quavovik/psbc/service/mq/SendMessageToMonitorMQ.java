/*
 * Publishes monitoring events to one IBM MQ queue, and can also read a message from that queue
 * into a file. The connection settings are loaded once into static fields from
 * MonitorMQ.properties, and each key that is missing falls back to a built-in default. Each invoke
 * method builds a map stamped with the local IP and the current date and time, then passes it to
 * send with a two-character type code. send opens a client connection, puts the code followed by
 * the map as JSON in one syncpoint unit, commits and disconnects. On failure, release backs out
 * and closes what was opened, and the error is only logged.
 */
package cn.com.quavovik.psbc.service.mq;

import com.quavovik.eibs.interfaceWork.json.JsonConvertor;
import cn.com.quavovik.psbc.util.PropertyUtil;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;
import com.ibm.mq.constants.MQConstants;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.sss.util.ContainerUtils;

public class SendMessageToMonitorMQ {
    static Log logger = LogFactory.getLog(SendMessageToMonitorMQ.class);
    public static final String ServicePropertiesFile = "MonitorMQ.properties";
    public static final String TrncodPropertiesFile = "Trncod.properties";
    /**
     * Client connection settings shared by send and recv; only the static block below sets them,
     * and every connection reads them.
     */
    static String hostName;
    static int port;
    static String channelName;
    static String managerName;
    static String queueName;
    static int ccsid; 
    static {
    	// Each setting falls back to a fixed default when its key is absent. For port and CCSID
    	// the trimmed value must also be all digits, so " 1415 " is used as 1415 while "14a" gives
    	// the default 1414.
    	String mq_address = PropertyUtil.getCacheProperty(ServicePropertiesFile,"MonitorMQSendReqHostAddress");
     	if (mq_address != null) 
     		hostName = mq_address; 
     	else
     		hostName = "127.0.0.1";
     	
    	String mq_port  = PropertyUtil.getCacheProperty(ServicePropertiesFile,"MonitorMQSendReqPort");
     	if (mq_port != null && mq_port.trim().matches("\\d+")) 
     		port = Integer.parseInt(mq_port.trim()); 
     	else
     		port = 1414;
     	
    	String mq_chlnam = PropertyUtil.getCacheProperty(ServicePropertiesFile,"MonitorMQSendReqChannel");
      	if (mq_chlnam != null) 
      		channelName = mq_chlnam; 
 	    else
 	    	channelName = "MONITOR_CHL";
 	    
      	String mq_mgrnam = PropertyUtil.getCacheProperty(ServicePropertiesFile,"MonitorMQSendReqQueueMgr");
      	if (mq_mgrnam != null) 
      		managerName = mq_mgrnam; 
 	    else
 	    	managerName = "MONITOR_QM";
 	    
      	String mq_quenam = PropertyUtil.getCacheProperty(ServicePropertiesFile,"MonitorMQSendReqQueue");
      	if (mq_quenam != null) 
      		queueName = mq_quenam; 
 	    else
 	    	queueName = "MONITOR_QU";
 	    
      	String mq_ccsid = PropertyUtil.getCacheProperty(ServicePropertiesFile,"MonitorMQSendReqCCSID");
      	if (mq_ccsid != null && mq_ccsid.trim().matches("\\d+")) 
      		ccsid = Integer.parseInt(mq_ccsid.trim()); 
 	    else
 	    	ccsid = 819;
    }
    /**
     * Reads at most one message from the monitoring queue into test.txt in the working directory
     * and commits the get.
     */
    public static void main(String[] args) throws Exception {
        //for receive
      	SendMessageToMonitorMQ.recv("test.txt",true); 
    }
    /**
     * Opens a new queue manager connection on every call, so nothing is pooled between messages.
     * The body is flg's UTF-8 bytes immediately followed by the map's JSON: flg "00" and a map
     * serialised as {...} give 00{...}. Any exception is logged and swallowed after release, so
     * callers never see a send failure.
     */
    public static void send(String flg, Map<String, Object> map) throws Exception {
        MQQueueManager shareMaiMQManager = null;
        MQQueue shareMaiMQQueue = null;
        try {
            Hashtable<String, Comparable> props = new Hashtable<String, Comparable>();
            props.put(CMQC.HOST_NAME_PROPERTY, hostName);
            props.put(CMQC.PORT_PROPERTY, port);
            props.put(CMQC.CHANNEL_PROPERTY,  channelName);
            props.put(CMQC.CCSID_PROPERTY, ccsid);
            shareMaiMQManager = new MQQueueManager(managerName, props);
            shareMaiMQQueue = shareMaiMQManager.accessQueue(queueName, MQConstants.MQOO_OUTPUT | MQConstants.MQOO_INQUIRE);
            logger.info("begin to operate mq..");
            String str = JsonConvertor.mapToString(map);
            logger.info("sendMessageToMonitorMap:"+map);
            MQPutMessageOptions gmo = new MQPutMessageOptions();
            // Syncpoint put: the message is not visible on the queue until the commit below, and
            // if anything fails first, release backs it out.
            gmo.options = MQConstants.MQPMO_SYNCPOINT;
            MQMessage mes = new MQMessage();
          	// The descriptor's character set comes from the queue manager, while the bytes written
          	// below are UTF-8.
          	mes.characterSet = shareMaiMQManager.getCharacterSet();
            mes.encoding = MQConstants.MQENC_NATIVE;
            // 0xffffffff is the int -1, which MQ reads as unlimited expiry.
            mes.expiry = 0xffffffff;  
            mes.write(flg.getBytes("UTF-8"));
            mes.write(str.getBytes("UTF-8"));
            shareMaiMQQueue.put(mes, gmo);
            // Commit makes the put visible. Close and disconnect happen here only on success,
            // because the catch path goes through release instead.
            shareMaiMQManager.commit();
            shareMaiMQQueue.close();
            shareMaiMQManager.disconnect();
        } catch (Exception e) {
            logger.info("", e);
            release(shareMaiMQQueue, shareMaiMQManager);
        }
    }

    /**
     * Cleanup for failures and for recv's empty-queue case: it backs out any uncommitted put or
     * get, then closes the queue and disconnects. Each step has its own try, so a failing step
     * still lets the later ones run. Null or already closed handles are skipped.
     */
    private static void release(MQQueue queue, MQQueueManager manager) {
        try {
            if (manager != null && manager.isConnected()) manager.backout();
        } catch (Exception e) {
            logger.info("", e);
        }
        try {
            if (queue != null && queue.isOpen()) queue.close();
        } catch (Exception e) {
            logger.info("", e);
        }
        try {
            if (manager != null && manager.isConnected()) manager.disconnect();
        } catch (Exception e) {
            logger.info("", e);
        }
    }

    /**
     * Takes at most one message per call. On an empty queue it releases and returns without
     * creating the file. Otherwise the whole message overwrites fileName, and commit decides
     * whether the get is committed, removing the message, or backed out, leaving it on the queue.
     * Errors are logged and swallowed as in send.
     */
    public static void recv(String fileName, boolean commit) throws Exception {
        MQQueueManager manager = null;
        MQQueue queue = null;
        try {
            Hashtable props = new Hashtable();
            props.put(MQConstants.HOST_NAME_PROPERTY, hostName);
            props.put(MQConstants.PORT_PROPERTY, port);
            props.put(MQConstants.CHANNEL_PROPERTY, channelName);
            props.put(CMQC.CCSID_PROPERTY, ccsid);
            manager = new MQQueueManager(managerName, props);
            // MQOO_INQUIRE is needed for the getCurrentDepth calls that follow.
            queue = manager.accessQueue(queueName, MQConstants.MQOO_INPUT_AS_Q_DEF | MQConstants.MQOO_INQUIRE);
            if (queue.getCurrentDepth() == 0) {
                release(queue, manager);
                return;
            }
            logger.info("Current depth:\t" + queue.getCurrentDepth());
            MQGetMessageOptions gmo = new MQGetMessageOptions();
            // Under syncpoint the get stays provisional, so the file is written before deciding
            // between commit and backout.
            gmo.options = MQConstants.MQGMO_SYNCPOINT;
            MQMessage mes = new MQMessage();
            queue.get(mes, gmo);
            byte[] b = new byte[mes.getMessageLength()];
            mes.readFully(b);
            FileOutputStream fos = new FileOutputStream(fileName);
            try {
                IOUtils.write(b, fos);
            } finally {
                IOUtils.closeQuietly(fos);
            }
            if (commit) {
                manager.commit();
            } else {
                manager.backout();
            }
            queue.close();
            manager.disconnect();
        } catch (Exception e) {
            logger.info("", e);
            release(queue, manager);
        }
    }
    /**
     * 交易监控服务监控送出交易invokeSendMessage
     * @param tmpmap 
     * @param begdat 交易开始时间
     * @param enddat 交易结束时间
     * @param error 失败返回码
     * @param src 源系统标志
     * @param tgt 目标系统标志
     * @param chncod 交易码
     */
    public static void invokeSendMessage(Map<String, Object> tmpmap, Date begdat, Date enddat, String error,
                                          String src, String tgt,String chncod) {
        // Transaction event with code 00. chTime is enddat minus begdat in milliseconds, cast to
        // int, and itTimes is fixed at 0. chncod fills both trancode fields, and SEQNO and
        // RECEIPTNO are copied from tmpmap.
        InetAddress addr = null;
        String ip = "";
        try {
            addr = InetAddress.getLocalHost();
            ip = addr.getHostAddress().toString();//获得本机IP
            System.out.println(ip);
            Date dat= new Date();
            // The pattern has no separator between date and time, so the first 10 characters are
            // yyyy-MM-dd and the rest are HH:mm:ss, which the substrings below split apart.
            String datStr = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss").format(dat);
            // datStr holds no % specifiers, so String.format returns it unchanged and ignores the
            // extra argument.
            String tmp=String.format(datStr,"yyyy-MM-ddHH:mm:ss");
            String trndat = tmp.substring(0, 10);
            String trntim = tmp.substring(10);
            long quot = (enddat.getTime() - begdat.getTime());
            Map<String, Object> map= new HashMap<String, Object>();
            map.put("ipaddr", ip);
            map.put("pickDate", trndat);
            map.put("pickTime", trntim);
            map.put("sourceSysId",src);//源系统标识
            map.put("sourceTrancode",chncod); //交易码
            map.put("chTime",(int)quot);//耗时
            map.put("respCode",error); //返回码
            map.put("itSysId",tgt);//目标系统标识
            map.put("itTrancode",chncod);//目标交易码
            map.put("itTimes",0);//送出交易耗时
            map.put("itRetcode",error);//送出交易返回码
            map.put("sendTranId",tmpmap.get("SEQNO"));//发送交易日志号
            map.put("monitorId","");//业务监控编号
            map.put("orderId",tmpmap.get("RECEIPTNO"));//交易号
            map.put("packageId","");
            SendMessageToMonitorMQ.send("00",map);
        } catch(Exception e){
            e.printStackTrace();
         }
    }
    /**
     * 交易监控服务监控送出交易invokeSendRTMessage
     * @param tmpmap 
     * @param begsnddat 送出开始时间
     * @param enddat 交易结束时间
     * @param error 失败返回码
     * @param src 源系统标志
     * @param tgt 目标系统标志
     */
    public static void invokeSendRTMessage(Map<String, Object> tmpmap, Date begdat, Date enddat, Date begsnddat,Date begrcvdat, String error,
                                          String src, String tgt) {
        // Like invokeSendMessage, but it splits the elapsed time. itTimes is begrcvdat minus
        // begsnddat, and chTime is enddat minus begdat less that amount. For example, begdat 0,
        // begsnddat 200, begrcvdat 700 and enddat 1000 ms give itTimes 500 and chTime 500.
        InetAddress addr = null;
        String ip = "";
        try {
            addr = InetAddress.getLocalHost();
            ip = addr.getHostAddress().toString();//获得本机IP
            System.out.println(ip);
            Date dat= new Date();
            String datStr = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss").format(dat);
            String tmp=String.format(datStr,"yyyy-MM-ddHH:mm:ss");
            String trndat = tmp.substring(0, 10);
            String trntim = tmp.substring(10);
            long quot = (begrcvdat.getTime() - begsnddat.getTime());
            long quot2 = (enddat.getTime() - begdat.getTime())-(begrcvdat.getTime() - begsnddat.getTime());
            Map<String, Object> map= new HashMap<String, Object>();
            map.put("ipaddr", ip);
            map.put("pickDate", trndat);
            map.put("pickTime", trntim);
            map.put("sourceSysId",src);//源系统标识
            map.put("sourceTrancode",tmpmap.get("PCODE")); //交易码
            map.put("chTime",(int)quot2);//耗时
            map.put("respCode",error); //返回码
            map.put("itSysId",tgt);//目标系统标识
            map.put("itTrancode",tmpmap.get("PCODE"));//目标交易码
            map.put("itTimes",(int)quot);//送出交易耗时
            map.put("itRetcode",error);//送出交易返回码
            map.put("sendTranId",tmpmap.get("SEQNO"));//发送交易日志号
            // getMonitorID maps PCODE to a key name, and the value tmpmap holds under that key
            // becomes monitorId; packageId below uses the same lookup.
            map.put("monitorId",tmpmap.get(SendMessageToMonitorMQ.getMonitorID(tmpmap.get("PCODE"))));//业务监控编号
            map.put("orderId",tmpmap.get("RECEIPTNO"));//交易号
            map.put("packageId",tmpmap.get(SendMessageToMonitorMQ.getMonitorID(tmpmap.get("PCODE"))));
            SendMessageToMonitorMQ.send("00",map);
        } catch(Exception e){
            e.printStackTrace();
        }
   }
    /**
     * File event with code 02. downFlag is 0 only when flg equals exactly "true", and 1 for
     * anything else, including null.
     */
    public static void invokeSendFile(Date begdat, Date enddat, String taskid,String typ,String chn,String flg,String filnam, String filpth) {
        InetAddress addr = null;
        String ip = "";
        try {
            addr = InetAddress.getLocalHost();
            ip = addr.getHostAddress().toString();//获得本机IP
            System.out.println(ip);
            Date dat= new Date();
            String datStr = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss").format(dat);
            String tmp=String.format(datStr,"yyyy-MM-ddHH:mm:ss");
            String trndat = tmp.substring(0, 10);
            String trntim = tmp.substring(10);
            long quot = (enddat.getTime() - begdat.getTime());
            Map<String, Object> map= new HashMap<String, Object>();
            map.put("ipAddr", ip);
            map.put("pickDate", trndat);
            map.put("pickTime", trntim);
            map.put("taskId",taskid);
            map.put("type", typ);
            map.put("sysId",chn);
            map.put("fileName",filnam);
            map.put("filePath",filpth);
            map.put("chTime",(int)quot);
            String dwnflg="1";
            if("true".equals(flg))
            	dwnflg="0";
            map.put("downFlag",dwnflg);//0成功1失败
            SendMessageToMonitorMQ.send("02",map);
        } catch(Exception e){
            e.printStackTrace();
         }
    }
  //获取交易监控编号
    public static  String getMonitorID(Object trncod)
    {
    	// Returns the Trncod.properties value keyed by trncod's string form. With no such entry it
    	// returns FILLER1.0 whatever the prefix. When ContainerUtils.isEmpty treats trncod as
    	// empty, it returns null.
    	String ownref=null;
    	String refid=null;
 
    	if(!ContainerUtils.isEmpty(trncod)){

    		String flg=trncod.toString();
         	refid = PropertyUtil.getCacheProperty(TrncodPropertiesFile,flg);
         	if(refid!=null){
         		   ownref=refid;
         		}else{
        		 if(flg.startsWith("65100")|| flg.startsWith("65200"))
        		    ownref="FILLER1.0";
        		 else
        		    ownref="FILLER1.0";
        		}
    	  }
    	logger.info("ownref flg:"+ownref);
    	return ownref ; 
      
    	
    }

   /**
     * 发送日期切换通知
     * 
     */
    public static void invokeSendDateChangeMessage(){
   	 // Date change notice with code 01, carrying only the local IP and the current date and time.
   	 InetAddress addr = null;
        String ip = "";
		try {
			addr = InetAddress.getLocalHost();
			ip = addr.getHostAddress().toString();//获得本机IP
            System.out.println(ip);
            Date dat= new Date();
            String datStr = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss").format(dat);
            String tmp=String.format(datStr,"yyyy-MM-ddHH:mm:ss");
            String trndat = tmp.substring(0, 10);
            String trntim = tmp.substring(10);
            Map<String, Object> map= new HashMap<String, Object>();
            map.put("ipAddr", ip);
            map.put("pickDate", trndat);
            map.put("pickTime", trntim);
            SendMessageToMonitorMQ.send("01",map);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    
    /**
     * Route event with code 03. ip and port are stored as the caller gives them, under the keys
     * Ipaddr, Port and State.
     */
    public static void invokeSendRouteMessage(String typ, String ip, String port,String flg) {
       try {
    	   
            Date dat= new Date();
            String datStr = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss").format(dat);
            String tmp=String.format(datStr,"yyyy-MM-ddHH:mm:ss");
            String trndat = tmp.substring(0, 10);
            String trntim = tmp.substring(10);
            Map<String, Object> map= new HashMap<String, Object>();
            map.put("type", typ);
            map.put("Ipaddr", ip);
            map.put("Port",port);
            map.put("State",flg);
            map.put("pickDate", trndat);
            map.put("pickTime", trntim);
            SendMessageToMonitorMQ.send("03",map);
        } catch(Exception e){
            e.printStackTrace();
         }
    }
}
