/*
 * Polls an IBM MQ queue every two seconds without end, taking at most one message per pass and
 * writing its body to one fixed file that each new message overwrites. recv opens a fresh
 * connection on every pass, gets under syncpoint and commits; if anything fails it backs out,
 * closes the queue and disconnects, each step guarded on its own. send puts a local file as one
 * message under syncpoint, as in the other testers, but main never calls it. The connection
 * settings are static fields that main leaves unchanged.
 */
package cn.com.quavovik.psbc.service.mq.test;

import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;

/**
 * MQ 文件发送及接收测试
 */
public class RecvTester {
	/**
	 * Connection settings read by send and recv; main never changes them, so this host, queue and
	 * CCSID are the ones in use.
	 */
	static Log log = LogFactory.getLog(RecvTester.class);
	static String hostName = "172.29.31.178";
    static int port = 1418;
    static String channelName = "SW_APP_SVR";
    static String managerName = "SW_APP_QM";
    static String queueName = "APP_I_QU";
    static int ccsid = 819;
    /**
     * 文件发送/接收测试
     * 
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {

    	while (true) {
    		// The two-second pause plus a connect per pass gives a rate of at most one message
    		// about every two seconds.
    		Thread.sleep(2000);
    		// Only args[7] is read, as the output directory; every message is written to "1.tmp"
    		// in it.
    		String filePath = args.length > 7 ? args[7] : "E:Workspace";
    		// recv logs its own failures, so the loop keeps running after a connection or get
    		// error.
    		recv(filePath + "/" + "1.tmp", true);
    	}
    	

    }

    /**
     * 文件发送（mq）
     * 
     * @param fileName MQ中文件，格式为 E:/Temp/mytext.sf2
     * 
     * @throws Exception
     */
    public static void send(String fileName, boolean commit) throws Exception {
        try {
            Hashtable props = new Hashtable();
            props.put("hostname", hostName);
            props.put("port", port);
            props.put("channel", channelName);
            props.put("CCSID", ccsid);
            MQQueueManager manager = new MQQueueManager(managerName, props);
            // 48 = MQOO_OUTPUT | MQOO_INQUIRE
            MQQueue queue = manager.accessQueue(queueName, 48);
            
            System.out.println("111");
            
            File file = new File(fileName);
            FileInputStream fis = new FileInputStream(file);
            byte byteMessage[] = new byte[(int) file.length()];
            try {
                IOUtils.readFully(fis, byteMessage);
            } finally {
                IOUtils.closeQuietly(fis);
            }
            
            // Prints the file content using the platform default charset; this only affects
            // console output, not the bytes put on the queue.
            System.out.println(new String(byteMessage));
            MQPutMessageOptions gmo = new MQPutMessageOptions();
            // 2 = MQPMO_SYNCPOINT
            gmo.options = 2;
            MQMessage msg = new MQMessage();
            msg.characterSet = manager.getCharacterSet();
            msg.encoding = MQConstants.MQENC_NATIVE;
            msg.expiry = -1;
            msg.write(byteMessage);
            // The put stays invisible to other consumers until commit; backout in the else branch
            // discards it.
            queue.put(msg, gmo);
            if (commit) {
                manager.commit();
                fis.close();
                System.out.println("good");
            } else {
                manager.backout();
            }
            queue.close();
            manager.disconnect();
        } catch (Exception ex) {
            log.info("", ex);
        }
    }

    /**
     * 文件接收（mq）
     */
    public static void recv(String fileName, boolean commit) throws Exception {
        // Declared outside the try so the catch block can back out and release whatever was opened
        // before a failure.
        MQQueueManager manager = null;
        MQQueue queue = null;
        try {
            Hashtable props = new Hashtable();
            props.put("hostname", hostName);
            props.put("port", port);
            props.put("channel", channelName);
            props.put("CCSID", ccsid);
            manager = new MQQueueManager(managerName, props);
            // 33 = MQOO_INPUT_AS_Q_DEF | MQOO_INQUIRE
            queue = manager.accessQueue(queueName, 33);
            // Depth is asked for here and twice more below, each call a separate inquiry on the
            // open queue.
            System.out.println(queue.getCurrentDepth());
            if (queue.getCurrentDepth() == 0) {
                queue.close();
                manager.disconnect();
                return;
            }
            log.info("Current depth:\t" + queue.getCurrentDepth());
            MQGetMessageOptions gmo = new MQGetMessageOptions();
            // 2 = MQGMO_SYNCPOINT
            gmo.options = 2;
            MQMessage msg = new MQMessage();
            queue.get(msg, gmo);
            byte tmp[] = new byte[msg.getMessageLength()];
            // The whole message body is read into a buffer of exactly its length before the file
            // is opened.
            msg.readFully(tmp);

            // Opening the stream truncates the previous "1.tmp", so only the latest message's
            // content remains.
            FileOutputStream fos = new FileOutputStream(fileName);
            IOUtils.write(tmp, fos);
            IOUtils.closeQuietly(fos);

            if (commit) {
                manager.commit();
            } else {
                manager.backout();
            }
            queue.close();
            manager.disconnect();
        } catch (Exception ex) {
            log.info("", ex);
            // Backout runs first so an uncommitted get returns the message to the queue; each
            // cleanup step has its own try so a failure in one does not skip the rest.
            try { if (manager != null) manager.backout(); } catch (Exception e) { }
            try { if (queue != null) queue.close(); } catch (Exception e) { }
            try { if (manager != null) manager.disconnect(); } catch (Exception e) { }
        }

    }
}
