package weblogic.wtc.jatmi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the WebLogic WTC (Tuxedo) FML32 buffer: a typed store of fields, each field id
 * holding its occurrences 0, 1, 2, ... The top bits of a field id (id >>> 25) give its type:
 * 0 short, 1 long, 2 char, 3 float, 4 double, 5 string, 6 carray. A value is converted to the
 * field's type when it is stored (a number or a numeric text into a number field, any text,
 * number, character or boolean into a string field, a byte array into a carray field); a value
 * that does not convert, a missing value, or reading an absent field or occurrence fails with
 * {@link Ferror}. Changing an occurrence past the last one fills the gap with empty values.
 */
public class TypedFML32 implements TypedBuffer {
	private final FldTbl table;

	private final Map<Integer, List<Object>> fields = new LinkedHashMap<Integer, List<Object>>();

	public TypedFML32() {
		this(null);
	}

	public TypedFML32(FldTbl table) {
		this.table = table;
	}

	/** The field table the buffer was made with, or null. */
	public FldTbl getFieldTable() {
		return table;
	}

	/** Adds the value as the field's next occurrence. */
	public void Fadd(int fldid, Object value) throws Ferror {
		Fchg(fldid, Foccur(fldid), value);
	}

	/** Sets occurrence oc of the field. */
	public void Fchg(int fldid, int oc, Object value) throws Ferror {
		if (oc < 0)
			throw new Ferror("bad occurrence " + oc + " of field " + name(fldid));
		Object stored = convert(fldid, value);
		List<Object> occurrences = fields.get(fldid);
		if (occurrences == null) {
			occurrences = new ArrayList<Object>();
			fields.put(fldid, occurrences);
		}
		while (occurrences.size() <= oc)
			occurrences.add(convert(fldid, empty(fldid >>> 25)));
		occurrences.set(oc, stored);
	}

	/** Occurrence oc of the field. */
	public Object Fget(int fldid, int oc) throws Ferror {
		List<Object> occurrences = fields.get(fldid);
		if (occurrences == null || oc < 0 || oc >= occurrences.size())
			throw new Ferror("field " + name(fldid) + " occurrence " + oc + " not present");
		return occurrences.get(oc);
	}

	/** The number of occurrences of the field; 0 when absent. */
	public int Foccur(int fldid) {
		List<Object> occurrences = fields.get(fldid);
		return occurrences == null ? 0 : occurrences.size();
	}

	/** A new buffer with the same table and the same fields. */
	public TypedFML32 copy() {
		TypedFML32 copy = new TypedFML32(table);
		for (Map.Entry<Integer, List<Object>> field : fields.entrySet())
			copy.fields.put(field.getKey(), new ArrayList<Object>(field.getValue()));
		return copy;
	}

	/** Every field as NAME[occ]=value, names from the table, else the numeric id. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<Integer, List<Object>> field : fields.entrySet()) {
			for (int oc = 0; oc < field.getValue().size(); oc++) {
				if (sb.length() > 1)
					sb.append(", ");
				Object value = field.getValue().get(oc);
				sb.append(name(field.getKey())).append('[').append(oc).append("]=");
				if (value instanceof byte[])
					sb.append("base64:").append(java.util.Base64.getEncoder().encodeToString((byte[]) value));
				else if (value instanceof String)
					sb.append('"').append(value).append('"');
				else
					sb.append(value);
			}
		}
		return sb.append('}').toString();
	}

	private String name(int fldid) {
		String name = table == null ? null : table.Fldid_to_name(fldid);
		return name == null ? String.valueOf(fldid) : name;
	}

	private static Object empty(int type) {
		switch (type) {
		case 2:
			return Character.valueOf('\0');
		case 5:
			return "";
		case 6:
			return new byte[0];
		default:
			return Integer.valueOf(0);
		}
	}

	private Object convert(int fldid, Object value) throws Ferror {
		if (value == null)
			throw new Ferror("no value for field " + name(fldid));
		if (fldid <= 0)
			throw new Ferror("bad field id " + fldid);
		int type = fldid >>> 25;
		boolean text = value instanceof CharSequence;
		try {
			switch (type) {
			case 0:
				if (value instanceof Number)
					return ((Number) value).shortValue();
				if (text)
					return Short.valueOf(value.toString().trim());
				break;
			case 1:
				if (value instanceof Number)
					return ((Number) value).intValue();
				if (text)
					return Integer.valueOf(value.toString().trim());
				break;
			case 2:
				if (value instanceof Character)
					return value;
				if (text && value.toString().length() > 0)
					return value.toString().charAt(0);
				break;
			case 3:
				if (value instanceof Number)
					return ((Number) value).floatValue();
				if (text)
					return Float.valueOf(value.toString().trim());
				break;
			case 4:
				if (value instanceof Number)
					return ((Number) value).doubleValue();
				if (text)
					return Double.valueOf(value.toString().trim());
				break;
			case 5:
				if (text || value instanceof Number || value instanceof Character || value instanceof Boolean)
					return value.toString();
				break;
			case 6:
				if (value instanceof byte[])
					return ((byte[]) value).clone();
				break;
			default:
				throw new Ferror("field " + name(fldid) + " has an unsupported type " + type);
			}
		} catch (NumberFormatException e) {
			throw new Ferror("field " + name(fldid) + " of type " + type + " cannot take \"" + value + "\"");
		}
		throw new Ferror("field " + name(fldid) + " of type " + type + " cannot take a " + value.getClass().getName());
	}
}
