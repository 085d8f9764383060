/*
 * Runs one EFTP round trip from the command line: it opens a session, then either uploads a file
 * from the send folder or fetches the file named by a pending notice into the receive folder, and
 * finally closes the session. The first argument picks the mode (default send, matched
 * case-insensitively) and the second names the file to send.
 */
package cn.com.quavovik.psbc.service.eftp.test;

import com.nantian.eftp.app.EFTP_APP;

public class EFTPSendRcvTester {

	public static void main(String[] args) throws Exception {
		System.out.println("begin test");
		String rootPath = "/home/weblogic/data/eftp/";
		EFTP_APP eftp = new EFTP_APP();
		int flag = 0;
		String type = args.length > 0 ? args[0].toLowerCase() : "send";
		String fileName = args.length > 1 ? args[1] : "sendtest.dat";
		String systemId = "99306000000";
		// Only send mode switches to the other system id; any other first argument is treated as
		// receive.
		if("send".equals(type))
			systemId = "99700020001";
		flag = eftp.eftp_open("tcp://203.0.113.28:7223", "journal", "<EFTP_PASSWORD>",systemId);
		
		if (flag <= 0) {
			System.out.println("open failed!");
			return;
		}
		System.out.println("open successed!");
		if("send".equals(type)){
			fileName = rootPath + "send/" + fileName;
			System.out.println("begin to send file:" + fileName);
			if (eftp.eftp_put(flag, fileName) == 0){
				System.out.println("put successed!");
			} else  {
				System.out.println("put failed!");
			}
		} else {
			rootPath = rootPath + "receive/";
			fileName = eftp.eftp_getNotice(flag);
			System.out.println("begin to receive file:" + fileName);
			if(!"".equals(fileName)){
				System.out.println("get notice successed!");
				if (eftp.eftp_get(flag, fileName, rootPath) == 0)
					System.out.println("get successed!");
				else  {
					System.out.println("get failed!");
				}
			} else {
				System.out.println("get notice failed!");
			}
		}
		if (eftp.eftp_close(flag) == 0)
			System.out.println("close successed!");
		else  {
			System.out.println("close failed!");
		}
	}
}
