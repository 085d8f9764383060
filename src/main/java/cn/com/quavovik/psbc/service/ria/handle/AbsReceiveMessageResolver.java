/*
 * Chooses a resolver for an incoming remittance XML file from the leading part of its file name.
 * getInstance calls getFileNameType and builds the matching subclass from the file's XML text.
 * Callers then read the parsed content with getXmlResultMap and write any reply with storeAckFile.
 * A file of unknown type is moved to a month-stamped backup folder and gets no resolver.
 */
package cn.com.quavovik.psbc.service.ria.handle;

import cn.com.quavovik.psbc.client.imp.FileImp;
import cn.com.quavovik.psbc.util.ConstUtil;

import com.quavovik.xml.AbsXmlResolver;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.FileUtils;
import org.sss.util.ContainerUtils;

import weblogic.wsee.util.StringUtil;

public abstract class AbsReceiveMessageResolver extends AbsXmlResolver {

	static final Log log = LogFactory.getLog(AbsReceiveMessageResolver.class);

	public AbsReceiveMessageResolver(String xml) {
		super(xml);
	}

	/**
	 * Returns the parsed content keyed by field name; the shown subclasses add a Type code (NA,
	 * OSCA, CQ or DR) that tells the caller the map's layout.
	 */
	public abstract Map<String, Object> getXmlResultMap();

	/**
	 * Writes an acknowledgement for the given entries under ackPath and reports success; several
	 * shown subclasses write nothing and return true.
	 */
	public abstract boolean storeAckFile(String ackPath, String payingCorrespID, List<Map<String, String>> ackMapList);

    /**
     * Returns null for an unknown type and whenever an exception is thrown, since exceptions are
     * only logged.
     */
    public static AbsReceiveMessageResolver getInstance(File file,String backupFileDir,String xml) {
        AbsReceiveMessageResolver resovler = null;
        try {
            String fileNameType = getFileNameType(file.getName());
            log.debug("处理瑞亚汇款收报类型:" + fileNameType);
            if ("OrderImport".equals(fileNameType)) {
                resovler = new OrderImportMessageResolver(file.getName(), xml);
            } else if ("CancellationRequests".equals(fileNameType)) {
            	resovler = new CancellationRequestMessageResolver(xml);
            } else if ("Ack_OrderStatus".equals(fileNameType)) {
            	resovler = new AckOrderStatusMessageResolver(xml);
            } else if ("Ack_NoticesFromPC".equals(fileNameType)) {
            	resovler = new AckNoticeMessageResolver(xml);
            }else if ("DailyTransRpt".equals(fileNameType)) {
                resovler = new DailyTransRptMessageResolver(xml);
            }
            else {
            	// The file's own folder is the source of the move on the file server.
            	String srcDir=file.getParent();
            	log.debug("未知或不处理的RIA报文类型.将文件移动至备份文件夹");
	              // Example: d/ becomes d/backup/yyyyMM and d becomes d/backup/yyyyMM/, filled in
	              // with the current month.
	              if (backupFileDir.endsWith("/") || backupFileDir.endsWith("\\")) {
	                  backupFileDir = backupFileDir + "backup/" + ConstUtil.formatDate(new Date(), "yyyyMM");
	              } else {
	                  backupFileDir = backupFileDir + "/backup/" + ConstUtil.formatDate(new Date(), "yyyyMM") + "/";
	              }
            	FileUtils.moveFileToDirectory(file, new File(backupFileDir), true);

				// srcDir was read before the move, so srcpath names the original location; the
				// server move's result is only logged and the method still returns null.
				String srcpath = ContainerUtils.catPath(srcDir, file.getName());
				String tgtpath = ContainerUtils.catPath(backupFileDir, file.getName());
				new FileImp();
				boolean flg = FileImp.fsMove(srcpath, tgtpath);
				if (flg) {
					log.info("uploadToFileServerSuccess.");
				} else {
					log.info("uploadToFileServerFailure.");
				}
			} 
        } catch (Exception e) {
            log.error(e);
        }
        return resovler;
    }

    public static String getFileNameType(String fileName) {
        String fileNameType = "";
        if (!StringUtil.isEmpty(fileName)) {
            // Example: OrderImport_X.xml gives OrderImport and Ack_OrderStatus_X.xml gives
            // Ack_OrderStatus; a name with no underscore is taken whole, extension included, and
            // an Ack name needs a second part for names[1].
            String[] names = fileName.split("\\_");
            // Ack files are typed by their first two name parts
            if (!"Ack".equals(names[0])) {
            	fileNameType = names[0];
            } else {
            	fileNameType = names[0] + "_" + names[1];
            }
        }
        return fileNameType;
    }
}
