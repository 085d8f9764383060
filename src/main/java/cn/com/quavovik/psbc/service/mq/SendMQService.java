/*
 * Sending loop that asks fetchCallback for the next file path, reads the file and puts its bytes
 * on queueName. It reports each outcome through callback. The MQ put is committed only when both
 * the send and the success status update succeed; otherwise the put is backed out. A null path
 * means nothing is pending: the loop sleeps, or exits once state stops. Any exception backs out,
 * calls deinit and ends the service.
 */
package cn.com.quavovik.psbc.service.mq;

import cn.com.quavovik.psbc.service.AbstractMQService;

import com.ibm.mq.MQQueue;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

/**
 * <code>SendMQService</code>线程 <br>
 * 发送线程，发送数据到外围系统
 */
public class SendMQService extends AbstractMQService {
	private ICallback fetchCallback;

	private SendMQService(IState state, String prefix, @SuppressWarnings("rawtypes") Map map, ICallback fetchCallback,
			ICallback callback) throws IOException {
		super(state, callback, prefix + "MQSend", map, true);
		this.fetchCallback = fetchCallback;
	}

	public static void service(IState state, String prefix, @SuppressWarnings("rawtypes") Map map, ICallback fetchCallback,
			ICallback callback) throws IOException {
		SendMQService service = new SendMQService(state, prefix, map, fetchCallback, callback);
		service.run();
	}

	@Override
	public void run() {
		try {
			// A do-while makes at least one fetch even when state has already stopped.
			do {
				String filePath = fetchFileNameToSend();
				if (filePath == null) {
					if (state.getContinued()) {
						state.sleep();
						// continue in a do-while jumps to the state check, so the loop still ends
						// once stopped.
						continue;
					} else {
						break;
					}
				}
				log.info("准备发送文件[" + filePath + "]至" + serviceName + "系统");
				File sendFile = new File(filePath);
				// Missing paths, directories and empty files are only reported as failed; nothing
				// is put on the queue.
				if (sendFile.exists() && sendFile.isFile()) {
					byte[] byteMessage = FileUtils.readFileToByteArray(sendFile);
					if (null != byteMessage && byteMessage.length > 0) {
						MQQueue queue = getQueue(queueName, true);
						log.debug("开始向MQ发送消息,size:" + byteMessage.length);
						if (send(queue, byteMessage)) {
							// 更新发送文件的传输状态成功，同时返回更新状态，用于决定是否commit
							if (updateState(filePath, true, "成功发送文件")) {
								manager.commit();
								log.debug("消息发送成功,queueName:" + queueName);
							} else {
								manager.backout();
								log.debug("更新消息发送成功状态失败，回滚成功,queueName:" + queueName);
							}
						} else {
							// After a failed send only the status is reported; no commit or
							// backout is issued here.
							updateState(filePath, false, "发送文件失败");
						}
					} else {
						updateState(filePath, false, "发送文件失败,空文件" + filePath);
					}
				} else {
					updateState(filePath, false, "发送文件失败,文件不存在," + filePath);
				}
			} while (state.getContinued());
		} catch (Exception e) {
			log.error(serviceName + " ReceiveMQScanService MQMessage Process Error. ", e);
			try {
				manager.backout();
			} catch (Exception trans) {
				log.error(serviceName + " rollback error.", trans);
			}
		} finally {
			deinit();
		}
		log.info(serviceName + " SwtSendServiceHandler end process");
	}

	private String fetchFileNameToSend() {
		return (String) fetchCallback.invoke();
	}

	private boolean updateState(String filePath, boolean state, String message) {
		Object checkObj = callback.invoke(filePath, state, message);
		// The callback must return a Boolean; null fails on unboxing and ends the service through
		// run's catch.
		return (Boolean) checkObj;
	}
}
