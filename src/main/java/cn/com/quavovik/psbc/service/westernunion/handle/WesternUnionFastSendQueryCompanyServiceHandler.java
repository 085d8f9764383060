/*
 * Serves one client connection per thread for a company-list query. Once the caller's address
 * passes the trust check, it reads a length-prefixed JSON request and converts it to an FML32
 * buffer. It then either fills that buffer with canned test values, or forwards the raw request
 * bytes to a host from WUHostAddressList and merges the reply in. The buffer goes back to the
 * client, or a 999999 error reply does if anything throws. Fields set in run carry the outcome and
 * timestamps to the finally block, which reports to the monitor queue and closes the socket.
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
 * 西联快汇：公司列表查询交易流程
 * 
 */
public class WesternUnionFastSendQueryCompanyServiceHandler extends Thread
{

  static final Log logger = LogFactory.getLog(WesternUnionFastSendQueryCompanyServiceHandler.class);

  private Socket socket;
  private ICallback callback;
  private ICallback responseCallback;
  private Map<String,Object> tmpmap;
  private String error;
  private Date begsnddat;
  private Date begrcvdat;

  public WesternUnionFastSendQueryCompanyServiceHandler(Socket socket, ICallback callback, ICallback responseCallback)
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
    Map<String,Object> responseMap = null;
    try
    {
      commonHandler.displayRemoteInformation(logger, socket);
      // 判断远程地址是否可信
      if (!(commonHandler.isTrustRemoteAddress(ServiceTrustManager.WesternUnionConfig, socket.getInetAddress()
          .getHostAddress())))
      {
        // Returning here still runs the finally block, so the monitor is called with null tmpmap,
        // error and timestamps, and the socket is closed without any reply.
        return;
      }
      logger.info("trust address, begin message process");

      // 获得电文长度
      int messageLength = commonHandler.getMessageLength(socket, 8);
      logger.debug("报文长度：" + messageLength);

      // 获得电文内容
      byte[] buffer = commonHandler.getMessageData(socket, messageLength, 8);
      Map<String,Object> map = JsonConvertor.byteToMap(buffer, Map.class);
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
            new IPSwitcher("西联汇款快捷公司查询", ServiceHostAddressList.WUHostAddressList);

        // Both begin timestamps are taken before sendRequest, so the remote round trip falls
        // between begrcvdat and the finally block's enddat.
        begrcvdat = new Date();// 初始化接收开始时间
        responseMap = commonHandler.sendRequest(ipSwitcher, buffer);

        fml32 = commonHandler.getFml32FromMap(fml32, responseMap);

      }

      responseMap = commonHandler.displayFml32Data(logger, fml32);
      tmpmap = responseMap;
      error="000000";
     
      commonHandler.sendResponse(fml32);

    }
    catch (Exception e)
    {
      logger.error(e);
      try
      {
        error="999999";
        // fml32 is null only when the failure came before the request was converted, so a fresh
        // buffer then carries just the two error fields. Otherwise the error codes overwrite
        // occurrence 0 of the request's own buffer.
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

  public TypedFML32 fillTestData(TypedFML32 fml32)
  {
    try
    {
      fml32.Fchg(FML32FieldTable.RECEIPTNO, 0, "1234567890");
      fml32.Fchg(FML32FieldTable.RESPCODE, 0, "000000");
      fml32.Fchg(FML32FieldTable.NOTEINFO, 0, "0");
      fml32.Fchg(FML32FieldTable.NOTEINFO, 1, "2");
      fml32.Fchg(FML32FieldTable.NOTEINFO, 2, "1");
      fml32.Fchg(FML32FieldTable.NOTEINFO, 3, "1");
      fml32.Fchg(FML32FieldTable.NOTEINFO, 4, "1");
      fml32.Fchg(FML32FieldTable.NOTEINFO, 5, "0");
      // Each %Ns pads its argument with leading spaces to N characters, so "Sample ltd.CO" (13
      // characters) gets 71 spaces, the empty piece becomes 69 spaces and "CN" becomes two spaces
      // then CN. The whole value is 84+30+69+4 = 187 characters.
      String notes = String.format("%" + 84 + "s", "Sample ltd.CO");
      notes = notes + String.format("%" + 30 + "s", "BEIJING");
      notes = notes + String.format("%" + 69 + "s", "");
      notes = notes + String.format("%" + 4 + "s", "CN");
      fml32.Fchg(FML32FieldTable.NOTEINFO, 6, notes);

    }
    catch (Exception e)
    {
      // A failed Fchg is only logged; the partly filled buffer is still returned, and run goes on
      // to report success.
      logger.error(e);
    }

    return fml32;
  }

}
