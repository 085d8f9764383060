/*
 * Authenticates a user against the usr table and, on success, builds that user's menu tree from
 * frm rows filtered by role and per-user grants. login looks the user up by name, rejects locked
 * or cancelled accounts, compares the encoded password, and then either raises the fault counter
 * (locking the account at ERROR_MAX_COUNT) or resets it, before choosing a home page and
 * transaction. Menus are loaded only for an ordinary user whose password changed under 60 days
 * ago: public entries first, then role grants merged by caculateMenu, then per-user grants, then
 * addMenu builds the tree and checkMenu prunes it. Every exit of login goes through setLogon,
 * which writes a usrlog row, closes the given JDBC objects and sets errorText and flag.
 */
package cn.com.quavovik.eibs.auth;

import cn.com.quavovik.psbc.util.ConstUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.dbutils.DbUtils;
import org.sss.common.impl.AbstractLoginContext;
import org.sss.common.impl.MenuItemImpl;
import org.sss.common.impl.PasswordFilter;
import org.sss.common.model.IMenuItem;
import org.sss.module.hibernate.CountWork;
import org.sss.util.ContainerUtils;

/**
 * 基于数据库版认证和授权机制实现。
 * 
 */
public class DatabaseLoginContext extends AbstractLoginContext {
  static final Log logger = LogFactory.getLog(DatabaseLoginContext.class);
  /**
   * Compared with the fault count after it is incremented, so the fifth consecutive wrong password
   * locks the account; unlike the other constants this field is not final.
   */
  static int ERROR_MAX_COUNT = 5;

  static final String ERROR_USERNAME_PASSWORD = "error.username.password";

  static final String ERROR_USER_LOCKED = "error.user.locked";

  static final String ERROR_USER_EXPRIED = "error.user.expired";

  static final String ERROR_SYSTEM_FAULT = "error.system.fault";

  /**
   * Values of the usr.sta column; any other value is treated as usable, since only locked and
   * cancelled are checked.
   */
  static final String STATUS_NORMAL = "0";

  static final String STATUS_EXPIRED = "1";

  static final String STATUS_LOCKED = "2";

  /**
   * Values of the typ column: visible adds an entry, invisible hides it, frequent adds it both to
   * the menu and to the frequent group.
   */
  static final String TYPE_VISIBLE = "0";

  static final String TYPE_INVISIBLE = "1";

  static final String TYPE_FREQUENT = "2";

  /**
   * Only FLAG_INDIRECT is tested in this class: such entries register their transaction but are
   * not placed in the menu tree.
   */
  static final String FLAG_NORMAL = "0";

  static final String FLAG_INDIRECT = "1";

  static final String FLAG_SKIP = "2";

  static final String MENU_FREQUENT_ITEM = "menu.frequent";

  /**
   * One-based JDBC column positions that match the column order inr, pntinr, frm, dsp, typ, flg
   * used by every menu query in login.
   */
  static final int INDEX_INR = 1;

  static final int INDEX_PNTINR = 2;

  static final int INDEX_FRM = 3;

  static final int INDEX_DSP = 4;

  static final int INDEX_TYP = 5;

  static final int INDEX_FLG = 6;

  /**
   * Looks up error texts and menu labels in the "eibs" message group, so menu descriptions are
   * stored as keys rather than display text.
   */
  private String getI18nValue(String key) {
    return ctx.getGui().getI18nValue("eibs", key);
  }

  /**
   * Holds one frm row while grants are merged; compareTo puts entries with a null parentId first
   * and otherwise orders by id as strings, so "10" sorts before "9".
   */
  class Menu implements Comparable<Menu> {

    String id;

    String parentId;

    String transactionName;

    String descriptionKey;

    String flag;

    public Menu(String id, String parentId, String transactionName, String descriptionKey, String flag) {
      this.id = id;
      this.parentId = parentId;
      this.transactionName = transactionName;
      this.descriptionKey = descriptionKey;
      this.flag = flag;
    }

    public int compareTo(Menu menu) {
      if (parentId == null && menu.parentId != null) {
        return -1;
      }
      if (parentId != null && menu.parentId == null) {
        return 1;
      }
      return id.compareTo(menu.id);
    }

