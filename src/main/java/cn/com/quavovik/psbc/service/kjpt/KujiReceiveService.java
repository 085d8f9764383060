package cn.com.quavovik.psbc.service.kjpt;

import cn.com.quavovik.psbc.service.kjpt.handle.KujiReceiveServiceHandle;

import com.nantian.cpdsmessage.MsgReceiverDur;

import javax.jms.Message;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KujiReceiveService {

	static final Log log = LogFactory.getLog(KujiReceiveService.class);

	/**
	 * Polls the durable receiver forever and handles each message on this thread. Any exception
	 * is logged, the receiver is recreated after a pause and polling goes on; an interrupt ends
	 * the loop and main simply returns.
	 */
	public static void main(String[] args) {
		int sleeptime = args.length > 0 ? Integer.parseInt(args[0]) : 3000;
		MsgReceiverDur msgRevDur = null;
		Message msg = null;
		while (true) {
			try {
				if (msgRevDur == null) {
					msgRevDur = new MsgReceiverDur("server2", "dest1");
				}
				msg = msgRevDur.receiveMessage();
				if (msg == null) {
					log.info("Message Is NuLL,Please Waiting......");
					// Sleep only when nothing arrived, so back-to-back messages are handled
					// without delay.
					Thread.sleep(sleeptime);
				} else {
					KujiReceiveServiceHandle kjrevHandle = new KujiReceiveServiceHandle();
					kjrevHandle.startServiceHandle(msg);
				}
			} catch (InterruptedException e) {
				log.error("Receive Message Throw Exception............", e);
				return;
			} catch (Exception e) {
				log.error("Receive Message Throw Exception............", e);
				msgRevDur = null;
				try {
					Thread.sleep(sleeptime);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	}
}
