/*
 * Writes and reads MT message text files. mapAdd2Msg appends one message: it builds blocks 1 and 2
 * from the static logical BIC, session number and sequence number, then writes block 4 tags in the
 * order the mfd table gives through getTagsInfo. simParseMsgText reads a file back into a map with
 * the same key shape: the plain tag for a first occurrence, "tag,Rn" for repeats, plus mty,
 * rltBank and priorityAndmonito. getMsgDetailFile copies a message, prefixing each known tag line
 * with its description from mfd.
 */
package com.quavovik.swift;

import com.quavovik.db.DBConnection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.util.IOUtils;

public class ParseMsg {
    static String logicalbic = "EXBKZZZZAXXX";
    /**
     * Static state shared by every call; mapAdd2Msg pads it to four digits.
     */
    static int sessionnum = 10;//报文会话号
    /**
     * Padded to six digits in mapAdd2Msg.
     */
    static int isn = 20;//报文序列号

    /**
     * <p>
     * 描述：新增SEQ1（报头）和SEQ2（消息头）；根据MT类型查询mfd表，按标签顺序将Map中的内容写入文件。
     * </p>
     *
     * @param path        文件路径
     * @param tepMsgMap   人工输入的参数Map,k=TAG,v=MSG
     * @return
     */
    public static boolean mapAdd2Msg(String path, Map<String, String> tepMsgMap) {
        String priorityAndmonito = tepMsgMap.get("priorityAndmonito");
        String mty = tepMsgMap.get("mty");
        String rltBank = tepMsgMap.get("rltBank");
        // An 11-character address gets "A" inserted after its eighth character; any other length
        // gets "AXXX" after its first eight characters. A value shorter than eight characters
        // throws here, before the try, so the exception reaches the caller.
        if (rltBank.length() == 11) {//判断地址是不是11位
            rltBank = rltBank.substring(0, 8) + "A" + rltBank.substring(8, 11);
        } else {
            rltBank = rltBank.substring(0, 8) + "AXXX";
        }
        // A database error makes this null; aList.size() then throws inside the try and the method
        // returns false.
        List<SwfTag> aList = getTagsInfo(mty);

        String sessionnumString = sessionnum + "";
        sessionnumString = "000" + sessionnumString;
        // For example, 10 becomes "00010" and the last four characters give "0010"; likewise 20
        // gives "000020" below.
        sessionnumString = sessionnumString.substring(sessionnumString.length() - 4);
        String isnString = isn + "";
        isnString = "00000" + isnString;
        isnString = isnString.substring(isnString.length() - 6);
        String seq1 = "{1:F01" + logicalbic + sessionnumString + isnString + "}";
        String invalidTime = "999";
        // The first character chooses the code: "U" gives "003", "N" gives "020", anything else
        // keeps "999"; an empty string throws here.
        if ("U".equals(priorityAndmonito.substring(0, 1))) {
            invalidTime = "003";
        } else if ("N".equals(priorityAndmonito.substring(0, 1))) {
            invalidTime = "020";
        }
        // substring(3) drops the three-character prefix, so "MT 103" gives "103"; mty must
        // therefore arrive in the "MT nnn" form that simParseMsgText produces.
        String seq2 = "{2:I" + mty.substring(3) + rltBank + priorityAndmonito + invalidTime + "}";
        File msgFile = new File(path);
        BufferedWriter mtMSGWriter = null;
        try {
            // Append mode, so each call adds one more message after whatever the file already
            // holds.
            mtMSGWriter = new BufferedWriter(new FileWriter(msgFile, true));
            mtMSGWriter.write(seq1 + seq2);
            mtMSGWriter.write("{4:\r\n");
            for (int i = 0; i < aList.size(); i++) {
                SwfTag tmpSwfTag = aList.get(i);
                System.out.println(tmpSwfTag.getTag() + " " + tmpSwfTag.getFldnam());
                //如果cyc包含R，则将同样tag的msg压入

                if (tmpSwfTag.getCyc() != null && tmpSwfTag.getCyc().indexOf("R") != -1) {
                    if (tepMsgMap.get(tmpSwfTag.getTag()) != null) {
                        mtMSGWriter.write(":" + tmpSwfTag.getTag() + ":" + tepMsgMap.get(tmpSwfTag.getTag())//压入单一标签
                                + "\r\n");
                    }
                    for (int j = 0; j < tepMsgMap.size(); j++) {
                        if (tepMsgMap.get(tmpSwfTag.getTag() + ",R" + j) != null) {
                            mtMSGWriter.write(":" + tmpSwfTag.getTag() + ":" + tepMsgMap.get(tmpSwfTag.getTag() + ",R" + j)//压入重复标签
                                    + "\r\n");
                        }
                    }
                } else {
                    // A non-repeatable tag missing from the map is skipped; map keys that mfd does
                    // not list are never written.
                    if (tepMsgMap.get(tmpSwfTag.getTag()) != null) {
                        mtMSGWriter.write(":" + tmpSwfTag.getTag() + ":" + tepMsgMap.get(tmpSwfTag.getTag())//压入
                                + "\r\n");
                    }
                }


            }
            mtMSGWriter.write("}");
            // The explicit close flushes inside the try, so a write failure returns false; the
            // later closeQuietly then does nothing further.
            mtMSGWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            IOUtils.closeQuietly(mtMSGWriter);
        }
        return true;
    }

