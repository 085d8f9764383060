/*
 * Thread base for the company handlers, supplying only a shared logger.
 */
package cn.com.quavovik.psbc.service.company.handle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//银联服务抽象类
public class AbsCPServiceCompanyHandler extends Thread {
	
	protected static final Log log = LogFactory.getLog(AbsCPServiceCompanyHandler.class);

}
