/*
 * Scans a monitor directory and uploads each regular file over a socket, one at a time, pausing
 * interval milliseconds after each file. A file counts as sent only when the reply's RESPCODE is
 * "000000". It is then moved into the backup directory, under a time-stamped .bak name if the
 * plain rename fails, and FileImp.fsMove is called for it. Every attempt, sent or not, is reported
 * to the monitor queue, and failed or empty files stay where they are for the next scan. The scan
 * repeats while the shared state allows and always runs at least once.
 */
package cn.com.quavovik.psbc.service.mastercard;

import cn.com.quavovik.psbc.client.imp.FileImp;
import cn.com.quavovik.psbc.service.mq.SendMessageToMonitorMQ;

import com.quavovik.eibs.interfaceWork.remote.IPSwitcher;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.IState;
import org.sss.util.ContainerUtils;

public class MastercardFileSendService extends Thread {
	static final Log log = LogFactory.getLog(MastercardFileSendService.class);
	private IState state;
	private Socket socket;
	private Gson gs;

	private String remoteAddressString = "";
	private String monitorPath = "";
	private String backupPath = "";
	/**
	 * Milliseconds; the constructor always overwrites this default of five minutes.
	 */
	private int interval = 300000;

	public MastercardFileSendService(IState state, String monitorPath, String backupPath, String remoteAddressString,
			int interval) {
		this.state = state;
		this.remoteAddressString = remoteAddressString;
		this.monitorPath = monitorPath;
		this.backupPath = backupPath;
		this.interval = interval;
		gs = new Gson();
	}

	@Override
	public void run() {
		boolean flg = false;
		do {
			FileInputStream is = null;
			// Without both paths configured nothing is scanned, and state.sleep waits before the
			// loop condition is checked again.
			if (ContainerUtils.isEmpty(monitorPath) || ContainerUtils.isEmpty(backupPath)) {
				state.sleep();
			} else {
				File scanDir = new File(monitorPath);
				File backupDir = new File(backupPath);
				if (scanDir.exists() && backupDir.exists()) {
					File[] files = scanDir.listFiles();
					for (File file : files) {
						if (file.isFile()) {
							String fileName = file.getName();
							Date dat = new Date();
							flg = false;
							try {
								is = new FileInputStream(file);
								BufferedInputStream in = new BufferedInputStream(is);
								ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
								byte[] temp = new byte[1024];
								int size = 0;
								while ((size = in.read(temp)) != -1) {
									out.write(temp, 0, size);
								}
								in.close();
								byte[] buffer = out.toByteArray();
								int bufferLength = buffer.length;
								IOUtils.closeQuietly(is);
								log.debug("准备发送报文:" + fileName);
								log.debug("准备发送报文长度:" + bufferLength);
								// An empty file may still be downloading, so it is skipped after
								// one interval pause and reported as not sent.
								if (bufferLength <= 0) {
									Thread.sleep(interval);
									log.info("文件未下载完成或为空，延迟处理");
								} else {
									socket = new Socket();
									IPSwitcher ipSwitcher = new IPSwitcher("万事达发送文件", remoteAddressString);
									// A null socket means no address was reachable, so nothing is
									// sent and the file is left for the next scan.
									socket = ipSwitcher.getAvailableSocket();
									if (socket != null) {
										// The frame is an eight-digit zero-padded length of 22
										// plus the content size, then the file name, then the
										// content; a 1000-byte file starts with 00001022.
										IOUtils.write(String.format("%08d", 22 + buffer.length),
												socket.getOutputStream());
										IOUtils.write(fileName, socket.getOutputStream());
										IOUtils.write(buffer, socket.getOutputStream());
										log.debug("文件发送完毕.");
										log.debug("开始接收接口反馈信息。");
										buffer = new byte[8];
										IOUtils.readFully(socket.getInputStream(), buffer);
										log.info("反馈信息长度:" + new String(buffer));
										// The reply's eight-digit length counts itself, so
										// "00000050" means 42 more bytes of JSON follow.
										int messageLength = Integer.parseInt(new String(buffer)) - 8;
										buffer = new byte[messageLength];
										IOUtils.readFully(socket.getInputStream(), buffer);
										String gmStr = new String(buffer);
										log.info("反馈信息内容:" + gmStr);
										Map<String, Object> msgMap = (Map<String, Object>) gs.fromJson(gmStr,
												Map.class);
										String rspcod = (String) msgMap.get("RESPCODE");
										if ("000000".equals(rspcod)) {
											boolean bl = file
													.renameTo(new File(backupPath + "/" + fileName));
											if (bl) {
												log.info("发送接口平台成功,移动至备份目录成功");
												new FileImp();
												String srcpath = ContainerUtils.catPath(monitorPath, fileName);
												String tgtpath = ContainerUtils.catPath(backupPath, fileName);
												boolean flg1 = FileImp.fsMove(srcpath, tgtpath);
												if (flg1) {
													log.info("MoveToFileServerSuccess.");
												} else {
													log.info("MoveToFileServerFailure.");
												}
											} else {
												// If the rename fails, the file is renamed in place
												// with .bak plus the current HHmmss appended and
												// then moved into the backup directory; at 12:30:00
												// it becomes name.bak123000.
												Date bakTime = new Date();
												SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
												String suffix = new StringBuilder(".bak").append(sdf.format(bakTime))
														.toString();
												File bakFile = new File(file.toString().concat(suffix));
												file.renameTo(bakFile);
												bakFile.renameTo(new File(backupPath + "/"
														+ fileName.concat(suffix)));
												String srcpath = ContainerUtils.catPath(monitorPath, fileName);
												String tgtpath = ContainerUtils.catPath(backupPath,
														fileName.concat(suffix));
												new FileImp();
												boolean flg1 = FileImp.fsMove(srcpath, tgtpath);
												if (flg1) {
													log.info("MoveToFileServerSuccess.");
												} else {
													log.info("MoveToFileServerFailure.");
												}
											}
											// Set only here, so the monitor report says false for
											// empty files, a missing socket, a bad response code
											// or any caught exception.
											flg = true;// 发送成功状态
										} else {
											log.info("文件发送至接口平台失败。");
										}
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
							} catch (InterruptedException e) {
								e.printStackTrace();
							} catch (RuntimeException e) {
								e.printStackTrace();
							} finally {
								// Runs for every file and reports the start and end times and the
								// outcome, then closes the stream and socket even after an
								// exception.
								Date enddat = new Date();
								SendMessageToMonitorMQ.invokeSendFile(dat, enddat, "R11O", "发送", "万事达前置机",
										Boolean.toString(flg), fileName, backupPath);
								IOUtils.closeQuietly(is);
								IOUtils.closeQuietly(socket);
							}
							try {
								Thread.sleep(interval);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					log.debug("扫描目录或者备份目录不存在.");
				}
			}
		} while (state.getContinued());
		log.info("MasterCardSendFileService end process");
	}
}
