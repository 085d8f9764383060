/*
 * Sends files to an MQ queue in a loop that runs on the caller's thread. The fetch callback
 * supplies the next file path, or null when there is nothing to send. A file missing on local disk
 * is first downloaded from the file server to the same path. Each file is then read and put on the
 * queue. The result callback records the outcome, and the MQ unit of work is committed only when
 * both the send and that record succeed. Any uncaught exception ends the loop, backs out the MQ
 * work and releases resources through deinit().
 */
package cn.com.quavovik.psbc.service.internationalbill;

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
 * Instances are made only through service(), which runs the whole send loop before it returns.
 */
public class InternationalBillMQSendService extends AbstractMQService {

    /**
     * Called with no arguments to get the next file path to send; a null result means the queue of
     * work is empty for now.
     */
    private ICallback fetchCallback;

    private InternationalBillMQSendService(IState state, String prefix, Map map, ICallback fetchCallback,
            ICallback callback)
            throws IOException {

        // The service name is the prefix plus "MQSend", so the prefix "IB" gives "IBMQSend".
        super(state, callback, prefix + "MQSend", map, true);
        this.fetchCallback = fetchCallback;

    }

    public static void service(IState state, String prefix, Map map, ICallback fetchCallback,
            ICallback callback)
            throws IOException {

        InternationalBillMQSendService service = new InternationalBillMQSendService(state, prefix, map,
                fetchCallback, callback);

        // run() is called directly, not on a new thread, so service() blocks until the loop ends.
        service.run();

    }

    public void run() {

        try {

            do {

                String filePath = this.fetchFileNameToSend();

                // When there is no work, the loop ends only if the state has been stopped;
                // otherwise it sleeps and polls again.
                if (filePath == null) {

                    if (!state.getContinued()) {
                        break;
                    }

                    state.sleep();

                }
                else {

                    Object object = null;
                    FileImp fileImp = new FileImp();
                    // A file already on local disk is sent as it is; only a missing file is looked
                    // for on the file server.
                    boolean flg = ContainerUtils.fileExists(filePath);
                    if (!flg) {
                        flg = fileImp.fsExists(filePath);
                        if (!flg) {
                            log.info("文件不存在。");
                            // In a do-while loop, continue jumps to the state.getContinued()
                            // check, so a missing file skips this round but does not stop the
                            // service.
                            continue;
                        }
                        object = fileImp.fsDownload(filePath);
                        if (ContainerUtils.isEmpty(object) || object == null) {
                            log.info("fsDownload from fileserver is null.");
                            continue;
                        }
                        log.info("fsDownload from fileserver is notnull.");
                        byte[] buffer = null;
                        File file = null;

                        buffer = (byte[]) object;
                        // The downloaded bytes are written to the same path they were looked up
                        // under, so the send step below finds them on local disk.
                        file = new File(filePath);
                        try {
                            FileOutputStream fos = new FileOutputStream(file);
                            try {
                                fos.write(buffer);
                                fos.close();
                            } catch (Exception e) {
                                try {
                                    fos.close();
                                } catch (IOException ce) {
                                    log.error("fsDownload close error.");
                                }
                                log.error("fsDownload writeOrClose error.");
                                // If a write fails, no outcome is reported for this path; the loop
                                // moves on to the next fetch.
                                continue;
                            }
                        } catch (Exception e1) {
                            log.error("fsDownload error.");
                            continue;
                        }

                    }

                    // 发送文件
                    log.info("准备发送文件[" + filePath + "]至" + this.serviceName + "系统");

                    File sendFile = new File(filePath);
                    if (sendFile.exists() && sendFile.isFile()) {
                        byte[] byteMessage = FileUtils.readFileToByteArray(sendFile);

                        if (byteMessage != null && byteMessage.length > 0) {
                            MQQueue queue = this.getQueue(queueName, true);
                            log.debug("开始向MQ发送消息,size:" + byteMessage.length);

                            // On a successful send, the MQ work is committed only if the outcome
                            // is also recorded; if recording fails, the put is backed out, so the
                            // queue and the record stay in step.
                            if (this.send(queue, byteMessage)) {

                                if (this.updateState(filePath, true, "成功发送文件")) {
                                    manager.commit();
                                    log.debug("消息发送成功,queueName:" + this.queueName);

                                }
                                else {
                                    manager.backout();
                                    log.debug("更新消息发送成功状态失败，回滚成功,queueName:" + this.queueName);
                                }

                            }
                            else {

                                // A failed send is recorded as failed, but neither commit nor
                                // backout is called here.
                                this.updateState(filePath, false, "发送文件失败");

                            }
                        }
                        else {
                            this.updateState(filePath, false, "发送文件失败,空文件" + filePath);

                        }
                    }
                    else {
                        this.updateState(filePath, false, "发送文件失败,文件不存在," + filePath);
                    }
                }

            } while (state.getContinued());

        } catch (Exception e) {
            // An uncaught exception, including a null result from the outcome callback unboxed in
            // updateState, lands here. It ends the loop for good and backs out any uncommitted MQ
            // work.
            log.error(this.serviceName + " ReceiveMQScanService MQMessage Process Error. ", e);
            try {
                manager.backout();
            } catch (Exception me) {
                log.error(this.serviceName + " rollback error.", me);
            }
        } finally {
            // Runs on both normal and error exits, so deinit() is called once per service() call.
            this.deinit();
        }

        log.info(this.serviceName + " BankPostalMQSendService end process");

    }

    private String fetchFileNameToSend() {

        // The callback result is cast to String; a non-String result throws ClassCastException,
        // which ends the loop through the outer catch.
        String filePath = (String) fetchCallback.invoke();

        return filePath;

    }

    /**
     * Reports the outcome for one path to the result callback and unboxes its Boolean answer.
     */
    private boolean updateState(String fileName, boolean success, String mark) {

        Boolean result = (Boolean) callback.invoke(fileName, success, mark);

        return result;

    }
}
