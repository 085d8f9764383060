/*
 * Resolves a port number for each service key once, when the class is initialized, and publishes
 * the results as public static int fields that the rest of the program reads directly. The single
 * static block repeats one pattern per key: fetch the raw string from ServicePortFile through
 * PropertyUtil.getCacheProperty, trim it, accept it only if it is wholly decimal digits, and
 * otherwise store the default written in the else branch. Keys are processed in a fixed order, and
 * an all-digit value too large for an int aborts the whole block. The class has no method that
 * reads the file again, so the fields reflect the file as it stood at class initialization.
 */
package cn.com.quavovik.psbc.service;

import cn.com.quavovik.psbc.util.PropertyUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class initialization, and with it the static block, is triggered by the first read or write of a
 * non-constant static field such as Gjjs_Receive_Port. Reading InterfacePropertyName or
 * ServicePortFile alone does not trigger it, because Java treats static final String fields with
 * literal initializers as constants.
 */
public class ServicePortManager {

	/**
	 * Logger for this class; the static block never writes to it, so a missing or rejected
	 * property falls back to its default without any log message.
	 */
	static final Log log = LogFactory.getLog(ServicePortManager.class);
	
	/**
	 * Resource name kept alongside ServicePortFile for other code; the static block itself reads
	 * only ServicePortFile.
	 */
	public static final String InterfacePropertyName = "interface.properties";
	/**
	 * Passed as the file argument of every getCacheProperty call below, so every port assigned
	 * here comes from this single resource.
	 */
	public static final String ServicePortFile = "ServicePort.properties";
	
	/**
	 * These four flags start false and the static block never assigns them; being public and
	 * non-final, they hold whatever value other code last wrote.
	 */
	public static boolean WesternUnionLocalTest=false;
	public static boolean MoneyGramLocalTest=false;
	public static boolean CoinstarLocalTest=false;
	public static boolean IsBackupServer=false;
	
	/**
	 * Defaults used when the key is absent or not all digits: 6100, 6101 and 6102 in declaration
	 * order.
	 */
	public static int Gjjs_CheckAccount_Port;
	public static int Gjjs_Receive_Port;
	public static int Gjjs_Send_Port;
	


	/**
	 * Default 6103 when its key is absent or rejected.
	 */
	public static int Zjqs_Receive_Port;
	/**
	 * Default 7105 when its key is absent or rejected.
	 */
	public static int Company_Receive_Port;
	/**
	 * Default 8103 when its key is absent or rejected.
	 */
	public static int Jgou_Receive_Port;

	public static int Guiyuan_Receive_Port;
	
	/**
	 * The ten WU ports default to 9100 through 9109, one apiece in the order declared here;
	 * WU_RECEIVE_PORT, for example, is the eighth and falls back to 9107.
	 */
	public static int WU_DATA_QUERYFEE_PORT;
	public static int WU_SEND_QUERY_PORT;
	public static int WU_SEND_CONFIRM_PORT;
	public static int WU_FAST_SEND_QUERYCOMPANY_PORT;
	public static int WU_FAST_SEND_QUERY_PORT;
	public static int WU_FAST_SEND_CONFIRM_PORT;
	public static int WU_RECEIVE_SELECT_PORT;
	public static int WU_RECEIVE_PORT;
	public static int WU_RECEIVE_QUERYSTATUS_PORT;
	public static int WU_DATA_QUERYCOUNTRY_PORT;
    
	/**
	 * Defaults: 9201 for CoinStar_Receive_Port, then 9301 and 9302 for the two MoneyGram ports.
	 */
	public static int CoinStar_Receive_Port;
	public static int MoneyGram_Receive_Port;
	public static int MoneyGram_Send_Port;
	/**
	 * Defaults in the 94xx block: 9411, 9412 and 9413 for the next three fields, 9416 for
	 * SwdSta_Send_Port, 9421 and 9422 for the postal union pair, 9431 for Euro_Send_Port and 9441
	 * for Ria_Send_Port.
	 */
	public static int BankPostal_Send_Port;
	public static int internationalBill_Send_Port;	
	public static int CleanCollection_Send_Port;
	public static int SwdSta_Send_Port;
	public static int PostalUnion_Send_Port;
	public static int PostalUnion_Receive_Port;
	public static int Euro_Send_Port;
	public static int Ria_Send_Port;

