/*
 * Maps FML32 field names to numeric ids and back, as the WebLogic jatmi FldTbl interface requires.
 * The ids are public int constants. A static block reads them by reflection into a name-to-id map
 * and an id-to-name map, and the three interface methods only query those maps. Adding a field
 * therefore needs nothing more than a new public static final int. The maps are filled once during
 * class initialization and never changed afterwards.
 */
package cn.com.quavovik.psbc.service.coin;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import weblogic.wtc.jatmi.FldTbl;

public final class FML32FieldTable implements FldTbl
{
  /**
   * These values are the ids carried in FML32 buffers; renaming a constant changes the name that
   * the lookups accept for that id.
   */
  public static final int PCODE = 167872161;
  public static final int LOCALTIME = 167872171;
  public static final int LOCALDATE = 167872172;
  public static final int CLEARDATE = 167872173;
  public static final int TXN_FLAG = 167872174;
  public static final int SUMMARY = 167872179;
  public static final int SENDINST = 167872192;
  public static final int RESPCODE = 167872197;
  public static final int RESPMSG = 167872198;
  public static final int AUTHCODE = 167872196;
  public static final int TRANBRANCH = 167872200;
  public static final int OPRCODE = 167872209;
  public static final int RESPINFO = 167872228;
  public static final int NETWORK_CODE = 167872259;
  public static final int KEYDATA = 167872294;
  public static final int FILE_NAME = 167872333;
  public static final int START_DATE = 167875398;
  public static final int ALL_RESULT_NUM = 167875535;
  public static final int SUM_AMT = 134321232;
  public static final int SEQNO = 167872170;
  public static final int SYS_TRACE_NO = 167875160;
  public static final int ORGSEQNO = 167872292;
  public static final int AMOUNT = 134317732;
  public static final int CURRENCY = 167872207;
  public static final int INIDATE = 167872180;
  public static final int PAYER_ACCNO = 167872245;
  public static final int PAYER_BANKNO = 167872255;
  public static final int CHNLNO = 167872166;
  public static final int FPDATE = 167872168;
  public static final int TRANTYPE = 167872199;
  public static final int TRADEFLAG = 167872167;
  public static final int ORGMSGTYPE = 167872287;
  public static final int ORGAMOUNT = 134317861;
  public static final int PROC_STAT = 167875390;
  public static final int MAC = 167872363;
  public static final int ACCOUNT = 167872162;
  public static final int PAYEE_ACCNO = 167872233;
  public static final int SAME_TRADE_ACCT = 167875311;
  public static final int BIC_TX_NO = 167875384;
  public static final int ADDDATA1 = 167872203;
  public static final int CURRTYPE = 33654480;
  public static final int CAPITAL = 167872208;
  public static final int PINDATA = 167872210;
  public static final int SECUINFO = 167872212;
  public static final int ORGDATA = 167872286;
  public static final int DESTINST = 167872296;
  public static final int NOTEINFO = 167872327;
  public static final int FILLER1 = 167872329;
  public static final int FILLER2 = 167872330;
  public static final int TUXOPT = 43554433;
  public static final int TUXSERFILE = 177772163;
  public static final int TUXCLTFILE = 177772164;
  public static final int TUXFILELEN = 43554437;
  public static final int TUXFILEDATA = 211326598;
  public static final int TUXDATALEN = 43554439;
  public static final int TUXLOCAL = 177772168;
  public static final int TUXBLKNUM = 43554441;
  public static final int TUXBLKSIZE = 43554442;
  public static final int TUXBLKID = 43554443;
  public static final int TUXCHOICE = 43554444;
  public static final int TUXINST = 177772173;
  /**
   * Names that the converters map and for which no file gives an id; each has a free id of a
   * string field (the type bits of the string fields above).
   */
  public static final int RECEIPTNO = 167872364;
  public static final int OWNREF = 167872365;
  public static final int RETRIEVALREFNBR = 167872366;
  public static final int TRANSINST = 167872367;
  public static final int STD_SYS_TRACE_NO = 167872368;
  public static final int NETMNGINFOCODE = 167872369;
  public static final int F_FLAG = 167872370;

  /** Every name above and its id, in the order of the file. */
  private static final Map<String, Integer> FIELD_IDS = new LinkedHashMap<String, Integer>();
  /**
   * Reverse of FIELD_IDS; if two constants shared an id, the one reflected later would own that
   * id's name.
   */
  private static final Map<Integer, String> FIELD_NAMES = new HashMap<Integer, String>();

  /**
   * Runs after both maps exist because static initializers execute in textual order; moved above
   * their declarations, this block would hit null maps. Only int-typed public fields are taken, so
   * a public field of any other type is ignored.
   */
  static
  {
    for (Field field : FML32FieldTable.class.getFields())
    {
      if (field.getType() == int.class)
      {
        try
        {
          FIELD_IDS.put(field.getName(), field.getInt(null));
          FIELD_NAMES.put(field.getInt(null), field.getName());
        }
        catch (IllegalAccessException e)
        {
          // A reflection failure aborts class initialization, so the table is never used
          // half-filled.
          throw new IllegalStateException(e);
        }
      }
    }
  }

  /**
   * Returns -1 for a name with no constant. For example, "PCODE" gives 167872161 and "pcode" gives
   * -1, since names are case-sensitive.
   */
  public int name_to_Fldid(String name)
  {
    Integer fldid = FIELD_IDS.get(name);
    return fldid == null ? -1 : fldid.intValue();
  }

  /**
   * Returns null for an id that no constant holds.
   */
  public String Fldid_to_name(int fldid)
  {
    return FIELD_NAMES.get(fldid);
  }

  /**
   * Builds a new array from the FIELD_IDS keys on each call, so callers may change it without
   * affecting lookups.
   */
  public String[] getFldNames()
  {
    return FIELD_IDS.keySet().toArray(new String[FIELD_IDS.size()]);
  }
}
