/*
 * Serves one inbound socket connection from an address that passes the RHQZ trust check, reading a
 * 12-byte header whose first six digits give the body length, then the body itself. A body
 * starting with "{" gets a fixed JSON refusal. Any other body is parsed as an 8583 message and
 * routed by TX_CODE to a summary, available-fund or detail query. Each query pulls rows through a
 * constructor-supplied callback, writes a pipe-delimited file under ConstUtil.RHQZ_FILE_PATH,
 * pushes it to the file server and uploads it, then replies on the same socket through
 * sendResponseToRHQZ. Static localdate/localtime, set by initWTC, stamp the replies, and run
 * closes the socket when it finishes.
 */
package cn.com.quavovik.psbc.service.rhqz.handle;

import cn.com.quavovik.eibs.StreamImpl;
import cn.com.quavovik.psbc.client.imp.FileImp;
import cn.com.quavovik.psbc.service.ServiceTrustManager;
import cn.com.quavovik.psbc.service.cluster.ClusterConfig;
import cn.com.quavovik.psbc.service.mq.SendMessageToMonitorMQ;
import cn.com.quavovik.psbc.util.ConstUtil;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;

public class RhqzReceiveServiceHandler extends AbsRhqzServiceHandler {

    static final Log logger = LogFactory.getLog(RhqzReceiveServiceHandler.class);
    /**
     * The accepted connection. run reads from it, the reply methods write to it, and run's finally
     * closes it, so every reply has to be written while run is still executing.
     */
    private Socket socket;
    /**
     * Used only by storeReceiveMassage. The next five callbacks each back exactly one synchronized
     * wrapper method near the end of the class.
     */
    private ICallback callback;
    private ICallback sumCallback;
    private ICallback fundCallback;
    private ICallback detailsCallback;
    private ICallback fileNameCallback;
    private ICallback fetchFileNameCallback;
    private Gson gson;

    private static SimpleDateFormat sf = null;
    /**
     * Static, so every handler instance shares these values. A reply carries the stamp from the
     * most recent initWTC call made by any instance.
     */
    private static String localdate = null;
    private static String localtime = null;

    /**
     * Only stores references. No socket I/O happens until run is called.
     */
    public RhqzReceiveServiceHandler(Socket socket, ICallback callback, ICallback sumCallback, ICallback fundCallback,
                                     ICallback detailsCallback, ICallback fileNameCallback, ICallback fetchFileNameCallback) throws IOException {
        this.socket = socket;
        this.callback = callback;
        this.sumCallback = sumCallback;
        this.fundCallback = fundCallback;
        this.detailsCallback = detailsCallback;
        this.fileNameCallback = fileNameCallback;
        this.fetchFileNameCallback = fetchFileNameCallback;
        gson = new Gson();
    }

    /**
     * Formats the current moment as yyyyMMdd and HHmmss; a call at 9:05:07 sets localtime to
     * "090507". The two values come from separate Date objects, so a call at midnight can pair one
     * day's date with the next instant's time.
     */
    public static void initWTC() {
        try {
            localdate = new SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
            localtime = new SimpleDateFormat("HHmmss").format(new java.util.Date());
        } catch (Exception e) {
            logger.error("error:", e);
        }
    }

