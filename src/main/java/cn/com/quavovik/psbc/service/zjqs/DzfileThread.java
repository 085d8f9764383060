/*
 * Runs QSSendService.handleCheckFile on its own thread for up to three attempts. It stops at the
 * first true result and waits one second after each false one, including the last.
 */
package cn.com.quavovik.psbc.service.zjqs;

import java.util.List;
import java.util.Map;

public class DzfileThread extends Thread {
	
	private List<String[]> list = null;
	private List<Map<String,String>> resultlistList = null;
	
	public DzfileThread(List<String[]> list,List<Map<String,String>> resultlistList){
		this.list = list;
		this.resultlistList = resultlistList;
	}
	
	@Override
	public void run() {
		for(int i = 0; i < 3;i++){
			boolean flag = QSSendService.handleCheckFile(list, resultlistList);
			if(flag){
				break;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
