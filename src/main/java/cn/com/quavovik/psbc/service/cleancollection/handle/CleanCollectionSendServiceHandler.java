/*
 * Serves one clean-collection connection. It checks the peer against the trust configuration, then
 * reads a length-prefixed JSON message. Messages in the local currency are rejected; any other
 * message is handed to the callback for storage. Every result is written into an FML32 buffer
 * whose RESPCODE and RESPINFO fields are sent back as JSON. The finally block always sends that
 * reply, then posts timing and the result code to the monitor queue and closes the socket.
 */
package cn.com.quavovik.psbc.service.cleancollection.handle;

import cn.com.quavovik.eibs.StreamImpl;
import cn.com.quavovik.psbc.service.ServiceTrustManager;
import cn.com.quavovik.psbc.service.TuxedoCommonServiceHandler;
import cn.com.quavovik.psbc.service.mq.SendMessageToMonitorMQ;

import com.quavovik.eibs.interfaceWork.json.JsonConvertor;
import cn.com.quavovik.psbc.service.coin.FML32FieldTable;
import com.quavovik.eibs.interfaceWork.util.CommonUtil;
import com.quavovik.eibs.interfaceWork.util.CurrencyUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;

import weblogic.wtc.jatmi.TypedFML32;

public class CleanCollectionSendServiceHandler extends Thread {

    static final Log log = LogFactory.getLog(CleanCollectionSendServiceHandler.class);
    private Socket socket;
    private ICallback callback;
    private CurrencyUtil currencyUtil = new CurrencyUtil();
    /**
     * Parsed request kept for the monitor call; it stays null when parsing fails or the peer is
     * not trusted.
     */
    private Map<String, Object> tmpmap;
    /**
     * Result code ("000000" or "999999") reported to the monitor; it stays null on the
     * untrusted-address path.
     */
    private String error;

    public CleanCollectionSendServiceHandler(Socket socket, ICallback callback) throws IOException {
        this.socket = socket;
        this.callback = callback;
    }

    @Override
    public void run() {
        Date begdat = new Date();
        TypedFML32 fml32 = new TypedFML32();
        TuxedoCommonServiceHandler commonHandler = new TuxedoCommonServiceHandler();
        try {
            commonHandler.displayRemoteInformation(log, socket);
            if (!commonHandler.isTrustRemoteAddress(ServiceTrustManager.CleanCollectionConfig,
                    socket.getInetAddress().getHostAddress())) {
                // Returning here still runs the finally block, so a reply is attempted from an
                // FML32 buffer with no fields set, and any failure there is only logged.
                return;
            }

            log.info("trust address, begin message process");
            int messageLength = commonHandler.getMessageLength(socket, 8);
            log.debug(new StringBuilder().append("报文长度：").append(messageLength).toString());
            byte[] buffer = commonHandler.getMessageData(socket, messageLength, 8);
            Map<String, Object> map = JsonConvertor.byteToMap(buffer, Map.class);
            // A missing CURRENCY key throws NullPointerException here, which the catch turns into
            // a 999999 "系统异常" reply.
            if ("CNY".equals(currencyUtil.getCurrencyCode(map.get("CURRENCY").toString()))) {
                fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
                fml32.Fchg(FML32FieldTable.RESPINFO, 0, "当前交易不支持本币业务");
                error = "999999";
                log.info("当前交易不支持本币业务");
            } else {
                // The callback receives the map re-serialized to bytes, not the raw bytes read
                // from the socket.
                buffer = JsonConvertor.mapToByte(map);
                log.info("报文内容:");
                log.info(map);
                String pcode = map.get("PCODE").toString();
                log.info(new StringBuilder().append("CleanCollection PCODE:").append(pcode).toString());

                if (storeReceiveFileStream(map, buffer)) {
                    fml32.Fchg(FML32FieldTable.RESPCODE, 0, "000000");
                    fml32.Fchg(FML32FieldTable.RESPINFO, 0, "交易已被接受");
                    log.info("交易已被接受");
                    error = "000000";

                } else {
                    fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
                    fml32.Fchg(FML32FieldTable.RESPINFO, 0, "系统异常");
                    log.info("系统异常1");
                    error = "999999";
                }
            }

            // Only reached when no exception occurred, so the monitor sees the request map only on
            // the normal paths.
            this.tmpmap = map;
        } catch (Exception e) {
            log.error(e);
            try {
                fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
                fml32.Fchg(FML32FieldTable.RESPINFO, 0, "系统异常");
                error = "999999";
                log.info("系统异常2");
            } catch (Exception se) {
                log.error(se);
            }
        } finally {
            Map<String, Object> map = new HashMap<String, Object>();
            try {
                map.put("RESPCODE", CommonUtil.StringToTrim(fml32.Fget(FML32FieldTable.RESPCODE, 0)));
                map.put("RESPINFO", CommonUtil.StringToTrim(fml32.Fget(FML32FieldTable.RESPINFO, 0)));
                byte[] bytes = JsonConvertor.mapToByte(map);
                // The 8-digit prefix counts its own 8 bytes. For example, a 40-byte JSON body is
                // sent as "00000048" followed by the body.
                IOUtils.write(String.format("%08d", bytes.length + 8).getBytes(), socket.getOutputStream());
                IOUtils.write(bytes, socket.getOutputStream());

                Date enddat = new Date();
                // Sent after the reply is written, so monitor latency does not delay the client.
                // The end time covers the reply write.
                SendMessageToMonitorMQ.invokeSendMessage(tmpmap, begdat, enddat, error, "99350000000", "99306000000", "CPD");
                log.info("socket返回结束");
            } catch (Exception e) {
                log.error(e);
            }
            log.debug("关闭客户端连接");
            IOUtils.closeQuietly(socket);
        }
    }

    /**
     * The callback must return a Boolean; a null or other type fails the cast or unboxing and ends
     * in the generic 999999 reply.
     */
    private synchronized boolean storeReceiveFileStream(Map<String, Object> map, byte[] buffer) {

        return (Boolean) callback.invoke(new Object[]{map, new StreamImpl(
                new ByteArrayInputStream(buffer))});

    }
}
