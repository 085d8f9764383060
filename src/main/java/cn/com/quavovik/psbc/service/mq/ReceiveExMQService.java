/*
 * Drains three MQ queues in turn: the inherited queueName and two request queues looked up from
 * map keys built from prefix1 and prefix2. Each message is handed to the callback as a stream. It
 * is committed when the callback returns true, otherwise backed out. Rounds repeat while state
 * allows, sleeping between them. Any exception ends the loop with a backout and deinit. service
 * builds the instance and runs it on the calling thread.
 */
package cn.com.quavovik.psbc.service.mq;

import cn.com.quavovik.eibs.StreamImpl;
import cn.com.quavovik.psbc.service.AbstractMQService;

import com.ibm.mq.MQQueue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import org.sss.common.model.ICallback;
import org.sss.common.model.IState;
import org.sss.common.model.IStream;

/**
 * <code>ReceiveExMQService</code>线程 <br>
 * 读取MQ消息到本地，准备发往其它系统
 */
public class ReceiveExMQService extends AbstractMQService {
	private String queueName1;
	private String queueName2;

	private ReceiveExMQService(IState state, String prefix, String prefix1, String prefix2, Map<String, String> map,
			ICallback callback) throws IOException {
		super(state, callback, prefix + "MQReceive", map, false);
		// Key is prefix1 followed by "MQReceiveReqQueue"; for example, prefix1 "A" looks up
		// "AMQReceiveReqQueue".
		this.queueName1 = map.get(prefix1 + "MQReceive" + "ReqQueue");
		this.queueName2 = map.get(prefix2 + "MQReceive" + "ReqQueue");
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void service(IState state, String prefix, String prefix1, String prefix2, Map map, ICallback callback)
			throws IOException {
		ReceiveExMQService service = new ReceiveExMQService(state, prefix, prefix1, prefix2, map, callback);
		service.run();
	}

	@Override
	public void run() {
		try {
			log.debug(serviceName + " ReceiveMQScanService MQ Connected.");
			// Queues are read in this fixed order each round, each up to its depth at the time it
			// is read.
			while (state.getContinued()) {
				receive(queueName);
				receive(queueName1);
				receive(queueName2);

				if (state.getContinued()) {
					state.sleep();
				}
				System.gc();
			}
		} catch (Exception e) {
			log.error(serviceName + " ReceiveMQScanService MQMessage Process Error. ", e);
			try {
				if (manager != null) {
					manager.backout();
				}
			} catch (Exception trans) {
				log.error(serviceName + " rollback error.", trans);
			}
		} finally {
			deinit();
		}
	}

	/**
	 * 从MQ接收消息
	 * 
	 * @param queueName
	 * @throws Exception
	 */
	private void receive(String queueName) throws Exception {
		MQQueue mqQueue = getQueue(queueName, false);
		// The depth snapshot bounds this pass; messages arriving later wait for the next round.
		int count = mqQueue.getCurrentDepth();
		if (count != 0) {
			log.info(serviceName + "(" + queueName + ") depth=" + count);
		}
		for (int index = 0; index < count; index++) {
			if (!state.getContinued()) {
				break;
			}
			// A null buffer leads to neither commit nor backout for that slot.
			byte[] buffer = receive(mqQueue);
			boolean commit;
			if (null != buffer) {
				if (storeReceiveFileStream(buffer)) {
					commit = true;
				} else {
					commit = false;
				}

				/************* 本次接收完成，进行提交 **************/
				if (commit) {
					// Commit or backout applies per message through the shared manager, so each
					// message is its own unit of work.
					manager.commit();
				} else {
					manager.backout();
				}
			}
		}
	}

	/**
	 * 写入外围系统接收文件
	 * 
	 * @param buffer
	 */
	private boolean storeReceiveFileStream(byte[] buffer) {
		IStream is = new StreamImpl(new ByteArrayInputStream(buffer));

		try {
			Object boolObj = callback.invoke(is, "接收" + serviceName + "系统上送报文文件");
			// A null callback result counts as failure and leads to backout; the finally block
			// closes the stream even if the callback throws.
			return boolObj == null ? false : (Boolean) boolObj;
		} finally {
			is.close();
		}
	}

}
