/*
 * Entry points that start the host's channel services from a caller-supplied IState and callbacks.
 * Most entries get an instance from a service class's getInstance factory, start it, and then keep
 * the calling thread inside the method by polling state.getContinued and calling state.sleep until
 * the state ends. Some entries first call getStatus, which reads a "<prefix>ReqService" flag from
 * a settings map, and do nothing when the flag is off. The MQ entries instead hand the map and the
 * channel name "Swt" or "Ghd" to a static service method and have no wait loop of their own.
 * Several entries register a stop callback on the state before calling start, so that a stop
 * request quietly closes that service's socket.
 */
package cn.com.quavovik.psbc.service;

import cn.com.quavovik.psbc.service.bankpostal.BankPostalMQSendService;
import cn.com.quavovik.psbc.service.bankpostal.BankPostalSendService;
import cn.com.quavovik.psbc.service.bankpostal.SwdStaSendService;
import cn.com.quavovik.psbc.service.branch.JGReceiveServiceBranch;
import cn.com.quavovik.psbc.service.cips.CipsSendService;
import cn.com.quavovik.psbc.service.cleancollection.CleanCollectionSendService;
import cn.com.quavovik.psbc.service.cluster.ClusterClientReceiveService;
import cn.com.quavovik.psbc.service.cluster.ClusterCloudService;
import cn.com.quavovik.psbc.service.cluster.ClusterServerReceiveService;
import cn.com.quavovik.psbc.service.company.CPReceiveServiceCompany;
import cn.com.quavovik.psbc.service.cstar.CoinStarReceiveService;
import cn.com.quavovik.psbc.service.euro.EuroSendService;
import cn.com.quavovik.psbc.service.gjjs.CheckAccountService;
import cn.com.quavovik.psbc.service.gjjs.ReceiveFileService;
import cn.com.quavovik.psbc.service.gjjs.SendCipsDZFileService;
import cn.com.quavovik.psbc.service.gjjs.SendFileService;
import cn.com.quavovik.psbc.service.gssb.GSReceiveFileService;
import cn.com.quavovik.psbc.service.guiyuan.GYReceiveServiceGuiyuan;
import cn.com.quavovik.psbc.service.internationalbill.InternationalBillMQSendService;
import cn.com.quavovik.psbc.service.internationalbill.InternationalBillSendService;
import cn.com.quavovik.psbc.service.mastercard.MastercardService;
import cn.com.quavovik.psbc.service.moneygram.MoneyGramHostStatusRefreshService;
import cn.com.quavovik.psbc.service.moneygram.MoneyGramReceiveService;
import cn.com.quavovik.psbc.service.moneygram.MoneyGramSendService;
import cn.com.quavovik.psbc.service.mq.SendMQService;
import cn.com.quavovik.psbc.service.mq.SendReceiveMQService;
import cn.com.quavovik.psbc.service.rhqz.RQReceiveService;
import cn.com.quavovik.psbc.service.router.RouterService;
import cn.com.quavovik.psbc.service.special.CancelTransactionSendService;
import cn.com.quavovik.psbc.service.special.LostTransactionSendService;
import cn.com.quavovik.psbc.service.special.ModifyTransactionSendService;
import cn.com.quavovik.psbc.service.special.ReturnTransactionSendService;
import cn.com.quavovik.psbc.service.swift.SwtReceiveService;
import cn.com.quavovik.psbc.service.zjqs.QSReceiveService;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

/**
 * 服务入口
 */
public class ServiceManager {
    final static Log log = LogFactory.getLog(ServiceManager.class);
    /**
     * Status codes returned by getStatus; callers in this class compare only against
     * STATUS_NORMAL, so any result other than 1 makes a gated entry skip its service.
     */
    final static int STATUS_CLOSE = 0, STATUS_NORMAL = 1;
    /**
     * Suffix joined to a channel prefix to form the settings key; for example, the prefix
     * "GjsSocketReceive" looks up "GjsSocketReceiveReqService".
     */
    final static String POSTFIX_STATUS = "ReqService";

    static Map map;