    @Override
    public void run() {
        Map<String, Object> msgMap = null;
        boolean flag = true;
        try {
            String address = socket.getInetAddress().getHostAddress();
            logger.info(new StringBuilder("Incomming connection from ").append(address).toString());

            // An untrusted peer gets no reply. The return still passes through the finally block,
            // so the socket is closed.
            if (!ServiceTrustManager.RhqzConfig.trust(address)) return;

            logger.info("trust address, begin message process");
            // The header is always 12 bytes. Only its first six characters are parsed, and the
            // last six are read just to consume them from the stream.
            byte[] buffer = new byte[12];
            IOUtils.readFully(socket.getInputStream(), buffer);
            String header = new String(buffer);

            // For example, a header "000245000000" gives msglen 245. A non-numeric prefix throws
            // NumberFormatException, which is logged at the outer catch before the socket is
            // closed.
            int msglen = Integer.parseInt(header.substring(0, 6));
            logger.info(new StringBuilder("报文长度:").append(msglen).toString());

            // IOUtils.readFully blocks until exactly msglen bytes arrive and throws EOFException
            // if the peer closes early. buffer is then the body alone, which is what analyze8583
            // receives below.
            buffer = new byte[msglen];
            IOUtils.readFully(socket.getInputStream(), buffer);
            // Decoded with the platform default charset.
            String msg = new String(buffer);

            logger.info(new StringBuilder("报文内容").append(msg).toString());
            if (msg.startsWith("{")) {
                // The parsed JSON is only logged. Every JSON request gets the same refusal
                // whatever it contains.
                msgMap = gson.fromJson(msg, Map.class);
                logger.info(new StringBuilder("请求信息:").append(msgMap).toString());
                Map<String, Object> map = new HashMap<String, Object>();
                String rspcod = "99";
                map.put("desp", "NO cips business!");
                logger.debug(new StringBuilder("msgmap:").append(map).toString());
                // The refusal body is {"desp":"NO cips business!"}, encoded in GB2312.
                byte[] bytes = gson.toJson(map).getBytes("GB2312");

                // This length prefix counts its own six digits, the two-character code and the
                // body. A 28-byte body gives "000036", followed by "99" and the body.
                IOUtils.write(String.format("%06d", 6 + 2 + bytes.length), socket.getOutputStream());
                IOUtils.write(rspcod, socket.getOutputStream());
                IOUtils.write(bytes, socket.getOutputStream());

            } else {
                // Refreshes the shared timestamps before dispatch, so the reply built for this
                // request carries its arrival time.
                initWTC();
                String pcode;
                Map<String, String> bitMap = Method8583.analyze8583(buffer);
                logger.info(new StringBuilder("人行前置发送Map:").append(bitMap).toString());

                pcode = bitMap.get("TX_CODE");

                // Only these three codes are handled. Any other TX_CODE produces no reply, and the
                // connection is simply closed.
                if ("200700".contains(pcode)) {
                    dealPCODE200700(bitMap);
                } else if ("200701".contains(pcode)) {
                    dealPCODE200701(bitMap);
                } else if ("200703".contains(pcode)) {
                    dealPCODE200703(bitMap);
                }
            }
        } catch (Exception exc) {
            // Reached for read, parse and dispatch failures. No reply is written from here, so the
            // peer only sees the connection close.
            logger.error("receive message error:", exc);
        } finally {
            logger.debug("关闭客户端连接");
            IOUtils.closeQuietly(socket);
        }
    }

    /**
     * FILLER1 is split on "|", with fields[0] taken as the date and fields[2] as the branch;
     * fields[1] is not read. For example, "D|x|B" queries date D and branch B. Exactly one reply
     * is sent on every path, unless writing that reply throws.
     */
    private void dealPCODE200700(Map msgMap) throws Exception {
        try {
            logger.info("CIPS交易汇总查询");
            String verData[] = new String[4];
            verData[0] = (String) msgMap.get("TX_CODE");
            verData[1] = (String) msgMap.get("CLI_SERIAL_NO");
            verData[2] = (String) msgMap.get("PBOC_DATE");
            verData[3] = (String) msgMap.get("TRANSS_CODE");
            //解析返回map中的FILLER1域
            String filler1 = (String) msgMap.get("FILLER1");
            // A missing FILLER1 throws NullPointerException here, which leads to the "数据库操作异常"
            // reply. String.split drops trailing empty pieces, so "D|x|" yields only two fields.
            String[] fields = filler1.split("\\|");
            logger.info(new StringBuilder("数组长度 :").append(fields.length).toString());
            // With fewer than three fields, no file is built, yet the reply below still reports
            // 000000 and has no FILEINFO.
            if (fields.length >= 3) {
                String dat = fields[0];
                String branch = fields[2];
                //查询数据信息
                List<List<Object>> list = generTransactionSummaryFile(dat, branch);
                //生成交易汇总查询请求文件
                String fileName = getFileName("CHZ", dat);
                //加载文件，上传FTP
                if (!dealTransSumFile(list, dat, fileName)) {
                    // The return prevents the success reply from also being written after this
                    // failure reply.
                    sendResponseToRHQZ(msgMap, "999999", "发送文件异常", "");
                    return;
                }
                //生成返回报文
                msgMap.put("FILEINFO", new StringBuilder(String.valueOf(fileName)).append("|CIPS交易汇总查询文件").toString());
            }
            sendResponseToRHQZ(msgMap, "000000", "请求信息处理成功", "");
        } catch (Exception e) {
            // Catches exceptions from the callbacks and the split. If this reply's own write
            // throws, that exception propagates to run.
            sendResponseToRHQZ(msgMap, "999999", "数据库操作异常", "");
            logger.error("处理查询error:", e);
        }
    }

