/*
 * Serves one accepted MoneyGram receive connection by checking the peer address against the
 * trusted MoneyGram config. It then reads an 8-byte length header and that many bytes of JSON
 * body, and converts the body to a map. It dispatches on PCODE to the select, receive or cancel
 * handler, which answers on the same socket. Every path ends by closing the socket in finally.
 */
package cn.com.quavovik.psbc.service.moneygram.handle;

import cn.com.quavovik.psbc.service.ServiceTrustManager;
import cn.com.quavovik.psbc.service.TuxedoCommonServiceHandler;

import com.quavovik.eibs.interfaceWork.json.JsonConvertor;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;

public class MoneyGramReceiveCommonHandler extends Thread {

    static final Log log = LogFactory.getLog(MoneyGramReceiveCommonHandler.class);

    private Socket socket;
    private ICallback requestCallback;
    private ICallback responseCallback;

    public MoneyGramReceiveCommonHandler(Socket socket, ICallback requestCallback, ICallback responseCallback) throws IOException {
        this.socket = socket;
        this.requestCallback = requestCallback;
        this.responseCallback = responseCallback;
    }

    public void run() {
        try {
            TuxedoCommonServiceHandler commonHandler = new TuxedoCommonServiceHandler();
            // 控制台输出客户端地址及端口号
            commonHandler.displayRemoteInformation(log, socket);
            // 判断是不是可信来源的ip
            if (!commonHandler.isTrustRemoteAddress(ServiceTrustManager.MoneyGramConfig, socket.getInetAddress().getHostAddress())) {
                // Untrusted peers get no reply; the finally block still closes the connection.
                return;
            }
            log.info("trust address, begin message process");
            // 8字节，报文长度
            int messageLength = commonHandler.getMessageLength(socket, 8);
            log.debug("报文长度：" + messageLength);
            // 从Socket中读取报文内容
            byte[] buffer = commonHandler.getMessageData(socket, messageLength, 8);
            // 转为Map
            Map<String, Object> map = JsonConvertor.byteToMap(buffer, Map.class);
            log.info("报文内容:");
            log.info(map);
            // 判断请求方法
            String pcode = map.get("PCODE").toString();
            log.info("MoneyGram PCODE:" + pcode);
            // Only these three codes are handled; any other PCODE gets no reply before the socket
            // is closed.
            if ("631090".equals(pcode)) {
                MoneyGramReceiveSelectServiceHandler handler = new MoneyGramReceiveSelectServiceHandler(socket, requestCallback, responseCallback);
                // Handlers run on this thread, so the socket stays open until they return.
                handler.run(map);
            } else if ("629090".equals(pcode)) {
                MoneyGramReceiveServiceHandler handler = new MoneyGramReceiveServiceHandler(socket, requestCallback, responseCallback);
                handler.run(map);
            } else if ("634060".equals(pcode)) {
                MoneyGramReceiveCancelServiceHandler handler = new MoneyGramReceiveCancelServiceHandler(socket, requestCallback, responseCallback);
                handler.run(map);
            }
        } catch (Exception e) {
            log.error(e);
        } finally {
            log.debug("关闭客户端连接");
            IOUtils.closeQuietly(socket);
        }
    }

}
