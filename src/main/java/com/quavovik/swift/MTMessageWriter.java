/*
 * Shared helpers for MT message writers: a logger, conversion of a BIC to a logical terminal
 * address, and a test for whether a map holds a usable value.
 */
package com.quavovik.swift;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MTMessageWriter {

    static final Log log = LogFactory.getLog(MTMessageWriter.class);

    /**
     * 逻辑终端地址（Logical Terminal Address）
     *
     * @param bic
     * @return
     */
    public static String getLogicalTerminalAddress(String bic) {
        // An 11-character BIC gets "X" inserted after its eighth character, "ABCDEFGH123" becoming
        // "ABCDEFGHX123"; an 8-character BIC gets "XXXX" appended.
        if (bic != null) {
            if (bic.length() == 11) {
                return bic.substring(0, 8) + "X" + bic.substring(8, 11);
            } else if (bic.length() == 8) {
                return bic.substring(0, 8) + "XXXX";
            }
        }
        return null;
    }

    public static boolean isInMap(Map msgMap, Object key) {
        Object val = msgMap.get(key);
        // Null values and values whose text is empty both count as absent.
        if (val != null && val.toString().length() > 0) {
            return true;
        } else {
            return false;
        }

    }
}