    /**
     * @param propPrefix
     *            渠道前缀，例如swt，ghd
     * @return 服务是否开启
     */
    static final int getStatus(Map<String, String> map, String propPrefix) {
        // The flag matches without regard to case: "Y", "y", "X" or "x" give STATUS_NORMAL. Any
        // other text gives STATUS_CLOSE, and so does a missing key, because get then returns null
        // and equalsIgnoreCase(null) is false. Example: with {"SwtMQSendReqService"="x"} and the
        // prefix "SwtMQSend", the key is "SwtMQSendReqService" and the result is 1.
        String status = map.get(propPrefix + POSTFIX_STATUS);
        log.debug("getStatus:" + status);
        if ("Y".equalsIgnoreCase(status) || "X".equalsIgnoreCase(status)) {
            return STATUS_NORMAL;
        }
        return STATUS_CLOSE;
    }

    /**
     * Runs the SWT receive service only when the "SwtMQReceive" flag is on. With the flag off, it
     * logs its first and terminated lines and returns at once, without creating a service or
     * waiting.
     */
    public final static void swiService(final IState state, final Map map,
            final ICallback receiveCallback) throws IOException {
        log.info("<-------- swiService started...");

        // receive
        int status = getStatus(map, "SwtMQReceive");
        if (status == STATUS_NORMAL) {

            // Declared final so the anonymous stop callback below can capture it and reach its
            // socket field.
            final AbstractSocketService sendService = SwtReceiveService.getInstance(state, receiveCallback);

            // Registered before start, so from this point a stop request on the state closes the
            // service socket; closeQuietly swallows any IOException from the close.
            state.setStopCallback(new IState.IStopCallback() {
                @Override
                public void stop() {
                    IOUtils.closeQuietly(sendService.socket);
                }

            });

            sendService.start();
            log.info("<-------- swiService started.");
            // start has already returned by now. This loop is what keeps the entry from returning
            // until getContinued turns false, and state.sleep paces the checks.
            while (state.getContinued()) {
                state.sleep();
            }
        }
        log.info("<-------- swiService terminated.");
    }

    /**
     * Sends on the "Swt" channel through SendMQService when the "SwtMQSend" flag is on. There is
     * no wait loop, so the method returns as soon as SendMQService.service returns, or at once
     * when the flag is off.
     */
    public final static void swoService(IState state, Map map, ICallback fetchToSendCallback,
            ICallback sendCallback) throws IOException {
        log.info("<-------- swoService started...");

        // send
        int status = getStatus(map, "SwtMQSend");
        if (status == STATUS_NORMAL) {
            SendMQService.service(state, "Swt", map, fetchToSendCallback, sendCallback);
        }

        log.info("<-------- swoService terminated.");
    }

    public final static void gjhdService(IState state, Map map, ICallback receiveCallback,
            ICallback fetchToSendCallback, ICallback sendCallback) throws IOException {
        log.info("<-------- gjhdService started...");

        // A single flag, "GhdMQSend", decides whether the combined MQ service for "Ghd" runs, and
        // that service gets the receive callback together with both send callbacks.
        int status = getStatus(map, "GhdMQSend");
        if (status == STATUS_NORMAL) {
            SendReceiveMQService.service(state, "Ghd", map, receiveCallback, fetchToSendCallback, sendCallback);
        }

        log.info("<-------- gjhdService terminated.");
    }

    public final static void gjjsSendService(final IState state, Map map,
            ICallback fetchToSendCallback, ICallback sendCallback) throws IOException {
        log.info("<-------- gjjsSendService starting...");

        // Uses the same "GjsSocketReceive" key as gjjsReceiveService and
        // gjjsSendCipsDZFileService, so one setting turns all three on or off together.
        int status = getStatus(map, "GjsSocketReceive");
        if (status == STATUS_NORMAL) {

            final AbstractSocketService sendService = SendFileService.getInstance(state, fetchToSendCallback,
                    sendCallback);

            state.setStopCallback(new IState.IStopCallback() {
                @Override
                public void stop() {
                    // Same stop behaviour as in swiService: the socket of this send service is
                    // closed quietly when the state is stopped.
                    IOUtils.closeQuietly(sendService.socket);
                }

            });

            sendService.start();
            log.info("<-------- gjjsSendService started.");
            while (state.getContinued()) {
                state.sleep();
            }
        }
        log.info("<-------- gjjsSendService terminated.");
    }

