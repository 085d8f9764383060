/*
 * Turns a received RIA OrderImport XML document into nested maps of order fields, and writes the
 * matching acknowledgement XML file. The constructor passes the raw XML to the base resolver and
 * keeps the source file name. getXmlResultMap then reads each Order element under the root element
 * held by that base class. storeAckFile later repeats the kept file name in each acknowledgement
 * it writes. Callers supply the acknowledgement rows themselves, one map per entry, so the two
 * methods share only that file name.
 */
package cn.com.quavovik.psbc.service.ria.handle;

import cn.com.quavovik.psbc.service.postalunion.handle.PostalUnionMessageWriter;
import cn.com.quavovik.psbc.util.DateUtil;

import com.quavovik.swift.SwtBufferedWriter;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jdom2.Element;

/**
 * <p>Title:受理接收汇款信息解析及确认</p>
 * <p>接收RIA OrderImport消息</p>
 */
public class OrderImportMessageResolver extends AbsReceiveMessageResolver {

	static final Log log = LogFactory.getLog(OrderImportMessageResolver.class);

	/**
	 * Stays an empty string until the constructor sets it, and storeAckFile reads it back for
	 * every SourceFileName element.
	 */
	private String fileName = "";

	public OrderImportMessageResolver(String fileName,String xml) {
		super(xml);
		this.fileName = fileName;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> getXmlResultMap() {

		// LinkedHashMap keeps insertion order, so a caller iterating the result sees Type,
		// OrderListSize and OrderList in that order.
		Map<String, Object> orderImportMap = new LinkedHashMap<String, Object>();

		// 划拨单
		List<Element> orderElementList = rootElement.getChildren("Order");
		// JDOM2's getChildren returns an empty list rather than null when no Order element exists.
		// A document without orders still yields Type "O", OrderListSize 0 and an empty OrderList.
		if (null != orderElementList) {
			orderImportMap.put("Type", "O");
			// The count is stored as an Integer next to String and List values, which is why the
			// result map holds Object values.
			orderImportMap.put("OrderListSize", orderElementList.size());
			List<Map<String, String>> orderMapList = new ArrayList<Map<String, String>>();
			for (Element orderElement : orderElementList) {
				Map<String, String> orderMap = new LinkedHashMap<String, String>();
				// Each of these top-level children must be present, because getChildText returns
				// null for an absent child and trim would then throw NullPointerException, ending
				// the whole parse. A present but empty child becomes an empty string, and
				// surrounding whitespace is removed.
				put(orderMap, "SendingCorrespID", orderElement.getChildText("SendingCorrespID").trim());
				put(orderMap, "OrderNo", orderElement.getChildText("OrderNo").trim());
				put(orderMap, "PIN", orderElement.getChildText("PIN").trim());
				put(orderMap, "PayingCorrespSeqID", orderElement.getChildText("PayingCorrespSeqID").trim());
				put(orderMap, "SalesDate", orderElement.getChildText("SalesDate").trim());
				put(orderMap, "SalesTime", orderElement.getChildText("SalesTime").trim());
				put(orderMap, "CountryFrom", orderElement.getChildText("CountryFrom").trim());
				put(orderMap, "CountryTo", orderElement.getChildText("CountryTo").trim());
				put(orderMap, "CorrespLocID", orderElement.getChildText("CorrespLocID").trim());
				put(orderMap, "SendingCorrespBranchCode", orderElement.getChildText("SendingCorrespBranchCode").trim());
				put(orderMap, "BeneQuestion", orderElement.getChildText("BeneQuestion").trim());
				put(orderMap, "BeneAnswer", orderElement.getChildText("BeneAnswer").trim());
				put(orderMap, "PmtInstruction", orderElement.getChildText("PmtInstruction").trim());
				put(orderMap, "PromoCode", orderElement.getChildText("PromoCode").trim());
				put(orderMap, "PromoCodeType", orderElement.getChildText("PromoCodeType").trim());
				// A missing group element leaves its keys out of the order map entirely. Once the
				// group exists, every child read below must exist, for the same trim reason. Keys
				// carry the group name as a prefix to keep the map flat: PaymentToBenAmount inside
				// PaymentInfo is stored under "PaymentInfo.PaymentToBenAmount".
				Element paymentInfoElement = orderElement.getChild("PaymentInfo");
				if (null != paymentInfoElement) {
					put(orderMap, "PaymentInfo.PaymentToBenCurrency", paymentInfoElement.getChildText("PaymentToBenCurrency").trim());
					put(orderMap, "PaymentInfo.PaymentToBenAmount", paymentInfoElement.getChildText("PaymentToBenAmount").trim());
					put(orderMap, "PaymentInfo.PaymentType", paymentInfoElement.getChildText("PaymentType").trim());
					put(orderMap, "PaymentInfo.AccountNo", paymentInfoElement.getChildText("AccountNo").trim());
					put(orderMap, "PaymentInfo.PaymentToPACurrency", paymentInfoElement.getChildText("PaymentToPACurrency").trim());
					put(orderMap, "PaymentInfo.PaymentToPAAmount", paymentInfoElement.getChildText("PaymentToPAAmount").trim());
					put(orderMap, "PaymentInfo.CommToPACurrency", paymentInfoElement.getChildText("CommToPACurrency").trim());
					put(orderMap, "PaymentInfo.CommToPAAmount", paymentInfoElement.getChildText("CommToPAAmount").trim());
					put(orderMap, "PaymentInfo.CustCommPaidCurrency", paymentInfoElement.getChildText("CustCommPaidCurrency").trim());
					put(orderMap, "PaymentInfo.CustCommPaidAmount", paymentInfoElement.getChildText("CustCommPaidAmount").trim());
				}
				Element beneficiaryInfoElement = orderElement.getChild("BeneficiaryInfo");
				if (null != beneficiaryInfoElement) {
					put(orderMap, "BeneficiaryInfo.BenID", beneficiaryInfoElement.getChildText("BenID").trim());
					put(orderMap, "BeneficiaryInfo.BeneFirstName", beneficiaryInfoElement.getChildText("BeneFirstName").trim());
					put(orderMap, "BeneficiaryInfo.BeneLastName", beneficiaryInfoElement.getChildText("BeneLastName").trim());
					put(orderMap, "BeneficiaryInfo.BeneLastName2", beneficiaryInfoElement.getChildText("BeneLastName2").trim());
					put(orderMap, "BeneficiaryInfo.BeneCountry", beneficiaryInfoElement.getChildText("BeneCountry").trim());
					put(orderMap, "BeneficiaryInfo.BeneState", beneficiaryInfoElement.getChildText("BeneState").trim());
					put(orderMap, "BeneficiaryInfo.BeneCity", beneficiaryInfoElement.getChildText("BeneCity").trim());
					put(orderMap, "BeneficiaryInfo.BeneColonia", beneficiaryInfoElement.getChildText("BeneColonia").trim());
					put(orderMap, "BeneficiaryInfo.BeneAddress", beneficiaryInfoElement.getChildText("BeneAddress").trim());
					put(orderMap, "BeneficiaryInfo.BeneZipCode", beneficiaryInfoElement.getChildText("BeneZipCode").trim());
					put(orderMap, "BeneficiaryInfo.BenePhoneNo", beneficiaryInfoElement.getChildText("BenePhoneNo").trim());
					put(orderMap, "BeneficiaryInfo.BeneMessage", beneficiaryInfoElement.getChildText("BeneMessage").trim());
				}
				Element customerInfoElement = orderElement.getChild("CustomerInfo");
				if (null != customerInfoElement) {
					put(orderMap, "CustomerInfo.CustID", customerInfoElement.getChildText("CustID").trim());
					put(orderMap, "CustomerInfo.CustFirstName", customerInfoElement.getChildText("CustFirstName").trim());
					put(orderMap, "CustomerInfo.CustLastName", customerInfoElement.getChildText("CustLastName").trim());
					put(orderMap, "CustomerInfo.CustLastName2", customerInfoElement.getChildText("CustLastName2").trim());
					put(orderMap, "CustomerInfo.CustCountry", customerInfoElement.getChildText("CustCountry").trim());
					put(orderMap, "CustomerInfo.CustState", customerInfoElement.getChildText("CustState").trim());
					put(orderMap, "CustomerInfo.CustCity", customerInfoElement.getChildText("CustCity").trim());
					put(orderMap, "CustomerInfo.CustAddress", customerInfoElement.getChildText("CustAddress").trim());
					put(orderMap, "CustomerInfo.CustZipCode", customerInfoElement.getChildText("CustZipCode").trim());
					put(orderMap, "CustomerInfo.CustPhoneNo", customerInfoElement.getChildText("CustPhoneNo").trim());
					put(orderMap, "CustomerInfo.TransferReason", customerInfoElement.getChildText("TransferReason").trim());
				}
				// The second identity document's fields sit in the same CustIDs element under
				// CustID2 names, so they are required whenever CustIDs is present.
				Element custIDsElement = orderElement.getChild("CustIDs");
				if (null != custIDsElement) {
					put(orderMap, "CustIDs.CustIDType", custIDsElement.getChildText("CustIDType").trim());
					put(orderMap, "CustIDs.CustIDIssuedBy", custIDsElement.getChildText("CustIDIssuedBy").trim());
					put(orderMap, "CustIDs.CustIDNo", custIDsElement.getChildText("CustIDNo").trim());
					put(orderMap, "CustIDs.CustIDExpDate", custIDsElement.getChildText("CustIDExpDate").trim());
					put(orderMap, "CustIDs.CustTaxID", custIDsElement.getChildText("CustTaxID").trim());
					put(orderMap, "CustIDs.CustTaxCountry", custIDsElement.getChildText("CustTaxCountry").trim());
					put(orderMap, "CustIDs.CustDateBirth", custIDsElement.getChildText("CustDateBirth").trim());
					put(orderMap, "CustIDs.CustOccupation", custIDsElement.getChildText("CustOccupation").trim());
					put(orderMap, "CustIDs.CustSourceFunds", custIDsElement.getChildText("CustSourceFunds").trim());
					put(orderMap, "CustIDs.CustID2Type", custIDsElement.getChildText("CustID2Type").trim());
					put(orderMap, "CustIDs.CustID2IssuedBy", custIDsElement.getChildText("CustID2IssuedBy").trim());
					put(orderMap, "CustIDs.CustID2No", custIDsElement.getChildText("CustID2No").trim());
					put(orderMap, "CustIDs.CustID2ExpDate", custIDsElement.getChildText("CustID2ExpDate").trim());
				}
				Element bankInfoElement = orderElement.getChild("BankInfo");
				if (null != bankInfoElement) {
					put(orderMap, "BankInfo.BankName", bankInfoElement.getChildText("BankName").trim());
					put(orderMap, "BankInfo.BankAccType", bankInfoElement.getChildText("BankAccType").trim());
					put(orderMap, "BankInfo.BeneIDNo", bankInfoElement.getChildText("BeneIDNo").trim());
					put(orderMap, "BankInfo.BankCity", bankInfoElement.getChildText("BankCity").trim());
				}
				// Orders are appended in document order, so index 0 of OrderList is the first
				// Order element in the file.
				orderMapList.add(orderMap);
			}
			// The list is attached only after every order is read, so an exception on any order
			// propagates out and the caller receives no map at all, not a partial one.
			orderImportMap.put("OrderList", orderMapList);

		}

		return orderImportMap;
	}

	@Override
	public boolean storeAckFile(String ackPath,String payingCorrespID,List<Map<String, String>> ackMapList) {
		DateUtil dateUtil = new DateUtil();
		// One Date instance feeds both the date and the time parts of the name, so the two parts
		// cannot come from different moments.
		Date nowDate = new Date();
		// 文件路径及名称
		String fileName = "Ack_OrderImport_" + payingCorrespID + "_" + dateUtil.formatDate(nowDate, "yyyyMMdd") + "_" + dateUtil.formatDate(nowDate, "HHmmss") + ".xml";
		// The local fileName here shadows the field and holds the acknowledgement path. A trailing
		// slash or backslash on ackPath is reused as is. For example, ackPath "/data/ack" with
		// correspondent "P01" gives "/data/ack/Ack_OrderImport_P01_yyyyMMdd_HHmmss.xml", while
		// "/data/ack/" gets no second slash.
		if (ackPath.endsWith("/") || ackPath.endsWith("\\")) {
			fileName = ackPath + fileName;
		} else {
			fileName = ackPath + "/" + fileName;
		}

		StringWriter sw = null;
		SwtBufferedWriter bw = null;
		// The whole document is built in memory before anything touches the disk, so a failure
		// while composing it leaves no file behind.
		try {
			sw = new StringWriter();
			bw = new SwtBufferedWriter(sw);
			bw.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
			bw.newLine();
			bw.write("<ToRIA>");
			bw.newLine();
			// Writes one OrderImportAcknowledgement per map, in list order. An empty list still
			// produces a file, holding only the declaration and an empty ToRIA element.
			for (Map<String, String> ackMap : ackMapList) {
				bw.write("<OrderImportAcknowledgement>");
				bw.newLine();
				bw.write("<PayingCorrespID>");
				// PayingCorrespID comes from the method argument, not from the map, so every entry
				// in one file carries the same correspondent.
				bw.write(PostalUnionMessageWriter.escape(payingCorrespID));
				bw.write("</PayingCorrespID>");
				bw.newLine();
				bw.write("<SCOrderNo>");
				// Each value read from the caller's map goes through
				// PostalUnionMessageWriter.escape before it is placed between tags.
				bw.write(PostalUnionMessageWriter.escape(ackMap.get("SCOrderNo")));
				bw.write("</SCOrderNo>");
				bw.newLine();
				bw.write("<PCOrderNo>");
				bw.write(PostalUnionMessageWriter.escape(ackMap.get("PCOrderNo")));
				bw.write("</PCOrderNo>");
				bw.newLine();
				bw.write("<SpecialPIN>");
				bw.write(PostalUnionMessageWriter.escape(ackMap.get("SpecialPIN")));
				bw.write("</SpecialPIN>");
				bw.newLine();
				// MoneyOrderNo is always written as an empty element, whatever the map contains.
				bw.write("<MoneyOrderNo/>");
				bw.newLine();
				bw.write("<SourceFileName>");
				// this.fileName is the received file's name kept by the constructor, not the local
				// acknowledgement path built above.
				bw.write(PostalUnionMessageWriter.escape(this.fileName));
				bw.write("</SourceFileName>");
				bw.newLine();
				bw.write("<ProcessDate>");
				bw.write(PostalUnionMessageWriter.escape(ackMap.get("ProcessDate")));
				bw.write("</ProcessDate>");
				bw.newLine();
				bw.write("<ProcessTime>");
				bw.write(PostalUnionMessageWriter.escape(ackMap.get("ProcessTime")));
				bw.write("</ProcessTime>");
				bw.newLine();
				bw.write("<NotificationCode>");
				bw.write(PostalUnionMessageWriter.escape(ackMap.get("NotificationCode")));
				bw.write("</NotificationCode>");
				bw.newLine();
				bw.write("<NotificationDesc>");
				bw.write(PostalUnionMessageWriter.escape(ackMap.get("NotificationDesc")));
				bw.write("</NotificationDesc>");
				bw.newLine();
				bw.write("</OrderImportAcknowledgement>");
				bw.newLine();
			}
			bw.write("</ToRIA>");
			// Flushing pushes any buffered text into the StringWriter, which sw.toString() needs
			// in order to see the end of the document.
			bw.flush();
			// 写文件
			FileUtils.writeStringToFile(new File(fileName), sw.toString(), "UTF-8");
			return true;
		} catch (Exception e) {
			// Any failure, including an unwritable directory, is logged and reported as false
			// rather than thrown, so callers must check the return value.
			log.error(e);
			e.printStackTrace();
			return false;
		} finally {
			// Closes the writer on both the success and the failure paths, and suppresses any
			// error from closing.
			IOUtils.closeQuietly(bw);
		}
	}
}
