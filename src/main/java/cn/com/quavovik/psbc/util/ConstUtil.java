/*
 * Holds configuration values that are read once from services.properties and interface.properties
 * when the class is first initialised, plus static helpers for formatting numbers and dates,
 * building file names and uploading files. Uploads go through eftpUploadWithCluster. When the
 * cluster client flag is set, sendRequestToClusterServer sends the request to the cluster server
 * as a length-prefixed JSON message. Otherwise an EFTPConnection sends the file from this process,
 * using credentials from eftp_app_conf.properties. Account dates are not cached; they are fetched
 * from QSReceiveServiceHandler on every call. Most fields are final, but the session timeouts, the
 * test-code flag and the postal IDs are mutable statics shared across the whole JVM.
 */
package cn.com.quavovik.psbc.util;

import cn.com.quavovik.psbc.service.cluster.ClusterConfig;
import cn.com.quavovik.psbc.service.zjqs.handle.QSReceiveServiceHandler;

import cn.com.quavovik.psbc.service.eftp.EFTPConnection;
import cn.com.quavovik.psbc.util.PropertyUtil;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.sss.util.ContainerUtils;

/**
 * All members are static, so callers use the class without creating an instance.
 */
public class ConstUtil {
	/**
	 * Shared by the upload and cluster-request helpers for their debug, info and error output.
	 */
	final static Log logger = LogFactory.getLog(ConstUtil.class);

    /**
     * Each constant is evaluated once, top to bottom, when the class is first used, so later edits
     * to the properties files are not seen by these fields.
     */
    public static final String JNDINAME = PropertyUtil.getProperty(
            "services.properties", "JndiName");

    public static final String PROVIDEURL = PropertyUtil.getProperty(
            "services.properties", "ProvideUrl");

    public static final String OWN_SYSTEM_CODE = PropertyUtil.getProperty(
            "services.properties", "ownSystemCode");
    public static final String DSJ_SYSTEM_CODE = PropertyUtil.getProperty(
            "services.properties", "dsjSystemCode");
    public static final String ZJQS_SYSTEM_CODE = PropertyUtil.getProperty(
            "services.properties", "zjqsSystemCode");

    public static final String BRANCH_SYSTEM_CODE = PropertyUtil.getProperty(
            "services.properties", "branchSystemCode");

    public static final String GUIYUAN_SYSTEM_CODE = PropertyUtil.getProperty(
            "services.properties", "guiyuanSystemCode");

    public static final String DATA_SHARE_MIDDLE = PropertyUtil.getProperty(
            "services.properties", "dataShareMiddle");

    public static final String GUOJIYEWU_SYSTEM_CODE = PropertyUtil.getProperty(
            "services.properties", "gjywSystemCode");

    /**
     * 批量明细集中处理文件目录
     */
    public static final String BATCH_ACCOUNT_FILE_PATH = PropertyUtil
            .getProperty("services.properties", "batchAccountFilePath");

    /**
     * 批量集中对帐文件
     */
    public static final String BATCH_CHECK_ACCOUNT_FILE_PATH = PropertyUtil
            .getProperty("services.properties", "batchCheckAccountFilePath");

    /**
     * 批量集中对帐文件
     */
    public static final String SHXB_BATCH_CHECK_ACCOUNT_FILE_PATH = PropertyUtil
            .getProperty("services.properties", "ShxbBatchCheckAccountFilePath");

    /**
     * CIPS批量集中对帐文件
     */
    public static final String CIPS_BATCH_CHECK_ACCOUNT_FILE_PATH = PropertyUtil
            .getProperty("services.properties", "cipsBatchCheckAccountFilePath");
    /**
     * 批量明细文件路径
     */
    public static final String CIPS_BATCH_ACCOUNT_FILE_PATH = PropertyUtil
            .getProperty("services.properties", "cipsBatchAccountFilePath");

    /**
     * 网点协议批量处理文件
     */
    public static final String BATCH_BRANCH_FILE_PATH = PropertyUtil
            .getProperty("services.properties", "batchBranchFilePath");
    