    /**
     * Same flow as the summary query, but it uses fundCallback, file type CZJ and
     * dealAvailFundFile. At least three FILLER1 fields are needed for a file to be built.
     */
    private void dealPCODE200701(Map msgMap) throws Exception {
        try {
            logger.info("CIPS可用资金查询");
            String verData[] = new String[4];
            verData[0] = (String) msgMap.get("TX_CODE");
            verData[1] = (String) msgMap.get("CLI_SERIAL_NO");
            verData[2] = (String) msgMap.get("PBOC_DATE");
            verData[3] = (String) msgMap.get("TRANSS_CODE");
            //解析返回map中的FILLER1域
            String filler1 = (String) msgMap.get("FILLER1");
            String[] fields = filler1.split("\\|");
            // Fewer than three fields skips the file but still leads to a 000000 reply with no
            // FILEINFO.
            if (fields.length >= 3) {
                String dat = fields[0];
                String branch = fields[2];
                //查询可用资金数据
                List<List<Object>> list = generAvailableFundFile(dat, branch);
                //生成可用资金查询请求文件
                String fileName = getFileName("CZJ", dat);
                //加载文件，上传FTP
                if (!dealAvailFundFile(list, dat, fileName)) {
                    sendResponseToRHQZ(msgMap, "999999", "发送文件异常", "");
                    return;
                }
                //生成返回报文
                msgMap.put("FILEINFO", new StringBuilder(String.valueOf(fileName)).append("|CIPS可用资金查询文件").toString());
            }
            sendResponseToRHQZ(msgMap, "000000", "请求信息处理成功", "");
        } catch (Exception e) {
            sendResponseToRHQZ(msgMap, "999999", "数据库操作异常", "");
            logger.error("处理查询error:", e);
        }
    }

    /**
     * Needs at least eight FILLER1 fields. The whole split array, not just the date and branch, is
     * handed to the detail query callback.
     */
    private void dealPCODE200703(Map msgMap) throws Exception {
        try {
            logger.info("CIPS交易明细查询");
            String verData[] = new String[4];
            verData[0] = (String) msgMap.get("TX_CODE");
            verData[1] = (String) msgMap.get("CLI_SERIAL_NO");
            verData[2] = (String) msgMap.get("PBOC_DATE");
            verData[3] = (String) msgMap.get("TRANSS_CODE");
            //解析返回map中的FILLER1域
            String filler1 = (String) msgMap.get("FILLER1");
            String[] fields = filler1.split("\\|");
            // Only fields[0] is used directly here, both as the file-name date and as the file
            // header date.
            if (fields.length >= 8) {
                String dat = fields[0];
                //查询交易明细数据
                List<List<Object>> list = generTransactionDetailsFile(fields);
                //生成交易明细查询请求文件
                String fileName = getFileName("CMX", dat);
                //加载文件，上传FTP
                if (!dealTransDtailsFile(list, dat, fileName)) {
                    sendResponseToRHQZ(msgMap, "999999", "发送文件异常", "");
                    return;
                }
                //生成返回报文
                msgMap.put("FILEINFO", new StringBuilder(String.valueOf(fileName)).append("|CIPS交易明细查询文件").toString());
            }
            sendResponseToRHQZ(msgMap, "000000", "请求信息处理成功", "");
        } catch (Exception e) {
            sendResponseToRHQZ(msgMap, "999999", "数据库操作异常", "");
            logger.error("处理查询error:", e);
        }
    }

