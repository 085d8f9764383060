/*
 * Processes one already-parsed MoneyGram lookup request on an open client socket. run stores the
 * request through the callback and builds an FML32 buffer from it. Unless local test mode is on,
 * it forwards the map as JSON to a host that IPSwitcher picks from the shared MoneyGram host list.
 * It then merges the reply into the buffer, stores the response and answers the client. Any
 * failure answers with code 999999 instead, and the finally block always reports timings and the
 * result code to the monitor queue.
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

public class MoneyGramDetailLookupHandler {

    static final Log log = LogFactory.getLog(MoneyGramDetailLookupHandler.class);

    private Socket socket;
    private ICallback sendCallback;
    private ICallback responseCallback;
    /**
     * Set only after a successful response is stored, so the monitor message receives null on
     * failure.
     */
    private Map<String, Object> tmpmap;
    private String error;
    /**
     * Both stamps are set only on the remote path and stay null in local test mode.
     */
    private Date begsnddat;
    private Date begrcvdat;

    public MoneyGramDetailLookupHandler(Socket socket, ICallback sendCallback) throws IOException {
        this.socket = socket;
        this.sendCallback = sendCallback;
    }

    public void run(Map<String, Object> map) {
        Date rcvdat = new Date();
        TuxedoCommonServiceHandler commonHandler = new TuxedoCommonServiceHandler();
        TypedFML32 fml32 = null;
        Map<String, Object> responseMap = null;
        try {
            // 保存数据
            storeData(sendCallback, map, true);
            // 组织报文请求数据
            fml32 = commonHandler.getFml32FromMap(map);
            if (ServicePortManager.MoneyGramLocalTest) {
                fml32 = fillTestData(fml32);
            } else {
                begsnddat = new Date();
                IPSwitcher ipSwitcher = new IPSwitcher("速汇金发汇汇票信息查询", ServiceHostAddressList.MGHostAddressList);
                begrcvdat = new Date();
                byte[] requestData = JsonConvertor.mapToByte(map);
                responseMap = commonHandler.sendRequest(ipSwitcher, requestData);
                // Reply fields are merged into the buffer already built from the request.
                fml32 = commonHandler.getFml32FromMap(fml32, responseMap);
            }
            // 控制台输出Fml32内容
            responseMap = commonHandler.displayFml32Data(log, fml32);
            // 保存数据
            storeData(sendCallback, responseMap, false);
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
                fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
                fml32.Fchg(FML32FieldTable.RESPINFO, 0, "系统异常");
                error = "999999";
                commonHandler.sendResponse(fml32);
            } catch (Exception se) {
                log.error(se);
            }
        } finally {
            Date enddat = new Date();
            SendMessageToMonitorMQ.invokeSendRTMessage(tmpmap, rcvdat, enddat, begsnddat, begrcvdat, error, "99700010000", "SHJQZ");
        }
    }

    /**
     * 保存数据
     */
    public synchronized boolean storeData(ICallback callback, Map<String, Object> map, Boolean isRequest) {
        // isRequest is true for the request and false for the response; a null or non-Boolean
        // result throws here, and run treats that as a failure.
        return (boolean) callback.invoke(map, isRequest);
    }

    /**
     * 本地测试模拟的数据
     */
    public TypedFML32 fillTestData(TypedFML32 fml32) {
        // Returns the buffer unchanged, so in test mode the reply carries the request's own
        // fields.
        return fml32;
    }
}
