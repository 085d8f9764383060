package com.nantian.cpdsmessage;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.Message;

/**
 * Part of the cpds messaging stand-in: the content of one message, header fields in order plus the
 * data field, behind the {@link Message} the callers pass around (a proxy; the project calls no
 * method of it, so any other than toString, equals and hashCode is unsupported).
 * <p>
 * As a file it is UTF-8 text: one {@code Name=value} line per header field, an empty line, then the
 * data field as it is, e.g. {@code Send_sys_code=99306000000}, {@code File_name=a.xml}, empty line,
 * {@code {"acc_date":"20240102"}}.
 */
class CpdsMessage implements InvocationHandler {
	final Map<String, String> header;
	final String datafield;
	/** Where it was received from ("server/dest/file"), null for a message built to send. */
	final String source;

	CpdsMessage(Map<String, String> header, String datafield, String source) {
		this.header = header;
		this.datafield = datafield;
		this.source = source;
	}

	Message toMessage() {
		return (Message) Proxy.newProxyInstance(Message.class.getClassLoader(), new Class<?>[] { Message.class }, this);
	}

	static CpdsMessage of(Message message) throws CpdsMsgException {
		if (message != null && Proxy.isProxyClass(message.getClass())
				&& Proxy.getInvocationHandler(message) instanceof CpdsMessage)
			return (CpdsMessage) Proxy.getInvocationHandler(message);
		throw new CpdsMsgException("not a cpds message: " + message);
	}

	public Object invoke(Object proxy, Method method, Object[] args) {
		if (method.getName().equals("toString") && args == null)
			return "cpds message " + header;
		if (method.getName().equals("hashCode") && args == null)
			return System.identityHashCode(proxy);
		if (method.getName().equals("equals") && args != null && args.length == 1)
			return proxy == args[0];
		throw new UnsupportedOperationException("cpds stand-in: Message." + method.getName());
	}

	String toText() {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> field : header.entrySet())
			text.append(field.getKey()).append('=').append(field.getValue() == null ? "" : field.getValue()).append('\n');
		return text.append('\n').append(datafield == null ? "" : datafield).toString();
	}

	static CpdsMessage parse(String text, String source) {
		Map<String, String> header = new LinkedHashMap<String, String>();
		int i = 0;
		while (i < text.length()) {
			int end = text.indexOf('\n', i);
			String line = text.substring(i, end < 0 ? text.length() : end);
			i = end < 0 ? text.length() : end + 1;
			if (line.endsWith("\r"))
				line = line.substring(0, line.length() - 1);
			if (line.length() == 0)
				break;
			int eq = line.indexOf('=');
			if (eq > 0)
				header.put(line.substring(0, eq).trim(), line.substring(eq + 1));
		}
		return new CpdsMessage(header, text.substring(i), source);
	}
}