    /**
     * 国际结算CIPS对账文件发送服务，与gjjsSendService共用Gjjs_Send_Port，主机同一时间只运行其中之一
     */
    public final static void gjjsSendCipsDZFileService(final IState state, Map map,
            ICallback fetchToSendCallback, ICallback sendCallback) throws IOException {
        log.info("<-------- gjjsSendCipsDZFileService starting...");

        int status = getStatus(map, "GjsSocketReceive");
        if (status == STATUS_NORMAL) {

            // Apart from the factory class, this follows gjjsSendService step for step: the same
            // flag gate, the same stop callback set before start, and the same wait loop.
            final AbstractSocketService sendService = SendCipsDZFileService.getInstance(state, fetchToSendCallback,
                    sendCallback);

            state.setStopCallback(new IState.IStopCallback() {
                @Override
                public void stop() {
                    IOUtils.closeQuietly(sendService.socket);
                }

            });

            sendService.start();
            log.info("<-------- gjjsSendCipsDZFileService started.");
            while (state.getContinued()) {
                state.sleep();
            }
        }
        log.info("<-------- gjjsSendCipsDZFileService terminated.");
    }

    /**
     * rhqz接收服务
     * 
     * @param callback
     *            接收MsgClientInvokeCallback
     * @param sumCallback
     *            处理总摘要sum记录的回调函数
     * @param fundCallback
     *            处理交易fund记录的回调函数
     * @param detailsCallback
     *            处理交易文件明细记录的回调函数
     * @param fileNameCallback
     *            处理更新文件状态的回调函数
     * @param fetchFileNameCallback
     *            读取文件名称的回调函数
     * @throws IOException
     */
    public final static void rhqzReceiveService(IState state, ICallback callback, ICallback sumCallback,
            ICallback fundCallback, ICallback detailsCallback, ICallback fileNameCallback,
            ICallback fetchFileNameCallback) throws IOException {
        log.info("<-------- rhqzReceiveService starting...");

        // No status flag is checked here, so this entry always builds the RQ receive service. It
        // passes all six callbacks to the factory in parameter order, and the stop callback is set
        // before start.
        final AbstractSocketService receiveService = RQReceiveService.getInstance(state, callback, sumCallback,
                fundCallback, detailsCallback, fileNameCallback, fetchFileNameCallback);

        state.setStopCallback(new IState.IStopCallback() {
            @Override
            public void stop() {
                IOUtils.closeQuietly(receiveService.socket);
            }

        });

        receiveService.start();
        log.info("<-------- rhqzReceiveService started.");

        while (state.getContinued()) { // wait..
            state.sleep();
        }

        log.info("<-------- rhqzReceiveService terminated.");
    }

    public final static void gjjsReceiveService(IState state, Map map, ICallback receiveCallback)
            throws IOException {
        log.info("<-------- gjjsReceiveService starting...");

        int status = getStatus(map, "GjsSocketReceive");
        if (status == STATUS_NORMAL) {
            // The receive side of the gjjs pair is built only when the shared "GjsSocketReceive"
            // flag is on; otherwise the method logs and returns without waiting.
            final AbstractSocketService receiveService = ReceiveFileService.getInstance(state, receiveCallback);

            state.setStopCallback(new IState.IStopCallback() {
                @Override
                public void stop() {
                    IOUtils.closeQuietly(receiveService.socket);
                }

            });

            receiveService.start();
            log.info("<-------- gjjsReceiveService started.");

            while (state.getContinued()) {
                state.sleep();
            }
        }

        log.info("<-------- gjjsReceiveService terminated.");
    }

