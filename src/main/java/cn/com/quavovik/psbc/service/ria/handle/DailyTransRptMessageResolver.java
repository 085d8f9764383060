/*
 * Parses a daily transaction report into one map holding Type DR, the ReportDate text and two
 * ordered maps keyed by order number. One of these maps holds Order rows and the other holds
 * Cancelation rows. Rows with the same type and order number merge into a single entry, so an
 * order's amount and its commission sit side by side. storeAckFile writes no reply for this
 * message type and always returns true.
 */
package cn.com.quavovik.psbc.service.ria.handle;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.jdom2.Element;

public class DailyTransRptMessageResolver extends AbsReceiveMessageResolver {
    static final Log log = LogFactory.getLog(DailyTransRptMessageResolver.class);

    public DailyTransRptMessageResolver(String xml) {
        super(xml);
    }

    @Override
    public Map<String, Object> getXmlResultMap() {
        Map<String, Object> DailyTransRptMap = new LinkedHashMap<String, Object>();
        DailyTransRptMap.put("Type", "DR");
        // ReportDate is null when the element is absent, since getChildText returns null then; the
        // value is stored untrimmed.
        DailyTransRptMap.put("ReportDate", rootElement.getChildText("ReportDate"));

        // LinkedHashMap keeps orders in the sequence of their first row, and putting a merged
        // entry back does not move it.
        Map<String, Map<String,String>> orderMap = new LinkedHashMap<String, Map<String,String>>();
        Map<String, Map<String,String>> cancelMap = new LinkedHashMap<String, Map<String,String>>();

        List<Element>  DailyTransRptTransactionList = rootElement.getChildren("Transactions");
        if (!DailyTransRptTransactionList.isEmpty()){
            // Only the first Transactions element is read. A report without one has no rows.
            List<Element> orderElementList = DailyTransRptTransactionList.get(0).getChildren("Transaction");
            for (Element orderElement : orderElementList) {
                // All three values are attributes of the Transaction element; a missing SCOrderNo
                // gives a null key, which LinkedHashMap accepts, so such rows merge under null.
                String type = orderElement.getAttributeValue("Type");
                String subType = orderElement.getAttributeValue("SubType");
                String orderNo = orderElement.getAttributeValue("SCOrderNo");
                Map<String,String> nodeMap = null;

                // Only the exact type strings Order and Cancelation are kept; rows of any other
                // type are skipped.
                if ("Order".equals(type) )
                {
                    if (orderMap.containsKey(orderNo))
                    {
                        nodeMap = orderMap.get(orderNo);
                    }
                    else
                    {
                        nodeMap = new LinkedHashMap<String, String>();
                    }
                    // Both subtypes write the shared keys, so the last row read decides Type,
                    // SubType, PCSequenceID, TransDate and Currency, while the row's Amount
                    // attribute lands under Amount or Commission by subtype. Example: OrderAmount
                    // with Amount 100 and then Commission with Amount 5 for order A1 give Amount
                    // 100, Commission 5 and SubType Commission.
                    if ("OrderAmount".equals(subType) )
                    {
                        nodeMap.put("Type", orderElement.getAttributeValue("Type"));
                        nodeMap.put("SubType", orderElement.getAttributeValue("SubType"));
                        nodeMap.put("PCSequenceID", orderElement.getAttributeValue("PCSequenceID"));
                        nodeMap.put("SCOrderNo", orderElement.getAttributeValue("SCOrderNo"));
                        nodeMap.put("TransDate", orderElement.getAttributeValue("TransDate"));
                        nodeMap.put("Currency", orderElement.getAttributeValue("Currency"));
                        nodeMap.put("Amount", orderElement.getAttributeValue("Amount"));
                    }
                    else if ("Commission".equals(subType) )
                    {
                        nodeMap.put("Type", orderElement.getAttributeValue("Type"));
                        nodeMap.put("SubType", orderElement.getAttributeValue("SubType"));
                        nodeMap.put("PCSequenceID", orderElement.getAttributeValue("PCSequenceID"));
                        nodeMap.put("SCOrderNo", orderElement.getAttributeValue("SCOrderNo"));
                        nodeMap.put("TransDate", orderElement.getAttributeValue("TransDate"));
                        nodeMap.put("Currency", orderElement.getAttributeValue("Currency"));
                        nodeMap.put("Commission", orderElement.getAttributeValue("Amount"));
                    }
                    // A row of any other subtype still stores the map, so if such a row is the
                    // first for an order, that order gets an empty entry.
                    orderMap.put(orderNo, nodeMap);
                }
                else if ("Cancelation".equals(type) )
                {
                    // Cancelation rows follow the same merge rules in cancelMap, so one order
                    // number can appear in both maps.
                    if (cancelMap.containsKey(orderNo))
                    {
                        nodeMap = cancelMap.get(orderNo);
                    }
                    else
                    {
                        nodeMap = new LinkedHashMap<String, String>();
                    }
                    if ("OrderAmount".equals(subType) )
                    {
                        nodeMap.put("Type", orderElement.getAttributeValue("Type"));
                        nodeMap.put("SubType", orderElement.getAttributeValue("SubType"));
                        nodeMap.put("PCSequenceID", orderElement.getAttributeValue("PCSequenceID"));
                        nodeMap.put("SCOrderNo", orderElement.getAttributeValue("SCOrderNo"));
                        nodeMap.put("TransDate", orderElement.getAttributeValue("TransDate"));
                        nodeMap.put("Currency", orderElement.getAttributeValue("Currency"));
                        nodeMap.put("Amount", orderElement.getAttributeValue("Amount"));
                    }
                    else if ("Commission".equals(subType) )
                    {
                        nodeMap.put("Type", orderElement.getAttributeValue("Type"));
                        nodeMap.put("SubType", orderElement.getAttributeValue("SubType"));
                        nodeMap.put("PCSequenceID", orderElement.getAttributeValue("PCSequenceID"));
                        nodeMap.put("SCOrderNo", orderElement.getAttributeValue("SCOrderNo"));
                        nodeMap.put("TransDate", orderElement.getAttributeValue("TransDate"));
                        nodeMap.put("Currency", orderElement.getAttributeValue("Currency"));
                        nodeMap.put("Commission", orderElement.getAttributeValue("Amount"));
                    }
                    cancelMap.put(orderNo, nodeMap);
                }
            }
        }
        // Both maps are added even when empty, so callers can read OrderMap and CancelMap without
        // a null check.
        DailyTransRptMap.put("OrderMap",orderMap);
        DailyTransRptMap.put("CancelMap",cancelMap);

        return DailyTransRptMap;
    }

    @Override
    public boolean storeAckFile(String ackPath, String payingCorrespID, List<Map<String, String>> ackMapList) {
        return true;
    }

}
