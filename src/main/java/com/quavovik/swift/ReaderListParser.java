/*
 * Turns pre-split message rows into lists of string maps, and separately splits statement lines
 * with a single regex. Each row is a String[] whose first element is matched by prefix against a
 * key that getPathKey builds from a dotted path such as "B.B1.2.R61.1", and whose second element
 * is the value. parse535, parse536 and parse537 read one header from block A, one record for each
 * numbered B.B1 repetition counted by getCountByPath, and totals from block C, all through
 * getValueByPath and getLastValueByPath. parse950_61 works on plain strings and shares no state
 * with the other parsers.
 */
package com.quavovik.swift;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReaderListParser {
	
	static final Log log=LogFactory.getLog(ReaderListParser.class);

	/**
	 * Dispatches on the trimmed type code to the matching parser. A null or empty list, a blank
	 * code, or any code other than 535, 536 or 537 does nothing, and the parsed lists are not
	 * returned.
	 */
	public static void parseList(List<String[]> list, String mty){
		if(list==null || list.size()==0){
			
		}else{
			if(mty==null || mty.trim().length()==0){
				return;
			}
			if("535".equals(mty.trim())){
				List<Map> lst=parse535(list);
			}else if("536".equals(mty.trim())){
				List<Map> lst=parse536(list);
			}else if("537".equals(mty.trim())){
				List<Map> lst=parse537(list);
			}
		}
	
	}
	
	/**
	 * Applies one regex to each string and keeps the first match found anywhere in it, giving one
	 * map per matching string. Strings that do not match are printed and skipped, so the result
	 * can be shorter than the input. Returns null for a null or empty list. In a row, accdat,
	 * othref and inf are null when their optional groups did not match.
	 */
	public static List<Map> parse950_61(List<String> list){
		if(list==null || list.size()==0){
			return null;
		}
		List<Map> rl=new ArrayList<Map>();
		for(String str:list){
			String regex="";
			regex+="(\\d{6})";//valdat
			regex+="(\\d{4})?";//accdat
			// [R]? is followed by exactly one C or D, so this group holds one or two characters
			// and a following letter goes to the next group. In "120522CD1000000,00S202…", dcflg
			// is "C" and funcod is "D".
			regex+="([R]?[CD]{1})";//dcflg
			regex+="([A-Z]?)";
			// Up to 15 digits or commas, with the decimal comma kept as is, e.g. "1000000,00".
			regex+="([\\d,\\,]{0,15})";
			// Exactly four characters of any kind, e.g. "S202".
			regex+="(.{4})";
			// Matches 1 to 16 characters other than '(' and ')', stopping before "//". A single '/'
			// stays in ownref. In "SWF OF 12/05/18//C…", ownref is "SWF OF 12/05/18" and othref
			// starts at "//C".
			regex+="((?:(?!//)[^()]){1,16})";//ownref
			// Matches only when "//" directly follows ownref; the two slashes are cut off by
			// substring(2) below.
			regex+="(//[\\w\\x20/]{1,16})?";//othref
			// Leading whitespace opens this group, including a CR LF inside the string, and trim
			// below removes it, so "…501\r\na" gives inf "a".
			regex+="(\\s+[\\w\\x20/]{1,34})?";//inf
			Pattern pattern=Pattern.compile(regex);
			Matcher matcher=pattern.matcher(str);
			// find rather than matches, so text before the date or after the last group is
			// ignored.
			if(matcher.find()){
				for(int i=0;i<=matcher.groupCount();i++){
				}
				Map<String,String> row=new HashMap<String, String>();
				row.put("valdat", matcher.group(1));
				row.put("accdat", matcher.group(2));
				row.put("dcflg", matcher.group(3));
				row.put("funcod",matcher.group(4));
				row.put("amt", matcher.group(5));
				row.put("busflg", matcher.group(6));
				row.put("ownref", matcher.group(7));
				if(matcher.group(8)!=null){
					row.put("othref", matcher.group(8).substring(2));
				}else{
					row.put("othref", matcher.group(8));
				}
				if(matcher.group(9)!=null){
					row.put("inf", matcher.group(9).trim());
				}else{
					row.put("inf", matcher.group(9));
				}
				rl.add(row);
			}else{
				System.out.println(str);
			}
		}
		return rl;
	}

	/**
	 * Returns null for a null or empty list. Otherwise the list holds one map per B.B1 repetition
	 * in order 1..cnt, followed by the header map as the last element. Lookups that find nothing
	 * yield "", so the string calls below never see null. The exception is getFirstValue, which
	 * needs a '/' in the 28E value.
	 */
	public static List<Map> parse535(List<String[]> list){
		if(list==null || list.size()==0){
			return null;
		}
		List<Map> lst535=new ArrayList<Map>();
		/**msghead
		 * start
		 */
		Map<String,String> head=new HashMap<String, String>();
		String satno=getLastValueByPath(list,"A","13A");//stlmsgSatNo
		String pagnum=getValueByPath(list,"A","28E");//msgpagNum
		// The 28E value is split at '/': "2/ABC" gives pagflg "ABC" and pagnum "2". pagflg must be
		// read before pagnum is overwritten with its first part.
		String pagflg=getLastValue(pagnum);
		pagnum=getFirstValue(pagnum);
		String ref=getLastValueByPath(list,"A","20C");//:SEME//msgRef
		String flg=getValueByPath(list,"A","23G");//NEWM/CAME/COAM
		String linkref=null;//msgLinkRef
		// getValueByPath returns "" rather than null when 23G is absent, so indexOf cannot hit
		// null here. A value containing CANC takes the link reference from the A.A1 block whole,
		// without the '/' split used elsewhere.
		if(flg.indexOf("CANC")>=0){
			linkref=getValueByPath(list,"A.A1","13A");//linkalias
		}else{
			linkref="";
		}
		String dat=getLastValueByPath(list,"A.R6.1");//msgdat
		String sfr=getLastValueByPath(list,"A.R7.1");//bicSfr
		// Takes the first row under A whose key continues with 97A or 97B, whichever row comes
		// first in the list.
		String acc=getLastValueByPath(list,"A","97A","97B");//msgAcc
		head.put("satno", satno);
		head.put("pagnum", pagnum);
		head.put("pagflg", pagflg);
		head.put("ref", ref);
		head.put("flg", flg);
		head.put("linkref", linkref);
		head.put("dat", dat);
		head.put("sfr", sfr);
		head.put("acc", acc);
		/**
		 * end
		 */
		Map<String,String> rec=new HashMap<String, String>();
		String blk;//字段B
		String indref;//sctySubAcc
		String valdat;//faceValDat
		String rate;
		String pri;//cryFacAmt
		String sumamt;//stlAmt
		String valamt;//faceVal
		String wasamt;//costPri
		String hodamt;//holdingBal
		String covamt;//coverdBal
		String rmk;
		// Number of distinct B.B1 cycle numbers present; the loop assumes they run from 1 to cnt.
		int cnt=getCountByPath(list,"B.B1");
		// Running sums of the per-record holding and covered amounts, kept as BigDecimal so
		// decimal values add exactly.
		BigDecimal h=new BigDecimal(0);
		BigDecimal c=new BigDecimal(0);
		for(int i=1;i<=cnt;i++){
			rec=new HashMap<String, String>();
			if(i==10){
				rec.clear();
			}
			blk=getValueByPath(list,"B.B1."+i,"35B");
			indref="";
			// Takes the 12 characters after "ISIN " (offsets 5 to 16), so "ISIN ABCDEFGHIJKL more"
			// gives "ABCDEFGHIJKL". A value that starts with ISIN but is shorter than 17
			// characters throws.
			if(blk.startsWith("ISIN")){
				indref=blk.substring(5,17);
			}
			valdat=getLastValueByPath(list,"B.B1."+i+".B1a.R28.2");//子节点
			rate=getLastValueByPath(list,"B.B1."+i+".B1a.R29");
			pri=getLastValueByPath(list,"B.B1."+i,"90A");
			sumamt=getLastValueByPath(list,"B.B1."+i+".R41.1");
			valamt=getLastValueByPath(list,"B.B1."+i+".R41.2");
			wasamt=getLastValueByPath(list,"B.B1."+i+".B1b.R43");
			getLastValueByPath(list,"B.B1."+i+".B1b.R44");
			hodamt=getLastValueByPath(list,"B.B1."+i+".R61.1");
			String cur="";
			// The first three characters are split off as the currency: "XYZ1234,5" gives cur
			// "XYZ" and hodamt "1234,5". A value shorter than three characters stays whole, and
			// cur stays empty.
			if(hodamt.length()>=3){
				cur=hodamt.substring(0,3);//币别
				hodamt=hodamt.substring(3);
			}
			covamt=getLastValueByPath(list,"B.B1."+i+".R61.3");
			// The covered amount loses its first three characters the same way, but they are not
			// kept.
			if(covamt.length()>=3){
				covamt=covamt.substring(3);
			}
			rmk=getLastValueByPath(list,"B.B1."+i,"70E");
			System.out.print("indref:"+indref);
			System.out.print("	|valdat:"+valdat);
			System.out.print("	|rate:"+rate);
			System.out.print("	|pri:"+pri);
			System.out.print("	|sumamt:"+sumamt);
			System.out.print("	|valamt:"+valamt);
			System.out.print("	|wasamt:"+wasamt);
			System.out.print("	|cur:"+cur);
			System.out.print("	|hodamt:"+hodamt);
			System.out.print("	|covamt:"+covamt);
			System.out.println("	|rmk:"+rmk);
			rec.put("blk", blk);
			rec.put("indref", indref);
			rec.put("valdat", valdat);
			rec.put("rate",rate);
			rec.put("pri", pri);
			rec.put("sumamt", sumamt);
			rec.put("valamt", valamt);
			rec.put("wasamt", wasamt);
			rec.put("cur", cur);
			rec.put("hodamt", hodamt);
			rec.put("covamt", covamt);
			rec.put("rmk", rmk);
			lst535.add(rec);
			// Runs after rec.put, so the record keeps the original text ("" and comma decimals)
			// while only the totals see "0" and a dot. For example, records "100,5" and "" sum to
			// h = 100.5. A non-numeric amount makes new BigDecimal throw.
			if("".equals(hodamt))hodamt="0";
			h=h.add(new BigDecimal(hodamt.replace("," , ".")));
			if("".equals(covamt))covamt="0";
			c=c.add(new BigDecimal(covamt.replace("," , ".")));
		}
		/**msgend
		 * start
		 */
		String cur;//msgCur
		// Block C carries the message's own totals, which are stored next to the computed h and c
		// so both can be read from the header.
		hodamt=getLastValueByPath(list,"C.R76.1");
		cur="";
		if(hodamt.length()>=3){
			cur=hodamt.substring(0,3);//币别
			hodamt=hodamt.substring(3);
		}
		covamt=getLastValueByPath(list,"C.R76.2");
		if(covamt.length()>=3){
			covamt=covamt.substring(3);
		}
		head.put("cur", cur);
		head.put("hodamt", hodamt);
		head.put("covamt", covamt);
		head.put("h", h.toString());
		head.put("c", c.toString());
		/**
		 * end
		 */
		System.out.print("satno:"+satno);
		System.out.print("	|pagnum:"+pagnum);
		System.out.print("	|pagflg:"+pagflg);
		System.out.print("	|ref:"+ref);
		System.out.print("	|flg:"+flg);
		System.out.print("	|linkref:"+linkref);
		System.out.print("	|dat:"+dat);
		System.out.print("	|sfr:"+sfr);
		System.out.print("	|acc:"+acc);
		System.out.print("	|cur:"+cur);
		System.out.print("	|hodamt:"+hodamt);
		System.out.print("	|h:"+h);
		System.out.print("	|c:"+c);
		System.out.println("	|covamt:"+covamt);
		// The header goes last, after all records, so callers find it at index size()-1.
		lst535.add(head);
		return lst535;
	}
	
	/**
	 * Reads the same paths with the same lookups and returns the same layout as parse535: records
	 * in cycle order, then the header.
	 */
	public static List<Map> parse536(List<String[]> list){
		if(list==null || list.size()==0){
			return null;
		}
		List<Map> lst535=new ArrayList<Map>();
		/**msghead
		 * start
		 */
		Map<String,String> head=new HashMap<String, String>();
		String satno=getLastValueByPath(list,"A","13A");//stlmsgSatNo
		String pagnum=getValueByPath(list,"A","28E");//msgpagNum
		String pagflg=getLastValue(pagnum);
		pagnum=getFirstValue(pagnum);
		String ref=getLastValueByPath(list,"A","20C");//:SEME//msgRef
		String flg=getValueByPath(list,"A","23G");//NEWM/CAME/COAM
		String linkref=null;//msgLinkRef
		if(flg.indexOf("CANC")>=0){
			linkref=getValueByPath(list,"A.A1","13A");//linkalias
		}else{
			linkref="";
		}
		String dat=getLastValueByPath(list,"A.R6.1");//msgdat
		String sfr=getLastValueByPath(list,"A.R7.1");//bicSfr
		String acc=getLastValueByPath(list,"A","97A","97B");//msgAcc
		head.put("satno", satno);
		head.put("pagnum", pagnum);
		head.put("pagflg", pagflg);
		head.put("ref", ref);
		head.put("flg", flg);
		head.put("linkref", linkref);
		head.put("dat", dat);
		head.put("sfr", sfr);
		head.put("acc", acc);
		/**
		 * end
		 */
		Map<String,String> rec=new HashMap<String, String>();
		String blk;//字段B
		String indref;//sctySubAcc
		String valdat;//faceValDat
		String rate;
		String pri;//cryFacAmt
		String sumamt;//stlAmt
		String valamt;//faceVal
		String wasamt;//costPri
		String hodamt;//holdingBal
		String covamt;//coverdBal
		String rmk;
		int cnt=getCountByPath(list,"B.B1");
		BigDecimal h=new BigDecimal(0);
		BigDecimal c=new BigDecimal(0);
		for(int i=1;i<=cnt;i++){
			rec=new HashMap<String, String>();
			if(i==10){
				rec.clear();
			}
			blk=getValueByPath(list,"B.B1."+i,"35B");
			indref="";
			if(blk.startsWith("ISIN")){
				indref=blk.substring(5,17);
			}
			valdat=getLastValueByPath(list,"B.B1."+i+".B1a.R28.2");//子节点
			rate=getLastValueByPath(list,"B.B1."+i+".B1a.R29");
			pri=getLastValueByPath(list,"B.B1."+i,"90A");
			sumamt=getLastValueByPath(list,"B.B1."+i+".R41.1");
			valamt=getLastValueByPath(list,"B.B1."+i+".R41.2");
			wasamt=getLastValueByPath(list,"B.B1."+i+".B1b.R43");
			getLastValueByPath(list,"B.B1."+i+".B1b.R44");
			hodamt=getLastValueByPath(list,"B.B1."+i+".R61.1");
			String cur="";
			if(hodamt.length()>=3){
				cur=hodamt.substring(0,3);//币别
				hodamt=hodamt.substring(3);
			}
			covamt=getLastValueByPath(list,"B.B1."+i+".R61.3");
			if(covamt.length()>=3){
				covamt=covamt.substring(3);
			}
			rmk=getLastValueByPath(list,"B.B1."+i,"70E");
			System.out.print("indref:"+indref);
			System.out.print("	|valdat:"+valdat);
			System.out.print("	|rate:"+rate);
			System.out.print("	|pri:"+pri);
			System.out.print("	|sumamt:"+sumamt);
			System.out.print("	|valamt:"+valamt);
			System.out.print("	|wasamt:"+wasamt);
			System.out.print("	|cur:"+cur);
			System.out.print("	|hodamt:"+hodamt);
			System.out.print("	|covamt:"+covamt);
			System.out.println("	|rmk:"+rmk);
			rec.put("blk", blk);
			rec.put("indref", indref);
			rec.put("valdat", valdat);
			rec.put("rate",rate);
			rec.put("pri", pri);
			rec.put("sumamt", sumamt);
			rec.put("valamt", valamt);
			rec.put("wasamt", wasamt);
			rec.put("cur", cur);
			rec.put("hodamt", hodamt);
			rec.put("covamt", covamt);
			rec.put("rmk", rmk);
			lst535.add(rec);
			if("".equals(hodamt))hodamt="0";
			h=h.add(new BigDecimal(hodamt.replace("," , ".")));
			if("".equals(covamt))covamt="0";
			c=c.add(new BigDecimal(covamt.replace("," , ".")));
		}
		/**msgend
		 * start
		 */
		String cur;//msgCur
		hodamt=getLastValueByPath(list,"C.R76.1");
		cur="";
		if(hodamt.length()>=3){
			cur=hodamt.substring(0,3);//币别
			hodamt=hodamt.substring(3);
		}
		covamt=getLastValueByPath(list,"C.R76.2");
		if(covamt.length()>=3){
			covamt=covamt.substring(3);
		}
		head.put("cur", cur);
		head.put("hodamt", hodamt);
		head.put("covamt", covamt);
		head.put("h", h.toString());
		head.put("c", c.toString());
		/**
		 * end
		 */
		System.out.print("satno:"+satno);
		System.out.print("	|pagnum:"+pagnum);
		System.out.print("	|pagflg:"+pagflg);
		System.out.print("	|ref:"+ref);
		System.out.print("	|flg:"+flg);
		System.out.print("	|linkref:"+linkref);
		System.out.print("	|dat:"+dat);
		System.out.print("	|sfr:"+sfr);
		System.out.print("	|acc:"+acc);
		System.out.print("	|cur:"+cur);
		System.out.print("	|hodamt:"+hodamt);
		System.out.print("	|h:"+h);
		System.out.print("	|c:"+c);
		System.out.println("	|covamt:"+covamt);
		// The header is again the last element, after the records.
		lst535.add(head);
		return lst535;
	}
	
	/**
	 * Same lookups and result layout as parse535 and parse536. Each copy stands alone, so a change
	 * to one is not seen by the other two.
	 */
	public static List<Map> parse537(List<String[]> list){
		if(list==null || list.size()==0){
			return null;
		}
		List<Map> lst535=new ArrayList<Map>();
		/**msghead
		 * start
		 */
		Map<String,String> head=new HashMap<String, String>();
		String satno=getLastValueByPath(list,"A","13A");//stlmsgSatNo
		String pagnum=getValueByPath(list,"A","28E");//msgpagNum
		String pagflg=getLastValue(pagnum);
		pagnum=getFirstValue(pagnum);
		String ref=getLastValueByPath(list,"A","20C");//:SEME//msgRef
		String flg=getValueByPath(list,"A","23G");//NEWM/CAME/COAM
		String linkref=null;//msgLinkRef
		if(flg.indexOf("CANC")>=0){
			linkref=getValueByPath(list,"A.A1","13A");//linkalias
		}else{
			linkref="";
		}
		String dat=getLastValueByPath(list,"A.R6.1");//msgdat
		String sfr=getLastValueByPath(list,"A.R7.1");//bicSfr
		String acc=getLastValueByPath(list,"A","97A","97B");//msgAcc
		head.put("satno", satno);
		head.put("pagnum", pagnum);
		head.put("pagflg", pagflg);
		head.put("ref", ref);
		head.put("flg", flg);
		head.put("linkref", linkref);
		head.put("dat", dat);
		head.put("sfr", sfr);
		head.put("acc", acc);
		/**
		 * end
		 */
		Map<String,String> rec=new HashMap<String, String>();
		String blk;//字段B
		String indref;//sctySubAcc
		String valdat;//faceValDat
		String rate;
		String pri;//cryFacAmt
		String sumamt;//stlAmt
		String valamt;//faceVal
		String wasamt;//costPri
		String hodamt;//holdingBal
		String covamt;//coverdBal
		String rmk;
		int cnt=getCountByPath(list,"B.B1");
		BigDecimal h=new BigDecimal(0);
		BigDecimal c=new BigDecimal(0);
		for(int i=1;i<=cnt;i++){
			rec=new HashMap<String, String>();
			if(i==10){
				rec.clear();
			}
			blk=getValueByPath(list,"B.B1."+i,"35B");
			indref="";
			if(blk.startsWith("ISIN")){
				indref=blk.substring(5,17);
			}
			valdat=getLastValueByPath(list,"B.B1."+i+".B1a.R28.2");//子节点
			rate=getLastValueByPath(list,"B.B1."+i+".B1a.R29");
			pri=getLastValueByPath(list,"B.B1."+i,"90A");
			sumamt=getLastValueByPath(list,"B.B1."+i+".R41.1");
			valamt=getLastValueByPath(list,"B.B1."+i+".R41.2");
			wasamt=getLastValueByPath(list,"B.B1."+i+".B1b.R43");
			getLastValueByPath(list,"B.B1."+i+".B1b.R44");
			hodamt=getLastValueByPath(list,"B.B1."+i+".R61.1");
			String cur="";
			if(hodamt.length()>=3){
				cur=hodamt.substring(0,3);//币别
				hodamt=hodamt.substring(3);
			}
			covamt=getLastValueByPath(list,"B.B1."+i+".R61.3");
			if(covamt.length()>=3){
				covamt=covamt.substring(3);
			}
			rmk=getLastValueByPath(list,"B.B1."+i,"70E");
			System.out.print("indref:"+indref);
			System.out.print("	|valdat:"+valdat);
			System.out.print("	|rate:"+rate);
			System.out.print("	|pri:"+pri);
			System.out.print("	|sumamt:"+sumamt);
			System.out.print("	|valamt:"+valamt);
			System.out.print("	|wasamt:"+wasamt);
			System.out.print("	|cur:"+cur);
			System.out.print("	|hodamt:"+hodamt);
			System.out.print("	|covamt:"+covamt);
			System.out.println("	|rmk:"+rmk);
			rec.put("blk", blk);
			rec.put("indref", indref);
			rec.put("valdat", valdat);
			rec.put("rate",rate);
			rec.put("pri", pri);
			rec.put("sumamt", sumamt);
			rec.put("valamt", valamt);
			rec.put("wasamt", wasamt);
			rec.put("cur", cur);
			rec.put("hodamt", hodamt);
			rec.put("covamt", covamt);
			rec.put("rmk", rmk);
			lst535.add(rec);
			if("".equals(hodamt))hodamt="0";
			h=h.add(new BigDecimal(hodamt.replace("," , ".")));
			if("".equals(covamt))covamt="0";
			c=c.add(new BigDecimal(covamt.replace("," , ".")));
		}
		/**msgend
		 * start
		 */
		String cur;//msgCur
		hodamt=getLastValueByPath(list,"C.R76.1");
		cur="";
		if(hodamt.length()>=3){
			cur=hodamt.substring(0,3);//币别
			hodamt=hodamt.substring(3);
		}
		covamt=getLastValueByPath(list,"C.R76.2");
		if(covamt.length()>=3){
			covamt=covamt.substring(3);
		}
		head.put("cur", cur);
		head.put("hodamt", hodamt);
		head.put("covamt", covamt);
		head.put("h", h.toString());
		head.put("c", c.toString());
		/**
		 * end
		 */
		System.out.print("satno:"+satno);
		System.out.print("	|pagnum:"+pagnum);
		System.out.print("	|pagflg:"+pagflg);
		System.out.print("	|ref:"+ref);
		System.out.print("	|flg:"+flg);
		System.out.print("	|linkref:"+linkref);
		System.out.print("	|dat:"+dat);
		System.out.print("	|sfr:"+sfr);
		System.out.print("	|acc:"+acc);
		System.out.print("	|cur:"+cur);
		System.out.print("	|hodamt:"+hodamt);
		System.out.print("	|h:"+h);
		System.out.print("	|c:"+c);
		System.out.println("	|covamt:"+covamt);
		lst535.add(head);
		return lst535;
	}
	
	/**
	 * Gets the full value from getValueByPath, then keeps only the part after its last '/', so
	 * ":SEME//REF1" gives "REF1". A blank path makes getValueByPath return null, which
	 * getLastValue does not accept.
	 */
	public static String getLastValueByPath(List<String[]> list,String path,String... tag){
		String s=getValueByPath(list,path,tag);
		return getLastValue(s);
	}
	
	/**
	 * Returns the text after the last '/'. With no '/', lastIndexOf gives -1 and the whole string
	 * is returned.
	 */
	private static String getLastValue(String s){
		int i=s.lastIndexOf("/");
		return s.substring(i+1);
	}
	
	/**
	 * Returns the text before the first '/'. The string must contain a '/', because -1 as the end
	 * index throws.
	 */
	private static String getFirstValue(String s){
		int i=s.indexOf("/");
		return s.substring(0, i);
	}
	
	/**
	 * Scans rows in list order and returns the value of the first row whose key starts with the
	 * path key. When tags are given, the key must also continue with one of the tags, tried in the
	 * order passed; path "A" with tag "97A" tests the prefix "A,1,97A". Returns null for a blank
	 * path and "" when no row fits. The trailing comma in the key keeps cycle 1 from matching rows
	 * of cycle 10 or later.
	 */
	public static String getValueByPath(List<String[]> list,String path,String... tag){
		if(path==null || path.trim().length()==0){
			return null;
		}
		String key=getPathKey(path);
		for(String[] row:list){
			if(row.length>=2){
				if(row[0].startsWith(key)){
					if(tag==null || tag.length==0){
						return row[1];
					}
					for(String t:tag){
						String k=key;
						k+=t;
						if(row[0].startsWith(k)){
							return row[1];
						}
					}
				}
			}
		}
		return "";
	}
	
	/**
	 * Counts distinct repetitions under a path by cutting the last two characters (the final cycle
	 * and its comma) from its key, then collecting each matching row's key up to two characters
	 * past that point. For "B.B1", the key "B,1,B1,1," becomes "B,1,B1,", and rows of cycles 1, 2
	 * and 10 add "B,1,B1,1,", "B,1,B1,2," and "B,1,B1,10", so the count is 3.
	 */
	public static int getCountByPath(List<String[]> list,String path){
		if(path==null || path.trim().length()==0){
			return 0;
		}
		String key=getPathKey(path);
		key=key.substring(0, key.length()-2);
		Map<String,String> m=new HashMap<String, String>();
		for(String[] row:list){
			if(row.length>=2){
				if(row[0].startsWith(key)){
					// Two characters past the cut are a digit and a comma for cycles 1 to 9, and
					// two digits for cycles 10 to 99. Cycles that share their first two digits,
					// such as 100 and 101, fall into one entry. A matching row key shorter than
					// this throws.
					m.put(row[0].substring(0, key.length()+2), "");
				}
			}
		}
		return m.size();
	}
	
	/**
	 * Turns a dotted path into the comma-joined prefix used in row keys. Each name becomes
	 * name,cycle, with cycle 1 when no number follows it. "A" gives "A,1,", "A.R6.1" gives
	 * "A,1,R6,1," and "B.B1.3.B1a.R28.2" gives "B,1,B1,3,B1a,1,R28,2,".
	 */
	private static String getPathKey(String path){
		// The pattern needs a dot after every segment, so one is added at the end.
		if(!path.endsWith(".")){
			path+=".";
		}
		// A segment is a name starting with a letter, optionally followed by a dot and digits,
		// then a dot. find skips any text between matches that fits no segment.
		Pattern patternLast=Pattern.compile("(([A-Za-z]{1}\\w*)(\\.(\\d+))?\\.)");
		Matcher m=patternLast.matcher(path);
		String key="";
		String mod=null;
		String cyc=null;
		while(m.find()){
			if(m.group(2)==null){
				mod="";
			}else{
				mod=m.group(2);
			}
			if(m.group(4)==null){
				cyc="1";
			}else{
				cyc=m.group(4);
			}
			key+=mod+","+cyc+",";
		}
		return key;
	}
	
	/**
	 * Runs parse950_61 on two sample lines and discards the result. Both lines match, so nothing
	 * is printed. In the first line, ownref is "5115450121", othref is "C0021430507501" and inf is
	 * "a", taken after the CR LF.
	 */
	public static void main(String[] args){
		List<String> lines=new ArrayList<String>();
		lines.add("120522CD1000000,00S2025115450121//C0021430507501\r\na");
		lines.add("120522CD800000,00S202SWF OF 12/05/18//C0021431532101");
		parse950_61(lines);
	}
	
}
