/*
 * Serves one account-check request per connection. A trusted client sends an 8-digit decimal
 * length, then that many bytes holding "code|date|syscode". The date and system code go to the
 * callback, which returns a map with a response code and info, three counts and a DATA list of
 * rows. The rows are written back as CRLF-separated, pipe-delimited lines behind an 8-digit
 * byte-length prefix, and every failure is answered through socketWriteError with the same
 * framing. The socket is always closed in finally.
 */
package cn.com.quavovik.psbc.service.gjjs.handle;

import cn.com.quavovik.psbc.service.ServiceTrustManager;
import cn.com.quavovik.psbc.service.gjjs.GjjsConfig;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;

/**
 * 对账报文查询
 *
 */
public class CheckAccountServiceHandler extends Thread {

    /**
     * 日志
     */
    static final Log log = LogFactory.getLog(CheckAccountServiceHandler.class);

    private Socket socket;

    private ICallback callback;

    public CheckAccountServiceHandler(Socket socket, ICallback callback) throws IOException {
        this.socket = socket;
        this.callback = callback;
    }

    public void run() {
        try {
            //验证请求
            String address = socket.getInetAddress().getHostAddress();
            log.info(new StringBuilder("Incomming connection from ").append(address).toString());
            // An untrusted peer gets no reply, and finally still closes the socket.
            if (!ServiceTrustManager.GjjsConfig.trust(address)) {
                return;
            }
            log.info("trust address, begin message process");
            // The header is ASCII digits: "00000027" parses to 27. If it is not numeric, parseInt
            // throws, and the catch replies with code 9011.
            byte[] buffer = new byte[8];
            // readFully throws EOFException if the stream ends before 8 bytes arrive.
            IOUtils.readFully(socket.getInputStream(), buffer);
            log.info(new StringBuilder("请求报文长度:").append(new String(buffer)).toString());
            int messageLength = Integer.parseInt(new String(buffer));
            log.debug(new StringBuilder("buffer 长度：").append(messageLength).toString());

            buffer = readMessage(socket.getInputStream(), messageLength);
            String requestData = new String(buffer);
            log.info(new StringBuilder("报文内容:").append(requestData).toString());
            // String.split drops trailing empty fields, so "CK9009|A|" yields 2 parts and gets
            // 9001, while "CK9009|A|B" yields 3.
            String[] params = requestData.split("\\|");
            log.debug(new StringBuilder("params length:").append(params.length).toString());
            for (String param : params) {
                log.debug(param);
            }
            if (params.length != 3) {
                this.socketWriteError("9001", "request data must give three parameters.");
                return;
            }
            // Uppercasing makes the code case-insensitive, so "ck9009" is accepted.
            if (!"CK9009".equals(params[0].toUpperCase())) {
                this.socketWriteError("9002", "unkown request code,check account please give CK9009");
                return;
            }

            //处理请求
            String accdat = params[1].trim();
            String syscode = params[2].trim();

            // If the callback returns null, the get below throws, and the catch replies 9011.
            Map<String,Object> checkAccountDataMap = getCheckAccountData(accdat, syscode);
            //获取数据正常,写入返回信息
            String respcode = (String)checkAccountDataMap.get("RESPCODE");
            String respinfo = (String)checkAccountDataMap.get("RESPINFO");
            // Any code other than "0000", including a missing one, is forwarded to the client as
            // an error with the callback's info text.
            if(!"0000".equals(respcode)){
                this.socketWriteError(respcode,respinfo);
                return;
            }

            // The first two lines are "code|info" and "all|snd|rcv". String.valueOf writes "null"
            // for a missing count instead of failing.
            String responseData = new StringBuilder(String.valueOf(respcode)).append("|").append(respinfo).append("\r\n")
                    .append(String.valueOf(checkAccountDataMap.get("ALLCOUNT"))).append("|").append(String.valueOf(checkAccountDataMap.get("SNDCOUNT"))).append("|").append(String.valueOf(checkAccountDataMap.get("RCVCOUNT"))).append("\r\n").toString();

            List<Map<String, Object>> data = (List<Map<String, Object>>) checkAccountDataMap.get("DATA");
            // Each row becomes 12 pipe-separated fields ending in CRLF. A missing key or a null
            // DATA list throws before anything is written, so the client gets only the 9011 reply.
            for (Map<String, Object> dataLine : data) {
                responseData = new StringBuilder(String.valueOf(responseData)).append(dataLine.get("OWNREF").toString()).append("|").toString();
                responseData = new StringBuilder(String.valueOf(responseData)).append(dataLine.get("TAG20").toString()).append("|").toString();
                responseData = new StringBuilder(String.valueOf(responseData)).append(dataLine.get("TAG21").toString()).append("|").toString();
                responseData = new StringBuilder(String.valueOf(responseData)).append(dataLine.get("DIR").toString()).append("|").toString();
                responseData = new StringBuilder(String.valueOf(responseData)).append(dataLine.get("SUBTYP").toString()).append("|").toString();
                responseData = new StringBuilder(String.valueOf(responseData)).append(dataLine.get("CUR").toString()).append("|").toString();
                responseData = new StringBuilder(String.valueOf(responseData)).append(dataLine.get("AMOUNT").toString()).append("|").toString();
                responseData = new StringBuilder(String.valueOf(responseData)).append(dataLine.get("ACCOUNT").toString()).append("|").toString();
                responseData = new StringBuilder(String.valueOf(responseData)).append(dataLine.get("VALDAT").toString()).append("|").toString();
                responseData = new StringBuilder(String.valueOf(responseData)).append(dataLine.get("SNDBIC").toString()).append("|").toString();
                responseData = new StringBuilder(String.valueOf(responseData)).append(dataLine.get("RCVBIC").toString()).append("|").toString();
                responseData = new StringBuilder(String.valueOf(responseData)).append(dataLine.get("ACTBIC").toString()).append("\r\n").toString();
            }

            log.debug(new StringBuilder("返回对账报文:").append(responseData).toString());
            // getBytes uses the platform default charset, so the prefix counts encoded bytes, not
            // characters.
            buffer = responseData.getBytes();
            // The length is zero-padded to 8 digits: 27 bytes are sent as "00000027".
            IOUtils.write(String.format("%08d", buffer.length), socket.getOutputStream());
            IOUtils.write(buffer, socket.getOutputStream());
        } catch (Exception e) {
            log.error("parse data error:",e);
            this.socketWriteError("9011", "parse data error.");
        } finally {
            log.debug("关闭客户端连接");
            IOUtils.closeQuietly(socket);
        }
    }


    /**
     * Error replies have the form "code|text\r\n0|0|0" with no trailing CRLF. Write failures are
     * only logged, because this also runs from the catch block.
     */
    private void socketWriteError(String errorCode, String errorText) {
        String responseData = new StringBuilder(String.valueOf(errorCode)).append("|").append(errorText).append("\r\n")
                .append("0|0|0")
                .toString();
        try {
            log.debug(new StringBuilder("返回对账报文:").append(responseData).toString());
            byte[] buffer = responseData.getBytes();
            IOUtils.write(String.format("%08d", buffer.length), socket.getOutputStream());
            IOUtils.write(buffer, socket.getOutputStream());
        } catch (Exception e) {
            log.error(e);
        }
    }


    /**
     * The raw Map from the callback is used unchecked: the caller assumes String codes and a List
     * of row maps.
     */
    private Map getCheckAccountData(String accdat, String syscode) {
        return (Map) callback.invoke(accdat, syscode);
    }


    /**
     * Loops because a single read may return fewer bytes than asked. Each read is capped at 4094
     * bytes, so length 10000 needs at least three reads, for example 4094, 4094 and 1812. Length 0
     * returns an empty array, a negative length throws IOException, and an early end of stream
     * throws EOFException.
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
