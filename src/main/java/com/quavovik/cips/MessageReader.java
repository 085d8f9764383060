/*
 * Turns a JSON file of flat key/value pairs into one of three CIPS JSON messages and writes it to
 * a stream. generCipsFromLj2 reads the file through read and parses it with Gson into a raw Map.
 * The PCODE value then picks the builder: 628550 gives cips.111, 628560 gives cips.301 and 628570
 * gives cips.302. Each builder copies source keys such as FILLER1.n and NOTEINFO.n into a new map,
 * reformats dates, times and amounts, and serializes that map with JsonConvertor. The builders
 * share no state, so they can also be called directly with an already parsed map.
 */
package com.quavovik.cips;

import cn.com.quavovik.psbc.util.ConstUtil;

import com.quavovik.eibs.interfaceWork.json.JsonConvertor;
import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.sss.common.model.IStream;

public class MessageReader {
	/**
	 * Shared logger; the parsed source map is logged at debug level and the cips.111 result at
	 * info level.
	 */
	final static Log log = LogFactory.getLog(MessageReader.class);
	
	/**
	 * Returns the PCODE of the message that was written, or null when the file yields no map, the
	 * PCODE matches no builder, or the write throws.
	 */
	public static String generCipsFromLj2(String path,IStream stream){
		String srcmsg = MessageReader.read(path);
		if(srcmsg == null)return null;
		Gson gson = new Gson();
		@SuppressWarnings({ "rawtypes" })
		Map msgMap = gson.fromJson(srcmsg, Map.class);
		// an unreadable or empty file yields no map
		if(msgMap == null)return null;
		log.debug(msgMap);
		String msg = null;
		// Only one of the three checks can match, since all compare the same value; an absent or
		// unknown PCODE leaves msg null.
		String pcode = (String) msgMap.get("PCODE");
		if ("628550".equals(pcode)) {
			msg = generCips111Message(msgMap);
		}
		if ("628560".equals(pcode)) {
			msg = generCips301Message(msgMap);
		}
		if ("628570".equals(pcode)) {
			msg = generCips302Message(msgMap);
		}
		if(msg == null)return null;
		try {
			// IOUtils.write encodes the string with the platform default charset; the stream is
			// not closed here, so closing it stays with the caller.
			IOUtils.write(msg, stream.getOutputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return pcode;
	}

	/**
	 * Returns the whole file decoded with the platform default charset, or an empty string when
	 * reading throws.
	 */
	public static String read(String path) {
		String content = "";
		try {
			content = FileUtils.readFileToString(new File(path));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}

	/**
	 * Builds a cips.111 message. LOCALDATE, INIDATE and FILLER1.3 must be strings of at least 8
	 * characters and LOCALTIME at least 6, or the substring calls throw to the caller; a
	 * non-string value in any (String) cast throws ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public static String generCips111Message(@SuppressWarnings("rawtypes") Map msgMap) {
		Map<String, Object> jsnMap = new HashMap<String, Object>();
		String ownref = (String) msgMap.get("FILLER1.0");
		jsnMap.put("MsgId", ownref);
		// HMsgRef is sent as an empty string by all three builders.
		jsnMap.put("HMsgRef", "");
		// The same NOTEINFO.7 and NOTEINFO.3 values reappear below as PayDirMmbId and RecDirMmbId.
		jsnMap.put("HSender", msgMap.get("NOTEINFO.7"));
		jsnMap.put("HReceiver", msgMap.get("NOTEINFO.3"));
		String snddat = (String) msgMap.get("LOCALDATE");
		// HSendDate keeps the unformatted LOCALDATE, while CreDtTm below gets the reformatted one.
		jsnMap.put("HSendDate", snddat);
		jsnMap.put("Tp", "cips.111.001.01");
		// Splitting at 4 and 6 turns AAAAMMDD into AAAA-MM-DD plus a trailing T; with LOCALTIME
		// hhmmss turned into hh:mm:ss, CreDtTm reads AAAA-MM-DDThh:mm:ss.
		snddat = snddat.substring(0, 4) + "-" + snddat.substring(4, 6) + "-" + snddat.substring(6, 8) + "T";
		String dattim = (String) msgMap.get("LOCALTIME");
		dattim = dattim.substring(0, 2) + ":" + dattim.substring(2, 4) + ":" + dattim.substring(4, 6);
		jsnMap.put("CreDtTm", snddat + dattim);
		// Provisional value; the TRANBRANCH block near the end replaces OrgNumber with a trimmed
		// string or an empty string.
		jsnMap.put("OrgNumber", msgMap.get("TRANBRANCH"));
		jsnMap.put("NbOfTxs", "1");
		jsnMap.put("SttlmMtd", "CLRG");
		jsnMap.put("EndToEndId", "NONE");// 交易端到端参考编号
		jsnMap.put("TxId", ownref);
		jsnMap.put("Prtry", msgMap.get("FILLER1.1"));// 直接业务关联号/SET唯一序号
		String cur = (String) msgMap.get("CURRENCY");
		// Only currency 156 is renamed to CNY; any other code is copied unchanged into the amount
		// prefix.
		if ("156".equals(cur)) {
			cur = "CNY";
		}
		// Gson parses JSON numbers in a raw Map as Double, so going through toString accepts
		// AMOUNT as either a number or a numeric string; a missing AMOUNT throws
		// NullPointerException.
		double amount = Double.parseDouble(msgMap.get("AMOUNT").toString());
		// Always two decimals: AMOUNT 1234.5 with currency 156 gives IntrBkSttlmAmt CNY1234.50,
		// with no separator between code and amount.
		String samt = String.format("%.2f", amount);
		jsnMap.put("IntrBkSttlmAmt", cur + "" + samt);
		String valdat = (String) msgMap.get("INIDATE");
		valdat = valdat.substring(0, 4) + "-" + valdat.substring(4, 6) + "-" + valdat.substring(6, 8);
		jsnMap.put("IntrBkSttlmDt", valdat);
		jsnMap.put("SttlmPrty", msgMap.get("FILLER1.2"));
		jsnMap.put("ChrgBr", msgMap.get("FILLER1.4"));
		jsnMap.put("PayDirMmbId", msgMap.get("NOTEINFO.7"));
		jsnMap.put("PayIndMmbId", msgMap.get("FILLER1.5"));
		jsnMap.put("RecDirMmbId", msgMap.get("NOTEINFO.3"));
		jsnMap.put("RecIndMmbId", msgMap.get("FILLER1.6"));
		// Optional text fields are trimmed when ConstUtil.isEmpty rejects them and otherwise sent
		// as an empty string, so each of these keys appears in the output either way.
		if (!ConstUtil.isEmpty(msgMap.get("NOTEINFO.5"))) {
			jsnMap.put("PayerNm", msgMap.get("NOTEINFO.5").toString().trim());
		} else {
			jsnMap.put("PayerNm", "");
		}
		if (!ConstUtil.isEmpty(msgMap.get("NOTEINFO.6"))) {
			jsnMap.put("PayerAdr", msgMap.get("NOTEINFO.6").toString().trim());
		} else {
			jsnMap.put("PayerAdr", "");
		}
		jsnMap.put("PayerId", msgMap.get("NOTEINFO.4"));
		jsnMap.put("PayerMmbId", msgMap.get("FILLER1.7"));
		if (!ConstUtil.isEmpty(msgMap.get("FILLER1.8"))) {
			jsnMap.put("PayerMmbNm", msgMap.get("FILLER1.8").toString().trim());// 汇款人开户银行
		} else {
			jsnMap.put("PayerMmbNm", "");
		}
		jsnMap.put("RecMmbId", msgMap.get("FILLER1.9"));
		if (!ConstUtil.isEmpty(msgMap.get("FILLER1.10"))) {
			jsnMap.put("RecMmbNm", msgMap.get("FILLER1.10").toString().trim());// 收款人开户银行
		} else {
			jsnMap.put("RecMmbNm", "");
		}
		if (!ConstUtil.isEmpty(msgMap.get("NOTEINFO.1"))) {
			jsnMap.put("RecNm", msgMap.get("NOTEINFO.1").toString().trim());
		} else {
			jsnMap.put("RecNm", "");
		}
		if (!ConstUtil.isEmpty(msgMap.get("NOTEINFO.2"))) {
			jsnMap.put("RecAdr", msgMap.get("NOTEINFO.2").toString().trim());
		} else {
			jsnMap.put("RecAdr", "");
		}
		jsnMap.put("RecId", msgMap.get("NOTEINFO.0"));
		// Ustrd is a one-element array when FILLER1.11 has text but a plain empty string
		// otherwise, so the JSON type of this field differs between the two cases.
		if (!ConstUtil.isEmpty(msgMap.get("FILLER1.11"))) {
			String[] ustrd = new String[1];
			ustrd[0] = msgMap.get("FILLER1.11").toString().trim();
			jsnMap.put("Ustrd", ustrd);
		} else {
			jsnMap.put("Ustrd", "");
		}
		String setdat = (String) msgMap.get("FILLER1.3");
		setdat = setdat.substring(0, 4) + "-" + setdat.substring(4, 6) + "-" + setdat.substring(6, 8);
		jsnMap.put("XpctdSttlmDt", setdat);
		if (!ConstUtil.isEmpty(msgMap.get("TRANBRANCH"))) {
			jsnMap.put("OrgNumber", msgMap.get("TRANBRANCH").toString().trim());// 机构号
		} else {
			jsnMap.put("OrgNumber", "");
		}
		String json = JsonConvertor.mapToString(jsnMap);
		log.info("json:" + json);
		return json;
	}

	/**
	 * Builds a cips.301 message: the same header fields as cips.111, then Assgnr from FILLER1.1
	 * and FILLER1.2, Assgne from FILLER1.3 with an empty Id, and a Case map that points at the
	 * original message.
	 */
	@SuppressWarnings("unchecked")
	public static String generCips301Message(@SuppressWarnings("rawtypes") Map msgMap) {
		Map<String, Object> jsnMap = new HashMap<String, Object>();
		String ownref = (String) msgMap.get("FILLER1.0");
		jsnMap.put("MsgId", ownref);
		jsnMap.put("HMsgRef", "");
		jsnMap.put("HSender", msgMap.get("FILLER1.1"));
		jsnMap.put("HReceiver", msgMap.get("FILLER1.3"));
		String snddat = (String) msgMap.get("LOCALDATE");
		jsnMap.put("HSendDate", snddat);
		jsnMap.put("Tp", "cips.301.001.01");
		snddat = snddat.substring(0, 4) + "-" + snddat.substring(4, 6) + "-" + snddat.substring(6, 8) + "T";
		String dattim = (String) msgMap.get("LOCALTIME");
		dattim = dattim.substring(0, 2) + ":" + dattim.substring(2, 4) + ":" + dattim.substring(4, 6);
		jsnMap.put("CreDtTm", snddat + dattim);
		Map<String, Object> submap1 = new HashMap<String, Object>();
		submap1.put("MmbId", msgMap.get("FILLER1.1"));
		submap1.put("Id", msgMap.get("FILLER1.2"));
		jsnMap.put("Assgnr", submap1);
		Map<String, Object> submap2 = new HashMap<String, Object>();
		submap2.put("MmbId", msgMap.get("FILLER1.3"));
		submap2.put("Id", "");
		jsnMap.put("Assgne", submap2);
		Map<String, Object> casmap = new HashMap<String, Object>();
		casmap.put("OrgnlMsgId", msgMap.get("FILLER1.4"));
		casmap.put("OrgnlMmbId", msgMap.get("FILLER1.5"));
		String orgtyp = (String) msgMap.get("ORGMSGTYPE");
		// ORGMSGTYPE uses the same codes as PCODE; any other value, null included, falls through
		// to cips.302.
		if ("628550".equals(orgtyp)) {
			casmap.put("OrgnlTp", "cips.111.001.01");
		} else if ("628560".equals(orgtyp)) {
			casmap.put("OrgnlTp", "cips.301.001.01");
		} else {
			casmap.put("OrgnlTp", "cips.302.001.01");
		}
		casmap.put("OrgnlEndToEndId", "NONE");
		String cur = (String) msgMap.get("CURRENCY");
		if ("156".equals(cur)) {
			cur = "CNY";
		}
		// The amount comes from ORGAMOUNT, not AMOUNT, but is formatted the same way, e.g.
		// ORGAMOUNT 50 with currency 156 gives CNY50.00.
		double amount = Double.parseDouble(msgMap.get("ORGAMOUNT").toString());
		String samt = String.format("%.2f", amount);
		casmap.put("OrgnlIntrBkSttlmAmt", cur + "" + samt);
		casmap.put("Cntt", msgMap.get("FILLER1.6"));

		jsnMap.put("Case", casmap);
		String json = JsonConvertor.mapToString(jsnMap);
		return json;
	}
	
	/**
	 * Builds a cips.302 message. Unlike cips.301, FILLER1.1 and FILLER1.2 fill Assgne and
	 * FILLER1.3 and FILLER1.4 fill Assgnr. OrgnlTp, OrgnlMmbId, OrgnlMsgId and the original amount
	 * sit at the top level, while Case holds only FILLER1.5 and FILLER1.3.
	 */
	@SuppressWarnings("unchecked")
	public static String generCips302Message(@SuppressWarnings("rawtypes") Map msgMap) {
		Map<String, Object> jsnMap = new HashMap<String, Object>();
		String ownref = (String) msgMap.get("FILLER1.0");
		jsnMap.put("MsgId", ownref);
		jsnMap.put("HMsgRef", "");
		jsnMap.put("HSender", msgMap.get("FILLER1.1"));
		jsnMap.put("HReceiver", msgMap.get("FILLER1.3"));
		String snddat = (String) msgMap.get("LOCALDATE");
		jsnMap.put("HSendDate", snddat);
		jsnMap.put("Tp", "cips.302.001.01");
		snddat = snddat.substring(0, 4) + "-" + snddat.substring(4, 6) + "-" + snddat.substring(6, 8) + "T";
		String dattim = (String) msgMap.get("LOCALTIME");
		dattim = dattim.substring(0, 2) + ":" + dattim.substring(2, 4) + ":" + dattim.substring(4, 6);
		jsnMap.put("CreDtTm", snddat + dattim);
		Map<String, Object> submap1 = new HashMap<String, Object>();
		submap1.put("MmbId", msgMap.get("FILLER1.1"));
		submap1.put("Id", msgMap.get("FILLER1.2"));
		jsnMap.put("Assgne", submap1);
		Map<String, Object> submap2 = new HashMap<String, Object>();
		submap2.put("MmbId", msgMap.get("FILLER1.3"));
		submap2.put("Id", msgMap.get("FILLER1.4"));
		jsnMap.put("Assgnr", submap2);
		Map<String, Object> casmap = new HashMap<String, Object>();
		casmap.put("OrgnlMsgId", msgMap.get("FILLER1.5"));
		// FILLER1.3 is used three times here: HReceiver, the Assgnr MmbId and the Case OrgnlMmbId.
		casmap.put("OrgnlMmbId", msgMap.get("FILLER1.3"));
		jsnMap.put("Case", casmap);
		// DbtAuthstn is put as the string "false", not as a Boolean.
		jsnMap.put("DbtAuthstn", "false");
		jsnMap.put("Rsn", msgMap.get("FILLER1.8"));
		String orgtyp = (String) msgMap.get("ORGMSGTYPE");
		if ("628550".equals(orgtyp)) {
			jsnMap.put("OrgnlTp", "cips.111.001.01");
		} else if ("628560".equals(orgtyp)) {
			jsnMap.put("OrgnlTp", "cips.301.001.01");
		} else {
			jsnMap.put("OrgnlTp", "cips.302.001.01");
		}
		jsnMap.put("OrgnlMmbId", msgMap.get("FILLER1.6"));
		jsnMap.put("OrgnlMsgId", msgMap.get("FILLER1.7"));
		jsnMap.put("OrgnlEndToEndId", "NONE");
		String cur = (String) msgMap.get("CURRENCY");
		if ("156".equals(cur)) {
			cur = "CNY";
		}
		double amount = Double.parseDouble(msgMap.get("ORGAMOUNT").toString());
		String samt = String.format("%.2f", amount);
		jsnMap.put("OrgnlIntrBkSttlmAmt", cur + "" + samt);
		String json = JsonConvertor.mapToString(jsnMap);
		return json;
	}

	public static void main(String[] args) {
		
	}
}
