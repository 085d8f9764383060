/*
 * Maps textual field names to FML32 field identifiers and copies a name-to-value map into a
 * TypedFML32 buffer. The int constants are the field ids. name_to_Fldid fills a shared name-to-id
 * table on its first call and looks names up in it afterwards. jsonToTypedFML32 calls it for each
 * map key, skips names it does not know and writes the rest as occurrence 0 of their field.
 */
package cn.com.quavovik.psbc.service.zjqs;

import java.util.Hashtable;
import java.util.Map;

import weblogic.wtc.jatmi.Ferror;
import weblogic.wtc.jatmi.TypedFML32;

public class BitNumber {
	
	/**
	 * Shared by every call and stays null until the first name_to_Fldid call fills it. Keys are
	 * the exact, case-sensitive constant names and values are boxed ids.
	 */
	private static Hashtable nametofieldHashTable=null;

	/**
	 * Each constant is used as a field id when reading or writing the TypedFML32 buffer.
	 */
	public static final int PCODE = 167872161;//交易类型码

	public static final int LOCALTIME = 167872171;
	public static final int LOCALDATE = 167872172;
	public static final int CLEARDATE = 167872173;

	public static final int SENDINST = 167872192;//发信系统代码

	public static final int RESPCODE = 167872197;//响应码

    public static final int TRANBRANCH = 167872200;//交易机构代码 / 受卡方标识码  长度 L2 最大长度 15

	public static final int TELLER_CODE = 167872209;//操作员号

	public static final int RESPINFO = 167872228;//响应信息

	public static final int SECUINFO = 167872211;

	public static final int NETWORK_CODE = 167872259;//网络管理代码

	public static final int KEYDATA = 167872294;

	public static final int FILE_NAME = 167872333;//文件名称
	
	public static final int START_DATE = 167875398;
	
	public static final int ALL_RESULT_NUM = 167875535;//总笔数
	
	public static final int SUM_AMT = 134321232;
	
	public static final int SEQNO = 167872170;//流水号
	public static final int SYS_TRACE_NO = 167875160;//系统跟踪号

	public static final int ORGSEQNO = 167872292;
	public static final int TX_AMOUNT = 134317732;

	public static final int CURRENCY = 167872207;//交易货币代码
	public static final int INIDATE = 167872180;

	public static final int PAYER_ACCNO = 167872245;
	public static final int PAYER_BANKNO = 167872255;
	
	public static final int CHANNEL_TYPE = 167872166;
	public static final int TRADEFLAG = 167872167;//交易标志
	public static final int ORGMSGTYPE = 167872287;//原交易类型码
	public static final int ORGAMOUNT = 134317861;//原交易金额
	public static final int PROC_STAT = 167875390;//处理标志
	
	public static final int MAC = 167872363;
	public static final int ACCOUNT_NO = 167872162;//主账号卡号
	
	public static final int PAYEE_ACCNO = 167872233;
	    
	public static final int SAME_TRADE_ACCT = 167875311;
	public static final int BIC_TX_NO = 167875384;
	public static final int FILLER1 = 167872329;
    
