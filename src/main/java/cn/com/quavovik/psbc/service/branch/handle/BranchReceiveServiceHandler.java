/*
 * Serves one connection: checks the peer address, reads a length-prefixed XML notice and,
 * depending on its PCODE, downloads and saves a JG or GY file before replying with the same notice
 * carrying a RESPCODE. Frames in both directions are six decimal digits giving a byte count,
 * followed by that many bytes of XML. File work goes through the inherited
 * DownLoadBranchOrGuiyuanXMLtoMap, and saving goes through the host's callback. The finally block
 * closes the socket on every path, early returns included.
 */
package cn.com.quavovik.psbc.service.branch.handle;

import cn.com.quavovik.psbc.service.ServiceTrustManager;
import cn.com.quavovik.psbc.service.branch.XmlReadAndWrite;
import cn.com.quavovik.psbc.service.zjqs.handle.AbsQSServiceHandler;
import cn.com.quavovik.psbc.util.ConstUtil;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.sss.common.model.ICallback;

/**
 * 
 * 
 * <机构增量同步>
 * 
 */
public class BranchReceiveServiceHandler extends AbsJGServiceBranchHandler {

	private static Log log = LogFactory.getLog(BranchReceiveServiceHandler.class);

	private Socket socket;

	private ICallback callback;

	private String accdat;

	public BranchReceiveServiceHandler(String accdat, Socket socket, ICallback callback) {
		this.socket = socket;
		this.callback = callback;
		this.accdat = accdat;
	}

	@Override
	public void run() {
		XmlReadAndWrite xreader = null;
		try {
			String address = socket.getInetAddress().getHostAddress();
			log.info("Incomming connection from Channel : " + address);
			// An untrusted peer gets no reply; the return still runs finally, which closes the
			// socket.
			if (!ServiceTrustManager.BranchConfig.trust(address)) {
				return;
			} else {
				log.info("connection is right");
			}
			// 首先接受网关通道发送过来的报文信息
			byte[] buffer = new byte[6];
			IOUtils.readFully(this.socket.getInputStream(), buffer);
			// The six bytes must be decimal digits. Anything else makes parseInt throw before a
			// document exists, so the catch sends no reply.
			int totalLength = Integer.parseInt(new String(buffer));
			log.info("total =" + totalLength);
			buffer = new byte[totalLength];
			IOUtils.readFully(socket.getInputStream(), buffer);
			// Decoded with the platform default charset, the same one
			// sendResponseToBranchOrGuiyuan uses to count reply bytes.
			String str = new String(buffer);
			log.info("recevie channel info:" + str);
			xreader = new XmlReadAndWrite(str); // 将BYTE数组转换成文本字符串，然后将字符串转换成parsetxt
			String pcode = xreader.getXmlNoticeByNode("PCODE");
			log.info("PCODE=" + pcode);

			if ("710030".equals(pcode)) { /*
										 * 交易代码：710030 说明是增量同步文件通知
										 */
				String network = xreader.getXmlNoticeByNode("NETWORK_CODE");
				log.info("network_code:" + network);
				if (!"103".equals(network.trim())) {
					log.info("不是增量文件");
					// setXmlNoticeByNode appends RESPCODE under pub when the notice lacks it, so
					// every reply built this way carries one.
					xreader.setXmlNoticeByNode("RESPCODE", "999999");
					sendResponseToBranchOrGuiyuan(xreader.getDoc());
					return;
				}
				String fileName = xreader.getXmlNoticeByNode("FILE_NAME");
				log.info("FILE_NAME:" + fileName);
				// FILE_NAME must be at least 64 characters; the first 64 are kept and trimmed, and
				// a shorter value throws, ending in the catch's 999999 reply.
				fileName = fileName.substring(0, 64).trim();
				log.info("filename:" + fileName);
				String subfile[] = new String[2];
				subfile = fileName.split("\\.");  //正则表达式需要转义
				log.info("subfilename[0]:"+subfile[0]);
				log.info("subfilename[1]:"+subfile[1]);
				String subfilename = subfile[0];
				// The date is the 8 characters ending 12 before the end of the part before the
				// first dot; for a 40-character base name that is positions 20 to 27.
				String accdateOfBrachFileName = subfilename.substring(
						subfilename.length() - 20, subfilename.length() - 12);
				log.info("accdat" + this.accdat);
				log.info("accdateOfBrachFileName:" + accdateOfBrachFileName);
				if (!ConstUtil.CheckAccdate(this.accdat,
						accdateOfBrachFileName)) {
					log.info("机构文件通知文件名中的会计日期和本地日期不符");
					xreader.setXmlNoticeByNode("RESPCODE","999999");
					sendResponseToBranchOrGuiyuan(xreader
							.getDoc());
					return;
				}
				Map<String, Object> map = DownLoadBranchOrGuiyuanXMLtoMap(
						"JG", accdat, ConstUtil.BATCH_BRANCH_FILE_PATH,
						fileName, ConstUtil.BRANCH_SYSTEM_CODE);
				if (map != null) {
					if ((Boolean) map.get("ReturnCode")) {
						if (SaveBranchOrGuiyuanInfo(map,
								pcode)) {
							log.info("机构信息保存成功");
							xreader.setXmlNoticeByNode("RESPCODE","000000");
							sendResponseToBranchOrGuiyuan(xreader
									.getDoc());
							return;
						} else {
							xreader.setXmlNoticeByNode("RESPCODE","999999");
							sendResponseToBranchOrGuiyuan(xreader
									.getDoc());
							log.info("机构信息保存失败");							
							return;
						}
					} else {
						xreader.setXmlNoticeByNode("RESPCODE","999999");
						sendResponseToBranchOrGuiyuan(xreader.getDoc());
						// After a failed download or parse the reply is sent and control falls to
						// the return below.
						log.info(map.get("ReturnDesc"));
					}
				}
				return;

			} else if ("612070".equals(pcode)) {
				String filedigst = xreader.getXmlNoticeByNode("FILE_DIGEST");
				log.info("filedigst:" + filedigst);
				// Here the value checked is FILE_DIGEST, and a mismatch returns with no reply at
				// all.
				if (!"611120".equals(filedigst.trim())) {
					return;
				} else {
					String fileName = xreader.getXmlNoticeByNode("FILE_NAME");
					fileName = fileName.substring(0, 64).trim();
					log.info("fileName:" + fileName);
					String subfilename = fileName.split("\\.")[0];
					log.info("subfilename[0]: " + subfilename);
					String accdateOfBrachFileName = subfilename.substring(
							subfilename.length() - 20, subfilename.length() - 12);
					log.info("accdat:" + accdat);
					log.info("accdateOfBrachFileName:"+accdateOfBrachFileName);
					if (ConstUtil.CheckAccdate(this.accdat,
							accdateOfBrachFileName)) {
						Map<String, Object> map = DownLoadBranchOrGuiyuanXMLtoMap(
								"GY", accdat, ConstUtil.BATCH_GUIYUAN_FILE_PATH,
								fileName, ConstUtil.GUIYUAN_SYSTEM_CODE);
						if (map != null) {
							if ((Boolean) map.get("ReturnCode")) {
								// The callback receives the FILE_DIGEST value as its record kind,
								// while the JG branch passes the PCODE.
								if (SaveBranchOrGuiyuanInfo(map,
										filedigst.trim())) {
									log.info("柜员信息保存成功");								 
									xreader.setXmlNoticeByNode("RESPCODE","000000");
									sendResponseToBranchOrGuiyuan(xreader
											.getDoc());
										return;
								} else {
									xreader.setXmlNoticeByNode("RESPCODE","999999");
									sendResponseToBranchOrGuiyuan(xreader
											.getDoc());
									log.info("柜员信息保存失败");									
									return;
								}
							} else {
								xreader.setXmlNoticeByNode("RESPCODE","999999");
								sendResponseToBranchOrGuiyuan(xreader.getDoc());
								log.info("柜员文件下载失败");
								return;
							}
						}
						return;
					} else {
						log.info("柜员文件通知文件名中的会计日期和本地日期不符");
						xreader.setXmlNoticeByNode("RESPCODE","999999");
						sendResponseToBranchOrGuiyuan(xreader.getDoc());						
						return;
					}
				}
			}
			// Any other PCODE is echoed back unchanged, with no RESPCODE set.
			sendResponseToBranchOrGuiyuan(xreader.getDoc());
			return;

		} catch (Exception e) {
			try {
				// no response can be built when the message was never parsed
				if (xreader != null && xreader.getDoc() != null) {
					xreader.setXmlNoticeByNode("RESPCODE", "999999");
					sendResponseToBranchOrGuiyuan(xreader.getDoc());
				}
			} catch (IOException e1) {				
				// A failure to send the error reply is only printed; the original exception is
				// still logged below.
				e1.printStackTrace();
			}
			log.error("Receive Message Throw Exception............", e);
			return;
		} finally {
			IOUtils.closeQuietly(this.socket);
			log.debug("socket of Channle is Closed");
		}
	}

