/*
 * When a callback is set, this Quartz job sends a code-table query through
 * TuxedoCommonServiceHandler and then runs the callback; otherwise it sends nothing and only logs.
 */
package com.quavovik.quartz.job;

import cn.com.quavovik.psbc.service.TuxedoCommonServiceHandler;

import com.quavovik.eibs.interfaceWork.json.JsonConvertor;
import com.quavovik.eibs.interfaceWork.remote.IPSwitcher;
import cn.com.quavovik.psbc.util.PropertyUtil;
import com.quavovik.quartz.QuartzJob;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.sss.common.model.ICallback;

/**
 * 速汇金汇款码表查询
 *
 */
public class MoneyGramCodeTabelQueryJob  implements StatefulJob {

	static final Log log = LogFactory.getLog(QuartzJob.class);
	public static ICallback callback=null;
	public void execute(JobExecutionContext arg0) throws JobExecutionException {
		if (callback == null) {
			log.debug("MoneyGramCodeTabelQueryJob回调函数为空");
		} else {
			TuxedoCommonServiceHandler tx = new TuxedoCommonServiceHandler();
			// The target comes from the MGCodeTable key of interface.properties via PropertyUtil.
			IPSwitcher ipSwitcher = new IPSwitcher("速汇金汇款码表查询",PropertyUtil.getCacheProperty("interface.properties", "MGCodeTable"));
			Map<String,Object> mapData = new HashMap<String,Object>();
			mapData.put("PCODE", "CODETABLE");
			// The request body is the one-entry map PCODE=CODETABLE, serialized by JsonConvertor.
			byte[] reqData = JsonConvertor.mapToByte(mapData);
			tx.sendRequest(ipSwitcher, reqData);
			// Runs only after sendRequest returns, so a failure there skips the callback.
			callback.invoke();
		}
	}
}
