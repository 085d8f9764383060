/*
 * Serves one socket connection per thread: after checking the peer address it reads a
 * length-prefixed JSON request and answers it with a TypedFML32 reply whose RESPCODE/RESPINFO
 * fields carry the outcome. Requests whose currency maps to "CNY" are rejected. All others get a
 * reference from ownCallback stamped in as OWNREF and are handed to callback, whose boolean answer
 * decides acceptance. Any exception produces a 999999 reply instead, and the socket is closed on
 * every path.
 */
package cn.com.quavovik.psbc.service.internationalbill.handle;

import cn.com.quavovik.eibs.StreamImpl;
import cn.com.quavovik.psbc.service.ServiceTrustManager;
import cn.com.quavovik.psbc.service.TuxedoCommonServiceHandler;

import com.quavovik.eibs.interfaceWork.json.JsonConvertor;
import cn.com.quavovik.psbc.service.coin.FML32FieldTable;
import com.quavovik.eibs.interfaceWork.util.CurrencyUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;

import weblogic.wtc.jatmi.TypedFML32;

/**
 * 国际汇票发送中心的服务处理线程
 * 
 */
public class InternationalBillSendServiceHandler extends Thread
{
    static final Log log = LogFactory.getLog(InternationalBillSendServiceHandler.class);
    private Socket socket;
    private ICallback callback;
    private ICallback ownCallback;
    private CurrencyUtil currencyUtil = new CurrencyUtil();

    public InternationalBillSendServiceHandler(Socket s, ICallback callback, ICallback ownCallback) throws IOException
    {
        this.socket = s;
        this.callback = callback;
        this.ownCallback = ownCallback;
    }

    @Override
    public void run()
    {
        // 响应报文
        TypedFML32 fml32 = null;
        TuxedoCommonServiceHandler commonHandler = new TuxedoCommonServiceHandler();
        try
        {
            // Untrusted peers are dropped without any reply; the early return still runs the
            // finally block, so the socket is closed.
            commonHandler.displayRemoteInformation(log, socket);

            // connect trust manager
            if (!commonHandler.isTrustRemoteAddress(ServiceTrustManager.InternationalBillConfig, socket.getInetAddress().getHostAddress()))
                return;

            log.info("trust address, begin message process");

            // 获取请求报文长度
            int messageLength = commonHandler.getMessageLength(socket, 8);
            log.debug("报文长度：" + messageLength);
            // 获取请求报文内容
            byte[] buffer = commonHandler.getMessageData(socket, messageLength, 8);

            // 解析请求报文
            Map<String,Object> map = JsonConvertor.byteToMap(buffer, Map.class);
            // A missing CURRENCY key makes toString() throw NullPointerException, which lands in
            // the catch block and yields a 999999 reply. A rejected request is neither given a
            // reference nor stored.
            if("CNY".equals(currencyUtil.getCurrencyCode(map.get("CURRENCY").toString()))){
                // 本币不支持
                fml32 = commonHandler.getFml32FromMap(map);
                fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
                fml32.Fchg(FML32FieldTable.RESPINFO, 0, "当前交易不支持本币业务");
            }else{
                String ownref = generateReference();
                // 交易号
                map.put("OWNREF", ownref);
                // Re-serialised after OWNREF is added, so the stream handed to callback carries
                // the same reference as the map.
                buffer = JsonConvertor.mapToByte(map);
                log.info("报文内容:");
                log.info(map);
                
                fml32 = commonHandler.getFml32FromMap(map);
    
                // 交易代码
                String pcode = map.get("PCODE").toString();
                log.info(new StringBuilder("InternationalBill PCODE:").append(pcode).toString());
    
                // 落实接收文件
                if (storeReceiveFileStream(map, buffer))
                {
                    fml32.Fchg(FML32FieldTable.RESPCODE, 0, "000000");
                    fml32.Fchg(FML32FieldTable.RESPINFO, 0, "交易已被接受");
                }
                else
                {
                    fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
                    fml32.Fchg(FML32FieldTable.RESPINFO, 0, "系统异常");
                }
            }
            // 发送响应内容
            commonHandler.sendResponse(fml32);
        }
        catch (Exception e)
        {
            log.error(e);
            try
            {
                // fml32 is already set when the failure came after the reply was built, for
                // example in sendResponse, so that reply is reused with its codes overwritten.
                // Otherwise a fresh reply carries only the two response fields.
                if (fml32 == null)
                    fml32 = new TypedFML32();
                fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
                fml32.Fchg(FML32FieldTable.RESPINFO, 0, "系统异常");

                // 发送响应内容
                commonHandler.sendResponse(fml32);
            }
            catch (Exception se)
            {
                log.error(se);
            }
        }
        finally
        {
            log.debug("关闭客户端连接");
            IOUtils.closeQuietly(socket);
        }
    }

    private synchronized boolean storeReceiveFileStream(Map<String,Object> map, byte[] buffer)
    {
        // Unboxes the callback's result; a null result throws NullPointerException, which run()
        // turns into a 999999 reply. The lock is this handler object, and each connection has its
        // own handler.
        return (boolean) callback.invoke(map, new StreamImpl(new ByteArrayInputStream(buffer)));
    }

    private synchronized String generateReference()
    {
        try
        {
            // Waits one second before each reference request; a failed or interrupted pause is
            // only logged and the reference is still fetched.
            Thread.sleep(1000);
        }
        catch (Exception e)
        {
            log.error(e);
        }
        return (String) ownCallback.invoke();
    }
}
