/*
 * Starts, stops and tracks named background service threads, and holds a separate map of per-key
 * Boolean flags. At class load it reads a ThreadGroup from ZkUtils by reflection so that every
 * thread it starts joins that group. startOrStopTask compares a list of task rows (keys tsk, sta,
 * usrnam, timout, slptim) against the running threads, calling startTask or stopTask as needed.
 * startTask builds a context with no screen attached and a module session, starts a ServiceThread
 * and records it in services; stopTask removes the thread from the map and interrupts it. All
 * state is static and shared by every caller.
 */
package cn.com.quavovik.psbc.service;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.sss.common.impl.DefaultLoginContext;
import org.sss.common.impl.ServiceThread;
import org.sss.common.model.IModuleSession;
import org.sss.presentation.zk.ZkContext;
import org.sss.presentation.zk.ZkNullImpl;
import org.sss.presentation.zk.ZkUtils;
import org.sss.util.ContainerUtils;

public class TaskManager {
	
	protected static Log log = LogFactory.getLog(TaskManager.class);
	
	/**
	 * Read from ZkUtils' private field of the same name; if the reflection fails the exception is
	 * only printed and the field stays null, and that null is what startTask then hands to
	 * ServiceThread.
	 */
	private static ThreadGroup threadGroup = null;
	/**
	 * Maps a task name to its started thread; having a key here is what startOrStopTask treats as
	 * the task already running.
	 */
	public static Map<String,ServiceThread> services = null;

	public static Map<String,Boolean> bnsstaMap = new HashMap<String,Boolean>();

	static {
		try {
			Field field = ZkUtils.class.getDeclaredField("threadGroup");
			field.setAccessible(true);
			threadGroup = (ThreadGroup)field.get(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		services = new HashMap<String,ServiceThread>();
	}
	
	@SuppressWarnings("deprecation")
	public static void startOrStopTask(List<Map<String,Object>> taskList) {
		String taskName = null;
		List<String> taskNames = new ArrayList<String>();
		for (Map<String,Object> map : taskList) {
			taskName = (String)map.get("tsk");
			// "sta" must hold a Boolean: a missing value throws NullPointerException on unboxing,
			// which aborts the loop and skips the sweep below.
			if ((Boolean)map.get("sta")) {
				if (!services.containsKey(taskName)) {
					String user = (String)map.get("usrnam");
					// A user that ContainerUtils.isEmpty reports as empty falls back to
					// ZkUtils.userName.
					if (ContainerUtils.isEmpty(user)){
						user = ZkUtils.userName;
					}
					// Both values must be stored as Long objects, because an Integer here fails
					// the cast.
					long timeout = (Long)map.get("timout");
					long millis = (Long)map.get("slptim");
					startTask(taskName, user, timeout, millis);
				}
			} else {
				if (services.containsKey(taskName)) {
					stopTask(taskName);
				}
			}
			// The name is recorded whether the task was started, stopped or left alone. For
			// example, with A and B running and a list holding only A with sta true, A is kept and
			// the sweep below stops B.
			taskNames.add(taskName);
		}
		// Any running task absent from taskList is stopped. stopTask removes the entry from the map, so
		// a copy of its keys is iterated here to avoid ConcurrentModificationException.
		for (String tn : new ArrayList<String>(services.keySet())) {
			if (!taskNames.contains(tn)) {
				stopTask(tn);
			}
		}
	}
	
public static void startTask(String serviceName,String user,long timeout,long millis){
	log.info("starting service:" + serviceName);
	// The GUI (a ZkNullImpl) and the login context are set before the factory call, and the
	// session is set only after the factory has created it from the context.
	ZkContext ctx = new ZkContext();
	ZkNullImpl zkImpl = new ZkNullImpl(ctx);
	ctx.setGui(zkImpl);
	ctx.setAuth(new DefaultLoginContext(user));
	IModuleSession moduleSession = (IModuleSession) ZkUtils.factory.newInstance(ctx);
	ctx.setSession(moduleSession);
	ServiceThread service = new ServiceThread(threadGroup,ctx,moduleSession,serviceName,timeout,millis);
	service.start();
	// Put after start(). Calling startTask directly with a name already present replaces the map
	// entry, and the earlier thread is no longer reachable from the map.
	services.put(serviceName, service);
	log.debug("userName:" + user);
	log.debug("timeout:" + timeout);
	log.debug("millis:" + millis);
	log.info("started service:" + serviceName);
}
@SuppressWarnings("deprecation")
public static void stopTask(String taskName){
	log.info("stopping service:" + taskName);
	// Removing first means an unknown name only logs the "stopping" line and returns.
	ServiceThread service = services.remove(taskName);
	if(service != null){
		service.resetContinued();	
		service.interrupt();
		log.info("stopped service:" + taskName);
	}
}

public static void setBnsstaMap(Map<String,Boolean> bnsstaMap){
	// The caller's map is stored as is, not copied, so getBnssta reads any later changes the
	// caller makes to it.
	TaskManager.bnsstaMap=bnsstaMap;
}

public static Boolean getBnssta(String db){
	// Returns null when the key has no entry.
	return bnsstaMap.get(db);
}
}