    private static String getTagName() {
        String tagName = "";
        return tagName;
    }

    private static List<SwfTag> getTagsInfo(String msgtyp) {
        if (!msgtyp.startsWith("MT")) {
            msgtyp = "MT" + msgtyp;
        }
        // "MT 950" has '9' at index 3 and is looked up as "MTn950"; other categories are queried
        // unchanged.
        if (msgtyp.charAt(3) == '9') {
            msgtyp = "MTn" + msgtyp.substring(3);
        }
        // try-with-resources closes statement and connection; any failure returns null, which
        // callers hit as an exception inside their own try.
        try (Connection conn = DBConnection.getConnection();
             PreparedStatement pstmt = conn.prepareStatement("select * from mfd where mty=? order by tno asc")) {
            pstmt.setString(1, msgtyp);
            ResultSet rs = pstmt.executeQuery();
            List<SwfTag> list = new ArrayList<SwfTag>();
            while (rs.next()) {
                SwfTag tag = new SwfTag();
                tag.setInr(rs.getInt("inr"));
                tag.setTag(rs.getString("tag"));
                tag.setFldnam(rs.getString("fldnam"));
                tag.setSta(rs.getString("sta"));
                tag.setCyc(rs.getString("cyc"));
                tag.setMty(rs.getString("mty"));
                tag.setTno(rs.getInt("tno"));
                tag.setMidnam(rs.getString("midnam"));
                list.add(tag);
            }
            return list;
        } catch (Exception e) {
            System.out.println("eee");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * <p>
     * 描述：生成SEQ1（报头）和SEQ2（消息头）
     * </p>
     *
     * @param path        文件路径
     * @param mty         消息类型
     * @param rltBank     接受地址
     * @param priorityAndmonito 优先级/监控
     * @return
     */
    public static boolean headAdd2Msg(String path, String mty,
                                      String rltBank, String priorityAndmonito) {
        String sessionnumString = sessionnum + "";
        sessionnumString = "000" + sessionnumString;
        sessionnumString = sessionnumString.substring(sessionnumString.length() - 4);

        String isnString = isn + "";
        isnString = "0000000" + isnString;
        isnString = isnString.substring(isnString.length() - 8);

        String seq1 = "{1:F01" + logicalbic + sessionnumString + isnString + "}";
        String invalidTime = "999";
        if ("U".equals(priorityAndmonito.substring(0, 1))) {
            invalidTime = "003";
        } else if ("N".equals(priorityAndmonito.substring(0, 1))) {
            invalidTime = "020";
        }
        String seq2 = "{2:I" + mty + rltBank + priorityAndmonito + invalidTime + "}";

        return true;
    }

    public static Map<String, String> simParseMsgText(String path) {
        Map<String, String> rtnMap = new HashMap<String, String>();
        File msgFile = new File(path);
        int index = 1;
        BufferedReader br = null;
        try {

            br = new BufferedReader(new FileReader(msgFile));
            String msgLine = br.readLine();
            String msgtaghead = "";

            // The fields are cut at fixed offsets from "{2:", so the first line must have exactly
            // this layout; a shorter line throws and the method returns null.
            int seq2start = msgLine.indexOf("{2:");
            rtnMap.put("mty", "MT " + msgLine.substring(seq2start + 4, seq2start + 7));//MTaaa
            rtnMap.put("rltBank", msgLine.substring(seq2start + 18, seq2start + 30));//rltBank
            rtnMap.put("priorityAndmonito", msgLine.substring(seq2start + 51, seq2start + 52));//priorityAndmonito
            do {
                msgLine = br.readLine();
                if (msgLine == null) {
                    break;
                }
                // An empty line throws at substring(0, 1), which discards the whole map and
                // returns null.
                if (":".equals(msgLine.substring(0, 1))) {
                    // The search starts at index 2, past the leading colon; for ":32A:xyz",
                    // secondIndex is 4, the tag is "32A" and the value is "xyz".
                    int secondIndex = msgLine.indexOf(":", 2);
                    msgtaghead = msgLine.substring(1, secondIndex);//head
                    // A first occurrence is stored under the plain tag. Later ones use one counter
                    // shared by all tags, starting at 1, so a second 61 becomes "61,R1" and a
                    // following second 71 becomes "71,R2".
                    if (rtnMap.get(msgLine.substring(1, secondIndex)) == null) {
                        rtnMap.put(msgtaghead, msgLine.substring(secondIndex + 1));
                    } else {
                        msgtaghead = msgtaghead + ",R" + index;
                        rtnMap.put(msgtaghead, msgLine.substring(secondIndex + 1));
                        index++;
                    }

                } else if (!"}".equals(msgLine)) {
                    // 续行追加到上一个标签
                    rtnMap.put(msgtaghead, rtnMap.get(msgtaghead) + msgLine);
                }

            } while (msgLine != null);
        } catch (Exception e) {
            System.out.println("eee");
            e.printStackTrace();
            return null;
        } finally {
            IOUtils.closeQuietly(br);
        }


        return rtnMap;
    }

    /**
     * 将报文另存为带标签解释的新文件
     *
     * @param path
     * @param newFilePath
     * @return
     */
    public static boolean getMsgDetailFile(String path, String newFilePath) {
        File msgFile = new File(path);
        File newMsgFile = new File(newFilePath);
        BufferedReader msgReader = null;
        BufferedWriter newMsgWriter = null;
        try {
            msgReader = new BufferedReader(new FileReader(msgFile));
            // Append mode, so repeated runs accumulate output in the same file.
            newMsgWriter = new BufferedWriter(new FileWriter(newMsgFile, true));
            String msgLine = msgReader.readLine();
            int seq2start = msgLine.indexOf("{2:");
            String mty = "MT " + msgLine.substring(seq2start + 4, seq2start + 7);//MTaaa
            // The header line is copied without a line break; each copied tag line starts with CR
            // LF instead.
            newMsgWriter.write(msgLine);
            System.out.println(mty);
            // A null result from getTagsInfo makes the loop below throw, and the method returns
            // false.
            List<SwfTag> swfTagList = getTagsInfo(mty);

            do {
                msgLine = msgReader.readLine();
                System.out.println("do while中");
                if (msgLine == null) {
                    break;
                }
                // Only tag lines whose tag appears in mfd are copied, prefixed with fldnam;
                // continuation lines and the closing "}" are dropped.
                if (":".equals(msgLine.substring(0, 1))) {
                    int secondIndex = msgLine.indexOf(":", 2);
                    String tagNameString = msgLine.substring(1, secondIndex);
                    for (int i = 0; i < swfTagList.size(); i++) {
                        System.out.println("for cyc" + i);
                        if (tagNameString.equals(swfTagList.get(i).getTag())) {
                            newMsgWriter.write("\r\n" + swfTagList.get(i).getFldnam() + msgLine);
                            break;
                        }
                    }
                }
            }
            while (msgLine != null);
            msgReader.close();
            newMsgWriter.close();
        } catch (Exception e) {
            System.out.println("eee");
            e.printStackTrace();
            return false;
        } finally {
            IOUtils.closeQuietly(msgReader);
            IOUtils.closeQuietly(newMsgWriter);
        }
        return true;
    }

    public static void main(String[] args) {
        Map<String, String> testMap = simParseMsgText("F:\\Source\\202000072.sft");
        System.out.println(testMap.get("32A"));
    }

}