    /**
     * 柜员协议批量处理文件
     */
    public static final String BATCH_GUIYUAN_FILE_PATH = PropertyUtil
            .getProperty("services.properties", "guiyuanFilePath");
    
    /**
     * 判断是否需要上传EFTP
     */
    public static final boolean IS_EFTP_UPLOAD =!"".equals(PropertyUtil
            .getProperty("services.properties", "eftpUploadFile"));
    
    /**
     * 报表文件路径
     */
    public static final String REPORT_FILE_PATH = PropertyUtil
            .getProperty("services.properties", "reportFilePath");
    
    public static final String BUSINESS_SYSTEM_CODE = PropertyUtil
            .getProperty("services.properties", "businessSystemCode");

    /**
     * 国际业务协议批量处理文件
     */
    public static final String GUOJIYEWU_FILE_PATH = PropertyUtil
            .getProperty("services.properties", "guojiyewuFilePath");

    // 银行登陆用户名
    public static final String YINXING_USERNAME = PropertyUtil.getProperty(
            "services.properties", "yxUserName");
    // 银行登陆密码
    public static final String YINXING_PWD = PropertyUtil.getProperty(
            "services.properties", "yxPwd");
    // 银行登陆组织id
    public static final String YINXING_PID = PropertyUtil.getProperty(
            "services.properties", "yxPtnId");

    /**
     * 获得账务日期
     */
    public static String getAccountDate() {
        // Delegates on every call, so the result follows whatever the handler returns for the
        // "kuji" key at that moment; nothing is stored here.
        return QSReceiveServiceHandler.getAccountNumber("kuji");
    }

    /**
     * 获得账务日期的前一天
     */
    public static String getBeforeAccountDate() {
        // Same delegation as getAccountDate, but with the "before" key, and also uncached.
        return QSReceiveServiceHandler.getAccountNumber("before");
    }

    /**
     * The IP and port settings are kept as raw strings, so callers must parse the port themselves.
     */
    public static final String IPONE = PropertyUtil.getProperty(
            "services.properties", "ip1");
    public static final String IPTWO = PropertyUtil.getProperty(
            "services.properties", "ip2");
    public static final String COINPROT = PropertyUtil.getProperty(
            "services.properties", "coinport");

    public static final String CHANNELIP = PropertyUtil.getProperty(
            "services.properties", "channelip");
    public static final String CHANNELPORT = PropertyUtil.getProperty(
            "services.properties", "channelport");
    public static final String CHANNESERVERNAME = PropertyUtil.getProperty(
            "services.properties", "channelservername");
    /**
     * The channel timeout is also a plain string; no unit or parsing is applied here.
     */
    public static final String CHANNETIMEOUT = PropertyUtil.getProperty(
            "services.properties", "channeltimeout");

