/*
 * Builds a batch reconciliation file from settlement data and announces it to a Tuxedo service
 * over WebLogic's WTC gateway. SendCoinStarFile collects settlement records for three agent ids
 * through CommonService and TransCoin, and has TransCoin.dealCheck write the file. It reports the
 * timing to the monitor queue and then calls SendFileNotice; the outcome comes back as a map with
 * ReturnCode and ReturnDesc. Every tpcall method first calls initWTC, which shares one static
 * connection and rebuilds it only when it is null or terminated. After a reply is handled, tpterm
 * ends that session.
 */
package cn.com.quavovik.psbc.service.coin.handle;

import cn.com.quavovik.psbc.service.coin.FML32FieldTable;
import cn.com.quavovik.psbc.service.coin.CommonService;
import cn.com.quavovik.psbc.service.coin.TransCoin;
import cn.com.quavovik.psbc.service.cointran.FileTrans;
import cn.com.quavovik.psbc.service.mq.SendMessageToMonitorMQ;
import cn.com.quavovik.psbc.util.ConstUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weblogic.wtc.gwt.TuxedoConnection;
import weblogic.wtc.gwt.TuxedoConnectionFactory;
import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TypedFML32;

/*
 * 测试说明：
 * 1、	帐务生成子方法 	dealCheck
 * 2、	银联子方法SendFileNotice 
 * 3、	SendNetWorkTest网络测试子方法
 */

public class CoinSendServiceHandler  {
	private static Log log=LogFactory.getLog(CoinSendServiceHandler.class);
	/**
	 * Static factory and connection shared by every send method; only initWTC assigns them, and
	 * each send method reads tc directly after calling it.
	 */
	private static TuxedoConnectionFactory tcf=null;
	private static TuxedoConnection tc=null;
	

	public static void initWTC()
	{
	    try
	      {
	    	// Looks up a new connection only when none exists or the previous one is terminated,
	    	// so a session ended by tpterm in an earlier call can be rebuilt here.
	    	if(tc == null || tc.isTerminated())
	    	{

	        // JNDI lookup of the WTC connection factory under a fixed name; a failure throws into
	        // the catch below and leaves tc unchanged.
	        Context ct = new InitialContext();
	        tcf = (TuxedoConnectionFactory) ct.lookup(
	                "tuxedo.services.TuxedoConnection");
	        tc = tcf.getTuxedoConnection();
	        if (tc==null) 
	        {
	          log.debug("TuxedoConnection is null");
		    } else
		    {
		      log.debug("getTuxedoConnection successed"); 
		  }
	      }
	    } catch (Exception e)
	      {
	        // Errors are only logged, so callers go on to tpcall; if tc is still null that throws,
	        // and each caller's own catch turns it into a false result.
	        log.error("error:",e);
	      }
	  }

