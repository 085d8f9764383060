package weblogic.wtc.jatmi;

/**
 * Stand-in of the WebLogic WTC (Tuxedo) FML32 field table: the names of a buffer's field ids.
 */
public interface FldTbl {
	/** The id of the named field, or -1 when the table has no such name. */
	int name_to_Fldid(String name);

	/** The name of the field id, or null when the table has no such id. */
	String Fldid_to_name(int fldid);

	/** Every name in the table. */
	String[] getFldNames();
}
