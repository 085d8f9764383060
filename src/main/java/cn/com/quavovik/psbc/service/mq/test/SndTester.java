/*
 * Puts the content of one fixed local file onto an IBM MQ queue as a single message and commits
 * it. send opens a client connection from the static settings, reads the whole file, puts it under
 * syncpoint, commits or backs out, then closes; errors are logged, not thrown. recv gets one
 * message under syncpoint into a file and commits, but main never calls it. main takes no
 * arguments, so the settings below are the ones in use.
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
public class SndTester {
	/**
	 * Static connection settings; nothing in this class changes them, so every call targets queue
	 * SW_O_QU.
	 */
	static Log log = LogFactory.getLog(SndTester.class);
	static String hostName = "203.0.113.10";
  static int port = 1418;
  static String channelName = "SW_APP_SVR";
  static String managerName = "SW_APP_QM";
  static String queueName = "SW_O_QU";
  static int ccsid = 819;
    /**
     * 文件发送/接收测试
     * 
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {

            // Both the file path and the commit flag are fixed here; args is ignored.
            send("D:/00150501.sf2", true);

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
            // The file length is cast to int to size one buffer, so the whole file becomes a
            // single message.
            byte byteMessage[] = new byte[(int) file.length()];
            try {
                IOUtils.readFully(fis, byteMessage);
            } finally {
                // The stream is closed in finally so it is released even when the read fails.
                fis.close();
            }
            
            // Prints the bytes decoded with the platform default charset; the message itself
            // carries the raw bytes.
            System.out.println(new String(byteMessage));
            MQPutMessageOptions gmo = new MQPutMessageOptions();
            // 2 = MQPMO_SYNCPOINT
            gmo.options = 2;
            MQMessage msg = new MQMessage();
            msg.characterSet = manager.getCharacterSet();
            msg.encoding = MQConstants.MQENC_NATIVE;
            msg.expiry = -1;
            msg.write(byteMessage);
            // Under syncpoint the message only becomes visible to readers after the commit below.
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
        try {
            Hashtable props = new Hashtable();
            props.put("hostname", hostName);
            props.put("port", port);
            props.put("channel", channelName);
            props.put("CCSID", ccsid);
            MQQueueManager manager = new MQQueueManager(managerName, props);
            // 33 = MQOO_INPUT_AS_Q_DEF | MQOO_INQUIRE
            MQQueue queue = manager.accessQueue(queueName, 33);
            System.out.println(queue.getCurrentDepth());
            // An empty queue returns at once with no file written; the get further down does not
            // wait for new messages.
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
            msg.readFully(tmp);

            // The file is written before commit, so with commit false the file exists but the
            // message stays on the queue.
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
        }

    }
}