    /**
     * 本地IP
     */
    public static final String LOCAL_IP = PropertyUtil.getProperty(
            "services.properties", "strLocalIP");
    /**
     * 短信平台服务器IP
     */
    public static final String SERVER_IP = PropertyUtil.getProperty(
            "services.properties", "strServerIP");
    /**
     * 短信平台服务器端口
     */
    public static final String SERVER_PORT = PropertyUtil.getProperty(
            "services.properties", "iServerPort");
    /**
     * 客户端ID
     */
    public static final String CLIENT_ID = PropertyUtil.getProperty(
            "services.properties", "iClientId");
    /**
     * 密码
     */
    public static final String PASSWORD = PropertyUtil.getProperty(
            "services.properties", "strPassword");
    /**
     * 业务链接
     */
    public static final String LINK_ID = PropertyUtil.getProperty(
            "services.properties", "strLinkId");
    /**
     * 业务代码，通知类业务代码为 01
     * <h1></h1>
     * 营销类业务代码为 02
     */
    public static final String BUSINESS_CODE = PropertyUtil.getProperty(
            "services.properties", "strBusinessCode");
    /**
     * 媒体类型
     */
    public static final String MEDIATYPE = PropertyUtil.getProperty(
            "services.properties", "bMediaType");
    /**
     * 长号码
     */
    public static final String LONG_CODE = PropertyUtil.getProperty(
            "services.properties", "strLongCode");
    /**
     * 业务代码，由系统分配自己唯一的标识
     */
    public static final String SERVICE_CODE = PropertyUtil.getProperty(
            "services.properties", "strServiceCode");
    /**
     * 代理客户端ID
     */
    public static final String PROXY_CLIENT_ID = PropertyUtil.getProperty(
            "services.properties", "iProxyClientId");
    /**
     * 超时时间
     */
    public static final String SECONDS_OF_TIMEOUT = PropertyUtil.getProperty(
            "services.properties", "sSecondsOfTimeout");
    /**
     * 数据类型
     */
    public static final String CONTENT_TYPE = PropertyUtil.getProperty(
            "services.properties", "bContentType");
    /**
     * 当前包数
     */
    public static final String PK_NUMBER = PropertyUtil.getProperty(
            "services.properties", "bPKNumber");
    /**
     * 总包数
     */
    public static final String PK_TOTAL = PropertyUtil.getProperty(
            "services.properties", "bPKTotal");
    /**
     * 协议标识 Bit 8 is set to 1: SMS GSM 3.40 Type O (.p file) Bit 8 is set to 0 :
     * Reserved , 置零
     */
    public static final String TP_PID = PropertyUtil.getProperty(
            "services.properties", "bTpPid");
    /**
     * 用户数据头 置1
     */
    public static final String TP_UDHI = PropertyUtil.getProperty(
            "services.properties", "bTpUdhi");
    /**
     * 长短信标识
     * <h1></h1>
     * bLongSMS = 0： 表示为单条短信,即短信长度小于70个字节
     * <h1></h1>
     * bLongSMS = 1: 表示为长短信(短信长度大于70个字节), 系统会用0x05 0x00 0x03
     * 开始拼装佣户数据，并通过指定索引进行拆分成多条短信
     */
    public static final String LONG_SMS = PropertyUtil.getProperty(
            "services.properties", "bLongSMS");

    // 金卡短信用到的参数

    /**
     * 客户端ID
     */
    public static final String JK_CLIENT_ID = PropertyUtil.getProperty(
            "services.properties", "JKiClientId");
    /**
     * 密码
     */
    public static final String JK_PASSWORD = PropertyUtil.getProperty(
            "services.properties", "JKstrPassword");
    /**
     * 业务代码
     */
    public static final String JK_BUSINESS_CODE = PropertyUtil.getProperty(
            "services.properties", "JKstrBusinessCode");
    /**
     * 代理客户端ID
     */
    public static final String JK_PROXY_CLIENT_ID = PropertyUtil.getProperty(
            "services.properties", "JKiProxyClientId");
    /**
     * 金卡系统IP
     */
    public static final String XILIAN_IP = PropertyUtil.getProperty(
            "services.properties", "xilian_ip");
    /**
     * 金卡系统端口
     */
    public static final String XILIAN_PORT = PropertyUtil.getProperty(
            "services.properties", "xilian_port");

    /**
     * Not final, so an assignment anywhere changes the value for every user in the JVM.
     */
    public static int DEFAULT_SESSION_TIMEOUT = 3600;

    public static int MONITOR_SESSION_TIMEOUT = -1;

    /**
	 * 人行报文报送
	 */
	public static final String SENDIP = PropertyUtil.getProperty(
			"services.properties", "sendIP");

	public static final String SENDPORT = PropertyUtil.getProperty(
			"services.properties", "sendPort");

	public static final String RECEIVEIP = PropertyUtil.getProperty(
			"services.properties", "receiveIP");

	public static final String RECEIVEPORT = PropertyUtil.getProperty(
			"services.properties", "receivePort");

	/**
	 * 是否使用测试银行代码
	 */
	public static boolean IS_USING_TEST_BIC = false;
	