    /**
     * @description 提供与中金清算客户端相交互的socket服务
     */
    public final static void zjqsReceiveService(IState state, ICallback receiveCallback, ICallback startn,
            ICallback sndpl, ICallback recdz, ICallback numberCallback, ICallback jsResultCallback,
            ICallback dzfileCalllback, ICallback updateDZcallCallback) throws IOException {
        log.info("<-------- QSReceiveService starting...");
        // The nine callbacks go to QSReceiveService in parameter order. No flag is checked and no
        // stop callback is registered, so this method does nothing to the service socket when its
        // loop ends.
        AbstractSocketService receiveService = QSReceiveService.getInstance(state, receiveCallback, startn, sndpl,
                recdz, numberCallback, jsResultCallback, dzfileCalllback, updateDZcallCallback);

        // start is called with no null check, so this entry relies on getInstance returning an
        // instance; a null would raise a NullPointerException here, before the wait loop.
        receiveService.start();
        log.info("<-------- QSReceiveService started.");

        while (state.getContinued()) {
            state.sleep();
        }
        log.info("<-------- QSReceiveService terminated.");
    }

    /**
     * 不启动任何服务,仅等待服务状态结束
     */
    public final static void zjqsSndeiveService(IState state, ICallback receiveCallback, ICallback startn)
            throws IOException {
        // Both log lines are written back to back because nothing is started between them. After
        // that, the method only blocks until the state ends.
        log.info("<-------- zjqsSndeiveService starting...");
        log.info("<-------- zjqsSndeiveService started.");
        while (state.getContinued()) {
            state.sleep();
        }
        log.info("<-------- zjqsSndeiveService terminated.");
    }

    /**
     * 统一机构处理服务
     */
    public final static void jigouReceiveService(String flag, IState state, ICallback receiveCallback)
            throws IOException {
        log.info("<-------- JGReceiveServiceBranch starting...");

        // flag is passed to the factory ahead of the state. The instance is typed as
        // AbstractService rather than AbstractSocketService, and no stop callback is set for it.
        AbstractService receiveService = JGReceiveServiceBranch.getInstance(flag, state, receiveCallback);

        receiveService.start();
        log.info("<-------- JGReceiveServiceBranch started.");

        while (state.getContinued()) {
            state.sleep();
        }
        log.info("<-------- JGReceiveServiceBranch terminated.");
    }

    /**
     * 柜员信息同步服务
     */
    public final static void guiyuanReceiveService(IState state, ICallback receiveCallback)
            throws IOException {
        log.info("<-------- GYReceiveServiceGuiyuan starting...");

        // Same pattern as the jigou entry: the factory gets no flag, start is called without a
        // null check, and no stop callback is registered.
        AbstractService receiveService = GYReceiveServiceGuiyuan.getInstance(state, receiveCallback);

        receiveService.start();
        log.info("<-------- GYReceiveServiceGuiyuan started.");

        while (state.getContinued()) {
            state.sleep();
        }
        log.info("<-------- GYReceiveServiceGuiyuan terminated.");
    }

    public final static void companyService(IState state, ICallback receiveCallback, ICallback selCallback)
            throws IOException {
        log.info("<-------- CPReceiveServiceCompany starting...");

        // Both callbacks go to the company service in parameter order. Like the zjqs entry, it is
        // started with no null check, no flag gate and no stop callback.
        AbstractSocketService receiveService = CPReceiveServiceCompany.getInstance(state, receiveCallback,
                selCallback);

        receiveService.start();
        log.info("<-------- CPReceiveServiceCompany started.");

        while (state.getContinued()) {
            state.sleep();
        }
        log.info("<-------- CPReceiveServiceCompany terminated.");
    }

    public final static void gssbService(IState state, ICallback receiveCallback) throws IOException {
        log.info("<-------- GSReceiveFileService starting...");

        // A single receive callback is passed through, with no gate, no null check and no stop
        // callback before the wait loop.
        AbstractSocketService receiveService = GSReceiveFileService.getInstance(state, receiveCallback);

        receiveService.start();
        log.info("<-------- GSReceiveFileService started.");

        while (state.getContinued()) {
            state.sleep();
        }
        log.info("<-------- GSReceiveFileService terminated.");
    }

