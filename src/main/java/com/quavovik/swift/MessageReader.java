/*
 * Parses SWIFT MT message text and also builds new MT messages. Parsing starts with anlyMsgHead,
 * which cuts a message into its '{n:' blocks, and msgTxtAnly, which splits block 4 into tag/value
 * pairs. getSwfMsgInfoViaMsg reduces these to a flat summary map, while splitViaStr matches the
 * tag sequence against a regex that generReg builds from the per-type field rows of the mfd table,
 * so fields inside repeating sequences get numbered keys. Per-field formats come from a callback
 * or the tfi table through the shared TagPtn cache; generTagReg, splitTag and combineTag turn them
 * into validation regexes, split values and the column layout printed by expansionViaMsg. The
 * gener*Message methods assemble outgoing MT202, MT210, n99/29n and 292 text from a JSON-derived
 * map, and every file reader falls back to a file-server download when the local path cannot be
 * read.
 */
package com.quavovik.swift;

import cn.com.quavovik.eibs.TelexCodeUtils;
import cn.com.quavovik.psbc.client.imp.FileImp;
import cn.com.quavovik.psbc.service.zjqs.QSSendService;
import cn.com.quavovik.psbc.util.ConstUtil;

import com.quavovik.db.DBConnection;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.sss.common.impl.StreamImpl;
import org.sss.common.model.ICallback;
import org.sss.common.model.IStream;
import org.sss.util.ContainerUtils;

/**
 * 实现对SWIFT MT电文格式的解析，将电文拆分或格式化
 */
public class MessageReader {

	final static Log logger = LogFactory.getLog(MessageReader.class);
	/**
	 * Keyed by the calling thread's id; splitViaStr resets the entry for the current thread to 0
	 * at the start of each parse.
	 */
	private static Map<Long, Integer> CurPos = new HashMap<Long, Integer>();

	/**
	 * 初始化缓存块
	 */
	private static Map<String, Object[]> Buff = Collections.checkedMap(new HashMap<String, Object[]>(), String.class,
			Object[].class);
	
	/**
	 * Cache from tag name to its format arrays, filled both by getTagPattern (database row of
	 * four: pattern, adjust JSON, description pattern, edit pattern) and by getTagPatternViaCb
	 * (callback result as returned), so whichever loads a tag first decides what later lookups of
	 * that tag return.
	 */
	private static Map<String,String[]> TagPtn = Collections.checkedMap(new HashMap<String, String[]>(), String.class, String[].class);
	
	/**
	 * Source of tag formats for getTagPatternViaCb; while it is null, tags not already in TagPtn
	 * resolve to null.
	 */
	private static ICallback tagCb = null;
	
	/**
	 * Sets the callback that getTagPatternViaCb invokes with a one-element array holding the tag
	 * name; TagPtn is not cleared, so tags cached earlier keep their old arrays.
	 */
	public static void initTagCallback(ICallback icb){
		tagCb = icb;
	}
	
	/**
	 * Looks in the TagPtn cache first and asks tagCb only on a miss; a null name, an unset
	 * callback or a null callback result gives null, and a null result is not cached, so the
	 * callback is asked again on the next call.
	 */
	private static String[] getTagPatternViaCb(String tagNam){
		String[] tagPtn = null;
		if(tagNam==null) {
			return null;
		}
		if(TagPtn.containsKey(tagNam)) {
			return TagPtn.get(tagNam);
		}
		if(tagCb == null) {
			return null;
		}
		tagPtn = (String[]) tagCb.invoke(new Object[]{tagNam});
		if (tagPtn != null){
			TagPtn.put(tagNam, tagPtn);
		}
		return tagPtn;
	}
	
	/**
	 * Database counterpart of getTagPatternViaCb: a cache miss queries tfi and caches the row as
	 * {ptn, adj, desptn, edtptn}. No row, or any exception, returns null and caches nothing.
	 */
	public static String[] getTagPattern(String tagNam){
		
		if(tagNam==null) {
			return null;
		}
		if(TagPtn.containsKey(tagNam)) {
			return TagPtn.get(tagNam);
		}
		Connection conn = null;

		String sql = "select ptn,adj,desptn,edtptn from tfi where tag = ? ";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = DBConnection.getConnection();
			
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, tagNam);
			
