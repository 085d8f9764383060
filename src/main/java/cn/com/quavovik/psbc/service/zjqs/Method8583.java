/*
 * Builds the parts of an 8583-style message: a 12-byte header that carries the total length, a
 * 16-byte bitmap made from field numbers, and field values formatted from a table of field
 * definitions. get8583List builds that Object8583 table again on every call. getBitnumberValue
 * finds a definition by seqno and pads the value or adds a length prefix, according to stateble,
 * type, maxlen and valable. intToByte narrows each bitmap value to a byte.
 */
package cn.com.quavovik.psbc.service.zjqs;

import java.util.ArrayList;
import java.util.List;

public class Method8583 {
	
	public static byte[] headinfo(byte[] dingbyte) {
		byte[] a = new byte[1];
		a[0] = 12;
		System.out.println("a="+new String(a));
		byte[] head = new byte[6];
		// The layout is one byte of value 12, six ASCII digits of 28 plus the body length, one
		// zero byte and four zero bytes. For a 100-byte body the digits are "000128". A total
		// above 999999 gives seven digits, which no longer fit in head8, and the copy throws.
		String bdlen = String.format("%06d", 28+dingbyte.length); //获取报文总长度
		head = bdlen.getBytes();// String 转byte[]方法
		byte[] b = new byte[1];
		b[0] = 0;
		byte[] c = new byte[4];
		for(int i = 0; i < c.length; i++) {
			c[i] = 0;
		}
		byte[] head8 = new byte[12];//固定12个字节
		
		System.arraycopy(a, 0, head8, 0, a.length);
		System.arraycopy(head, 0, head8, a.length, head.length);
		System.arraycopy(b, 0, head8, a.length + head.length, b.length);	
		System.arraycopy(c, 0, head8, a.length + head.length + b.length, c.length);	
		System.out.println("head="+new String(head8));
		return head8;
	}
	
	
	/*
	 *打包位图数组成16进制字节数组 
	 * */
	public static byte[] EZj2String(int[] data) { 
		// data holds 1-based field numbers, and field n sets character n-1 of a 128-character
		// string of zeros. A number above 128 or below 0 matches nothing and is ignored, while 0
		// reaches replace(-1, 0) and throws StringIndexOutOfBoundsException.
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < 128; i++) {
			sb.append("0");
		}
		for(int i = 0; i < data.length; i++){
			for(int j = 0; j <= sb.length(); j++) {
				if(data[i] == j) {
					sb.replace(j-1, j, "1");
					break;
				}
			}
		}
		String bitp = sb.toString();
		
		System.out.println("二进制="+bitp);
		
		byte [] bitmp = new byte[16];
		
