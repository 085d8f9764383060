/*
 * Turns a field layout pattern into a Java regex and uses it either to test a whole field value or
 * to cut a value into numbered parts. In a pattern, tokens such as "6!n" or "4*35x" describe a
 * part, and brackets mark optional parts. generTagReg does the shared work: it expands each token
 * into its own group, unless the caller's map gives a regex for that token's position, and then
 * substitutes uppercase-named keys as text. validateTag turns literal line breaks in the regex
 * into a flexible break class before matching. splitTag matches each top-level group in order from
 * a moving position in the value.
 */
package com.quavovik.validate;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 域模型的验证和拆分，支持的输入参数包括样例报文中的域和判断式的拆分格式字符串
 */
public class TagValidate {

	/**
	 * 根据域拆分规则生成域拆分的正则表达式
	 * 
	 * @param pattern
	 *            域拆分规则
	 * @return 域正则
	 */
	public static String generTagReg(String pattern, Map<String, String> spt) {
		// Brackets become groups made optional by "?", so "[4!n]" turns into "(4!n)?" before
		// tokens are expanded.
		pattern = pattern.replaceAll("\\[", "(").replaceAll("\\]", ")?");
		// Token grammar: a length, an optional "*length" where the first number is a count of
		// lines, an optional "!" for exact length, and a type letter.
		String nail = "\\d+(\\*\\d+)?!?[nacxd]";
		Matcher m = Pattern.compile(nail).matcher(pattern);
		// Matcher positions refer to the unmodified pattern, so offset tracks how much buf has
		// grown or shrunk from earlier replacements.
		int offset = 0;
		StringBuilder buf = new StringBuilder(pattern);
		int pos = 0;
		while (m.find()) {
			StringBuilder oneR = new StringBuilder();
			String grp = m.group();
			int grplen = grp.length();
			pos++;
			String adjReg = null;
			if (spt != null)
				adjReg = spt.get(String.valueOf(pos));
			if (adjReg != null) {
				oneR.append("(" + adjReg + ")");
			} else {
				char c = grp.charAt(grplen - 1);
				boolean isFixed = grp.charAt(grplen - 2) == '!';
				int lines = 1;
				int len = 0;
				int sidx = grp.indexOf('*');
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
				switch (c) {
				case 'n':
					oneR.append("\\d");
					break;
				case 'c':
					oneR.append("\\w");
					break;
				case 'a':
					oneR.append("[A-Za-z]");
					break;
				case 'x':
					oneR.append("[\\w/\\-\\?:\\(\\)\\.,'+\\{\\} ]");
					break;
				case 'd':
					// A non-fixed "15d" becomes "\d{1,15},\d*", which needs a comma, and no length
					// quantifier is added after it.
					oneR.append("\\d{1,").append(len).append("},\\d*");
					break;
				default:
					break;
				}
				if (isFixed) {
					oneR.append("{");
					oneR.append(len);
					oneR.append("}");
				} else if (c != 'd') {
					oneR.append("{");
					oneR.append("1," + len);
					oneR.append("}");
				}
				// Extra lines repeat the same unit, each preceded by one or two CR/LF characters;
				// "4*35x" allows up to 3 more lines.
				if (lines > 1) {
					String reg1 = oneR.toString();
					oneR.append("([\\r\\n]{1,2}" + reg1 + "){0," + (lines - 1) + "}");
				}
				// Each token gets its own group so that splitTag can treat it as one top-level
				// group.
				oneR.insert(0, "(");
				oneR.append(")");
			}
			buf.replace(m.start() + offset, m.end() + offset, oneR.toString());

			// "6!n" (3 chars) becomes "(\d{6})" (7 chars), so offset grows by 4.
			offset += oneR.length() - grplen;
		}
		// Drops the outer pair of a group that holds just one inner group, so "((\d{4}))?" becomes
		// "(\d{4})?" and the "?" follows the token's own group.
		int i = 0;
		while (i < buf.length()) {
			if (buf.charAt(i) == '(') {
				if (buf.charAt(i + 1) == '(') {
					// 寻找到平级括号结尾的位置
					int n = -1;
					// n starts at -1 for the inner "("; innerEnd is where the inner group closes,
					// and n reaches 0 where the outer group closes.
					int innerEnd = -1;
					for (int j = i + 1; j < buf.length(); j++) {
						if (buf.charAt(j) == ')') {
							n++;
						} else if (buf.charAt(j) == '(') {
							n--;
						}
						if (n == -1 && innerEnd < 0) {
							innerEnd = j;
						}
						if (n == 0) {
							if (buf.charAt(j) == ')' && innerEnd == j - 1) {
								// Deleting the outer "(" shifts the text left by one, so the outer
								// ")" that was at j is now at j-1.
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
		if (spt != null) {
			for (Map.Entry<String, String> en : spt.entrySet()) {
				String key = en.getKey();
				// Only all-capital keys are treated as names; replaceAll reads each key as a regex
				// and each value as a replacement string, so "$" and "\" in a value are special.
				if (key.matches("[A-Z]{1,}")) {
					reg = reg.replaceAll(key, en.getValue());
				}
			}
			return reg;
		} else
			return reg;
	}

	/**
	 * 验证域值是否满足该域的拆分规则
	 * 
	 * @param tagVal
	 *            域值
	 * @param pattern
	 *            域拆分规则
	 * @return 域值是否符合规则
	 */
	public static boolean validateTag(String tagVal, String pattern, Map<String, String> adjMap) {
		String reg = generTagReg(pattern, adjMap);
		String rnreg = "\\r\\n|\\n\\r|\\r|\\n";
		StringBuilder rsb = new StringBuilder(reg);
		Matcher m = Pattern.compile(rnreg).matcher(reg);
		int offset = 0;
		while (m.find()) {
			int pos = 0;
			int ed = m.end();
			// When a line break comes before an optional group, the break is moved inside that
			// group, so it is required only if the optional line is present.
			if (reg.charAt(ed) == '(') {
				// 找括号结尾位置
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
					// Inserting first keeps m.end()+1+offset just after the "("; the delete then
					// removes the original break, which lies before that point.
					rsb.insert(m.end() + 1 + offset, "[\\r\\n]{1,2}");
					rsb.delete(m.start() + offset, m.end() + offset);
					// 11 is the length of the inserted class text "[\r\n]{1,2}".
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
		// matches requires the whole value to fit, not just a prefix.
		return tagVal.matches(rsb.toString());
	}

	/**
	 * 根据域的拆分规则拆分域值
	 * 
	 * @param tagVal
	 *            域值
	 * @param pattern
	 *            域拆分规则
	 * @return 拆分结果
	 */
	public static Map<Integer, String[]> splitTag(String tagVal, String pattern, Map<String, String> adjMap)
			throws Exception {
		Map<Integer, String[]> dataSet = new HashMap<Integer, String[]>();
		String reg = generTagReg(pattern, adjMap);
		System.out.println(reg);
		if (reg != null) {
			int regLen = reg.length();
			// pos is where the next part must begin in tagVal; seq counts each top-level group,
			// including skipped optional ones, so keys can have gaps.
			int pos = 0;
			int seq = 0;
			for (int i = 0; i < regLen; i++) {
				if (reg.charAt(i) == '(') {
					int rtCom = -1;
					seq++;
					for (int j = i + 1; j < regLen; j++) {
						if (reg.charAt(j) == '(') {
							rtCom--;
						} else if (reg.charAt(j) == ')') {
							rtCom++;
						}
						if (rtCom == 0) {
							// subreg is the group's content without its outer parentheses or a
							// trailing "?"; nested groups are not visited on their own because i
							// jumps past them.
							String subreg = reg.substring(i + 1, j);
							System.out.println(subreg);
							boolean isOpt = reg.length() > j + 1 && reg.charAt(j + 1) == '?';
							System.out.println(isOpt);
							Matcher m = Pattern.compile(subreg).matcher(tagVal);
							String des = null;
							if (m.find(pos)) {
								System.out.println(m.group());
								String sp = tagVal.substring(pos, m.start());
								// A part is accepted only if it starts at pos, or if the text
								// skipped is exactly one line break, which is kept in front of the
								// part; the second slot stays null.
								if (m.start() == pos || sp.matches("\\r\\n|\\n\\r|\\r|\\n")) {
									String[] vd = new String[2];
									vd[0] = sp + m.group();
									vd[1] = des;
									pos = m.end();
									dataSet.put(seq, vd);
								} else {
									// A required group that does not fit ends the split early with
									// the parts found so far; an optional one is skipped and pos
									// stays put.
									if (!isOpt) {
										return dataSet;
									}
								}
								i = j;
								break;
							} else {
								if (!isOpt) {
									return dataSet;
								} else {
									i = j;
									break;
								}
							}
						}
					}
				}
			}

		}
		return dataSet;
	}

	/**
	 * Splits a sample value with a multi-part pattern and prints each numbered part.
	 */
	public static void main(String[] args) throws Exception {
		String data = "0701020102C70000,00NTRF1207010288406923//FUZHOU\r\nDD070102";
		System.out.println(data);
		Map<Integer, String[]> map = TagValidate.splitTag(data,
				"6!n[4!n]2a[1!a]15d1!a3!c16x[//16x]\r\n[34x]", null);
		for (Integer i : map.keySet()) {
			System.out.print(i + "  ");
			System.out.println(map.get(i)[0]);
		}
		System.out.println("[\\r\\n]{1,2}".length());
	}

}
