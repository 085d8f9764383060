/*
 * Polls a directory for XML reply files in a background thread. Each file is parsed by
 * AbsReceiveMessageResolver into a parameter map. The map and the file bytes go to the stored
 * callback. Files the callback accepts are moved into a per-month backup folder and the same move
 * is requested on the file server. The loop repeats every monitorInterval milliseconds while the
 * shared IState reports continued, and getInstance must be called before start().
 */
package cn.com.quavovik.psbc.service.postalunion;

import cn.com.quavovik.eibs.StreamImpl;
import cn.com.quavovik.psbc.client.imp.FileImp;
import cn.com.quavovik.psbc.service.postalunion.handle.AbsReceiveMessageResolver;
import cn.com.quavovik.psbc.util.ConstUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;
import org.sss.util.ContainerUtils;

/**
 * 邮联汇款异步返回报文XML处理
 */
public class PostalUnionMessageHandleService extends Thread {
	
	static final Log log = LogFactory.getLog(PostalUnionMessageHandleService.class);

	/**
	 * Only one instance is ever built, so arguments passed to later getInstance calls are ignored.
	 */
	private static PostalUnionMessageHandleService instance;
	
	private String monitorPath = "";//监控目录
	private String backupPath = "";//备份目录
	private int monitorInterval = 300000;//监控时间间隔, 单位:毫秒
	private IState state = null;
	//私有化构造函数
	private PostalUnionMessageHandleService(IState state, ICallback callback, String monitorPath, String backupPath, int monitorInterval){
		this.state = state;
		this.storeCallback = callback;
		// trim() throws if either path is null, so both paths must be non-null.
		this.monitorPath = monitorPath.trim();
		this.backupPath = backupPath.trim();
		this.monitorInterval = monitorInterval;
	}
	
	/**
	 * Must return a non-null Boolean from invoke, since storeReceiveFileStream unboxes the result
	 * directly.
	 */
	private ICallback storeCallback = null;
	
	public static PostalUnionMessageHandleService getInstance(IState state, ICallback callback, String monitorPath, String backupPath, int monitorInterval){
		if(instance == null){
			instance = new PostalUnionMessageHandleService(state, callback, monitorPath, backupPath, monitorInterval);
		}
		return instance;
	}
	
	@Override
	public void run(){
		try{
				//文件内容流,交由回调存储
				ByteArrayOutputStream bos = null;
			
				log.info("==============================================");
				log.info("PostalUnionMessageHandleService启动文件监控.");
				log.info("监控目录:" + monitorPath);
				log.info("备份目录:" + backupPath);
				log.info("监控时间间隔:" + monitorInterval + "毫秒");
				log.info("==============================================");
				//判断监控目录和备份目录是否存在,如果不存在,则创建
				File monitorDir = new File(monitorPath);
				// Creates missing directories once, before the loop starts; a directory removed
				// later is reported by the isDirectory check on each pass.
				if(!monitorDir.exists()){
					log.debug("监控目录" + monitorPath + "不存在,创建新目录.");
					monitorDir.mkdirs();
				}
				File backupDir = new File(backupPath);
				if(!backupDir.exists()){
					log.debug("备份目录" + backupPath + "不存在,创建新目录.");
					backupDir.mkdirs();
				}
				
				// The whole directory is rescanned on every pass, so a file that fails to parse or
				// store stays in place and is retried on the next pass.
				while(state.getContinued()){
					try {
						//监控指定目录下的所有文件,取出文件后,解析文件信息交由回调存储,并移至备份目录
						if(monitorDir.isDirectory()){
							File[] files = monitorDir.listFiles();
							log.debug("当前目录文件数量:" + (files.length - 1));
							for(File file : files){
								if(file.isFile()){
									log.debug("开始处理文件:" + file.getName());
									String xml = FileUtils.readFileToString(file);//读取xml到字符串
									
									AbsReceiveMessageResolver resolver = AbsReceiveMessageResolver.getInstance(xml);
									// A file that yields no resolver is skipped and left in the
									// monitor directory.
									if(null == resolver ){
										log.debug("创建AbsReceiveMessageResolver失败,可能XML文件格式有误.");
										continue;
									}
									Map<String, Object> map = resolver.getXmlResultMap();//获取xml中参数到map
									
									bos = new ByteArrayOutputStream();
									IOUtils.write(xml.getBytes(), bos);//写入流中
									
									boolean storeResult = storeReceiveFileStream(map, bos);
									
									if(storeResult){
										//处理成功,将文件移至备份目录. 备份目录+"/yyyyMM",如果不存在则自动创建
										String backupFileDir = "";
										// Example: "/bak" gives "/bak/<yyyyMM>/", while "/bak/"
										// gives "/bak/<yyyyMM>" with no trailing separator; both
										// name the same month folder.
										if(backupPath.endsWith("/") || backupPath.endsWith("\\")){
											backupFileDir = backupPath + ConstUtil.formatDate(new Date(), "yyyyMM");
										} else {
											backupFileDir = backupPath + "/" + ConstUtil.formatDate(new Date(), "yyyyMM") + "/";
										}
										log.debug("storeReceiveFileStream处理成功,将文件移动至备份文件夹,");
										// The true flag makes Commons IO create the month folder
										// when it does not exist yet.
										FileUtils.moveFileToDirectory(file, new File(backupFileDir), true);
										
										String tgtpath = ContainerUtils.catPath(backupFileDir, file.getName());
										//在文件服务器上移动receive文件
										FileImp fili=new FileImp();
										// The result of the file-server move is only logged and
										// does not undo the local move.
										boolean flg=fili.fsMove(file.getPath(), tgtpath);
										if(flg) {
										log.info("MoveToFileServerSuccess.");
										}else {
										log.info("MoveToFileServerFailure.");	
										}
									} else {
										log.debug("storeReceiveFileStream处理失败,继续处理下一文件");
									}
								}
							}
						} else {
							log.debug("监控目录" + monitorPath + "不是一个目录,");
						}
					} catch (Exception e) {
						// Errors in one pass are logged and the loop still sleeps and polls again.
						log.error(e);
					}
					//间隔时间
					Thread.sleep(monitorInterval);
				}
			} catch (Exception se){
				// Reached when the sleep is interrupted or setup fails, which ends the thread.
				log.error(se);
			}
	}
	
	/**
	 * 将文件内容交由回调存储
	 * @param map 文件中提取的对象的参数MAP
	 * @param bos 文件内容流
	 * @return 回调处理结果
	 */
	private boolean storeReceiveFileStream(Map<String, Object> map, ByteArrayOutputStream bos){
		//压入calllback处理:需要处理的参数为具体字段内容map和生成的流StreamImpl
		return (Boolean)this.storeCallback.invoke(map, new StreamImpl(new ByteArrayInputStream(bos.toByteArray())));
	}
	
}
