/*
 * Builds XML documents under a ToRIA root element. The two static methods each render one element,
 * either Notice or OrderStatusChangeNotification, into a StringWriter and copy the result as UTF-8
 * to an IStream's output stream. The two instance methods render one element per map in a list,
 * write them to a timestamped file in a given directory and pass that path to FileImp.fsUpload.
 * storeFile chains the file writers on one list: first the cancellation acknowledgement file, then
 * the order status file, deleting the first if the second reports false. The fields ackFileName
 * and statusFileName keep the full paths from the last call, which is how storeFile finds the file
 * to delete. Every method returns false only when it catches an exception.
 */
package cn.com.quavovik.psbc.service.ria.handle;

import cn.com.quavovik.psbc.service.postalunion.handle.PostalUnionMessageWriter;
import cn.com.quavovik.psbc.client.imp.FileImp;
import cn.com.quavovik.psbc.util.DateUtil;

import com.quavovik.swift.SwtBufferedWriter;

import java.io.File;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.sss.common.model.IStream;
import org.sss.util.ContainerUtils;

public class RiaMessageWriter {
	static final Log log = LogFactory.getLog(RiaMessageWriter.class);
	/**
	 * Full path set by storeCancellationRequestAckFile before any writing, and read by storeFile
	 * to delete that file.
	 */
	public String ackFileName = "";
	/**
	 * Full path set by storeOrderStatusChangeNotification in the same way, even when the list is
	 * empty and no file is written.
	 */
	public String statusFileName = "";
	
	/**
	 * Writes a Ria Notice message to the given stream.
	 */
	public static boolean generRiaNoticeMessage(IStream is,String payingCorrespID,Map<String,String> map) {
		// The document is assembled in memory, so the target stream receives nothing until every
		// element has been written. Any exception is logged and turned into false.
		StringWriter sw = null;
		SwtBufferedWriter bw = null;
		try {
			sw = new StringWriter();
			bw = new SwtBufferedWriter(sw);
			bw.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			bw.newLine();
			bw.write("<ToRIA>");
			bw.newLine();
			bw.write("  <Notice>");
			bw.newLine();
			bw.write("      <PayingCorrespID>" + PostalUnionMessageWriter.escape(payingCorrespID) + "</PayingCorrespID>");
			bw.newLine();
			// NotificationLogID and NoticeID are always the fixed value 0 and are not read from
			// the map.
			bw.write("      <NotificationLogID>0</NotificationLogID>");
			bw.newLine();
			bw.write("      <PCOrderNo>" + PostalUnionMessageWriter.escape(map.get("PCOrderNo")) + "</PCOrderNo>");
			bw.newLine();
			bw.write("      <SCOrderNo>" + PostalUnionMessageWriter.escape(map.get("SCOrderNo")) + "</SCOrderNo>");
			bw.newLine();
			bw.write("      <NoticeID>0</NoticeID>");
			bw.newLine();
			bw.write("      <NoticeType>" + PostalUnionMessageWriter.escape(map.get("NoticeType")) + "</NoticeType>");
			bw.newLine();
			bw.write("      <NoticeMsg>" + PostalUnionMessageWriter.escape(map.get("NoticeMsg")) + "</NoticeMsg>");
			bw.newLine();
			bw.write("      <EnteredBy>" + PostalUnionMessageWriter.escape(map.get("User")) + "</EnteredBy>");
			bw.newLine();
			bw.write("  </Notice>");
			bw.newLine();
			bw.write("</ToRIA>");
			bw.flush();
			// The text is encoded as UTF-8 to match the declaration on the first line. This method
			// does not close the IStream's output stream.
			IOUtils.write(sw.toString(), is.getOutputStream(), "UTF-8");
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		} finally {
			IOUtils.closeQuietly(bw);
		}
		return true;
	}

