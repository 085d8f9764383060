/*
 * Mutable holder for one message field entry. It keeps a sequence number, a bit name, a
 * description, an integer type and maximum length, two further integer attributes and a string
 * value. All of these are set by the constructor and can be changed through setters.
 */
package cn.com.quavovik.psbc.service.rhqz.handle;

public class Object8583 {
	private String seqno;
	private String bitnumnam;
	private String descrp;
	private int type;
	private int maxlen;
	private int stateble;
	private int valable;
	private String value;

	/**
	 * Stores the arguments as given; value is not checked against maxlen or type.
	 */
	public Object8583(String seqno, String bitnumnam, String descrp, int type, int maxlen, int stateble, int valable, String value) {
		this.seqno = seqno;
		this.bitnumnam = bitnumnam;
		this.descrp = descrp;
		this.type = type;
		this.maxlen = maxlen;
		this.stateble = stateble;
		this.valable = valable;
		this.value = value;
	}

	public String getSeqno() {
		return seqno;
	}

	public void setSeqno(String seqno) {
		this.seqno = seqno;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getMaxlen() {
		return maxlen;
	}

	public void setMaxlen(int maxlen) {
		this.maxlen = maxlen;
	}

	public int getStateble() {
		return stateble;
	}

	public void setStateble(int stateble) {
		this.stateble = stateble;
	}

	public int getValable() {
		return valable;
	}

	public void setValable(int valable) {
		this.valable = valable;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDescrp() {
		return descrp;
	}

	public void setDescrp(String descrp) {
		this.descrp = descrp;
	}

	public String getBitnumnam() {
		return bitnumnam;
	}

	public void setBitnumnam(String bitnumnam) {
		this.bitnumnam = bitnumnam;
	}


}
