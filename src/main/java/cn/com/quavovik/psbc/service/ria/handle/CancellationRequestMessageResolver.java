/*
 * Handles cancellation requests in both directions. getXmlResultMap reads each CancellationRequest
 * under the root into a map of its sending correspondent and order number. It lists these maps
 * under Type CQ, together with their count. storeAckFile writes the reply as an XML file named
 * after the paying correspondent and the current time. It takes one map per order, each carrying
 * SCOrderNo, Date, Time and Status.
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

public class CancellationRequestMessageResolver extends AbsReceiveMessageResolver {
    static final Log log = LogFactory.getLog(CancellationRequestMessageResolver.class);

    public CancellationRequestMessageResolver(String xml) {
        super(xml);
    }

    /**
     * 将解析后的结果(CancellationRequest)放至Map中
     */
    @Override
    public Map<String, Object> getXmlResultMap() {
        Map<String, Object> cancellationMap = new LinkedHashMap<String, Object>();
        // jdom2 gives an empty list rather than null when there are none, so the result then holds
        // Type CQ, a size of 0 and an empty list.
        List<Element> cancellationElementList = rootElement.getChildren("CancellationRequest");
        if (cancellationElementList != null) {
        	cancellationMap.put("Type", "CQ");
            cancellationMap.put("CancellationListSize", cancellationElementList.size());
            List<Map<String, String>> cancellationMapList = new ArrayList<Map<String, String>>();
            Map<String, String> cancellationNodeMap = null;
            for (Element cancellationElement : cancellationElementList) {
                cancellationNodeMap = new LinkedHashMap<String, String>();
                // Both child elements must be present, since trim on the null that getChildText
                // returns for a missing child throws.
                put(cancellationNodeMap, "SendingCorrespID", cancellationElement.getChildText("SendingCorrespID").trim());
                put(cancellationNodeMap, "SCOrderNo", cancellationElement.getChildText("SCOrderNo").trim());
                cancellationMapList.add(cancellationNodeMap);
            }
            cancellationMap.put("CancellationList", cancellationMapList);
            return cancellationMap;
        }
        return cancellationMap;
    }

    @Override
    public boolean storeAckFile(String ackPath, String payingCorrespID, List<Map<String, String>> ackMapList) {
    	// Date and time both come from one nowDate, so the two parts agree. Example:
    	// payingCorrespID P1 gives Ack_CancellationRequests_P1_yyyyMMdd_HHmmss.xml, filled in with
    	// the current moment.
    	DateUtil dateUtil = new DateUtil();
        Date nowDate = new Date();
        String ackFileName = "Ack_CancellationRequests_" + payingCorrespID + "_" + dateUtil.formatDate(nowDate, "yyyyMMdd") + "_" + dateUtil.formatDate(nowDate, "HHmmss") + ".xml";
        // A separator is added only when ackPath lacks one, so a/ and a both lead to a/ followed
        // by the name.
        if (ackPath.endsWith("/") || ackPath.endsWith("\\")) {
        	ackFileName = ackPath + ackFileName;
		} else {
			ackFileName = ackPath + "/" + ackFileName;
		}
        // A null or empty list writes no file and still returns true, so the result alone does not
        // show whether a file was written.
        if (ackMapList != null && ackMapList.size() > 0) {
            StringWriter sw = null;
            SwtBufferedWriter bw = null;
            try {
                sw = new StringWriter();
                // The document is built in memory first, so nothing reaches disk unless the whole
                // document is assembled.
                bw = new SwtBufferedWriter(sw);
                bw.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
                bw.newLine();
                bw.write("<ToRIA>");
                bw.newLine();
                // Each map must supply SCOrderNo, Date, Time and Status. The values are escaped
                // for XML.
                for (Map<String, String> ackMap : ackMapList) {
                    bw.write("<CancellationRequestAcknowledgement>");
                    bw.newLine();
                    bw.write("<PayingCorrespID>");
                    // PayingCorrespID comes from the argument and not from the map, so every entry
                    // in one file carries the same correspondent.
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
                    // Only the status values 3 and 4 have their own codes; any other value,
                    // including a missing key, falls through to 6003.
                    String status = ackMap.get("Status");
                    if ("3".equals(status)) {
                        bw.write("<NotificationCode>1000</NotificationCode>");
                        bw.newLine();
                        bw.write("<NotificationDesc>Success</NotificationDesc>");
                    } else if ("4".equals(status)) {
                        bw.write("<NotificationCode>6002</NotificationCode>");
                        bw.newLine();
                        bw.write("<NotificationDesc>Order was paid</NotificationDesc>");
                    } else {
                        bw.write("<NotificationCode>6003</NotificationCode>");
                        bw.newLine();
                        bw.write("<NotificationDesc>Unknow</NotificationDesc>");
                    }
                    bw.newLine();
                    bw.write("</CancellationRequestAcknowledgement>");
                    bw.newLine();
                }
                bw.write("</ToRIA>");
                // Flushing pushes buffered text into sw before toString reads it; commons-io
                // creates missing parent folders of the target file.
                bw.flush();
                
                // An existing file is replaced, so two calls in the same second keep only the last
                // one.
                FileUtils.writeStringToFile(new File(ackFileName), sw.toString(), "UTF-8");
                return true;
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
}