    /**
     * @param state
     *            服务状态
     */
    public final static void clusterReceiveService(IState state) throws IOException {
        log.info("<-------- ClusterServerReceiveService starting...");

        // 服务接收服务端
        AbstractSocketService receiveService1 = ClusterServerReceiveService.getInstance(state);

        log.info("<-------- ClusterClientReceiveService starting...");

        // 服务客户端
        AbstractSocketService receiveService2 = ClusterClientReceiveService.getInstance(state);

        if (receiveService1 != null) {
            receiveService1.start();
            log.info("<-------- ClusterServerReceiveService started.");
        } else {
            log.info("获取ClusterServerReceiveService实例失败,服务启动被终止.");
        }

        if (receiveService2 != null) {
            receiveService2.start();
            log.info("<-------- ClusterClientReceiveService started.");
        } else {
            log.info("获取ClusterClientReceiveService实例失败,服务启动被终止.");
        }

        // The loop runs even when both instances were null, so the method still blocks until the
        // state ends. The terminated lines below are written only for instances that were
        // obtained.
        while (state.getContinued()) {
            state.sleep();
        }

        if (receiveService1 != null) {
            log.info("<-------- ClusterServerReceiveService terminated.");
        }
        if (receiveService2 != null) {
            log.info("<-------- ClusterClientReceiveService terminated.");
        }
    }

    /**
     * @param state
     *            服务状态
     */
    public final static void clusterCloudService(IState state, Map<String, Object> map) throws IOException {
        log.info("<-------- ClusterCloudService starting...");

        // The settings map goes straight to the cloud factory. When it returns null, the method
        // logs the failure but still waits out the state instead of returning.
        AbstractSocketService cloudService = ClusterCloudService.getInstance(state, map);

        if (cloudService != null) {
            cloudService.start();
            log.info("<-------- ClusterCloudService started.");
        } else {
            log.info("获取ClusterCloudService实例失败,服务启动被终止.");
        }

        while (state.getContinued()) {
            state.sleep();
        }

        if (cloudService != null) {
            log.info("<-------- ClusterCloudService terminated.");
        }
    }

    public final static void checkAccountService(final IState state, ICallback receiveCallback) throws IOException {
        log.info("<-------- CheckAccountService started...");

        final AbstractSocketService receiveService = CheckAccountService.getInstance(state, receiveCallback);

        // As in rhqzReceiveService, there is no flag gate, and the socket-closing stop callback is
        // set before start.
        state.setStopCallback(new IState.IStopCallback() {
            @Override
            public void stop() {
                IOUtils.closeQuietly(receiveService.socket);
            }

        });

        receiveService.start();

        log.info("<-------- CheckAccountService started.");
        while (state.getContinued()) {
            state.sleep();
        }
        log.info("<-------- CheckAccountService terminated.");
    }

    public final static void moneygramReceiveService(IState state, ICallback requestCallback,
            ICallback responseCallback, ICallback statusRefreshCallback) throws IOException {
        log.info("<-------- MoneyGramReceiveService starting...");

        // Only requestCallback and responseCallback go to the receive service;
        // statusRefreshCallback is kept for the refresh service created after it starts.
        AbstractSocketService moneyGramReceiveService = MoneyGramReceiveService
                .getInstance(state, requestCallback, responseCallback);

        if (moneyGramReceiveService != null) {
            moneyGramReceiveService.start();
            log.info("<-------- MoneyGramReceiveService started.");
        } else {
            log.info("获取MoneyGramReceiveService实例失败,服务启动被终止.");
            // Returning here means the refresh service is never fetched and no wait happens, so
            // the caller gets control back at once.
            return;
        }

        // 状态刷新服务
        MoneyGramHostStatusRefreshService moneyGramHostStatusRefreshService = MoneyGramHostStatusRefreshService
                .getInstance(state, statusRefreshCallback);
        // A missing refresh service is not fatal: it is logged, and the receive service that
        // already started keeps the method in its wait loop on its own.
        if (moneyGramHostStatusRefreshService != null) {
            moneyGramHostStatusRefreshService.start();
            log.info("<-------- MoneyGramHostStatusRefreshService started.");
        } else {
            log.info("获取MoneyGramHostStatusRefreshService实例失败,服务启动被终止.");
        }

        while (state.getContinued()) {
            state.sleep();
        }
        log.info("<-------- MoneyGramReceiveService terminated.");
        // The refresh service's terminated line is written only if it was obtained; the receive
        // service's line is unconditional because reaching this point requires it.
        if (moneyGramHostStatusRefreshService != null) {
            log.info("<-------- MoneyGramHostStatusRefreshService terminated.");
        }
    }

