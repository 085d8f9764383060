/*
 * Offers a receive service on port 6103. start accepts connections forever and passes each socket
 * to a new QSReceiveServiceHandler, which it starts. main only prints a regex check.
 */
package cn.com.quavovik.psbc.service.zjqs.test;

import cn.com.quavovik.psbc.service.zjqs.handle.QSReceiveServiceHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 提供接收端服务
 */
public class ReceiveServerTst {

	private ServerSocket ss;

	public ReceiveServerTst() throws IOException {
		ss = new ServerSocket(6103);
	}

	public void start() throws IOException {
		while (true) {
			System.out.println("启动。。。。。");
			Socket s = ss.accept();
			System.out.println("获取一个连接，进行处理");
			new QSReceiveServiceHandler(s, null, null, null, null, null, null, null, null).start();
		}
	}

	public static void main(String[] args) throws IOException {
		double m = 1.3000000001E07;
		// String.valueOf gives 1.3000000001E7 here, in exponent form, so the pattern does not
		// match and false is printed.
		System.out.println(String.valueOf(m).matches("\\d{1,17}\\.\\d{2}0{0,4}"));
		
		System.out.println();
	}
}
