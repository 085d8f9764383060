/*
 * Runs one receive-status query per accepted socket on its own thread. It accepts the request only
 * from a trusted address, reads its length and then its JSON body, and maps that body into an
 * FML32 buffer. In test mode the buffer gets fixed sample values; otherwise the raw bytes go to a
 * host picked by IPSwitcher from WUHostAddressList and the reply is merged back. The reply buffer
 * is written to the client, or an error buffer with code 999999 on any exception. Timing and
 * outcome are kept in fields so the finally block can send them to the monitor queue before
 * closing the socket.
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

public class WesternUnionReceiveQueryStatusServiceHandler extends Thread
{

  static final Log logger = LogFactory.getLog(WesternUnionReceiveQueryStatusServiceHandler.class);

  private Socket socket;
  private ICallback callback;
  private ICallback responseCallback;
  /**
   * Holds the displayed reply map, set just before the reply is sent; it stays null when run
   * returns early or fails before that point.
   */
  private Map<String, Object> tmpmap;
  private String error;
  private Date begsnddat;
  private Date begrcvdat;

  public WesternUnionReceiveQueryStatusServiceHandler(Socket socket, ICallback callback, ICallback responseCallback)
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
        // The finally block still runs, sending null outcome and timestamps to the monitor and
        // closing the socket with no reply.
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
            new IPSwitcher("西联汇款收汇状态查询", ServiceHostAddressList.WUHostAddressList);
        // Both begin timestamps are taken before the request is sent; in test mode neither is set
        // and both reach the monitor as null.
        begrcvdat = new Date();// 初始化接收开始时间
        responseMap = commonHandler.sendRequest(ipSwitcher, buffer);

        fml32 = commonHandler.getFml32FromMap(fml32, responseMap);

      }

      responseMap = commonHandler.displayFml32Data(logger, fml32);
      tmpmap = responseMap;
      error = "000000";

      commonHandler.sendResponse(fml32);

    }
    catch (Exception e)
    {
      logger.error(e);
      try
      {
        error = "999999";
        // A buffer already built from the request is reused, so the error reply keeps the
        // request's fields and only occurrence 0 of the two response fields is overwritten.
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
        // If the error reply also fails, the socket is closed without the client receiving
        // anything.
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

  public TypedFML32 fillTestData(TypedFML32 fml32)
  {
    try
    {
      fml32.Fchg(FML32FieldTable.RECEIPTNO, 0, "1234567890");

      fml32.Fchg(FML32FieldTable.RESPCODE, 0, "000000");
      // FILLER2 occurrences 0 to 7 are filled in order with fixed sample values; a failing Fchg
      // skips the rest, and the buffer is still returned.
      fml32.Fchg(FML32FieldTable.FILLER2, 0, "1");
      fml32.Fchg(FML32FieldTable.FILLER2, 1, "10000.00");
      fml32.Fchg(FML32FieldTable.FILLER2, 2, "US");
      fml32.Fchg(FML32FieldTable.FILLER2, 3, "840");
      fml32.Fchg(FML32FieldTable.FILLER2, 4, "840");
      fml32.Fchg(FML32FieldTable.FILLER2, 5, "20140904");
      fml32.Fchg(FML32FieldTable.FILLER2, 6, "1234");
      fml32.Fchg(FML32FieldTable.FILLER2, 7, "0");

    }
    catch (Exception e)
    {
      logger.error(e);
    }

    return fml32;
  }

}
