/*
 * Handles one client connection on its own thread for a fast-send query. After the remote address
 * passes the trust check, it reads a length-prefixed JSON request and builds an FML32 buffer from
 * it. It then either injects canned test values, or forwards the raw request bytes through an
 * IPSwitcher over WUHostAddressList and folds the reply into the buffer. The result, or a 999999
 * error reply if anything throws, is sent back. The finally block reads the outcome and timestamp
 * fields set in run, reports them to the monitor queue and closes the socket.
 */
package cn.com.quavovik.psbc.service.westernunion.handle;

import cn.com.quavovik.psbc.service.ServicePortManager;
import cn.com.quavovik.psbc.service.ServiceTrustManager;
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

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;

import weblogic.wtc.jatmi.TypedFML32;

/**
 * 
 * 西联汇款：快捷发汇查询交易流程
 * 
 */
public class WesternUnionFastSendQueryServiceHandler extends Thread
{

  static final Log logger = LogFactory.getLog(WesternUnionFastSendQueryServiceHandler.class);

  private Socket socket;
  private ICallback callback;
  private ICallback responseCallback;
  private Map<String, Object> tmpmap;
  /**
   * Outcome code read by the finally block: "000000" once the reply is built, "999999" after the
   * catch runs, and null if run returned at the trust check.
   */
  private String error;
  private Date begsnddat;
  private Date begrcvdat;

  public WesternUnionFastSendQueryServiceHandler(Socket socket, ICallback callback, ICallback responseCallback)
      throws IOException
  {
    this.socket = socket;
    this.callback = callback;
    this.responseCallback = responseCallback;
  }

  @Override
  public void run()
  {

    Date rcvdat = new Date();// 初始化接收时间
    // 创建公共服务处理类
    TuxedoCommonServiceHandler commonHandler = new TuxedoCommonServiceHandler();

    TypedFML32 fml32 = null;
    Map<String, Object> responseMap = null;
    try
    {
      commonHandler.displayRemoteInformation(logger, socket);
      // 判断远程地址是否可信
      if (!(commonHandler.isTrustRemoteAddress(ServiceTrustManager.WesternUnionConfig, socket.getInetAddress()
          .getHostAddress())))
      {
        return;
      }
      logger.info("trust address, begin message process");

      // 获得电文长度
      int messageLength = commonHandler.getMessageLength(socket, 8);
      logger.debug("报文长度：" + messageLength);

      // 获得电文内容
      byte[] buffer = commonHandler.getMessageData(socket, messageLength, 8);
      Map<String, Object> map = JsonConvertor.byteToMap(buffer, Map.class);
      logger.info("报文内容:");
      logger.info(map);
      // 将请求报文转换为FML32数据
      fml32 = commonHandler.getFml32FromMap(map);
      if (ServicePortManager.WesternUnionLocalTest)
      {
        fml32 = fillTestData(fml32);
      }
      else
      {

        begsnddat = new Date();// 初始化发送时间

        IPSwitcher ipSwitcher =
            new IPSwitcher("西联汇款快捷发汇查询", ServiceHostAddressList.WUHostAddressList);
        begrcvdat = new Date();// 初始化接收开始时间
        responseMap = commonHandler.sendRequest(ipSwitcher, buffer);

        // The request buffer is passed in with the response map and the result replaces fml32, so
        // the reply is built from both.
        fml32 = commonHandler.getFml32FromMap(fml32, responseMap);
      }

      responseMap = commonHandler.displayFml32Data(logger, fml32);
      tmpmap = responseMap;
      // Set before sendResponse; if that send throws, the catch overwrites it with 999999 and
      // tries to send an error reply instead.
      error = "000000";

      commonHandler.sendResponse(fml32);

    }
    catch (Exception e)
    {
      logger.error(e);
      try
      {
        error = "999999";
        if (fml32 == null)
        {
          fml32 = new TypedFML32();
        }
        fml32.Fchg(FML32FieldTable.RESPCODE, 0, "999999");
        fml32.Fchg(FML32FieldTable.RESPINFO, 0, "系统异常");
        commonHandler.sendResponse(fml32);
      }
      catch (Exception se)
      {
        logger.error(se);
      }

    }
    finally
    {
      logger.debug("关闭客户端连接");
      Date enddat = new Date();// 初始化结束时间
      SendMessageToMonitorMQ.invokeSendRTMessage(tmpmap, rcvdat, enddat, begsnddat, begrcvdat,error,"99700010000","XLQZ");
      IOUtils.closeQuietly(socket);
    }
  }

  /**
   * 存储请求报文数据信息
   */
  private synchronized boolean storeRequestData(Map<String, Object> msg)
  {
    // Runs synchronized on this handler instance. The callback's result is cast to Boolean and
    // unboxed, so a null result throws NullPointerException.
    boolean isSave = (Boolean) callback.invoke(new Object[] {msg });
    return isSave;
  }

  /**
   * 存储响应报文数据信息
   */
  private synchronized boolean storeResponseData(Map<String, Object> msg)
  {
    boolean isSave = (Boolean) responseCallback.invoke(new Object[] {msg });
    return isSave;
  }

  public TypedFML32 fillTestData(TypedFML32 fml32)
  {
    try
    {
      fml32.Fchg(FML32FieldTable.RECEIPTNO, 0, "1234567890");
      fml32.Fchg(FML32FieldTable.RESPCODE, 0, "000000");

      // Occurrence 0 copies SEQNO from its eighth character on, e.g. "ABCDEFG12345" gives "12345".
      // A SEQNO of fewer than seven characters makes substring throw, and the catch then leaves
      // every FILLER2 occurrence unset.
      fml32.Fchg(FML32FieldTable.FILLER2, 0, fml32.Fget(FML32FieldTable.SEQNO, 0).toString().substring(7));
      fml32.Fchg(FML32FieldTable.FILLER2, 1, "0.2");
      fml32.Fchg(FML32FieldTable.FILLER2, 2, "100.2");
      fml32.Fchg(FML32FieldTable.FILLER2, 3, "100.3");
      fml32.Fchg(FML32FieldTable.FILLER2, 4, "0");
      fml32.Fchg(FML32FieldTable.FILLER2, 5, "6.1533");

    }
    catch (Exception e)
    {
      logger.error(e);
    }

    return fml32;
  }
}