    public String toString() {
      if (parentId == null) {
        return new StringBuilder("<NULL>").append(id).append(transactionName).toString();
      } else {
        return new StringBuilder(parentId).append(id).append(transactionName).toString();
      }
    }

  }

  /*
   * 设置登录状态。
   */
  private boolean setLogon(boolean success, String userName, String type,
      String logText, Connection conn, Statement stmt,
      ResultSet rs, Statement subStmt, ResultSet subRs) {
    // The usrlog row is written first and commits the connection, and only then are the JDBC
    // objects closed; type is null only on success, so no message lookup happens with a null key.
    String status="";
    if(success){
    	status="S";
    }else{
    	status="E";
    }
    writeLoginLog(conn, userName, status);
    DbUtils.closeQuietly(rs);
    DbUtils.closeQuietly(stmt);
    DbUtils.closeQuietly(subRs);
    DbUtils.closeQuietly(subStmt);

    logger.warn(logText);
    errorText = success ? "" : getI18nValue(type);
    flag = success;

    return success;
  }

  /**
   * Root of this user's menu tree; its children are the top-level entries plus the frequent group,
   * and getMenu returns it.
   */
  protected final MenuItem menu = new MenuItem();
  /**
   * Holds usr.inr once the user row is found, even if the password check then fails;
   * getValue("usrinr") exposes it.
   */
  private String userId;
  /**
   * These three defaults are replaced only for the monitor account, and homeTransaction is further
   * switched to dbeusp or office by the password-age check.
   */
  private String homePageName = "/layout.zul";//默认主页名称
  private String homeTransaction = "office";//默认主页服务
  private int sessionTimeout = ConstUtil.DEFAULT_SESSION_TIMEOUT;//默认session超时时间

  public String getHomePageName() {
	return homePageName;
  }

  public String getHomeTransaction() {
	return homeTransaction;
  }

  //写登陆日志
 public void writeLoginLog(Connection conn, String userName, String status){
	 PreparedStatement stmt = null;
	 try{
        // The "usrlog" counter value becomes the row key, padded to eight digits, so 42 becomes
        // "00000042"; the insert depends on the table's column order: key, user name, "LOGIN",
        // status, time.
        CountWork counter = new CountWork();
        counter.setName("usrlog");
        counter.execute(conn);
        int val=counter.getCountValue();
        DecimalFormat df = new DecimalFormat("00000000");
        String inr = df.format(val);
        logger.debug("usrlog inr:"+inr);
        String sql = "INSERT INTO usrlog VALUES (? , ? , ? , ? , ?)";
    	stmt = conn.prepareStatement(sql);
    	stmt.setString(1, inr);
    	stmt.setString(2, userName);
    	stmt.setString(3,"LOGIN");
    	stmt.setString(4,status);
    	stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
    	int i=stmt.executeUpdate();
    	logger.trace(i+" item updated.");
        conn.commit();
	 }catch(Exception e){
		 // Failures are logged and swallowed, so a logging error never changes the login result.
		 logger.error(e);
	 }finally{
		 DbUtils.closeQuietly(stmt);
	 }
 }
  
