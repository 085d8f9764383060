/*
 * Parses an order-status-change acknowledgement into a map. getXmlResultMap turns each
 * OrderStatusChangeAcknowledgement child of the root into an ordered map of eight trimmed fields.
 * It lists these maps under Type OSCA, together with their count. storeAckFile writes no reply for
 * this message type and always returns true.
 */
package cn.com.quavovik.psbc.service.ria.handle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.jdom2.Element;

public class AckOrderStatusMessageResolver extends AbsReceiveMessageResolver {
    static final Log log = LogFactory.getLog(AckOrderStatusMessageResolver.class);

    public AckOrderStatusMessageResolver(String xml) {
        super(xml);
    }

    @Override
    public Map<String, Object> getXmlResultMap() {
        Map<String, Object> ackOrderStatusMap = new LinkedHashMap<String, Object>();
        // jdom2 gives an empty list rather than null when there are no such children, so the
        // result then holds Type OSCA, a size of 0 and an empty list.
        List<Element> orderStatusChangeAcknowledgementElementList = rootElement.getChildren("OrderStatusChangeAcknowledgement");
        if (orderStatusChangeAcknowledgementElementList != null) {
        	ackOrderStatusMap.put("Type", "OSCA");
            ackOrderStatusMap.put("OrderStatusChangeAcknowledgementListSize", orderStatusChangeAcknowledgementElementList.size());
            List<Map<String, String>> orderStatusChangeAcknowledgementMapList = new ArrayList<Map<String, String>>();
            Map<String, String> orderStatusChangeAcknowledgementNodeMap = null;
            // Keys follow the element names, so a caller reading a Type OSCA map looks up
            // NotificationLogID, not the PCNotificationLogID that the notice acknowledgement uses.
            for (Element orderStatusChangeAcknowledgementElement : orderStatusChangeAcknowledgementElementList) {
            	orderStatusChangeAcknowledgementNodeMap = new LinkedHashMap<String, String>();
            	// All eight child elements must be present: getChildText returns null for a
            	// missing child, trim then throws, and no map is returned.
            	put(orderStatusChangeAcknowledgementNodeMap, "SendingCorrespID", orderStatusChangeAcknowledgementElement.getChildText("SendingCorrespID").trim());
            	put(orderStatusChangeAcknowledgementNodeMap, "NotificationLogID", orderStatusChangeAcknowledgementElement.getChildText("NotificationLogID").trim());
            	put(orderStatusChangeAcknowledgementNodeMap, "PCOrderNo", orderStatusChangeAcknowledgementElement.getChildText("PCOrderNo").trim());
            	put(orderStatusChangeAcknowledgementNodeMap, "SCOrderNo", orderStatusChangeAcknowledgementElement.getChildText("SCOrderNo").trim());
            	put(orderStatusChangeAcknowledgementNodeMap, "ProcessDate", orderStatusChangeAcknowledgementElement.getChildText("ProcessDate").trim());
            	put(orderStatusChangeAcknowledgementNodeMap, "ProcessTime", orderStatusChangeAcknowledgementElement.getChildText("ProcessTime").trim());
            	put(orderStatusChangeAcknowledgementNodeMap, "NotificationCode", orderStatusChangeAcknowledgementElement.getChildText("NotificationCode").trim());
            	put(orderStatusChangeAcknowledgementNodeMap, "NotificationDesc", orderStatusChangeAcknowledgementElement.getChildText("NotificationDesc").trim());
                orderStatusChangeAcknowledgementMapList.add(orderStatusChangeAcknowledgementNodeMap);
            }
            ackOrderStatusMap.put("OrderStatusChangeAcknowledgementList", orderStatusChangeAcknowledgementMapList);
            return ackOrderStatusMap;
        }
        return ackOrderStatusMap;
    }

    @Override
    public boolean storeAckFile(String ackPath, String payingCorrespID, List<Map<String, String>> ackMapList) {
        return true;
    }
    

}
