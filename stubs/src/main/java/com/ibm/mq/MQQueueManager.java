package com.ibm.mq;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import com.ibm.mq.constants.MQConstants;

import standin.StandIn;

/**
 * Stand-in for the IBM MQ queue manager connection; no queue manager runs here. The queue manager
 * is the folder {@code StandIn.folder("mq")/<name>}, each queue a folder under it (see
 * {@link MQQueue}). The connection keeps one unit of work: messages put or got under syncpoint
 * wait in the queue's hidden folders {@code .put} and {@code .got} until {@link #commit()} (put
 * messages appear in the queue folder, got ones are deleted) or {@link #backout()} (put messages
 * are dropped, got ones return under their names, so in their old place); {@link #disconnect()}
 * commits what is left. Host, port and channel are not used.
 * <p>
 * Settings: {@code mq.<name>.ccsid}, the queue manager's CCSID (else the CCSID the client asks for).
 */
public class MQQueueManager {
	static final int MQCC_FAILED = 2;
	static final int MQRC_HCONN_ERROR = 2018;
	static final int MQRC_Q_MGR_NAME_ERROR = 2058;
	static final int MQRC_UNKNOWN_OBJECT_NAME = 2085;
	static final int MQRC_UNEXPECTED_ERROR = 2195;

	private final File folder;
	private final int characterSet;
	private boolean connected;
	/** The unit of work: each entry is the waiting file and its place in the queue folder. */
	private final List<File[]> puts = new ArrayList<File[]>();
	private final List<File[]> gets = new ArrayList<File[]>();

	public MQQueueManager(String name, Hashtable properties) throws MQException {
		if (name == null || name.trim().length() == 0)
			throw new MQException(MQCC_FAILED, MQRC_Q_MGR_NAME_ERROR, name);
		folder = new File(StandIn.folder("mq"), name.trim());
		folder.mkdirs();
		Object ccsid = StandIn.get("mq." + name.trim() + ".ccsid");
		if (ccsid == null && properties != null)
			ccsid = properties.get(MQConstants.CCSID_PROPERTY);
		characterSet = ccsid == null ? 0 : Integer.parseInt(ccsid.toString().trim());
		connected = true;
	}

	public MQQueue accessQueue(String queueName, int openOptions) throws MQException {
		checkConnected();
		if (queueName == null || queueName.trim().length() == 0)
			throw new MQException(MQCC_FAILED, MQRC_UNKNOWN_OBJECT_NAME, queueName);
		return new MQQueue(this, new File(folder, queueName.trim()), openOptions);
	}

	public synchronized void commit() throws MQException {
		checkConnected();
		try {
			for (File[] put : puts)
				move(put[0], put[1]);
			for (File[] get : gets)
				delete(get[0]);
		} finally {
			puts.clear();
			gets.clear();
		}
	}

	public synchronized void backout() throws MQException {
		checkConnected();
		try {
			for (File[] put : puts)
				delete(put[0]);
			for (File[] get : gets)
				move(get[0], get[1]);
		} finally {
			puts.clear();
			gets.clear();
		}
	}

	public synchronized void disconnect() throws MQException {
		if (connected) {
			commit();
			connected = false;
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isOpen() {
		return connected;
	}

	public int getCharacterSet() throws MQException {
		checkConnected();
		return characterSet;
	}

	synchronized void putInUnit(File waiting, File place) {
		puts.add(new File[] { waiting, place });
	}

	synchronized void getInUnit(File waiting, File place) {
		gets.add(new File[] { waiting, place });
	}

	void checkConnected() throws MQException {
		if (!connected)
			throw new MQException(MQCC_FAILED, MQRC_HCONN_ERROR, folder.getName());
	}

	static void move(File from, File to) throws MQException {
		if (!from.renameTo(to))
			throw new MQException(MQCC_FAILED, MQRC_UNEXPECTED_ERROR, "move " + from + " to " + to);
	}

	static void delete(File file) throws MQException {
		if (!file.delete() && file.exists())
			throw new MQException(MQCC_FAILED, MQRC_UNEXPECTED_ERROR, "delete " + file);
	}
}