	/**
	 * Read from interface.properties rather than services.properties, and not final, so it can be
	 * reassigned at runtime.
	 */
	public static String Postal_OriginID = PropertyUtil.getProperty(
			"interface.properties", "PostalUnionOriginID");
	public static String Postal_DestinationID = PropertyUtil.getProperty(
			"interface.properties", "PostalUnionDestinationID");
	
	//如汇清算配置信息
	/**
	 * 如汇清算文件路径
	 */
	public static final String RHQZ_FILE_PATH = PropertyUtil
			.getProperty("services.properties", "RhqzFilePath");

	/**
	 * 如汇清算服务编号
	 */
	public static final String RHQZ_SYSTEM_CODE = PropertyUtil
			.getProperty("services.properties", "RhqzSystemCode");
	
	/**
	 * 如汇清算账户
	 */
	public static final String Rhqz_Server  = PropertyUtil.getProperty(
			"services.properties", "RhqzServer");

	/**
	 * 交易清算账户
	 */
	public static final String Txqz_Server  = PropertyUtil.getProperty(
			"services.properties", "TxqzServer");
	/**
	 * 如汇清算汇总表名
	 */
	public static final String Table_Name  = PropertyUtil.getProperty(
			"services.properties", "table_Name");

	//远程DB2配置信息
	/**
	 * 核心数据
	 */
	public static final String Db_Server_eibs  = PropertyUtil.getProperty(
			"services.properties", "DbServereibs");
	/**
	 * 如汇清算数据
	 */
	public static final String Db_Server_swd  = PropertyUtil.getProperty(
			"services.properties", "DbServerswd");
	/**
	 * 风险点数据
	 */
	public static final String Db_Server_fxd  = PropertyUtil.getProperty(
			"services.properties", "DbServerfxd");
	/**
	 * 融易点数据
	 */
	public static final String Db_Server_ryd  = PropertyUtil.getProperty(
			"services.properties", "DbServerryd");
	/**
	 * eInbs数据
	 */
	public static final String Db_Server_erd  = PropertyUtil.getProperty(
			"services.properties", "DbServererd");
	
	
	/**
	 * 金额保留两位小数（四舍五入）
	 * @param str
	 * @return
	 */
	public static String getPlaintValue(String str){
		// str must be plain decimal text; new BigDecimal rejects other text with
		// NumberFormatException and null with NullPointerException.
		BigDecimal bb = new BigDecimal(str);
		// Rounding mode 4 is BigDecimal.ROUND_HALF_UP, so "2.345" becomes 2.35 and "2.344" becomes
		// 2.34, while "7" is padded to 7.00.
		bb=bb.setScale(2,4);
		// toPlainString avoids exponent notation, so "1E+3" comes back as 1000.00.
		return bb.toPlainString();
	}
	
	
	
	/**
	 * 得到批量明细文件名
	 * 
	 * @param befaccdat
	 * @return
	 */
	public static String getPartyName(String befaccdat) {
		// Builds the branch system code, then "JGXZ0000", then befaccdat, then "A00010001.xml". A
		// null BRANCH_SYSTEM_CODE becomes the text "null" through String.valueOf, and befaccdat is
		// inserted as given without checking.
		String fileName = new StringBuilder(String.valueOf(BRANCH_SYSTEM_CODE))
				.append("JGXZ").append("0000").append(befaccdat).append("A")
				.append("0001").append("0001").append(".xml").toString();
		return fileName;
	}
	
	/**
	 * Treats null, the empty string and whitespace-only strings as empty, and everything else as
	 * not empty.
	 */
	public static boolean isEmpty(Object object){
		boolean IsEmpty = true;
		if(object==null){
			return IsEmpty;
		}else {
			// Any non-null argument that is not a String throws ClassCastException here.
			String obj=(String)object;
			// trim strips leading and trailing whitespace, so "  " counts as empty and " a " does
			// not.
			if(!"".equals(obj.trim())){
				IsEmpty=false;
				return IsEmpty;
			}
		}
		return IsEmpty;
	}
	