 /**
  * Returns true only when the user exists, is neither locked nor cancelled and the password
  * matches; the collaborating home page, transaction and menu state are left in fields for later
  * getters.
  */
 public boolean login(Connection conn, Map parameterMap) {
    //取得用户名和密码
    String userName = getParameter(parameterMap, "j_username");
    // Parameters may arrive as a String or a String array; getParameter reduces either to a single
    // String.
    String password = getParameter(parameterMap, "j_password");

    //判断是否非空
    if (userName != null && password != null) {
      ResultSet rs = null;
      PreparedStatement stmt = null;
      ResultSet subRs = null;
      PreparedStatement subStmt = null;

      try {
        // Only the first matching row is read, so a duplicate name resolves to whichever row the
        // database returns first.
        String sql = "SELECT inr,pwd,fltcnt,sta,lstpwddat FROM usr WHERE nam=?";
        logger.debug("conn1 is closed?"+conn.isClosed());
        stmt = conn.prepareStatement(sql);
        stmt.setString(1, userName);
        rs = stmt.executeQuery();

        //用户是否存在
        if (!rs.next()) {
          return setLogon(false, userName, ERROR_USERNAME_PASSWORD, "系统无此用户.",
              conn, stmt, rs, null, null);
        } 
        

        //取得密码、出错次数、状态和最后密码更改时间
        userId = rs.getString(1);
        logger.debug("userId=" + userId);
        String dbPassword = rs.getString(2);
        int faultCount = rs.getInt(3);
        String userState = rs.getString(4);
        Date lastChangePasswordDate = rs.getDate(5);

        // Closed here because stmt and rs are reassigned below; closing them again later through
        // setLogon is harmless because closeQuietly ignores errors.
        DbUtils.closeQuietly(rs);
        DbUtils.closeQuietly(stmt);

        //判断用户是否锁定
        if (STATUS_LOCKED.equals(userState)) {
          return setLogon(false, userName, ERROR_USER_LOCKED, "用户已被锁定.",
              conn, stmt, rs, null, null);
        }

        //判断用户是否注销
        if (STATUS_EXPIRED.equals(userState)) {
          return setLogon(false, userName, ERROR_USER_EXPRIED, "用户已被注销.",
              conn, stmt, rs, null, null);
        }

        //判断密码是否匹配
        logger.debug("faultCount=" + faultCount);
        PasswordFilter passwordFilter = new PasswordFilter();
        // Both sides are trimmed so padding from a fixed-width column does not break the
        // comparison; a null stored password never equals the encoded input and counts as a
        // failure.
        if(dbPassword != null ){
        	dbPassword = dbPassword.trim();
        }
        String encodedPassword = passwordFilter.encode(password).trim();
        if (!encodedPassword.equals(dbPassword)) {
          sql = "UPDATE usr SET fltcnt=?,sta=?,lstfltdattim=? WHERE inr=?";
          stmt = conn.prepareStatement(sql);
          // Example: a stored fltcnt of 4 becomes 5, which reaches the limit and sets sta to
          // locked; a count of 2 becomes 3, and the current status is written back unchanged.
          faultCount++;
          stmt.setInt(1, faultCount);
          stmt.setString(2, faultCount >= ERROR_MAX_COUNT ? STATUS_LOCKED
              : userState);
          stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
          stmt.setString(4, userId);
          stmt.execute();
          conn.commit();

          return setLogon(false, userName, ERROR_USERNAME_PASSWORD, "密码不匹配.",
              conn, stmt, rs, null, null);
        } 
        // A correct password resets the counter, forces normal status and records the last login
        // time.
        sql = "UPDATE usr SET fltcnt=?,sta=?,lstdattim=? WHERE inr=?";
        stmt = conn.prepareStatement(sql);
        stmt.setInt(1, 0);
        stmt.setString(2, STATUS_NORMAL);
        stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
        stmt.setString(4, userId);
        stmt.execute();
        conn.commit();

        DbUtils.closeQuietly(stmt);

        _userName = userName;
        flag = true;
        // The monitor account gets its own page, transaction and session timeout and skips menu
        // loading entirely.
        if("monitor".equals(userName)){//监控用户登录
        	homePageName = "/monitor.zul";//监控主页面
        	homeTransaction="monitor";//监控主页服务
        	sessionTimeout = ConstUtil.MONITOR_SESSION_TIMEOUT;
        	logger.debug("监控用户Session超时时间:"+getSessionTimeout());
        	return setLogon(true, userName, null, "监控用户成功登录.", conn, stmt, rs,
                    subStmt, subRs);        	
        }
        logger.debug("用户Session超时时间:"+getSessionTimeout());
        // A user who has never changed the password is sent to the dbeusp transaction and gets no
        // menus.
        if(lastChangePasswordDate==null){
        	//未修改过密码，则跳转dbeusp
            homeTransaction="dbeusp";
        	return setLogon(true, userName, null, "成功登录.", conn, stmt, rs,
                    subStmt, subRs);
        }
        Date nowDate= new Date();//取得当前时间
        Calendar nowCale= Calendar.getInstance();
        Calendar changeCale = Calendar.getInstance();
        nowCale.setTime(nowDate);
        changeCale.setTime(lastChangePasswordDate);
        // Whole days elapsed, truncated: 59 days and 23 hours gives 59, which stays under the
        // 60-day limit and loads the office menu.
        int days = (int) ((nowCale.getTimeInMillis() - changeCale.getTimeInMillis()) / (24L * 60 * 60 * 1000));
        logger.debug("距离上次修改密码时间为:"+days+"天");
        if(days>=60){
        	//如果用户60天以上未修改密码则跳转dbeusp
            homeTransaction="dbeusp";
        	return setLogon(true, userName, null, "成功登录.", conn, stmt, rs,
                    subStmt, subRs);
        }else{
            //加载菜单
            homeTransaction="office";
            logger.debug("用户登录成功，正在加载菜单.");
              // menuMap holds every entry the user may see, keyed by inr; frequentMap holds the
              // subset shown in the frequent group; the first row for an id wins in both.
              Map<String, Menu> menuMap = new HashMap<String, Menu>();
              Map<String, Menu> frequentMap = new HashMap<String, Menu>();

              //取得公共菜单
              sql = "SELECT inr,pntinr,frm,dsp,typ,flg FROM frm WHERE typ=? OR typ=?";
              stmt = conn.prepareStatement(sql);
              stmt.setString(1, TYPE_VISIBLE);
              stmt.setString(2, TYPE_FREQUENT);
              rs = stmt.executeQuery();
              while (rs.next()) {
                String id = rs.getString(INDEX_INR);
                Menu menu = new Menu(id, rs.getString(INDEX_PNTINR), rs
                    .getString(INDEX_FRM), rs.getString(INDEX_DSP), rs
                    .getString(INDEX_FLG));
                if (!menuMap.containsKey(id)) {
                  menuMap.put(id, menu);
                }
                if (TYPE_FREQUENT.equals(rs.getString(INDEX_TYP))
                    && !frequentMap.containsKey(id)) {
                  frequentMap.put(id, menu);
                }
              }

              DbUtils.closeQuietly(rs);
              DbUtils.closeQuietly(stmt);

              //删除的菜单
              List<String> removeMenuList = null;
              //删除的常用菜单
              List<String> removeFrequentList = new ArrayList<String>();

              sql = "SELECT r.inr FROM rol r,url u WHERE r.inr=u.rolinr AND u.usrinr=?";
              stmt = conn.prepareStatement(sql);
              stmt.setString(1, userId);
              rs = stmt.executeQuery();
              while (rs.next()) {
                // Each role's grants are read with a separate statement that is closed at the end
                // of its iteration, before the next role row is read.
                String subSql = "SELECT m.inr,m.pntinr,m.frm,m.dsp,f.typ,m.flg FROM rol r,frr f,frm m WHERE f.objtyp='rol' AND f.objinr=r.inr AND m.inr=f.frminr AND r.inr=?";
                subStmt = conn.prepareStatement(subSql);
                subStmt.setString(1, rs.getString(1));
                subRs = subStmt.executeQuery();
                // The net effect is that an id is hidden only if every role hides it: if role A
                // marks 100 invisible and role B has no row for 100, then 100 stays; ids granted
                // by any role are already in the maps.
                if (removeMenuList == null) {
                  removeMenuList = new ArrayList<String>();
                  caculateMenu(subRs, menuMap, frequentMap, removeMenuList, removeFrequentList,
                      true);
                } else {
                  caculateMenu(subRs, menuMap, frequentMap, removeMenuList, removeFrequentList,
                      false);
                }
                DbUtils.closeQuietly(subRs);
                DbUtils.closeQuietly(subStmt);
              }

              DbUtils.closeQuietly(subRs);
              DbUtils.closeQuietly(subStmt);

              // With no roles the list is empty and nothing is removed at this stage.
              if (removeMenuList == null) {
                removeMenuList = new ArrayList<String>();
              }

              for (String id : removeMenuList) {
                menuMap.remove(id);
              }
              for (String id : removeFrequentList) {
                frequentMap.remove(id);
              }
              // Cleared so that the per-user pass, run with first set to true, removes anything
              // the user's own grants hide, regardless of roles.
              removeMenuList.clear();
              removeFrequentList.clear();

              DbUtils.closeQuietly(rs);
              DbUtils.closeQuietly(stmt);

              //否决用户无权访问的菜单
              sql = "SELECT m.inr,m.pntinr,m.frm,m.dsp,f.typ,m.flg FROM frr f,frm m WHERE m.inr=f.frminr AND f.objtyp='usr' AND f.objinr=?";
              stmt = conn.prepareStatement(sql);
              stmt.setString(1, userId);
              rs = stmt.executeQuery();
              // Per-user grants: frequent rows add the entry, visible rows add it and drop it from
              // the frequent group, invisible rows remove it from both.
              caculateMenu(rs, menuMap, frequentMap, removeMenuList, removeFrequentList, true);

              // rs and stmt from the per-user query stay open until the final setLogon closes
              // them.
              DbUtils.closeQuietly(subRs);
              DbUtils.closeQuietly(subStmt);

              for (String id : removeMenuList) {
                menuMap.remove(id);
              }
              for (String id : removeFrequentList) {
                frequentMap.remove(id);
              }
              // Sorting puts parentless entries first so their children can find them in the tree;
              // a child whose parent was not placed yet (for example an indirect parent) falls
              // back to the top level.
              List<Menu> menus = new ArrayList<Menu>(menuMap.values());
              Collections.sort(menus);
              List<Menu> frequents = new ArrayList<Menu>(frequentMap.values());
              Collections.sort(frequents);

              for (Menu menu : menus) {
                // Every visible entry with a transaction is registered in trans, including
                // indirect ones that never appear in the tree.
                if (!ContainerUtils.isEmpty(menu.transactionName)) {
                  trans.put(menu.transactionName, getI18nValue(menu.descriptionKey));
                }
                if (FLAG_INDIRECT.equals(menu.flag)) {
                  continue;
                }
                // A null parent (missing or removed from menuMap) makes addMenu attach the entry
                // directly under the root; false means the parent is not in the tree, so the entry
                // is added at the top level.
                if (!addMenu(this.menu, menuMap.get(menu.parentId), menu)) {
                  this.menu.add(new MenuItem(menu.id, getI18nValue(menu.descriptionKey),
                      menu.transactionName));
                }
              }
              // Runs before the frequent group is attached, so the flat frequent group is never
              // pruned.
              checkMenu(this.menu);

              // The frequent group has no id or transaction and is added only when it has at least
              // one entry.
              MenuItem frequentItem = new MenuItem(null, getI18nValue(MENU_FREQUENT_ITEM), null);
              for (Menu frequent : frequents) {
                frequentItem.add(new MenuItem(frequent.id, getI18nValue(frequent.descriptionKey),
                    frequent.transactionName));
              }
              if (!frequentItem.isEmpty()) {
                this.menu.add(frequentItem);
              }
        }
      } catch (Exception e) {
        // Any failure during lookup, update or menu loading reports a system fault; setLogon
        // closes whichever statements and result sets are current.
        logger.error("系统内部错误：", e);

        return setLogon(false, userName, ERROR_SYSTEM_FAULT, "系统内部错误.",
            conn, stmt, rs, subStmt, subRs);
      }

      return setLogon(true, userName, null, "成功登录.", conn, stmt, rs,
          subStmt, subRs);
    } else {
      // Only null values reach this branch; empty strings go on to the database lookup.
      return setLogon(false, userName, ERROR_USERNAME_PASSWORD, "用户名或密码为空.",
          conn, null, null, null, null);
    }
  }
  /**
   * Marks the context as authorised without inspecting the connection or the parameters.
   */
  public boolean auth(Connection conn, Map parameterMap) {

	    logger.debug(parameterMap);

	    authed = true;

	    return authed;
	  }
  public IMenuItem getMenu() {
    return menu;
  }

