/*
 * Runs one EFTP session in a fixed chain: open, put a local file, fetch a remote file into a local
 * directory, then close. Each step runs only if the one before it succeeded.
 */
package cn.com.quavovik.psbc.service.zjqs.test;

import com.nantian.eftp.app.EFTP_APP;

/**
 * EFTP服务端测试程序
 */
public class AppDemo {
	public static void main(String[] args) {

		EFTP_APP eftp = new EFTP_APP();

		int i = eftp.eftp_open("server", "journal", "journal",
				"99700020001");
		// A positive return is the session handle that later calls pass in. Put, get and close
		// report success with 0.
		if (i > 0) {
			System.out.println("open successed!");
			if (eftp.eftp_put(i, "D:\\99700020001PGZ2030092900001_o") == 0) {
				System.out.println("put successed!");
				if (eftp.eftp_remote_get(i, "99700020000",
						"99700020000_CARD_ACCNT_0000_20120229_A_0009_0001.xml",
						"F:/") == 0) {
					System.out.println("get successed!");
					if (eftp.eftp_close(i) == 0)
						System.out.println("close successed!");
					else
						System.out.println("close failed!");
				} else {
					System.out.println("get failed!");
					// The failure branches still close the handle so that the session is released.
					eftp.eftp_close(i);
				}
			} else {
				System.out.println("put failed!");
				eftp.eftp_close(i);
			}
		} else
			System.out.println("open failed!");
	}
}
