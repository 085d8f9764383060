/*
 * Polls a monitor directory and hands the text of each regular file to the resolver that
 * AbsReceiveMessageResolver.getInstance picks for it. When a resolver is returned, its parsed map
 * and the file bytes go to the store callback. Any ack entries the callback returns are written by
 * that resolver into the ack directory. A file that is handled is moved into a year-month
 * subfolder of the backup path, with a time suffix if that folder already holds the name. Passes
 * repeat, separated by the configured sleep, while the shared IState reports continued.
 */
package cn.com.quavovik.psbc.service.ria;

import cn.com.quavovik.eibs.StreamImpl;
import cn.com.quavovik.psbc.client.imp.FileImp;
import cn.com.quavovik.psbc.service.ria.handle.AbsReceiveMessageResolver;
import cn.com.quavovik.psbc.util.ConstUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;
import org.sss.util.ContainerUtils;

/**
 * 瑞亚接收文件监控服务
 */
public class RiaMessageHandleService extends Thread{
	
	static final Log log = LogFactory.getLog(RiaMessageHandleService.class);

	/**
	 * The single instance. getInstance builds it on the first call, and every later call returns
	 * it with its arguments ignored.
	 */
	private static RiaMessageHandleService instance = null;
	
	private String monitorPath = "";
	
	private String backupPath = "";
	
	/**
	 * Default of 300000 ms. The constructor always replaces it with the value passed in.
	 */
	private int monitorInterval = 1000 * 60 * 5;//默认时间间隔5分钟
	
	private String ackPath = "";
	
	/**
	 * Passed unchanged to storeAckFile together with the ack entries.
	 */
	private String payingCorrespID = "";
	
	private IState state = null;
	
	/**
	 * Called with an array of the parsed map and a stream over the file bytes. It must return a
	 * list of ack maps, or null to report failure.
	 */
	private ICallback storeCallback = null;
	
	/**
	 * monitorPath and backupPath are trimmed, so a null for either throws here. ackPath and
	 * payingCorrespID are kept exactly as given.
	 */
	private RiaMessageHandleService(IState state,	ICallback callback,String monitorPath,String backupPath,int monitorInterval,String ackPath,String payingCorrespID){
		this.state = state;
		this.storeCallback = callback;
		this.monitorPath = monitorPath.trim();
		this.backupPath = backupPath.trim();
		this.monitorInterval = monitorInterval;
		this.ackPath = ackPath;
		this.payingCorrespID = payingCorrespID;
	}
	
	public static RiaMessageHandleService getInstance(IState state,	ICallback callback,String monitorPath,String backupPath,int monitorInterval,String ackPath,String payingCorrespID){
		if(instance==null){
			instance = new RiaMessageHandleService(state,callback,monitorPath,backupPath,monitorInterval,ackPath,payingCorrespID);
		}
		return instance;
	}
	