  /**
   * Returns null for a missing key, the first element for an array, and toString() for any other
   * type.
   */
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

  /**
   * Only the "usrinr" key is answered; every other key yields null.
   */
  public Object getValue(String key) {
    if ("usrinr".equals(key)) {
      return userId;
    }

    return null;
  }

  public String getCustomNumber() {
    return "";
  }

  /**
   * Adds the frm inr to the menu item so that addMenu can match parents by id; the root uses the
   * no-argument constructor and so has a null id.
   */
  class MenuItem extends MenuItemImpl {

    String id;

    MenuItem() {
    }

    MenuItem(String id, String label, String transactionName) {
      super(label, transactionName);
      this.id = id;
    }

    public String toString() {
      return new StringBuilder(String.valueOf(id)).append(label).append(value).toString();
    }

  }

  /**
   * Walks children from last to first so that removing an item does not shift the indices still to
   * be visited; only items without a transaction are removed if childless, or recursed into
   * otherwise.
   */
  protected void checkMenu(IMenuItem menu) {
    IMenuItem menuItem;
    for (int i = menu.size() - 1; i >= 0; i--) {
      menuItem = (IMenuItem) menu.get(i);
      if (ContainerUtils.isEmpty(menuItem.getValue())) {
        if (menuItem.isEmpty()) {
          menu.remove(menuItem);
        } else {
          checkMenu(menuItem);
        }
      }
    }
  }

