/*
 * Packs and parses a bitmap-based 8583 message body: 16 bitmap bytes followed by the present
 * fields' values, in ascending field number, as text in packet_encoding. make8583 sends a map of
 * item names through formatValueTo8583, which looks up each name in the table from get8583List,
 * sets its bit and pads or length-prefixes the value, and then through getWhole8583Packet, which
 * joins the bitmap bytes and the encoded values. analyze8583 reverses this by walking the bitmap
 * bits in order and taking fixed or length-prefixed byte runs from a moving offset. headinfo
 * builds a separate 12-byte header sized from a body's length. The static packet_encoding is
 * shared state: packing, parsing and every byte-length check use it, so both ends must agree on
 * it.
 */
package cn.com.quavovik.psbc.service.rhqz.handle;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.sss.util.ContainerUtils;

/**
 * 
 *　　实现8583的组装和解析（组装时有用的位需要预先知道）
 *  
 */
public class Method8583 {

	static final Log log = LogFactory.getLog(Method8583.class);

	/**
	 * Public and mutable: a change affects every later pack, parse and byte-length computation,
	 * including fixed widths and length prefixes, which are counted in encoded bytes.
	 */
	public static String packet_encoding = "GB18030";// 8583报文体编码 缺省是GB18030
	
	/**
	 * 组装报文头：6位长度 + 1字节标志 + 5字节保留位
	 * 
	 */
	public static byte[] headinfo(byte[] bb){
		
		byte[] head=null; 
		byte[] lenth = new byte[6];
		byte[] a = new byte[1];
		a[0]=0x0c;
		System.out.println("a="+new String(a));
		// The six-digit length is 28 plus the body length, e.g. a 100-byte body gives "000128"; if
		// the number grows past six digits, only its first six bytes are copied below.
		String bdlen= String.format("%06d", 28+bb.length);
		lenth = bdlen.getBytes();
		byte reserved1[]=new byte[1];
		reserved1[0]=0x00;
		byte[] reserved2 = new byte[4];
		for(int i=0;i<reserved2.length;i++){
			reserved2[i] = 0x00;
		}
		// Layout: bytes 0-5 length digits, byte 6 the 0x0c flag, bytes 7-11 zero.
		head = new byte[12];
		System.arraycopy(lenth, 0, head, 0, 6);//报文长度
		System.arraycopy(a, 0, head, 6, 1);
		System.arraycopy(reserved1, 0, head, 7, 1);//保留位
		System.arraycopy(reserved2, 0, head, 8, 4);//保留位
		System.out.println("head="+new String(head));
		return head;
	}

