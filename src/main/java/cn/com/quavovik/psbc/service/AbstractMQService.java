/*
 * Base for IBM MQ services. The constructor reads connection settings from a map under keys built
 * as prefix plus a fixed postfix, then connects at once. getManager reconnects lazily whenever the
 * manager is null or disconnected. getQueue caches opened queues by name and reopens closed ones,
 * opening them for output when sending and for input-as-queue-default when receiving. receive and
 * send work under syncpoint, so each get or put joins a unit of work on the queue manager. deinit
 * closes the cached queues before disconnecting the manager.
 */
package cn.com.quavovik.psbc.service;

import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.sss.common.model.ICallback;
import org.sss.common.model.IState;
import org.sss.util.ContainerUtils;

public abstract class AbstractMQService extends AbstractService {
	/**
	 * Each setting's key is the prefix followed by one of these postfixes; for prefix "X" the host
	 * key is "XReqHostAddress".
	 */
	public static final String POSTFIX_ADDRESS = "ReqHostAddress";
	public static final String POSTFIX_PORT = "ReqPort";
	public static final String POSTFIX_CHANNEL_NAME = "ReqChannel";
	public static final String POSTFIX_MGR_NAME = "ReqQueueMgr";
	public static final String POSTFIX_QUEUE_NAME = "ReqQueue";
	public static final String POSTFIX_CCSID = "ReqCCSID";

	/**
	 * Hides the inherited instance field log, so code in this class logs under AbstractMQService
	 * rather than under the runtime subclass.
	 */
	protected static final Log log = LogFactory.getLog(AbstractMQService.class);

	protected MQQueueManager manager = null;
	protected String serviceName;

	/**
	 * 
	 * 保存所有打开的队列.
	 */
	private Map<String, MQQueue> queues = new HashMap<String, MQQueue>();
	private String hostName;
	private int port;
	private String channelName;
	private int ccsid;
	private String managerName;
	protected String queueName;

	public MQQueueManager getManager() {
		// If the connection attempt throws, the error is only logged and manager keeps its old
		// value, so callers can get null or a disconnected manager.
		if (manager == null || !manager.isConnected()) {
			Hashtable props = new Hashtable();
			props.put(MQConstants.HOST_NAME_PROPERTY, hostName);
			props.put(MQConstants.PORT_PROPERTY, port);
			props.put(MQConstants.CHANNEL_PROPERTY, channelName);
			props.put(MQConstants.CCSID_PROPERTY, ccsid);
			try {
				manager = new MQQueueManager(managerName, props);
			} catch (Exception e) {
				log.error(new StringBuilder(String.valueOf(serviceName)).append("create queue error.").toString(), e);
			}
		}
		return manager;
	}

	public MQQueue getQueue(String name, boolean sendFlag) {
		MQQueue queue = queues.get(name);
		// The cache is keyed by queue name alone, so a queue that is still open is reused in
		// whichever mode first opened it. A failed open is logged and the previous entry, possibly
		// null, is returned.
		if (queue == null || !queue.isOpen()) {
			try {
				if (sendFlag) {// 如果是发送
					queue = getManager().accessQueue(name, MQConstants.MQOO_OUTPUT | MQConstants.MQOO_INQUIRE);
				} else {
					queue = getManager().accessQueue(name, MQConstants.MQOO_INPUT_AS_Q_DEF | MQConstants.MQOO_INQUIRE);
				}
				queues.put(name, queue);
			} catch (Exception e) {
				log.error(new StringBuilder(String.valueOf(serviceName)).append("create queue error.").toString(), e);
			}
		}
		return queue;
	}

	public void deinit() {
		// Queues are closed before the manager disconnects. The map is not cleared, but getQueue
		// reopens any closed entry on its next use.
		for (String key : queues.keySet()) {
			try {
				MQQueue queue = queues.get(key);
				if (queue != null && queue.isOpen()) {
					queue.close();
				}
			} catch (Exception e) {
				log.error(new StringBuilder(String.valueOf(serviceName)).append("close queue ").append(key).append(" error.").toString(), e);
			}
		}

		try {
			if (manager != null && (manager.isOpen() || manager.isConnected())) {
				manager.disconnect();
			}
		} catch (Exception e) {
			log.error(new StringBuilder(String.valueOf(serviceName)).append("disconnect  queue manager error.").toString(), e);
		}
	}

	public byte[] receive(MQQueue queue) {
		try {
			MQGetMessageOptions gmo = new MQGetMessageOptions();
			// No wait option is set, so get on an empty queue throws at once; that is logged and
			// null is returned.
			gmo.options = MQConstants.MQGMO_SYNCPOINT;
			MQMessage msg = new MQMessage();
			queue.get(msg, gmo);
			// The buffer is sized from the message length, so readFully copies the whole body.
			byte[] bytes = new byte[msg.getMessageLength()];
			msg.readFully(bytes);
			log.trace(new StringBuilder(String.valueOf(serviceName)).append(" received:").append(new String(bytes)).toString());
			return bytes;
		} catch (Exception e) {
			log.error(new StringBuilder(String.valueOf(serviceName)).append(" receive error. ").toString(), e);
		}
		return null;
	}

	public boolean send(MQQueue queue, byte[] bytes) {
		try {
			MQPutMessageOptions gmo = new MQPutMessageOptions();
			gmo.options = MQConstants.MQPMO_SYNCPOINT;
			MQMessage msg = new MQMessage();
			// Tags the message with the queue manager's character set and native encoding with no
			// expiry. Any failure, including a null manager, is logged and returns false.
			msg.characterSet = getManager().getCharacterSet();
			msg.encoding = MQConstants.MQENC_NATIVE;
			msg.expiry = MQConstants.MQEI_UNLIMITED;
			msg.write(bytes);
			queue.put(msg, gmo);
			return true;
		} catch (Exception e) {
			log.error(new StringBuilder(String.valueOf(serviceName)).append(" send error.").toString(), e);
		}
		return false;
	}

	public AbstractMQService(IState state, ICallback callback, String prefix, Map<String, String> map, boolean sendFlag) {
		super(state, callback);
		// 从配置载入MQ的连接信息
		hostName = map.get(new StringBuilder(String.valueOf(prefix)).append(POSTFIX_ADDRESS).toString());
		// Port and CCSID are parsed from the same prefixed keys as the string settings.
		port = ContainerUtils.parseInt(map.get(new StringBuilder(String.valueOf(prefix)).append(POSTFIX_PORT).toString()));
		channelName = map.get(new StringBuilder(String.valueOf(prefix)).append(POSTFIX_CHANNEL_NAME).toString());
		ccsid = ContainerUtils.parseInt(map.get(new StringBuilder(String.valueOf(prefix)).append(POSTFIX_CCSID).toString()));
		managerName = map.get(new StringBuilder(String.valueOf(prefix)).append(POSTFIX_MGR_NAME).toString());
		queueName = map.get(new StringBuilder(String.valueOf(prefix)).append(POSTFIX_QUEUE_NAME).toString());
		serviceName = prefix;
		// Connects during construction. A failed connect leaves manager null, and getManager tries
		// again on the next call.
		manager = getManager();
	}

}
