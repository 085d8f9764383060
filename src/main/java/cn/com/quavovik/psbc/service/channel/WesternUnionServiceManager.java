/*
 * Brings up a fixed sequence of socket services for the channel, then holds the calling thread
 * until the shared state says to stop. Each service comes from its own static getInstance factory,
 * which is given the shared IState and, for most services, a request/response callback pair looked
 * up by string key in paramMap. A null instance is logged and skipped, and startup moves on to the
 * next service. After the last one is started, the method polls state.getContinued(), calling
 * state.sleep() between checks, and finally logs one termination line for each instance that was
 * obtained.
 */
package cn.com.quavovik.psbc.service.channel;

import cn.com.quavovik.psbc.service.AbstractSocketService;
import cn.com.quavovik.psbc.service.cstar.AccountFileReceiveService;
import cn.com.quavovik.psbc.service.westernunion.WesternUnionDataQueryCountryService;
import cn.com.quavovik.psbc.service.westernunion.WesternUnionDataQueryFeeService;
import cn.com.quavovik.psbc.service.westernunion.WesternUnionFastSendConfirmService;
import cn.com.quavovik.psbc.service.westernunion.WesternUnionFastSendQueryCompanyService;
import cn.com.quavovik.psbc.service.westernunion.WesternUnionFastSendQueryService;
import cn.com.quavovik.psbc.service.westernunion.WesternUnionHostStatusRefreshService;
import cn.com.quavovik.psbc.service.westernunion.WesternUnionReceiveQueryStatusService;
import cn.com.quavovik.psbc.service.westernunion.WesternUnionReceiveSelectService;
import cn.com.quavovik.psbc.service.westernunion.WesternUnionReceiveService;
import cn.com.quavovik.psbc.service.westernunion.WesternUnionSendConfirmService;
import cn.com.quavovik.psbc.service.westernunion.WesternUnionSendQueryService;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

/**
 * Holds only static members; the single entry point is service, and all per-run data lives in that
 * call's locals, the IState and the map.
 */
public class WesternUnionServiceManager {

	/**
	 * One class-wide logger used for every startup, skip and termination message in this class.
	 */
	static final Log log = LogFactory.getLog(WesternUnionServiceManager.class);