    public final static void moneygramSendService(IState state, ICallback sendCallback) throws IOException {
        log.info("<--------- MoneyGramSendService starting...");

        AbstractSocketService moneyGramSendService = MoneyGramSendService.getInstance(state, sendCallback);
        // With no instance, the method returns before the wait loop, so the caller sees an
        // immediate return instead of a block.
        if (moneyGramSendService != null) {
            moneyGramSendService.start();
            log.info("<--------- MoneyGramSendService started.");
        } else {
            log.info("获取MoneyGramSendService实例失败，服务启动被终止");
            return;
        }
        while (state.getContinued()) {
            state.sleep();
        }
        log.info("<--------- MoneyGramSendService terminated");
    }

    public final static void coinstarReceiveService(IState state, ICallback requestCallback, ICallback responseCallback)
            throws IOException {
        log.info("<-------- CoinStarReceiveService starting...");

        AbstractSocketService coinstarReceiveService = CoinStarReceiveService.getInstance(state, requestCallback,
                responseCallback);

        // Same null handling as the MoneyGram send entry: the failure is logged and the method
        // returns without waiting.
        if (coinstarReceiveService != null) {
            coinstarReceiveService.start();
            log.info("<-------- CoinStarReceiveService started.");
        } else {
            log.info("获取CoinStarReceiveService实例失败,服务启动被终止.");
            return;
        }

        while (state.getContinued()) {
            state.sleep();
        }
        log.info("<-------- CoinStarReceiveService terminated.");
    }

    public final static void bankPostalSendService(IState state, ICallback callback, ICallback owncallback)
            throws IOException {
        log.info("<-------- bankPostalSendService starting...");
        AbstractSocketService bankPostalSendService = BankPostalSendService.getInstance(state, callback, owncallback);

        // The null guard comes first, so start and the wait loop run only when an instance exists.
        if (bankPostalSendService == null) {
            log.info("获取BankPostalSendService实例失败,服务启动被终止.");
            return;
        }
        bankPostalSendService.start();
        log.info("<-------- BankPostalSendService started.");

        while (state.getContinued()) {
            state.sleep();
        }
        log.info("<-------- BankPostalSendService terminated.");

    }

    public final static void bankPostalMQSendService(IState state, Map map,
            ICallback fetchToSendCallback, ICallback sendCallback) throws IOException {
        log.info("<-------- BankPostalMQSendService started...");

        // Gated by the same "SwtMQSend" key as swoService and internationalBillMQSendService, so
        // that one setting enables all three MQ send entries on channel "Swt".
        int status = getStatus(map, "SwtMQSend");
        if (status == STATUS_NORMAL) {
            BankPostalMQSendService.service(state, "Swt", map, fetchToSendCallback, sendCallback);
        }

        log.info("<-------- BankPostalMQSendService terminated.");
    }

    /**
     * 国际业务专用服务SWIFT
     */
    public final static void internationalBillSendService(IState state, ICallback callback, ICallback owncallback)
            throws IOException {
        // The log text here matches the bankPostalSendService lines, so logs alone do not tell the
        // two entries apart; the instance itself comes from InternationalBillSendService.
        log.info("<-------- bankPostalSendService starting...");
        AbstractSocketService internationalBillSendService = InternationalBillSendService.getInstance(state, callback,
                owncallback);

        if (internationalBillSendService == null) {
            log.info("获取BankPostalSendService实例失败,服务启动被终止.");
            return;
        }
        internationalBillSendService.start();
        log.info("<-------- BankPostalSendService started.");

        while (state.getContinued()) {
            state.sleep();
        }
        log.info("<-------- BankPostalSendService terminated.");
    }

