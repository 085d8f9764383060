/*
 * Takes file paths one at a time from a fetch callback and puts each file's bytes on an MQ queue.
 * It reports every outcome back through the status callback. A path missing locally is first
 * looked up on the file server and written to disk before sending. The MQ work is committed only
 * when both the send and the status update succeed, and rolled back when the status update fails.
 * The loop runs until the shared state stops it or an exception ends it, and teardown always runs
 * last.
 */
package cn.com.quavovik.psbc.service.bankpostal;

import cn.com.quavovik.psbc.client.imp.FileImp;
import cn.com.quavovik.psbc.service.AbstractMQService;

import com.ibm.mq.MQQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;
import org.sss.util.ContainerUtils;

/**
 * 此类用以从对应报文目录取出待发送文件, 并放入mq
 *
 */
public class BankPostalMQSendService extends AbstractMQService {
	/**
	 * 用以从对业务处理系统获取文件服务器中的报文的递归回调对象
	 */
	private ICallback fetchCallback;

	/**
	 * 仅供内部使用的构造函数
	 * 
	 * @param state
	 *            处理状态机
	 * @param prefix
	 *            服务名前缀
	 * @param mqInfo
	 *            MQ发送客户端的连接信息
	 * @param fetchCallback
	 *            递归回调函数,用以获取待发送文件
	 * @param callback
	 *            回调函数,供发送文件成功或失败之后,更新数据库中发送状态
	 * @throws IOException
	 *             通讯错误
	 */
	private BankPostalMQSendService(IState state, String prefix, Map mqInfo,
			ICallback fetchCallback, ICallback callback) throws IOException {
		// The service name is the prefix with "MQSend" appended; a null prefix becomes the text
		// "null", giving "nullMQSend".
		super(state, callback, new StringBuilder(String.valueOf(prefix)).append("MQSend")
				.toString(), mqInfo, true);
		// Read on every loop pass; each call must yield the next path to send, or null when
		// nothing is waiting.
		this.fetchCallback = fetchCallback;
	}

	/**
	 * 发起一个报文投放动作
	 * 
	 * @param state
	 *            处理状态机
	 * @param prefix
	 *            服务名前缀
	 * @param mqInfo
	 *            MQ发送客户端的连接信息
	 * @param fetchCallback
	 *            递归回调函数,用以获取待发送文件
	 * @param callback
	 *            回调函数,供发送文件成功或失败之后,更新文件发送状态
	 * @throws IOException
	 *             通讯错误
	 */
	public static void service(IState state, String prefix, Map mqInfo,
			ICallback fetchCallback, ICallback callback) throws IOException {
		// Builds a fresh instance per call and runs it on the caller's thread, so this method
		// returns only after the send loop has ended.
		BankPostalMQSendService service = new BankPostalMQSendService(state,
				prefix, mqInfo, fetchCallback, callback);
		service.run();
	}

