/*
 * Loads the list of trusted client IP addresses once, when the class is first used. The list comes
 * from the "gygl" key in trust.properties, and trust() checks an address against it by exact
 * match.
 */
package cn.com.quavovik.psbc.service.guiyuan;

import cn.com.quavovik.psbc.util.PropertyUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.sss.util.ContainerUtils;

public class GuiyuanConfig {
    static final Log log = LogFactory.getLog(GuiyuanConfig.class);

    /**
     * Public and mutable, so any caller can change this port at run time.
     */
    public static int GUIYUAN_RECEIVE_PORT = 8103;

    /**
     * Filled only by the static block below; if loading fails it stays empty and trust() returns
     * false for every address.
     */
    static List<String> trustList = new ArrayList<String>();

    static {
        
        try {
            String value = PropertyUtil.getProperty("trust.properties", "gygl");
            if (!ContainerUtils.isEmpty(value)) {
                String[] trusts =  value.split(",");
                for (String trust : trusts) {
                    trustList.add(trust);
                }
            }
            log.info(trustList);
        }
        catch (Exception e) {
            log.warn("load trust.properties.", e);
        }
    }


    /**
     * This is an exact string match against the list, so the address must be written exactly as
     * getHostAddress() returns it.
     */
    public static boolean trust(String ip) {
        return trustList.contains(ip);
    }
}
