/*
 * Serves a receive-side lookup for one client connection per thread. A request is handled only
 * from a trusted remote address: its length and then its JSON body are read from the socket and
 * turned into an FML32 buffer. That buffer is either filled with randomized sample data in test
 * mode, or merged with the reply of a host reached through IPSwitcher over WUHostAddressList using
 * the unchanged request bytes. The finished buffer, or a 999999 error reply if anything throws, is
 * written back. The finally block takes the outcome and timestamp fields that run sets, reports
 * them to the monitor queue and closes the socket.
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
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;

import weblogic.wtc.jatmi.TypedFML32;

public class WesternUnionReceiveSelectServiceHandler extends Thread
{
  static final Log logger = LogFactory.getLog(WesternUnionReceiveSelectServiceHandler.class);

  private Socket socket;
  private ICallback callback;
  private ICallback responseCallback;
  private Map<String, Object> tmpmap;
  private String error;
  /**
   * Set only on the forwarding path, so they stay null in test mode and when run returns at the
   * trust check.
   */
  private Date begsnddat;
  private Date begrcvdat;

  public WesternUnionReceiveSelectServiceHandler(Socket socket, ICallback callback, ICallback responseCallback)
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
        // Returning still passes through the finally block: the monitor receives null tmpmap,
        // error and timestamps, and the socket is closed without a reply.
        return;
      }
      logger.info("trust address, begin message process");

      // 获得电文长度
      int messageLength = commonHandler.getMessageLength(socket, 8);
      logger.debug("报文长度：" + messageLength);

      // 获得电文内容
      byte[] buffer = commonHandler.getMessageData(socket, messageLength, 8);
      // The body read depends on the length read first; the same raw bytes are later forwarded
      // unchanged to the remote host.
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
            new IPSwitcher("西联汇款收汇查询", ServiceHostAddressList.WUHostAddressList);

        begrcvdat = new Date();// 初始化接收开始时间
        responseMap = commonHandler.sendRequest(ipSwitcher, buffer);

        // The request buffer and the response map are combined into the buffer that is returned to
        // the client.
        fml32 = commonHandler.getFml32FromMap(fml32, responseMap);

      }

      responseMap = commonHandler.displayFml32Data(logger, fml32);
      tmpmap = responseMap;
      // Set before sendResponse; if that send throws, the catch overwrites it with 999999 and
      // sends an error reply.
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
    // Synchronized on this handler instance. The callback's result is cast to Boolean and unboxed,
    // so a null result throws NullPointerException.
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
      // nextInt(101) yields 0 to 100 inclusive. The same number is used for AMOUNT and for FILLER2
      // occurrence 5, e.g. 42 gives AMOUNT 42.0 and occurrence 5 "42".
      Random rand = new Random();
      int num = rand.nextInt(101);

      fml32.Fchg(FML32FieldTable.RECEIPTNO, 0, "1234567890");

      fml32.Fchg(FML32FieldTable.RESPCODE, 0, "000000");
      // Parsing the decimal string gives the same value as widening num to double.
      fml32.Fchg(FML32FieldTable.AMOUNT, 0, Double.parseDouble(String.valueOf(num)));

      // FILLER2 occurrences 0 to 23 are set in order. If one Fchg throws, the later ones are
      // skipped, but the buffer is still returned and run reports success.
      fml32.Fchg(FML32FieldTable.FILLER2, 0, "1");
      fml32.Fchg(FML32FieldTable.FILLER2, 1, "1");
      fml32.Fchg(FML32FieldTable.FILLER2, 2, "0000000");
      fml32.Fchg(FML32FieldTable.FILLER2, 3, "CN");
      fml32.Fchg(FML32FieldTable.FILLER2, 4, "840");
      fml32.Fchg(FML32FieldTable.FILLER2, 5, String.valueOf(num));
      fml32.Fchg(FML32FieldTable.FILLER2, 6, "0");
      fml32.Fchg(FML32FieldTable.FILLER2, 7, "LI");
      fml32.Fchg(FML32FieldTable.FILLER2, 8, "SAH");
      fml32.Fchg(FML32FieldTable.FILLER2, 9, "LLG");
      fml32.Fchg(FML32FieldTable.FILLER2, 10, "010");
      fml32.Fchg(FML32FieldTable.FILLER2, 11, "010");
      fml32.Fchg(FML32FieldTable.FILLER2, 12, "0");
      fml32.Fchg(FML32FieldTable.FILLER2, 13, "LIU");
      fml32.Fchg(FML32FieldTable.FILLER2, 14, "TSS");
      fml32.Fchg(FML32FieldTable.FILLER2, 15, "GAA");
      fml32.Fchg(FML32FieldTable.FILLER2, 16, "NY");
      fml32.Fchg(FML32FieldTable.FILLER2, 17, "NJ");
      fml32.Fchg(FML32FieldTable.FILLER2, 18, "US");
      fml32.Fchg(FML32FieldTable.FILLER2, 19, "TEST");
      fml32.Fchg(FML32FieldTable.FILLER2, 20, "TEST1");
      fml32.Fchg(FML32FieldTable.FILLER2, 21, "1");
      fml32.Fchg(FML32FieldTable.FILLER2, 22, "20140904");
      fml32.Fchg(FML32FieldTable.FILLER2, 23, "6.1533");

    }
    catch (Exception e)
    {
      logger.error(e);
    }

    return fml32;
  }

}