	/**
	 * OrderStatusChangeNotification
	 * 
	 * @param is
	 * @param payingCorrespID
	 * @param map
	 * @return
	 */
	public static boolean generRiaOrderStatusNotificationMessage(IStream is,String payingCorrespID,Map<String, String> map) {
		// Reads the map keys PCOrderNo, SCOrderNo, StatusCode, StatusCodeDesc, StatusDate,
		// StatusTime and the optional BenID keys. NotificationLogID and ReleaseCode are always
		// written as empty elements.
		StringWriter sw = null;
		SwtBufferedWriter bw = null;
	    try {
	    	sw = new StringWriter();
			bw = new SwtBufferedWriter(sw);
			bw.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			bw.newLine();
			bw.write("<ToRIA>");
			bw.newLine();
			bw.write("  <OrderStatusChangeNotification>");
			bw.newLine();
			bw.write("      <PayingCorrespID>" + PostalUnionMessageWriter.escape(payingCorrespID) + "</PayingCorrespID>");
			bw.newLine();
			bw.write("      <NotificationLogID/>");
			bw.newLine();
			bw.write("      <PCOrderNo>" + PostalUnionMessageWriter.escape(map.get("PCOrderNo")) + "</PCOrderNo>");
			bw.newLine();
			bw.write("      <SCOrderNo>" + PostalUnionMessageWriter.escape(map.get("SCOrderNo")) + "</SCOrderNo>");
			bw.newLine();
			bw.write("      <StatusCode>" + PostalUnionMessageWriter.escape(map.get("StatusCode")) + "</StatusCode>");
			bw.newLine();
			bw.write("      <StatusCodeDesc>" + PostalUnionMessageWriter.escape(map.get("StatusCodeDesc")) + "</StatusCodeDesc>");
			bw.newLine();
			bw.write("      <StatusDate>" + PostalUnionMessageWriter.escape(map.get("StatusDate")) + "</StatusDate>");
			bw.newLine();
			bw.write("      <StatusTime>" + PostalUnionMessageWriter.escape(map.get("StatusTime")) + "</StatusTime>");
			bw.newLine();
			// When BenIDNo is present, BenIDType is fixed to Other and the expiry and issuer
			// elements are filled or left empty one by one. When BenIDNo is absent, all four are
			// written empty, so the same element set appears in both cases.
			if (!ContainerUtils.isEmpty(map.get("BenIDNo"))) {
				bw.write("      <BenIDType>Other</BenIDType>");
				bw.newLine();
				bw.write("      <BenIDNo>" + PostalUnionMessageWriter.escape(map.get("BenIDNo")) + "</BenIDNo>");
				bw.newLine();
				if (!ContainerUtils.isEmpty(map.get("BenIDExpDate"))) {
					bw.write("      <BenIDExpDate>" + PostalUnionMessageWriter.escape(map.get("BenIDExpDate")) + "</BenIDExpDate>");
				} else{
					bw.write("      <BenIDExpDate/>");
				}
				bw.newLine();
				if (!ContainerUtils.isEmpty(map.get("BenIDIssuedBy"))) {
					bw.write("      <BenIDIssuedBy>" + PostalUnionMessageWriter.escape(map.get("BenIDIssuedBy")) + "</BenIDIssuedBy>");
				} else {
					bw.write("      <BenIDIssuedBy/>");
				}
				bw.newLine();
			} else {
				bw.write("      <BenIDType/>");
				bw.newLine();
				bw.write("      <BenIDNo/>");
				bw.newLine();
				bw.write("      <BenIDExpDate/>");
				bw.newLine();
				bw.write("      <BenIDIssuedBy/>");
				bw.newLine();
			}
			bw.write("      <ReleaseCode/>");
			bw.newLine();
			bw.write("  </OrderStatusChangeNotification>");
			bw.newLine();
			bw.write("</ToRIA>");
			bw.flush();
			IOUtils.write(sw.toString(), is.getOutputStream(), "UTF-8");
	    } catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		} finally {
			IOUtils.closeQuietly(bw);
		}
		return true;
	}

	/**
	 * write CancellationRequestAcknowledgement
	 * 
	 * @param ackPath
	 * @param payingCorrespID
	 * @param ackMapList
	 * @return
	 */
	public boolean storeCancellationRequestAckFile(String ackPath,String payingCorrespID,List<Map<String, String>> ackMapList) {
		// The file name is computed before the empty-list check, so ackFileName is updated even
		// when no file is written.
		DateUtil dateUtil = new DateUtil();
		// A single Date instance makes the yyyyMMdd and HHmmss parts come from the same instant.
		Date nowDate = new Date();
		ackFileName = "Ack_CancellationRequests_" + payingCorrespID + "_"
				+ dateUtil.formatDate(nowDate, "yyyyMMdd") + "_"
				+ dateUtil.formatDate(nowDate, "HHmmss") + ".xml";
		// For example, both "/data/ack/" and "/data/ack" end up as
		// "/data/ack/Ack_CancellationRequests_<id>_<yyyyMMdd>_<HHmmss>.xml".
		if (ackPath.endsWith("/") || ackPath.endsWith("\\")) {
			ackFileName = ackPath + ackFileName;
		} else {
			ackFileName = ackPath + "/" + ackFileName;
		}

		// A null or empty list writes nothing and still returns true, so storeFile goes on to the
		// status file.
		if (ackMapList != null && ackMapList.size() > 0) {
			StringWriter sw = null;
			SwtBufferedWriter bw = null;
			try {
				sw = new StringWriter();
				bw = new SwtBufferedWriter(sw);
				bw.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
				bw.newLine();
				bw.write("<ToRIA>");
				bw.newLine();

				// Each map becomes one element, built from its SCOrderNo, Date, Time and Status
				// keys. The same payingCorrespID is repeated in every element.
				for (Map<String, String> ackMap : ackMapList) {
					bw.write("<CancellationRequestAcknowledgement>");
					bw.newLine();
					bw.write("<PayingCorrespID>");
					bw.write(PostalUnionMessageWriter.escape(payingCorrespID));
					bw.write("</PayingCorrespID>");
					bw.newLine();
					bw.write("<SCOrderNo>");
					bw.write(PostalUnionMessageWriter.escape(ackMap.get("SCOrderNo")));
					bw.write("</SCOrderNo>");
					bw.newLine();
					bw.write("<ProcessDate>");
					bw.write(PostalUnionMessageWriter.escape(ackMap.get("Date")));
					bw.write("</ProcessDate>");
					bw.newLine();
					bw.write("<ProcessTime>");
					bw.write(PostalUnionMessageWriter.escape(ackMap.get("Time")));
					bw.write("</ProcessTime>");
					bw.newLine();

					String status = ackMap.get("Status");
					// Only the exact string "3" gives 1000/Success. A null or any other Status
					// value falls into the 6002 branch.
					if ("3".equals(status)) { // accept
						bw.write("<NotificationCode>1000</NotificationCode>");
						bw.newLine();
						bw.write("<NotificationDesc>Success</NotificationDesc>");
					} else { // reject
						bw.write("<NotificationCode>6002</NotificationCode>");
						bw.newLine();
						bw.write("<NotificationDesc>Order was paid</NotificationDesc>");
					}
					
					bw.newLine();
					bw.write("</CancellationRequestAcknowledgement>");
				}
				
				bw.write("</ToRIA>");
				bw.flush();

				// The file is written as UTF-8 and replaces any existing file with the same name.
				FileUtils.writeStringToFile(new File(ackFileName),sw.toString(), "UTF-8");
				
				// upload to file server
				new FileImp();
				// The upload result only changes the log message. Both branches return true, so a
				// failed upload never makes storeFile delete the file.
				boolean flg = FileImp.fsUpload(ackFileName);
				if (flg) {
					log.info("uploadToFileServerSuccess.");
					return true;
				} else{
					log.info("uploadToFileServerFailure.");
					return true;			
				}
			} catch (Exception e) { 
				// Returning false here makes storeFile skip the status file entirely.
				log.error(e);
				e.printStackTrace();
				return false;
			} finally {
				IOUtils.closeQuietly(bw);
			}
		}
		return true;
	}

	/**
	 * OrderStatusChangeNotification
	 * 
	 * @param payingCorrespID
	 * @param ackPath
	 * @param ackMapList
	 * @return
	 */
	public boolean storeOrderStatusChangeNotification(String payingCorrespID,String ackPath, List<Map<String, String>> ackMapList) {
		// The parameter order is payingCorrespID, then ackPath, which is the reverse of
		// storeCancellationRequestAckFile. The name uses the OrderStatus_ prefix with the same
		// date and time pattern.
		DateUtil dateUtil = new DateUtil();
		Date nowDate = new Date();
		statusFileName = "OrderStatus_" + payingCorrespID + "_" + dateUtil.formatDate(nowDate, "yyyyMMdd") + "_" + dateUtil.formatDate(nowDate, "HHmmss") + ".xml";
		
		if(ackPath.endsWith("/") || ackPath.endsWith("\\")) {
			statusFileName = ackPath + statusFileName;
		} else {
			statusFileName = ackPath + "/" + statusFileName;
		}

		if (ackMapList != null && ackMapList.size() > 0) {
			StringWriter sw = null;
			SwtBufferedWriter bw = null;
			try {
				sw = new StringWriter();
				bw = new SwtBufferedWriter(sw);
				bw.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
				bw.newLine();
				bw.write("<ToRIA>");
				bw.newLine();

				for (Map<String, String> ackMap : ackMapList) {
					bw.write("<OrderStatusChangeNotification>");
					bw.newLine();
					bw.write("<PayingCorrespID>");
					bw.write(PostalUnionMessageWriter.escape(payingCorrespID));
					bw.write("</PayingCorrespID>");
					bw.newLine();
					bw.write("<SCOrderNo>");
					bw.write(PostalUnionMessageWriter.escape(ackMap.get("SCOrderNo")));
					bw.write("</SCOrderNo>");
					bw.newLine();
					bw.write("<StatusDate>");
					bw.write(PostalUnionMessageWriter.escape(ackMap.get("Date")));
					bw.write("</StatusDate>");
					bw.newLine();
					bw.write("<StatusTime>");
					bw.write(PostalUnionMessageWriter.escape(ackMap.get("Time")));
					bw.write("</StatusTime>");
					bw.newLine();

					String status = ackMap.get("Status");
					// These branches mirror the acknowledgement method: "3" gives 03/cancelled
					// where that method gives 1000/Success, and anything else gives 02/paid, so
					// both files report the same outcome for each order.
					if ("3".equals(status)) {
						bw.write("<StatusCode>03</StatusCode>");
						bw.newLine();
						bw.write("<StatusCodeDesc>Order was cancelled</StatusCodeDesc>");
					} else {
						bw.write("<StatusCode>02</StatusCode>");
						bw.newLine();
						bw.write("<StatusCodeDesc>Order was paid</StatusCodeDesc>");
					}
					
					bw.newLine();
					bw.write("</OrderStatusChangeNotification>");
				}
				
				bw.write("</ToRIA>");
				bw.flush();

				FileUtils.writeStringToFile(new File(statusFileName),sw.toString(), "UTF-8");
				
				// upload to file server
				new FileImp();
				// As in the acknowledgement method, an upload failure is only logged and the
				// method still returns true.
				boolean flg = FileImp.fsUpload(statusFileName);
				if (flg) {
					log.info("uploadToFileServerSuccess.");
					return true;
				} else{
					log.info("uploadToFileServerFailure.");
					return true;			
				}
			} catch (Exception e) {
				log.error(e);
				e.printStackTrace();
				return false;
			} finally {
				IOUtils.closeQuietly(bw);
			}
		}
		return true;
	}

	/**
	 * Writes the cancellation acknowledgement and the order status files;
	 * removes the acknowledgement file if the status file fails.
	 * 
	 * @param payingCorrespID
	 * @param ackPath
	 * @param ackMapList
	 * @return
	 */
	public synchronized static boolean storeFile(String payingCorrespID,String ackPath, List<Map<String, String>> ackMapList) {
		// A fresh writer per call keeps the file-name fields private to this call. Because the
		// method is static synchronized, concurrent calls run one after another on the class lock.
		RiaMessageWriter writer = new RiaMessageWriter();

		// If the acknowledgement step returns false, the status step is never attempted and false
		// is returned.
		if (writer.storeCancellationRequestAckFile(ackPath, payingCorrespID,ackMapList)) {
			if (writer.storeOrderStatusChangeNotification(payingCorrespID,ackPath, ackMapList)) {
				return true;
			} else {
				// Only the acknowledgement file is removed. The status writer returns false only
				// after a caught exception, which may happen after its own file was already
				// written.
				FileUtils.deleteQuietly(new File(writer.ackFileName));
			}
		}
		return false;
	}
}