	/**
	 * Copies one file block's control values and data from the FileTrans into FML32 fields and
	 * calls TUXFTPFILE. Any non-null reply counts as success, with no response code checked; any
	 * exception returns false.
	 */
	public static boolean dealSendFileBlock(FileTrans ft)
	{
	 boolean sendflag=false;
	 /*
	  * 调用银联接口发送文件块
	  */
	  initWTC();
	  Reply reply = null;
	  TypedFML32 fml32 = new TypedFML32();
	  try 
	  {
		  fml32.Fchg(43554444,0, ft.gettUXCHOICE()) ; //1．指令 TBR_CHOICE
		  fml32.Fchg(43554433,0, ft.gettUXOPT()) ; //2．TBR_OPT
		  fml32.Fchg(177772163,0, ft.gettUXSERFILE()) ; //3．源文件 TBR_SERFILE
		  fml32.Fchg(177772164,0, ft.gettUXCLTFILE()) ; //4．目的文件 TBR_CLTFILE
		  fml32.Fchg(177772173,0,ft.gettUXINST());//4.1参与方编码 TBR_INST
		  fml32.Fchg(43554441,0, ft.gettUXBLKNUM()) ; //5．文件块总数 TBR_BLKNUM
		  fml32.Fchg(43554442,0,ft.gettUXBLKSIZE()) ; //6．文件块大小 TBR_BLKSIZE
		  fml32.Fchg(43554443,0,ft.gettUXBLKID()) ; //7．当前块号 TBR_BLKID
		  fml32.Fchg(43554437,0,ft.gettUXFILELEN()) ;//8．文件总长度 TBR_FILELEN
		  fml32.Fchg(211326598,0,ft.gettUXFILEDATA()) ;//9.文件数据 TBR_FILEDATA
		  fml32.Fchg(43554439,0,ft.gettUXDATALEN()) ;//10.本次处理数据长度 TBR_DATALEN
		  log.info("before tpcall .......");  
		  // Flag 0 makes a plain blocking request that waits for the reply.
		  reply = tc.tpcall("TUXFTPFILE", fml32, 0);
		  log.info("tpcall success..........");
		  if(reply != null) //调用服务无异常
		  {
			  log.info("send block success");
			  sendflag=true;
			  }
		  else
		  {
			  log.info("send block false");
		  }
	
		  tc.tpterm();
	      
	  } 
	  catch (Exception e)
	  {
		  e.printStackTrace() ;
		  log.error("网络测试error:",e);
	  } 
	 return sendflag;
	}
	
	
 /**
  * Sends the 990001 file notice for a finished batch file to service R99001. It returns true only
  * when the reply's RESPCODE, trimmed, equals "0000"; any exception, including one while reading
  * the reply, returns false.
  */
 public static boolean SendFileNotice(String accdat,String coinstarnum,String fileName,int totalNum,double totalAmt,double cancelAmt,double yewuAmt,double yuliuAmt,long FileSize){
	 
	  boolean sendflag=false;
	  initWTC();
	  Reply reply = null;
	  TypedFML32 fml32 = new TypedFML32();
	  try 
	  {
		  fml32.Fchg(FML32FieldTable.PCODE, 0, "990001");		    // PCODE 往FML32中填相应的值
		  fml32.Fchg(FML32FieldTable.CHNLNO, 0, "22");		    // CHNLNO
		  fml32.Fchg(FML32FieldTable.FPDATE, 0, accdat);			//上一个营业日
		  // SEQNO drops the first three characters of accdat and appends coinstarnum, e.g.
		  // "12345678" with "7" gives "456787".
		  fml32.Fchg(FML32FieldTable.SEQNO, 0, accdat.substring(3)+coinstarnum);	// SEQNO
		  log.info("fml32 SEQNO="+fml32.Fget(FML32FieldTable.SEQNO, 0));
		  fml32.Fchg(FML32FieldTable.LOCALTIME, 0, new SimpleDateFormat("HHmmss").format(new Date()));
		  fml32.Fchg(FML32FieldTable.LOCALDATE, 0, new SimpleDateFormat("yyyyMMdd").format(new Date()));
		  fml32.Fchg(FML32FieldTable.CLEARDATE, 0, accdat);			//上一个营业日
		  fml32.Fchg(FML32FieldTable.SENDINST, 0,ConstUtil.OWN_SYSTEM_CODE);//TBR_INST 参与方编码
		  // Sixteen spaces fill this reserved field.
		  fml32.Fchg(FML32FieldTable.TRANTYPE, 0,String.format("%-16s", ""));  //TBR_RES 预留域 16个空格
		  fml32.Fchg(FML32FieldTable.DESTINST,0, ConstUtil.GUOJIYEWU_SYSTEM_CODE);//TBR_RES3 参与方编码2 产品编码
		  fml32.Fchg(FML32FieldTable.RESPCODE, 0,""); 		 //参数信息 无
		  // The notice body is a fixed layout: a 27-character left-aligned file name, an 8-digit
		  // zero-padded record count, four amounts formatted by the ConstUtil helpers, and a
		  // 10-digit zero-padded file size.
		  String fileInfo=String.format("%-27s", fileName)+String.format("%08d", totalNum)+ConstUtil.Amount16ToString(totalAmt)+ConstUtil.Amount16ToString(cancelAmt)
				  +ConstUtil.Amount12ToString(yewuAmt)+ConstUtil.Amount12ToString(yuliuAmt)+String.format("%010d", FileSize);
		  // Prefixes the body with its own length as 4 digits, e.g. a 101-character body is sent
		  // as "0101" followed by the body.
		  fml32.Fchg(FML32FieldTable.NOTEINFO, 0,String.format("%04d", fileInfo.length())+fileInfo); //文件信息
		  log.info("noticeDetail="+String.format("%04d", fileInfo.length())+fileInfo);
		  log.info("before tpcall .......");  
		  reply = tc.tpcall("R99001", fml32, 0);
		  log.info("tpcall success..........");
	
		  TypedFML32 revfml=null;
		  // The reply buffer is read as FML32 so the same field ids can be used on the response.
		  revfml = (TypedFML32)reply.getReplyBuffer();
		  log.info("init responsecode="+ revfml.Fget(FML32FieldTable.RESPCODE, 0));
		  log.info("init msginfo="+ revfml.Fget(FML32FieldTable.RESPMSG, 0));
	// 得到返回值
		  log.info("PCODE=" + revfml.Fget(FML32FieldTable.PCODE, 0));
		  log.info("CHNLNO=" + revfml.Fget(FML32FieldTable.CHNLNO, 0));
		  log.info("SEQNO=" + revfml.Fget(FML32FieldTable.SEQNO, 0));
		  String responsecode=(String) revfml.Fget(FML32FieldTable.RESPCODE, 0);
		  log.info(revfml);
		  log.info("responsecode="+ responsecode);	  
		  // Only "0000" after trimming counts as success; every other code logs and leaves
		  // sendflag false.
		  if ("0000".equals(responsecode.trim()))
		  {
	   		  sendflag=true;
		  }
		  else
		  {
			  log.info("file notice reply is failed");
		  } 
		  tc.tpterm();
	  } catch (Exception e) 
	  {
		  log.error("文件通知异常error:",e);
	  }
      return sendflag;
 }
 
