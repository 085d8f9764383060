/*
 * Command-line tool that moves one file's bytes through an IBM MQ queue as a single message,
 * either putting a local file onto a queue or taking one message off and saving it to a new file.
 * main overwrites the static connection settings from positional arguments, then calls send or
 * recv, and both read those statics, so they must be set before either call. Each call opens its
 * own queue manager connection, does one put or get under syncpoint, commits or backs out
 * according to the commit flag, then closes the queue and disconnects. Exceptions inside either
 * method are logged and not rethrown.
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
public class MQSendRecvFileTester {
	/**
	 * Connection defaults shared by send and recv; main replaces every one of them. With no queue
	 * argument main uses APP_I_QU, not the queue given here.
	 */
	static Log log = LogFactory.getLog(MQSendRecvFileTester.class);
    static String hostName = "203.0.113.10";
    static int port = 1418;
    static String channelName = "SW_APP_SVR";
    static String managerName = "SW_APP_QM";
    static String queueName = "SW_O_NAK";
	static int ccsid = 819;
    /**
     * 文件发送/接收测试
     * 
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        // Only a first argument of exactly "send" sends; any other value, or no arguments at all,
        // receives. The arguments are positional: host, port, channel, manager, queue, CCSID, then
        // the file path.
        boolean isSend = args.length > 0 ? "send".equals(args[0]) : false;
        hostName = args.length > 1 ? args[1] : "203.0.113.10";
        // Integer.parseInt runs outside the try blocks, so a non-numeric port or CCSID throws from
        // main before any connection is made.
        port = args.length > 2 ? Integer.parseInt(args[2]) : 1418;
        channelName = args.length > 3 ? args[3] : "SW_APP_SVR";
        managerName = args.length > 4 ? args[4] : "SW_APP_QM";
        queueName = args.length > 5 ? args[5] : "APP_I_QU";
        ccsid = args.length > 6 ? Integer.parseInt(args[6]) : 819;
        if (isSend) {
            send(args.length > 7 ? args[7] : "H:/Temp/send.sf2", true);
        } else {
            String filePath = args.length > 7 ? args[7] : "H:/Temp/recv";
            // The argument is a directory, and each run writes a new file named by the current
            // time in milliseconds plus ".sf2", so earlier files are not overwritten.
            recv(filePath + "/" + System.currentTimeMillis() + ".sf2", true);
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
            // Client connection properties built from the statics; main must assign them before
            // this runs.
            Hashtable props = new Hashtable();
            props.put("hostname", hostName);
            props.put("port", port);
            props.put("channel", channelName);
            props.put("CCSID", ccsid);
            MQQueueManager manager = new MQQueueManager(managerName, props);
            // 48 = MQOO_OUTPUT | MQOO_INQUIRE
            MQQueue queue = manager.accessQueue(queueName, 48);

            File file = new File(fileName);
            FileInputStream fis = new FileInputStream(file);
            // The buffer is sized from the file length cast to int, so the whole file is read into
            // memory and sent as one message.
            byte byteMessage[] = new byte[(int) file.length()];
            try {
                IOUtils.readFully(fis, byteMessage);
            } finally {
                IOUtils.closeQuietly(fis);
            }

            MQPutMessageOptions gmo = new MQPutMessageOptions();
            // 2 = MQPMO_SYNCPOINT
            gmo.options = 2;
            MQMessage msg = new MQMessage();
            // The message carries the queue manager's character set and native encoding, and an
            // expiry of -1 keeps it until it is read.
            msg.characterSet = manager.getCharacterSet();
            msg.encoding = MQConstants.MQENC_NATIVE;
            msg.expiry = -1;
            msg.write(byteMessage);
            // Under syncpoint the message cannot be seen by others until the commit below; backout
            // discards it.
            queue.put(msg, gmo);
            if (commit) {
                manager.commit();
            } else {
                manager.backout();
            }
            queue.close();
            manager.disconnect();
        } catch (Exception ex) {
            // Failures are logged at info with an empty message and the method returns normally,
            // so the caller cannot detect them.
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
            // An empty queue ends the call without creating a file. The get below sets no wait
            // option, so it only takes a message already on the queue.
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
            // The buffer is sized to the whole message length, so the full body is copied into
            // memory before being written out.
            byte tmp[] = new byte[msg.getMessageLength()];
            msg.readFully(tmp);

            // The file is written before the commit decision, so with commit false the file exists
            // while the message goes back onto the queue.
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
