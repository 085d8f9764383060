package cn.com.quavovik.psbc.service;

import cn.com.quavovik.eibs.StreamImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;

public class ReceiveFileScanService extends AbstractService {
	String fileScanPath = ""; // 文件扫描路径
	String processDetail; // 配置文件处理
	private final Set<String> processedUndeleted = new HashSet<String>(); // 已处理但未能删除的文件

	/**
	 * Instances are made only through service().
	 */
	private ReceiveFileScanService(IState state, String fileScanPath, ICallback callback, String processDetail) throws IOException {
		super(state, callback);
		this.fileScanPath = fileScanPath;
		this.processDetail = processDetail;
	}

	/**
	 * 接收文件扫描服务
	 * @param state 系统状态
	 * @param fileScanPath 文件扫描路径
	 * @param blocked 是否在当前线程中运行
	 */
	public static void service(IState state, String fileScanPath, ICallback callback, String processDetail, boolean blocked)
			throws IOException {
		ReceiveFileScanService service = new ReceiveFileScanService(state, fileScanPath, callback, processDetail);
		// With blocked set, the scan loop runs in the calling thread and returns only after the
		// state stops or an error occurs.
		if (blocked) {
			service.run();
		} else {
			service.start();
		}
	}

	@Override
	public void run() {
		FileInputStream fis = null;
		try {
			while (state.getContinued()) {
				log.info(new StringBuilder("ReceiveFileScanService startService,scan path:").append(fileScanPath).toString());
				// Only .txt and .sf2 files directly in the folder are listed, not those in
				// subfolders. The extensions are matched case-sensitively.
				Collection<File> files = FileUtils.listFiles(new File(fileScanPath), new String[] { "txt", "sf2" }, false);
				log.info(new StringBuilder("ReceiveFileScanService file.size:").append(files.size()).toString());
				for (File file : files) {
					if (!state.getContinued()) {// 停止运行，跳出循环
						break;
					}
					if (processedUndeleted.contains(file.getAbsolutePath())) {
						if (file.delete()) {
							processedUndeleted.remove(file.getAbsolutePath());
						}
						continue;
					}
					log.debug(file.getAbsolutePath());
					try {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						fis = new FileInputStream(file);
						IOUtils.copy(fis, bos);
						// The whole file is held in memory and passed, with processDetail, to the
						// callback, which must return a Boolean.
						boolean result = this.storeReceiveFileStream(bos);
						IOUtils.closeQuietly(fis);
						// A file is deleted only on success. A failed file stays in place and is tried
						// again on every poll.
						if (result) {
							if (!file.delete()) {
								processedUndeleted.add(file.getAbsolutePath());
								log.warn(new StringBuilder("ReceiveFileScanService file processed but not deleted:").append(file.getAbsolutePath()).toString());
							}
							log.debug("file process successed.");
						} else {
							log.debug("file process failed.");
						}
					} catch (Exception e) {
						// One file that cannot be read or processed is logged and tried again on the
						// next poll; the other files go on.
						log.error(new StringBuilder("ReceiveFileScanService file process error:").append(file.getAbsolutePath()).toString(), e);
					} finally {
						IOUtils.closeQuietly(fis);
					}
				}
				state.sleep();// 间隔轮询
			}
		} catch (Exception e) {
			// An exception outside a single file, such as a missing scan folder, ends the polling loop.
			log.error("ReceiveFileScanService Process Error. ", e);
		} finally {
			IOUtils.closeQuietly(fis);
		}
	}

	private boolean storeReceiveFileStream(ByteArrayOutputStream bos) {
		// If the callback returns null, unboxing throws NullPointerException and the file counts as failed.
		return (Boolean) callback.invoke(new Object[] { new StreamImpl(new ByteArrayInputStream(bos.toByteArray())), processDetail });
	}
}