	/*
	 *  方法名：EZj2String 
	 * 【功能描述】
	 * 根据8583域号构建出16字节的位图byte数组
	 */
	public static byte[] EZj2String(int[] data) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 128; i++) {
			sb.append("0");
		}
		// Each field number n sets character n-1 to '1'; repeated numbers set the same bit again,
		// and numbers above 128 or below 0 match no position and are ignored.
		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j <= sb.length(); j++) {
				if (data[i] == j) {
					sb.replace(j - 1, j, "1");
					break;
				}
			}
		}
		String b = sb.toString();
		System.out.println("二进制="+b);
		byte[] bits = new byte[16];
		// 二进制String转成16byte
		String[] s = new String[16];
		int index = 0;
		for (int i = 0; i < 16; i++) {
			s[i] = b.substring(index, index + 8);
			index += 8;
		}
		int[] num = new int[16];
		int sum = 0;
		// Each 8-character group becomes one byte: bit i adds 1 << (7 - i), so "00000101" gives 5.
		for (int k = 0; k < 16; k++) {
			sum = 0;
			String temp = s[k];
			int mis = 0;
			boolean flag = false;
			for (int i = 0; i < 8; i++) {
				if ('0' != temp.charAt(i)) {
					if (i == 0) {
						flag = true;
					}
					// 按位权累加
					mis = 7 - i;
					sum += 1 << mis;
				}
			}
			// A leading '1' means the unsigned sum is 128-255; subtracting 256 gives the signed
			// byte value, e.g. "10000001" gives 129 - 256 = -127, which is 0x81.
			if (flag) {
				num[k] = sum - 256;
			} else {
				num[k] = sum;
			}
			// The value passed here is always in -128..127, so the >= 255 check in intToByte is
			// never reached from this method.
			bits[k] = intToByte(num[k]);
			System.out.println("bitmap[" + k + "]=" + bits[k]);
		}

		return bits;
	}

	/**
	 * 128位二进制位图字符串转成16字节位图
	 * 
	 * @param bitlog
	 *            128位的二进制位图字符串
	 * @return bytes （字节大小为16的数组，位图转成16个字节）
	 * 
	 */
	public static byte[] get16BitByteFromStr(String bitlog) {
		byte[] bitlogbytes = new byte[16];
		byte[] bit16s = null;
		try {
			// 转成16位长度的byte数组
			if (bitlog == null || bitlog.length() != 128) {
				return null;
			} else {
				bit16s = bitlog.getBytes(Method8583.packet_encoding);
			
				int j = 0;
				for (int i = 0; i < 16; i++) {
					int init = 128;
					for (int m = 0; m < 8; m++) {
						// Each character is an ASCII '0' or '1', so subtracting 48 yields the bit;
						// weights run 128 down to 1, and the compound byte addition wraps, so
						// "10000000" stores 128 as -128.
						bitlogbytes[i] += (bit16s[j] - 48) * init;//bit16s[j]也是存的直接数字的阿斯卡码值
						init = init / 2;
						j++;
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return bitlogbytes;
	}
	//16字节位图转换为128位二进制String
	public static String byteToString(byte[] bitMap16) {
		String bitMap128 = "";
		for (int i = 0; i < bitMap16.length; i++) {
			// Java bytes are signed; adding 256 restores 128-255 so toBinaryString yields eight
			// digits rather than a 32-bit two's-complement string.
			int bc = bitMap16[i];
			if (bc < 0) {
				bc = bitMap16[i] + 256;
			}
			// 将替换位图全为1时，10进制负数导致二进制数的问题
			String bitnaryStr = Integer.toBinaryString(bc);
			// toBinaryString drops leading zeros, so the result is left-padded to eight
			// characters, e.g. 5 gives "101" and then "00000101".
			String rightBitnaryStr = String.valueOf(strCopy("0",
					Math.abs(8 - bitnaryStr.length()))) + bitnaryStr;
			bitMap128 = bitMap128 + rightBitnaryStr;
		}
		return bitMap128;
	}

	// 十进制转成byte
	public static byte intToByte(int i) {
		// Values from 255 upward throw; smaller values, negatives included, keep only their low
		// eight bits.
		if (i >= 255) {
			throw new RuntimeException("");
		}
		int ii = (0xFF) & i;
		byte b = (byte) (ii);
		return b;
	}

	/**
	 * 功 能:初始化系统8583域对象
	 */
	public static List<Object8583> get8583List() {
		// A fresh list with fresh objects is built on every call, and the lookup loops below call
		// this method on each iteration, so setValue on a found entry never carries over to later
		// calls.
		List<Object8583> list = new ArrayList<Object8583>();
		//参数：域号、项名、描述、类型、最大长度、定长0/变长1、长度指标位数、值
		list.add(new Object8583("1", "TX_CODE", "交易代码", 0, 6, 0, 0,null));
		list.add(new Object8583("2", "MAIN_ACCT", "主账号", 2, 32, 0, 0,null));
		list.add(new Object8583("4", "TX_AMT", "交易金额", 2, 24, 0, 0,null));
		list.add(new Object8583("7", "CHL_ID", "渠道标识码", 0, 2, 0, 0,null));
		list.add(new Object8583("8", "tran_char", "交易属性", 0, 1, 0, 0,null));
		list.add(new Object8583("9", "RCV_CLRCODE", "接收清算行行号", 2, 14, 0, 0,null));
		list.add(new Object8583("10", "BLNC_DATE", "轧差日期", 0, 8, 0, 0,null));
		list.add(new Object8583("11", "CLI_SERIAL_NO", "流水号", 0, 17, 0, 0,null));
		list.add(new Object8583("12", "LOC_TIME", "本地时间", 0, 6, 0, 0,null));
		list.add(new Object8583("13", "LOC_DATE", "本地日期", 0, 8, 0, 0,null));
		list.add(new Object8583("14", "TX_DATE", "行内会计日期", 0, 8, 0, 0,null));
		list.add(new Object8583("15", "PBOC_DATE", "人行工作日期", 0, 8, 0, 0,null));
		list.add(new Object8583("16", "CLR_DATE", "清算日期", 0, 8, 0, 0,null));
		list.add(new Object8583("30", "TX_TYPE", "业务类型", 2, 4, 0, 0,null));
		list.add(new Object8583("32", "TRANSS_CODE", "外部接入系统代码", 2, 11, 0, 0,null));
		list.add(new Object8583("39", "RET_CODE", "响应码", 0, 6, 0, 0,null));
		list.add(new Object8583("42", "BRCHNO", "行内机构代码", 2, 9, 0, 0,null));
		list.add(new Object8583("43", "INST_INFO", "中介机构信息", 2, 500, 1, 3,null));
		list.add(new Object8583("44", "CUST_NAME", "主账号账户名", 2, 120, 1, 3,null));
		list.add(new Object8583("45", "UNIT_ADDR", "主账号账户地址", 2, 140, 1, 3,null));
		list.add(new Object8583("46", "TX_NO", "支付交易序号", 0, 8, 0, 0,null));
		list.add(new Object8583("48", "ADDT_DATA", "业务附加数据信息", 2, 999, 1, 3,null));
		list.add(new Object8583("52", "PA_PWD", "支付密码", 2, 20, 0, 0,null));
		list.add(new Object8583("53", "SECU_INFO", "安全控制信息", 0, 16, 0, 0,null));
		list.add(new Object8583("59", "ADD_RSP_INFO", "附加响应信息", 2, 60, 1, 2,null));
		list.add(new Object8583("74", "CHECK_INFO", "票据信息", 2, 512, 1, 3,null));
		list.add(new Object8583("76", "PA_BANKNO", "发起行行号", 2, 14, 0, 0,null));
		list.add(new Object8583("77", "RECE_BANKNO", "接收行行号", 2, 14, 0, 0,null));
		list.add(new Object8583("78", "RECE_NM", "交易对手方账户名", 2, 120, 1, 3,null));
		list.add(new Object8583("79", "RECE_ADDR", "交易对手方账户地址", 2, 140, 1, 3,null));
		list.add(new Object8583("80", "EMERG_FLAG", "加急标志", 0, 1, 0, 0,null));
		list.add(new Object8583("81", "BUSI_TPE", "业务种类", 0, 5, 0, 0,null));
		list.add(new Object8583("82", "SYS_TRACE_NO", "系统跟踪号", 2, 34, 0, 0,null));
		list.add(new Object8583("84", "DC_FLAG", "借贷标志", 0, 1, 0, 0,null));
		list.add(new Object8583("90", "ORG_TX_INFO", "原交易信息", 2, 512, 1, 3,null));
		// Type 3 matches none of the branches in getBitnumberValue or getBitnumNamValue, so for
		// this field those methods set no value.
		list.add(new Object8583("96", "KE_DATA", "报文安全码", 3, 192, 0, 0,null));
		list.add(new Object8583("102", "CNTPART_ACC", "交易对手方账号", 2, 32, 0, 0,null));
		list.add(new Object8583("106", "MAIN_ACC_BANKNO", "主账号开户行行号", 2, 14, 0, 0,null));
		list.add(new Object8583("107", "CNTPART_ACC_BANKNO", "交易对手方开户行行号", 2, 14, 0, 0,null));
		list.add(new Object8583("120", "NOTE_INFO", "通知信息", 2, 999, 1, 3,null));
		list.add(new Object8583("121", "ACCT_CHK", "对账信息", 2, 999, 1, 3,null));
		list.add(new Object8583("122", "FILLER1", "发起自定义域", 2, 999, 1, 3,null));
		list.add(new Object8583("123", "FILLER2", "应答自定义域", 2, 999, 1, 3,null));
		list.add(new Object8583("125", "FILEINFO", "文件信息", 2, 72, 0, 0,null));
		list.add(new Object8583("128", "MAC", "报文鉴别码", 2, 16, 0, 0,null));
		return  list;
	}

	/*
	 *  方法名：getBitnumberValue 
	 *  【功能描述】 
	 *  获得位数字的数值
	 * 【输入参数】 String bitnum 位数 String value 数值
	 * 
	 * 
	 *  【输出参数】 返回该域的8583格式
	 */
	public static String getBitnumberValue(String bitnum, String value) {
		Object8583 base = null;
		// The match is on the field number as a string, e.g. "43", not on the item name.
		for (int i = 0; i < get8583List().size(); i++) {
			if (bitnum.equals(get8583List().get(i).getSeqno())) {
				base = get8583List().get(i);
				break;
			}
		}
		if (base == null)
			return null;

		int maxlen = base.getMaxlen();
		// Fixed integer values are zero-padded to maxlen, e.g. "%06d" turns 123 into "000123";
		// Integer.parseInt throws for text that is not a number in int range.
		if (base.getStateble() == 0) {// 定长
			if (base.getType() == 0) // 整数,左补零
				base.setValue( String.format("%0" + maxlen + "d", Integer.parseInt(value)));
			else if (base.getType() == 1) // 浮点数,左补零
				base.setValue(String.format("%0" + maxlen + ".2f",Double.parseDouble(value)));
			else if (base.getType() == 2) // 字符串，右补空格
				base.setValue(getFixFieldValue(value, maxlen));
		} else {// 变长
			int varalen = base.getValable();
			// This prefix counts encoded bytes, the same as formatValueTo8583.
			String head = getVaryLengthValue(value, varalen);
			base.setValue(head + value);
		}
		return base.getValue();
	}

	/*
	 *  方法名：getBitnumNamValue 
	 *  【功能描述】 
	 *  获得项名相应的数值
	 *  【输入参数】 String bitnumnam 项名 String value 数值
	 * 
	 * 
	 *  【输出参数】 返回该域的8583格式
	 */
	public static String getBitnumNamValue(String bitnumnam, String value) {
		Object8583 base = null;
		for (int i = 0; i < get8583List().size(); i++) {
			if (bitnumnam.equals(get8583List().get(i).getBitnumnam())) {
				base = get8583List().get(i);
				break;
			}
		}
		if (base == null)
			return null;

		int maxlen = base.getMaxlen();
		if (base.getStateble() == 0) { // 定长
			if (base.getType() == 0) { // 整数,左补零
				base.setValue(String.format("%0" + maxlen + "d",
						Integer.parseInt(value)));
			} else if (base.getType() == 1) { // 浮点数,左补零
				base.setValue(String.format("%0" + maxlen + ".2f",
						Double.parseDouble(value)));
			} else if (base.getType() == 2) { // 字符串，右补空格
				base.setValue(getFixFieldValue(value, maxlen));
			}
		} else {// 变长
			 int varalen = base.getValable();
			// Same formatting rules as getBitnumberValue, with the entry found by item name
			// instead of field number.
			String head = getVaryLengthValue(value, varalen);
			base.setValue(head + value);
		}
		return base.getValue();
	}

	/*
	 *  方法名：getTagValue 
	 *  【功能描述】 
	 *  通过位数获得对应的标记
	 *  
	 *  【输入参数】String bitnum 位数
	 *  
	 *  【输出参数】返回该bitnum对应的tag
	 */
	public static String getTagValue(String bitnum) {
		// Stays null when no table entry has this field number.
		String base = null;
		for (int i = 0; i < get8583List().size(); i++) {
			if (bitnum.equals(get8583List().get(i).getSeqno())) {
				base = get8583List().get(i).getBitnumnam();
				break;
			}
		}
		return base;
	}
	/*
	 * 方法名：make8583 
	 * 【功能描述】 
	 *	组装方法，准备好8583体的内容
	 *【输入参数】 Map filedMap 以map的形式提供要发送的域的对应关系
	 *【输出参数】
	 * byte[]类型的8583报文体的内容
	 */
	public static byte[] make8583(Map<String, Object> filedMap) {
		byte[] packet = null;
		// A null map gives null; any exception during formatting or assembly is printed and also
		// leaves the result null.
		if (filedMap == null) {
			return null;
		}
		try {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < 128; i++) {
				sb.append("0");
			}
			// 根据实际数据生成的初始128位位图用字符串表示
			String bitMap128 = sb.toString();
			// 格式化待8583节点
			Map<String, Object> all = formatValueTo8583(filedMap, bitMap128);
			//组装完整的8583报文
			packet = getWhole8583Packet(all);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return packet;
	}
	
	/*
	 * 方法名：getWhole8583Packet
	 * 【功能描述】
	 * 根据格式化的到的字节Map<String,Object> all组装8583报文
	 * 【输入参数】Map<String,Object> all -格式化后的域值和位图
	 * 【输出参数】
	 * 		byte[]  8583报文体
	 */
	public static byte[] getWhole8583Packet(Map<String, Object> all) {
		// These two keys are the ones formatValueTo8583 fills; anything else yields null.
		if(all == null || all.get("formatedFiledMap") == null || all.get("bitMap128") == null) {
			return null;
		}
		byte[] package8583 = null;
		try {
			//位图转16个byte数组
			String bitMap128 = (String) all.get("bitMap128");
			byte[] bitmaps = get16BitByteFromStr(bitMap128);
			//8583各个域格式化后的信息
			@SuppressWarnings("unchecked")
			TreeMap<Integer, String> pacBody = (TreeMap<Integer, String>) all.get("formatedFiledMap");
			
			StringBuffer last128 = new StringBuffer();
			for (Iterator<Integer> it = pacBody.keySet().iterator(); it.hasNext();) {
				int key = it.next();
				String value = pacBody.get(key);
				last128.append(value);
			}
			//报文数据内容转为二进制类型
			byte[] bitContent = last128.toString().getBytes(Method8583.packet_encoding);
			log.info("组装8583报文体:" + last128.toString());
			//byte数组合并
			package8583 = Method8583.arrayApend(package8583, bitmaps);
			package8583 = Method8583.arrayApend(package8583, bitContent);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return package8583;
	}
	
	/**
	 * 解析8583
	 */
	public static Map<String, String> analyze8583(byte[] content8583) {
		TreeMap<String, String> filedMap = new TreeMap<String, String>();
		try {
			// 取出16字节位图
			byte[] bitMap16byte = new byte[16];
			// Input shorter than 16 bytes throws here; the catch below then returns the
			// still-empty map.
			System.arraycopy(content8583, 0, bitMap16byte, 0, bitMap16byte.length);
			log.info("bitMap16byte" + bitMap16byte);
			// 将16byte位图转成二进制的字符串表示
			String bitMap128Str = byteToString(bitMap16byte);
			log.info("bitMap128Str :" + bitMap128Str);
			// pos is the read offset and only moves forward, so each field's width must be right
			// or every later field is read from the wrong place.
			int pos = bitMap16byte.length;
			for (int i = 0; i < bitMap128Str.length(); i++) {
				String filedValue = "";
				String index = String.valueOf(i + 1);
				String filedName = null;
				int maxlen = 0;
				int stateble = 0;
				int valable=0;
				// Bit i describes field number i + 1, so bit 1 is the first regular field here,
				// not a flag for a second bitmap.
				for (int j = 0; j < get8583List().size(); j++) {
					if (index.equals(get8583List().get(j).getSeqno())) {
						filedName = get8583List().get(j).getBitnumnam();
						maxlen = get8583List().get(j).getMaxlen();
						stateble = get8583List().get(j).getStateble();
						valable =get8583List().get(j).getValable();
						break;
					}
				}
				// 找到该域的值
				if (bitMap128Str.charAt(i) == '1') {
					boolean isFixLen = true;
					if (stateble == 1) {
						isFixLen = false;
					}
					// 非定长数据:域名长度指标+域名长度数值+域名内容数据
					if (isFixLen == false) {
						// 拿出域名长度指标给定的数据长度
						int defLen1 = valable;
						// 拿出字段数据的长度
						String realLen1 = new String(content8583, pos, defLen1);
						// 获取域名长度和指标所占字节
						int realAllLen = defLen1
								+ Integer.valueOf(realLen1).intValue();
						// 字段的值
						byte[] filedValueByte = new byte[Integer
								.valueOf(realLen1)];
						System.arraycopy(content8583, pos + defLen1,
								filedValueByte, 0, filedValueByte.length);
						filedValue = new String(filedValueByte, packet_encoding);
						pos += realAllLen;

					} else {
						// 拿出定长数据的长度
						int defLen2 = maxlen;
						// Fixed widths are counted in bytes and the padding spaces are kept in the
						// returned value, not trimmed.
						filedValue = new String(content8583, pos, defLen2, packet_encoding);
						pos += defLen2;
					}
					// The result is a TreeMap keyed by item name, so entries come out in
					// alphabetical name order, not field order.
					if (!ContainerUtils.isEmpty(filedName)) {
						filedMap.put(filedName, filedValue);
					}
				}
			}
			return filedMap;
		} catch (Exception e) {
			// On a malformed body the fields read before the failure are still returned.
			e.printStackTrace();
		}
		return filedMap;
	}

	/*
	 * 方法名：formatValueTo8583 
	 * 【功能描述】 
	 * 	按域定义格式化各域的值，并在位图中标记出现的域
	 * 
	 * 【输入参数】 Map filedMap 项名和项值; String bitMap128 初始的128位位图
	 * 
	 * 【输出参数】 formatedFiledMap(域号->格式化后的值)和bitMap128，长度超限时返回null
	 */
	public static Map<String, Object> formatValueTo8583(Map<String, Object> filedMap, String bitMap128) {
		Map<String, Object> all = new HashMap<String, Object>();
		TreeMap<Integer, String> formatedFiledMap = new TreeMap<Integer, String>();
		if (filedMap != null) {
			for (Iterator<String> it = filedMap.keySet().iterator(); it.hasNext();) {
				String fieldName = it.next();
				// A value that is not a String throws here, outside the inner try, so make8583
				// ends up returning null.
				String fieldValue = (String) filedMap.get(fieldName);
				log.info("fieldValue :" + fieldValue);
				String key = null;
				int maxlen = 0;
				int stateble = 0;
				int valable = 0;
				// An unknown name leaves key null, and change16bitMapFlag then throws; the inner
				// catch prints it and that field is skipped.
				for (int i = 0; i < get8583List().size(); i++) {
					if (fieldName.equals(get8583List().get(i).getBitnumnam())) {
						key = get8583List().get(i).getSeqno();
						maxlen = get8583List().get(i).getMaxlen();
						stateble = get8583List().get(i).getStateble();
						valable = get8583List().get(i).getValable();
						break;
					}
				}
				try {
					fieldValue = new String(fieldValue.getBytes(packet_encoding), packet_encoding);
					// 在位图中标记该域
					bitMap128 = change16bitMapFlag(key, bitMap128);
					boolean isFixLen = true;
					if (stateble == 1) {
						isFixLen = false;
					}
					int fieldLen = fieldValue.getBytes(packet_encoding).length;
					if (isFixLen == false) {
						// 变长:长度指标+数据
						int defLen1 = valable;
						// Variable fields are limited only by what the prefix can express: valable
						// 2 allows up to 99 bytes, e.g. "请求信息处理成功" is 16 GB18030 bytes and gets
						// prefix "16"; maxlen is not checked here.
						if (fieldLen >= Math.pow(10, defLen1)) {
							System.out.println("error1:字段" + fieldName + "的数据定义长度的长度为" + valable
									+ "位,长度不能超过" + ((int) Math.pow(10, defLen1) - 1));
							return null;
						}
						fieldValue = getVaryLengthValue(fieldValue, defLen1) + fieldValue;
					} else {
						// 定长:右补空格
						int defLen2 = maxlen;
						// Fixed fields may be shorter than maxlen, padded with spaces, but never
						// longer, e.g. RET_CODE "000000" exactly fills its 6 bytes.
						if (fieldLen > defLen2) {
							System.out.println("error2:字段" + fieldName + "的数据定义长度为" + maxlen
									+ "位,长度不能超过" + maxlen);
							return null;
						}
						fieldValue = getFixFieldValue(fieldValue, defLen2);
					}
					if (filedMap.containsKey(fieldName)) {
						// The field number is parsed to an int so the TreeMap sorts numerically.
						int index = Integer.parseInt(key);
						if (formatedFiledMap.containsKey(index)) {
							formatedFiledMap.remove(index);
						}
						formatedFiledMap.put(index, fieldValue);
						continue;
					}
					System.out.println("error:" + fieldName + "配置文件中不存在!");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		all.put("formatedFiledMap", formatedFiledMap);
		all.put("bitMap128", bitMap128);
		return all;
	}
	
	/*
	 * 方法名：strCopy 
	 * 【功能描述】 
	 * 	根据传入的字符串和次数生成一个新的字符串。
	 * 
	 * 例如循环次数为3，则生成字符串“   ”。
	 * 
	 * 【输入参数】 String str 要循环的字符串; int count 要循环的次数
	 * 
	 * 【输出参数】 生成好的字符串
	 */

	public static String strCopy(String str, int count) {
		// A count of zero or less returns an empty string.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < count; i++) {
			sb.append(str);
		}
		return sb.toString();
	}

	/*
	 * 方法名：getFixFieldValue 
	 * 【功能描述】 
	 *	对不足8583定长的数值进行右补空格 
	 * 【输入参数】 String valueStr 要处理的数值 int defLen 该数值对应报文域的长度
	 * 
	 * 
	 * 【输出参数】 返回补齐后的定长域的8583格式
	 */
	public static String getFixFieldValue(String valueStr, int defLen) {
		return getFixFieldValue(valueStr, defLen, packet_encoding);
	}

	/*
	 * 方法名：getFixFieldValue 
	 * 【功能描述】 
	 * 对不足8583定长的数值进行右补空格 
	 * 
	 * 【输入参数】 String valueStr 要处理
	 * 的数值 int defLen 该数值对应报文域的长度 String encoding 编码方式
	 * 
	 * 
	 * 【输出参数】 返回该域的8583格式,超长时返回null
	 */
	public static String getFixFieldValue(String valueStr, int defLen,
			String encoding) {
		String fixLen = "";
		try {
			// A null value becomes defLen spaces, i.e. an empty fixed field.
			if (valueStr == null) {
				return strCopy(" ", defLen);
			}
			byte[] valueStrByte = null;
			// A null or blank encoding falls back to the platform default charset.
			if (encoding == null || encoding.trim().equals("")) {
				valueStrByte = valueStr.getBytes();
			} else {
				valueStrByte = valueStr.getBytes(encoding);
			}
			if (valueStrByte.length > defLen) {
				return null;
			}
			// Padding counts bytes, not characters: "中" is 2 GB18030 bytes, so with defLen 5 it
			// gets 3 spaces.
			fixLen = valueStr
					+ strCopy(" ", defLen - valueStrByte.length);
		} catch (UnsupportedEncodingException e) {
			// An unsupported encoding is printed and the method returns the empty string instead
			// of a padded value.
			e.printStackTrace();
		}
		return fixLen;
	}

	/*
	 * 方法名：getVaryLengthValue 
	 * 【功能描述】 
	 * 获得变长域数值的长度指标（左补0到长度指标位数)
	 * 【输入参数】 String valueStr 数值；defLen 该域的长度指标
	 * 
	 * 
	 * 【输出参数】 返回该域的长度指标
	 */
	public static String getVaryLengthValue(String valueStr, int defLen) {
		return getVaryLengthValue(valueStr, defLen, packet_encoding);
	}

	/*
	 * 方法名：getVaryLengthValue 
	 * 【功能描述】 
	 *	获得变长域数值的长度指标（左补0到长度指标位数)
	 * 【输入参数】 String valueStr 数值
	 * 
	 * 
	 * int defLen 该域的长度指标
	 * 
	 * 
	 *  String encoding 编码方式 【输出参数】 返回该域的长度指标
	 */
	public static String getVaryLengthValue(String valueStr, int defLen,
			String encoding) {
		String fixLen = "";
		try {
			// A null value gets an all-zero prefix, meaning zero data bytes.
			if (valueStr == null) {
				return strCopy("0", defLen);
			}
			byte[] valueStrByte = null;
			if (encoding == null || encoding.trim().equals("")) {
				valueStrByte = valueStr.getBytes();
			} else {
				valueStrByte = valueStr.getBytes(encoding);
			}
			// The prefix has only defLen digits, so 10^defLen bytes or more cannot be expressed
			// and null is returned.
			if (valueStrByte.length >= Math.pow(10, defLen)) {
				return null;
			}
			int len = valueStrByte.length;

			String len1 = String.valueOf(len);

			// Left-pads the decimal byte count, e.g. 16 bytes with defLen 3 gives "016".
			fixLen = strCopy("0", defLen - len1.length()) + len1;

		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}
		return fixLen;
	}
	
	// 将位图中key对应的位置为1
	public static String change16bitMapFlag(String key, String res){
		int indexNo = Integer.parseInt(key); //8583域 index
		// Field n sets character n-1: "1" changes the first character and "128" the last; key must
		// be a number from 1 to the string's length.
		res = res.substring(0, indexNo-1) + "1" + res.substring(indexNo);
		return res;
	}
	
	public static byte[] arrayApend(byte[] first, byte[] second) {
		int firstLen = (first == null) ? 0 : first.length;
		int secondLen = (second == null) ? 0 : second.length;
		byte[] result = new byte[firstLen + secondLen];
		// Both inputs null or empty give null, not an empty array; otherwise the result is a new
		// array holding copies of the inputs.
		if(firstLen == 0 && secondLen == 0) {
			return null;
		} else if(firstLen == 0) {
			System.arraycopy(second, 0, result, 0, second.length);
		} else if(secondLen == 0) {
			System.arraycopy(first, 0, result, 0, first.length);
		} else {
			System.arraycopy(first, 0, result, 0, first.length);
			System.arraycopy(second, 0, result, first.length, second.length);
		}
		return result;
	}
	
	
	/**
	 * Round-trip demo: packs a sample map with make8583, prints it in packet_encoding, then parses
	 * it back with analyze8583.
	 */
	public static void main(String[] args){
		try {
			Map<String, Object> filedMap = new HashMap<String,Object>();
			
			filedMap.put("TX_CODE", "200700");				//交易代码	
			filedMap.put("CLI_SERIAL_NO", "21993000010000270");	//流水号	
			filedMap.put("LOC_DATE", "20170621");			//本地日期
			filedMap.put("LOC_TIME", "164100");				//本地时间
			filedMap.put("PBOC_DATE", "20170912");			//人行工作日期
			filedMap.put("TRANSS_CODE", "99306000000");		//外部接入系统代码
			filedMap.put("RET_CODE", "000000");				//响应码
			filedMap.put("DC_FLAG", "10000274");			//借贷标志
			filedMap.put("ADD_RSP_INFO", "请求信息处理成功");	//附加响应信息
			filedMap.put("FILLER1", "20170913|0|11005293");	//发起自定义域
			filedMap.put("FILEINFO", "99306000000CHZ2017091200003.i|CIPS交易汇总查询文件");//文件信息
			
			System.out.println("待组装filedMap:"+filedMap);				
			byte[] send = make8583(filedMap);
			// make8583 returns null when any value exceeds its definition; DC_FLAG is defined as 1
			// fixed byte, so the 8-byte value above leads to this branch.
			if (send == null) {
				System.out.println("组装8583报文失败");
				return;
			}
			System.out.println("完成组装8583报文:" +  new String(send, packet_encoding));
			Map<String,String> back = analyze8583(send);
			System.out.println("完成解析8583报文:" + back.toString());
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
