/*
 * Parses a notice-acknowledgement message into a map. getXmlResultMap turns each
 * NoticeAcknowledgement child of the root into an ordered map of eight trimmed fields. It lists
 * these maps under Type NA, together with their count. storeAckFile writes no reply for this
 * message type and always returns true.
 */
package cn.com.quavovik.psbc.service.ria.handle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.jdom2.Element;

public class AckNoticeMessageResolver extends AbsReceiveMessageResolver {
    static final Log log = LogFactory.getLog(AckNoticeMessageResolver.class);

    public AckNoticeMessageResolver(String xml) {
        super(xml);
    }

    @Override
    public Map<String, Object> getXmlResultMap() {
        Map<String, Object> ackNoticeMap = new LinkedHashMap<String, Object>();
        // jdom2 gives an empty list rather than null when there are no such children, so the
        // result then holds Type NA, a size of 0 and an empty list.
        List<Element> noticeAcknowledgementElementList = rootElement.getChildren("NoticeAcknowledgement");
        if (noticeAcknowledgementElementList != null) {
        	ackNoticeMap.put("Type", "NA");
            ackNoticeMap.put("NoticeAcknowledgementListSize", noticeAcknowledgementElementList.size());
            List<Map<String, String>> noticeAcknowledgementMapList = new ArrayList<Map<String, String>>();
            Map<String, String> noticeAcknowledgementNodeMap = null;
            for (Element noticeAcknowledgementElement : noticeAcknowledgementElementList) {
            	noticeAcknowledgementNodeMap = new LinkedHashMap<String, String>();
            	// All eight child elements must be present: getChildText returns null for a
            	// missing child, trim then throws, and no map is returned.
            	put(noticeAcknowledgementNodeMap, "SendingCorrespID", noticeAcknowledgementElement.getChildText("SendingCorrespID").trim());
            	put(noticeAcknowledgementNodeMap, "PCNotificationLogID", noticeAcknowledgementElement.getChildText("PCNotificationLogID").trim());
            	put(noticeAcknowledgementNodeMap, "PCOrderNo", noticeAcknowledgementElement.getChildText("PCOrderNo").trim());
            	put(noticeAcknowledgementNodeMap, "SCOrderNo", noticeAcknowledgementElement.getChildText("SCOrderNo").trim());
            	put(noticeAcknowledgementNodeMap, "ProcessDate", noticeAcknowledgementElement.getChildText("ProcessDate").trim());
            	put(noticeAcknowledgementNodeMap, "ProcessTime", noticeAcknowledgementElement.getChildText("ProcessTime").trim());
            	put(noticeAcknowledgementNodeMap, "NotificationCode", noticeAcknowledgementElement.getChildText("NotificationCode").trim());
            	put(noticeAcknowledgementNodeMap, "NotificationDesc", noticeAcknowledgementElement.getChildText("NotificationDesc").trim());
                noticeAcknowledgementMapList.add(noticeAcknowledgementNodeMap);
            }
            ackNoticeMap.put("NoticeAcknowledgementList", noticeAcknowledgementMapList);
            return ackNoticeMap;
        }
        return ackNoticeMap;
    }

    @Override
    public boolean storeAckFile(String ackPath, String payingCorrespID, List<Map<String, String>> ackMapList) {
        return true;
    }
}
