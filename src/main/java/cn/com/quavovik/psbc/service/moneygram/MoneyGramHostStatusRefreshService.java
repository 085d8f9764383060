/*
 * Runs as a background thread that, while the shared state allows, polls a callback for the
 * MoneyGram host list. It republishes that list into the static
 * ServiceHostAddressList.MGHostAddressList when any host is new, changes its enabled flag or
 * disappears, and it updates that list's preferred first host. It also zeroes the shared error
 * counter of each new or toggled host. The previous cycle's addresses are kept in knownAddresses
 * to detect removals, and each cycle ends with a sleep of RefreshMillis.
 */
package cn.com.quavovik.psbc.service.moneygram;

import cn.com.quavovik.psbc.service.remote.ServiceHostAddressList;

import com.quavovik.eibs.interfaceWork.remote.EndPoint;
import cn.com.quavovik.psbc.util.PropertyUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class MoneyGramHostStatusRefreshService extends Thread {

    static final Log log = LogFactory.getLog(MoneyGramHostStatusRefreshService.class);

    /**
     * Created on the first getInstance call; later calls return it and ignore their arguments.
     */
    private static MoneyGramHostStatusRefreshService instance;

    private IState state;

    private ICallback callback;
    /**
     * Addresses seen in the previous cycle, unparsable ones included; compared with the current
     * cycle to catch dropped hosts.
     */
    private List<String> knownAddresses = new ArrayList<String>();

    /**
     * Milliseconds between cycles; the 30000 default stays when the property is missing or not a
     * number, since Long.parseLong throws NumberFormatException for null as well.
     */
    public static Long RefreshMillis = 30000L;

    static {
        try {
            RefreshMillis = Long.parseLong(PropertyUtil.getCacheProperty("interface.properties", "RefreshMillis"));
        } catch (NumberFormatException e) {
        }
    }

    public static MoneyGramHostStatusRefreshService getInstance(IState state, ICallback callback) throws IOException {
        if (instance == null) {
            instance = new MoneyGramHostStatusRefreshService(state, callback);
        }
        return instance;
    }

    public MoneyGramHostStatusRefreshService(IState state, ICallback callback) {
        this.state = state;
        this.callback = callback;
    }

    public void run() {
        while (state.getContinued()) {
            List<Map<String, String>> addressList = StatusRefreshCallback();
            boolean listChange = false;
            // Error counters shared with other users of the host list; writing 0 here resets that
            // host's count.
            Map<String, Integer> hostAddressErrorMap = ServiceHostAddressList.MGHostAddressList.hostAddressErrorMap;
            String firstAddress = null;
            List<EndPoint> hostAddressList = new ArrayList<EndPoint>();
            List<String> currentAddresses = new ArrayList<String>();
            for (Map<String, String> map : addressList) {
                String ip = map.get("ip");
                // Recorded before parsing, so an unparsable address still counts as known and does
                // not trigger the dropped-host check next cycle.
                currentAddresses.add(ip);
                EndPoint endPoint = EndPoint.tryParse(ip);
                if (endPoint == null) {
                    log.warn("速汇金路由地址无法解析：" + ip);
                    continue;
                }
                // Anything other than "true" (case ignored), null included, gives false, so an
                // entry without a status is published as disabled.
                Boolean status = Boolean.parseBoolean(map.get("status"));
                endPoint.setEnabled(status);
                hostAddressList.add(endPoint);
                EndPoint oldEndPoint = ServiceHostAddressList.MGHostAddressList.getHostEndPointByHostAddress(ip);
                // A new address or a changed enabled flag triggers replacement and zeroes that
                // address's error counter; a host dropped from the callback list triggers it below.
                if (oldEndPoint == null || oldEndPoint.isEnabled() != status) {
                    listChange = true;
                    hostAddressErrorMap.put(ip, 0);
                    log.debug("速汇金路由列表[" + ip + "]状态已变更,计数器已被重置");
                }
                // Reached only for parsable entries; if several carry a non-empty "fir", the last
                // one becomes the first host.
                String fir = map.get("fir");
                if (fir != null && !fir.equals("")) {
                    firstAddress = ip;
                }
            }
            // Example: known [A, B] and current [A] means B was dropped, so the list is replaced;
            // a newly added C is already caught in the loop because its old endpoint is null.
            if (!currentAddresses.containsAll(knownAddresses)) {
                listChange = true;
            }
            knownAddresses = currentAddresses;
            if (listChange) {
                ServiceHostAddressList.MGHostAddressList.setHostAddressList(hostAddressList);
                log.info("速汇金路由列表已更新：\n" + hostAddressList);
            }
            EndPoint oldFirstAddressEndPoint = ServiceHostAddressList.MGHostAddressList.getFirstHostAddress();
            // Empty when no first host exists, so any flagged address counts as different.
            String oldFirstAddress = "";
            if (oldFirstAddressEndPoint != null) {
                oldFirstAddress = oldFirstAddressEndPoint.getIpAddress() + ":"
                        + ServiceHostAddressList.MGHostAddressList.getFirstHostAddress().getPort();
            }
            // Compared as text against the old ip:port; with no flagged entry this cycle, the
            // existing first host is kept.
            if (firstAddress != null && !firstAddress.equals(oldFirstAddress)) {
                ServiceHostAddressList.MGHostAddressList.setFirstHostAddress(EndPoint.tryParse(firstAddress));
                log.info("速汇金优先前置机已更新：" + firstAddress);
            }
            try {
                Thread.sleep(RefreshMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized List<Map<String, String>> StatusRefreshCallback() {
        return (List<Map<String, String>>) callback.invoke();
    }

}
