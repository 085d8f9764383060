/*
 * Builds postal-union remittance messages as XML text and writes them to a caller's stream. Three
 * entry points gather the inputs and choose a product code: a JSON record loaded by path for a new
 * remittance, or individual fields for a cancellation or a returned-remittance notice. Each hands
 * off to a matching gener method, which writes the XML line by line into a StringWriter. Each
 * generator takes its file and event times from one UTC-shifted calendar and one local calendar
 * and escapes the free-text fields. A generator returns null on any exception, which the entry
 * point turns into an empty-string result; on success the entry point returns the list identifier.
 */
package cn.com.quavovik.psbc.service.postalunion.handle;

import cn.com.quavovik.psbc.util.ConstUtil;

import com.quavovik.eibs.interfaceWork.util.CurrencyUtil;
import com.quavovik.swift.MessageReader;
import com.quavovik.swift.SwtBufferedWriter;
import com.google.gson.Gson;

import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.IStream;
import org.sss.util.ContainerUtils;

/**
 * 该类主要用于将内存中的邮联发汇数据，通过XML编码生成邮联发汇信息
 *
 */
public class PostalUnionMessageWriter extends MessageReader {
    // 获取公共日志组件
    static final Log log = LogFactory.getLog(PostalUnionMessageWriter.class);

    public static CurrencyUtil currencyUtil = new CurrencyUtil();