 //网络测试
 public static boolean SendNetWorkTest(String accdat)
 {
	  // Sends a 990002 connectivity check to service R99002 with the same header fields as the
	  // file notice, but without FPDATE, TRANTYPE or NOTEINFO. It returns true only for a "0000"
	  // RESPCODE.
	  boolean sendflag=false;
	  initWTC();
	  Reply reply = null;
	  TypedFML32 fml32 = new TypedFML32();
	  try 
	  {
		  fml32.Fchg(FML32FieldTable.PCODE, 0, "990002");		  // PCODE 往FML32中填相应的值
		  fml32.Fchg(FML32FieldTable.CHNLNO, 0, "22");		  // CHNLNO
		  // Uses "000" where the file notice appends coinstarnum, so the SEQNO is accdat without
		  // its first three characters plus "000".
		  fml32.Fchg(FML32FieldTable.SEQNO, 0, accdat.substring(3)+"000");			// SEQNO
		  fml32.Fchg(FML32FieldTable.LOCALTIME, 0, new SimpleDateFormat("HHmmss").format(new Date()));
		  fml32.Fchg(FML32FieldTable.LOCALDATE, 0, new SimpleDateFormat("yyyyMMdd").format(new Date()));
		  fml32.Fchg(FML32FieldTable.CLEARDATE, 0, accdat);			//上一个营业日
		  fml32.Fchg(FML32FieldTable.SENDINST, 0,ConstUtil.OWN_SYSTEM_CODE);//TBR_INST 参与方编码
		  fml32.Fchg(FML32FieldTable.DESTINST,0, ConstUtil.GUOJIYEWU_SYSTEM_CODE);//TBR_RES3 参与方编码2 产品编码
		  fml32.Fchg(FML32FieldTable.RESPCODE, 0,""); 		 //参数信息 无
		
		  reply = tc.tpcall("R99002", fml32, 0);
		  log.info("tpcall success..........");
	
		  TypedFML32 revfml=null;
		  revfml = (TypedFML32)reply.getReplyBuffer();

		  String responsecode=(String) revfml.Fget(FML32FieldTable.RESPCODE, 0);
		  log.info(revfml);
		  log.info("responsecode="+ responsecode);
		  if ("0000".equals(responsecode.trim()))
		  {
	   		  sendflag=true;
		  }
		  else
		  {
			  log.info("network test error");
		  } 
		  tc.tpterm();
	  } catch (Exception e) 
	  {
		  log.error("文件通知异常error:",e);
	  }
	   return sendflag;
	  
 }

 
 public static Map<String, Object> SendCoinStarFile(String accdat,String coinstarnum,Map<String,String> cntmap)
 {
	   String batchAccountFilePath=null;
	   String batchAccountFileName=null;
	   Map<String, Object> map=new HashMap<String, Object>(); 
	   // The three agent ids are processed in order; a failure on any of them returns at once, and
	   // nothing is written or sent.
	   String[] AgentId={"162216","162217","162218"}; //匹配三个产品
	   List<List<Object>> alllist = new ArrayList<List<Object>>();
	   for(int i=0;i<AgentId.length;i++){
		   Map<String, Object> sendmap = CommonService.SetSettleToMap(AgentId[i],accdat);
	       Map<String, Object> settleMap = CommonService.getReturnMap(sendmap);
	       // A null settlement map is treated as a socket failure of the settlement request.
	       if (settleMap == null) {
	            log.error("Socket Connected Error!");
	            map.put("ReturnCode", false)  ;
	            map.put("ReturnDesc", "Socket服务异常，请检查")  ;        	
	            return map;
	     }

       	List<List<Object>> list = TransCoin.getResponseListFile(settleMap,AgentId[i],cntmap);
       	if(list == null)
       	{
       		map.put("ReturnCode", false)  ;
       		map.put("ReturnDesc", "访问境外异常,请联系管理员")  ;        	
       		return map;
       	}
		  // The first agent's list becomes alllist itself, so the later agents' records are
		  // appended into that same list object.
		  if(i!=0){
		  	for(List<Object> temp:list){
		  		alllist.add(temp);
		  	}
		  }else{
			  alllist=list;
		  }

	   }
       
       batchAccountFilePath = ConstUtil.GUOJIYEWU_FILE_PATH; //获取批量对账保存路径
       // An empty configured path stops the send before any file is written.
       if("".equals(batchAccountFilePath)){
    	   log.error("获取批量对账保存路径失败");
           map.put("ReturnCode", false)  ;
           map.put("ReturnDesc", "获取批量对账保存路径失败")  ;        	
           return map;
       }
       log.debug("批量对账保存路径:"+batchAccountFilePath);
       // File name is the first 7 characters of the product system code, then "CSC", accdat,
       // coinstarnum and ".i"; e.g. code "ABCDEFGHI", accdat "12345678", coinstarnum "7" gives
       // "ABCDEFGCSC123456787.i".
       batchAccountFileName = ConstUtil.GUOJIYEWU_SYSTEM_CODE.substring(0,7)+"CSC"+accdat+coinstarnum+".i";
       //拼写批量对账文件名称 产品编码前7位+CSC+会计日期+coinstarnum+.i
       log.debug("批量对账文件名称为:"+batchAccountFileName);
       
       // begdat and enddat bracket the file generation for the monitor message.
       Date begdat=new Date();
       // dealCheck writes the file and returns a map with a Boolean "code" plus the totals and
       // file size read below.
       Map<String, Object> maps = TransCoin.dealCheck(accdat,alllist,batchAccountFilePath,batchAccountFileName);
       if((Boolean)maps.get("code")){
    	   Date enddat=new Date();
    	   SendMessageToMonitorMQ.invokeSendFile(begdat,enddat,"CSC","发送",ConstUtil.GUOJIYEWU_SYSTEM_CODE,"true",batchAccountFileName,batchAccountFilePath);
           double totalAmt=(Double)maps.get("totalAmt");
           double cancelAmt=(Double)maps.get("cancelAmt");
           double yewuAmt=(Double)maps.get("yewuAmt");
           double yuliuAmt=(Double)maps.get("yuliuAmt");
           // The totals are unboxed from the map, so the casts require Double values and a Long
           // file size.
           long FileSize=(Long)maps.get("filesize");
    	   // The record count in the notice is the number of merged records across all three
    	   // agents.
    	   boolean sendnotice=SendFileNotice(accdat,coinstarnum,batchAccountFileName,alllist.size(),totalAmt,cancelAmt,yewuAmt,yuliuAmt,FileSize);
    	   if(sendnotice)
    	   {
    		   map.put("ReturnCode", true)  ;
    		   map.put("ReturnDesc", "批量对账发送成功")  ;
    	   }else
    	   {
    		    map.put("ReturnCode", false)  ;
    		    map.put("ReturnDesc", "文件通知错误")  ;    
    	   }
    	   
       }else
       {
    		Date enddat=new Date();
    		// A failed write is still reported to the monitor queue, with "false" as the status.
    		SendMessageToMonitorMQ.invokeSendFile(begdat,enddat,"CSC","发送",ConstUtil.GUOJIYEWU_SYSTEM_CODE,"false",batchAccountFileName,batchAccountFilePath);
    		map.put("ReturnCode", false)  ;
    		map.put("ReturnDesc", "批量对账发送失败")  ;
       }
   	return map;
 }
 

 
 /**
  * Parses a "yyyy-MM-dd" string in the default time zone into an XMLGregorianCalendar at midnight
  * of that day; text that does not match the pattern throws ParseException.
  */
 public static XMLGregorianCalendar StringToXmlDate(String date) throws ParseException, DatatypeConfigurationException{
     GregorianCalendar nowGregorianCalendar = new GregorianCalendar();   
     SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");   
     nowGregorianCalendar.setTime(simpleDateFormat.parse(date));   
     return DatatypeFactory.newInstance().newXMLGregorianCalendar(nowGregorianCalendar);
    
 }

}
