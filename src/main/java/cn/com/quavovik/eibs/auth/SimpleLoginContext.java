/*
 * Provides login and authorisation with no database checks: login accepts any non-empty user name
 * and password, and auth copies shared static settings into the context. The constructor builds
 * one "Root menu" from menu.properties and a sorted header list from header.properties. callback
 * treats the session as expired once timeout milliseconds have passed since construction. A
 * failure while reading either file is logged, and whatever was built up to that point is kept.
 */
package cn.com.quavovik.eibs.auth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.sss.common.impl.AbstractLoginContext;
import org.sss.common.model.IMenuItem;
import org.sss.exception.ContainerException;
import org.sss.util.ContainerUtils;

/**
 * 基于内存的简化版认证和授权机制实现。
 * 
 */
public class SimpleLoginContext extends AbstractLoginContext {
  static final Log logger = LogFactory.getLog(SimpleLoginContext.class);
  /**
   * Static and public, so the values are shared by every instance and can be set from outside;
   * auth copies them into the context, and values backs getValue.
   */
  public static String entity = "";
  public static String userName = "";
  public static String customNumber = "";
  public static boolean direct = true;
  public static long timeout = 0;
  public static Map<String, String> values = new HashMap<String, String>();

  /**
   * Takes a pair: index 0 is the key and index 1 the value; any further elements are ignored.
   */
  public static void setValues(String[] values) {
    SimpleLoginContext.values.put(values[0], values[1]);
  }

  protected final IMenuItem menu = new org.sss.common.impl.MenuItemImpl();

  /**
   * Set when the instance is created, not when login succeeds, so callback measures from
   * construction.
   */
  protected long loginTime = new java.util.Date().getTime();

  public SimpleLoginContext() {
    try {
      Properties properties = new Properties();
      java.io.InputStream in = Thread.currentThread().getContextClassLoader()
          .getResourceAsStream("menu.properties");
      try {
        properties.load(in);
      } finally {
        if (in != null) {
          in.close();
        }
      }
      List<IMenuItem> menuItems = new ArrayList<IMenuItem>();
      // Property order is not defined, so the items are sorted with the comparator of MenuItemImpl
      // after each key becomes a label with its comma-split value.
      for (Object key : properties.keySet()) {
        menuItems.add(new org.sss.common.impl.MenuItemImpl((String) key,
            properties.getProperty((String) key).split(",")));
      }
      Collections
          .sort(menuItems, org.sss.common.impl.MenuItemImpl.comparator);

      IMenuItem root = new org.sss.common.impl.MenuItemImpl("Root menu", null,
          null, false, false);
      IMenuItem menuItem;
      String transName;
      int idx;
      for (IMenuItem menuItem0 : menuItems) {
        menuItem = menuItem0;
        transName = menuItem.getValue();

        // Drops everything up to the first dot, so "sys.office" becomes "office"; values without a
        // dot are kept as they are.
        idx = transName.indexOf('.');
        if (idx >= 0) {
          menuItem.setValue(transName.substring(idx + 1));
        }
        root.add(menuItem);
      }
      menu.add(root);
      properties.clear();

      in = Thread.currentThread().getContextClassLoader()
          .getResourceAsStream("header.properties");
      try {
        properties.load(in);
      } finally {
        if (in != null) {
          in.close();
        }
      }
      // Each header value must hold at least two comma-separated fields; fewer throws an
      // exception, which the outer catch logs.
      for (Object key : properties.keySet()) {
        String[] values = properties.getProperty((String) key).split(",");
        header.add(new org.sss.common.impl.MenuItemImpl((String) key, values[0],
            values[1], false));
      }
      Collections.sort(header, org.sss.common.impl.MenuItemImpl.comparator);

      properties.clear();
    } catch (Exception e) {
      logger.error("", e);
    }
  }

  public boolean auth(java.sql.Connection conn, Map parameterMap) {
    logger.info("auth is true...");

    _customNumber = customNumber;
    _userName = userName;
    // Whether this context counts as logged in comes from the static direct setting, not from any
    // check.
    flag = direct;
    authed = true;

    return true;
  }

  public boolean login(java.sql.Connection conn, Map parameterMap)
      throws ContainerException {
    String userName = getParameter(parameterMap, "j_username");
    String password = getParameter(parameterMap, "j_password");
    String customNumber = getParameter(parameterMap, "j_customnumber");

    // No credential check is made; a missing custom number keeps any value set earlier, for
    // example by auth.
    if (ContainerUtils.isEmpty(userName) || ContainerUtils.isEmpty(password)) {
      errorText = "User name / password is null.";
      flag = false;
    } else {
      _userName = userName;
      if (!ContainerUtils.isEmpty(customNumber)) {
        _customNumber = customNumber;
      }
      logger.info(new StringBuilder("userName=").append(userName).toString());
      flag = true;
    }

    return flag;
  }

  public boolean callback() {
    logger.info("callback.....");
    // A timeout of zero or less disables expiry.
    if (timeout > 0) {
      return (new java.util.Date().getTime() - loginTime) < timeout;
    }
    return true;
  }

  public IMenuItem getMenu() {
    return menu;
  }

  public Object getValue(String key) {
    return values.get(key);
  }

  protected String getParameter(Map map, String key) {
    Object o = map.get(key);
    if (o == null) {
      return null;
    }
    if (o instanceof String) {
      return (String) o;
    }
    if (o instanceof String[]) {
      return ((String[]) o)[0];
    }

    return o.toString();
  }

}