    /**
     * 国际业务专用服务MQ
     */
    public final static void internationalBillMQSendService(IState state, Map map,
            ICallback fetchToSendCallback, ICallback sendCallback) throws IOException {
        log.info("<-------- BankPostalMQSendService started...");

        int status = getStatus(map, "SwtMQSend");
        if (status == STATUS_NORMAL) {
            // Same flag and channel as bankPostalMQSendService; only the service class that
            // receives the map and callbacks differs.
            InternationalBillMQSendService.service(state, "Swt", map, fetchToSendCallback, sendCallback);
        }

        log.info("<-------- BankPostalMQSendService terminated.");
    }

    public final static void cleanCollectionSendService(IState state, ICallback callback) throws IOException {
        log.info("<-------- cleanCollectionSendService starting...");
        // Takes a single callback. A null instance is logged and the method returns without
        // waiting.
        AbstractSocketService cleanCollectionSendService = CleanCollectionSendService.getInstance(state, callback);
        if (cleanCollectionSendService == null) {
            log.info("获取CleanCollectionSendService实例失败,服务启动被终止.");
            return;
        }
        cleanCollectionSendService.start();
        log.info("<-------- CleanCollectionSendService started.");

        while (state.getContinued()) {
            state.sleep();
        }
        log.info("<-------- CleanCollectionSendService terminated.");
    }

    /**
     * 欧元专用服务
     */
    public final static void euroSendService(IState state, ICallback callback) throws IOException {
        log.info("<-------- EuroSendService starting...");

        // Same guard, start and wait sequence as the clean collection entry, using the euro
        // factory.
        AbstractSocketService euroSendService = EuroSendService.getInstance(state, callback);
        if (euroSendService == null) {
            log.info("获取EuroSendService实例失败,服务启动被终止.");
            return;
        }
        euroSendService.start();
        log.info("<-------- EuroSendService started.");

        while (state.getContinued()) {
            state.sleep();
        }
        log.info("<-------- EuroSendService terminated.");
    }

    /**
     * 状态接收服务
     */
    public final static void swdStaSendService(IState state, ICallback callback) throws IOException {
        log.info("<-------- SwdStaRcvService starting...");
        // The log lines name SwdStaRcvService while the instance comes from
        // SwdStaSendService.getInstance, so search logs for the former to trace this entry.
        AbstractSocketService swdStaSendService = SwdStaSendService.getInstance(state, callback);
        if (swdStaSendService == null) {
            log.info("获取SwdStaRcvService实例失败,服务启动被终止.");
            return;
        }
        swdStaSendService.start();
        log.info("<-------- SwdStaRcvService started.");

        while (state.getContinued()) {
            state.sleep();
        }
        log.info("<-------- SwdStaRcvService terminated.");
    }