	/**
	 * Blocks the caller until state.getContinued() yields false, so run it on a thread that may
	 * wait for the whole service lifetime. paramMap must be non-null, and every value read from it
	 * must be an ICallback or null, otherwise the cast throws ClassCastException. An IOException
	 * from any step propagates out at once, and every service listed after the failing step is
	 * then never started.
	 */
	public final static void service(IState state, Map<String, Object> paramMap) throws IOException {
		log.info("<-------- WesternUnionSendQueryService starting...");
		// A key missing from paramMap yields null, and that null is passed to the factory as it
		// is. The keys are case-sensitive, so a spelling difference in the caller also results in
		// a null callback.
		ICallback sendMoneyQueryRequestCallback = (ICallback) paramMap.get("SendMoneyQueryRequestCallback");
		ICallback sendMoneyQueryResponseCallback = (ICallback) paramMap.get("SendMoneyQueryResponseCallback");
		AbstractSocketService westernunionSendQueryService = WesternUnionSendQueryService.getInstance(state,
				sendMoneyQueryRequestCallback, sendMoneyQueryResponseCallback);
		// The message in the else branch reads as if startup were terminated, but only this one
		// service is skipped; the remaining services below are still created and started.
		if (westernunionSendQueryService != null) {
			westernunionSendQueryService.start();
			log.info("<-------- WesternUnionSendQueryService started.");
		} else
			log.info("获取WesternUnionSendQueryService实例失败,服务启动被终止.");

		log.info("<-------- WesternUnionSendConfirmService starting...");
		ICallback sendMoneyStoreRequestCallback = (ICallback) paramMap.get("SendMoneyStoreRequestCallback");
		ICallback sendMoneyStoreResponseCallback = (ICallback) paramMap.get("SendMoneyStoreResponseCallback");
		AbstractSocketService westernunionSendConfirmService = WesternUnionSendConfirmService.getInstance(state,
				sendMoneyStoreRequestCallback, sendMoneyStoreResponseCallback);
		if (westernunionSendConfirmService != null) {
			westernunionSendConfirmService.start();
			log.info("<-------- WesternUnionSendConfirmService started.");
		} else
			log.info("获取WesternUnionSendConfirmService实例失败,服务启动被终止.");

		log.info("<-------- WesternUnionFastSendQueryCompanyService starting...");
		// This service takes no callbacks from the map; null is passed for both the request and
		// the response callback.
		AbstractSocketService westernunionFastSendQueryCompanyService = WesternUnionFastSendQueryCompanyService
				.getInstance(state, null, null);
		if (westernunionFastSendQueryCompanyService != null) {
			westernunionFastSendQueryCompanyService.start();
			log.info("<-------- WesternUnionFastSendQueryCompanyService started.");
		} else
			log.info("获取WesternUnionFastSendQueryCompanyService实例失败,服务启动被终止.");

		log.info("<-------- WesternUnionFastSendQueryService starting...");
		ICallback quickPayQueryRequestCallback = (ICallback) paramMap.get("QuickPayQueryRequestCallback");
		ICallback quickPayQueryResponseCallback = (ICallback) paramMap.get("QuickPayQueryResponseCallback");
		AbstractSocketService westernunionFastSendQueryService = WesternUnionFastSendQueryService.getInstance(state,
				quickPayQueryRequestCallback, quickPayQueryResponseCallback);
		if (westernunionFastSendQueryService != null) {
			westernunionFastSendQueryService.start();
			log.info("<-------- WesternUnionFastSendQueryService started.");
		} else
			log.info("获取WesternUnionFastSendQueryService实例失败,服务启动被终止.");

		log.info("<-------- WesternUnionFastSendConfirmService starting...");
		ICallback quickPayStoreRequestCallback = (ICallback) paramMap.get("QuickPayStoreRequestCallback");
		ICallback quickPayStoreResponseCallback = (ICallback) paramMap.get("QuickPayStoreResponseCallback");
		// Every service gets the same state object, so the one getContinued flag checked below
		// governs when this method stops waiting for all of them.
		AbstractSocketService westernunionFastSendConfirmService = WesternUnionFastSendConfirmService.getInstance(state,
				quickPayStoreRequestCallback, quickPayStoreResponseCallback);
		if (westernunionFastSendConfirmService != null) {
			westernunionFastSendConfirmService.start();
			log.info("<-------- WesternUnionFastSendConfirmService started.");
		} else
			log.info("获取WesternUnionFastSendConfirmService实例失败,服务启动被终止.");

		log.info("<-------- WesternUnionReceiveSelectService starting...");
		ICallback receiveMoneyQueryRequestCallback = (ICallback) paramMap.get("ReceiveMoneyQueryRequestCallback");
		ICallback receiveMoneyQueryResponseCallback = (ICallback) paramMap.get("ReceiveMoneyQueryResponseCallback");
		AbstractSocketService westernunionReceiveSelectService = WesternUnionReceiveSelectService
				.getInstance(state, receiveMoneyQueryRequestCallback, receiveMoneyQueryResponseCallback);
		if (westernunionReceiveSelectService != null) {
			westernunionReceiveSelectService.start();
			log.info("<-------- WesternUnionReceiveSelectService started.");
		} else
			log.info("获取WesternUnionReceiveSelectService实例失败,服务启动被终止.");

		log.info("<-------- WesternUnionReceiveService starting...");
		ICallback receiveMoneyStoreRequestCallback = (ICallback) paramMap.get("ReceiveMoneyStoreRequestCallback");
		ICallback receiveMoneyStoreResponseCallback = (ICallback) paramMap.get("ReceiveMoneyStoreResponseCallback");
		AbstractSocketService westernunionReceiveService = WesternUnionReceiveService.getInstance(state,
				receiveMoneyStoreRequestCallback, receiveMoneyStoreResponseCallback);
		if (westernunionReceiveService != null) {
			westernunionReceiveService.start();
			log.info("<-------- WesternUnionReceiveService started.");
		} else
			log.info("获取WesternUnionReceiveService实例失败,服务启动被终止.");

		log.info("<-------- WesternUnionReceiveQueryStatusService starting...");
		// As with the company query service above, both callback arguments are null here.
		AbstractSocketService westernunionReceiveQueryStatusService = WesternUnionReceiveQueryStatusService
				.getInstance(state, null, null);
		if (westernunionReceiveQueryStatusService != null) {
			westernunionReceiveQueryStatusService.start();
			log.info("<-------- WesternUnionReceiveQueryStatusService started.");
		} else
			log.info("获取WesternUnionReceiveQueryStatusService实例失败,服务启动被终止.");

		log.info("<-------- WesternUnionDataQueryFeeService starting...");
		// Same shape as the other callback-free services: only the state is meaningful here, and
		// both callbacks are null.
		AbstractSocketService westernunionDataQueryFeeService = WesternUnionDataQueryFeeService.getInstance(state, null,
				null);
		if (westernunionDataQueryFeeService != null) {
			westernunionDataQueryFeeService.start();
			log.info("<-------- WesternUnionDataQueryFeeService started.");
		} else
			log.info("获取WesternUnionDataQueryFeeService实例失败,服务启动被终止.");

		// This factory takes the state plus one further argument, passed as null; unlike the
		// services above, no "starting" line is logged before it.
		AbstractSocketService westernunionDataQueryCountryService = WesternUnionDataQueryCountryService
				.getInstance(state, null);
		if (westernunionDataQueryCountryService != null) {
			westernunionDataQueryCountryService.start();
			log.info("<-------- WesternUnionDataQueryCountryService started.");
		} else
			log.info("获取WesternUnionDataQueryCountryService实例失败,服务启动被终止.");

		// The only factory here that is given just the state, with no callback argument at all.
		AbstractSocketService accountFileReceiveService = AccountFileReceiveService.getInstance(state);
		if (accountFileReceiveService != null) {
			accountFileReceiveService.start();
			log.info("<-------- AccountFileReceiveService started.");
		} else
			log.info("获取AccountFileReceiveService实例失败,服务启动被终止.");

		// Reads the only single-callback entry from the map; a missing key gives null, which is
		// handed to the factory as it is.
		ICallback statusRefreshCallback = (ICallback) paramMap.get("StatusRefreshCallback");
		// This factory returns the concrete refresh-service type rather than
		// AbstractSocketService, but it is null-checked and started the same way.
		WesternUnionHostStatusRefreshService westernUnionHostStatusRefreshService = WesternUnionHostStatusRefreshService
				.getInstance(state, statusRefreshCallback);
		if (westernUnionHostStatusRefreshService != null) {
			westernUnionHostStatusRefreshService.start();
			log.info("<-------- WesternUnionHostStatusRefreshService started.");
		} else
			log.info("获取WesternUnionHostStatusRefreshService实例失败,服务启动被终止.");

		// Block until the state signals shutdown
		Boolean isContinue = state.getContinued();
		// getContinued returns a Boolean that is unboxed for the loop test, so a null return
		// throws NullPointerException here. A false on the first read skips the loop entirely and
		// goes straight to the termination logs.
		while (isContinue) {
			// The pause between polls is whatever state.sleep() implements; the flag is re-read
			// only after each sleep returns, so shutdown is noticed at most one sleep interval
			// late.
			state.sleep();
			isContinue = state.getContinued();
		}

		// These lines only log; no stop or close method is called on any service here. The null
		// checks mirror the startup checks, so each service that was obtained gets exactly one
		// termination line, and skipped services get none.
		if (westernunionSendQueryService != null)
			log.info("<-------- WesternunionSendQueryService terminated.");
		if (westernunionSendConfirmService != null)
			log.info("<-------- WesternunionSendConfirmService terminated.");
		if (westernunionFastSendQueryCompanyService != null)
			log.info("<-------- WesternunionFastSendQueryCompanyService terminated.");
		if (westernunionFastSendQueryService != null)
			log.info("<-------- WesternunionFastSendQueryService terminated.");
		if (westernunionFastSendConfirmService != null)
			log.info("<-------- WesternunionFastSendConfirmService terminated.");
		if (westernunionReceiveSelectService != null)
			log.info("<-------- WesternunionReceiveSelectService terminated.");
		if (westernunionReceiveService != null)
			log.info("<-------- WesternunionReceiveService terminated.");
		if (westernunionReceiveQueryStatusService != null)
			log.info("<-------- WesternunionReceiveQueryStatusService terminated.");
		if (westernunionDataQueryFeeService != null)
			log.info("<-------- WesternunionDataQueryFeeService terminated.");
		if (westernunionDataQueryCountryService != null)
			log.info("<-------- WesternUnionDataQueryCountryService terminated.");
		// A null at startup, for example a failed AccountFileReceiveService.getInstance,
		// suppresses only that service's line; the lines for the other services are unaffected.
		if (accountFileReceiveService != null)
			log.info("<-------- AccountFileReceiveService terminated.");
		if (westernUnionHostStatusRefreshService != null)
			log.info("<-------- WesternUnionHostStatusRefreshService terminated.");
	}
}
