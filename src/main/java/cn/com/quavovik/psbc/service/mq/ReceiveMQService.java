/*
 * Single-queue receiver that polls queueName and passes each message to the callback as a stream.
 * The message is committed when the callback returns true and backed out otherwise. The loop
 * repeats, sleeping between passes, until state stops it. Any exception backs out the current work
 * and calls deinit, ending the service. service constructs the instance and runs it on the calling
 * thread.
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
 * <code>ReceiveMQService</code>线程 <br>
 * 读取MQ消息到本地，准备发往其它系统
 */
public class ReceiveMQService extends AbstractMQService {
	private ReceiveMQService(IState state, String prefix, Map map,
			ICallback callback) throws IOException {
		super(state, callback, prefix + "MQReceive", map, false);
	}

	public static void service(IState state, String prefix, Map map,
			ICallback callback) throws IOException {
		ReceiveMQService service = new ReceiveMQService(state, prefix, map,
				callback);
		service.run();
	}
	@Override
	public void run() {
		boolean commit;
		try {
			log.debug(serviceName + " ReceiveMQScanService MQ Connected.");
			while (state.getContinued()) {
				MQQueue mqQueue = getQueue(queueName, false);
				// Depth is read once per pass, so at most this many messages are taken before
				// sleeping.
				int count = mqQueue.getCurrentDepth();
				if (count != 0) {
					log.info(serviceName + "(" + queueName + ") depth=" + count);
				}
				for (int index = 0; index < count; index++) {
					if (!state.getContinued()) {
						break;
					}
					byte[] buffer = receive(mqQueue);

					// A null buffer leads to neither commit nor backout.
					if (null != buffer) {
						if (storeReceiveFileStream(buffer)) {
							commit = true;
						} else {
							commit = false;
						}

						/************* 本次接收完成，进行提交 **************/
						if (commit) {
							manager.commit();
						} else {
							manager.backout();
						}
					}
				}
				// Sleeping only while continuing lets a stop request exit without an extra delay.
				if (state.getContinued()) {
					state.sleep();
				}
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
	 * 写入外围系统接收文件
	 * 
	 * @param buffer
	 */
	private boolean storeReceiveFileStream(byte[] buffer) {
		IStream is = new StreamImpl(new ByteArrayInputStream(buffer));

		Object boolObj = callback.invoke(is, "接收" + serviceName + "系统上送报文文件");
		// A null return fails on unboxing and a non-Boolean return fails the cast; either
		// exception reaches run's catch and stops the service.
		return (Boolean) boolObj;
	}

}
