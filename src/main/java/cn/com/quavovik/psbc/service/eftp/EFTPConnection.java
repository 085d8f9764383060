/*
 * Sends and fetches files through the EFTP client library, with one short session per call. Each
 * public method creates a new EFTP_APP in the shared field, opens a session, does one put or get
 * on the returned handle, and closes that handle in a finally block. A method returns true only
 * when its transfer call returned 0. Open failures, transfer failures and exceptions are logged
 * and reported as false, never thrown. The field is replaced at the start of every call, so an
 * instance holds only the client of its latest call.
 */
package cn.com.quavovik.psbc.service.eftp;

import cn.com.quavovik.psbc.util.ConstUtil;

import com.nantian.eftp.app.EFTP_APP;
import com.nantian.eftp.ems.MsgPropertiesInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sss.util.ContainerUtils;

public class EFTPConnection {
	static final Log log = LogFactory.getLog(EFTPConnection.class);

	private EFTP_APP eftp = null;

	public boolean send(String serverUrl, String userName, String passwd,
			String recvSysCode, String fullFileName) {
		boolean putSuccessed = false;

		log.debug("eftp begin send");
		eftp = new EFTP_APP();
		int openResult = 0;
		try {
			openResult = eftp.eftp_open(serverUrl, userName, passwd,ConstUtil.DATA_SHARE_MIDDLE);
			// A positive open result is the session handle used by the later calls; zero or a
			// negative value skips the transfer and leaves the result false.
			if (openResult <= 0) {
				log.error("EFTP open connection failed.openResult:"
						+ openResult);
			} else {
				if( eftp.eftp_put(openResult, fullFileName) == 0 ) {
					putSuccessed = true;
					log.info("EFTP put message successed.");
				} else {
				log.info("EFTP put message failed..");
				}
			}
		} catch (Exception e) {
			log.error("EFTPConnection send error:", e);
		} finally {
			// Close runs on every path, even when open failed or threw, in which case openResult
			// is still 0 or the failed value; its outcome is only logged and never changes the
			// returned flag.
			if( eftp.eftp_close(openResult) == 0 )
				log.info("EFTP close successed.");
			else
				log.error("EFTP close failed.");
		}
		return putSuccessed;
	}

	public boolean recv(String serverUrl, String userName, String passwd,
			String filePath, String fileName, String systemFrom) {
		boolean getSuccessed = false;
		eftp = new EFTP_APP();
		int openResult = 0;
		try {
			openResult = eftp.eftp_open(serverUrl, userName, passwd,ConstUtil.DATA_SHARE_MIDDLE);
			if (openResult <= 0) {
				log.error("EFTP open connection failed.openResult:"
						+ openResult);
			} else {
				log.info("EFTP connection successed");
				// Only the empty string is rejected here; a null fileName passes this check and
				// reaches the library.
				if ( !"".equals( fileName )) {
					log.info("handleKey=" + openResult);
					log.info("fileName=" + fileName);
					log.info("filePath=" + filePath);

					// Arguments are the handle, the sending system, the remote file name and the
					// local directory to write into.
					if( eftp.eftp_remote_get(openResult, systemFrom, fileName, filePath) == 0 ) {
						getSuccessed = true;
						log.info("EFTP get message successed.");
					} else {
						log.error("EFTP get message failed.");
					}
				} else {
					log.error("EFTP get notice failed.");
				}
			}
		} catch (Exception e) {
			log.error("EFTPConnection recv error:", e);
		} finally {
			if( eftp.eftp_close(openResult) == 0 )
				log.info("EFTP close successed.");
			else
				log.error("EFTP close failed.");
		}
		return getSuccessed;
	}


	public boolean sendInfo(String serverUrl, String userName, String passwd,
			String uploadFullFileName, String filtyp) {
		File file = new File(uploadFullFileName);
		// Splits the full name into directory and name: "/data/out/a.txt" gives filePath
		// "/data/out/" and fileName "a.txt".
		String filePath = file.getParent()+"/";
		String fileName = file.getName();

		boolean putSuccessed = false;
		File f = new File(ContainerUtils.catPath(filePath, fileName));
		// File.length returns 0 for a file that does not exist, so a missing file is described
		// with length "0" rather than failing here.
		long len = f.length();
		log.debug("文件长度:"+len);

		log.debug("eftpInfo begin send");
		eftp = new EFTP_APP();
		int openResult = 0;

		// 创建EFTP要发送的mpi
		MsgPropertiesInfo mpi = new MsgPropertiesInfo();
		mpi.setMsg_type("1");
		mpi.setCom_flag("0");
		mpi.setEnc_flag("0");
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// The 14-character stamp is cut into an 8-character date part and a 6-character time part,
		// and the date part is reused as the batch number.
		String dat = sdf.format(date);
		mpi.setDateStr(dat.substring(0,8));
		mpi.setTimeStr(dat.substring(8));
		mpi.setSend_sys_code("99306000000");
		// The same CIPS-and-prefix test decides both the data name suffix here and the receiver
		// code below. Other MASTERCARD and CIPS files share one receiver code, and every other
		// type gets the default code.
		if( "CIPS".equals(filtyp) && fileName.startsWith("9935001"))
			mpi.setData_name(filtyp+"_9935001");
		else
			mpi.setData_name(filtyp);
		mpi.setFile_name(fileName);
		mpi.setHan_type("I");
		mpi.setResend_flag("0");
		mpi.setFile_batch_no(dat.substring(0,8));
		mpi.setFile_no("0001");
		mpi.setFile_num("0001");
		mpi.setFile_dir(filePath);
		mpi.setFile_len(Long.toString(len));
		mpi.setVeri_flag("0");
		mpi.setVeri_type("0");
		mpi.setVeri_code("");
		if( "CIPS".equals(filtyp) && fileName.startsWith("9935001"))
			mpi.setRecv_sys_code("99350010000");
		else
		if( "MASTERCARD".equals(filtyp) || "CIPS".equals(filtyp))
			mpi.setRecv_sys_code("99700070000");
		else
			mpi.setRecv_sys_code("99350000000");
		try {
			openResult = eftp.eftp_open(serverUrl, userName, passwd,
					ConstUtil.DATA_SHARE_MIDDLE);
			if (openResult <= 0) {
				log.error("EFTP open connection failed.openResult:"
						+ openResult);
			} else {
				// This put takes the property record instead of a file path.
				if( eftp.eftp_put(openResult, mpi) == 0 ) {
					putSuccessed = true;
					log.info("EFTP infoput message successed.");
				} else {
					log.info("EFTP infoput message failed.");
				}
			}
		} catch (Exception e) {
			log.error("EFTPConnection send error:", e);
		} finally {
			if( eftp.eftp_close(openResult) == 0 )
				log.info("EFTP close successed.");
			else
				log.error("EFTP close failed.");
		}
		return putSuccessed;
	}
}