  /**
   * Depth-first search for the item whose id equals the parent's id; the root's null id never
   * matches, so the search always descends, and the entry is attached under the first match found.
   */
  private boolean addMenu(MenuItem item, Menu parentMenu, Menu menu) {
    if (parentMenu == null || parentMenu.id.equals(item.id)) {
      item.add(new MenuItem(menu.id, getI18nValue(menu.descriptionKey),
          menu.transactionName));
      return true;
    }
    boolean direct = false;
    MenuItem menuItem;
    for (Object menu2 : item) {
      menuItem = (MenuItem) menu2;
      direct = addMenu(menuItem, parentMenu, menu);
      if (direct) {
        break;
      }
    }
    return direct;
  }

  private void caculateMenu(ResultSet rs, Map<String, Menu> menuList,
      Map<String, Menu> frequentList, List<String> removeMenuList, List<String> removeFrequentList,
      boolean first) throws Exception {
    // On the first pass, removals go straight into the shared lists; on later passes they are
    // collected separately and then intersected.
    List<String> subRemoveMenuList = first ? removeMenuList : new ArrayList<String>();
    List<String> subRemoveFrequentList = first ? removeFrequentList : new ArrayList<String>();
    while (rs.next()) {
      String id = rs.getString(INDEX_INR);
      String parentId = rs.getString(INDEX_PNTINR);
      String type = rs.getString(INDEX_TYP);
      // Frequent rows are added to both maps and are never marked for removal by this pass.
      if (TYPE_FREQUENT.equals(type)) {
        Menu menu = new Menu(id, parentId, rs.getString(INDEX_FRM), rs.getString(INDEX_DSP),
            rs.getString(INDEX_FLG));
        if (!menuList.containsKey(id)) {
          menuList.put(id, menu);
        }
        if (!frequentList.containsKey(id)) {
          frequentList.put(id, menu);
        }
        continue;
      }
      // A visible row keeps or adds the entry in the menu but takes it out of the frequent group.
      if (TYPE_VISIBLE.equals(type)) {
        if (!menuList.containsKey(id)) {
          menuList.put(id, new Menu(id, parentId, rs.getString(INDEX_FRM), rs.getString(INDEX_DSP),
              rs.getString(INDEX_FLG)));
        }
        if (!subRemoveFrequentList.contains(id)) {
          subRemoveFrequentList.add(id);
        }
        continue;
      }
      if (TYPE_INVISIBLE.equals(type)) {
        if (!subRemoveMenuList.contains(id)) {
          subRemoveMenuList.add(id);
        }
        if (!subRemoveFrequentList.contains(id)) {
          subRemoveFrequentList.add(id);
        }
      }
    }
    // Keeps only the ids this pass also marked: if the shared list is [100, 200] and this role
    // marked only 200, it becomes [200].
    if (!first) {
      for (int i = removeMenuList.size() - 1; i >= 0; i--) {
        if (!subRemoveMenuList.contains(removeMenuList.get(i))) {
          removeMenuList.remove(i);
        }
      }
      for (int i = removeFrequentList.size() - 1; i >= 0; i--) {
        if (!subRemoveFrequentList.contains(removeFrequentList.get(i))) {
          removeFrequentList.remove(i);
        }
      }
    }
  }
	
/**
 * Holds the default timeout from ConstUtil unless the monitor account logged in.
 */
public int getSessionTimeout(){
  return sessionTimeout;	
}
  
}