	/**
	 * Writes the byte count as six zero-padded digits, so 345 bytes become 000345, then the bytes
	 * themselves, matching the framing read in run.
	 */
	public void sendResponseToBranchOrGuiyuan(Document document)
			throws IOException {
		String str = document.asXML();
		byte[] buffer = str.getBytes();
		IOUtils.write(String.format("%06d", buffer.length),
				this.socket.getOutputStream());
		IOUtils.write(buffer, this.socket.getOutputStream());
		log.info("Soceket 发送消息成功");
	}

	/**
	 * Hands the parsed rows and the record kind to the host's callback, which answers whether they
	 * were saved.
	 */
	public boolean SaveBranchOrGuiyuanInfo(Map<String, Object> map, String pcode) {
		// 保存机构信息或柜员信息
		return (Boolean) callback.invoke(new Object[]{map.get("ReturnDesc"), pcode});
	}

	/**
	 * Uses the same retry rule as the base class, at most five attempts, but reuses one
	 * AbsQSServiceHandler.
	 */
	public boolean downLoadFileSuccess(String filepath, String filename,
			String sndsyscod) {
		AbsQSServiceHandler abshandle = new AbsQSServiceHandler();
		boolean getFileFlag = abshandle.downloadFile(filepath, filename,
				sndsyscod);
		int i = 0;
		while (!getFileFlag) {
			getFileFlag = abshandle
					.downloadFile(filepath, filename, sndsyscod);
			i++;
			if (i > 3) {
				break;
			}
		}
		return getFileFlag;
	}

	/**
	 * Binds port 8103 and waits for a single connection, which it neither reads nor closes before
	 * returning.
	 */
	public static void main(String[] args) throws IOException {
		ServerSocket ss = new ServerSocket(8103);
		ss.accept();
	}

}