    /**
     * @param path          原始报文标识
     * @param smhInr        报文列表编号(ListID)
     * @param is            文件输出
     * @return 成功时返回smhInr，否则返回空串
     */
    public static String createCCMessage(String path, String smhInr, IStream is, String originID, String destinationID) {
        log.debug("开始组装邮联发汇报文");
        // getSwfMsg comes through MessageReader; a null result means there is no source message,
        // so the method returns an empty string before any parsing.
        String srcmsg = getSwfMsg(path);
        if (srcmsg == null) return "";
        // Gson parses the JSON into a Map keyed by field names such as AMOUNT and OWNREF. Plain
        // JSON numbers arrive as Double, and the generator reads AMOUNT through toString and
        // parseDouble, so either a number or a numeric string works.
        Map msgMap = new Gson().fromJson(srcmsg, Map.class);

        // The header identifiers given to the generator are ConstUtil.Postal_OriginID and
        // Postal_DestinationID, not the originID and destinationID parameters. A null result means
        // the generator caught an exception.
        String msg = generPostalUnionCCMessage(msgMap, smhInr, ConstUtil.Postal_OriginID, ConstUtil.Postal_DestinationID);
        if (msg == null) return "";
        try {
            // The whole message is written in one call. The stream is not closed here, so closing
            // it stays with the caller, and a write failure falls through to the empty-string
            // return.
            IOUtils.write(msg, is.getOutputStream());
            return smhInr;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * @param receiptNo     发送回执单号
     * @param smhInr        报文列表编号(ListID)
     * @param is            文件输出
     * @return 成功时返回smhInr，否则返回空串
     */
    public static String createDSMessage(String receiptNo, String smhInr, IStream is, String originID, String destinationID, String ownref, String currency, String amount, String payeeAccount) {
        log.debug("开始组装邮联发汇取消报文");
        // The product code is OR by default and IN when a payee account is supplied. This matches
        // the CC generator, where a non-empty FILLER1.11 (written there as the payee IBAN) selects
        // IN.
        String payType = "OR";
        if (!ContainerUtils.isEmpty(payeeAccount)) {
            payType = "IN";
        }
        // Inputs are passed as they arrived. The DS generator escapes ownref and currency itself
        // and takes the branch code from the first eight characters of receiptNo.
        String msg = generPostalUnionDSMessage(receiptNo, smhInr, ConstUtil.Postal_OriginID, ConstUtil.Postal_DestinationID, ownref, currency, amount, payType);
        if (msg == null) return "";
        try {
            IOUtils.write(msg, is.getOutputStream());
            return smhInr;
        } catch (Exception e) {
            log.error(e);
            e.printStackTrace();
        }
        return "";
    }

    /**
     * @param receiptNo     发送回执单号
     * @param smhInr        报文列表编号(ListID)
     * @param is            文件输出
     * @return 成功时返回smhInr，否则返回空串
     */
    public static String createEDorDRMessage(String receiptNo, String smhInr, IStream is, String originID, String destinationID, String ownref, String stateCd) {
        log.debug("开始组装邮联接受退汇通知报文");

        // This notice always uses product OR. The caller's stateCd becomes the Event StateCd, so
        // the state written depends entirely on the caller.
        String payType = "OR";
        String msg = generPostalUnionEDorDRMessage(receiptNo, smhInr, ConstUtil.Postal_OriginID, ConstUtil.Postal_DestinationID, ownref, stateCd, payType);
        if (msg == null) return "";
        try {
            IOUtils.write(msg, is.getOutputStream());
            return smhInr;
        } catch (Exception e) {
            log.error(e);
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 组装编辑发汇信息
     */
    public static String generPostalUnionCCMessage(Map<String, Object> map, String smhInr, String originID, String destinationID) {
        StringWriter sw = null;
        SwtBufferedWriter bw = null;
        try {
            sw = new StringWriter();
            // All output goes to the in-memory StringWriter first. Nothing reaches a caller's
            // stream until the whole message is built, so a failure midway never leaves half a
            // message behind.
            bw = new SwtBufferedWriter(sw);

            String branchNo = "";
            // The office code comes from TRANBRANCH, or, when that is empty, from the first eight
            // characters of RECEIPTNO: 12345678901 gives 12345678. A missing or shorter RECEIPTNO
            // throws, and the catch below turns that into a null result.
            if (ContainerUtils.isEmpty(map.get("TRANBRANCH"))) {
                branchNo = escape(map.get("RECEIPTNO").toString().substring(0, 8));
            } else {
                branchNo = escape(map.get("TRANBRANCH").toString());
            }

            //写报文头
            bw.write("<Monord IFSVersion=\"3.13.000\" XMLVersion=\"04\" Test=\"N\">");
            bw.newLine();

            // One UTC calendar is taken here and reused for every UTC stamp (file, value date,
            // event and purchase), so all of them show the same instant. Calendar.MONTH is
            // zero-based, hence each +1.
            Calendar  utcCalendar=getUTCCalendar();
            bw.write(new StringBuilder()
                    .append("<FileUTCDT Y=\"").append(utcCalendar.get(Calendar.YEAR))
                    .append("\" M=\"").append(format(utcCalendar.get(Calendar.MONTH) + 1))
                    .append("\" D=\"").append(format(utcCalendar.get(Calendar.DAY_OF_MONTH)))
                    .append("\" T=\"").append(format(utcCalendar.get(Calendar.HOUR_OF_DAY)))
                    .append(":").append(format(utcCalendar.get(Calendar.MINUTE)))
                    .append("\"/>")
                    .toString());
            bw.newLine();

            // One local calendar likewise serves every local stamp and the Product year and month.
            // format pads to two digits, so March is written as M="03".
            Calendar localCalendar=Calendar.getInstance();
            bw.write(new StringBuilder()
                    .append("<FileLCLDT Y=\"").append(localCalendar.get(Calendar.YEAR))
                    .append("\" M=\"").append(format(localCalendar.get(Calendar.MONTH) + 1))
                    .append("\" D=\"").append(format(localCalendar.get(Calendar.DAY_OF_MONTH)))
                    .append("\" T=\"").append(format(localCalendar.get(Calendar.HOUR_OF_DAY)))
                    .append(":").append(format(localCalendar.get(Calendar.MINUTE)))
                    .append("\"/>")
                    .toString());
            bw.newLine();

            // The ListDetails start tag is left open after ListID. The Product attributes follow
            // on the next line, and the /> that ends the tag comes at the end of that write, so
            // only attributes may be written between the two.
            bw.write(new StringBuilder()
                    .append("<ListDetails OriginID=\"").append(originID).append("\" DestinationID=\"")
                    .append(destinationID).append("\" ListID=\"").append(smhInr).append("\"")
                    .toString());
            bw.newLine();

            String payType = "OR";
            // FILLER1.11 decides the product. When it holds a value, the product is IN and the
            // same value is written later as the payee BankAccount IBAN; otherwise the product is
            // OR.
            if (!ContainerUtils.isEmpty(map.get("FILLER1.11"))) {
                payType = "IN";
            }
            // This finishes the ListDetails tag with the product, a fixed ProductType N, the local
            // year and month, and NoOfEvents 1 for the single Event below.
            bw.write(new StringBuilder()
                    .append("Product=\"").append(payType)
                    .append("\" ProductType=\"N\" Y=\"").append(localCalendar.get(Calendar.YEAR)).append("\" M=\"")
                    .append(format(localCalendar.get(Calendar.MONTH) + 1))
                    .append("\" NoOfEvents=\"1\"/>")
                    .toString());
            bw.newLine();

            String currency = escape((String) map.get("CURRENCY"));
            // AMOUNT must be present and numeric. A missing key throws NullPointerException and
            // text such as abc throws NumberFormatException; both are caught below and yield null.
            double amount = Double.parseDouble(map.get("AMOUNT").toString());
            String samt = "";
            // Yen amounts are written without decimals and all others with two. DecimalFormat("#")
            // rounds half-even, so 1234.5 JPY gives 1234 while 1235.5 gives 1236; %.2f turns
            // 1234.5 in any other currency into 1234.50.
            if ("JPY".equals(currency)) {
                DecimalFormat df = new DecimalFormat("#");
                samt = df.format(amount);
            } else {
                samt = String.format("%.2f", amount);
            }
            // samt and currency are written twice, as the Clearing total here and as the
            // Transferred value in OrderDetails. NoOfIssuedOrders is fixed at 1, matching the
            // single Order element.
            bw.write(new StringBuilder()
                    .append("<Clearing TotalAmount=\"").append(samt).append("\" TransferredCurrCd=\"").append(currency)
                    .append("\" NoOfIssuedOrders=\"1\">")
                    .toString());
            bw.newLine();

            // The value date is the UTC date alone, with no time attribute.
            bw.write(new StringBuilder()
                    .append("<ValueDateUTC Y=\"").append(utcCalendar.get(Calendar.YEAR))
                    .append("\" M=\"").append(format(utcCalendar.get(Calendar.MONTH) + 1))
                    .append("\" D=\"").append(format(utcCalendar.get(Calendar.DAY_OF_MONTH)))
                    .append("\" />")
                    .toString());
            bw.newLine();
            bw.write("</Clearing>");
            bw.newLine();

            // The order number is the escaped OWNREF; a missing OWNREF throws into the catch.
            bw.write(new StringBuilder()
                    .append("<Order No=\"")
                    .append(escape(map.get("OWNREF").toString()))
                    .append("\"> ").toString());
            bw.newLine();
            // The event state here is fixed at CC. The cancellation generator writes DS, and the
            // third generator writes the caller's stateCd.
            bw.write("<Event StateCd=\"CC\" OriginCd=\"I\">");
            bw.newLine();
            bw.write(new StringBuilder()
                    .append("<EvtUTCDT Y=\"").append(utcCalendar.get(Calendar.YEAR))
                    .append("\" M=\"").append(format(utcCalendar.get(Calendar.MONTH) + 1))
                    .append("\" D=\"").append(format(utcCalendar.get(Calendar.DAY_OF_MONTH)))
                    .append("\" T=\"").append(format(utcCalendar.get(Calendar.HOUR_OF_DAY)))
                    .append(":").append(format(utcCalendar.get(Calendar.MINUTE)))
                    .append("\"/>")
                    .toString());
            bw.newLine();
            bw.write(new StringBuilder()
                    .append("<EvtLCLDT Y=\"").append(localCalendar.get(Calendar.YEAR))
                    .append("\" M=\"").append(format(localCalendar.get(Calendar.MONTH) + 1))
                    .append("\" D=\"").append(format(localCalendar.get(Calendar.DAY_OF_MONTH)))
                    .append("\" T=\"").append(format(localCalendar.get(Calendar.HOUR_OF_DAY)))
                    .append(":").append(format(localCalendar.get(Calendar.MINUTE)))
                    .append("\"/>")
                    .toString());
            bw.newLine();
            // The event office code is the branchNo chosen above; the Purchase Office below
            // repeats the same code and the same fixed name.
            bw.write(new StringBuilder()
                    .append("<EvtOffice Cd=\"").append(branchNo).append("\" Nm=\"Postal Saving Bank Of China\"/> ")
                    .toString());
            bw.newLine();
            bw.write("</Event>");
            bw.newLine();
            // Purchase repeats the event's UTC and local stamps and its office. Of the three
            // generators, only this one writes a Purchase section.
            bw.write("<Purchase>");
            bw.newLine();
            bw.write(new StringBuilder()
                    .append("<UTCDT Y=\"").append(utcCalendar.get(Calendar.YEAR))
                    .append("\" M=\"").append(format(utcCalendar.get(Calendar.MONTH) + 1))
                    .append("\" D=\"").append(format(utcCalendar.get(Calendar.DAY_OF_MONTH)))
                    .append("\" T=\"").append(format(utcCalendar.get(Calendar.HOUR_OF_DAY)))
                    .append(":").append(format(utcCalendar.get(Calendar.MINUTE)))
                    .append("\"/>")
                    .toString());
            bw.newLine();
            bw.write(new StringBuilder()
                    .append("<LCLDT Y=\"").append(localCalendar.get(Calendar.YEAR))
                    .append("\" M=\"").append(format(localCalendar.get(Calendar.MONTH) + 1))
                    .append("\" D=\"").append(format(localCalendar.get(Calendar.DAY_OF_MONTH)))
                    .append("\" T=\"").append(format(localCalendar.get(Calendar.HOUR_OF_DAY)))
                    .append(":").append(format(localCalendar.get(Calendar.MINUTE)))
                    .append("\"/>")
                    .toString());
            bw.newLine();
            bw.write(new StringBuilder()
                    .append("<Office Cd=\"").append(branchNo).append("\" Nm=\"Postal Saving Bank Of China\"/> ")
                    .toString());
            bw.newLine();
            bw.write("</Purchase>");
            bw.newLine();
            bw.write("<OrderDetails>");
            bw.newLine();
            bw.write("<Values>");
            bw.newLine();
            bw.write(new StringBuilder()
                    .append("<Transferred Value=\"").append(samt).append("\" CurrCd=\"").append(currency).append("\"/> ")
                    .toString());
            bw.newLine();
            bw.write("</Values>");
            bw.newLine();
            bw.write("<Details>");
            bw.newLine();
            // The OrderCharacteristics start tag is left open so the optional Message attribute
            // from ADDDATA1 can join it. Both branches end the tag with >, and the message text is
            // escaped.
            bw.write("<OrderCharacteristics AddresseeOnly=\"Y\" NotifyPayee=\"Y\" FreeOfCharge=\"N\" ");
            if(!ContainerUtils.isEmpty(map.get("ADDDATA1"))){
                bw.newLine();
                bw.write(new StringBuilder()
                        .append("Message=\"").append(escape(map.get("ADDDATA1").toString())).append("\" >")
                        .toString());
            }else {
                bw.write(">");
            }

            bw.newLine();


            //有效期
            Calendar validCalendar=Calendar.getInstance();
            // The validity date is today plus 30 days. Calendar is lenient by default, so an
            // out-of-range day rolls forward: on 15 January day 45 becomes 14 February, and on 20
            // December the year also advances, giving 19 January.
            validCalendar.set(Calendar.DAY_OF_MONTH,validCalendar.get(Calendar.DAY_OF_MONTH)+30);
            bw.write(new StringBuilder()
                    .append("<ValidUntil Y=\"").append(validCalendar.get(Calendar.YEAR))
                    .append("\" M=\"").append(format(validCalendar.get(Calendar.MONTH) + 1))
                    .append("\" D=\"").append(format(validCalendar.get(Calendar.DAY_OF_MONTH)))
                    .append("\" />")
                    .toString());
            bw.newLine();
            bw.write("</OrderCharacteristics>");
            bw.newLine();
            bw.write("<Customers>");
            bw.newLine();
            bw.write("<Sender>");
            bw.newLine();
            // trim turns missing values into empty strings, so absent payer fields give empty
            // attributes instead of an exception. escape then keeps quotes and ampersands from
            // breaking the attribute.
            bw.write(new StringBuilder()
                    .append("<Name Last=\"").append(escape(trim(map.get("PAYER_NAME")))).append("\" /> ")
                    .toString());
            bw.newLine();
            bw.write(new StringBuilder()
                    .append("<Address Street=\"").append(escape(trim(map.get("PAYER_ADR"))))
                    .append("\" PostCode=\"").append(escape(trim(map.get("PAYER_POST")))).append("\" ")
                    .toString());
            bw.newLine();
            // FILLER1.6 and FILLER1.7 give the payer's City and SubEntity1. The payer country is
            // fixed at CN, while the payee's country comes from FILLER1.1.
            bw.write(new StringBuilder()
                    .append("City=\"").append(escape(trim(map.get("FILLER1.6"))))
                    .append("\" SubEntity1=\"").append(escape(trim(map.get("FILLER1.7"))))
                    .append("\" Country=\"CN\"/>")
                    .toString());
            bw.newLine();
            // A birth date is written only when FILLER1.8 is exactly eight characters long, split
            // four-two-two: 19800512 gives Y=1980, M=05 and D=12. Any other length, including
            // empty, leaves BirthDate out.
            String payerBrithday=trim(map.get("FILLER1.8"));
            if(payerBrithday.length()==8){
                bw.write(new StringBuilder()
                        .append("<BirthDate Y=\"").append(escape(payerBrithday.substring(0,4)))
                        .append("\" M=\"").append(escape(payerBrithday.substring(4,6)))
                        .append("\" D=\"").append(escape(payerBrithday.substring(6))).append("\"/> ")
                        .toString());
                bw.newLine();
            }
            String idtype=trim(map.get("PAYER_CERKIND"));
            String iddesc="";
            // Certificate kinds 50 and 51 map to PS with a passport description. Every other
            // value, including an empty one, is written as CI.
            if("50".equals(idtype)||"51".equals(idtype)){
                idtype="PS";
                iddesc="Passport";
            }else{
                idtype="CI";
                iddesc="Government-issued identity card";
            }
            bw.write(new StringBuilder()
                    .append("<ID TypeCd=\"").append(idtype)
                    .append("\" TypeDesc=\"").append(iddesc)
                    .append("\" No=\"").append(escape(trim(map.get("PAYER_CERNO")))).append("\" />")
                    .toString());
            bw.newLine();
            // A phone contact is written only when present, for the payer here and for the payee
            // below.
            if (!ContainerUtils.isEmpty(map.get("PAYER_PHONE"))) {
                bw.write(new StringBuilder()
                        .append("<Contacts Phone=\"").append(escape(trim(map.get("PAYER_PHONE")))).append("\" />")
                        .toString());
                bw.newLine();
            }
            bw.write("</Sender>");
            bw.newLine();
            bw.write("<Payee>");
            bw.newLine();
            bw.write(new StringBuilder()
                    .append("<Name Last=\"").append(escape(trim(map.get("PAYEE_NAME")))).append("\" /> ")
                    .toString());
            bw.newLine();
            bw.write(new StringBuilder()
                    .append("<Address Street=\"").append(escape(trim(map.get("PAYEE_ADR"))))
                    .append("\" PostCode=\"").append(escape(trim(map.get("PAYEE_POST")))).append("\" ")
                    .toString());
            bw.newLine();
            bw.write(new StringBuilder()
                    .append("City=\"").append(escape(trim(map.get("FILLER1.12"))))
                    .append("\" SubEntity1=\"").append(escape(trim(map.get("FILLER1.13"))))
                    .append("\" Country=\"").append(escape(trim(map.get("FILLER1.1"))))
                    .append("\"/>")
                    .toString());
            bw.newLine();
            if (!ContainerUtils.isEmpty(map.get("PAYEE_PHONE"))) {
                bw.write(new StringBuilder()
                        .append("<Contacts Phone=\"").append(escape(trim(map.get("PAYEE_PHONE")))).append("\" />")
                        .toString());
                bw.newLine();
            }
            // The payee BankAccount element appears exactly when the product was set to IN above,
            // since both depend on FILLER1.11.
            if (!ContainerUtils.isEmpty(map.get("FILLER1.11"))) {
                bw.write(new StringBuilder()
                        .append("<BankAccount IBAN=\"").append(escape(trim(map.get("FILLER1.11")))).append("\" />")
                        .toString());
                bw.newLine();
            }
            bw.write("</Payee>");
            bw.newLine();
            bw.write("</Customers>");
            bw.newLine();
            bw.write("</Details>");
            bw.newLine();
            bw.write("</OrderDetails>");
            bw.newLine();
            bw.write("</Order>");
            bw.newLine();
            bw.write("</Monord>");
            bw.flush();

        } catch (Exception e) {
            // Any failure while building (a missing map key, a short receipt number or a bad
            // amount) is logged and reported as null. The create methods map that null to an empty
            // string.
            log.error(e);
            e.printStackTrace();
            return null;
        } finally {
            IOUtils.closeQuietly(bw);
        }
        // Closing a StringWriter has no effect, so its content can still be read here after the
        // finally block has closed the writer that wraps it.
        return sw.toString();
    }

    /**
     * 组装编辑发汇取消信息
     */
    public static String generPostalUnionDSMessage(String receiptNo, String smhInr, String originID, String destinationID, String ownref, String currency, String samount, String payType) {
        StringWriter sw = null;
        SwtBufferedWriter bw = null;
        try {
            sw = new StringWriter();
            bw = new SwtBufferedWriter(sw);

            // Here the office code always comes from the first eight characters of receiptNo, with
            // no TRANBRANCH alternative as in the CC message. A receiptNo shorter than eight
            // characters throws into the catch.
            String branchNo = escape(receiptNo.substring(0, 8));
            // ownref and currency are escaped once, up front, and reused below. The JPY comparison
            // runs on the escaped currency, which leaves a plain three-letter code unchanged.
            ownref = escape(ownref);
            currency = escape(currency);

            //写报文头
            bw.write("<Monord IFSVersion=\"3.13.000\" XMLVersion=\"04\" Test=\"N\">");
            bw.newLine();

            Calendar  utcCalendar=getUTCCalendar();
            bw.write(new StringBuilder()
                    .append("<FileUTCDT Y=\"").append(utcCalendar.get(Calendar.YEAR))
                    .append("\" M=\"").append(format(utcCalendar.get(Calendar.MONTH) + 1))
                    .append("\" D=\"").append(format(utcCalendar.get(Calendar.DAY_OF_MONTH)))
                    .append("\" T=\"").append(format(utcCalendar.get(Calendar.HOUR_OF_DAY)))
                    .append(":").append(format(utcCalendar.get(Calendar.MINUTE)))
                    .append("\"/>")
                    .toString());
            bw.newLine();

            Calendar localCalendar=Calendar.getInstance();
            bw.write(new StringBuilder()
                    .append("<FileLCLDT Y=\"").append(localCalendar.get(Calendar.YEAR))
                    .append("\" M=\"").append(format(localCalendar.get(Calendar.MONTH) + 1))
                    .append("\" D=\"").append(format( localCalendar.get(Calendar.DAY_OF_MONTH)))
                    .append("\" T=\"").append(format( localCalendar.get(Calendar.HOUR_OF_DAY)))
                    .append(":").append(format( localCalendar.get(Calendar.MINUTE)))
                    .append("\"/>")
                    .toString());
            bw.newLine();

            bw.write(new StringBuilder()
                    .append("<ListDetails OriginID=\"").append(originID).append("\" DestinationID=\"")
                    .append(destinationID).append("\" ListID=\"").append(smhInr).append("\"")
                    .toString());
            bw.newLine();
            // Unlike the CC generator, this one takes the product code from its caller instead of
            // deriving it.
            bw.write(new StringBuilder()
                    .append("Product=\"").append(payType)
                    .append("\" ProductType=\"N\" Y=\"").append(localCalendar.get(Calendar.YEAR)).append("\" M=\"")
                    .append(format(localCalendar.get(Calendar.MONTH) + 1))
                    .append("\" NoOfEvents=\"1\"/>")
                    .toString());
            bw.newLine();

            // samount goes through the same rounding rule as in the CC message, for example 1234.5
            // JPY gives 1234 and 1234.5 in any other currency gives 1234.50. Non-numeric text
            // throws into the catch.
            double amount = Double.parseDouble(samount);
            String samt = "";
            if ("JPY".equals(currency)) {
                DecimalFormat df = new DecimalFormat("#");
                samt = df.format(amount);
            } else {
                samt = String.format("%.2f", amount);
            }
            bw.write(new StringBuilder()
                    .append("<Clearing TotalAmount=\"").append(samt).append("\" TransferredCurrCd=\"").append(currency)
                    .append("\" NoOfIssuedOrders=\"1\">")
                    .toString());
            bw.newLine();

            bw.write(new StringBuilder()
                    .append("<ValueDateUTC Y=\"").append(utcCalendar.get(Calendar.YEAR))
                    .append("\" M=\"").append(format(utcCalendar.get(Calendar.MONTH) + 1))
                    .append("\" D=\"").append(format(utcCalendar.get(Calendar.DAY_OF_MONTH)))
                    .append("\" />")
                    .toString());
            bw.newLine();
            bw.write("</Clearing>");
            bw.newLine();

            // A cancellation carries the Clearing amount, the order number and one DS event. It
            // has no Purchase or OrderDetails sections.
            bw.write(new StringBuilder()
                    .append("<Order No=\"")
                    .append(ownref)
                    .append("\"> ").toString());
            bw.newLine();
            bw.write("<Event StateCd=\"DS\" OriginCd=\"I\">");
            bw.newLine();
            bw.write(new StringBuilder()
                    .append("<EvtUTCDT Y=\"").append(utcCalendar.get(Calendar.YEAR))
                    .append("\" M=\"").append(format(utcCalendar.get(Calendar.MONTH) + 1))
                    .append("\" D=\"").append(format(utcCalendar.get(Calendar.DAY_OF_MONTH)))
                    .append("\" T=\"").append(format(utcCalendar.get(Calendar.HOUR_OF_DAY)))
                    .append(":").append(format(utcCalendar.get(Calendar.MINUTE)))
                    .append("\"/>")
                    .toString());
            bw.newLine();
            bw.write(new StringBuilder()
                    .append("<EvtLCLDT Y=\"").append(localCalendar.get(Calendar.YEAR))
                    .append("\" M=\"").append(format(localCalendar.get(Calendar.MONTH) + 1))
                    .append("\" D=\"").append(format(localCalendar.get(Calendar.DAY_OF_MONTH)))
                    .append("\" T=\"").append(format(localCalendar.get(Calendar.HOUR_OF_DAY)))
                    .append(":").append(format(localCalendar.get(Calendar.MINUTE)))
                    .append("\"/>")
                    .toString());
            bw.newLine();
            bw.write(new StringBuilder()
                    .append("<EvtOffice Cd=\"").append(branchNo).append("\" Nm=\"Postal Saving Bank Of China\"/> ")
                    .toString());
            bw.newLine();
            bw.write("</Event>");
            bw.newLine();
            bw.write("</Order>");
            bw.newLine();
            bw.write("</Monord>");
            bw.flush();

        } catch (Exception e) {
            log.error(e);
            e.printStackTrace();
            return null;
        } finally {
            IOUtils.closeQuietly(bw);
        }

        return sw.toString();
    }

    /**
     * 组装编辑接收退汇信息
     */
    public static String generPostalUnionEDorDRMessage(String receiptNo, String smhInr, String originID, String destinationID, String ownref, String stateCd, String payType) {
        StringWriter sw = null;
        SwtBufferedWriter bw = null;
        try {
            sw = new StringWriter();
            bw = new SwtBufferedWriter(sw);

            // As in the cancellation, the office code is the first eight characters of receiptNo,
            // and a shorter value ends in a null result.
            String branchNo = escape(receiptNo.substring(0, 8));
            ownref = escape(ownref);
            stateCd = escape(stateCd);

            //写报文头
            bw.write("<Resord IFSVersion=\"3.13.000\" XMLVersion=\"04\" Test=\"N\">");
            bw.newLine();

            Calendar  utcCalendar=getUTCCalendar();
            bw.write(new StringBuilder()
                    .append("<FileUTCDT Y=\"").append(utcCalendar.get(Calendar.YEAR))
                    .append("\" M=\"").append(format(utcCalendar.get(Calendar.MONTH) + 1))
                    .append("\" D=\"").append(format(utcCalendar.get(Calendar.DAY_OF_MONTH)))
                    .append("\" T=\"").append(format(utcCalendar.get(Calendar.HOUR_OF_DAY)))
                    .append(":").append(format(utcCalendar.get(Calendar.MINUTE)))
                    .append("\"/>")
                    .toString());
            bw.newLine();

            Calendar localCalendar=Calendar.getInstance();
            bw.write(new StringBuilder()
                    .append("<FileLCLDT Y=\"").append(localCalendar.get(Calendar.YEAR))
                    .append("\" M=\"").append(format(localCalendar.get(Calendar.MONTH) + 1))
                    .append("\" D=\"").append(format(localCalendar.get(Calendar.DAY_OF_MONTH)))
                    .append("\" T=\"").append(format(localCalendar.get(Calendar.HOUR_OF_DAY)))
                    .append(":").append(format(localCalendar.get(Calendar.MINUTE)))
                    .append("\"/>")
                    .toString());
            bw.newLine();

            bw.write(new StringBuilder()
                    .append("<ListDetails OriginID=\"").append(originID).append("\" DestinationID=\"")
                    .append(destinationID).append("\" ListID=\"").append(smhInr).append("\"")
                    .toString());
            bw.newLine();

            bw.write(new StringBuilder()
                    .append("Product=\"").append(payType)
                    .append("\" ProductType=\"N\" Y=\"").append(localCalendar.get(Calendar.YEAR)).append("\" M=\"")
                    .append(format(localCalendar.get(Calendar.MONTH) + 1))
                    .append("\" NoOfEvents=\"1\"/>")
                    .toString());
            bw.newLine();


            bw.write(new StringBuilder()
                    .append("<Order No=\"")
                    .append(ownref)
                    .append("\"> ").toString());
            bw.newLine();
            // The escaped stateCd is written as the event state.
            bw.write(new StringBuilder()
                    .append("<Event StateCd=\"").append(stateCd).append("\" OriginCd=\"I\">")
                    .toString());
            bw.newLine();
            bw.write(new StringBuilder()
                    .append("<EvtUTCDT Y=\"").append(utcCalendar.get(Calendar.YEAR))
                    .append("\" M=\"").append(format(utcCalendar.get(Calendar.MONTH) + 1))
                    .append("\" D=\"").append(format(utcCalendar.get(Calendar.DAY_OF_MONTH)))
                    .append("\" T=\"").append(format(utcCalendar.get(Calendar.HOUR_OF_DAY)))
                    .append(":").append(format(utcCalendar.get(Calendar.MINUTE)))
                    .append("\"/>")
                    .toString());
            bw.newLine();
            bw.write(new StringBuilder()
                    .append("<EvtLCLDT Y=\"").append(localCalendar.get(Calendar.YEAR))
                    .append("\" M=\"").append(format(localCalendar.get(Calendar.MONTH) + 1))
                    .append("\" D=\"").append(format(localCalendar.get(Calendar.DAY_OF_MONTH)))
                    .append("\" T=\"").append(format(localCalendar.get(Calendar.HOUR_OF_DAY)))
                    .append(":").append(format(localCalendar.get(Calendar.MINUTE)))
                    .append("\"/>")
                    .toString());
            bw.newLine();
            bw.write(new StringBuilder()
                    .append("<EvtOffice Cd=\"").append(branchNo).append("\" Nm=\"Postal Saving Bank Of China\"/> ")
                    .toString());
            bw.newLine();
            bw.write("</Event>");
            bw.newLine();
            bw.write("</Order>");
            bw.newLine();
            bw.write("</Resord>");
            bw.flush();

        } catch (Exception e) {
            log.error(e);
            e.printStackTrace();
            return null;
        } finally {
            IOUtils.closeQuietly(bw);
        }

        return sw.toString();
    }

    /**
     * The current time is moved back by the zone and daylight-saving offsets, so the calendar's
     * fields, still read in the local zone, show UTC clock values. In UTC+8 at 10:30 local,
     * ZONE_OFFSET is 28,800,000 ms and DST_OFFSET is 0, so the fields read 02:30. At 05:00 local
     * they read 21:00 on the previous day.
     */
    private static Calendar getUTCCalendar(){
        Calendar calendar=Calendar.getInstance();
        int zoneOffset=calendar.get(Calendar.ZONE_OFFSET);
        int dstOffset=calendar.get(Calendar.DST_OFFSET);
        calendar.add(Calendar.MILLISECOND,-(zoneOffset+dstOffset));
        return calendar;
    }

    /**
     * The value's toString is returned, or an empty string when ContainerUtils.isEmpty reports it
     * empty, so later escape calls and length checks never see null.
     */
    private static String trim(Object object){
        if(!ContainerUtils.isEmpty(object)){
            return  object.toString();
        }
        return "";
    }

    /**
     * Zero-pads an integer to at least two digits: 7 gives 07 and 12 stays 12. The %d conversion
     * accepts only integral values, so anything else throws IllegalFormatConversionException.
     */
    private static String format(Object object){
        return  String.format("%02d",object);
    }

    /**
     * Replaces the five XML special characters with entities so field values cannot break
     * attribute quoting. For example, a"b&c becomes a&quot;b&amp;c. Null is returned unchanged.
     */
    public static String escape(String value){
        if(value==null){
            return null;
        }
        // The builder starts at the input's length and grows as entities lengthen the text; every
        // character other than the five listed is copied unchanged.
        StringBuilder sb=new StringBuilder(value.length());
        for(int i=0;i<value.length();i++){
            char c=value.charAt(i);
            switch(c){
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