			rs = pstmt.executeQuery();
			// The return inside the loop means only the first row the query delivers is used when
			// several rows share a tag.
			while (rs.next()) {
				String ptn = rs.getString("ptn");
				String adj = rs.getString("adj");
				String desptn = rs.getString("desptn");
				String edtptn = rs.getString("edtptn");
				String[] ptnsArr = new String[4];
				
				
				ptnsArr[0] = ptn;
				ptnsArr[1] = adj;
				ptnsArr[2] = desptn;
				ptnsArr[3] = edtptn;
				
				TagPtn.put(tagNam, ptnsArr);
				return ptnsArr;
			}
		
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(pstmt);
			DbUtils.closeQuietly(conn);
		}

		return null;
	}
	/**
	 * 根据swift报文的类型从数据库中查询所有TAG的信息
	 * 
	 * @param msgtyp
	 *            swift电文的类型，如103，MT102之类的
	 * @return 每个TAG的基本信息组成的列表
	 */
	public static List<Map<String, String>> getTagsInfo(String msgtyp) {

		// Rows are stored with an 'MT ' prefix, so '103' becomes 'MT 103' and '103COV' becomes 'MT
		// 103COV'; a value already starting with MT is used unchanged.
		if (!msgtyp.startsWith("MT")) {
			msgtyp = "MT " + msgtyp;
		}
		Connection conn = null;

		// The tno ordering matters: generReg treats the last row's tno as the highest sequence
		// number and groups consecutive rows with equal tno.
		String sql = "select * from mfd where mty=? order by tno asc";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = DBConnection.getConnection();
			
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, msgtyp);
			rs = pstmt.executeQuery();
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			while (rs.next()) {
				Map<String, String> tag = new HashMap<String, String>();
				tag.put("inr", rs.getString("inr"));
				tag.put("tag", rs.getString("tag"));
				tag.put("fldnam", rs.getString("fldnam"));
				tag.put("sta", rs.getString("sta"));
				tag.put("cyc", rs.getString("cyc"));
				tag.put("mty", rs.getString("mty"));
				tag.put("tno", rs.getString("tno"));
				tag.put("midnam", rs.getString("midnam"));
				tag.put("msgdsp", rs.getString("msgdsp"));
				list.add(tag);
			}

			// An unknown type gives an empty list, whereas a database error gives null.
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(pstmt);
			DbUtils.closeQuietly(conn);
		}
	}

	/**
	 * 从swift文件里获取所有的swift电文
	 * 
	 * @param pth
	 *            swift电文的全路径
	 * @return 以SOH(0x01)字符为分隔的swift电文字符串数组
	 */
	public static String[] getAllSwfMsg(String pth) {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(pth));
			
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[1024];
			int len = -1;
			while ((len = br.read(buf)) > 0) {
				sb.append(buf, 0, len);
			}
			
			// A leading separator yields an empty first element, while trailing empty pieces are
			// dropped by String.split.
			String[] arr = sb.toString().split(new String(new char[] { 1 }));

			return arr;
		} catch (Exception e) {
			// Any failure reading the local file, not only a missing file, triggers the download,
			// which also writes the file locally for later reads.
			logger.info("local unexisted,try get from fileServer...");
			String str = null;
			str = getMessageFromFileTransfer(pth);
			return str == null ? null : str.split(new String(new char[] { 1 }));
		} finally {
			IOUtils.closeQuietly(br);
		}
		
	}

	/**
	 * Reads the whole file with the platform default charset; on any read failure it falls back to
	 * getMessageFromFileTransfer, so the result is null only when both sources fail.
	 */
	public static String getSwfMsg(String pth) {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(pth));
			
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[1024];
			int len = -1;
			while ((len = br.read(buf)) > 0) {
				sb.append(buf, 0, len);
			}
			
			return sb.toString();
		} catch (Exception e) {
			logger.info("local unexisted,try get from fileServer...");
			String str = null;
			str = getMessageFromFileTransfer(pth);
			return str;
		} finally {
			IOUtils.closeQuietly(br);
		}
	}
	
	/**
	 * Same as getSwfMsg but decodes the local file as UTF-8; the file-server fallback still
	 * decodes its bytes with the platform default charset.
	 */
	public static String getCipsMsg(String pth) {
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			isr=new InputStreamReader(new FileInputStream(pth),"UTF-8");
			
			br = new BufferedReader(isr);
			
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[1024];
			int len = -1;
			while ((len = br.read(buf)) > 0) {
				sb.append(buf, 0, len);
			}
			
			return sb.toString();
		} catch (Exception e) {
			logger.info("local unexisted,try get from fileServer...");
			String str = null;
			str = getMessageFromFileTransfer(pth);
			return str;
		} finally {
			IOUtils.closeQuietly(br);
			IOUtils.closeQuietly(isr);
		}
	}

	/**
	 * Uses Commons IO's default-charset readFileToString and falls back to the file server on any
	 * failure, like the other readers.
	 */
	public static String read(String path){
		String content = "";
		try{
			content = FileUtils.readFileToString(new File(path));
			return content;
		}catch(Exception e){
			logger.info("local unexisted,try get from fileServer...");
			String str = null;
			str = getMessageFromFileTransfer(path);
			return str;
		}
	}
	/**
	 * 把swift的电文头部分析出来，调用的方式为
	 * 
	 * Map<Integer,String> map=MessageReader.anlyMsgHead("从文件获取的电文");
	 * 
	 * @param msg
	 * @return
	 */
	public static Map<Integer, String> anlyMsgHead(String msg) {
		Map<Integer, String> headSet = new HashMap<Integer, String>();

		// Matches a block opener such as '{1:', '{4:' or '{S:'; nested field openers like '{108:'
		// or '{451:' do not match because exactly one character must stand between the brace and
		// the colon.
		String reg = "\\{[\\d|S]:";
		Matcher m = Pattern.compile(reg).matcher(msg);
		// Both stay -1 until the first opener is found, so text before the first block is ignored.
		int lstEnd = -1, lstHead = -1;
		while (m.find()) {
			if (lstEnd > 0 && lstHead > 0) {
				// The previous block's text ends one character before the next opener, which drops
				// that block's closing brace: '{1:F01X}{2:I103Y}' gives block 1 the value 'F01X'.
				String val = msg.substring(lstEnd, m.start() - 1);

				// A block number seen a second time, as when an acknowledgement wraps the original
				// message, is stored under the negated key (the second block 1 under -1); a third
				// occurrence overwrites that negative entry.
				if (!headSet.containsKey(lstHead)) {
					headSet.put(lstHead, val);
				} else {
					headSet.put(-lstHead, val);
				}
			}
			String g = m.group();
			char c = g.charAt(1);
			// Letter blocks keep their character code as key ('S' becomes 83), digit blocks use
			// the digit value; a block 0 is never stored because of the > 0 checks.
			lstHead = c;

			if (c >= '0' && c <= '9') {
				lstHead = c - '0';
			}
			lstEnd = m.end();

		}
		// The last block takes everything up to the end of the message, so its closing brace and
		// anything after it stay in its value; a final block 4 keeps its '-}' terminator, which
		// msgTxtAnly later trims.
		if (lstEnd > 0 && lstHead > 0) {
			if (!headSet.containsKey(lstHead)) {
				headSet.put(lstHead, msg.substring(lstEnd));
			} else {
				headSet.put(-lstHead, msg.substring(lstEnd));
			}
		}

		return headSet;
	}

	/**
	 * 解析swift的内容块（第四个块），拆分为tag名称和tag值
	 * 
	 * @param mt
	 *            swift的内容块
	 * @return
	 */
	public static List<String[]> msgTxtAnly(String mt) {
		// Splits only where a line break is directly followed by ':', so continuation lines of a
		// multi-line field stay in its value. For '\r\n:20:REF\r\n:32A:X\r\n-}' the pieces are '',
		// '20:REF' and '32A:X\r\n-}'.
		String[] tags = mt.split("((\\r\\n)|(\\n\\r)|(\\r)|(\\n)):");

		List<String[]> list = new ArrayList<String[]>();
		for (String tv : tags) {
			if (tv.trim().length() > 0) {
				int colonIdx = tv.indexOf(':');
				// A piece with no colon, or one starting with a colon, is dropped; the tag is
				// everything before the first colon and the value everything after it, so colons
				// inside a value survive.
				if (colonIdx > 0) {
					String[] arr = new String[2];
					arr[0] = tv.substring(0, colonIdx);
					arr[1] = tv.substring(colonIdx + 1);
					list.add(arr);
				}
			}
		}

		// The last value still carries the block terminator after its final line break (e.g.
		// '-}'); cutting at the last CRLF, else CR, else LF removes it. A last value without any
		// line break is left as it is.
		if (list.size() > 0) {
			String[] lstOne = list.get(list.size() - 1);

			int i = lstOne[1].lastIndexOf("\r\n");

			if (i < 0) {
				i = lstOne[1].lastIndexOf("\r");
			}
			if (i < 0) {
				i = lstOne[1].lastIndexOf("\n");
			}
			if (i > -1) {
				lstOne[1] = lstOne[1].substring(0, i);
				list.set(list.size() - 1, lstOne);
			}
		}
		

		return list;
	}

	/**
	 * 该变量表示当前的字符串位置
	 */
	private int CurrentPos = 0;

	/**
	 * Recursive matcher that walks the group structure of R between startR and endR against the
	 * comma-joined tag names S between startS and endS. Tools carries the shared state: S, R, L,
	 * the values C, tagLst, circLst (repeat counters of loop heads) and dataSet (the output). A
	 * range with no nested group is a single tag; reaching one records it and moves CurrentPos
	 * past its name and comma, which is what forces successive groups to match one after another.
	 */
	private void msgSplit(int startR, int endR, int startS, int endS, Map<String, Object> Tools) {
		String S = (String) Tools.get("S");
		String R = (String) Tools.get("R");
		String L = (String) Tools.get("L");
		List<Object[]> circLst = (List<Object[]>) Tools.get("circLst");
		List<String> C = (List<String>) Tools.get("C");
		List<Map<String, String>> tagLst = (List<Map<String, String>>) Tools.get("tagLst");
		List<String[]> dataSet = (List<String[]>) Tools.get("dataSet");

		int count = 0;
		// count records whether any sub-group was entered in this range; zero means the range is a
		// leaf tag.
		int leftseek = startR, rightseek = 0, currentPos = 0;

		while (leftseek <= endR) {
			if (R.charAt(leftseek) == '(') {

				leftseek++;

				// rightseek is the index of the ')' closing the group just entered, or -1 when it
				// is not closed before endR, in which case scanning simply continues after the
				// '('.
				rightseek = getRightCommaPos(leftseek, endR, R);
				if (rightseek > 0) {

					count++;
					boolean canRep = false;

					// A '+' or '*' right after the closing parenthesis marks a repeatable group,
					// letting the loop below accept several consecutive matches; a '?' group is
					// matched at most once.
					if (R.length() > rightseek + 1
							&& (R.charAt(rightseek + 1) == '+' || R.charAt(rightseek + 1) == '*')) {
						canRep = true;
					}
					String subRNew = R.substring(leftseek, rightseek);

					// The group's inner text is itself a regex over tag names, such as '20,' or
					// '50[KFA],', applied to the slice of S owned by this call.
					Matcher m = Pattern.compile(subRNew).matcher(S.substring(startS, endS + 1));
					while (m.find()) {
						// Zero-length matches, which optional inner patterns can produce, would
						// consume no tag and are skipped.
						if (m.end() == m.start()) {
							continue;
						}
						currentPos = m.start() + startS;
						// Only a match starting exactly at the shared cursor counts; matches
						// further along S belong to later groups, which keeps tags in definition
						// order.
						if (currentPos != CurrentPos) {
							continue;
						}

						String inrNew = "";
						char c;
						// L holds each tag's tno at the same offsets where R holds the tag text,
						// so digits right after '(' identify a tag group; a group opening with
						// another '(' gives an empty string and is not treated as a tag.
						for (int i = leftseek; i < rightseek; i++) {
							c = L.charAt(i);
							if (c >= '0' && c <= '9') {
								inrNew += c;
							} else {
								break;
							}
						}
						if (!"".equals(inrNew)) {

							// When this tno opens a repeating sequence, getHead returns the loop
							// name. Seeing the loop again bumps its counter and removes the
							// counters of loops entered after it, so nested loops restart at 1 on
							// each new outer pass; a loop seen for the first time starts at 1.
							String h = getHead(inrNew, tagLst);
							if (h != null) {
								int idx = isKeyInLst(h, circLst);
								if (idx >= 0) {
									Object[] objs = circLst.get(idx);
									int rt = (Integer) objs[1];
									rt++;
									objs[1] = rt;
									while (circLst.size() > idx + 1) {
										circLst.remove(idx + 1);
									}
								} else {

									circLst.add(new Object[]{h, 1});
								}
							}

						}

						// Recurses with the inner R range and the matched S range; the leaf at the
						// bottom records the tag and advances CurrentPos.
						msgSplit(leftseek, rightseek - 1, m.start() + startS, m.end() + startS - 1, Tools);

						if (!canRep)
							break;
					}

					// Scanning resumes at the closing parenthesis; a quantifier after it is not
					// '(' and is passed over by the else branch.
					leftseek = rightseek;
				}
			} else {
				leftseek++;
			}
		}
		
		if (count == 0) {
			
			// The number of commas before startS is the tag's index in S and therefore the index
			// of its value in C: at startS 7 in '20,23B,32A,' two commas precede, so C.get(2) is
			// taken.
			Matcher comaMch = Pattern.compile(",").matcher(S.substring(0, startS));
			int index = 0;
			while (comaMch.find()) {
				index++;
			}
			String val = C.get(index);
			// L.substring(startR, endR) is the padded tno without the trailing comma, e.g. '002'
			// becomes '2' for comparison with tagLst's tno strings; tagNam likewise stops before
			// the comma at endS.
			String inr = String.valueOf(Integer.parseInt(L.substring(startR, endR)));
			String tagNam = S.substring(startS, endS);
			int size = tagLst.size();
			String belong = null;
			for (int i = 0; i < size; i++) {
				Map<String, String> tag = tagLst.get(i);
				if (inr.equals(tag.get("tno")) && tagNam.equals(tag.get("tag"))) {
					belong = tag.get("midnam");
					break;
				}
			}
			// A tag inside a sequence gets a key made of each midnam token followed by that loop's
			// current counter, then the tag name: midnam 'B' at its second pass and tag '21' give
			// 'B,2,21'. Tokens without a counter count as 1. expansionViaMsg strips the
			// ',<digits>' parts to recover midnam.
			if (belong != null) {
				Matcher m = Pattern.compile("(\\w+|#)\\d*").matcher(belong);
				String key = "";
				while (m.find()) {
					String ckey = belong.substring(0, m.end());
					int times = getTimesInLst(ckey, circLst);
					key += m.group() + "," + times + ",";
				}
				key += tagNam;
				dataSet.add(new String[]{key, val});
			} else {
				dataSet.add(new String[]{tagNam, val});
			}

			// Moving the cursor past the name and its comma makes the next group match from there.
			CurrentPos += tagNam.length() + 1;
			Tools.put("CurrentPos", CurrentPos);
			return;
		}
	}
	
	/**
	 * Repeat count for a loop name; an absent entry or a null count means the first pass, 1.
	 */
	private static int getTimesInLst(String key, List<Object[]> lst) {
		int in = isKeyInLst(key, lst);
		if (in >= 0) {
			Integer times = (Integer) lst.get(in)[1];
			return times == null ? 1 : times.intValue();
		} else {
			return 1;
		}
	}
	
	/**
	 * Linear search comparing element 0 of each entry with equals; returns the first matching
	 * index, or -1 for a null or empty list or no match.
	 */
	private static int isKeyInLst(String key, List<Object[]> lst) {
		if (lst == null || lst.size() == 0)
			return -1;
		int size = lst.size();
		for (int i = 0; i < size; i++) {
			Object[] objs = lst.get(i);
			if (objs[0].equals(key))
				return i;
		}
		return -1;
	}
	
	/**
	 * Finds the ')' matching an already consumed '(' by starting the balance at -1, adding 1 per
	 * ')' and subtracting 1 per '(': in '(20,)' with leftseek 1 the balance reaches 0 at index 4.
	 * Returns -1 when endR is passed without balance.
	 */
	public static int getRightCommaPos(int leftseek, int endR, String R) {
		int rightseek = leftseek;
		int m = -1;
		char c;
		while (rightseek <= endR) {
			c = R.charAt(rightseek);
			if (c == ')') {
				m++;
			} else if (c == '(') {
				m--;
			}
			if (m == 0) {
				break;
			}
			rightseek++;
		}
		if (m != 0) {
			return -1;
		}
		return rightseek;
	}
	
	/**
	 * Returns the midnam of the first row with this tno whose cyc is longer than one character and
	 * ends in '@', i.e. the row that opens a repeating sequence, otherwise null; parseInt
	 * normalises '002' to '2' to compare with tno.
	 */
	private static String getHead(String inr,List<Map<String,String>> tagLst){
		int size = tagLst.size();
		inr = String.valueOf(Integer.parseInt(inr));
		for(int i=0;i<size;i++){
			Map<String,String> tag = tagLst.get(i);
			if(inr.equals(tag.get("tno"))){
				String cyc = tag.get("cyc");
				if(cyc!=null&&cyc.length()>1&&cyc.endsWith("@")){
					return tag.get("midnam");
				}else{
					continue;
				}
				
			}
		}
		return null;
	}

	/**
	 * Builds a copy of R with the same length in which each tag token (two digits plus letters,
	 * brackets or '?') is replaced by its running number left-padded with zeros to the token's
	 * width: '(20,)(50[KFA],)' becomes '(01,)(0000002,)'. Because generReg emits exactly one tag
	 * group for each tno from 1 upwards, the running number equals the tno.
	 */
	public static String getL(String R) {
		String r = "\\d{2}[A-Z\\[\\]\\?]*";
		Matcher m = Pattern.compile(r).matcher(R);

		StringBuilder rSb = new StringBuilder(R);

		int i = 1;
		int iLen, gLen;
		while (m.find()) {
			String inr = String.valueOf(i);
			iLen = inr.length();
			gLen = m.group().length();
			while (iLen < gLen) {
				inr = "0" + inr;
				iLen++;
			}
			rSb.replace(m.start(), m.end(), inr);
			i++;
		}

		return rSb.toString();
	}

	/**
	 * Reads the message with file-server fallback and parses it with the cached definition for its
	 * type.
	 */
	public static List<String[]> splitViaFile(String path) {

		String msg = getSwfMsg(path);
		return splitViaStr(msg);
	}
	
	/**
	 * Parses a message against the field definition of its type and returns [key, value] pairs in
	 * message order, keys carrying loop prefixes as built in msgSplit. Any failure, including a
	 * missing block 2 or 4 or no usable definition, gives an empty list.
	 */
	public static List<String[]> splitViaStr(String msg){
		if (msg == null || msg.trim().length() <= 0) {
			return new ArrayList<String[]>();
		}

		try {
			CurPos.put(Thread.currentThread().getId(), 0);
			Map<String, Object> Tools = new HashMap<String, Object>();
			List<String> C = new ArrayList<String>();
			Map<Integer, String> map = anlyMsgHead(msg);

			// The type is the three characters after the I/O flag of block 2 ('I103...' gives
			// '103'); a block 3 mentioning COV selects the separate COV definition.
			String msgTyp = map.get(2).substring(1, 4);
			if (map.get(3) != null && map.get(3).contains("COV")) {
				msgTyp += "COV";
			}
			List<String[]> lst = msgTxtAnly(map.get(4));

			Iterator<String[]> it = lst.iterator();
			StringBuilder buf = new StringBuilder();
			// S lists tag names each followed by a comma, e.g. '20,23B,32A,', and C holds the
			// values at the same indexes; msgSplit matches against S and picks values from C by
			// comma count.
			while (it.hasNext()) {
				String[] kv = it.next();
				buf.append(kv[0] + ",");
				C.add(kv[1]);
			}
			String S = buf.toString();

			Tools.put("S", S);
			Tools.put("circLst", new ArrayList<Object[]>());
			Tools.put("C", C);
			Tools.put("dataSet", new ArrayList<String[]>());

			// Buff keeps the generated regex R, its tno map L and the definition rows per message
			// type, so each type is read from the database once; a type whose regex cannot be
			// generated is not cached and is retried on every call.
			if (!Buff.containsKey(msgTyp)) {
				List<Map<String, String>> tagLst = MessageReader.getTagsInfo(msgTyp);
				String R = MessageReader.generReg(tagLst);
				if (R == null) {
					return new ArrayList<String[]>();
				}

				Tools.put("R", R);
				Tools.put("L", MessageReader.getL(R));
				Tools.put("tagLst", tagLst);
				Tools.put("CurrentPos", 0);
				Object[] bufInf = new Object[]{Tools.get("R"), Tools.get("L"), Tools.get("tagLst")};
				Buff.put(msgTyp, bufInf);
			} else {
				Object[] bufInf = Buff.get(msgTyp);
				Tools.put("R", bufInf[0]);
				Tools.put("L", bufInf[1]);
				Tools.put("tagLst", bufInf[2]);
			}
			
			// A fresh instance per parse gives the recursion its own CurrentPos cursor, starting
			// at 0.
			new MessageReader().msgSplit(0, Tools.get("R").toString().length() - 1, 0, S.length() - 1, Tools);
			
			return (ArrayList) Tools.get("dataSet");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new ArrayList<String[]>();

	}

	/**
	 * Same parsing as splitViaStr(String) but with a caller-supplied definition, no type detection
	 * and no Buff caching; R and L are regenerated on every call.
	 */
	public static List<String[]> splitViaStr(String msg, List<Map<String,String>> tagLst){
		if (msg == null || msg.trim().length() <= 0) {
			return new ArrayList<String[]>();
		}

		try {
			Map<String, Object> Tools = new HashMap<String, Object>();
			List<String> C = new ArrayList<String>();
			Map<Integer, String> map = anlyMsgHead(msg);

	
			List<String[]> lst = msgTxtAnly(map.get(4));

			Iterator<String[]> it = lst.iterator();
			StringBuilder buf = new StringBuilder();
			while (it.hasNext()) {
				String[] kv = it.next();
				buf.append(kv[0] + ",");
				C.add(kv[1]);
			}
			String S = buf.toString();

			Tools.put("S", S);
			Tools.put("circLst", new ArrayList<Object[]>());
			Tools.put("C", C);
			Tools.put("dataSet", new ArrayList<String[]>());

			
			String R = MessageReader.generReg(tagLst);
			if (R == null) {
				return new ArrayList<String[]>();
			}

			Tools.put("R", R);
			Tools.put("L", MessageReader.getL(R));
			Tools.put("tagLst", tagLst);
			Tools.put("CurrentPos", 0);
		
			
			new MessageReader().msgSplit(0, Tools.get("R").toString().length() - 1, 0, S.length() - 1, Tools);
				
			
			return (ArrayList) Tools.get("dataSet");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new ArrayList<String[]>();

	}
	/**
	 * File variant of the two-argument splitViaStr.
	 */
	public static List<String[]> splitViaFile(String pth,List<Map<String,String>> tagLst){		
		String msg = getSwfMsg(pth);
		return splitViaStr(msg, tagLst);
	}
	/**
	 * 根据Map的数据生成正则表达式
	 * 
	 * @param lst
	 * @return
	 */
	public static String generReg(List<Map<String, String>> lst) {

		// Expects rows ordered by tno, as getTagsInfo returns them; the last row's tno bounds the
		// loop, and every number from 1 to it must have at least one row or null is returned.
		int size = lst.size();
		int maxSeq = Integer.parseInt(lst.get(size - 1).get("tno"));
	
		List<Map<String, String>> STBuf = new ArrayList<Map<String, String>>();
		int pos = 0;
		StringBuilder ds = new StringBuilder();

		for (int i = 1; i <= maxSeq; i++) {

			String midNam = null;
			String cyc = null;

			// Consumes all consecutive rows with tno i; several rows mean alternative options of
			// one field, such as 50A, 50F and 50K. When the first of them has a cyc ending in '@'
			// after at least one other character, a parenthesis opening a repeating sequence is
			// written before the field's own group.
			while (pos < size) {
				Map<String, String> st = lst.get(pos);
				if (!(Integer.parseInt(st.get("tno")) == i)) {
					break;
				}

				cyc = st.get("cyc");
				if (STBuf.size() == 0 && cyc != null && cyc.length() > 1 && cyc.endsWith("@")) {
					ds.append("(");
				}

				midNam = st.get("midnam");
				STBuf.add(st);
				pos++;
			}

			// A single option becomes '(TAG,)', followed by '?' when sta is 'O': a mandatory 20
			// gives '(20,)', an optional 72 gives '(72,)?'.
			if (STBuf.size() == 1) {
				String d = "(";
				Map<String, String> st = STBuf.get(0);
				d += st.get("tag") + "," + ")";
				if ("O".equals(st.get("sta"))) {
					d += "?";

				}
				STBuf.clear();
				ds.append(d);
			} else if (STBuf.size() > 1) {
				StringBuilder d = new StringBuilder("(");
				StringBuilder suffix = new StringBuilder("[]");
				int bufSiz = STBuf.size();
				for (int j = 0; j < bufSiz; j++) {
					String cod = STBuf.get(j).get("tag");
					if (cod.length() == 3) {
						suffix.insert(1, cod.charAt(2));
					} else {
						suffix.insert(suffix.length(), '?');
					}
				}

				Map<String, String> fstTg = STBuf.get(0);

				d.append(fstTg.get("tag").substring(0, 2));
				d.append(suffix);
				d.append(',');
				d.append(")");
				if (fstTg.get("sta").equals("O")) {
					d.append('?');
				}
				STBuf.clear();
				ds.append(d);
			} else if (STBuf.size() == 0) {
				System.out.println("NO: " + i);
				System.out.println("数据异常");
				return null;
			}

			// A sequence closes when the next row's midnam no longer starts with the current one
			// (a null next midnam counts as empty) or when the rows run out. The quantifier is '+'
			// when the last comma-separated part of midnam looks like '#<digits>', otherwise '*':
			// midnam 'A,#1' closes with ')+', 'B' with ')*'. One parenthesis is closed per field
			// at most.
			if (pos < size) {
				String nxtMid = lst.get(pos).get("midnam");
				nxtMid = nxtMid == null ? "" : nxtMid;
				if (midNam != null && !nxtMid.startsWith(midNam)) {
					ds.append(")");
					int lstIdx = midNam.lastIndexOf(',');
					if (lstIdx > -1) {
						if (midNam.substring(lstIdx + 1).matches("#\\d+")) {
							ds.append("+");
						} else {
							ds.append("*");
						}
					} else {
						if (midNam.matches("#\\d+")) {
							ds.append("+");
						} else {
							ds.append("*");
						}
					}
				}
			} else {
				if (midNam != null) {
					ds.append(")");
					int lstIdx = midNam.lastIndexOf(',');
					if (lstIdx > -1) {
						if (midNam.substring(lstIdx + 1).matches("#\\d+")) {
							ds.append("+");
						} else {
							ds.append("*");
						}
					} else {
						if (midNam.matches("#\\d+")) {
							ds.append("+");
						} else {
							ds.append("*");
						}
					}

				}
			}

		}

		return ds.toString();

	}
	
	/**
	 * Index of the first CR or LF, whichever comes first, or -1 when there is neither or str is
	 * null.
	 */
	private static int getLinePos(String str){
		if(str == null){
			return -1;
		}
		int idxr = str.indexOf("\r");
		int idxn = str.indexOf("\n");
		
		if(idxr>-1 && idxn>-1){
			return idxr<idxn?idxr:idxn;
		}else{
			return idxr>idxn?idxr:idxn;
		}
	} 

	/**
	 * Builds a flat summary of a message: direction, addresses, references, type, trailer and
	 * selected field values under short keys. Empty input gives an empty map. For an
	 * acknowledgement that wraps the original message, the status comes from the first block 4
	 * while header values come from the embedded original.
	 */
	public static Map<String, String> getSwfMsgInfoViaMsg(String msg) {
		Map<String, String> infMap = new HashMap<String, String>();
		
		if (msg == null || msg.trim().length() <= 0) {
			return infMap;
		}
		

		Map<Integer, String> heads = anlyMsgHead(msg);
		String hd4 = heads.get(4);

		boolean isNACK = false;
		if (hd4 != null) {
			// '{451:0}' marks an acknowledgement and '{451:1}' a negative one; either way the
			// underlying type later goes to 'emty' instead of 'mty'. The error code is the text
			// between '{405:' and the next '}'.
			if (hd4.contains("{451:0}") || hd4.contains("{451:1}")) {
				isNACK = true;
				if (hd4.contains("{451:0}")) {
					infMap.put("mty", "ACK");
				} else {
					infMap.put("mty", "NCK");
				}
				int errIdx = hd4.indexOf("{405:");

				if (errIdx > -1) {
					int idx2 = hd4.indexOf("}", errIdx);
					if (idx2 > -1) {
						infMap.put("errcod", hd4.substring(errIdx + 5, idx2));
					}
				}

			}
		}

		// The second occurrence of each block is preferred when it exists: in an acknowledgement
		// the first blocks belong to the wrapper and the negated keys hold the original message.
		String hd2 = heads.containsKey(-2) ? heads.get(-2) : heads.get(2);

		String hd1 = heads.containsKey(-1) ? heads.get(-1) : heads.get(1);
		String hd3 = heads.containsKey(-3) ? heads.get(-3) : heads.get(3);
		hd4 = heads.containsKey(-4) ? heads.get(-4) : heads.get(4);

		String hd5 = heads.containsKey(-5) ? heads.get(-5) : heads.get(5);
		if (hd5 != null) {
			infMap.put("trl", hd5);
		}

		String msgTyp = null;
		String direct = null;
		if (hd2 != null && hd2.length() >= 4) {

			direct = hd2.substring(0, 1);
			infMap.put("direct", direct);
			msgTyp = hd2.substring(1, 4);

			if ("I".equals(direct)) {
				if (hd2.length() >= 16) {
					String rcvbic = hd2.substring(4, 16);
					infMap.put("rcvbic", rcvbic);
				}
				if (hd2.length() >= 17) {
					infMap.put("prt", hd2.substring(16, 17));
				}
				if (hd2.length() >= 18) {
					infMap.put("tns", hd2.substring(17, 18));
				}
				if (hd2.length() >= 21) {
					infMap.put("dyt", hd2.substring(18, 21));
				}
			} else if ("O".equals(direct)) {
				if (hd2.length() >= 26) {
					String sndbic = hd2.substring(14, 26);
					infMap.put("sndbic", sndbic);
					if (hd2.length() >= 36) {
						infMap.put("mir", hd2.substring(8, 14) + " " + hd2.substring(14, 36));
						if (hd2.length() == 47) {
							infMap.put("prt", hd2.substring(46));
						}
					}
				}
			}
		}

		// Block 1 carries the local 12-character address at characters 3-15, after its
		// three-character prefix; it is the receiver for output and the sender for input messages.
		// 'mor' joins characters 8-14 of block 2 with the rest of block 1.
		if (hd1 != null && hd1.length() >= 15) {
			String bnk1 = hd1.substring(3, 15);
			if ("O".equals(direct)) {
				infMap.put("rcvbic", bnk1);
			} else if ("I".equals(direct)) {
				infMap.put("sndbic", bnk1);
			}
			if (hd2 != null && hd2.length() >= 14) {
				infMap.put("mor", hd2.substring(8, 14) + " " + hd1.substring(3));
			}
		}
		
		if (hd3 != null) {
			// The COV suffix matches the type naming that splitViaStr uses to pick definitions.
			if (hd3.contains("{119:COV}")) {
				msgTyp += "COV";
			}
			// Takes the sender's reference from the first '{108:...}' made of word characters
			// only.
			Matcher m = Pattern.compile("\\{108:\\w+\\}").matcher(hd3);
			if (m.find()) {
				String gp = m.group();
				int idx = gp.indexOf(":");
				infMap.put("sndnum", gp.substring(idx + 1, gp.length() - 1));
			}
			if (hd3.contains("{111:001}")) {
				infMap.put("gpiFlg", "GPI");
			}
				
		}

		infMap.put("std", "MT");

		if (isNACK == false) {
			infMap.put("mty", msgTyp);
		} else {
			infMap.put("emty", msgTyp);
		}
		
		// Without block 4 only header data is returned.
		if(hd4 == null){
			
			return infMap;
			
		}
		List<String[]> kv = msgTxtAnly(hd4);

		for (String[] strArr : kv) {

			// Tags are compared by suffix, so any tag ending in 20 qualifies; only the first match
			// is kept, cut to 16 characters and trimmed. Tag 21 is stored as tscref the same way,
			// but untrimmed.
			if (strArr[0].endsWith("20") && !infMap.containsKey("ref")) {
				if(strArr[1].length()>16){
					infMap.put("ref", strArr[1].substring(0,16).trim());
				}else{
					infMap.put("ref", strArr[1].trim());
				}
			}
			// 把tag21的值放到tscref中
			if (strArr[0].endsWith("21") && !infMap.containsKey("tscref")) {
				if(strArr[1].length()>16){
					infMap.put("tscref", strArr[1].substring(0,16));
				}else{
					infMap.put("tscref", strArr[1]);
				}
			}
			
			if (strArr[0].endsWith("22C")) {
				
			}
			// Only a 32A value made of six digits, a three-letter currency and a comma-decimal
			// amount is used: six digits followed by 'USD1000,50' give cur 'USD' and amt
			// '1000.50'.
			if (strArr[0].endsWith("32A") && strArr[1].matches("\\d{6}[A-Z]{3}\\d{1,15},\\d*")) {
				String valDat = strArr[1].substring(0,6);
				String cur = strArr[1].substring(6,9);
				String amt = strArr[1].substring(9);
				
				infMap.put("vludat", valDat);
				infMap.put("amt", amt.replace(",", "."));
				infMap.put("cur", cur);
			}
			// 32B is read twice: here only when it matches currency plus amount, and again further
			// down, without a format check, into buyamt and buycur.
			if (strArr[0].endsWith("32B") && strArr[1].matches("[A-Z]{3}\\d{1,15},\\d*")) {
				String cur = strArr[1].substring(0,3);
				String amt = strArr[1].substring(3);
				
				infMap.put("itdamt", amt.replace(",", "."));
				infMap.put("itdcur", cur);
			}
			// Takes the first six characters of any tag ending in 30; a value shorter than six
			// characters would throw.
			if (strArr[0].endsWith("30")) {
				String valDat = strArr[1].substring(0,6);
				infMap.put("itdvludat", valDat);
			}
			
			// Statement balances 62F/62M must be D or C, six digits, currency and amount; a
			// malformed one returns the map built so far, skipping all remaining tags.
			if (strArr[0].matches("62[FM]")) {
				if(strArr[1] == null || !strArr[1].matches("[DC]\\d{6}[A-Z]{3}\\d{1,15},\\d*"))
					return infMap;
				String valDat = strArr[1].substring(1,7);
				String cur = strArr[1].substring(7,10);
				String amt = strArr[1].substring(10).replace(",", ".");
				
				infMap.put("vludat", valDat);
				infMap.put("amt", amt.replace(",", "."));
				infMap.put("cur", cur);
			}
			if (strArr[0].matches("25")) {
				String act = strArr[1];

							
				infMap.put("act", act);
			}
			// For output messages 54A becomes actbic and 53A t53bic; for input messages 53A
			// becomes actbic. The BIC is the text after the first line break with all CR/LF
			// removed, so an account line before it is skipped; a single-line value is used whole.
			if("O".equals(infMap.get("direct")) && strArr[0].matches("54A") && strArr[1] != null){
				String actbic = strArr[1];
				int secondLine = getLinePos(actbic);
				if(secondLine>-1){
					actbic = actbic.substring(secondLine);
					actbic = actbic.replaceAll("\\r|\\n", "");
				}
				
				infMap.put("actbic", actbic);
			}
			
			if("O".equals(infMap.get("direct")) && strArr[0].matches("53A") && strArr[1] != null){
				String actbic = strArr[1];
				int secondLine = getLinePos(actbic);
				if(secondLine>-1){
					actbic = actbic.substring(secondLine);
					actbic = actbic.replaceAll("\\r|\\n", "");
				}
				
				infMap.put("t53bic", actbic);
			}
			
			if("I".equals(direct) && strArr[0].matches("53A") && strArr[1] != null){
				String actbic = strArr[1];
				int secondLine = getLinePos(actbic);
				if(secondLine>-1){
					actbic = actbic.substring(secondLine);
					actbic = actbic.replaceAll("\\r|\\n", "");
				}
				
				infMap.put("actbic", actbic);
			}
			
			// An ordering-customer value starting with '/' has its first line, without the slash,
			// stored as act. For 50K the text after that line, minus one or two leading CR/LF,
			// becomes ordnamadr; with no line break the whole value is used.
			if (strArr[0].matches("50[AK]") && strArr[1] != null) {
				int index = getLinePos(strArr[1]);
				if (index > -1 && strArr[1].startsWith("/")) {
					infMap.put("act", strArr[1].substring(1, index));
				}
				
				if (strArr[0].endsWith("K") ) {
					if (index > -1) {
						String nam =strArr[1].substring(index).replaceAll("^[\\r\\n]{1,2}", "");
						infMap.put("ordnamadr", nam);
					}else{
						infMap.put("ordnamadr", strArr[1]);
					}
				}
			}
			if (strArr[0].matches("57A") && strArr[1] != null) {
				String corbic = strArr[1];
				
				infMap.put("corbic", corbic);
			}

			// Beneficiary tags 59, 59A and 59F set act and benact from a '/account' first line and
			// keep the rest as bennamadr. Since 25 and 50A/50K also write act, the last such tag
			// in the message decides its value.
			if (strArr[0].matches("59") && strArr[1] != null) {
				int index = getLinePos(strArr[1]);
				String nam = strArr[1];
				if(index > -1 && strArr[1].startsWith("/")){
					String act = strArr[1].substring(1, index);
						
					infMap.put("act", act);
					infMap.put("benact", act);
					
					nam = strArr[1].substring(index).replaceAll("^[\\r\\n]{1,2}", "");
					
				}
				infMap.put("bennamadr", nam);
			}
			
			if (strArr[0].matches("59A") && strArr[1] != null) {
				int index = getLinePos(strArr[1]);
				String nam = strArr[1];
				if(index > -1 && strArr[1].startsWith("/")){
					String act = strArr[1].substring(1, index);
						
					infMap.put("act", act);
					infMap.put("benact", act);
					
					nam = strArr[1].substring(index).replaceAll("^[\\r\\n]{1,2}", "");
					
				}
				infMap.put("bennamadr", nam);
			}
			if (strArr[0].matches("59F") && strArr[1] != null) {
				int index = getLinePos(strArr[1]);
				String nam = strArr[1];
				if(index > -1 && strArr[1].startsWith("/")){
					String act = strArr[1].substring(1, index);
					
					infMap.put("act", act);
					infMap.put("benact", act);
					
					nam = strArr[1].substring(index).replaceAll("^[\\r\\n]{1,2}", "");
					
				}
				infMap.put("bennamadr", nam);
			}
			
			// Charges code: the first three characters of 71A.
			if (strArr[0].matches("71A")) {
				String dtlchg = strArr[1].substring(0,3);
				
				infMap.put("dtlchg", dtlchg);
			}
			if (strArr[0].endsWith("22C") && !infMap.containsKey("comref")) {
				if(strArr[1].length()>16){
					infMap.put("comref", strArr[1].substring(0,16));
				}else{
					infMap.put("comref", strArr[1]);
				}
					
			}
			if (strArr[0].endsWith("33B")) {
				String cur = strArr[1].substring(0,3);
				String amt = strArr[1].substring(3);
				
				infMap.put("sellamt", amt.replace(",", "."));
				infMap.put("sellcur", cur);
			}
			// Only the first 17R value is kept.
			if (strArr[0].endsWith("17R") && !infMap.containsKey("BorL")) {		
				infMap.put("BorL", strArr[1]);
			}
			// 34E starts with an optional 'N' before the three-letter currency; the amount after
			// them gets a dot decimal separator: 'NUSD12,5' gives '12.5'.
			if (strArr[0].endsWith("34E")) {
				String tagN = strArr[1].substring(0,1);
				String interest = "";
				if("N".equals(tagN)){
					interest = strArr[1].substring(4);
				}else{
					interest = strArr[1].substring(3);
				}
				infMap.put("interest", interest.replace(",", "."));
			}
			
			if (strArr[0].endsWith("30V") && !infMap.containsKey("m3xValDate")) {
				infMap.put("m3xValDate", strArr[1]);
			}
			
			if (strArr[0].endsWith("32B")) {
				String cur = strArr[1].substring(0,3);
				String amt = strArr[1].substring(3);
				
				infMap.put("buyamt", amt.replace(",", "."));
				infMap.put("buycur", cur);
			}
			if (strArr[0].endsWith("79")) {
				String addinfo = strArr[1];
				int secondLine = getLinePos(addinfo);
				if(secondLine>-1){
					addinfo = addinfo.substring(secondLine);
					addinfo = addinfo.replaceAll("\\r|\\n", "");
				}
				
				infMap.put("addinfo", addinfo);
			}
			// For MT950 the raw values of 28C, 60F/M, 62F/M and 64 are copied unparsed; 62F/M must
			// still pass the format check above first.
			if ("950".equals(msgTyp)) {
				if (strArr[0].endsWith("28C") && strArr[1] != null) {
					infMap.put("bilnum", strArr[1]);
				}
				if (strArr[0].endsWith("60F") && strArr[1] != null) {
					infMap.put("begamtf", strArr[1]);
				}
				if (strArr[0].endsWith("60M") && strArr[1] != null) {
					infMap.put("begamtm", strArr[1]);
				}
				if (strArr[0].endsWith("62F") && strArr[1] != null) {
					infMap.put("endamtf", strArr[1]);
				}
				if (strArr[0].endsWith("62M") && strArr[1] != null) {
					infMap.put("endamtm", strArr[1]);
				}	
				if (strArr[0].endsWith("64") && strArr[1] != null) {
					infMap.put("valamt", strArr[1]);
				}
			}


		}

		
		return infMap;
	}
	/**
	 * File variant of getSwfMsgInfoViaMsg; a file missing from both sources gives an empty map.
	 */
	public static Map<String, String> getSwfMsgInfo(String pth) {
		String msg = getSwfMsg(pth);
		return getSwfMsgInfoViaMsg(msg);
	}
	/**
	 * 获取每个swift电文中的内容块中的所有Tag，不做解析；
	 * 
	 * @param msg
	 *            swift电文字符串
	 * @return 解析出来的tag列表，每一个String[]的第一个值表示tag的名称，第二个值表示tag的值
	 */
	public static List<String[]> getAllTagsViaStr(String msg){
		
		if (msg == null || msg.length() <= 0) {
			return null;
		}

		Map<Integer, String> head = anlyMsgHead(msg);
		// Prefers the second block 4 when there are two, as in an acknowledgement wrapping the
		// original; empty input or no block 4 gives null, which callers below treat as no tags.
		String head4 = head.containsKey(-4) ? head.get(-4) : head.get(4);
		
		if (head4 != null) {
			List<String[]> alst = msgTxtAnly(head4);
		
			return alst;
		}
		
		return null;
	}
	/**
	 * 获取每个swift电文中的内容块中的所有Tag，不做解析；
	 * 
	 * @param pth
	 *            swift电文路径
	 * @return 解析出来的tag列表，每一个String[]的第一个值表示tag的名称，第二个值表示tag的值
	 */
	public static List<String[]> getAllTags(String pth) {
		String msg = getSwfMsg(pth);
		return getAllTagsViaStr(msg);
	}

	/**
	 * 简单的swift解析，如果不存在定义好的，则使用该方法 以\r\n:为分隔符，来拆分电文。
	 * 
	 * @param pth
	 *            swift电文路径
	 * @return 解析出来的tag列表，每一个String[]的第一个值表示tag的名称，第二个值表示tag的值
	 */
	public static List<String[]> simpleSplit(String pth) {
		List<String[]> rs = getAllTags(pth);
		
		// Turns the null from getAllTags into an empty list.
		if (rs != null) {
			return rs;
		}

		return new ArrayList<String[]>();
	}

	/**
	 * 获取需要处理的swift电文
	 * 
	 * @param msgStr
	 * @param tagNames
	 *            需要获取的tag名称，按tag名称结尾匹配
	 * @param needSeq
	 *            是否按电文定义进行拆分，false则只做简单拆分
	 * @return 满足条件的tag列表，为空表示没有满足条件的数据
	 */
	public static List<String[]> getTagsViaStr(String msgStr, List<String> tagNames, boolean needSeq){
		List<String[]> datas = new ArrayList<String[]>();
		if (tagNames == null) {
			return datas;
		}
		List<String[]> rs = null;
		
		if (needSeq) {
			rs = splitViaStr(msgStr);
		} else {
			rs = getAllTagsViaStr(msgStr);
		}
		
		if (rs == null) {
			return datas;
		}

		// Results are grouped in the order of tagNames, and a pair whose name ends with two
		// requested names appears twice. With needSeq the names carry loop prefixes such as
		// 'B,2,21', which suffix matching still finds.
		for (String tagName : tagNames) {
			for (String[] nv : rs) {
				if (nv[0].endsWith(tagName))
					datas.add(nv);
			}
		}

		return datas;
	}

	public static List<String[]> getTags(String msgPth, List<String> tagNames, boolean needSeq){
	
		String msg = getSwfMsg(msgPth);
		
		return getTagsViaStr(msg,tagNames,needSeq);
		
	}
	/**
	 * 获取排除某些tag的swift电文
	 * 
	 * @param msg
	 *            swift字符串
	 * @param removedTags
	 *            需要排除的tag,服务于简单报文拆分策略, 格式为['20','23','52C',...]
	 * @return 返回一段字符串，该字符串为各个tag的name:value为一行进行分隔
	 */
	public static String getTextRemViaStr(String msg, List<String> removedTags) {
	

		List<String[]> rs = MessageReader.getAllTagsViaStr(msg);
		if (rs == null) {
			return null;
		}
		StringBuilder buf = new StringBuilder();
		// Removal uses exact name equality, unlike the suffix matching of getTagsViaStr;
		// msgTxtAnly returns a new ArrayList, so removing from it changes nothing else.
		if (removedTags != null) {
			for (String rt : removedTags) {
				Iterator<String[]> it = rs.listIterator();
				while (it.hasNext()) {
					String[] nv = it.next();
					if (nv[0].equals(rt)) {
						it.remove();
					}
				}
			}
		}
		// Rebuilds block-4 style text with one ':tag:value' per field, each followed by CRLF;
		// multi-line values keep their inner line breaks.
		for (String[] nv : rs) {
			buf.append(":");
			buf.append(nv[0]);
			buf.append(":");
			buf.append(nv[1]);
			buf.append("\r\n");
		}

		return buf.toString();
	}

	/**
	 * File variant of getTextRemViaStr.
	 */
	public static String getTextRem(String pth, List<String> removedTags) {
		String msg = getSwfMsg(pth);
		return getTextRemViaStr(msg, removedTags);
	} 

	/**
	 * Writes the label padded to 40 columns and the value on one line, and nothing when bscInf
	 * lacks the key.
	 */
	private static void writeHead(SwtBufferedWriter bw, Map<String, String> bscInf, String head, String key) throws IOException {
		if (bscInf.containsKey(key)) {
			bw.write(String.format("%-40s", head));
			bw.write(bscInf.get(key));
			bw.newLine();
		}
	}

	/**
	 * 把电文进行逗格式化处理
	 * @param msg 电文字符串
	 * @param tagLst 数据库中查询的原始的电文定义
	 * @return 返回格式化处理过的
	 */
	public static String expansionViaMsg(String msg, List<Map<String,String>> tagLst){
		if(tagLst == null || tagLst.size()==0){
			return null;
		}
		// Header facts come from getSwfMsgInfoViaMsg; field values come from splitViaStr with the
		// supplied definition.
		Map<String,String> bscInf = getSwfMsgInfoViaMsg(msg);
		
		StringWriter sw = new StringWriter();
		SwtBufferedWriter bw = new SwtBufferedWriter(sw);
		try {
			String msgTyp = bscInf.get("mty");
			String direct = bscInf.get("direct");
			// Without a type nothing is written and null is returned; acknowledgements return a
			// fixed label instead of a layout.
			if (msgTyp != null) {
				bw.write(String.format("%-10s", ""));
				if ("ACK".equals(msgTyp)) {
					return "ACK Message";
				} else if ("NCK".equals(msgTyp)) {
					return "NCK Message";

				} else {
					if (direct != null) {
						if ("I".equals(direct)) {
							bw.write("Input Message : ");
						} else if ("O".equals(direct)) {
							bw.write("Output Message : ");
						}
						bw.write(msgTyp + " ");
						// The title text comes from the first definition row.
						String msgDsp = tagLst.get(0).get("msgdsp");
						if (msgDsp != null) {
							bw.write(msgDsp);
						}
						bw.newLine();
					}

					bw.write("------------------------Message Header:---------------------------");
					bw.newLine();

					writeHead(bw, bscInf, "Sender:", "sndbic");
					writeHead(bw, bscInf, "Receiver:", "rcvbic");
					// Only the first character of the priority is checked; S, N and U get a label
					// and any other letter is printed without one.
					String prt = bscInf.get("prt");
					if (prt != null) {
						bw.write(String.format("%-40s", "Message Priority:"));
						char p = prt.charAt(0);
						switch (p) {
						case 'S':
							bw.write(prt + "(" + "SYSTEM" + ")");
							break;
						case 'N':
							bw.write(prt + "(" + "NORMAL" + ")");
							break;
						case 'U':
							bw.write(prt + "(" + "URGENT" + ")");
							break;
						default:

						}
						bw.newLine();
					}
					writeHead(bw, bscInf, "Output Reference:", "mor");
					writeHead(bw, bscInf, "Input Reference:", "mir");
					writeHead(bw, bscInf, "MUR:", "sndnum");

					bw.write("------------------------Message Content:--------------------------");
					bw.newLine();

					// 根据swift电文解析tag/数据
					List<String[]> lst = splitViaStr(msg,tagLst);

					String tagNam = null;
					String des = null;

					Gson gs = new Gson();
					Map<String, String> lstTag = null;

					// 按域输出
					for (String[] strArr : lst) {

						String midNam = null;
						Map<String, String> tempTag = null;
						// A key with commas came from a loop: removing the ',<count>' parts
						// restores midnam, so 'B,2,21' gives midnam 'B' and tag '21'. Plain keys
						// are looked up among rows without midnam. The matching row supplies the
						// field description.
						int idx = strArr[0].lastIndexOf(",");
						if (idx > -1) {
							midNam = strArr[0].substring(0, idx).replaceAll(",\\d+", "");
							tagNam = strArr[0].substring(idx + 1);
							for (Map<String, String> tag : tagLst) {
								if (midNam.equals(tag.get("midnam")) && tagNam.equals(tag.get("tag"))) {
									des = tag.get("fldnam");
									tempTag = tag;
									break;
								}
							}
						} else {
							tagNam = strArr[0];
							for (Map<String, String> tag : tagLst) {
								if (tag.get("midnam") == null && tagNam.equals(tag.get("tag"))) {
									des = tag.get("fldnam");
									tempTag = tag;
									break;
								}
							}
						}
						// Consecutive entries for the same tag in the same sequence count as
						// continuations: the tag heading and column captions are printed only for
						// the first, so later entries appear as further rows of one table.
						boolean sameToLstTag = false;
						if (lstTag != null) {
							String lstTagNam = lstTag.get("tag");
							String lstMidNam = lstTag.get("midnam");
							if (lstTagNam.equals(tagNam)) {
								if (lstMidNam != null) {
									if (lstMidNam.equals(midNam)) {
										sameToLstTag = true;
									}
								} else {
									sameToLstTag = true;
								}
							}
						}
						lstTag = tempTag;
						if (!sameToLstTag) {
							bw.write(String.format("%-5s", tagNam + ":"));
							bw.write(des);
							bw.newLine();
						}

						// Only a three-element callback result is used here (pattern, adjust map
						// as JSON, description pattern); anything else leaves the value unsplit.
						String[] ptnsArr = getTagPatternViaCb(tagNam);

						
						String pattern = null;
						Map<String, String> adj = null;
						String ptnDes = null;
						if (ptnsArr != null && ptnsArr.length == 3) {
							pattern = ptnsArr[0];

							if (ptnsArr[1] != null) {
								adj = gs.fromJson(ptnsArr[1], Map.class);
							}
							ptnDes = ptnsArr[2];
						}

						// The value is broken into numbered format parts; when none can be matched
						// the raw value is printed.
						Map<Integer, String> h = splitTag(strArr[1], pattern, adj);
						StringBuilder vsb = new StringBuilder();

						if (h.size() > 0) {
							
							// combineTag lays the parts out in captioned columns; if the
							// description pattern is missing or malformed the parts are printed
							// separated by three spaces.
							String[] cmbArr = combineTag(h, ptnDes);
							
							if (cmbArr == null || cmbArr.length != 2) {
								for (Map.Entry<Integer, String> en : h.entrySet()) {

									vsb.append(en.getValue() + "   ");
								}
							} else {
								if (!sameToLstTag) {
									if (cmbArr[0].trim().length() != 0) {
										vsb.append(cmbArr[0]);
										vsb.append("\r\n");
									}
								}
								// A leading or trailing CRLF of the value rows is removed so the
								// block neither starts nor ends with a blank line.
								vsb.append(cmbArr[1].replaceAll("(\\r\\n$)|(^\\r\\n)", ""));
							}

						} else {
							vsb.append(strArr[1]);
						}
						

						// Every line of the value, whatever its line-break style, is indented by
						// five spaces under the tag heading.
						bw.write(String.format("%-5s", "") + vsb.toString()
								.replaceAll("(\\r\\n)|(\\n\\r)|(\\r)|(\\n)", "\r\n" + String.format("%-5s", "")));
						bw.newLine();

					}
					// When block 5 is the last block its value still ends with the brace kept by
					// anlyMsgHead, so only the '{5:' opener is written here.
					if (bscInf.containsKey("trl")) {
						bw.write("------------------------Message Trailer:--------------------------");
						bw.newLine();
						bw.write("{5:");
						bw.write(bscInf.get("trl"));
					}
					bw.newLine();
					bw.flush();
					bw.close();
					sw.flush();
					sw.close();
					return sw.getBuffer().toString();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(bw);
			IOUtils.closeQuietly(sw);
		}
		return null;
	}
	
	public static String expansionViaFile(String pth,List<Map<String,String>> tagLst){
		String msg = getSwfMsg(pth);
		
		return expansionViaMsg(msg,tagLst);
		
	}
	/**
	 * SWIFT基本电文格式的转码，目前主要支持四角转码。
	 * 
	 * @param code
	 *            如果是基本的swift电文转换，code参数传基本电文的swift
	 * @return
	 */
	public static String transCode(String code) {
		if(code == null){
			return null;
		}
		// Finds four-digit groups at the start of the text or after ':', '/' or whitespace that
		// are followed by one whitespace character; each whole match, trailing character included,
		// is replaced by TelexCodeUtils.encode of it, and the text between matches is copied
		// unchanged.
		Matcher m = Pattern.compile("(?<=^|[:/\\s])\\d{4}\\s").matcher(code);
		StringBuilder sb = new StringBuilder();
		int offset = 0;
		while(m.find()){
			sb.append(code.substring(offset, m.start()));
			sb.append(TelexCodeUtils.encode(m.group()));
			offset = m.end();
		}
		sb.append(code.substring(offset));
		
		return sb.toString();
	}

	/**
	 * 对SWIFT基本电文格式进行转码
	 * 
	 * @param msg
	 * @return
	 */
	public static String transMsg(String msg) {
		if(msg == null){
			return null;
		}
		Map<Integer, String> heads = anlyMsgHead(msg);
		String hd4 = heads.containsKey(-4) ? heads.get(-4) : heads.get(4);
		// Acknowledgements and messages without block 4 are not transcoded and give null.
		if (hd4 != null && !hd4.contains("{451:")) {
			StringBuilder hsb = new StringBuilder(msg);

			// The block is located by '{4:' followed by CR, else LF; the transcoded text replaces
			// exactly the original block length starting right after '{4:'.
			int hd4Pos = hsb.indexOf("{4:\r");
			if(hd4Pos < 0){
				hd4Pos = hsb.indexOf("{4:\n");
			}
			int hdl = hd4.length();

			String tm = transCode(hd4);

			hsb.replace(hd4Pos + 3, hd4Pos + hdl + 3, tm);

			return hsb.toString();
		} else {
			return null;
		}
	}
	/**
	 * 根据tag的模式，生成该tag的正则表达式,生成规则：\r\n需要单独剥离出来。
	 * 如果正则表达式中存在[]这样的可选分组，则需要将整个表达式，用一个()括起来。
	 * 
	 * @param pattern
	 *            tag模式
	 * @param spt
	 *            需要拼接或对应的正则。
	 * @return
	 */
	public static String generTagReg(String pattern, Map<String, String> spt) {

		// Optional parts of the format notation become optional regex groups: '[/34x]' turns into
		// '(/34x)?' before the token inside is expanded.
		pattern = pattern.replaceAll("\\[", "(").replaceAll("\\]", ")?");

		// A format token is a length, optionally written 'lines*length', an optional '!' for fixed
		// length and a type letter, e.g. '3!a', '15d' or '4*35x'.
		String nail = "\\d+(\\*\\d+)?!?[nacxd]";
		Matcher m = Pattern.compile(nail).matcher(pattern);

		int offset = 0;
		StringBuilder buf = new StringBuilder(pattern);
		int pos = 0;
		while (m.find()) {

			StringBuilder oneR = new StringBuilder();
			String grp = m.group();
			int grplen = grp.length();

			pos++;

			String adjReg = null;
			// Numeric keys of spt override tokens by their 1-based position in the pattern: key
			// '2' replaces the second token with its own regex.
			if (spt != null) {
				adjReg = spt.get(String.valueOf(pos));
			}

			if (adjReg != null) {
				oneR.append("(" + adjReg + ")");
			} else {

				// For '4*35x' this yields type 'x', 4 lines, length 35, not fixed; for '3!a' type
				// 'a', 1 line, length 3, fixed.
				char c = grp.charAt(grplen - 1);
				boolean isFixed = grp.charAt(grplen - 2) == '!';

				int sidx, lines = 1, len = 0;
				sidx = grp.indexOf('*');

				if (sidx == -1) {
					if (isFixed) {
						len = Integer.parseInt(grp.substring(0, grplen - 2));
					} else {
						len = Integer.parseInt(grp.substring(0, grplen - 1));
					}
				} else {
					lines = Integer.parseInt(grp.substring(0, sidx));

					if (isFixed) {
						len = Integer.parseInt(grp.substring(sidx + 1, grplen - 2));
					} else {
						len = Integer.parseInt(grp.substring(sidx + 1, grplen - 1));
					}
				}

				// Type letters map to classes: a letters, n digits, c word characters, x the
				// listed character set including space, d an amount with up to len integer digits,
				// a decimal comma and any number of decimals.
				switch (c) {
				case 'a':
					oneR.append("[A-Za-z]");
					break;
				case 'n':
					oneR.append("\\d");
					break;
				case 'c':
					oneR.append("\\w");
					break;
				case 'x':
					oneR.append("[\\w/\\-\\?:\\(\\)\\.,'+\\{\\} ]");
					break;
				case 'd':
					oneR.append("\\d{1,"+len+"},\\d*");
					break;

				default:
					break;
				}

				// Fixed tokens repeat exactly len times and variable ones 1 to len times; the d
				// type already carries its length, so a variable d gets no quantifier.
				if (isFixed) {
					oneR.append("{");
					oneR.append(len);
					oneR.append("}");
				} else {
					if(c != 'd'){
						oneR.append("{");
						oneR.append("1,"+len);
						oneR.append("}");
					}
					
				}
				// Multi-line tokens allow up to lines-1 further lines, each preceded by one or two
				// CR/LF: '4*35x' gives the x class with {1,35} followed by that repeated 0 to 3
				// times after a line break.
				if (lines > 1) {
					// 复制上一个notion
					String reg1 = oneR.toString();

					oneR.append("([\\r\\n]{1,2}" + reg1 + "){0," + (lines - 1) + "}");

				}

				oneR.insert(0, "(");
				oneR.append(")");
			}
			// offset is how much longer the buffer has grown than the pattern the matcher runs on,
			// so later match positions land in the right place in the buffer.
			buf.replace(m.start() + offset, m.end() + offset, oneR.toString());
			offset = offset + oneR.length() - grplen;

		}
		
		
		//收缩括号
		for (int i = 0; i < buf.length();) {
			// Where a group opens with '((' the outer pair is removed, so '[3!a]', expanded to
			// '(([A-Za-z]{3}))?', ends as '([A-Za-z]{3})?'; splitTag numbers parts by these
			// top-level groups.
			if (buf.charAt(i) == '(') {
				if (buf.charAt(i + 1) == '(') {
					// 双括号,计算出配对的有括号，和最靠近的双括号进行合并
					int n = -1;
					for (int j = i + 1; j < buf.length(); j++) {
						if (buf.charAt(j) == ')') {
							n++;
						} else if (buf.charAt(j) == '(') {
							n--;
						}
						if (n == 0) {
							if (buf.charAt(j) == ')') {
								buf.delete(i, i + 1);
								buf.delete(j - 1, j);

							}
							i = j + 1;
							break;
						}
					}
				} else {
					i++;
				}
			} else {
				i++;
			}
		}
		
		
		String reg = buf.toString();		
				
		// Upper-case keys of spt are placeholders written in the pattern; each occurrence is
		// replaced by the mapped regex text, the key itself being used as the search regex.
		if (spt != null) {

			for (Map.Entry<String, String> en : spt.entrySet()) {
				String key = en.getKey();
				if (key.matches("[A-Z]{1,}")) {

					reg = reg.replaceAll(key, Matcher.quoteReplacement(en.getValue()));

				}
			}
			return reg;
		}

		return reg;

	}
	
	/**
	 *生成验证的正则,用于对输入的域内容进行验证，如果不能通过验证则表示不允许。验证规则是
	 *匹配任何域中的\r\n
	 *（1）需要，则使用{m,n}进行，从相应的正则表达式进行匹配
	 *（2）不需要，则使用一个数(\r\n)阿拉伯数字
	 * @param tagNam tag名称
	 * @return 生成唯一一个正则
	 */
	public static String generValidateTagReg(String tagNam) {
		String[] tagPtns = getTagPatternViaCb(tagNam);
		if(tagPtns==null){
			return null;
		}
		Gson gson = new Gson();

		// tagPtns[1] is the adjust map as JSON; when it is null Gson returns null and no overrides
		// are applied.
		Map<String, String> adjMap = gson.fromJson(tagPtns[1], Map.class);

		String reg = generTagReg(tagPtns[0], adjMap);

		// Line breaks written literally in the pattern become '[\r\n]{1,2}' so that CRLF, LF or CR
		// all validate; 11 is the length of that replacement text and keeps offset in step.
		String rnreg = "\\r\\n|\\n\\r|\\r|\\n";

		StringBuilder rsb = new StringBuilder(reg);
		Matcher m = Pattern.compile(rnreg).matcher(reg);
		int offset = 0;

		while (m.find()) {
			int pos = 0;
			int ed = m.end();
			int bst = m.start();

			// A break right after an optional group is moved inside that group, so it is required
			// only when the optional line is present: '(/x{1,34})?' plus a break becomes
			// '(/x{1,34}[\r\n]{1,2})?'.
			if (bst > 1 && reg.charAt(bst - 1) == '?' && reg.charAt(bst - 2) == ')') {
				rsb.delete(m.start() + offset, m.end() + offset);
				rsb.insert(bst - 2 + offset, "[\\r\\n]{1,2}");

				offset = offset - m.group().length() + 11;
			} else {
				// A break right before a group that proves optional is moved just inside that
				// group's opening parenthesis for the same reason; a break before a mandatory
				// group or anything else is replaced where it stands.
				if (reg.charAt(ed) == '(') {
					int com1 = -1;
					for (int i = ed + 1; i < reg.length(); i++) {
						if (reg.charAt(i) == '(') {
							com1--;
						} else if (reg.charAt(i) == ')') {
							com1++;
						}
						if (com1 == 0) {
							pos = i;
							break;
						}
					}
					if (reg.length() > pos + 1 && reg.charAt(pos + 1) == '?') {
						rsb.insert(m.end() + 1 + offset, "[\\r\\n]{1,2}");
						rsb.delete(m.start() + offset, m.end() + offset);
						offset = offset - m.group().length() + 11;
					} else {
						rsb.replace(m.start() + offset, m.end() + offset, "[\\r\\n]{1,2}");
						offset = offset - m.group().length() + 11;
					}
				} else {
					rsb.replace(m.start() + offset, m.end() + offset, "[\\r\\n]{1,2}");
					offset = offset - m.group().length() + 11;
				}
			}
		}

		return rsb.toString();
	}
	/**
	 * 根据tag名称验证地区表中的tag值是否符合规则
	 * 
	 * @param tagNam
	 *            tag名称
	 * @param tagVal
	 *            tag内容
	 * @return 返回true表示符合规则，false表示不符合规则。
	 */
	public static boolean validateTag(String tagNam, String tagVal) {

		// Unknown tags and null values fail; otherwise the whole value, line breaks included, must
		// match.
		String reg = generValidateTagReg(tagNam);
		if (reg == null) {
			return false;
		}
		if (tagVal == null) {
			return false;
		}

		return tagVal.matches(reg);
	}

	/**
	 * 把范面表中的tag值进行拆分。
	 * 
	 * @param tagVal
	 *            tag值
	 * @param pattern
	 *            根据pattern按顺序进行拆分
	 * @param adjMap
	 *            定义生成正则表达式
	 * @return 按分组序号存放的拆分结果
	 */
	public static Map<Integer, String> splitTag(String tagVal, String pattern, Map<String, String> adjMap) {

		Map<Integer, String> dataSet = new LinkedHashMap<Integer, String>();
		
		if (tagVal == null || pattern == null) {
			return dataSet;
		}
		
		
		
		
		// The tag regex is consumed group by group rather than as a whole, so each top-level group
		// yields one numbered part.
		String reg = generTagReg(pattern, adjMap);
		if(reg == null){
			return dataSet;
		}
		
		int regLen = reg.length();
		int pos = 0;
		int seq =0;
		
		for(int i =0;i<regLen;i++){
			
			// seq counts every top-level group, optional groups that are skipped included, so part
			// numbers keep their place in the format even when earlier optional parts are absent;
			// nested groups are not counted because a handled group is jumped over with i = j.
			if(reg.charAt(i) == '('){
				int rtCom = -1;
				seq++;
				for(int j=i+1;j<regLen;j++){
					if(reg.charAt(j) == '('){
						rtCom--;
					}else if(reg.charAt(j) == ')'){
						rtCom++;
					}
					if(rtCom==0){
						String subreg = reg.substring((i+1),j);
						// A group followed by '?' is optional; if it cannot be matched at the
						// current position the scan moves past it.
						boolean isOpt = reg.length()>j+1 && reg.charAt(j+1) == '?'?true:false;
						Matcher m = Pattern.compile(subreg).matcher(tagVal);
						
						
						// find(pos) searches from the current position, but the match is taken
						// only when it starts there, or when the format has a literal line break
						// before this group and the gap is exactly one line break, which then
						// stays at the front of the part. A mandatory group that fails ends the
						// split with the parts found so far.
						if(m.find(pos)){
							
							String sp = tagVal.substring(pos, m.start());
							
							if(m.start() == pos||(i>=1&&reg.substring(i-1,i).matches("\\r|\\n")&&sp.matches("\\r\\n|\\n\\r|\\r|\\n"))){
								
								pos = m.end();
								String val = sp+m.group();
								
								// Amount parts are reformatted: an empty decimal part becomes
								// '00', the comma becomes a dot, thousands are grouped and the
								// result is wrapped in '#'. '1234567,89' gives '#1,234,567.89#'
								// and '1000,' gives '#1,000.00#'.
								if(val.matches("\\d+,\\d*")){
									if (val.endsWith(",")) {
										val += "00";
									}
									
									val = val.replace(",", ".");
									int staPos = val.indexOf(".");
									StringBuilder valBuf = new StringBuilder(val);
									
									int c = 0;
									// Walks left from the digit before the decimal point and
									// inserts a comma each time three digits have been passed.
									for(int p=staPos-1;p>=0;p--){
										if(c==3){
											valBuf.insert(p + 1, ',');
											c = 0;
										}
										c++;
									}
									val = "#"+valBuf.toString()+"#";
								}
								
								// 去掉以//开头的前缀
								if(subreg.startsWith("//")){
									// Parts whose pattern begins with '//' lose that literal
									// prefix.
									val = val.replaceAll("^//", "");
								}
								
								dataSet.put(seq, val);
								i = j;
								break;
							}else{
								if(isOpt){
									i = j;
									break;
								}else{
									return dataSet;
								}
							}
						}else{
							if(isOpt){
								i = j;
								break;
							}else{
								return dataSet;
							}
						}
						
						
						
						
					}	
					
				}//end for j				
			}//end if (
		
		}//end for i

		return dataSet;
	}

	/**
	 * Loads pattern and adjust map through getTagPatternViaCb; only a three-element array is
	 * accepted, otherwise the pattern stays null and the result is an empty map.
	 */
	public static Map<Integer, String> splitTag(String tagNam, String tagVal) {
		String[] ptnsArr = getTagPatternViaCb(tagNam);
		String pattern = null;
		Map<String, String> adj = null;
		
		if (ptnsArr != null && ptnsArr.length == 3) {
			pattern = ptnsArr[0];
			if (ptnsArr[1] != null) {
				adj = new Gson().fromJson(ptnsArr[1], Map.class);
			}
		}
		return splitTag(tagVal, pattern, adj);
	}

	/**
	 * 计算tag占用域位置的宽度
	 * @param tagNam tag的名称，如32A
	 * @return
	 */
	public static int caculateTagWidthByTagNam(String tagNam) {
		// Returns 0 when no format is known for the tag.
		String[] tagPtns =  getTagPatternViaCb(tagNam);
		if(tagPtns==null){
			return 0;
		}
		return caculateTagWidth(tagPtns[0]);
	}
	/**
	 * 计算tag的定义所占用的宽度
	 * 使用察其\r\n最长的行。
	 * @param pattern	tag的定义
	 * @return
	 */
	public static int caculateTagWidth(String pattern) {
		if(pattern == null){
			return 0;
		}
		String nail = "\\d+(\\*\\d+)?!?[nacxd]";
		int lstLen = 0; 
		int len = 0,lstIdx = 0;
		
		//先删除掉门号可选的东西
		pattern = pattern.replaceAll("\\[|\\]", "");

		
		// Width is the longest line: literal characters and each token's length add to the current
		// line, and a literal line break between tokens closes it. '3!a15d' gives 18; '/34x', a
		// break and '4*35x' gives 35.
		Matcher m = Pattern.compile(nail).matcher(pattern);

		while (m.find()) {
			int subLen = m.start() - lstIdx;
			if (subLen != 0) {
				String subVal = pattern.substring(lstIdx, m.start());
				if (subVal.matches("\\r\\n|\\n\\r|\\r|\\n")) {
					if (lstLen < len) {
						lstLen = len;
					}
					len = 0;
					lstIdx += subLen;
				} else {
					lstIdx += subLen;
					len += subLen;
				}
			}

			String subp = m.group();
			lstIdx += subp.length();

			// Picks the per-line length of a token, skipping a line count: in '4*35x' the number
			// directly before the optional '!' and the type letter is 35.
			Matcher subm = Pattern.compile("\\d+(?=[!]?[nacxd])").matcher(subp);

			if (subm.find()) {
				int sublen = Integer.parseInt(subm.group());
				len += sublen;
			}

		}

		// The final line has no break after it and is compared here.
		return lstLen > len ? lstLen : len;

	}
	
	/**
	 * tag描述文件定义的规则：每个tag中以;分割，每个定义的描述规则如下：
	 * 每个描述中，tag的值为\TagValue的格式进行拼接，即\num点开始，由数字组成，则表示 一个完整的tag值，如果以^分割，则表示分几行展示。
	 * 定义的规则为：\5^6:12:交易币种^8:22:交易金额
	 * 表示从结果中取第5个字段的末尾及第6个字段首部，在描述的第12个字符前面展示交易币种；从结果中取第8个字段的首部，在描述的22个字符前面展示交易金额。
	 * 
	 * @param map tag的结果集
	 * @param pattern	描述规则
	 * @return
	 */

	public static  String[] combineTag(Map<Integer,String> map,String pattern){
		if(map == null || map.size() == 0){
			return null;
		}
		// The description pattern is a ';'-separated list of 'refs:width:caption', refs being part
		// numbers joined by '^'; anything else, or no parts at all, gives null.
		if(pattern==null||!pattern.matches("(\\d+(\\^\\d+)*:\\d+:.+(;|$))+")){
			return null;
		}
		
		String[] pArr = pattern.split(";");
		StringBuilder desBuf = new StringBuilder();
		
		List<List<String>> valLst = new ArrayList<List<String>>();
		List<String> oneLst = new ArrayList<String>();
		
		for(int i=0;i<pArr.length;i++){
			String oneDes = pArr[i];
			// desArr[0] holds the refs, desArr[1] the column width and desArr[2] the caption.
			String[] desArr = oneDes.split(":");
			
			Matcher m = Pattern.compile("\\d+").matcher(desArr[0]);
			StringBuilder oneBuf = new StringBuilder(desArr[0]);
			int offset = 0;
			// Each part number is replaced by that part's text (a missing part by an empty
			// string); '^' is removed afterwards, which concatenates the parts: '5^6' with parts 5
			// 'USD' and 6 '#100.00#' gives 'USD#100.00#'.
			while(m.find()){
				String pos = m.group();
				int posInt = Integer.parseInt(pos);
				String subVal = map.get(posInt);
				subVal = subVal == null?"":subVal;
				oneBuf.replace(m.start()+offset, m.end()+offset,subVal);
				offset = offset + subVal.length() - pos.length();
			}
			
			// Captions and values are left-aligned in columns of the given width, so each value
			// sits under its caption. With parts {1:'USD', 2:'#1,000.00#'} and
			// '1:6:Cur;2:12:Amount' the caption line is 'Cur   Amount      ' and the value row
			// 'USD   #1,000.00#  '.
			desBuf.append( String.format("%-"+desArr[1]+"s", desArr[2]));
			String oneStr = oneBuf.toString().replaceAll("\\^", "");
			
			// A '~' splits the value into rows: the first piece goes to the first row, piece j to
			// row j+1. Rows that do not yet reach this column are padded with blanks as wide as
			// the earlier first-row cells, so the piece lands under its caption.
			if(oneStr.contains("~")){
				String[] oneArr = oneStr.split("~");
				List<String> newLine;
				oneLst.add(String.format("%-"+desArr[1]+"s", oneArr[0])); 
				for(int j=1;j<oneArr.length;j++){
					//去除第一个\r\n,不然会有空行
					if(oneArr[j].startsWith("\r\n")){
						oneArr[j] = oneArr[j].substring(2);
					}
					boolean isExist = valLst.size()>j-1;
		
					if(isExist){
						newLine = valLst.get(j-1);
					}else{
						newLine = new ArrayList<String>();
						valLst.add(newLine);
					}
					int pos,fillCnt;
					fillCnt = oneLst.size()-1;
					
					if(newLine.size()<fillCnt+1){
						for(int p = newLine.size();p<fillCnt;p = newLine.size()){
							pos = p;
							if(pos>-1){
								newLine.add(String.format("%-"+oneLst.get(pos).length()+"s", ""));
							}
						}
						newLine.add(String.format("%-"+desArr[1]+"s", oneArr[j]));
					}else{
						newLine.set(fillCnt, String.format("%-"+desArr[1]+"s", oneArr[j]));
					}
				}
			}else{
				oneLst.add(String.format("%-"+desArr[1]+"s", oneStr));
			}

		}
		
		//把描述上的下一行加入
		
		
		StringBuilder valBuf = new StringBuilder();
		
		// The first row is put in front of the continuation rows, and every row ends with CRLF.
		valLst.add(0,oneLst);
		
		for(List<String> lst:valLst){

			for(String str:lst){
				valBuf.append(str);
			}
			valBuf.append("\r\n");
		}
		
		String[] rs = new String[2];
		rs[0] = desBuf.toString();				
		rs[1] = valBuf.toString();
		
		return rs;
	}
	
	/**
	 * Builds an acknowledgement for a stored message: its block 1, a block 4 holding '{451:NACK}'
	 * plus '{405:ZZZ}' when NACK is 1, then the complete original message. Null when the file
	 * cannot be read or has no block 1. This wrapping is why anlyMsgHead stores the original's
	 * blocks under negative keys.
	 */
	public static IStream makeNACKMsg(String path,int NACK){
		String msg =  getSwfMsg(path);
		if(msg == null){
			return null;
		}
		Map<Integer,String> heads = anlyMsgHead(msg);
		if(!heads.containsKey(1)){
			return null;
		}
		StringBuilder buf = new StringBuilder();
		buf.append("{1:");
		buf.append(heads.get(1));
		buf.append("}");
		buf.append(String.format("{4:{451:%d}",NACK));
		if(NACK==1){
			buf.append("{405:ZZZ}");	
		}
		
		buf.append("}");
		buf.append(msg);
		
		StreamImpl st = new StreamImpl();
		
		 try {
			IOUtils.write(buf, st.getOutputStream());
			return st;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	/**
	 * Generates the regex for a type, prints the counts of '(' and ')' and returns whether they
	 * are equal.
	 */
	private static boolean verfyMTPtn(String msgTyp){
		List<Map<String,String>> lst =  MessageReader.getTagsInfo(msgTyp);
		String reg = generReg(lst);
		int rcm=0,lcm=0;
		for(int i=0;i<reg.length();i++){
			if(reg.charAt(i)=='('){
				rcm++;
			}else if(reg.charAt(i)==')'){
				lcm++;
			}
		}
		System.out.println("左括号数："+lcm);
		System.out.println("右括号数："+rcm);
		if(lcm==rcm){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Reads a JSON request from path, picks the builder by PCODE ('001202' MT202, '001210' MT210,
	 * anything else the n99/29n builder), writes the text to is and returns the PCODE; null when
	 * reading, building or writing fails.
	 */
	public static String gener202MessageAndSave(String path, String smhInr, IStream is) {
		String srcmsg = MessageReader.getSwfMsg(path);
		if (srcmsg == null) {
			return null;
		}
		
		Map msgMap = new Gson().fromJson(srcmsg, Map.class);
		
		String seqnum = (String) msgMap.get("PCODE");
		logger.debug("资金清算传送pcode" + seqnum);
		String msg = null;
		
		if ("001202".equals(seqnum)) {
			logger.debug("组装资金清算发起202报文");
			msg = gener202Message(msgMap, smhInr);
		} else if ("001210".equals(seqnum)){
			logger.debug("组装资金清算发起MT210报文");
			msg = gener210Message(msgMap, smhInr);
		}else{
			logger.debug("组装资金清算发起MTn99 or MT29N报文");
			msg = generN99or29NMessage(msgMap, smhInr);
		}
		if (msg == null) {
			return null;
		}
		try {
			IOUtils.write(msg, is.getOutputStream());

			return seqnum;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}
	
	/**
	 * Assembles an MT210: block 1 from SNDBIC, block 2 for the receiver in SWT_RECE_BANK_NO with
	 * priority N, block 3 field 108 from smhInr, then 20, optional 25 and 30, 21, 32B and optional
	 * 52a and 56a. SEQNO is required, and setCurIC must have been called for the currency lookup;
	 * errors give null.
	 */
	public static String gener210Message(Map msgMap, String smhInr) {
		StringWriter sw = null;
		SwtBufferedWriter bw = null;
		
		try {
			sw = new StringWriter();
			bw = new SwtBufferedWriter(sw);
			// Ten zeros follow the 12-character sender address as the session and sequence part of
			// block 1.
			bw.write("{1:F01");
			bw.write(MessageReader.getSendBankLogicalTerminalAddress((String) msgMap.get("SNDBIC")) + "0000000000");
			bw.write("}");
			bw.write("{2:I210");

			bw.write(String.format("%s",MessageReader.getLogicalTerminalAddress((String) msgMap.get("SWT_RECE_BANK_NO"))));
			bw.write("N");
			bw.write("}");
			
			// The block-3 reference is a fixed prefix followed by smhInr.
			String sndnum = "ZJQS" + smhInr;
			bw.write(String.format("{3:{108:%s}}", sndnum));
			
			bw.write("{4:");
			bw.newLine();
			bw.write(":20:");
			String ref20 = (String) msgMap.get("SEQNO");
			if (ref20 == null) {
				return null;
			}
			bw.write(ref20);
			bw.newLine();
			
			if (isInJsonMap(msgMap,"PAYEE_ACCNO")) {
				bw.write(":25:");
				String account = (String) msgMap.get("PAYEE_ACCNO");
				if (account == null) {
					return null;
				}
				bw.write(account);
				bw.newLine();
			}
			//Date日期取后6位
			if(isInJsonMap(msgMap, "INIDATE")){
				bw.write(":30:");
				// Drops the first two characters of INIDATE, so an eight-digit year-first date
				// becomes six digits.
				String vludat = ((String) msgMap.get("INIDATE")).substring(2);
				bw.write(vludat);
				bw.newLine();
			}
			
			if (isInJsonMap(msgMap, "ORGSEQNO")) {
				bw.write(":21:");
				bw.write(get21Ref((String) msgMap.get("ORGSEQNO")));
				bw.newLine();
			}else{
				bw.write(":21:");
				bw.write("NONREF");
				bw.newLine();
			}
			
			bw.write(":32B:");
			String cur = getCurFrom840Num((String) msgMap.get("CURRENCY"));
			bw.write(cur);
			double amt = Double.parseDouble(msgMap.get("TX_AMOUNT").toString());
			String samt = "";
			//MT210amt日元保留到整数位，其他的币种保留到小数点后两位。
			if ("JPY".equals(cur)) {
				DecimalFormat df = new DecimalFormat("#.");
				samt = df.format(amt);
			} else {
				samt = String.format("%.2f", amt);
			}
			
			bw.write(samt.replace(".", ","));
			
			// From here each optional field starts with a line break because 32B was written
			// without one; 52A (BIC) is preferred over 52D (address), and an account goes on its
			// own line prefixed by '/'.
			if (isInJsonMap(msgMap, "PAYER_BANK_NO")) {
				bw.newLine();
				bw.write(":52A:");
				if (isInJsonMap(msgMap,"PAYER_BANK_ACCT")) {
					bw.write("/");
					bw.write((String) msgMap.get("PAYER_BANK_ACCT"));
					bw.newLine();
				}
				bw.write((String) msgMap.get("PAYER_BANK_NO"));
			} else if (isInJsonMap(msgMap, "PAYER_BANK_ADR")){
				bw.newLine();
				bw.write(":52D:");
				if (isInJsonMap(msgMap,"PAYER_BANK_ACCT")) {
					bw.write("/");
					bw.write((String) msgMap.get("PAYER_BANK_ACCT"));
					bw.newLine();
				}
				bw.write(toUpper(changeAddr(msgMap.get("PAYER_BANK_ADR"))));
			}
			
			if (isInJsonMap(msgMap, "ITMD_BANK_NO")) {
				bw.newLine();
				bw.write(":56A:");
				if (isInJsonMap(msgMap,"ITMD_BANK_ACCT")) {
					bw.write("/");
					bw.write((String) msgMap.get("ITMD_BANK_ACCT"));
					bw.newLine();
				}
				bw.write((String) msgMap.get("ITMD_BANK_NO"));
			} else if (isInJsonMap(msgMap, "ITMD_BANK_ADR")){
				bw.newLine();
				bw.write(":56D:");
				if (isInJsonMap(msgMap,"ITMD_BANK_ACCT")) {
					bw.write("/");
					bw.write((String) msgMap.get("ITMD_BANK_ACCT"));
					bw.newLine();
				}
				bw.write(toUpper(changeAddr(msgMap.get("ITMD_BANK_ADR"))));
			}
			bw.newLine();
			bw.write("-}");

			bw.flush();

			return sw.toString();
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(bw);
		}
		return null;
	}
	
	/**
	 * Builds an MT n99 or 29n whose type is PCODE characters 3-5 ('001199' gives 199), with a
	 * fixed sender address in block 1. After 20 and 21 the body depends on PCODE: 199, 999 and 299
	 * carry only 79; 292 adds 11S and copied text; 295 and 296 add 75 and 77A first. Other codes
	 * get just 20 and 21.
	 */
	public static String generN99or29NMessage(Map msgMap, String smhInr) {
		StringWriter sw = null;
		SwtBufferedWriter bw = null;
		String pcode = (String) msgMap.get("PCODE");
		try {
			sw = new StringWriter();
			bw = new SwtBufferedWriter(sw);
			bw.write("{1:F01");
			bw.write("PSBCCNBJAXXX" + "0000000000");
			bw.write("}");
			bw.write("{2:I" + pcode.substring(3,6));

			bw.write(String.format("%s", MessageReader.getLogicalTerminalAddress((String) msgMap.get("SWT_RECE_BANK_NO"))));
			bw.write("N");
			bw.write("}");

			String sndnum = "ZJQS" + smhInr;
			bw.write(String.format("{3:{108:%s}}", sndnum));

			bw.write("{4:");
			bw.newLine();
			bw.write(":20:");
			String ref20 = (String) msgMap.get("SEQNO");
			if (ref20 == null) {
				return null;
			}
			bw.write(ref20);
			bw.newLine();

			if (isInJsonMap(msgMap, "ORGSEQNO")) {
				bw.write(":21:");
				bw.write(get21Ref((String) msgMap.get("ORGSEQNO")));
				bw.newLine();
			} else {
				bw.write(":21:");
				bw.write("NONREF");
				bw.newLine();
			}

			if("001199".equals(pcode) || "001999".equals(pcode) || "001299".equals(pcode)){
				MessageReader.tag79Message(bw, msgMap);
			}else if("001292".equals(pcode)){
				tag11aMessage(bw,msgMap,"S");	
				tag79Message(bw, msgMap);
				tagCopyMessage(bw,msgMap);
			}else if("001295".equals(pcode) || "001296".equals(pcode)){
				tag75Message(bw,msgMap);
				tag77AMessage(bw,msgMap);
				tag11aMessage(bw,msgMap,"S");	
				tag79Message(bw, msgMap);
				tagCopyMessage(bw,msgMap);
			}

	
			bw.write("-}");

			bw.flush();
			logger.info("swfit=" + sw.toString());
			return sw.toString();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(bw);
		}
		return null;
	}
	/**
	 * Writes ':79:' and then the text cut into lines of at most 50 characters, each followed by a
	 * line break: 120 characters give lines of 50, 50 and 20. IO errors are logged, not thrown.
	 */
	public static void tag79Message(SwtBufferedWriter bw,Map msgMap){
		try {
			if (MessageReader.isInJsonMap(msgMap, "ADDOPERATMSG")) {
				bw.write(":79:");
				String msg79tag = (String) msgMap.get("ADDOPERATMSG");
				int index = 0;
				int totalleft = 0;
				int len = msg79tag.length();
				while(index < len){
					int left =0;
					totalleft = len - index;
					if(totalleft >= 50){
						left = 50;
					}else{
						left = totalleft;
					}
					bw.write(msg79tag.substring(index, index+left));
					bw.newLine();
					index += 50;
				}
			}
		} catch (IOException e) {
			logger.error("tag79:",e);
		}
	}
	
	
	
	/**
	 * Writes ':11<type>:' with the original message type, then the original date without its first
	 * two characters and then the original number, each on its own line and each only when its key
	 * is present.
	 */
	public static void tag11aMessage(SwtBufferedWriter bw,Map msgMap,String type){
		try {
			if (MessageReader.isInJsonMap(msgMap, "SWT_MSG_TYP")) {
				bw.write(":11"+type+":"); //S 应答报文类型 R 非应答报文类型
				String msgtyp = (String) msgMap.get("SWT_MSG_TYP");
				bw.write(msgtyp);
				bw.newLine();
			}
			if (MessageReader.isInJsonMap(msgMap, "SWT_MSG_SENT_DATE")) {
				String date = (String) msgMap.get("SWT_MSG_SENT_DATE");
				date = date.substring(2);
				bw.write(date);
				bw.newLine();
			}
			if (MessageReader.isInJsonMap(msgMap, "SWT_MEG_NO")) {
				bw.write((String) msgMap.get("SWT_MEG_NO"));
				
				bw.newLine();
			}
		} catch (IOException e) {
			logger.error("tag11S:",e);
		}
		
	}
	/**
	 * Appends ADD_INFO as it is, followed by a line break.
	 */
	public static void tagCopyMessage(SwtBufferedWriter bw,Map msgMap){
		try {
			if (MessageReader.isInJsonMap(msgMap, "ADD_INFO")) {
				String msg79tag = (String) msgMap.get("ADD_INFO");
				bw.write(msg79tag);		 
				bw.newLine();
			}
		} catch (IOException e) {
			logger.error("Copy :",e);
		}
		
	}
	/**
	 * Like tag79Message, but writes ':75:' from QUERYMSG in 35-character lines.
	 */
	public static void tag75Message(SwtBufferedWriter bw,Map msgMap){
		try {
			if (MessageReader.isInJsonMap(msgMap, "QUERYMSG")) {
				bw.write(":75:");
				String msg79tag = (String) msgMap.get("QUERYMSG");
				int index = 0;
				int totalleft = 0;
				int len = msg79tag.length();
				while(index < len){
					int left =0;
					totalleft = len - index;
					if(totalleft >= 35){
						left = 35;
					}else{
						left = totalleft;
					}
					bw.write(msg79tag.substring(index, index+left));
					bw.newLine();
					index += 35;
				}
			}
		} catch (IOException e) {
			logger.error("Copy :",e);
		}
		
	}
	/**
	 * Writes ':77A:' from the 'Narrative' key in 35-character lines.
	 */
	public static void tag77AMessage(SwtBufferedWriter bw,Map msgMap){
		try {
			if (MessageReader.isInJsonMap(msgMap, "Narrative")) {
				bw.write(":77A:");
				String msg77Atag = (String) msgMap.get("Narrative");
				int index = 0;
				int totalleft = 0;
				int len = msg77Atag.length();
				while(index < len){
					int left =0;
					totalleft = len - index;
					if(totalleft >= 35){
						left = 35;
					}else{
						left = totalleft;
					}
					bw.write(msg77Atag.substring(index, index+left));
					bw.newLine();
					index += 35;
				}
			}
		} catch (IOException e) {
			logger.error("tag77A:",e);
		}
		
	}
	
	

	/**
	 * Parses the JSON into a map and delegates; null JSON gives null.
	 */
	public static String gener202Message(String json, String smhInr) {
		if (json == null)
			return null;
		return gener202Message(new Gson().fromJson(json, Map.class), smhInr);
	}

	/**
	 * Assembles an MT202. For CNY only 52A and 53A may follow 32A; other currencies may add 52A
	 * with account, 53B, 54A/54D, 56A and 57A/57D. 58A/58D and 72 follow for every currency. SEQNO
	 * is required; errors give null.
	 */
	public static String gener202Message(Map msgMap, String smhInr) {
		StringWriter sw = null;
		SwtBufferedWriter bw = null;
		
		try {
			sw = new StringWriter();
			bw = new SwtBufferedWriter(sw);
			bw.write("{1:F01");
			bw.write(MessageReader.getSendBankLogicalTerminalAddress((String) msgMap.get("SNDBIC")) + "0000000000");
			bw.write("}");
			bw.write("{2:I202");
			bw.write(String.format("%s",MessageReader.getLogicalTerminalAddress((String) msgMap.get("SWT_RECE_BANK_NO"))));
			bw.write("N");
			bw.write("}");
			
			String sndnum = "ZJQS" + smhInr;
			bw.write(String.format("{3:{108:%s}}", sndnum));
			bw.write("{4:");
			bw.newLine();
			bw.write(":20:");
			String ref20 = (String) msgMap.get("SEQNO");
			if (ref20 == null) {
				return null;
			}
			bw.write(ref20);
			bw.newLine();
			
			if (isInJsonMap(msgMap, "ORGSEQNO")) {
				bw.write(":21:");
				bw.write(get21Ref((String) msgMap.get("ORGSEQNO")));
				bw.newLine();
			}else{
				bw.write(":21:");
				bw.write("NONREF");
				bw.newLine();
			}
			
			bw.write(":32A:");
			// 32A is the date from INIDATE without its first two characters, the currency and the
			// amount with a decimal comma, formatted as for MT210.
			bw.write(((String) msgMap.get("INIDATE")).substring(2));
			String cur = getCurFrom840Num((String) msgMap.get("CURRENCY"));
			bw.write(cur);
			double amt = Double.parseDouble(msgMap.get("TX_AMOUNT").toString());
			String samt = "";
			if ("JPY".equals(cur)) {
				DecimalFormat df = new DecimalFormat("#.");
				samt = df.format(amt);
			} else {
				samt = String.format("%.2f", amt);
			}
			
			bw.write(samt.replace(".", ","));
			
			if ("CNY".equals(cur)) {
				if (isInJsonMap(msgMap, "PAYER_BANK_NO")) {
					bw.newLine();
					bw.write(":52A:");
					bw.write((String) msgMap.get("PAYER_BANK_NO"));
					
				}
				if (isInJsonMap(msgMap, "PAYER_AGENT_BANK_NO")) {
					bw.newLine();
					bw.write(":53A:");
					bw.write((String) msgMap.get("PAYER_AGENT_BANK_NO"));
					
				}
			}else{
				if (isInJsonMap(msgMap, "PAYER_BANK_NO")) {
					bw.newLine();
					bw.write(":52A:");
					if (isInJsonMap(msgMap,"PAYER_BANK_ACCT")) {
						bw.write("/");
						bw.write((String) msgMap.get("PAYER_BANK_ACCT"));
						bw.newLine();
					}
						
					bw.write((String) msgMap.get("PAYER_BANK_NO"));
				}
				// 53B carries only '/account' and is written only when there is no payer BIC; with
				// a BIC the account goes into 52A instead.
				if (isInJsonMap(msgMap, "PAYER_BANK_ACCT") && !isInJsonMap(msgMap, "PAYER_BANK_NO")) {
					bw.newLine();
					bw.write(":53B:");
					bw.write("/");
					bw.write((String) msgMap.get("PAYER_BANK_ACCT"));
					
				}

				if (isInJsonMap(msgMap, "RECE_AGENT_BANK_NO")) {
					bw.newLine();
					bw.write(":54A:");
					if (isInJsonMap(msgMap,"RECE_AGENT_BANK_ACCT")) {
						bw.write("/");
						bw.write((String) msgMap.get("RECE_AGENT_BANK_ACCT"));
						bw.newLine();
					}
					bw.write((String) msgMap.get("RECE_AGENT_BANK_NO"));
				} else if (isInJsonMap(msgMap, "RECE_AGENT_BANK_ADR")){
					
					bw.newLine();
					bw.write(":54D:");
					if (isInJsonMap(msgMap,"RECE_AGENT_BANK_ACCT")) {
						bw.write("/");
						bw.write((String) msgMap.get("RECE_AGENT_BANK_ACCT"));
						bw.newLine();
					}
					bw.write(toUpper(changeAddr(msgMap.get("RECE_AGENT_BANK_ADR"))));
				}

				if (isInJsonMap(msgMap, "ITMD_BANK_NO")) {
					bw.newLine();
					bw.write(":56A:");
					bw.write((String) msgMap.get("ITMD_BANK_NO"));
					
				}
				
				if (isInJsonMap(msgMap, "ACC_BANK_NO")) {
					bw.newLine();
					bw.write(":57A:");
					bw.write((String) msgMap.get("ACC_BANK_NO"));
					
				}else if(isInJsonMap(msgMap, "ACC_BANK_ADR")){
					bw.newLine();
					bw.write(":57D:");	
					bw.write(toUpper(changeAddr(msgMap.get("ACC_BANK_ADR"))));
				}
			}
			if (isInJsonMap(msgMap, "RECE_BANK_NO")) {
				bw.newLine();
				bw.write(":58A:");
				if (isInJsonMap(msgMap,"RECE_BANK_ACCT")) {
					bw.write("/");
					bw.write((String) msgMap.get("RECE_BANK_ACCT"));
					bw.newLine();
				}

				bw.write((String) msgMap.get("RECE_BANK_NO"));
			} else if (isInJsonMap(msgMap, "RECE_BANK_ADR")){
				bw.newLine();
				bw.write(":58D:");
				if (isInJsonMap(msgMap,"RECE_BANK_ACCT")) {
					bw.write("/");
					bw.write((String) msgMap.get("RECE_BANK_ACCT"));
					bw.newLine();
				}
				bw.write(toUpper(changeAddr(msgMap.get("RECE_BANK_ADR"))));
			}
			if (isInJsonMap(msgMap, "ADDOPERATMSG")) {
				bw.newLine();
				bw.write(":72:");
				// Field 72 text is cut into 35-character lines, continuation lines starting with
				// '//', and upper-cased.
				bw.write(toUpper(changeAddrNormal(msgMap.get("ADDOPERATMSG"))));
			}
			bw.newLine();
			bw.write("-}");

			bw.flush();

			return sw.toString();
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(bw);
		}
		return null;
	}

	/**
	 * Null passes through unchanged.
	 */
	public static String toUpper(String str) {
		if (str != null) {
			return str.toUpperCase();
		}
		return str;
	}

	/**
	 * Cuts free text into 35-character lines by inserting CRLF, then removes spaces right before
	 * each break. The position advances by 37 because each insertion adds two characters, so an
	 * 80-character address breaks after its 35th and 70th characters. Null gives an empty string.
	 */
	public static String changeAddr(Object adr) {
		if (adr == null) {
			return "";
		}
		StringBuilder buf = new StringBuilder((String) adr);
		int pos = 35;
		while ((pos) < buf.length()) {
			buf.insert(pos, "\r\n");
			pos = pos + 35 + 2;
		}
		
		return buf.toString().replaceAll("[ ]+(?=\\r\\n)", "");
	}
	public static String changeAddrNormal(Object adr) {
		if (adr == null) {
			return "";
		}
		StringBuilder buf = new StringBuilder((String) adr);
		int pos = 35;
		while ((pos) < buf.length()) {
			// Inserts CRLF plus '//' but still advances by 37, so each continuation line is 35
			// characters long counting its '//' prefix, leaving 33 for text.
			buf.insert(pos, "\r\n//");
			pos = pos + 35 + 2;
		}
		
		return buf.toString().replaceAll("[ ]+(?=\\r\\n)", "");
	}

	/**
	 * True only when the key maps to a value whose string form is non-empty; a missing key, null
	 * and '' all count as absent.
	 */
	public static boolean isInJsonMap(Map msgMap, Object key) {
		Object val = msgMap.get(key);
		if (val != null && val.toString().length() > 0){
			return true;
		}else {
			return false;
		}
		

	}

	/**
	 * The reference is a fixed prefix, the account date without its first two characters and the
	 * number from QSSendService; null when either source returns null.
	 */
	public static String gener20Ref(String seqnum) {
		String accdat = ConstUtil.getAccountDate();
		if (accdat == null) {
			return null;
		}
		String hbNum = QSSendService.getHBNumber();
		if (hbNum == null) {
			return null;
		}
		// 20域编号：ZJQS + 账务日期（去掉前两位）+ 序号
		String ref = "ZJQS" + accdat.substring(2) + hbNum;

		return ref;
	}

	/**
	 * Turns a BIC into a 12-character terminal address: 11 characters get 'X' inserted as the
	 * ninth ('AAAABBCCDDD' gives 'AAAABBCCXDDD'), 8 get 'XXXX' appended, 12 are kept as they are;
	 * null or other lengths give null.
	 */
	public static String getLogicalTerminalAddress(String bic) {
		if (bic == null) {
			return null;
		}
		if (!(bic.length() == 8 || bic.length() == 11 || bic.length() == 12)) {
			return null;
		}
		if (!ConstUtil.IS_USING_TEST_BIC) {
			if (bic.length() == 11) {
				return bic.substring(0, 8) + "X"+bic.substring(8, 11);
			}else if (bic.length() == 8) {
				return bic.substring(0, 8) + "XXXX";
			}else{
				return bic;
			}
		} else {
			// In test-BIC mode the eighth character is also replaced by '0': 'AAAABBCC' becomes
			// 'AAAABBC0XXXX'.
			if (bic.length() == 11) {
				return bic.substring(0, 7) + "0X" + bic.substring(8, 11);
			}else if (bic.length() == 8) {
				return bic.substring(0, 7) + "0XXXX";
			}else{
				return bic.substring(0, 7) + "0"+bic.substring(8);
			}
			
		}
	}

	/**
	 * Sender form of the address with 'A' as the ninth character: 'AAAABBCC' gives 'AAAABBCCAXXX'.
	 * Null falls back to a fixed default address; lengths other than 8, 11 or 12 give null.
	 */
	public static String getSendBankLogicalTerminalAddress(String bic) {
		if (bic == null) {
			return "PSBCCNBJAXXX";
		}
		if (bic.length() == 11) {
			return bic.substring(0, 8) + "A"+bic.substring(8, 11);
		}else if(bic.length() == 8){
			return bic.substring(0, 8) + "AXXX";
		}else if(bic.length() == 12){
			return bic;
		}else{
			return null;
		}
	}

	public static String get21Ref(String orgseq) {
		if (orgseq == null || "".equals(orgseq)) {
			// 无原清算信息编号
			return "NONREF";
		}else if("ZJDB^DCDB^NBFK".contains(orgseq)){
			// Reached when orgseq occurs anywhere inside the caret-separated code string, so a
			// listed code gives NONREF.
			return "NONREF";
		} else {
			return orgseq;
		}
	}

	/**
	 * Currency lookup used by getCurFrom840Num; it has to be set through setCurIC before MT202 or
	 * MT210 text is built.
	 */
	private static ICallback curIC;

	public static void setCurIC(ICallback ic) {
		curIC = ic;
	}

	/**
	 * 根据数字币种代码获取币种
	 * 
	 * @param num
	 *            数字币种代码
	 * @return
	 */
	public static String getCurFrom840Num(String num) {
		// Passes the numeric currency code in a one-element array and casts the callback's result
		// to the alphabetic code.
		return (String) curIC.invoke(new Object[]{num});
	}
	
	/**
	 * For each file in the folder whose name ends in 'sf2', writes a sibling named 'ACK' or 'NCK'
	 * plus the original name, holding makeNACKMsg output for a randomly chosen status.
	 */
	public static void toNACKMessage(String folder) throws FileNotFoundException, IOException{
		File fod = new File(folder);
		for(File file:fod.listFiles()){
			if(file.isFile() && file.getName().endsWith("sf2")){
				int typ = new Random().nextInt(2);
				String typStr = "";
				if(typ == 0){
					typStr += "ACK";
				}else if(typ==1){
					typStr+="NCK";
				}else{
					continue;
				}
				
				
				String newNam = typStr+file.getName();
				
				File f = new File(fod,newNam);
				if(!f.exists()){
					if(!f.createNewFile()){
						continue;
					}
				}
				IStream is = makeNACKMsg(file.getAbsolutePath(), typ);
				InputStream in = is.getInputStream();
				try {
					FileOutputStream fos = new FileOutputStream(f);
					try {
						IOUtils.copy(in, fos);
					} finally {
						fos.close();
					}
				} finally {
					IOUtils.closeQuietly(in);
				}
			}
		}

	}
	
	/**
	 * Sorts the messages of a folder by copying: input MT103s go to subfolder i103, output
	 * messages to o, all others stay put. A file that cannot be handled is printed by name and
	 * skipped.
	 */
	public static void fenjian(String path) throws IOException{
		File f = new File(path);
		File f103 = new File(f,"i103");
		if(!f103.exists()){
			f103.mkdir();
		}
		File fo = new File(f,"o");
		if(!fo.exists()){
			fo.mkdir();
		}
		
		for(File file:f.listFiles()){
			if(file.isFile()){
				try{
					Map<String, String> map = getSwfMsgInfo(file.getAbsolutePath());
					// For a file that getSwfMsgInfo cannot read the map is empty, get('mty') is
					// null and the resulting exception sends the file to the catch below.
					if(map.get("mty").equals("103") && map.get("direct").equals("I")){
						String nam = file.getName();
						File nfile = new File(f103,nam);
						if(!nfile.exists()){
							nfile.createNewFile();
						}
						FileUtils.copyFile(file, nfile, false);
					}else if(map.get("direct").equals("O")){
						String nam = file.getName();
						File nfile = new File(fo,nam);
						if(!nfile.exists()){
							nfile.createNewFile();
						}
						FileUtils.copyFile(file, nfile, false);
					}
				}catch(Exception e){
					e.printStackTrace();
					System.out.println(file.getName());
				}
			}
		}
		
	}
	
	/**
	 * 解压缩文件
	 * @param zipPth
	 * @param bufFolder
	 * @return
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public static List<String> unCompressZipFile(String zipPth,String bufFolder) throws IOException{
		// 建立一个zip文件
		ZipFile zf = new ZipFile(zipPth);
		
		// 建一个泛型容器，用来存放zip包内的所有文件，
		List<String> zipSubFileList = new ArrayList<String>();
		
		// Entries are processed in archive order, each name resolved against bufFolder.
		Enumeration<ZipEntry> em =  (Enumeration<ZipEntry>) zf.entries();
		
		File baseFolder = new File(bufFolder, ".");
		
		while(em.hasMoreElements()){
			ZipEntry ze = em.nextElement();
			if(ze.isDirectory()){
				//跳过文件夹
				File dir = new File(bufFolder, ze.getName());
				// Directory entries are created only when they resolve inside the target folder;
				// file entries resolving outside are logged, skipped and left out of the returned
				// list.
				if(isInsideFolder(baseFolder, dir)){
					dir.mkdirs();
				}
				continue;
			}else{
				//普通文件
				File nFile = new File(bufFolder,ze.getName());
				if(!isInsideFolder(baseFolder, nFile)){
					logger.info("zip entry outside target folder skipped: " + ze.getName());
					continue;
				}
				zipSubFileList.add(ze.getName());
				
			
				// Parent folders are created before writing; the returned list holds entry names
				// as stored in the archive, not resolved paths.
				if(!nFile.getParentFile().exists()){
					nFile.getParentFile().mkdirs();
					nFile.createNewFile();
				}else if(!nFile.exists()){
					nFile.createNewFile();
				}
				FileOutputStream fos = new FileOutputStream(nFile);
				IOUtils.copy(zf.getInputStream(ze), fos);
				fos.flush();
				fos.close();
				
			}
		}
		
		zf.close();
		return zipSubFileList;
	}

	/**
	 * Compares canonical paths, which resolve '..' and symbolic links, and requires the file path
	 * to start with the base path plus a separator, so a sibling like 'out2' is not taken as
	 * inside 'out' and the base folder itself is not inside.
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	
	/**
	 * Rewrites an input-format message read from is into output format on os: block 1 takes the
	 * original receiver and block 2 becomes an output header. Returns false when block 1 is not 25
	 * or block 2 not 17 characters long, or on IO errors.
	 */
	public static Boolean transformInputToOutput(IStream is,IStream os){
		try {
			InputStream inputStream = is.getInputStream();
			String im = IOUtils.toString(inputStream);
			Map<Integer, String> map = anlyMsgHead(im);
			String im1 = map.get(1);
			if(im1.length() != 25){
				return false;
			}
			String im2 = map.get(2);
			if(im2.length() != 17){
				return false;
			}
			
		    
			// The receiver address is block 2 characters 4-16 with its ninth character replaced by
			// 'A'.
			String rcvadr = im2.substring(4, 12)+"A"+im2.substring(13, 16);
			String header1 = "F01"+rcvadr+"0000000000";
			
			map.put(1, header1);
			
			// The output block 2 is 'O', the type, four zeros, today's date, the block-1 sender
			// address with 'A' as its ninth character, block 1's ten-character session and
			// sequence, today's date again, four zeros and the original priority: 47 characters,
			// the length getSwfMsgInfoViaMsg checks before reading a priority.
			String header2 = "O"+im2.substring(1, 4)+"0000";
			
			
			String date = new SimpleDateFormat("yyMMdd").format(new Date());
			
			String sndadr = im1.substring(3, 11)+"A"+im1.substring(12, 15);
			header2 += date+sndadr;
			header2 += im1.substring(15, 25);
			
			header2 += date+"0000";
			header2+=im2.substring(16, 17);
			map.put(2, header2);
		    
		    String msg = "";
		    int lstKey = Collections.max(map.keySet());
		    for(int key:map.keySet()){
		    	if(key!=lstKey){
		    		msg+="{"+key+":"+map.get(key)+"}";
		    	}else{
		    		// The last block gets no '}' here because its text already holds the
		    		// closing brace left by anlyMsgHead.
		    		msg+="{"+key+":"+map.get(key);
		    	}
		    }
		    
		    IOUtils.write(msg, os.getOutputStream());
		    
		} catch (IOException e) {
			return false;
		}
		
		
		return true;
	}
	
	
	/**
	 * Reads a file with file-server fallback and parses it as a JSON object into a map; null when
	 * neither source has it.
	 */
	@SuppressWarnings({"unchecked", "rawtypes" })
	public static Map getMapFromJsonFile(String path){
		String msg = read(path);
		
		if(msg==null){
			return null;
		}
		Map msgMap = new Gson().fromJson(msg, Map.class);
		return msgMap;
	}
	
    /**
     * Builds an MT292 from the JSON request at path and appends the block 4 of the original
     * message at orgpath as copied text; null for an empty path or when reading, building or
     * writing fails.
     */
    @SuppressWarnings("rawtypes")
	public static String gener292MessageAndSave(String path,String orgpath, String smhInr,IStream is) {
    	if(ConstUtil.isEmpty(path) || ConstUtil.isEmpty(orgpath)){
    		logger.debug("传送路径为空!!");
    		return null;
    	}else{
    		String srcmsg = MessageReader.getSwfMsg(path);   
    		String orgmsg = MessageReader.getSwfMsg(orgpath);   
    		String hd4 =null;
    		if (orgmsg != null && orgmsg.trim().length() > 0) {
    			Map<Integer, String> heads = MessageReader.anlyMsgHead(orgmsg);
    			hd4 = heads.get(4);
    			// Removes the last two characters of block 4, its '-}' terminator, before trimming
    			// and storing it as OrgRelMessage.
    			hd4 = hd4.substring(0, hd4.length() - 2).trim();
    			logger.debug("原报文第4域:"+hd4);
    		}
    		
    		if (srcmsg == null) {
    			return null;
    		}
    		Map msgMap = new Gson().fromJson(srcmsg, Map.class);
    		if(hd4 != null){
    			msgMap.put("OrgRelMessage", hd4);
    		}
    		
    		String seqnum = (String) msgMap.get("PCODE");
    		logger.debug("资金清算传送pcode" + seqnum);
    		String msg = null;
    		logger.debug("组装资金清算发起MT292报文");
    		msg = gener292Message(msgMap, smhInr);
    		if (msg == null) {
    			return null;
    		}
    		try {
    			IOUtils.write(msg, is.getOutputStream());
    			return seqnum;
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		return null;
    	}
    }
    
	/**
	 * Like generN99or29NMessage for PCODE 001292, but the copied text is the original message's
	 * block 4 instead of ADD_INFO; other codes produce only fields 20 and 21.
	 */
	@SuppressWarnings("rawtypes")
	public static String gener292Message(Map msgMap, String smhInr) {
		StringWriter sw = null;
		SwtBufferedWriter bw = null;
		String pcode = (String) msgMap.get("PCODE");
		try {
			sw = new StringWriter();
			bw = new SwtBufferedWriter(sw);
			bw.write("{1:F01");
			bw.write("PSBCCNBJAXXX" + "0000000000");
			bw.write("}");
			bw.write("{2:I" + pcode.substring(3, 6));

			bw.write(String.format("%s", MessageReader.getLogicalTerminalAddress((String) msgMap.get("SWT_RECE_BANK_NO"))));
			bw.write("N");
			bw.write("}");

			String sndnum = "ZJQS" + smhInr;
			bw.write(String.format("{3:{108:%s}}", sndnum));

			bw.write("{4:");
			bw.newLine();
			bw.write(":20:");
			String ref20 = (String) msgMap.get("SEQNO");
			if (ref20 == null) {
				return null;
			}
			bw.write(ref20);
			bw.newLine();

			if (isInJsonMap(msgMap, "ORGSEQNO")) {
				bw.write(":21:");
				bw.write(get21Ref((String) msgMap.get("ORGSEQNO")));
				bw.newLine();
			} else {
				bw.write(":21:");
				bw.write("NONREF");
				bw.newLine();
			}

			if ("001292".equals(pcode)) {
				tag11aMessage(bw, msgMap, "S");
				tag79Message(bw, msgMap);
				tagCopyOrgMessage(bw, msgMap);
			}

			bw.write("-}");

			bw.flush();
			logger.info("swfit=" + sw.toString());
			return sw.toString();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(bw);
		}
		return null;
	}
	
	/**
	 * Writes OrgRelMessage as it is, when present, followed by a line break.
	 */
	public static void tagCopyOrgMessage(SwtBufferedWriter bw,Map msgMap){
		try {
			if (MessageReader.isInJsonMap(msgMap, "OrgRelMessage")) {
				String msg79tag = (String) msgMap.get("OrgRelMessage");
				bw.write(msg79tag);		 
				bw.newLine();
			}
		} catch (IOException e) {
			logger.error("Copy :",e);
		}
		
	}

	public static void main(String[] args) throws Exception {
	} 
	
	/**
	 * Downloads path from the file server and, when bytes arrive, stores them at the same local
	 * path, creating parent folders, so later reads find the file locally. The content is decoded
	 * with the platform default charset; null when nothing is downloaded or the local write fails.
	 */
	public static String getMessageFromFileTransfer(String path){
		logger.info("begin get from fileServer...");
		//1、下载原始文件
		byte[] buffer=null;
		String str = null;
		new FileImp();
		Object object = FileImp.fsDownload(path);
		if(ContainerUtils.isEmpty(object)||object==null){
			logger.info("fileServer unexisted...");
			str= null;
		}
		else{
			logger.info("fileServer existed...");
			buffer = (byte[]) object;
			File file = new File(path);
			if(!file.getParentFile().exists())
			{
				file.getParentFile().mkdirs();
			}
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(file);
				try {
					fos.write(buffer);
					fos.close();
					str= new String(buffer);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return str;
	}
	
}