		String[] bits = new String[16];
		int index =0;
		// Splits the string into 16 groups of 8 characters, one per bitmap byte, with the first
		// character as the most significant bit.
		for(int i=0;i<16;i++)
		{
			bits[i] = bitp.substring(index,index+8);
			index += 8;
		}
		int[] bitnum = new int[16];
		for(int i=0;i<16;i++)
		{
			String bit = bits[i];
			 int num = 0;
			 //保存第一位是否为0
			boolean flag = false;
			 for (int j = 0; j < 8; j++) {  
				 if ('0' != bit.charAt(j)) {  
					 if(j == 0) {
						 flag = true;
					 }
					 num += (1 << (7 - j));  
				 }  
				 
			 } 
			 // Subtracting 256 gives the signed value of the byte. For fields 1 and 3 the group
			 // "10100000" sums to 160, which becomes -96, the signed form of 0xA0.
			 if(flag) {
				 bitnum[i] = num - 256;
			 }else {
				 bitnum[i] = num ;
			 }
			 
			 bitmp[i] = intToByte(bitnum[i]);
			 System.out.println("bitmap["+i+"]="+bitmp[i]);
		}
		return bitmp;
	}
	
	/**
	 * Keeps the low 8 bits and rejects 255 and above. Because EZj2String passes values over 127 as
	 * negatives, a full 0xFF group arrives as -1 and is accepted.
	 */
	public static byte intToByte(int i){
    	if(i>=255){
    	    throw new RuntimeException("");
    	}
    	return (byte)(0xFF&i);
	}
	
	/*
	 * 返回前置机中数据域的List
	 * */
	public static List<Object8583> get8583List(){
		// The arguments are seqno, name, description, type, maxlen, stateble, valable and value.
		// The list is new on each call, so setValue on an entry never carries over to the next
		// call.
		List<Object8583> list = new ArrayList<Object8583>();
		list.add(new Object8583("1","PCODE", "交易类型码", 0, 6, 0, 0, null));
		list.add(new Object8583("2", "ACCOUNT", "主账号/卡号", 2, 32, 0, 0, null));
		list.add(new Object8583("4", "AMOUNT", "交易金额", 1, 16, 0, 0, null));
		list.add(new Object8583("9", "FPDATE", "文件处理日期", 2, 8, 0, 0, null));
		list.add(new Object8583("11", "SEQNO", "流水号", 0, 8, 0, 0, null));
		list.add(new Object8583("12", "LOCALTIME", "本地时间", 0, 6, 0, 0, null));
		list.add(new Object8583("13", "LOCALDATE", "本地日期", 0, 8, 0, 0, null));
		list.add(new Object8583("14", "CLEARDATE", "清算日期", 0, 8, 0, 0, null));
		list.add(new Object8583("15", "TXN_FLAG", "交易标志", 2, 16, 0, 0, null));
		list.add(new Object8583("32", "TRANSINST", "交易系统代码", 2, 11, 0, 0, null));
		list.add(new Object8583("33", "SENDINST", "发信系统代码", 2, 11, 0, 0, null));
		list.add(new Object8583("38", "AUTHCODE", "止付号", 2, 16, 0, 0, null));
		list.add(new Object8583("39", "RESPCODE", "响应码", 2, 2, 0, 0, null));
		list.add(new Object8583("40", "OPENBRANCH", "开户机构代码", 2, 15, 0, 0, null));
		list.add(new Object8583("41", "TERMID", "终端标识码", 2, 8, 0, 0, null));
		list.add(new Object8583("42", "TRANBRANCH", "交易机构代码/受卡方标识码", 2, 15, 0, 0, null));
		list.add(new Object8583("44", "CUSTNAME", "户名", 2, 60, 1, 2, null));
		list.add(new Object8583("45", "ADDDATA1", "附加数据", 2, 512, 1, 3, null));
		list.add(new Object8583("49", "CURRENCY", "交易货币代码", 2, 3, 0, 0, null));
		list.add(new Object8583("50", "CASHFLAG", "资金形态", 0, 1, 0, 0, null));
		list.add(new Object8583("51", "OPRCODE", "柜员号", 0, 7, 0, 0, null));
		list.add(new Object8583("53", "SECUINFO", "安全控制信息", 0, 16, 0, 0, null));
		list.add(new Object8583("54.1", "BALANCE1", "存款余额", 1, 16, 0, 0, null));
		list.add(new Object8583("54.2", "BALANCE1", "存折余额", 1, 16, 0, 0, null));
		list.add(new Object8583("54.3", "BALANCE2", "可用余额", 1, 16, 0, 0, null));
		list.add(new Object8583("54.4", "BALANCE3", "利息积数", 1, 16, 0, 0, null));
		list.add(new Object8583("54.5", "BALANCE4", "止付余额", 1, 16, 0, 0, null));
		list.add(new Object8583("60", "REASONCODE", "消息原因码", 0, 4, 0, 0, null));
		list.add(new Object8583("61.1", "PERSONID", "证件代码", 0, 2, 0, 0, null));
		list.add(new Object8583("61.2", "PERSONCODE", "证件号码", 2, 20, 0, 0, null));
		list.add(new Object8583("70", "NETWORK_CODE", "网络管理代码", 0, 3, 0, 0, null));
		list.add(new Object8583("72", "ACCTSTATUS", "账户状态", 0, 24, 0, 0, null));
		list.add(new Object8583("90.1", "ORGMSGTYPE", "原交易类型码", 0, 6, 0, 0, null));
		list.add(new Object8583("90.2", "ORGDATE", "原本地日期", 0, 8, 0, 0, null));
		list.add(new Object8583("90.3", "ORGTIME", "原本地时间", 0, 6, 0, 0, null));
		list.add(new Object8583("90.4", "ORGCLRDATE", "原清算日期", 0, 8, 0, 0, null));
		list.add(new Object8583("96", "KEYDATA", "报文安全码", 3, 64, 0, 0, null));
		list.add(new Object8583("100", "DESTINST", "接收系统代码", 2, 11, 0, 0, null));
		list.add(new Object8583("102", "OUTACCT", "附加账号", 2, 32, 0, 0, null));
		list.add(new Object8583("120", "NOTEINFO", "通知信息", 2, 999, 1, 3, null));
		list.add(new Object8583("122", "FILLER1", "发起自定义数据元", 2, 999, 1, 3, null));
		list.add(new Object8583("123", "FILLER2", "应答自定义数据元", 2, 999, 1, 4, null));
		list.add(new Object8583("124", "DIFFDEAL", "差错处理内容", 2, 999, 1, 3, null));
		list.add(new Object8583("128", "MAC", "报文鉴别码", 3, 64, 0, 0, null));
		
		return list;
	}
	
	/*
	 * 返回8583域中bitnumber对应的value值 
	 * */
	public static String getBitnumberValue(String bitnum , String value) {
		Object8583 base =null;
		// Each get8583List call builds a fresh list, so the matched entry belongs to this call
		// alone. An unknown seqno returns null.
		for(int i = 0; i < get8583List().size(); i++) {
			if(bitnum.equals(get8583List().get(i).getSeqno())) {
				base = get8583List().get(i);
				break;
			}
				
		}
		if(base == null) {
			return null;
		}
		int maxlen = base.getMaxlen();
		if(base.getStateble() == 0){ // 定长域
			if(base.getType()==0){
				// A numeric field must parse as int; otherwise NumberFormatException is thrown.
				// With maxlen 6, "123" becomes "000123". Values longer than maxlen are not cut.
				base.setValue(String.format("%0"+maxlen+"d",Integer.parseInt(value))); // 左补零 右对齐
			}else if(base.getType()==1){
				// An amount field keeps two decimals and is zero-padded on the left, so 12.5 with
				// maxlen 16 becomes "0000000000012.50".
				base.setValue(String.format("%0"+maxlen+".2f",Double.parseDouble(value))); // 左补零 右对齐
			}else if(base.getType()==2){
				// A character field is padded on the right with spaces up to maxlen and is never
				// truncated.
				base.setValue(String.format("%-"+maxlen+"s",value)); // 左对齐
			}else if(base.getType()==3){
				base.setValue(value);
			}
		}else{  //变字长
			// A variable-length field ignores type and maxlen and gets the value length in valable
			// digits as a prefix. For seqno "45" with valable 3, "1234r" becomes "0051234r".
			int varLen = base.getValable();
			int  valuelen = value.length();
			String head = String.format("%0"+varLen+"d", valuelen);
			base.setValue(head+value);
		}
		return base.getValue();
		
	}
	
	public static void main(String[] args) {
		// Prints the variable-length example "0051234r".
		System.out.println(getBitnumberValue("45", "1234r"));
		
	}

}
