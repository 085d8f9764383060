/*
 * Builds a settlement request, turns the settlement reply into eight-column rows, and writes those
 * rows into a delimited reconciliation file. The file is then sent to a file server and through
 * TuxedoFileConnect. getResponseListFile emits rows in the column order dealCheck reads:
 * tmtNumber, timestamp, two country codes, currency, then three amounts. The class keeps no state
 * besides its logger.
 */
package cn.com.quavovik.psbc.service.coin;

import cn.com.quavovik.psbc.client.imp.FileImp;
import cn.com.quavovik.psbc.coinstar.cxf.PayoutTransactionEntity;
import cn.com.quavovik.psbc.service.cointran.TuxedoFileConnect;
import cn.com.quavovik.psbc.util.ConstUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransCoin {
	static final Log log = LogFactory.getLog(TransCoin.class);	

	/**
	 * Returns null if either argument is null; otherwise returns a request with a fixed PCODE plus
	 * the agent and date.
	 */
	public static Map<String, Object> SetSettleToMap(String AgentId, String date) {

		if (AgentId == null || date == null) {
			return null;
		}
		Map<String, Object> map = new HashMap<>();
		map.put("PCODE", "XXXXXX");
		map.put("AgentId", AgentId);
		map.put("SettlementDate", date);
		return map;
	}
	
	
	/**
	 * Produces 10,000 identical rows of the same shape. The fifth column is an Integer here where
	 * getResponseListFile puts a String, and dealCheck's %-3s format accepts either.
	 */
	public static List<List<Object>> TestList() {
		List<List<Object>> list = new ArrayList<List<Object>>();
		for (int i = 0; i < 10000; i++) {
			List<Object> lst = new ArrayList<Object>();
			lst.add("1111");
			lst.add("20120301112233");
			lst.add("Ch");
			lst.add("Am");
			lst.add(Integer.valueOf(506));
			lst.add(Double.valueOf(123.00));
			lst.add(Double.valueOf(466.03));
			lst.add(Double.valueOf(1.02));
			list.add(lst);
		}
		
		return list;
	}
	

	// 获取结算文件各项字段值
	public static List<List<Object>> getResponseListFile(Map<String, Object> map, String AgentId, Map<String, String> cntmap) {
		List<List<Object>> list = new ArrayList<>(); // 信息列表
		// Returns null when the reply has no PayoutTransactions entry; an empty list gives an
		// empty result.
		List<PayoutTransactionEntity> payoutlist = (List<PayoutTransactionEntity>) map.get("PayoutTransactions");// 从返回的信息中取出该字段信息
		if (payoutlist == null) {
			return null;
		}
		log.info("paoutlist=" + payoutlist);
		for (int i = 0; i < payoutlist.size(); i++) {
			List<Object> lst = new ArrayList<>();

			// 元素实际为反序列化得到的Map
			@SuppressWarnings("unchecked")
			Map<String, Object> mm = (Map<String, Object>) (Object) payoutlist.get(i);
			double tntNmber = (double) mm.get("tmtNumber");
			// %f prints six decimals, so 1234.0 becomes "1234.000000" and the substring keeps
			// "1234", dropping any fraction.
			String tmtnumber = String.format("%f", tntNmber);
			tmtnumber = tmtnumber.substring(0, tmtnumber.indexOf("."));
			lst.add(tmtnumber);
			lst.add(ConstUtil.StringMapToString(mm.get("transactionDate")));
			// A country code missing from cntmap makes trim throw NullPointerException, which
			// aborts the whole conversion.
			lst.add(cntmap.get((String) mm.get("originatingCountry")).trim());
			lst.add(cntmap.get((String) mm.get("destinationCountry")).trim());
			String cur = "";
			log.info("NowAgentId=" + AgentId);
			// Currency depends only on AgentId, so every row from one call gets the same code; an
			// unlisted agent gets "XXX".
			if ("162216".equals(AgentId))
				cur = "840";
			else if ("162217".equals(AgentId))
				cur = "978";
			else if ("162218".equals(AgentId))
				cur = "826";
			else
				cur = "XXX";
			lst.add(cur);
			lst.add(mm.get("payoutAmount"));
			lst.add(mm.get("agentCommision"));
			lst.add(mm.get("payableToAgent"));
			list.add(lst);
		}
		return list;
	}

	// 处理对账文件
	public static Map<String, Object> dealCheck(String accdat, List<List<Object>> lst, String filePath, String fileName) {
		Map<String, Object> map = new HashMap<String, Object>();

		double totalAmt = 0;
		double cancelAmt = 0;
		double yewuAmt = 0;
		double yuliuAmt = 0;
		boolean flag = false;

		try {
			StringWriter sw = new StringWriter();
			BufferedWriter bw = new BufferedWriter(sw);
			if (lst.size() > 0) {
				bw.newLine();
			}
			int cnt = 0;
			for (List<Object> list : lst) {
				// Rows without exactly eight elements are skipped and receive no sequence number.
				if (list.size() != 8) {
					continue;
				}
				cnt++;
				// 序号域
				bw.write(String.format("%08d", cnt));
				bw.write("|+|");

				bw.write((String) list.get(0));
				bw.write("|+|");
				// 交易日期+交易时间域
				bw.write(String.format("%-14s", list.get(1)));
				bw.write("|+|");
				// 来源国家属域
				bw.write(String.format("%-2s", list.get(2)));
				bw.write("|+|");
				// 目的国家属域
				bw.write(String.format("%-2s", list.get(3)));
				bw.write("|+|");
				// 交易货币码
				bw.write(String.format("%-3s", list.get(4)));
				bw.write("|+|");
				// 交易金额
				totalAmt += (double) list.get(5);
				bw.write(ConstUtil.Amount16ToString((double) list.get(5)));
				bw.write("|+|");
				// 业务方真实收取金额
				yewuAmt += (double) list.get(6);
				bw.write(ConstUtil.Amount16ToString((double) list.get(6)));
				bw.write("|+|");
				// 预留域
				yuliuAmt += (double) list.get(7);
				bw.write(ConstUtil.Amount16ToString((double) list.get(7)));
				bw.write("|-|");

				if (cnt != lst.size()) {
					bw.newLine();
				}
			}

			bw.flush();
			sw.flush();
			StringBuffer plbuf = sw.getBuffer();
			StringBuilder hdbuf = new StringBuilder();
			// The header is inserted before the rows: two rows give "00000002|+|", then accdat and
			// "|-|".
			hdbuf.append(String.format("%08d", lst.size()));
			hdbuf.append("|+|");
			hdbuf.append(accdat);
			hdbuf.append("|-|");
			plbuf.insert(0, hdbuf);
			File file = new File(filePath ,fileName);
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(plbuf.toString().getBytes());
			fos.close();
			log.info("文件路径："+file.getPath());
			
			// 上送文件服务器
			FileImp fimp = new FileImp();
			boolean flg = fimp.fsUpload(file.getPath());
			// The file-server result is only logged and does not affect the returned code.
			if(flg)log.info("uploadToFileServerSuccess.");else log.info("uploadToFileServerFailure.");

			// 连接tux服务器并且上传文件
			TuxedoFileConnect conn = new TuxedoFileConnect(file);
			// Only a successful Tuxedo upload sets code true and adds filesize and the totals;
			// otherwise the map holds just code false.
			if (conn.UploadFile()) {
				flag = true;
				map.put("filesize", file.length());
				map.put("totalAmt", totalAmt);
				map.put("cancelAmt", cancelAmt);
				map.put("yewuAmt", yewuAmt);
				map.put("yuliuAmt", yuliuAmt);
			}
		} catch (Exception e) {
			map.put("code", false);
			log.error("guojiyewu发送批量对账error:", e);
		}

		map.put("code", flag);
		return map;
	}

}
