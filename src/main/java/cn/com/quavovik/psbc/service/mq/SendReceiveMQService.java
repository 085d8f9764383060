/*
 * Runs a polling loop that alternates between two jobs: draining one MQ queue into
 * receiveCallback, and sending one pending file, named by fetchCallback, to another queue. It
 * reports each send outcome through the inherited callback. Each unit of work is committed or
 * backed out on the shared manager. The loop repeats until state stops it, and deinit then runs in
 * the finally block.
 */
package cn.com.quavovik.psbc.service.mq;

import cn.com.quavovik.eibs.StreamImpl;
import cn.com.quavovik.psbc.service.AbstractMQService;

import com.ibm.mq.MQQueue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;
import org.sss.common.model.IStream;

public class SendReceiveMQService extends AbstractMQService {
	private ICallback fetchCallback;
	private ICallback receiveCallback;
	private String queueName1;

	private SendReceiveMQService(IState state, String serviceName, Map<String, String> mqConfig, ICallback receiveCallback, ICallback fetchCallback, ICallback updateStateCallback) throws IOException {
		super(state, updateStateCallback, serviceName + "MQSend", mqConfig, true);
		// The key is serviceName + "MQReceiveReqQueue", so a serviceName of ABC reads
		// ABCMQReceiveReqQueue.
		this.queueName1 = mqConfig.get(serviceName + "MQReceive" + "ReqQueue");
		this.fetchCallback = fetchCallback;
		this.receiveCallback = receiveCallback;
	}

	/**
	 * Runs the whole loop on the calling thread and returns only when it ends.
	 */
	public static void service(IState state, String serviceName, Map mqConfig, ICallback receiveCallback, ICallback fetchCallback, ICallback updateStateCallback) throws IOException {
		SendReceiveMQService service = new SendReceiveMQService(state, serviceName, mqConfig, receiveCallback, fetchCallback, updateStateCallback);
		service.run();
	}
	@Override
	public void run() {
		try {
			do {
				MQQueue fetchQueue = getQueue(queueName1, false);
				// depth is read once per pass, so messages that arrive after this read wait for
				// the next pass.
				int depth = fetchQueue.getCurrentDepth();
				if (depth != 0) {
					log.info(serviceName + "(" + queueName1 + ") depth=" + depth);
				}

				for (int i = 0; i < depth && state.getContinued(); i++) {
					byte[] message = receive(fetchQueue);
					// A message is committed only after receiveCallback reports it stored;
					// otherwise it is backed out and stays on the queue.
					if (message != null) {					
						// 存储MQ消息内容
						if (storeReceiveFileStream(message)) {
							manager.commit();
						} else {
							log.warn("保存文件失败...");
							manager.backout();
						}
					}
				}

				if (!state.getContinued())
					break; // 中断服务
				// 取出下一个待发文件名
				state.sleep();
				String fileName = fetchFileNameToSend();					
				if (fileName != null) {
					log.info("准备发送文件["+fileName+"]至"+serviceName+"系统");
					File sendFile1 = new File(fileName);
					if (sendFile1.exists() && sendFile1.isFile()) {
						fetchQueue = getQueue(queueName, true);
						byte[] byteMessage = null;
						byteMessage = FileUtils.readFileToByteArray(sendFile1);
						if (byteMessage != null && byteMessage.length > 0) {
							log.debug("开始向MQ发送消息,size:" + byteMessage.length);
							if (send(fetchQueue, byteMessage)) {
								// The put is committed only when both the send and the state
								// update succeed; a failed state update backs it out.
								if (updateState(fileName, true, "成功发送文件")) {
									manager.commit();
									log.debug("消息发送成功,queueName" + queueName);
								} else {
									manager.backout();
									log.debug("更新消息发送成功状态失败,回滚消息成功。size" + queueName);
								}
							} else {
								updateState(fileName, false, "发送文件失败");
							}
						} else {
							updateState(fileName, false, "发送文件失败,空文件"+fileName);
						}
					} else {
						updateState(fileName, false, "发送文件失败,文件不存在,"+fileName);
					}
					System.gc();
				}
			} while (state.getContinued());
		} catch (Exception e) {
			log.error(serviceName + " ReceiveMQScanService MQMessage Process Error. ", e);
			try {
				manager.backout();
			} catch (Exception me) {
				log.error(serviceName + " rollback error.", me);
			}
		} finally {
			deinit();
		}
		log.info(serviceName + " SwtSendServiceHandler end process");
	}

	private String fetchFileNameToSend() {
		return (String) fetchCallback.invoke();
	}

	private boolean updateState(String fileName, boolean success, String detail) {
		return (Boolean) callback.invoke(fileName, success, detail);
	}

	private boolean storeReceiveFileStream(byte[] message){
		IStream is = new StreamImpl(new ByteArrayInputStream(message));
		try {
			Object result = receiveCallback.invoke(is, "接收"+serviceName+"系统上送报文文件");
			// A null result from the callback counts as failure.
			return result == null ? false : ((Boolean) result).booleanValue();
		} finally {
			is.close();
		}
	}

}