	/**
	 * 递归处理, 通过fetchCallback获取文件路径,
	 * 若获取到,则调用送箱动作,并且更新文件发送状态.若没有,则睡眠之后再行处理
	 */
	@Override
	public void run() {
		try {
			do {
				// A null path means nothing is waiting: the loop ends if the state has stopped,
				// and otherwise sleeps and polls again.
				String filePath = fetchFileNameToSend();
				if (filePath == null) {
					if (!state.getContinued()) {
						break;
					}
					state.sleep();
				} else {
					new FileImp();
					// The local disk is checked first; the file server is consulted only when the
					// path is missing locally.
					boolean flg = ContainerUtils.fileExists(filePath);
					if (!flg){
						flg = FileImp.fsExists(filePath);
						
						if (!flg){
							//如果本地与fileserver都没有文件，则记录日志（文件不存在）并再次取文件
							log.info("文件不存在。");
							// Inside a do-while, continue jumps to the getContinued check, so a
							// skipped file still lets a stopped state end the loop.
							continue;
						} else {
							// The download is cast to byte[] below and written to the same path,
							// so the rest of the send code can read it locally.
							Object object = FileImp.fsDownload(filePath);
							if (ContainerUtils.isEmpty(object) || object == null){
								log.info("fsDownload from fileserver is null.");
								//如果从fileservier中没有下载到文件，则记录日志（下载失败）并再次取文件
								continue;
							}else{
								log.info("fsDownload from fileserver is notnull.");
								//如果从fileservier中下载到文件，将文件写到本地
								byte[] buffer = null;
								File file = null;
								
								buffer = (byte[]) object;
								file = new File(filePath);
								try {
									FileOutputStream fos = new FileOutputStream(file);
									try{
										fos.write(buffer);
										fos.close();
									}catch(Exception e){
										//如果写不到本地文件，记录日志（写文件异常），并再次取文件
										log.error("fsDownload writeOrClose error.");
										try {
											fos.close();
										} catch (Exception ce) {
										}
										// A failed write skips this path entirely; no status
										// update is made for it.
										continue;
									}
								} catch (Exception e1) {
									//如果无法打开本地文件，记录日志并再次取文件
									log.error("fsDownload error.");
									continue;
								}
							}
						}
					}
					log.info(new StringBuilder("准备发送文件[").append(filePath)
							.append("]至").append(serviceName).append("系统").toString());
					boolean result = true;
					File sendFile = new File(filePath);

					// Paths that do not name a regular file, and empty files, are never sent; each
					// is reported as a failure with the path in the detail text.
					if (sendFile.exists() && sendFile.isFile()) {
						byte[] byteMessage = FileUtils
								.readFileToByteArray(sendFile);
						if (byteMessage != null && byteMessage.length > 0) {
							// The queue is opened again for each file, using the queueName held by
							// the superclass.
							MQQueue queue = getQueue(queueName, true);
							log.debug(new StringBuilder("开始向MQ发送消息,size:")
									.append(byteMessage.length).toString());
							result = send(queue, byteMessage);
							if (result) {
								// Commit happens only after the status callback confirms the
								// update, so a sent message and its recorded state are settled
								// together.
								if (updateState(filePath, result, "成功发送文件")) {
									manager.commit();
									// 成功发送送消息
									log.debug(new StringBuilder("消息发送成功,queueName:")
											.append(queueName).toString());
								} else {
									// If the status update fails, backout rolls back the manager's
									// uncommitted work instead of committing it.
									manager.backout();
									log.debug(new StringBuilder("更新消息发送成功状态失败，回滚成功,queueName:")
											.append(queueName).toString());
								}
							} else {
								updateState(filePath, result, "发送文件失败");
							}
						} else {
							updateState(filePath, false,
									new StringBuilder("发送文件失败,空文件").append(
											filePath).toString());
						}
					} else {
						updateState(filePath, false,
								new StringBuilder("发送文件失败,文件不存在,").append(
										filePath).toString());
					}
				}
			} while (state.getContinued());
		} catch (Exception e) {
			log.error(new StringBuilder(String.valueOf(serviceName)).append(
					" ReceiveMQScanService MQMessage Process Error. ")
					.toString(), e);
			try {
				// Any exception, including a non-Boolean or null status return, ends the whole
				// loop; uncommitted MQ work is rolled back first.
				manager.backout();
			} catch (Exception me) {
				log.error(new StringBuilder(String.valueOf(serviceName)).append(" rollback error.").toString(), me);
			}
		} finally {
			// Teardown runs whether the loop ended normally or by an exception.
			deinit();
		}
		log.info(new StringBuilder(String.valueOf(serviceName)).append(" BankPostalMQSendService end process").toString());
	}

	/**
	 * 调用递归回调函数, 获取待发送文件, 若没有,则返回null
	 * 
	 * @return 待发送文件的路径
	 */
	private String fetchFileNameToSend() {
		// The callback must return a String or null; any other type fails the cast, and run then
		// stops.
		return (String) fetchCallback.invoke();
	}

	/**
	 * 更新文件发送状态
	 * 
	 * @param fileName
	 *            文件路径
	 * @param state
	 *            发送状态
	 * @param detail
	 *            发送状态详细
	 * @return true成功
	 */
	private boolean updateState(String fileName, boolean state, String detail) {
		// The callback gets the path, the success flag and the detail text, and must return a
		// Boolean; a null result throws when it is unboxed.
		return (Boolean) callback.invoke(fileName, state, detail);
	}
}