    /**
     * 发送返回消息
     *
     * @param msgMap pcode报文
     * @param mac    认证码
     */
    public void sendResponseToRHQZ(Map msgMap, String responseCode, String responseInfo, String mac) throws Exception {
        logger.info(new StringBuilder("sendResponseToRHQZ CODE:").append(responseCode).toString());
        logger.info(new StringBuilder("sendResponseToRHQZ INFO:").append(responseInfo).toString());
        //返回客户端
        msgMap.put("LOC_TIME", localtime);
        msgMap.put("LOC_DATE", localdate);
        msgMap.put("RET_CODE", responseCode);
        msgMap.put("ADD_RSP_INFO", responseInfo);
        logger.debug(new StringBuilder("msgmap:").append(msgMap).toString());
        logger.debug(new StringBuilder("jsonmsg:").append(new Gson().toJson(msgMap)).toString());

        // Method8583 encodes the map. Any field it cannot encode surfaces as an exception to the
        // caller.
        byte[] rtnbuf = Method8583.make8583(msgMap);
        logger.info(new StringBuilder("rtnbuf :").append(rtnbuf).toString());

        // Unlike the JSON refusal, this prefix counts only the 8583 body. It is followed by six
        // zeros, so the frame mirrors the 12-byte header layout of the incoming request.
        IOUtils.write(String.format("%06d", rtnbuf.length), socket.getOutputStream());
        IOUtils.write("000000", socket.getOutputStream());
        IOUtils.write(rtnbuf, socket.getOutputStream());
        logger.info("Soceket 发送消息成功");
    }

    /**
     * 处理交易汇总文件
     *
     * @param lst      数据list
     * @param accdat   PBOC日期
     * @param fileName 文件名
     */
    public boolean dealTransSumFile(List<List<Object>> lst, String accdat, String fileName) {
        String filePath = ConstUtil.RHQZ_FILE_PATH;

        Map<String, Object> map = new HashMap<String, Object>();
        try {
            StringWriter sw = new StringWriter();
            BufferedWriter bw = new BufferedWriter(sw);

            // 明细数
            int count = 1;
            // 汇总区
            BigDecimal inAmt = new BigDecimal("0");
            BigDecimal outAmt = new BigDecimal("0");
            BigDecimal netAmt = new BigDecimal("0");

            if (lst.size() > 0) {
                bw.newLine();
            }

            for (List<Object> objLst : lst) {
                if (objLst.size() != 6) {
                    continue;
                }
                // 报文索引
                bw.write(String.valueOf(count));
                bw.write("|");
                // PBOC日期
                bw.write(String.format("%8s", objLst.get(0)));
                bw.write("|");
                // 下级行行号
                bw.write(String.format("%8s", objLst.get(1)));
                bw.write("|");
                // 上级参与者名称
                bw.write(objLst.get(2).toString());
                bw.write("|");
                // 借方金额
                inAmt = new BigDecimal((double) objLst.get(3));
                // new BigDecimal(double) keeps the exact binary value, and Formatter rounds
                // BigDecimal HALF_UP, so 0.125 prints as "0.13".
                bw.write(String.format("%.2f", inAmt));
                bw.write("|");
                // 贷方金额
                outAmt = new BigDecimal((double) objLst.get(4));
                bw.write(String.format("%.2f", outAmt));
                bw.write("|");
                // 净额
                netAmt = new BigDecimal((double) objLst.get(5));
                bw.write(String.format("%.2f", netAmt));
                bw.write("|");
                bw.newLine();
                count++;
            }
            bw.flush();
            sw.flush();

            StringBuffer plbuf = sw.getBuffer();

            StringBuilder hdbuf = new StringBuilder();
            hdbuf.append(accdat);
            hdbuf.append("|");
            // Counts every list entry, including rows skipped for having the wrong number of
            // columns.
            hdbuf.append(String.format("%08d", lst.size()));
            hdbuf.append("|");

            // The header goes in front of the already written rows so the file reads header first.
            plbuf.insert(0, hdbuf);

            //写入文件
            File file = new File(filePath, fileName);
            FileOutputStream fos = new FileOutputStream(file);
            try {
                // Encoded with the platform default charset. An existing file with the same name
                // is overwritten.
                fos.write(plbuf.toString().getBytes());
            } finally {
                fos.close();
            }
            logger.info(new StringBuilder("文件路径：").append(file.getPath()).toString());
            //存平台服务器
            FileImp fimp = new FileImp();
            // The file-server result only changes the log line. The method's return depends solely
            // on uploadFile below.
            boolean flg = fimp.fsUpload(file.getPath());
            if (flg) {
                logger.info("uploadToFileServerSuccess.");
            } else {
                logger.info("uploadToFileServerFailure.");
            }
            //上传文件
            Date begdat = new Date();
            // Times the upload and reports the outcome under type CHZ to the monitoring queue on
            // both success and failure.
            if (uploadFile(filePath, fileName, ConstUtil.RHQZ_SYSTEM_CODE)) {
                // 消息监控
                Date enddat = new Date();
                SendMessageToMonitorMQ.invokeSendFile(begdat, enddat, "CHZ", "发送", ConstUtil.RHQZ_SYSTEM_CODE, "true", fileName, filePath);
                return true;
            } else {
                // 消息监控
                Date enddat = new Date();
                SendMessageToMonitorMQ.invokeSendFile(begdat, enddat, "CHZ", "发送", ConstUtil.RHQZ_SYSTEM_CODE, "false", fileName, filePath);
                // 有数据，文件已生成，但是文件发送失败
                map.put("ReturnCode", false);
                map.put("ReturnDesc", "发送文件异常，请检查eftp服务相关配置!!!");
                return false;
            }
        } catch (Exception e) {
            logger.error("发送文件error:", e);
            return false;
        }
    }