    public final static void specialSendService(IState state, ICallback callback) throws IOException {
        log.info("<-------- CancelTransactionSendService starting...");
        // All four special services get the same callback and are created before any is started.
        // Each is then started or skipped according to its own null check, and the wait loop runs
        // either way.
        AbstractSocketService specialCancelSendService = CancelTransactionSendService.getInstance(state, callback);

        log.info("<-------- ReturnTransactionSendService starting...");
        AbstractSocketService specialReturnSendService = ReturnTransactionSendService.getInstance(state, callback);

        log.info("<-------- ModifyTransactionSendService starting...");
        AbstractSocketService specialModifySendService = ModifyTransactionSendService.getInstance(state, callback);

        log.info("<-------- LostTransactionSendService starting...");
        AbstractSocketService specialLostSendService = LostTransactionSendService.getInstance(state, callback);

        if (specialCancelSendService != null) {
            specialCancelSendService.start();
            log.info("<-------- CancelTransactionSendService started.");
        } else {
            log.info("获取CancelTransactionSendService实例失败,服务启动被终止.");
        }
        if (specialReturnSendService != null) {
            specialReturnSendService.start();
            log.info("<-------- ReturnTransactionSendService started.");
        } else {
            log.info("获取ReturnTransactionSendService实例失败,服务启动被终止.");
        }
        if (specialModifySendService != null) {
            specialModifySendService.start();
            log.info("<-------- ModifyTransactionSendService started.");
        } else {
            log.info("获取ModifyTransactionSendService实例失败,服务启动被终止.");
        }
        if (specialLostSendService != null) {
            specialLostSendService.start();
            log.info("<-------- LostTransactionSendService started.");
        } else {
            log.info("获取LostTransactionSendService实例失败,服务启动被终止.");
        }
        while (state.getContinued()) {
            state.sleep();
        }
        // Terminated lines are written only for the services that were obtained, in the same order
        // in which they were started.
        if (specialCancelSendService != null) {
            log.info("<-------- CancelTransactionSendService terminated.");
        }
        if (specialReturnSendService != null) {
            log.info("<-------- ReturnTransactionSendService terminated.");
        }
        if (specialModifySendService != null) {
            log.info("<-------- ModifyTransactionSendService terminated.");
        }
        if (specialLostSendService != null) {
            log.info("<-------- LostTransactionSendService terminated.");
        }
    }

    public final static void mastercardService(IState state, String flag, ICallback receiveCallback, ICallback callback,
            ICallback storeCallback) throws IOException {
        log.info("<-------- MastercardService starting...");

        // flag is passed after the state, followed by the three callbacks in parameter order.
        AbstractSocketService receiveService = MastercardService
                .getInstance(state, flag, receiveCallback, callback, storeCallback);

        // The wait loop sits inside this branch, so when no instance is returned the method logs
        // and returns at once instead of blocking.
        if (receiveService != null) {
            receiveService.start();
            log.info("<-------- MastercardService started.");

            while (state.getContinued()) {
                state.sleep();
            }
            if (receiveService != null) {
                log.info("<-------- MastercardService terminated.");
            }
        } else {
            log.info("获取MastercardService实例失败,服务启动被终止.");
        }
    }

    public final static void cipsSendService(IState state, ICallback callback) throws IOException {
        log.info("<-------- cipsSendService starting...");
        // Same guard, start and wait sequence as the euro and clean collection entries, using the
        // CIPS factory.
        AbstractSocketService cipsSendService = CipsSendService.getInstance(state, callback);
        if (cipsSendService == null) {
            log.info("获取CipsSendService实例失败,服务启动被终止.");
            return;
        }
        cipsSendService.start();
        log.info("<-------- CipsSendService started.");

        while (state.getContinued()) {
            state.sleep();
        }
        log.info("<-------- CipsSendService terminated.");
    }

    /**
     * <pre>
     * @description 上送路由.
     * @param state
     *   状态.
     * @param callback
     *   回调
     * @throws IOException
     * </pre>
     */
    public final static void routerService(IState state, ICallback callback, ICallback RouterstoreCallback,
            ICallback RouterstatusStaCallback) throws IOException {
        log.info("<-------- routerService starting...");

        // The two Router-prefixed callbacks follow the main callback, in parameter order.
        AbstractSocketService routerService = RouterService.getInstance(state, callback, RouterstoreCallback,
                RouterstatusStaCallback);

        // A null instance ends the method quietly after one log line and throws nothing, unlike a
        // failing start, which is rethrown below.
        if (routerService == null) {
            log.info("获取RouterService实例失败,服务启动被终止.");
            return;
        }
        try {
            routerService.start();
        } catch (Exception e) {
            log.info("<-------- RouterService start failed: " + e);
            throw new IOException(e);
        }
        // Unlike the other entries there is no wait loop, so this method returns as soon as start
        // returns. If start throws any exception, it is logged and passed to the caller as an
        // IOException, with no "started" line.
        log.info("<-------- RouterService started.");
    }

}