	@Override
	public void run() {
		ByteArrayOutputStream bos = null;
		//监测目录是否存在
		log.info("==============================================");
		log.info("RiaMessageHandleService启动文件监控.");
		log.info("监控目录:"+monitorPath);
		log.info("备份目录:"+backupPath);
		log.info("监控时间间隔:"+monitorInterval+"毫秒");
		log.info("==============================================");
		try{
			// The three directories are created once, before the loop, so that listing, moving and
			// ack writing have a target. A directory removed later is not recreated.
			File monitor = new File(monitorPath);
			if(!monitor.exists()){
				log.debug("监控目录"+monitorPath+"不存在,创建新目录.");
				monitor.mkdirs();
			}
			File backup = new File(backupPath);
			if(!backup.exists()){
				log.debug("备份目录"+backupPath+"不存在,创建新目录.");
				backup.mkdirs();
			}
	
			File ack = new File(ackPath);
			if(!ack.exists()){
				log.debug("ACK目录"+ackPath+"不存在,创建新目录.");
				ack.mkdirs();
			}
			
			while(this.state.getContinued()){
				// The inner try means a failure ends only the current pass: the remaining files
				// wait for the next pass and the thread keeps running.
				try{
					//如果监测目录为一个目录,开始扫描监测目录下的文件
					if(monitor.isDirectory()){
						File[] fileScaned = monitor.listFiles();
						log.debug("当前目录文件数量:"+(fileScaned.length-1));
						//逐个扫描文件
						for(File file:fileScaned){
							if(file.isFile()){
								//获取文件读取流和文件名称
								log.debug("开始处理文件:"+file.getName());
								String fileName = ConstUtil.getFileName(file.getName());								
								String xml = FileUtils.readFileToString(file);
								// A null resolver skips the file. It stays in the monitor
								// directory and is read again on every later pass.
								AbsReceiveMessageResolver handleBase = AbsReceiveMessageResolver.getInstance(file, backupPath, xml);
								if(handleBase!=null){
									Map<String,Object> map = handleBase.getXmlResultMap();
									//接收文件处理
									bos = new ByteArrayOutputStream();
									// The bytes use the platform default charset.
									IOUtils.write(xml.getBytes(), bos);
									// A false result leaves the file in the monitor directory, so
									// it is processed again on the next pass.
									boolean ret = storeReceiveFile(handleBase,map, bos);
									String backupFileDir = "";
									//接收文件处理成功,移动至备份文件夹
									if(ret){
										//备份文件夹移动位置文件夹以年份#月份分目录存放
										if(!backupPath.endsWith("/") && !backupPath.endsWith("\\")){//判断目录是否已经以'/'结尾,如果结尾则不增加
											backupFileDir = backupPath + "/" + ConstUtil.formatDate(new java.util.Date(), "yyyyMM") + "/";
										}else{
											backupFileDir = backupPath + ConstUtil.formatDate(new java.util.Date(), "yyyyMM");
										}
										log.debug("storeReceiveFileStream处理成功,将文件移动至备份文件夹,");
										try{
											// With createDestDir set to true, the month folder is
											// created when missing. A file of the same name
											// already there raises FileExistsException.
											FileUtils.moveFileToDirectory(file, new File(backupFileDir), true);

											String tgtfullpath1 = ContainerUtils.catPath(backupFileDir,fileName);
											log.info("tgtfullpath1:" + tgtfullpath1);
											FileImp fileimp1 = new FileImp();
											boolean flg1 = fileimp1.fsMove(file.getPath(),tgtfullpath1);
											if(flg1){
												log.info("MoveToFileServerSuccess.");
											}else{
												log.info("MoveToFileServerFailure.");
											}
										}catch(FileExistsException fe){//处理相同文件名称文件存放问题
											java.util.Date d = new java.util.Date();
											SimpleDateFormat shf = new SimpleDateFormat("HHmmss");
											StringBuffer sb = new StringBuffer();
											sb.append(".bak").append(shf.format(d));
											File file2 = new File(file.toString().concat(sb.toString()));
											String backFileName = ConstUtil.getFileName(file2.getName());
											file.renameTo(file2);
											FileUtils.moveFileToDirectory(file2, new File(backupFileDir), true);

											String tgtfullpath2 = ContainerUtils.catPath(backupFileDir,backFileName);
											log.info("tgtfullpath2:" + tgtfullpath2);
											FileImp fileimp2 = new FileImp();
											boolean flg2 = fileimp2.fsMove(file.getPath(),tgtfullpath2);
											if(flg2){
												log.info("MoveToFileServerSuccess.");
											}else{
												log.info("MoveToFileServerFailure.");
											}
											log.debug("接收到相同名称的文件,重命名成功,将文件移动至备份文件夹");
										}
									}else{
										log.debug("storeReceiveFileStream处理失败,继续处理下一文件");
									}
								}
							}
						}					
					}else{
						log.debug("监控目录"+monitorPath+"不是一个目录,");
					}
				}catch(Exception e){
					log.error(e);
					e.printStackTrace();
				}
				
				// The sleep runs after every pass, failed ones included, so a stop request is seen
				// at most one pass plus one interval later.
				Thread.sleep(monitorInterval);
			}
		}catch(Exception se){
			log.error(se);
			se.printStackTrace();
		}
	}

	/**
	 * A null list from the callback gives false. An empty list gives true without writing an ack
	 * file. A non-empty list gives the result of storeAckFile.
	 */
	private boolean storeReceiveFile(AbsReceiveMessageResolver handleBase,Map<String,Object> map, ByteArrayOutputStream bos) {
		List<Map<String,String>> ackMapList = this.storeReceiveFileStream(map, bos);
		//接收报文处理失败
		if(null == ackMapList)
			return false;
		if(ackMapList.size()>0){
			return handleBase.storeAckFile(ackPath,payingCorrespID, ackMapList);
		}else{
			return true;
		}
	}
	
	/**
	 * The bytes are wrapped in a new ByteArrayInputStream on each call. A callback returning a
	 * non-list type throws ClassCastException, which the per-pass catch handles.
	 */
	private List<Map<String,String>> storeReceiveFileStream(Map<String, Object> map,ByteArrayOutputStream bos) {
		return (List<Map<String, String>>) storeCallback.invoke(new Object[]{map,new StreamImpl(new ByteArrayInputStream(bos.toByteArray()))});
	}
}