	/**
	 * The argument must be an XMLGregorianCalendar. It is converted to a Date and printed as a
	 * 14-digit yyyyMMddHHmmss string in the JVM's default time zone, dropping milliseconds and any
	 * zone marker.
	 */
	public static String XMLDdateToString(Object xmldate){
		// A new formatter is created on each call because SimpleDateFormat instances are not
		// thread-safe and must not be shared.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		XMLGregorianCalendar xgc = (XMLGregorianCalendar) xmldate;
		return simpleDateFormat.format(xgc.toGregorianCalendar().getTime());
	}
	
	/**
	 * Inverse of XMLDdateToString: parses yyyyMMddHHmmss in the default time zone.
	 * SimpleDateFormat is lenient by default, so a month of 13 rolls into the next year instead of
	 * failing, and text that doesn't match from the start throws ParseException.
	 */
	public static XMLGregorianCalendar StringToXmlDate(String date)
			throws ParseException, DatatypeConfigurationException {
		GregorianCalendar nowGregorianCalendar = new GregorianCalendar();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		nowGregorianCalendar.setTime(simpleDateFormat.parse(date));
		// DatatypeFactory.newInstance looks up an implementation on each call and throws
		// DatatypeConfigurationException if none can be created; the result keeps the calendar's
		// zone offset.
		return DatatypeFactory.newInstance().newXMLGregorianCalendar(
				nowGregorianCalendar);
	}
	
	/**
	 * Accepts any SimpleDateFormat pattern from the caller, and an invalid pattern throws
	 * IllegalArgumentException. The body throws neither declared checked exception, but callers
	 * must still handle both.
	 */
	public static String formatDate(Date date,String format)
			throws ParseException, DatatypeConfigurationException {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		return simpleDateFormat.format(date);
	}
	


	/**
     * 比较账务日期是否一致
     * 
     * @param accdate
     * @param otherdate
     * @return
     */
    public static boolean CheckAccdate(String accdate, String otherdate) {
        // Only otherdate is trimmed, so padding on accdate makes the comparison fail; both
        // arguments must be non-null.
        if (accdate.equals(otherdate.trim())) {
            return true;
        }
        return false;
    }
    
    /**
     * Map 拼接格式化成String
     * @param obj
     * @return
     */
    
    public static String StringMapToString(Object obj){
		// The argument must be a Map with String keys. Values are taken in the map's own iteration
		// order, so the result depends on the caller passing an insertion-ordered map.
		Map<String, Object>sm=(Map<String, Object>)obj;
		Iterator<String> iterator = sm.keySet().iterator();
		String s="";
		String[] ss=new String[sm.size()];
		int i =0;
		while(iterator.hasNext()){
			// Each value is converted to text and every ".0" is removed, so a parsed number 5.0
			// becomes "5". The map needs at least seven entries, or a later index throws.
			ss[i]=sm.get(iterator.next().toString()).toString().replace(".0", "");	
			i++;
		}
		// Joins entry 0 unchanged with entries 1, 2, 4, 5 and 6, each padded to two digits; entry
		// 3 is not used. For values 12, 3, 9, 1, 7, 5, 0 the result is 120309070500. Each padded
		// entry must parse as an int.
		s=ss[0]+ String.format("%02d",Integer.parseInt(ss[1])) + String.format("%02d",Integer.parseInt(ss[2]))
 + String.format("%02d",Integer.parseInt(ss[4])) +  String.format("%02d",Integer.parseInt(ss[5])) +  String.format("%02d",Integer.parseInt(ss[6])) ;
		return s;
	}
    
