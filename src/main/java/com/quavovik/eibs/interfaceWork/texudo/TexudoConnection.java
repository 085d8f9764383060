package com.quavovik.eibs.interfaceWork.texudo;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weblogic.wtc.gwt.TuxedoConnection;
import weblogic.wtc.gwt.TuxedoConnectionFactory;
import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TypedFML32;

/**
 * One Tuxedo service reached over WTC: the connection is looked up under the JNDI name
 * tuxedo.services.TuxedoConnection at the first send. send answers null on any failure (no
 * connection, no such service, a failed call) and never throws, so that callers can try their
 * fallback service.
 */
public class TexudoConnection {
	static final Log log = LogFactory.getLog(TexudoConnection.class);

	private final String service;

	private TuxedoConnection tc = null;

	public TexudoConnection(String service) {
		this.service = service;
	}

	/**
	 * Calls the service synchronously (flags 0) with the buffer and answers the reply buffer, or
	 * null when the call fails.
	 */
	public TypedFML32 send(TypedFML32 fml32) {
		try {
			if (tc == null || tc.isTerminated()) {
				Context ct = new InitialContext();
				TuxedoConnectionFactory tcf = (TuxedoConnectionFactory) ct.lookup("tuxedo.services.TuxedoConnection");
				tc = tcf.getTuxedoConnection();
			}
			log.info("tpcall [" + service + "]");
			Reply reply = tc.tpcall(service, fml32, 0);
			log.info("tpcall success");
			return (TypedFML32) reply.getReplyBuffer();
		} catch (Exception e) {
			log.error("tpcall [" + service + "] error:", e);
			return null;
		}
	}

	/** Ends the connection, if one was made. */
	public void close() {
		try {
			if (tc != null && !tc.isTerminated()) {
				tc.tpterm();
			}
		} catch (Exception e) {
			log.error("tpterm [" + service + "] error:", e);
		}
	}
}
