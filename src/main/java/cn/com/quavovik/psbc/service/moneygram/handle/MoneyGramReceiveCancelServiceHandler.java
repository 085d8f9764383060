/*
 * Handles one parsed request dispatched to it, on an open client socket. run saves the request
 * through requestCallback and builds an FML32 buffer. Unless local test mode fills in fixed
 * values, it sends the map as JSON to a host that IPSwitcher picks from the shared MoneyGram host
 * list. It then merges the reply, saves it through responseCallback and answers the client.
 * Failures answer with code 999999, and the finally block always sends timings and the result code
 * to the monitor queue.
 */
package cn.com.quavovik.psbc.service.moneygram.handle;

import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.TuxedoCommonServiceHandler;
import cn.com.quavovik.psbc.service.mq.SendMessageToMonitorMQ;
import cn.com.quavovik.psbc.service.remote.ServiceHostAddressList;

import com.quavovik.eibs.interfaceWork.json.JsonConvertor;
import com.quavovik.eibs.interfaceWork.remote.IPSwitcher;
import cn.com.quavovik.psbc.service.coin.FML32FieldTable;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.sss.common.model.ICallback;

import weblogic.wtc.jatmi.TypedFML32;

public class MoneyGramReceiveCancelServiceHandler {

    static final Log log = LogFactory.getLog(MoneyGramReceiveCancelServiceHandler.class);

    private Socket socket;
    private ICallback requestCallback;
    private ICallback responseCallback;
    /**
     * Response map, assigned only on success; otherwise null is reported to the monitor.
     */
    private Map<String, Object> tmpmap;
    /**
     * "000000" on success and "999999" once the error path runs; null if the error path throws
     * before setting it.
     */
    private String error;
    /**
     * Taken just before and after building the IPSwitcher, both before sendRequest; null in local
     * test mode.
     */
    private Date begsnddat;
    private Date begrcvdat;

    public MoneyGramReceiveCancelServiceHandler(Socket socket, ICallback requestCallback, ICallback responseCallback) throws IOException {
        this.socket = socket;
        this.requestCallback = requestCallback;
        this.responseCallback = responseCallback;
    }

    public void run(Map<String, Object> map) {
        Date rcvdat = new Date();
        TuxedoCommonServiceHandler commonHandler = new TuxedoCommonServiceHandler();
        TypedFML32 fml32 = null;
        Map<String, Object> responseMap = null;
        try {
            // 保存数据
            storeRequestData(map);
            // 组织报文请求数据
            fml32 = commonHandler.getFml32FromMap(map);
            // Test mode makes no remote call; responseMap stays null until displayFml32Data
            // rebuilds it from the buffer.
            if (ServicePortManager.MoneyGramLocalTest) {
                fml32 = fillTestData(fml32);
            } else {
                begsnddat = new Date();
                IPSwitcher ipSwitcher = new IPSwitcher("速汇金汇款兑付取消", ServiceHostAddressList.MGHostAddressList);
                begrcvdat = new Date();
                byte[] requestData = JsonConvertor.mapToByte(map);
                responseMap = commonHandler.sendRequest(ipSwitcher, requestData);
                fml32 = commonHandler.getFml32FromMap(fml32, responseMap);
            }
            // 控制台输出Fml32内容
            responseMap = commonHandler.displayFml32Data(log, fml32);
            // 保存数据
            storeResponseData(responseMap);
            tmpmap = responseMap;
            error = "000000";
            // 响应客户端
            commonHandler.sendResponse(fml32);
        } catch (Exception e) {
            log.error(e);
            try {
                // If the failure came before fml32 was built, the error reply is built from the
                // request map.
                if (fml32 == null) {
                    fml32 = commonHandler.getFml32FromMap(map);
                }
                // Overwrites occurrence 0 of the response code and text on whatever the buffer
                // already held.
                fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
                fml32.Fchg(FML32FieldTable.RESPINFO, 0, "系统异常");
                error = "999999";
                commonHandler.sendResponse(fml32);
            } catch (Exception se) {
                log.error(se);
            }
        } finally {
            Date enddat = new Date();
            // Runs after success and failure alike, even when no reply could be sent.
            SendMessageToMonitorMQ.invokeSendRTMessage(tmpmap, rcvdat, enddat, begsnddat, begrcvdat, error, "99700010000", "SHJQZ");
        }
    }

    /**
     * 保存请求数据
     */
    private synchronized boolean storeRequestData(Map<String, Object> map) {
        // The callback result is unboxed; null or a non-Boolean throws, and run takes its error
        // path.
        return (boolean) requestCallback.invoke(map);
    }

    /**
     * 保存响应数据
     */
    private synchronized boolean storeResponseData(Map<String, Object> map) {
        return (boolean) responseCallback.invoke(map);
    }

    /**
     * 本地测试模拟的数据
     */
    public TypedFML32 fillTestData(TypedFML32 fml32) {
        // Fills occurrence 0 of RECEIPTNO, RESPCODE and FILLER2 with fixed values; a failure
        // partway is logged and the partly filled buffer is returned.
        try {
            fml32.Fchg(FML32FieldTable.RECEIPTNO, 0, "1234567890");
            fml32.Fchg(FML32FieldTable.RESPCODE, 0, "000000");
            fml32.Fchg(FML32FieldTable.FILLER2, 0, "20140904");
        } catch (Exception e) {
            log.error(e);
        }
        return fml32;
    }

}
