/*
 * Downloads a Guiyuan teller-sync XML file into the batch directory and parses its body rows into
 * a result map. A file name is used only after isPlainFileName accepts it, so it cannot point
 * outside ConstUtil.BATCH_GUIYUAN_FILE_PATH. Subclasses, such as the socket handler, call the
 * static download method while handling a request.
 */
package cn.com.quavovik.psbc.service.guiyuan.handle;

import cn.com.quavovik.psbc.service.branch.XmlReadAndWrite;
import cn.com.quavovik.psbc.service.zjqs.handle.AbsQSServiceHandler;
import cn.com.quavovik.psbc.util.ConstUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AbsGYServiceGuiyuanHandler extends Thread{
	
	protected static final Log log = LogFactory.getLog(AbsGYServiceGuiyuanHandler.class);
	
	/**
     * 下载XML文件，并解析成Map结构，返回解析结果
     * 
     * @param fileName
     *            需要下载的XML文件名
     * 
     * @return 返回Map,Map的Key值中有两个值，这两个值固定：ReturnCode ReturnDesc
     */
    public static Map<String, Object> DownLoadGuiyuanXMLtoMap(String fileName) {

        // ReturnCode is always a Boolean; ReturnDesc is a List<String[]> of body rows when
        // ReturnCode is true and an error message String when it is false.
        Map<String, Object> map = new HashMap<String, Object>();
        XmlReadAndWrite XRW = null;
        boolean isGet = false;

        if (!isPlainFileName(fileName)) {
            log.debug("柜员信息同步文件名无效:" + fileName);
            map.put("ReturnCode", false);
            map.put("ReturnDesc", "柜员信息同步文件名无效");
            return map;
        }

        try {
			// The file is fetched with AbsQSServiceHandler.downloadFile under the Guiyuan system
			// code; a false result means nothing was fetched, and the method reports it as a
			// download failure.
			isGet = new AbsQSServiceHandler().downloadFile(
					ConstUtil.BATCH_GUIYUAN_FILE_PATH, fileName, ConstUtil.GUIYUAN_SYSTEM_CODE);

            if (isGet) {
                XRW = new XmlReadAndWrite(new File(
                		ConstUtil.BATCH_GUIYUAN_FILE_PATH,
                        fileName));

                List<String[]> list = XRW.getBodyDataByAgrument();

                map.put("ReturnCode", true);
                map.put("ReturnDesc", list);

            } else {
            	log.debug("柜员信息同步文件下载失败");
                map.put("ReturnCode", false);
                map.put("ReturnDesc", "柜员信息同步文件下载失败");
            }

        } catch (Exception e) {
            map.put("ReturnCode", false);
            map.put("ReturnDesc", "解析XML文件异常");
        	log.error("解析XML文件异常:", e);
        }

        return map;

    }

    /**
     * Accepts only a bare file name. null, "", "." and ".." are rejected, and so is any name
     * holding '/', '\\', ':' or NUL, or one that File.getName() would shorten. So "a.xml" passes,
     * while "../a.xml" and "C:a.xml" fail.
     */
    private static boolean isPlainFileName(String fileName) {
        if (fileName == null || fileName.length() == 0 || ".".equals(fileName) || "..".equals(fileName)) {
            return false;
        }
        return fileName.indexOf('/') < 0 && fileName.indexOf('\\') < 0
                && fileName.indexOf(':') < 0 && fileName.indexOf('\0') < 0
                && new File(fileName).getName().equals(fileName);
    }
	
}
