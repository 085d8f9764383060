package com.quavovik.eibs.interfaceWork.texudo;

import cn.com.quavovik.psbc.service.coin.FML32FieldTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weblogic.wtc.jatmi.Ferror;
import weblogic.wtc.jatmi.TypedFML32;

/**
 * Converts between maps keyed by field name and FML32 buffers, through the field table
 * {@link FML32FieldTable}. The key NAME stands for occurrence 0 of the field NAME and NAME.n for
 * its occurrence n (NAME.0 is occurrence 0 as well). Keys the table does not name, null values
 * and values the field cannot take are left out and logged.
 */
public class Fml32Convertor {
	static final Log log = LogFactory.getLog(Fml32Convertor.class);

	private final FML32FieldTable fieldTable = new FML32FieldTable();

	/**
	 * Sets every entry of the map in the buffer and returns the buffer.
	 */
	public TypedFML32 getFml32FromMap(TypedFML32 fml32, Map<String, Object> map) {
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			String name = entry.getKey();
			int occurrence = 0;
			int dot = name.lastIndexOf('.');
			if (dot > 0 && name.substring(dot + 1).matches("\\d{1,9}")) {
				occurrence = Integer.parseInt(name.substring(dot + 1));
				name = name.substring(0, dot);
			}
			int fldid = fieldTable.name_to_Fldid(name);
			if (fldid < 0 || entry.getValue() == null) {
				log.debug("FML32 leaves out " + entry.getKey() + (fldid < 0 ? ": no such field" : ": no value"));
				continue;
			}
			try {
				fml32.Fchg(fldid, occurrence, entry.getValue());
			} catch (Ferror e) {
				log.error("FML32 leaves out " + entry.getKey() + ": " + e.getMessage());
			}
		}
		return fml32;
	}

	/**
	 * Every field of the buffer that the table names, occurrence 0 under NAME and occurrence n under
	 * NAME.n. A null or empty buffer gives an empty map.
	 */
	public Map<String, Object> getJsonMapFromFml32(TypedFML32 fml32) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (fml32 == null) {
			return map;
		}
		try {
			for (String name : fieldTable.getFldNames()) {
				int fldid = fieldTable.name_to_Fldid(name);
				for (int oc = 0; oc < fml32.Foccur(fldid); oc++) {
					map.put(oc == 0 ? name : name + "." + oc, fml32.Fget(fldid, oc));
				}
			}
		} catch (Ferror e) {
			log.error(e);
		}
		return map;
	}

	/**
	 * The notice records of a reply as rows of text: the first row holds the names of the table's
	 * fields present in the buffer, in table order; row n+1 holds occurrence n of each of these
	 * fields ("" where a field has fewer occurrences), for n from 0 to the largest occurrence count
	 * less one. A null or empty buffer gives an empty list.
	 */
	public List<List<String>> getNotifyListFromFml32(TypedFML32 fml32) {
		List<List<String>> rows = new ArrayList<List<String>>();
		if (fml32 == null) {
			return rows;
		}
		List<String> names = new ArrayList<String>();
		int count = 0;
		for (String name : fieldTable.getFldNames()) {
			int occurrences = fml32.Foccur(fieldTable.name_to_Fldid(name));
			if (occurrences > 0) {
				names.add(name);
				count = Math.max(count, occurrences);
			}
		}
		if (names.isEmpty()) {
			return rows;
		}
		rows.add(names);
		try {
			for (int oc = 0; oc < count; oc++) {
				List<String> row = new ArrayList<String>();
				for (String name : names) {
					int fldid = fieldTable.name_to_Fldid(name);
					row.add(oc < fml32.Foccur(fldid) ? String.valueOf(fml32.Fget(fldid, oc)) : "");
				}
				rows.add(row);
			}
		} catch (Ferror e) {
			log.error(e);
		}
		return rows;
	}
}
