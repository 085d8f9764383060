/*
 * Sends files to a remote front-end machine in two ways: a polling thread that scans a directory,
 * and a static sendFile method for a single path. Both join the file's lines into one string and
 * wrap it with the file name in a JSON map. Each frame carries an 8-digit decimal length header
 * that counts itself, and the reply uses the same framing. A send counts as accepted only when the
 * reply's RESPCODE is "000000". The thread moves accepted files into the backup directory, and any
 * other file stays in place and is sent again on a later pass.
 */
package cn.com.quavovik.psbc.service.ria;

import cn.com.quavovik.psbc.client.imp.FileImp;
import cn.com.quavovik.psbc.util.ConstUtil;

import com.quavovik.eibs.interfaceWork.json.JsonConvertor;
import com.quavovik.eibs.interfaceWork.remote.EndPoint;
import com.quavovik.eibs.interfaceWork.remote.IPSwitcher;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.IState;
import org.sss.util.ContainerUtils;

public class RiaScanFileSendService extends Thread {

	static final Log log = LogFactory.getLog(RiaScanFileSendService.class);

	private static RiaScanFileSendService instance = null;

	private String monitorPath = "";

	private String backupPath = "";

	/**
	 * Default of 300000 ms. The constructor always replaces it.
	 */
	private int monitorInterval = 1000 * 60 * 5;// 默认时间间隔5分钟

	private IState state = null;

	private IPSwitcher ipswitcher = null;

	/**
	 * Holds the current file's connection so that the catch and finally blocks can close it.
	 */
	private Socket socket = null;

	private String remoteAddressString = "";
	
	List<EndPoint> remoteAddressList = new ArrayList<EndPoint>();

	private RiaScanFileSendService(IState state, String monitorPath,
			String backupPath, int monitorInterval, String remoteAddressString) {
		this.state = state;
		this.monitorPath = monitorPath.trim();
		this.backupPath = backupPath.trim();
		this.monitorInterval = monitorInterval;
		this.remoteAddressString = remoteAddressString;
	}

	public static RiaScanFileSendService getInstance(IState state,
			String monitorPath, String backupPath, int monitorInterval, String remoteAddressString) {
		if (instance == null) {
			instance = new RiaScanFileSendService(state, monitorPath,
					backupPath, monitorInterval, remoteAddressString);
		}
		return instance;
	}

	@Override
	public void run() {
		FileInputStream is = null;
		log.info("==============================================");
		log.info("RiaScanFileSendService启动文件监控.");
		log.info("监控目录:" + monitorPath);
		log.info("备份目录:" + backupPath);
		log.info("前置机地址:"+remoteAddressString);
		log.info("监控时间间隔:" + monitorInterval + "毫秒");
		log.info("==============================================");
		try {
			// An empty remote address ends the thread at once. Otherwise the loop runs until the
			// state stops.
			if (!ConstUtil.isEmpty(remoteAddressString)) {

				while (state.getContinued()) {
					try {
						log.info("RiaScanFileSendService将每间隔"
								+ monitorInterval + "秒扫描目录:" + monitorPath);
						if (ConstUtil.isEmpty(monitorPath)
								|| ConstUtil.isEmpty(backupPath)) {
							log.debug("扫描目录或者备份目录为空.");
						} else {
							File scanDir = new File(monitorPath);
							File backupDir = new File(backupPath);
							// Neither directory is created here. While one is missing, each pass
							// only logs and sleeps.
							if (!scanDir.exists() || !backupDir.exists()) {
								log.debug("扫描目录或者备份目录不存在.");
							} else {
								//逐个扫描文件
								for(File file : scanDir.listFiles()){
									if(file.isFile()){
										//获取文件读取流和文件名称
										String fileName = ConstUtil.getFileName(file.getName());
										is = new FileInputStream(file);
										// readLines drops line terminators and the loop adds no
										// separator, so "a\nb\n" becomes "ab". The platform
										// default charset is used.
										List<String> contentList = IOUtils.readLines(is);
										String content = "";
										for(String line:contentList){
											content += line;
										}
										IOUtils.closeQuietly(is);
										int length = content.length();
										//拼装发送报文
										Map<String, String> requestMap = new HashMap<String, String>();
										requestMap.put("FileName", fileName);
										requestMap.put("FileData", content);
										log.debug("准备发送报文内容:"+JsonConvertor.mapToString(requestMap));
										byte[] buffer = JsonConvertor.mapToByte(requestMap);
										// A new IPSwitcher is built for each file, and
										// getAvailableSocket supplies the connection.
										this.ipswitcher = new IPSwitcher("RiaScanFileSendService",this.remoteAddressString);
										this.socket = ipswitcher.getAvailableSocket();
										// The header is the body length plus 8, zero-padded to 8
										// digits. A 120-byte JSON body is sent as "00000128"
										// followed by the body. With no socket, the file stays for
										// the next pass.
										if (socket != null) {
											//发送报文
											IOUtils.write(
													String.format("%08d", 8 + buffer.length),
													socket.getOutputStream());
											IOUtils.write(buffer, socket.getOutputStream());
											log.debug("报文发送完毕.");
											
											//等待应答报文
											buffer = new byte[8];
											// readFully blocks until all 8 header bytes arrive. A
											// header of "00000050" leaves 42 body bytes to read. A
											// non-numeric header throws NumberFormatException,
											// which the per-pass catch handles.
											IOUtils.readFully(socket.getInputStream(), buffer);
											log.info("反馈报文长度:" + new String(buffer));
											int messageLength = Integer.parseInt(new String(buffer)) - 8;
											buffer = readMessage(socket.getInputStream(), messageLength);
											String gmStr = new String(buffer);
											log.info("反馈报文内容:" + gmStr);
											Map<String, String> gsMap = JsonConvertor.byteToMap(buffer,	Map.class);
											IOUtils.closeQuietly(this.socket);
											// Any RESPCODE other than "000000" leaves the file in
											// the scan directory, so it is resent on the next
											// pass.
											if("000000".equals(gsMap.get("RESPCODE"))){
												//移动文件至备份目录
												file.renameTo(new File(backupPath + "/" + fileName));
												String tgtpath = ContainerUtils.catPath(backupPath,fileName);
												//将已发送文件上传至文件服务器
												FileImp fileimp = new FileImp();
												boolean flg = fileimp.fsMove(file.getPath(),tgtpath);
												if(flg){
													log.info("MoveToFileServerSuccess.");
												}else{
													log.info("MoveToFileServerFailure.");
												}
												log.info("发送成功");
											}
										//睡眠时间间隔
										Thread.sleep(3000);	
										}
									}
								}
							}
						}
						// A zero or negative interval falls back to 60000 ms.
						Thread.sleep(monitorInterval <= 0 ? 1000 * 60
								: monitorInterval);
					} catch (Exception se) {
						// Any failure closes the socket, logs, and sleeps the same interval before
						// the next pass. Files not yet reached in this pass wait for that pass.
						IOUtils.closeQuietly(this.socket);
						log.error(se);
						se.printStackTrace();
						try {
							Thread
									.sleep(monitorInterval <= 0 ? 1000 * 60
											: monitorInterval);
						} catch (Exception ie) {
							log.error(ie);
							ie.printStackTrace();
						}
					}
				}
			} else {
				log.info("瑞亚前置机远程服务器配置为空,退出处理.");
			}
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
		} finally {
			// Closes whatever stream or socket was still open when the thread exits.
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(this.socket);
		}
	}