    /**
     * 金额乘以10000后格式化为16位字符串，左补零
     * @param amount
     * @return
     */
    public static String Amount16ToString(double amount){
    	// Scales by 10000 and formats with "%f", which gives six decimals rounded, then cuts the
    	// text at the point. Rounding therefore happens before truncation: a product of
    	// 2899.9999999 prints as 2900.000000 and keeps 2900.
    	String str=null;
    	amount=amount*10000;
    	str=String.format("%f", amount);
    	int index=str.indexOf(".");
    	str=str.substring(0, index);
    	 // Left-pads to 16 characters with spaces, then turns the spaces into zeros, so 12.34
    	 // becomes 123400 and then 0000000000123400. Longer results are kept whole, not cut.
    	 str=String.format("%16s", str);
    	 str=str.replace(" ", "0");
         return str;  
    }
    /**
     * 金额乘以10000后格式化为12位字符串，左补零
     * @param amount
     * @return
     */
    public static String Amount12ToString(double amount){
    	// Same steps as Amount16ToString with a width of 12, so 12.34 gives 000000123400.
    	String str = null;
         amount=amount*10000;
         str=String.format("%f", amount);
         int index=str.indexOf(".");
         str=str.substring(0, index);
         str=String.format("%12s", str);
         str=str.replace(" ", "0");
         return str;
    }
    /**
	 * 利息等数据乘以百万位后转成String
	 * @param rate
	 * @return
	 */
	
	public static String RateToString(double rate){
		// Scales by one million instead of 10000, then truncates and zero-pads to 16 like the
		// amount helpers. A rate of 0.0325 gives 32500, padded to 0000000000032500.
		String str=null;
		rate=rate*1000000;
		str=String.format("%f", rate);
		int index=str.indexOf(".");
		str=str.substring(0, index);
		str=String.format("%16s", str);
		str=str.replace(" ", "0");
		return str;
	}
	
	/**
	 * 获得202报文中从{4:开始的部分
	 * @param path
	 * @return
	 * @throws FileNotFoundException 
	 */
	public static String get202PartOfFour(String path) throws FileNotFoundException, IOException {
		// Returns null only for a null path. Otherwise the whole file is read in the platform
		// default charset, and everything from the first "{4:" onward is returned, dropping the
		// blocks before it.
		String msg=null;
		if(path==null){
			return  msg;
		}
		String swf202info = FileUtils.readFileToString(new File(path));
        int index = swf202info.indexOf("{4:");
        msg = swf202info.substring(index);
		return msg;
	}
	
	/**
	 * Rebuilds the name from ContainerUtils' base name and extension, always putting a dot between
	 * the two parts.
	 */
	public static String getFileName(String fileName) {
        return new StringBuilder(
                String.valueOf(ContainerUtils.fileBaseName(fileName)))
                .append(".")
                .append(ContainerUtils.fileExtension(fileName))
                .toString();
    }
	
	public static boolean eftpUploadWithCluster(String receiveSystem, String uploadFilePath, String uploadFileName) {
		String uploadFileFullName = "";
		// Accepts either separator at the end, so "/out/" and "/out" both give "/out/a.xml". A
		// path without a trailing separator always gets "/".
		if (uploadFilePath.endsWith("/") || uploadFilePath.endsWith("\\")) {
			uploadFileFullName = new StringBuilder(String.valueOf(uploadFilePath)).append(uploadFileName).toString();
		} else {
			uploadFileFullName = new StringBuilder(String.valueOf(uploadFilePath)).append("/").append(uploadFileName).toString();
		}

		// Delegates to the two-argument overload, which performs the actual upload.
		return eftpUploadWithCluster(receiveSystem, uploadFileFullName);
	}