	/**
	 * 通过报文中域名称,返回域编号
	 */
	public static int name_to_Fldid(String name)
	{
		// Only the first call builds the table; every later call reuses the same instance.
		if (nametofieldHashTable == null) {
			nametofieldHashTable = new Hashtable();
			nametofieldHashTable.put("PCODE", new Integer(BitNumber.PCODE));
			nametofieldHashTable.put("LOCALTIME", new Integer(BitNumber.LOCALTIME));
			nametofieldHashTable.put("LOCALDATE", new Integer(BitNumber.LOCALDATE));
			nametofieldHashTable.put("CLEARDATE", new Integer(BitNumber.CLEARDATE));
			nametofieldHashTable.put("SENDINST", new Integer(BitNumber.SENDINST));
			nametofieldHashTable.put("RESPCODE", new Integer(BitNumber.RESPCODE));
			nametofieldHashTable.put("TRANBRANCH", new Integer(BitNumber.TRANBRANCH));
			nametofieldHashTable.put("TELLER_CODE", new Integer(BitNumber.TELLER_CODE));
			nametofieldHashTable.put("RESPINFO", new Integer(BitNumber.RESPINFO));
			nametofieldHashTable.put("SECUINFO", new Integer(BitNumber.SECUINFO));
			nametofieldHashTable.put("NETWORK_CODE", new Integer(BitNumber.NETWORK_CODE));
			nametofieldHashTable.put("KEYDATA", new Integer(BitNumber.KEYDATA));
			nametofieldHashTable.put("FILE_NAME", new Integer(BitNumber.FILE_NAME));
			nametofieldHashTable.put("START_DATE", new Integer(BitNumber.START_DATE));
			nametofieldHashTable.put("ALL_RESULT_NUM", new Integer(BitNumber.ALL_RESULT_NUM));
			nametofieldHashTable.put("SUM_AMT", new Integer(BitNumber.SUM_AMT));
			nametofieldHashTable.put("SEQNO", new Integer(BitNumber.SEQNO));
			nametofieldHashTable.put("SYS_TRACE_NO", new Integer(BitNumber.SYS_TRACE_NO));
			nametofieldHashTable.put("ORGSEQNO", new Integer(BitNumber.ORGSEQNO));
			nametofieldHashTable.put("TX_AMOUNT", new Integer(BitNumber.TX_AMOUNT));
			nametofieldHashTable.put("CURRENCY", new Integer(BitNumber.CURRENCY));
			nametofieldHashTable.put("INIDATE", new Integer(BitNumber.INIDATE));
			nametofieldHashTable.put("PAYER_ACCNO", new Integer(BitNumber.PAYER_ACCNO));
			nametofieldHashTable.put("PAYER_BANKNO", new Integer(BitNumber.PAYER_BANKNO));
			nametofieldHashTable.put("CURRENCY", new Integer(BitNumber.CURRENCY));
			nametofieldHashTable.put("INIDATE", new Integer(BitNumber.INIDATE));
			nametofieldHashTable.put("PAYER_ACCNO", new Integer(BitNumber.PAYER_ACCNO));
			nametofieldHashTable.put("PAYER_BANKNO", new Integer(BitNumber.PAYER_BANKNO));
			nametofieldHashTable.put("CHANNEL_TYPE", new Integer(BitNumber.CHANNEL_TYPE));
			nametofieldHashTable.put("TRADEFLAG", new Integer(BitNumber.TRADEFLAG));
			nametofieldHashTable.put("ORGMSGTYPE", new Integer(BitNumber.ORGMSGTYPE));
			nametofieldHashTable.put("ORGAMOUNT", new Integer(BitNumber.ORGAMOUNT));
			nametofieldHashTable.put("PROC_STAT", new Integer(BitNumber.PROC_STAT));
			nametofieldHashTable.put("MAC", new Integer(BitNumber.MAC));
			nametofieldHashTable.put("ACCOUNT_NO", new Integer(BitNumber.ACCOUNT_NO));
			nametofieldHashTable.put("PAYEE_ACCNO", new Integer(BitNumber.PAYEE_ACCNO));
			nametofieldHashTable.put("SAME_TRADE_ACCT", new Integer(BitNumber.SAME_TRADE_ACCT));
			nametofieldHashTable.put("BIC_TX_NO", new Integer(BitNumber.BIC_TX_NO));
			nametofieldHashTable.put("FILLER1", new Integer(BitNumber.FILLER1));
			
		}
		
		// A name with no entry gives -1. For example "AMOUNT" is missing even though "TX_AMOUNT"
		// is present, and a null name makes Hashtable.get throw NullPointerException.
		Integer fld = (Integer)nametofieldHashTable.get(name);
		if (fld == null) {
			return -1;
		}
		return fld.intValue();
	}
	
	/**
	 * 将json 格式的数据放到 Typed_FML32
	 */
	public static TypedFML32 jsonToTypedFML32(Map<String, String> map) {
		// Created outside the try so that the partly filled buffer can still be returned if Ferror
		// is thrown.
		TypedFML32 fml32 = new TypedFML32();
		try {
				
			for (String key : map.keySet()) {
				int bitnumber = BitNumber.name_to_Fldid(key);
				// Keys the table does not know are dropped silently, so the buffer holds only the
				// recognised names.
				if (bitnumber == -1) {
					continue;
				}
				String value = map.get(key);
				// Fchg sets occurrence 0 of the field, replacing a value that is already there,
				// and stores the map value as a string.
				fml32.Fchg(bitnumber, 0, value);
			}
			return fml32;
		} catch (Ferror e) {
			e.printStackTrace();
		}
		return fml32;
	}
}