    /**
     * 处理可用资金文件
     *
     * @param lst      数据list
     * @param accdat   PBOC日期
     * @param fileName 文件名
     */
    public boolean dealAvailFundFile(List<List<Object>> lst, String accdat, String fileName) {
        String filePath = ConstUtil.RHQZ_FILE_PATH;
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            StringWriter sw = new StringWriter();
            BufferedWriter bw = new BufferedWriter(sw);

            // 明细区
            BigDecimal inAmt = new BigDecimal("0");
            BigDecimal outAmt = new BigDecimal("0");
            BigDecimal nextAmt = new BigDecimal("0");

            if (lst.size() > 0) {
                bw.newLine();
            }

            for (List<Object> objLst : lst) {
                if (objLst.size() != 6) {
                    continue;
                }
                // PBOC日期
                bw.write(String.format("%8s", objLst.get(0)));
                bw.write("|");
                // 下级行行号
                bw.write(String.format("%8s", objLst.get(1)));
                bw.write("|");
                // 上级参与者名称
                bw.write(String.format("%-120s", objLst.get(2)));
                bw.write("|");
                // 借方金额
                inAmt = new BigDecimal((double) objLst.get(3));
                // %024.2f zero-pads to 24 characters, so 1234.5 becomes seventeen zeros followed
                // by "1234.50".
                bw.write(String.format("%024.2f", inAmt));
                bw.write("|");
                // 贷方金额
                outAmt = new BigDecimal((double) objLst.get(4));
                bw.write(String.format("%024.2f", outAmt));
                bw.write("|");
                bw.newLine();
            }
            bw.flush();
            sw.flush();

            StringBuffer plbuf = sw.getBuffer();

            StringBuilder hdbuf = new StringBuilder();
            hdbuf.append(accdat);
            hdbuf.append("|");
            // Counts all list entries, including rows skipped for a column count other than six.
            hdbuf.append(String.format("%08d", lst.size()));
            hdbuf.append("|");

            plbuf.insert(0, hdbuf);

            //写入文件
            File file = new File(filePath, fileName);
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(plbuf.toString().getBytes());
            } finally {
                fos.close();
            }
            logger.info(new StringBuilder("文件路径：").append(file.getPath()).toString());
            //存平台服务器
            FileImp fimp = new FileImp();
            boolean flg = fimp.fsUpload(file.getPath());
            if (flg) {
                logger.info("uploadToFileServerSuccess.");
            } else {
                logger.info("uploadToFileServerFailure.");
            }
            //上传文件
            Date begdat = new Date();
            if (uploadFile(filePath, fileName, ConstUtil.RHQZ_SYSTEM_CODE)) {
                // 消息监控
                Date enddat = new Date();
                // Reports the outcome under type CZJ, with a "true" or "false" status string
                // matching the upload result.
                SendMessageToMonitorMQ.invokeSendFile(begdat, enddat, "CZJ", "发送", ConstUtil.RHQZ_SYSTEM_CODE, "true", fileName, filePath);
                return true;
            } else {
                // 消息监控
                Date enddat = new Date();
                SendMessageToMonitorMQ.invokeSendFile(begdat, enddat, "CZJ", "发送", ConstUtil.RHQZ_SYSTEM_CODE, "false", fileName, filePath);
                // 有数据，文件已生成，但是文件发送失败
                map.put("ReturnCode", false);
                map.put("ReturnDesc", "发送文件异常，请检查eftp服务相关配置!!!");
                return false;
            }
        } catch (Exception e) {
            logger.error("发送批量结算文件error:", e);
            return false;
        }
    }

    /**
     * 处理交易明细文件
     *
     * @param lst      数据list
     * @param accdat   PBOC日期
     * @param fileName 文件名
     */
    public boolean dealTransDtailsFile(List<List<Object>> lst, String accdat, String fileName) {
        String filePath = ConstUtil.RHQZ_FILE_PATH;
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            StringWriter sw = new StringWriter();
            BufferedWriter bw = new BufferedWriter(sw);

            if (lst.size() > 0) {
                bw.newLine();
            }

            for (List<Object> objLst : lst) {
                if (objLst.size() != 21) {
                    continue;
                }
                // PBOC日期
                bw.write(String.format("%8d", objLst.get(0)));
                bw.write("|");
                // 交易类型
                bw.write(String.format("%6d", objLst.get(1)));
                bw.write("|");
                // 交易金额
                BigDecimal amt = new BigDecimal((double) objLst.get(2));
                bw.write(String.format("%024.2f", amt));
                bw.write("|");
                // 交易时间
                bw.write(String.format("%14s", objLst.get(3)));
                bw.write("|");
                // 借方户名
                bw.write(String.format("%-120s", objLst.get(4)));
                bw.write("|");
                // 借方账号
                bw.write(String.format("%32s", objLst.get(5)));
                bw.write("|");
                // 贷方账号
                bw.write(String.format("%-120s", objLst.get(6)));
                bw.write("|");
                // 贷方户名
                bw.write(String.format("%-120s", objLst.get(7)));
                bw.write("|");
                // 录入日期
                bw.write(String.format("%14s", objLst.get(8)));
                bw.write("|");
                // 主机流水号
                bw.write(String.format("%11d", objLst.get(9)));
                bw.write("|");
                // 优先级
                bw.write(String.format("%2s", objLst.get(10)));
                bw.write("|");
                // 批量标识
                bw.write(String.format("%8s", objLst.get(11)));
                bw.write("|");
                // 清算日期
                bw.write(String.format("%14s", objLst.get(12)));
                bw.write("|");
                // 发起行行号
                bw.write(String.format("%14s", objLst.get(13)));
                bw.write("|");
                // 接收行行号
                bw.write(String.format("%14s", objLst.get(14)));
                bw.write("|");
                // 原始机构
                bw.write(String.format("%14s", objLst.get(15)));
                bw.write("|");
                // 业务种类
                bw.write(String.format("%32s", objLst.get(16)));
                bw.write("|");
                // 附言信息
                bw.write(String.format("%-140s", objLst.get(17)));
                bw.write("|");
                // 交易状态
                bw.write(String.format("%30s", objLst.get(18)));
                bw.write("|");
                // 清算成功标识
                bw.write(String.format("%6d", objLst.get(19)));
                bw.write("|");

                bw.newLine();
            }
            bw.flush();
            sw.flush();

            StringBuffer plbuf = sw.getBuffer();

            StringBuilder hdbuf = new StringBuilder();
            hdbuf.append(accdat);
            hdbuf.append("|");
            // Counts all entries, including rows skipped for not having 21 columns.
            hdbuf.append(String.format("%08d", lst.size()));
            hdbuf.append("|");

            plbuf.insert(0, hdbuf);

            //写入文件
            File file = new File(filePath, fileName);
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(plbuf.toString().getBytes());
            fos.close();

            logger.info(new StringBuilder("文件路径：").append(file.getPath()).toString());
            //存平台服务器
            FileImp fimp = new FileImp();
            boolean flg = fimp.fsUpload(file.getPath());
            if (flg) {
                logger.info("uploadToFileServerSuccess.");
            } else {
                logger.info("uploadToFileServerFailure.");
            }

            //上传文件
            Date begdat = new Date();

            if (uploadFile(filePath, fileName, ConstUtil.RHQZ_SYSTEM_CODE)) {
                // 消息监控
                Date enddat = new Date();
                // Reported under type CMX. The return value follows only the uploadFile result.
                SendMessageToMonitorMQ.invokeSendFile(begdat, enddat, "CMX", "发送", ConstUtil.RHQZ_SYSTEM_CODE, "true", fileName, filePath);
                return true;
            } else {
                // 消息监控
                Date enddat = new Date();
                SendMessageToMonitorMQ.invokeSendFile(begdat, enddat, "CMX", "发送", ConstUtil.RHQZ_SYSTEM_CODE, "false", fileName, filePath);
                // 有数据，文件已生成，但是文件发送失败
                map.put("ReturnCode", false);
                map.put("ReturnDesc", "发送文件异常，请检查eftp服务相关配置!!!");
                return false;
            }
        } catch (Exception e) {
            logger.error("发送批量结算文件error:", e);
            return false;
        }
    }

    /**
     * 处理文件通知文件
     *
     * @param accdat   PBOC日期
     * @param filename 文件名
     * @param totnum   交易笔数
     */
    public Map<String, Object> dealPCODE002504(String accdat, String filename, int totnum) {
        String msg = null;
        Map<String, Object> map = new HashMap<String, Object>();
        try {

            map.put("TX_CODE", "002504");
            map.put("CHL_ID", "99");
            map.put("CLI_SERIAL_NO", "99993060000000000");
            map.put("LOC_TIME", localtime);
            map.put("LOC_DATE", localdate);
            map.put("CLR_DATE", "");
            map.put("TRANSS_CODE", "99306000000");
            map.put("SYS_TRACE_NO", "");
            map.put("NOTE_INFO", "文件通知");
            map.put("FILEINFO", new StringBuilder(String.valueOf(filename)).append("|文件通知").toString());

            byte[] rtnbuf = Method8583.make8583(map);
            // This prefix counts six plus six plus the body, so a 100-byte body gives "000112".
            // That differs from sendResponseToRHQZ, whose prefix counts the body alone.
            IOUtils.write(String.format("%06d", 6 + 6 + rtnbuf.length), socket.getOutputStream());
            IOUtils.write("000000", socket.getOutputStream());
            IOUtils.write(rtnbuf, socket.getOutputStream());
        } catch (Exception e) {
            // On failure the returned map gains ReturnCode false, and ReturnDesc is null because
            // msg is never assigned.
            map.put("ReturnCode", false);
            map.put("ReturnDesc", msg);
            logger.error("发送批量结算文件通知error:", e);
        }
        return map;
    }

    /**
     * 向双机负载集群服务发送请求
     *
     * @param map 请求数据
     */
    public static boolean sendRequestToClusterServer(Map<String, Object> map) {
        //响应结果
        Map<String, Object> resultMap = new HashMap<String, Object>();
        // Opens a new outbound connection to the configured cluster server rather than using the
        // handler's socket, which is why this method can be static.
        Socket socket = null;
        try {
            socket = new Socket(ClusterConfig.CLUSTER_SERVER_IPADDRESS, ClusterConfig.CLUSTER_SERVER_PORT);
        } catch (IOException e) {
            logger.error(e);

            resultMap.put("ReturnCode", "999999");
            resultMap.put("ReturnDesc", "创建双机负载集群客户端失败.");
            return false;
        }

        try {
            Gson g = new Gson();
            // The request is JSON in the platform default charset, framed by a six-digit prefix
            // that counts itself plus the body.
            byte[] buffer = g.toJson(map, Map.class).getBytes();
            IOUtils.write(String.format("%06d", 6 + buffer.length), socket.getOutputStream());

            IOUtils.write(buffer, socket.getOutputStream());

            byte[] len = new byte[6];
            IOUtils.readFully(socket.getInputStream(), len);
            logger.info(new StringBuilder("开始读取返回信息....").toString());
            // The reply prefix also counts itself, so "000050" means 44 body bytes follow.
            int messageLength = Integer.parseInt(new String(len)) - 6;
            buffer = new byte[messageLength];
            IOUtils.readFully(socket.getInputStream(), buffer);
            String gmStr = new String(buffer);
            logger.info(new StringBuilder("报文内容:").append(gmStr).toString());

            Map<String, Object> msgMap = g.fromJson(gmStr, Map.class);

            // RESPCODE and RESPINFO land in a local map. The boolean result shows only whether the
            // exchange completed, not what the server answered.
            resultMap.put("ReturnCode", msgMap.get("RESPCODE"));
            resultMap.put("ReturnDesc", msgMap.get("RESPINFO"));
        } catch (Exception e) {
            logger.error("socket error:", e);
            return false;
        } finally {
            IOUtils.closeQuietly(socket);
        }
        return true;
    }


    /**
     * 存储接收Message
     *
     * @return 是否成功
     */
    public synchronized boolean storeReceiveMassage(byte[] bytes) {
        // The callback's result must be a Boolean; null or another type throws on the cast.
        // synchronized locks this instance, so it only serializes calls made through the same
        // handler.
        return (boolean) callback.invoke(new Object[]{new StreamImpl(new ByteArrayInputStream(bytes)), "接收人行前置发送的CPIS报文", "CPS"});
    }

    /**
     * 调用生成CIPS交易汇总查询请求文件
     *
     * @param dat    PBOC日期
     * @param branch 支行行号
     * @return 查询数据List
     */
    public synchronized List<List<Object>> generTransactionSummaryFile(String dat, String branch) {
        // The callback receives the date and branch as two separate arguments and must return rows
        // as lists of column values in the order dealTransSumFile expects.
        return (List<List<Object>>) sumCallback.invoke(new Object[]{dat, branch});
    }

    /**
     * 调用生成CIPS可用资金查询请求文件
     *
     * @param dat    PBOC日期
     * @param branch 支行行号
     * @return 查询数据List
     */
    public synchronized List<List<Object>> generAvailableFundFile(String dat, String branch) {
        return (List<List<Object>>) fundCallback.invoke(new Object[]{dat, branch});
    }

    /**
     * 调用生成CIPS交易明细查询请求文件
     *
     * @param fields 查询条件
     * @return 查询数据List
     */
    public synchronized List<List<Object>> generTransactionDetailsFile(String[] fields) {
        // The String[] is passed directly as the varargs array, so the callback receives each
        // FILLER1 field as its own argument rather than one array argument.
        return (List<List<Object>>) detailsCallback.invoke((Object[]) fields);
    }

    /**
     * 生成请求文件
     *
     * @param typ    文件类型
     * @param accdat PBOC日期
     * @return 文件名
     */
    public synchronized String getFileName(String typ, String accdat) {
        // Callers pass CHZ, CZJ or CMX as the type. The returned name is used both for the local
        // file and for the FILEINFO field in the reply.
        return (String) fileNameCallback.invoke(new Object[]{typ, accdat});
    }

    /**
     * 查询文件名称
     */
    public synchronized String fetchFileName(String msgId, String subtyp) {
        // Passes the message id and subtype to fetchFileNameCallback and returns its result as a
        // String.
        return (String) fetchFileNameCallback.invoke(new Object[]{msgId, subtyp});
    }

}