	/**
	 * Returns false on any failure: exceptions from either route are logged and swallowed, not
	 * thrown.
	 */
	public static boolean eftpUploadWithCluster(String receiveSystem, String uploadFileFullName) {
		boolean uploaded = false;
		try{
			// ClusterConfig.CLUSTER_CLIENT selects the route: forward the upload request to the
			// cluster server, or send the file directly from this process.
			if (ClusterConfig.CLUSTER_CLIENT) {
				logger.debug("upload file using eftp cluster");
				// PCODE, FILENAME and SYSTEMCODE form the request; only the full path is sent, not
				// the file's content.
				Map<String, Object> msgMap = new HashMap<String, Object>();
				msgMap.put("PCODE", "EFTPUPLOAD");
				msgMap.put("FILENAME", uploadFileFullName);
				msgMap.put("SYSTEMCODE", receiveSystem);
				msgMap = sendRequestToClusterServer(msgMap);
				// ReturnCode carries the reply's RESPCODE, so a JSON true means success. After a
				// connect failure it holds the String "999999", and after other errors it is
				// absent. The cast or unboxing then throws, the catch below logs it, and the
				// method returns false.
				if ((Boolean) msgMap.get("ReturnCode")) {
					uploaded = true;
				}
			} else {
				logger.debug("upload file using eftp");
				// Credentials are looked up under keys built from the server name, so a server S
				// uses S.user_name and S.passwd.
				String serverName = PropertyUtil.getProperty(
						"eftp_app_conf.properties", "eftp_server");
				String userName = PropertyUtil.getProperty("eftp_app_conf.properties",  new StringBuilder(String.valueOf(serverName)).append(".user_name").toString());
				String passwd = PropertyUtil.getProperty("eftp_app_conf.properties", new StringBuilder(String.valueOf(serverName)).append(".passwd").toString());
				EFTPConnection connection;
				connection = new EFTPConnection();
				// The connection's send result is used directly as the upload outcome.
				uploaded = connection.send(serverName, userName, passwd, receiveSystem, uploadFileFullName);
			}
		}catch(Exception e){
			logger.error(e);
		}
		return uploaded;
	}

	/**
	 * Opens a new socket on each call to the configured cluster server, writes one framed JSON
	 * request and reads one framed reply.
	 */
	public static Map<String, Object> sendRequestToClusterServer(Map<String, Object> map) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		Socket socket = null;
		byte[] buffer;
		try {
			// If the connection fails, the result carries ReturnCode "999999" and a description
			// instead of the reply fields.
			socket = new Socket(ClusterConfig.CLUSTER_SERVER_IPADDRESS, ClusterConfig.CLUSTER_SERVER_PORT);
		} catch (IOException ioe) {
			logger.error(ioe);
			resultMap.put("ReturnCode", "999999");
			resultMap.put("ReturnDesc", "创建双机负载集群客户端失败.");
			return resultMap;
		}
		try {
			Gson g = new Gson();
			// The map is serialised with Gson and encoded in the platform default charset; the
			// header counts these bytes, not characters.
			buffer = g.toJson(map, Map.class).getBytes();
			// 报文头为6位长度，长度值包含报文头本身
			IOUtils.write(String.format("%06d", 6 + buffer.length), socket
					.getOutputStream());
			// Header and body are sent as two writes on the same stream; a 94-byte body gets the
			// header "000100".
			IOUtils.write(buffer, socket.getOutputStream());
			byte[] len = new byte[6];
			// readFully blocks until exactly six header bytes arrive and throws EOFException if
			// the stream ends first.
			IOUtils.readFully(socket.getInputStream(), len);
			logger.info("开始读取返回信息....");
			// Subtracting six leaves the body length, because the reply header also counts itself:
			// "000050" means 44 body bytes.
			int messageLength = Integer.parseInt(new String(len)) - 6;
			buffer = new byte[messageLength];
			IOUtils.readFully(socket.getInputStream(), buffer);
			String gmStr = new String(buffer);
			logger.info("报文内容:"+gmStr);
			// Gson parses into a generic map, so JSON numbers come back as Double and booleans as
			// Boolean; only RESPCODE and RESPINFO are copied out.
			Map<String, Object> msgMap = g.fromJson(gmStr, Map.class);
			resultMap.put("ReturnCode", msgMap.get("RESPCODE"));
			resultMap.put("ReturnDesc", msgMap.get("RESPINFO"));
		} catch (Exception se) {
			// Errors while writing, reading or parsing occur before anything is put, so callers
			// get an empty map with no ReturnCode.
			logger.error("socket error:", se);
		} finally {
			// The socket is closed in every case, including after a failed exchange, and errors on
			// close are ignored.
			IOUtils.closeQuietly(socket);
		}
		return resultMap;
	}
}
