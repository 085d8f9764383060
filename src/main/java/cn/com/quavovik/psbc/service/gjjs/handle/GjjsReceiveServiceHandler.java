/*
 * Receives message files from a trusted client. An 8-digit length is read once, and then each
 * message is a 3-byte type followed by that many bytes. An SWT body is passed to the callback and
 * the loop waits for another message. An FMT body is passed with an "FMT" marker and ends the
 * connection, and any other type is refused. Every answer is a bare 6-character status, "400000"
 * for success or "401002" for failure, and the socket is always closed in finally.
 */
package cn.com.quavovik.psbc.service.gjjs.handle;

import cn.com.quavovik.eibs.StreamImpl;
import cn.com.quavovik.psbc.service.ServiceTrustManager;
import cn.com.quavovik.psbc.service.gjjs.GjjsConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;

public class GjjsReceiveServiceHandler extends Thread {

    /**
     * 日志
     */
    static final Log log = LogFactory.getLog(GjjsReceiveServiceHandler.class);

    private Socket socket;

    private ICallback callback;

    public GjjsReceiveServiceHandler(Socket socket, ICallback callback) throws IOException {
        this.socket = socket;
        this.callback = callback;
    }

    public void run() {

        // Declared outside the try so finally can close it.
        ByteArrayOutputStream bos = null;
        try {

            String address = socket.getInetAddress().getHostAddress();
            log.info(new StringBuilder("Incomming connection from ").append(address).toString());
            // Untrusted peers are dropped without any status being sent.
            if (!ServiceTrustManager.GjjsConfig.trust(address)) {
                return;
            }
            log.info("trust address, begin message process");
            byte[] buffer = new byte[8];
            IOUtils.readFully(socket.getInputStream(), buffer);

            // The length is read once and reused for every message body on this connection.
            int length = Integer.parseInt(new String(buffer));
            log.info(new StringBuilder("请求报文长度为:").append(length).toString());
            // The loop ends only through a break on a non-SWT type or through an exception. After
            // SWT it blocks for the next type, so a peer that then closes causes an EOFException
            // and a "401002" write attempt. For example, "00000100" followed by "SWT" and 100
            // bytes, then "FMT" and 100 bytes, gets "400000400000" if both callbacks succeed.
            while (true) {

                //接收报文类型
                buffer = new byte[3];
                IOUtils.readFully(socket.getInputStream(), buffer);
                String msgtyp = new String(buffer);
                log.info(new StringBuilder("报文类型为：").append(msgtyp).toString());
                //接收文件内容
                buffer = readMessage(socket.getInputStream(), length);

                bos = new ByteArrayOutputStream();
                IOUtils.write(buffer, bos);
                // SWT keeps the connection open for further messages, unlike FMT.
                if ("SWT".equals(msgtyp)) {
                    //写入文件
                    log.debug("接收完毕,将调用ICallback");
                    boolean callbackResult = storeReceiveFileStream(bos);
                    if (callbackResult) {
                        //返回成功
                        log.debug("ICallback回调返回成功,将发送成功标志");
                        IOUtils.write("400000", socket.getOutputStream());
                    } else {
                        //返回失败
                        log.debug("ICallback回调返回失败,将发送失败标志");
                        IOUtils.write("401002", socket.getOutputStream());
                    }
                } else if ("FMT".equals(msgtyp)) {
                    //写入文件
                    log.debug("境内外币报文接收完毕,将调用ICallback");
                    boolean callbackResult = storeReceiveFileStreamFMT(bos);
                    if (callbackResult) {
                        //返回成功
                        log.debug("ICallback回调返回成功,将发送成功标志");
                        IOUtils.write("400000", socket.getOutputStream());
                    } else {
                        //返回失败
                        log.debug("ICallback回调返回失败,将发送失败标志");
                        IOUtils.write("401002", socket.getOutputStream());
                    }
                    break;
                } else if ("CPS".equals(msgtyp)) {
                    //CIPS业务暂未开通
                    log.debug("CIPS业务暂未开通");
                    // CPS is always refused here, and its body has already been read and
                    // discarded.
                    IOUtils.write("401002", socket.getOutputStream());
                    break;
                } else {
                    log.debug("接收到无效报文指令,将发送失败标志");
                    IOUtils.write("401002", socket.getOutputStream());
                    break;
                }
            }

        } catch (Exception e) {
            log.error("receive message error:",e);
            try {
                // This is a best-effort failure status: a second failure while writing it is
                // ignored.
                IOUtils.write("401002", socket.getOutputStream());
            } catch (Exception e1) {
            }
        } finally {
            log.debug("关闭客户端连接");
            IOUtils.closeQuietly(socket);
            IOUtils.closeQuietly(bos);
        }
    }


    /**
     * The lock is this handler instance. The Boolean is unboxed, so a null callback result throws,
     * and the client receives "401002".
     */
    private synchronized boolean storeReceiveFileStream(ByteArrayOutputStream bos) {
        return (Boolean) callback.invoke(new StreamImpl(new ByteArrayInputStream(bos.toByteArray())), "国际结算服务接口接收待发送报文文件");
    }

    /**
     * Same as the SWT path, but the callback gets a different label and an extra "FMT" argument.
     */
    private synchronized boolean storeReceiveFileStreamFMT(ByteArrayOutputStream bos) {
        return (Boolean) callback.invoke(new StreamImpl(new ByteArrayInputStream(bos.toByteArray())), "国际结算服务接口接收境内外币待发送报文文件", "FMT");
    }

    private synchronized boolean storeReceiveFileStreamCPS(ByteArrayOutputStream bos) {
        return (Boolean) callback.invoke(new StreamImpl(new ByteArrayInputStream(bos.toByteArray())), "国际结算服务接口接收人民币跨境支付待发送报文文件", "CPS");
    }

    /**
     * Reads exactly length bytes in reads of at most 4094. It returns an empty array for 0, throws
     * IOException for a negative length, and throws EOFException if the stream ends early.
     */
    private static byte[] readMessage(InputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("invalid message length: " + length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(GjjsConfig.getPackageSize(length));
        byte[] chunk = new byte[GjjsConfig.getPackageSize(length)];
        int remaining = length;
        while (remaining > 0) {
            int count = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (count < 0) {
                throw new EOFException("unexpected end of stream, " + remaining + " bytes missing");
            }
            out.write(chunk, 0, count);
            remaining -= count;
        }
        return out.toByteArray();
    }

}
