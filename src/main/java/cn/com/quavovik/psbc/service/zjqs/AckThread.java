package cn.com.quavovik.psbc.service.zjqs;

import cn.com.quavovik.psbc.service.zjqs.handle.QSSendServiceHandler;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends a failed 020780 status ack again in the background: up to three more attempts, one
 * second apart (the request's sequence number changes once per second). It retries through
 * dealTryPCODE020780, which starts no further AckThread.
 */
public class AckThread extends Thread {

	private static final Log log = LogFactory.getLog(AckThread.class);

	private Map<String, String> map = null;

	public AckThread(Map<String, String> map) {
		this.map = map;
	}

	@Override
	public void run() {
		for (int i = 0; i < 3; i++) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			if (QSSendServiceHandler.dealTryPCODE020780(map)) {
				log.info("020780 resent, attempt " + (i + 1));
				return;
			}
		}
		log.error("020780 not sent after 3 more attempts: " + map);
	}
}
