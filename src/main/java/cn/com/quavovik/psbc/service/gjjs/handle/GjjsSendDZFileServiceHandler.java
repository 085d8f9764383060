/*
 * Serves one file per accepted connection as its own thread, using fixed-width text codes. Once
 * the peer is trusted and sends "101020", the fetch callback names the file. A header with its
 * base name and length goes out, then the body in chunks, each released by a client "400000". A
 * closing exchange, and any failure once a file was fetched, is reported through the state
 * callback, and run always closes the file stream and socket.
 */
package cn.com.quavovik.psbc.service.gjjs.handle;

import cn.com.quavovik.psbc.service.ServiceTrustManager;
import cn.com.quavovik.psbc.service.gjjs.GjjsConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;

public class GjjsSendDZFileServiceHandler extends Thread {
    static final Log log = LogFactory.getLog(GjjsSendDZFileServiceHandler.class);

    private Socket socket = null;
    private ICallback fetchCallback = null;
    private ICallback callback = null;

    public GjjsSendDZFileServiceHandler(Socket socket, ICallback fetchCallback, ICallback callback) throws IOException {
        this.socket = socket;
        this.fetchCallback = fetchCallback;
        this.callback = callback;
    }

    @Override
    public void run() {
        List<String> list = null;

        FileInputStream fis = null;
        try {
            String incomming = this.socket.getInetAddress().getHostAddress();
            log.info(new StringBuilder().append("Incomming connection from ").append(incomming).toString());
            // An untrusted peer gets no reply; the finally block only closes the socket.
            if (!ServiceTrustManager.GjjsConfig.trust(incomming)) {
                return;
            }
            log.info("trust address, begin message process");

            //receive client command
            byte[] buff = new byte[6];
            // readFully blocks for exactly six bytes and throws if the stream ends first, which
            // lands in the catch path.
            IOUtils.readFully(this.socket.getInputStream(), buff);
            String rev = new String(buff, 0, 6);
            log.info(new StringBuilder().append("请求报文为:").append(rev).toString());
            if (!"101020".equals(rev)) {
                //echo 401002 00
                IOUtils.write("40100200", this.socket.getOutputStream());
                return;
            }
            // The callback's list holds the file name at index 0 and its directory at index 1;
            // null means nothing is pending.
            list = fetchFileNameToSend();
            if (list == null) {
                IOUtils.write("40000000", this.socket.getOutputStream());
                return;
            }
            String uploadDir = list.get(1);
            String filePath = list.get(0);
            File txt2Send = new File(uploadDir, filePath);
            long totalLength = txt2Send.length();
            long sent = 0L;
            fis = new FileInputStream(txt2Send);
            // The header is 43 characters: the code, the base name right-aligned in 26 columns
            // with padding and any spaces turned into X, then the length padded with zeros to nine
            // digits. Example: "ABC.txt" of 1234 bytes gives "40000090", 23 X, "ABC", "000001234".
            // A name over 26 characters is not cut, so the header grows.
            String resp = String.format("40000090%26s%09d", FilenameUtils.getBaseName(filePath), Long.valueOf(totalLength))
                           .replace(' ', 'X');
            log.debug(new StringBuilder().append("Send command:").append(resp).toString());
            IOUtils.write(resp, this.socket.getOutputStream());

            //send file in packages, each one requested by the client

            while (sent < totalLength) {
                // An empty file skips the loop and goes straight to the closing notice; any
                // request other than "400000" ends the session as a failure.
                buff = new byte[6];
                IOUtils.readFully(this.socket.getInputStream(), buff);
                String tmp = new String(buff);
                if ("400000".equals(tmp)) {
                    //echo 20
                    IOUtils.write("20", this.socket.getOutputStream());
                    // The chunk size is derived from the bytes still unsent; readFully throws if
                    // the file holds fewer bytes than that.
                    buff = new byte[GjjsConfig.getPackageSize(totalLength - sent)];
                    IOUtils.readFully(fis, buff);
                    IOUtils.write(buff, this.socket.getOutputStream());
                    sent += buff.length;
                    log.trace(new StringBuilder().append("the txt is:").append(new String(buff)).toString());
                } else {
                    updateState(fis, list, false, new StringBuilder().append("接口发送指定报文错误，错误代码：")
                                                                     .append(tmp).toString());
                    return;
                }
            }
            buff = new byte[6];

            //end
            log.debug("报文全部发送完毕.等待接收下个指令");
            //receive notice
            IOUtils.readFully(this.socket.getInputStream(), buff);
            String notice = new String(buff);
            log.debug(new StringBuilder().append("接收指令:").append(notice).toString());
            if ("400000".equals(notice)) {
                // Success is recorded first, and only if the callback accepts it does the client
                // get "3000" and a last acknowledgement; otherwise it gets "401020".
                if (updateState(fis, list, true, "成功通过接口发送指定报文。")) {
                    log.debug("updateState成功,返回3000");
                    IOUtils.write("3000", this.socket.getOutputStream());
                    buff = new byte[6];
                    log.debug("成功发送3000命令...");
                    IOUtils.readFully(this.socket.getInputStream(), buff);
                    notice = new String(buff);
                    log.debug(new StringBuilder().append("接收反馈:").append(notice).toString());
                    if (!("400000".equals(notice))) {
                        // A bad final acknowledgement calls the callback again with failure, after
                        // success was already recorded.
                        updateState(fis, list, false, "报文结束失败。");
                    }
                    log.debug("成功接收最后的400000...");
                } else {
                    log.debug("updateState失败,返回401020");
                    IOUtils.write("401020", this.socket.getOutputStream());
                }

            } else {
                updateState(fis, list, false, new StringBuilder().append("接口发送报文最后部分错误，错误代码：")
                                                                 .append(notice).toString());
                return;
            }

        } catch (Exception ex) {
            log.error("Send error:", ex);
            try {
                // If this reply write throws, the failure report below is skipped.
                IOUtils.write("40100200", this.socket.getOutputStream());
                if (list != null) {
                    updateState(fis, list, false, new StringBuilder().append("处理过程发生异常：")
                                                                     .append(ex.getMessage())
                                                                     .toString());
                }
            } catch (Exception ex1) {
                // ignore, the connection is closed below
            }

        } finally {
            IOUtils.closeQuietly(fis);
            log.debug("关闭客户端连接");
            IOUtils.closeQuietly(this.socket);
        }
    }

    private List<String> fetchFileNameToSend() {
        return (List<String>) this.fetchCallback.invoke(new Object[0]);
    }

    /**
     * The stream is closed before the callback gets the list, status and message, so the close in
     * finally repeats harmlessly; the Boolean result is unboxed, and a callback exception reaches
     * run's catch block.
     */
    private boolean updateState(FileInputStream fis, List<String> filePath, boolean status, String info) {
        IOUtils.closeQuietly(fis);
        return ((Boolean) this.callback.invoke(new Object[] { filePath, Boolean.valueOf(status), info })).booleanValue();
    }

}
