/*
 * Polls a callback on a timer for the current host list, where each entry is a map with "ip",
 * "status" and "fir" keys, and pushes the changes into the shared host list held by
 * ServiceHostAddressList.WUHostAddressList. Each pass parses the addresses into EndPoints carrying
 * their enabled flag. It resets the error counter of any host that is new or whose flag flipped.
 * It replaces the whole list only when such a change occurred or an address seen last pass is
 * gone. It then swaps in a new preferred host if one is marked, and sleeps RefreshMillis before
 * looping again while state says to continue.
 */
package cn.com.quavovik.psbc.service.westernunion;

import cn.com.quavovik.psbc.service.remote.ServiceHostAddressList;

import com.quavovik.eibs.interfaceWork.remote.EndPoint;
import cn.com.quavovik.psbc.util.PropertyUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class WesternUnionHostStatusRefreshService extends Thread {
	static final Log	logger = LogFactory.getLog(WesternUnionHostStatusRefreshService.class);

	private static WesternUnionHostStatusRefreshService instance;
	private IState state;
	private ICallback callback;
	/**
	 * Raw ip strings from the previous pass, including ones that failed to parse; the next pass
	 * compares against them to detect removed addresses.
	 */
	private List<String> knownAddresses = new ArrayList<String>();
	
	/**
	 * 获取刷新时间间隔(单位毫秒，默认30秒)
	 */
	public static Long RefreshMillis=30000L;		
	
	static {
		try {
			// A missing or non-numeric value keeps the 30000 ms default, because Long.parseLong
			// throws NumberFormatException for both null and bad text.
			RefreshMillis=Long.parseLong(PropertyUtil.getCacheProperty("interface.properties", "RefreshMillis"));
		} catch (NumberFormatException e) {
			// 配置缺失或格式错误时使用默认值
		}
	}
	
	/**
	 * Only the first call builds the instance, so later arguments are ignored; the thread is not
	 * started here and the caller must call start().
	 */
	public static WesternUnionHostStatusRefreshService getInstance(final IState state, final ICallback callback) throws IOException {
		if (instance == null) {
			instance = new WesternUnionHostStatusRefreshService(state, callback);
		}
		return instance;
	}

	public WesternUnionHostStatusRefreshService(IState state, ICallback callback) {
		this.state = state;
		this.callback = callback;
	}

	@Override
	public void run() {
		while (state.getContinued()){	
			List<Map<String,String>> addressList=StatusRefreshCallback();
			boolean listChange=false;
			Map<String,Integer> hostAddressErrorMap=ServiceHostAddressList.WUHostAddressList.hostAddressErrorMap;
			String firstAddress=null;
			List<EndPoint> hostAddressList = new ArrayList<EndPoint>();
			List<String> currentAddresses = new ArrayList<String>();
			
			for(Map<String,String> map : addressList){
				String ip=map.get("ip");
				currentAddresses.add(ip);
				// An unparseable address is still recorded in currentAddresses, so it does not
				// count as removed, but it is left out of the new host list.
				EndPoint endPoint=EndPoint.tryParse(ip);
				if(endPoint==null){
					logger.warn("西联路由地址无法解析："+ip);
					continue;
				}
				// parseBoolean is true only for "true" in any case, so a missing or misspelled
				// status marks the host disabled.
				Boolean status=Boolean.parseBoolean(map.get("status"));
				endPoint.setEnabled(status);
				hostAddressList.add(endPoint);
				
				EndPoint oldEndPoint=ServiceHostAddressList.WUHostAddressList.getHostEndPointByHostAddress(ip);
				// For example, a host that was enabled and now reports "false" gets its error
				// counter set back to 0 and forces the list to be replaced.
				if(oldEndPoint==null || oldEndPoint.isEnabled()!=status){
					listChange=true;
					hostAddressErrorMap.put(ip, 0);
					logger.debug("西联路由列表["+ip+"]状态已变更,计数器已被重置");
				}
				String fir=map.get("fir");
				// Any non-empty "fir" marks the host as preferred; if several are marked, the last
				// one in the list wins.
				if(fir!=null && !"".equals(fir)){
					firstAddress=ip;
				}
			}
			
			// With A and B seen last pass and only A now, containsAll is false, so the list is
			// rebuilt even though A itself is unchanged.
			if(!currentAddresses.containsAll(knownAddresses)){
				listChange=true;
			}
			knownAddresses=currentAddresses;
			
			if(listChange){
				ServiceHostAddressList.WUHostAddressList.setHostAddressList(hostAddressList);
				logger.info("西联路由列表已更新：\n"+hostAddressList);
			}
			
			EndPoint oldFirstAddressEndPoint=ServiceHostAddressList.WUHostAddressList.getFirstHostAddress();
			String oldFirstAddress="";
			if(oldFirstAddressEndPoint!=null){
				// The current preferred host is rendered as "ip:port" and compared by plain string
				// equality with the raw ip text from the callback.
				oldFirstAddress=oldFirstAddressEndPoint.getIpAddress()+":"+oldFirstAddressEndPoint.getPort();
			}
			
			// A pass with no "fir" entry leaves the existing preferred host in place.
			if(firstAddress!=null && !firstAddress.equals(oldFirstAddress)){
				ServiceHostAddressList.WUHostAddressList.setFirstHostAddress(EndPoint.tryParse(firstAddress));
				logger.info("西联优先前置机已更新："+firstAddress);
			}
			
			try {
				Thread.sleep(RefreshMillis);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The callback gets an empty argument array, and its result is cast unchecked, so an element
	 * of the wrong type fails later inside run rather than here.
	 */
	private synchronized List<Map<String,String>> StatusRefreshCallback(){
		return (List<Map<String,String>>)this.callback.invoke(new Object[0]);
	}
}