	/**
	 * Default 9442, one above Ria_Send_Port's 9441.
	 */
	public static int Ria_Receive_Port;
	
	/**
	 * Defaults step by ten across these four: 9451, 9461, 9471 and 9481.
	 */
	public static int ZX_SEND_PORT;
	public static int TH_SEND_PORT;
	public static int GH_SEND_PORT;
	public static int GS_SEND_PORT;
	/**
	 * Default 9999 when its key is absent or rejected.
	 */
	public static int WU_CS_MG_CHECKACCOUNT_PORT;
	/**
	 * Defaults 9491 for MASTERCARD_PORT and 9492 for MASTERCARD_RCV_PORT.
	 */
	public static int MASTERCARD_PORT;
	public static int MASTERCARD_RCV_PORT;
	/**
	 * Filled from the property key Rhqz_Receive_Port, not from a key matching this field's name;
	 * default 9495.
	 */
	public static int Rhqz_RCV_PORT;
	/**
	 * The static block reads no key for this field, so after initialization it holds the int
	 * default 0.
	 */
	public static int Rhqz_SND_PORT;
	/**
	 * Default 9494 when its key is absent or rejected.
	 */
	public static int CIPS_SND_PORT;
	/**
	 * Default 11112, the only default here with five digits.
	 */
	public static int SWT_RCV_PORT;
	/**
	 * Default 7201 when its key is absent or rejected.
	 */
	public static int ROUTER_PORT;
	/**
	 * As with Rhqz_SND_PORT, no key is read for this field, so it is 0 after initialization.
	 */
	public static int MONITOR_PORT;
	
