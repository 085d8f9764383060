package com.ibm.mq;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;

import com.ibm.mq.constants.MQConstants;

/**
 * Stand-in for an opened IBM MQ queue: the folder {@code StandIn.folder("mq")/<manager>/<queue>}.
 * Each message is one file holding the message body; its name, {@code yyyyMMddHHmmssSSS-counter.msg}
 * for a put, sorts by put time, and messages are got in name order. A person "puts" a message by
 * dropping a file into the folder (names starting with "." are not messages). A get takes the first
 * file; an empty queue fails with reason 2033 (no message available); the depth counts the files
 * in the folder, so committed messages only.
 */
public class MQQueue {
	static final int MQRC_HOBJ_ERROR = 2019;
	static final int MQRC_NO_MSG_AVAILABLE = 2033;
	static final int MQRC_NOT_OPEN_FOR_INPUT = 2037;
	static final int MQRC_NOT_OPEN_FOR_INQUIRE = 2038;
	static final int MQRC_NOT_OPEN_FOR_OUTPUT = 2039;

	private static final AtomicInteger counter = new AtomicInteger();

	private final MQQueueManager manager;
	private final File folder;
	private final int openOptions;
	private boolean open = true;

	MQQueue(MQQueueManager manager, File folder, int openOptions) {
		this.manager = manager;
		this.folder = folder;
		this.openOptions = openOptions;
		folder.mkdirs();
	}

	public void put(MQMessage message, MQPutMessageOptions options) throws MQException {
		check(MQConstants.MQOO_OUTPUT, MQRC_NOT_OPEN_FOR_OUTPUT);
		File waiting = newWaitingFile();
		File place = new File(folder, waiting.getName());
		try {
			FileUtils.writeByteArrayToFile(waiting, message.body());
		} catch (IOException e) {
			waiting.delete();
			throw failure(e);
		}
		if ((options.options & MQConstants.MQPMO_SYNCPOINT) != 0)
			manager.putInUnit(waiting, place);
		else
			MQQueueManager.move(waiting, place);
	}

	public void get(MQMessage message, MQGetMessageOptions options) throws MQException {
		check(MQConstants.MQOO_INPUT_AS_Q_DEF, MQRC_NOT_OPEN_FOR_INPUT);
		File got = new File(folder, ".got");
		got.mkdirs();
		for (File file : messages()) {
			File waiting = new File(got, file.getName());
			// The rename is the claim: a reader that loses the race moves on to the next file.
			if (waiting.exists() || !file.renameTo(waiting))
				continue;
			try {
				message.setBody(FileUtils.readFileToByteArray(waiting));
			} catch (IOException e) {
				waiting.renameTo(file);
				throw failure(e);
			}
			if ((options.options & MQConstants.MQGMO_SYNCPOINT) != 0)
				manager.getInUnit(waiting, file);
			else
				MQQueueManager.delete(waiting);
			return;
		}
		throw new MQException(MQQueueManager.MQCC_FAILED, MQRC_NO_MSG_AVAILABLE, folder.getName());
	}

	public int getCurrentDepth() throws MQException {
		check(MQConstants.MQOO_INQUIRE, MQRC_NOT_OPEN_FOR_INQUIRE);
		return messages().length;
	}

	public void close() throws MQException {
		if (!open)
			throw new MQException(MQQueueManager.MQCC_FAILED, MQRC_HOBJ_ERROR, folder.getName());
		open = false;
	}

	public boolean isOpen() {
		return open;
	}

	private void check(int option, int reason) throws MQException {
		if (!open)
			throw new MQException(MQQueueManager.MQCC_FAILED, MQRC_HOBJ_ERROR, folder.getName());
		manager.checkConnected();
		if ((openOptions & option) == 0)
			throw new MQException(MQQueueManager.MQCC_FAILED, reason, folder.getName());
	}

	/** The message files in the folder, in name order. */
	private File[] messages() {
		File[] files = folder.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.isFile() && !file.getName().startsWith(".");
			}
		});
		if (files == null)
			return new File[0];
		Arrays.sort(files);
		return files;
	}

	/** A new empty file in the hidden folder .put whose name is free in the queue folder too. */
	private File newWaitingFile() throws MQException {
		File put = new File(folder, ".put");
		put.mkdirs();
		try {
			while (true) {
				String name = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + "-"
						+ String.format("%06d", counter.incrementAndGet() % 1000000) + ".msg";
				File waiting = new File(put, name);
				if (!new File(folder, name).exists() && waiting.createNewFile())
					return waiting;
			}
		} catch (IOException e) {
			throw failure(e);
		}
	}

	private MQException failure(IOException e) {
		MQException mqe = new MQException(MQQueueManager.MQCC_FAILED, MQQueueManager.MQRC_UNEXPECTED_ERROR,
				folder.getName());
		mqe.initCause(e);
		return mqe;
	}
}
