/*
 * Holds one 8583 field definition and its formatted value. seqno identifies the field, with dotted
 * forms such as "54.1" for subfields. type and maxlen decide fixed-length padding, and stateble
 * switches to a length prefix that is valable digits wide.
 */
package cn.com.quavovik.psbc.service.zjqs;

public class Object8583 {
	private String seqno; //域序号
	private String bitnumnam;//域名称
	private String descrp;//域对应的中文名
	/**
	 * getBitnumberValue also handles type 3 and passes those values through unchanged.
	 */
	private int type;  //0:为数值型;1:为金额型;2:为字符型
	private int maxlen;//域长度
	/**
	 * getBitnumberValue treats any non-zero value as variable length.
	 */
	private int stateble;//0:为非可变长;1:为变长域
	/**
	 * Read only for variable-length fields.
	 */
	private int valable;//变长域长度前缀的位数
	private String value;//域的相应值
	
	public Object8583(String seqno,String bitnumnam,String descrp, int type, int maxlen,
			int stateble, int valable, String value) {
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