	/**
	 * Reads exactly length bytes in chunks of at most 8192. For 20000 the reads are 8192, 8192 and
	 * 3616, or more if the stream returns fewer bytes. A negative length throws IOException, zero
	 * returns an empty array, and an early end throws EOFException reporting how many bytes
	 * arrived.
	 */
	private static byte[] readMessage(InputStream in, int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid message length: " + length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) {
				throw new EOFException("Length to read: " + length + " actual: " + (length - remaining));
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * The static method is synchronized, so concurrent callers send one at a time. It returns true
	 * only for a "000000" RESPCODE. It returns false for a null or empty argument, no available
	 * socket, any other code, or any exception. It never moves the file.
	 */
	public synchronized static boolean sendFile(String fullPathName, String remoteAddressString){
		FileInputStream is = null;
		Socket socket = null;
		try {
			if(null==fullPathName||null==remoteAddressString||"".equals(fullPathName)||"".equals(remoteAddressString))
				return false;
			log.debug("准备发送["+fullPathName+"]至"+remoteAddressString);
			//扫描到文件,发送至前置机
			is = new FileInputStream(fullPathName);
			List<String> contentList = IOUtils.readLines(is);
			String content = "";
			for(String line:contentList){
				content += line;
			}
			int length = content.length();
			//拼装发送报文
			Map<String, String> requestMap = new HashMap<String, String>();
			requestMap.put("FileName", ConstUtil.getFileName(fullPathName));
			requestMap.put("FileData", content);
			
			log.debug("准备发送报文内容:"+JsonConvertor.mapToString(requestMap));
			byte[] buffer = JsonConvertor.mapToByte(requestMap);
			//连接前置机服务器
			IPSwitcher ipswitcher = new IPSwitcher("Ria",remoteAddressString);
			socket = ipswitcher.getAvailableSocket();
			if (socket == null) {
				return false;
			}
			//发送报文
			IOUtils.write(
					String.format("%08d", 8 + buffer.length),
					socket.getOutputStream());
			IOUtils.write(buffer, socket.getOutputStream());
			log.debug("报文发送完毕.");
			//等待应答报文
			buffer = new byte[8];
			IOUtils.readFully(socket.getInputStream(), buffer);
			log.info("反馈报文长度:" + new String(buffer));
			int messageLength = Integer.parseInt(new String(buffer)) - 8;
			buffer = readMessage(socket.getInputStream(), messageLength);
			String gmStr = new String(buffer);
			log.info("反馈报文内容:" + gmStr);
			Map<String, String> gsMap = JsonConvertor.byteToMap(buffer,	Map.class);

			if("000000".equals(gsMap.get("RESPCODE"))){
				return true;
			}else{
				return false;
			}
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(socket);
		}
	}
}
