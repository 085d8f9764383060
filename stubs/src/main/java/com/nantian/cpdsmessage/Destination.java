package com.nantian.cpdsmessage;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;

import standin.StandIn;

/**
 * Part of the cpds messaging stand-in: the queue of one destination on one server, the folder
 * {@code StandIn.folder("cpds")/<server>/<destination>}. Each message is one file (format in
 * {@link CpdsMessage}) named {@code yyyyMMddHHmmssSSS-counter.msg}, so names sort by send time;
 * a person sends a message by dropping a file there (names starting with "." are skipped).
 * Receiving takes the first file in name order and deletes it. Sends and receives are recorded in
 * the stand-in record {@code cpds}.
 */
class Destination {
	private static final AtomicInteger counter = new AtomicInteger();

	private final String name;
	private final File folder;

	Destination(String server, String destination) throws CpdsMsgException {
		if (server == null || destination == null)
			throw new CpdsMsgException("no such destination: " + server + "/" + destination);
		name = server + "/" + destination;
		folder = new File(new File(StandIn.folder("cpds"), server), destination);
		folder.mkdirs();
	}

	void send(CpdsMessage message) throws CpdsMsgException {
		try {
			while (true) {
				String file = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + "-"
						+ String.format("%06d", counter.incrementAndGet() % 1000000) + ".msg";
				File target = new File(folder, file);
				File hidden = new File(folder, "." + file);
				if (target.exists() || !hidden.createNewFile())
					continue;
				FileUtils.writeStringToFile(hidden, message.toText(), "UTF-8");
				if (!hidden.renameTo(target))
					throw new IOException("cannot rename " + hidden + " to " + target);
				StandIn.record("cpds", "sent " + name + "/" + file + " " + message.header);
				return;
			}
		} catch (IOException e) {
			throw new CpdsMsgException("send to " + name + " failed: " + e.getMessage(), e);
		}
	}

	/** The first message in name order, taken off the queue, or null when there is none. */
	CpdsMessage take() throws CpdsMsgException {
		File[] files = folder.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.isFile() && !file.getName().startsWith(".");
			}
		});
		if (files == null)
			return null;
		Arrays.sort(files);
		for (File file : files) {
			File taken = new File(folder, "." + file.getName() + ".taken");
			// The rename is the claim: a receiver that loses the race moves on to the next file.
			if (taken.exists() || !file.renameTo(taken))
				continue;
			try {
				CpdsMessage message = CpdsMessage.parse(FileUtils.readFileToString(taken, "UTF-8"),
						name + "/" + file.getName());
				taken.delete();
				StandIn.record("cpds", "received " + message.source + " " + message.header);
				return message;
			} catch (IOException e) {
				taken.renameTo(file);
				throw new CpdsMsgException("receive from " + name + " failed: " + e.getMessage(), e);
			}
		}
		return null;
	}
}