	static {
		// Every block below follows this shape: a null lookup result, or a trimmed value that is
		// not entirely digits, leaves the default in place. Example: " 6150 " trims to "6150" and
		// yields 6150, while "", "-1", "6150x" and "61.5" all fail the match, so the field gets
		// 6100.
		String s_Gjjs_CheckAccount_Port=
			PropertyUtil.getCacheProperty(ServicePortFile,"Gjjs_CheckAccount_Port");
		// String.matches must cover the whole string, and \d+ sets no length or range limit. No
		// port-range check follows, so "70000" is stored as 70000, and "99999999999" passes the
		// check but makes Integer.parseInt throw NumberFormatException, which leaves the static
		// block as ExceptionInInitializerError and stops every later key from being read.
		if(s_Gjjs_CheckAccount_Port!=null&&s_Gjjs_CheckAccount_Port.trim().matches("\\d+"))
			ServicePortManager.Gjjs_CheckAccount_Port = Integer.parseInt(s_Gjjs_CheckAccount_Port.trim());
		else
		    ServicePortManager.Gjjs_CheckAccount_Port = 6100;
		
		String s_Gjjs_Receive_Port=
			PropertyUtil.getCacheProperty(ServicePortFile,"Gjjs_Receive_Port");
		// Leading zeros pass: "06101" matches and parses to 6101.
		if(s_Gjjs_Receive_Port!=null&&s_Gjjs_Receive_Port.trim().matches("\\d+"))
			ServicePortManager.Gjjs_Receive_Port = Integer.parseInt(s_Gjjs_Receive_Port.trim());
		else
		    ServicePortManager.Gjjs_Receive_Port = 6101;
		
		
		
		String s_Gjjs_Send_Port=
			PropertyUtil.getCacheProperty(ServicePortFile,"Gjjs_Send_Port");
		// The value is trimmed separately for the check and for the parse; both calls see the same
		// string, so they agree on what is accepted.
		if(s_Gjjs_Send_Port!=null&&s_Gjjs_Send_Port.trim().matches("\\d+"))
			ServicePortManager.Gjjs_Send_Port = Integer.parseInt(s_Gjjs_Send_Port.trim());
		else
		    ServicePortManager.Gjjs_Send_Port = 6102;
		
		String s_Zjqs_Receive_Port=
			PropertyUtil.getCacheProperty(ServicePortFile,"Zjqs_Receive_Port");
		if(s_Zjqs_Receive_Port!=null&&s_Zjqs_Receive_Port.trim().matches("\\d+"))
			ServicePortManager.Zjqs_Receive_Port = Integer.parseInt(s_Zjqs_Receive_Port.trim());
		else
		    ServicePortManager.Zjqs_Receive_Port = 6103;
		
		//Company
		String s_Company_Receive_Port=
			PropertyUtil.getCacheProperty(ServicePortFile,"Company_Receive_Port");
		// In Java regex \d matches only ASCII 0-9 by default, so full-width or other non-ASCII
		// digits fail and the field falls back to 7105.
		if(s_Company_Receive_Port!=null&&s_Company_Receive_Port.trim().matches("\\d+"))
			ServicePortManager.Company_Receive_Port = Integer.parseInt(s_Company_Receive_Port.trim());
		else
		    ServicePortManager.Company_Receive_Port = 7105;
		
		//Jgou
		String s_Jgou_Receive_Port=
			PropertyUtil.getCacheProperty(ServicePortFile,"Jgou_Receive_Port");
		if(s_Jgou_Receive_Port!=null&&s_Jgou_Receive_Port.trim().matches("\\d+"))
			ServicePortManager.Jgou_Receive_Port = Integer.parseInt(s_Jgou_Receive_Port.trim());
		else
		    ServicePortManager.Jgou_Receive_Port = 8103;

		//柜员
		String s_Guiyuan_Receive_Port=
			PropertyUtil.getCacheProperty(ServicePortFile,"Guiyuan_Receive_Port");
		if(s_Guiyuan_Receive_Port!=null&&s_Guiyuan_Receive_Port.trim().matches("\\d+"))
			ServicePortManager.Guiyuan_Receive_Port = Integer.parseInt(s_Guiyuan_Receive_Port.trim());
		else
		    ServicePortManager.Guiyuan_Receive_Port = 8103;
		
		//西联
		//WU_DATA_QUERYFEE_PORT
		String s_WU_DATA_QUERYFEE_PORT=
			PropertyUtil.getCacheProperty(ServicePortFile,"WU_DATA_QUERYFEE_PORT");
		// The WU keys are read in the same order as their fields are declared, and each rejected
		// key falls back independently, so a bad value for one never changes another.
		if(s_WU_DATA_QUERYFEE_PORT!=null&&s_WU_DATA_QUERYFEE_PORT.trim().matches("\\d+"))
			ServicePortManager.WU_DATA_QUERYFEE_PORT= Integer.parseInt(s_WU_DATA_QUERYFEE_PORT.trim());
		else
		    ServicePortManager.WU_DATA_QUERYFEE_PORT= 9100;
		
		String s_WU_SEND_QUERY_PORT=
			PropertyUtil.getCacheProperty(ServicePortFile,"WU_SEND_QUERY_PORT");
		if(s_WU_SEND_QUERY_PORT!=null&&s_WU_SEND_QUERY_PORT.trim().matches("\\d+"))
			ServicePortManager.WU_SEND_QUERY_PORT= Integer.parseInt(s_WU_SEND_QUERY_PORT.trim());
		else
		    ServicePortManager.WU_SEND_QUERY_PORT= 9101;
		
		String s_WU_SEND_CONFIRM_PORT=
			PropertyUtil.getCacheProperty(ServicePortFile,"WU_SEND_CONFIRM_PORT");
		if(s_WU_SEND_CONFIRM_PORT!=null&&s_WU_SEND_CONFIRM_PORT.trim().matches("\\d+"))
			ServicePortManager.WU_SEND_CONFIRM_PORT= Integer.parseInt(s_WU_SEND_CONFIRM_PORT.trim());
		else
		    ServicePortManager.WU_SEND_CONFIRM_PORT= 9102;
		
		String s_WU_FAST_SEND_QUERYCOMPANY_PORT=
			PropertyUtil.getCacheProperty(ServicePortFile,"WU_FAST_SEND_QUERYCOMPANY_PORT");
		if(s_WU_FAST_SEND_QUERYCOMPANY_PORT!=null&&s_WU_FAST_SEND_QUERYCOMPANY_PORT.trim().matches("\\d+"))
			ServicePortManager.WU_FAST_SEND_QUERYCOMPANY_PORT= Integer.parseInt(s_WU_FAST_SEND_QUERYCOMPANY_PORT.trim());
		else
		    ServicePortManager.WU_FAST_SEND_QUERYCOMPANY_PORT= 9103;
		
		
		String s_WU_FAST_SEND_QUERY_PORT=
			PropertyUtil.getCacheProperty(ServicePortFile,"WU_FAST_SEND_QUERY_PORT");
		if(s_WU_FAST_SEND_QUERY_PORT!=null&&s_WU_FAST_SEND_QUERY_PORT.trim().matches("\\d+"))
			ServicePortManager.WU_FAST_SEND_QUERY_PORT= Integer.parseInt(s_WU_FAST_SEND_QUERY_PORT.trim());
		else
		    ServicePortManager.WU_FAST_SEND_QUERY_PORT= 9104;
		
		String s_WU_FAST_SEND_CONFIRM_PORT=
			PropertyUtil.getCacheProperty(ServicePortFile,"WU_FAST_SEND_CONFIRM_PORT");
		if(s_WU_FAST_SEND_CONFIRM_PORT!=null&&s_WU_FAST_SEND_CONFIRM_PORT.trim().matches("\\d+"))
			ServicePortManager.WU_FAST_SEND_CONFIRM_PORT= Integer.parseInt(s_WU_FAST_SEND_CONFIRM_PORT.trim());
		else
		    ServicePortManager.WU_FAST_SEND_CONFIRM_PORT= 9105;
		
		String s_WU_RECEIVE_SELECT_PORT=
			PropertyUtil.getCacheProperty(ServicePortFile,"WU_RECEIVE_SELECT_PORT");
		if(s_WU_RECEIVE_SELECT_PORT!=null&&s_WU_RECEIVE_SELECT_PORT.trim().matches("\\d+"))
			ServicePortManager.WU_RECEIVE_SELECT_PORT= Integer.parseInt(s_WU_RECEIVE_SELECT_PORT.trim());
		else
		    ServicePortManager.WU_RECEIVE_SELECT_PORT= 9106;
		
		String s_WU_RECEIVE_PORT=
			PropertyUtil.getCacheProperty(ServicePortFile,"WU_RECEIVE_PORT");
		if(s_WU_RECEIVE_PORT!=null&&s_WU_RECEIVE_PORT.trim().matches("\\d+"))
			ServicePortManager.WU_RECEIVE_PORT= Integer.parseInt(s_WU_RECEIVE_PORT.trim());
		else
		    ServicePortManager.WU_RECEIVE_PORT= 9107;
		
		String s_WU_RECEIVE_QUERYSTATUS_PORT=
			PropertyUtil.getCacheProperty(ServicePortFile,"WU_RECEIVE_QUERYSTATUS_PORT");
		if(s_WU_RECEIVE_QUERYSTATUS_PORT!=null&&s_WU_RECEIVE_QUERYSTATUS_PORT.trim().matches("\\d+"))
			ServicePortManager.WU_RECEIVE_QUERYSTATUS_PORT= Integer.parseInt(s_WU_RECEIVE_QUERYSTATUS_PORT.trim());
		else
		    ServicePortManager.WU_RECEIVE_QUERYSTATUS_PORT= 9108;
		
		String s_WU_DATA_QUERYCOUNTRY_PORT=
			PropertyUtil.getCacheProperty(ServicePortFile,"WU_DATA_QUERYCOUNTRY_PORT");
		if(s_WU_DATA_QUERYCOUNTRY_PORT!=null&&s_WU_DATA_QUERYCOUNTRY_PORT.trim().matches("\\d+"))
			ServicePortManager.WU_DATA_QUERYCOUNTRY_PORT= Integer.parseInt(s_WU_DATA_QUERYCOUNTRY_PORT.trim());
		else
		    ServicePortManager.WU_DATA_QUERYCOUNTRY_PORT= 9109;
		
		
		//CoinStar_Receive_Port
		String s_CoinStar_Receive_Port=
			PropertyUtil.getCacheProperty(ServicePortFile,"CoinStar_Receive_Port");
		// Each port is resolved on its own; an absent CoinStar key yields 9201 even when every
		// other key is present.
		if(s_CoinStar_Receive_Port!=null&&s_CoinStar_Receive_Port.trim().matches("\\d+"))
			ServicePortManager.CoinStar_Receive_Port = Integer.parseInt(s_CoinStar_Receive_Port.trim());
		else
		    ServicePortManager.CoinStar_Receive_Port = 9201;
		
		//MoneyGram_Receive_Port
		String s_MoneyGram_Receive_Port=
			PropertyUtil.getCacheProperty(ServicePortFile,"MoneyGram_Receive_Port");
		if(s_MoneyGram_Receive_Port!=null&&s_MoneyGram_Receive_Port.trim().matches("\\d+"))
			ServicePortManager.MoneyGram_Receive_Port = Integer.parseInt(s_MoneyGram_Receive_Port.trim());
		else
		    ServicePortManager.MoneyGram_Receive_Port = 9301;
		
		
		String s_MoneyGram_Send_Port=
			PropertyUtil.getCacheProperty(ServicePortFile,"MoneyGram_Send_Port");
		if(s_MoneyGram_Send_Port!=null&&s_MoneyGram_Send_Port.trim().matches("\\d+"))
			ServicePortManager.MoneyGram_Send_Port = Integer.parseInt(s_MoneyGram_Send_Port.trim());
		else
		    ServicePortManager.MoneyGram_Send_Port = 9302;
		
		//BankPostal_Send_Port
		String s_BankPostal_Send_Port=
			PropertyUtil.getCacheProperty(ServicePortFile,"BankPostal_Send_Port");
		// From here the send and receive ports take defaults in the 94xx range, grouped by tens
		// per service.
		if(s_BankPostal_Send_Port!=null&&s_BankPostal_Send_Port.trim().matches("\\d+"))
			ServicePortManager.BankPostal_Send_Port = Integer.parseInt(s_BankPostal_Send_Port.trim());
		else
		    ServicePortManager.BankPostal_Send_Port = 9411;
		
		
		//internationalBill_Send_Port
		String s_internationalBill_Send_Port=
			PropertyUtil.getCacheProperty(ServicePortFile,"internationalBill_Send_Port");
		if(s_internationalBill_Send_Port!=null&&s_internationalBill_Send_Port.trim().matches("\\d+"))
			ServicePortManager.internationalBill_Send_Port = Integer.parseInt(s_internationalBill_Send_Port.trim());
		else
		    ServicePortManager.internationalBill_Send_Port = 9412;
		
		//CleanCollection_Send_Port
		String s_CleanCollection_Send_Port=
			PropertyUtil.getCacheProperty(ServicePortFile,"CleanCollection_Send_Port");
		if(s_CleanCollection_Send_Port!=null&&s_CleanCollection_Send_Port.trim().matches("\\d+"))
			ServicePortManager.CleanCollection_Send_Port = Integer.parseInt(s_CleanCollection_Send_Port.trim());
		else
		    ServicePortManager.CleanCollection_Send_Port = 9413;
		
		//SwdSta_Send_Port
		String s_SwdSta_Send_Port=
			PropertyUtil.getCacheProperty(ServicePortFile,"SwdSta_Send_Port");
		// The fallback jumps to 9416 instead of continuing at 9414.
		if(s_SwdSta_Send_Port!=null&&s_SwdSta_Send_Port.trim().matches("\\d+"))
			ServicePortManager.SwdSta_Send_Port = Integer.parseInt(s_SwdSta_Send_Port.trim());
		else
		    ServicePortManager.SwdSta_Send_Port = 9416;
		
		//PostalUnion_Send_Port
		String s_PostalUnion_Send_Port=
			PropertyUtil.getCacheProperty(ServicePortFile,"PostalUnion_Send_Port");
		if(s_PostalUnion_Send_Port!=null&&s_PostalUnion_Send_Port.trim().matches("\\d+"))
			ServicePortManager.PostalUnion_Send_Port = Integer.parseInt(s_PostalUnion_Send_Port.trim());
		else
		    ServicePortManager.PostalUnion_Send_Port = 9421;
		
		//PostalUnion_Receive_Port
		String s_PostalUnion_Receive_Port=
			PropertyUtil.getCacheProperty(ServicePortFile,"PostalUnion_Receive_Port");
		if(s_PostalUnion_Receive_Port!=null&&s_PostalUnion_Receive_Port.trim().matches("\\d+"))
			ServicePortManager.PostalUnion_Receive_Port = Integer.parseInt(s_PostalUnion_Receive_Port.trim());
		else
		    ServicePortManager.PostalUnion_Receive_Port = 9422;
		
		//Euro_Send_Port
		String s_Euro_Send_Port=
			PropertyUtil.getCacheProperty(ServicePortFile,"Euro_Send_Port");
		if(s_Euro_Send_Port!=null&&s_Euro_Send_Port.trim().matches("\\d+"))
			ServicePortManager.Euro_Send_Port = Integer.parseInt(s_Euro_Send_Port.trim());
		else
		    ServicePortManager.Euro_Send_Port = 9431;
		
		//Ria_Send_Port
		String s_Ria_Send_Port=
			PropertyUtil.getCacheProperty(ServicePortFile,"Ria_Send_Port");
		if(s_Ria_Send_Port!=null&&s_Ria_Send_Port.trim().matches("\\d+"))
			ServicePortManager.Ria_Send_Port = Integer.parseInt(s_Ria_Send_Port.trim());
		else
		    ServicePortManager.Ria_Send_Port = 9441;
		
		//Ria_Receive_Port
		String s_Ria_Receive_Port=
			PropertyUtil.getCacheProperty(ServicePortFile,"Ria_Receive_Port");
		if(s_Ria_Receive_Port!=null&&s_Ria_Receive_Port.trim().matches("\\d+"))
			ServicePortManager.Ria_Receive_Port = Integer.parseInt(s_Ria_Receive_Port.trim());
		else
		    ServicePortManager.Ria_Receive_Port = 9442;
		
		
		
		//ZX
		String s_ZX_SEND_PORT=
			PropertyUtil.getCacheProperty(ServicePortFile,"ZX_SEND_PORT");
		// The four short-named send ports below share the same pattern, with defaults advancing by
		// ten.
		if(s_ZX_SEND_PORT!=null&&s_ZX_SEND_PORT.trim().matches("\\d+"))
			ServicePortManager.ZX_SEND_PORT = Integer.parseInt(s_ZX_SEND_PORT.trim());
		else
		    ServicePortManager.ZX_SEND_PORT = 9451;
		
		
		//TH
		String s_TH_SEND_PORT=
			PropertyUtil.getCacheProperty(ServicePortFile,"TH_SEND_PORT");
		if(s_TH_SEND_PORT!=null&&s_TH_SEND_PORT.trim().matches("\\d+"))
			ServicePortManager.TH_SEND_PORT = Integer.parseInt(s_TH_SEND_PORT.trim());
		else
		    ServicePortManager.TH_SEND_PORT = 9461;
		
		//GH
		String s_GH_SEND_PORT=
			PropertyUtil.getCacheProperty(ServicePortFile,"GH_SEND_PORT");
		if(s_GH_SEND_PORT!=null&&s_GH_SEND_PORT.trim().matches("\\d+"))
			ServicePortManager.GH_SEND_PORT = Integer.parseInt(s_GH_SEND_PORT.trim());
		else
		    ServicePortManager.GH_SEND_PORT = 9471;
		
		//GS
		String s_GS_SEND_PORT=
			PropertyUtil.getCacheProperty(ServicePortFile,"GS_SEND_PORT");
		if(s_GS_SEND_PORT!=null&&s_GS_SEND_PORT.trim().matches("\\d+"))
			ServicePortManager.GS_SEND_PORT = Integer.parseInt(s_GS_SEND_PORT.trim());
		else
		    ServicePortManager.GS_SEND_PORT = 9481;
		
		//MASTERCARD
		String s_MASTERCARD_PORT=
			PropertyUtil.getCacheProperty(ServicePortFile,"MASTERCARD_PORT");
		if(s_MASTERCARD_PORT!=null&&s_MASTERCARD_PORT.trim().matches("\\d+"))
			ServicePortManager.MASTERCARD_PORT = Integer.parseInt(s_MASTERCARD_PORT.trim());
		else
		    ServicePortManager.MASTERCARD_PORT = 9491;
		
		//MASTERCARD_RCV
		String s_MASTERCARD_RCV_PORT=
			PropertyUtil.getCacheProperty(ServicePortFile,"MASTERCARD_RCV_PORT");
		if(s_MASTERCARD_RCV_PORT!=null&&s_MASTERCARD_RCV_PORT.trim().matches("\\d+"))
			ServicePortManager.MASTERCARD_RCV_PORT = Integer.parseInt(s_MASTERCARD_RCV_PORT.trim());
		else
		    ServicePortManager.MASTERCARD_RCV_PORT = 9492;
		
		//WU_CS_MG_CHECKACCOUNT
		String s_WU_CS_MG_CHECKACCOUNT_PORT=
			PropertyUtil.getCacheProperty(ServicePortFile,"WU_CS_MG_CHECKACCOUNT_PORT");
		// A missing or non-numeric entry gives 9999, the largest default in the 9xxx range.
		if(s_WU_CS_MG_CHECKACCOUNT_PORT!=null&&s_WU_CS_MG_CHECKACCOUNT_PORT.trim().matches("\\d+"))
			ServicePortManager.WU_CS_MG_CHECKACCOUNT_PORT = Integer.parseInt(s_WU_CS_MG_CHECKACCOUNT_PORT.trim());
		else
		    ServicePortManager.WU_CS_MG_CHECKACCOUNT_PORT = 9999;
		
		//RHQZ接受消息端口号
		String Rhqz_Receive_Port=
			PropertyUtil.getCacheProperty(ServicePortFile,"Rhqz_Receive_Port");
		// The local variable here carries the key's name without the s_ prefix, while the parsed
		// value is stored in Rhqz_RCV_PORT.
		if (Rhqz_Receive_Port != null && Rhqz_Receive_Port.trim().matches("\\d+"))
			ServicePortManager.Rhqz_RCV_PORT = Integer.parseInt(Rhqz_Receive_Port.trim());
		else
			ServicePortManager.Rhqz_RCV_PORT = 9495;
		
		//CIPS_SND发送消息的端口
		String s_CIPS_SND_PORT=
			PropertyUtil.getCacheProperty(ServicePortFile,"CIPS_SND_PORT");
		if(s_CIPS_SND_PORT!=null&&s_CIPS_SND_PORT.trim().matches("\\d+"))
			ServicePortManager.CIPS_SND_PORT = Integer.parseInt(s_CIPS_SND_PORT.trim());
		else
		    ServicePortManager.CIPS_SND_PORT = 9494;
		
		//SWT_RCV接受消息的端口
		String s_SWT_RCV_PORT=
			PropertyUtil.getCacheProperty(ServicePortFile,"SWT_RCV_PORT");
		// Rejected or missing input yields 11112.
		if(s_SWT_RCV_PORT!=null&&s_SWT_RCV_PORT.trim().matches("\\d+"))
			ServicePortManager.SWT_RCV_PORT = Integer.parseInt(s_SWT_RCV_PORT.trim());
		else
		    ServicePortManager.SWT_RCV_PORT = 11112;
		
		//ROUTER端口
		String s_ROUTER_PORT=
			PropertyUtil.getCacheProperty(ServicePortFile,"ROUTER_PORT");
		// ROUTER_PORT is the last key read; MONITOR_PORT and Rhqz_SND_PORT have no block of their
		// own, so they remain 0.
		if(s_ROUTER_PORT!=null&&s_ROUTER_PORT.trim().matches("\\d+"))
			ServicePortManager.ROUTER_PORT = Integer.parseInt(s_ROUTER_PORT.trim());
		else
		    ServicePortManager.ROUTER_PORT = 7201;
		
	}
	
}
