/*
 * Sends a network test request to a Tuxedo service through WebLogic WTC, with the connection
 * factory looked up in JNDI. initWTC keeps one shared TuxedoConnection in static fields and builds
 * a new one only when none exists or the old one is terminated. SendNetWorkTest calls initWTC
 * first, fills an FML32 buffer, calls the service, checks the response code and ends the
 * connection with tpterm, so the next call reconnects. main makes the same service call with a
 * plain string buffer on its own connection and prints either the reply or the stack trace.
 */
package cn.com.quavovik.psbc.util;

import cn.com.quavovik.psbc.service.coin.FML32FieldTable;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weblogic.wtc.gwt.TuxedoConnection;
import weblogic.wtc.gwt.TuxedoConnectionFactory;
import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TypedFML32;
import weblogic.wtc.jatmi.TypedString;

public class TestTexudo {

	private static Log logger = LogFactory.getLog(TestTexudo.class);
	private static TuxedoConnectionFactory tcf = null;
	private static TuxedoConnection tc = null;

	public static synchronized void initWTC() {
		try {
			// tpterm in SendNetWorkTest ends the shared connection, and this check makes a new one
			// instead of reusing it.
			if (tc == null || tc.isTerminated()) {
				Context ct = new InitialContext();
				tcf = (TuxedoConnectionFactory) ct
						.lookup("tuxedo.services.TuxedoConnection");
				tc = tcf.getTuxedoConnection();

				if (tc == null) {
					logger.debug("TuxedoConnection is null");
				} else {
					logger.debug("getTuxedoConnection successed");
				}
			}

		} catch (Exception e) {
			// Failures are only logged, so tc can stay null; tpcall in SendNetWorkTest then
			// throws, and it returns false.
			logger.error("error:", e);
		}
	}

	public static synchronized boolean SendNetWorkTest(String accdat) {
		boolean sendflag = false;
		initWTC();

		Reply reply = null;

		TypedFML32 fml32 = new TypedFML32();

		try {
			// 设置报文

			fml32.Fchg(FML32FieldTable.PCODE, 0, "616030");// 机构号

			fml32.Fchg(FML32FieldTable.CHNLNO, 0, "29");

			// substring(3) drops the first three characters of accdat, so "12345678" gives
			// "45678000"; a value shorter than three characters throws, and false is returned.
			fml32.Fchg(FML32FieldTable.SEQNO, 0, accdat.substring(3) + "000");// 卡号

			fml32.Fchg(FML32FieldTable.LOCALTIME, 0,
					new SimpleDateFormat("HHmmss").format(new Date()));
			fml32.Fchg(FML32FieldTable.LOCALDATE, 0,
					new SimpleDateFormat("yyyyMMdd").format(new Date()));
			fml32.Fchg(FML32FieldTable.CLEARDATE, 0, accdat);// 流水号
			fml32.Fchg(FML32FieldTable.SENDINST, 0, "99306000000");
			fml32.Fchg(FML32FieldTable.DESTINST, 0, "99700010000");
			// RESPCODE is sent empty; the service's reply fills it and is read back below.
			fml32.Fchg(FML32FieldTable.RESPCODE, 0, "");

			reply = tc.tpcall("9930600NetTest", fml32, 0);

			logger.info("tpcall success..........");

			TypedFML32 revfml = null;

			revfml = (TypedFML32) reply.getReplyBuffer();
			String responsecode = (String) revfml.Fget(FML32FieldTable.RESPCODE, 0);
			logger.info(revfml);
			logger.info("responsecode=" + responsecode);

			// 判断返回报文
			if ("0000".equals(responsecode.trim())) {
				// Only a code equal to "0000" after trimming counts as success, and any other code
				// leaves the result false.
				sendflag = true;
			} else {
				logger.info("network test error");
			}
			// tpterm runs only on this normal path; after an exception the connection stays open,
			// and initWTC reuses it while it is not terminated.
			tc.tpterm();
		} catch (Exception e) {
			logger.error("网络测试异常error:", e);
		}
		return sendflag;
	}

	public static void main(String[] args) {
		// The string is sent unchanged as a TypedString to the service that SendNetWorkTest calls,
		// and the reply buffer is printed as text.
		String inStr = "lowercase";
		String outStr = "";
		try {
			Context ctx = new InitialContext();
			TuxedoConnectionFactory tuxedoFactory = (TuxedoConnectionFactory) ctx
					.lookup("tuxedo.services.TuxedoConnection");

			TuxedoConnection tuxedoConn = tuxedoFactory.getTuxedoConnection();
			TypedString xdata = new TypedString(inStr);
			Reply reply = tuxedoConn.tpcall("9930600NetTest", xdata, 0);

			xdata = (TypedString) reply.getReplyBuffer();

			outStr = xdata.toString();
			tuxedoConn.tpterm();
			System.out.println("out = " + outStr);

		} catch (Exception e) {

			outStr = e.getMessage();
			// 先将异常信息写入StringWriter对象中
			StringWriter sw = new StringWriter();
			// The stack trace is written into a StringWriter so that it can be printed as one
			// string after "pw = ".
			PrintWriter pw = new PrintWriter(sw);
			// 再将堆栈信息打印到StringWriter对象中
			e.printStackTrace(pw);
			pw.flush();
			System.out.println("pw = " + sw);

			try {
				sw.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			pw.close();
		}
	}
}
