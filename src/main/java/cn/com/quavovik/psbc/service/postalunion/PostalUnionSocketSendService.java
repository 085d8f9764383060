/*
 * Sends pending files to the front-end system in a background thread. Each pass asks fetchCallback
 * for a path and, if the file is not on local disk, downloads it from the file server and writes
 * it there. The file is then sent as a JSON map over a length-prefixed socket exchange, and
 * stateCallback is told the outcome. Every pass ends by closing the socket and pausing three
 * seconds, and the thread exits once the state stops.
 */
package cn.com.quavovik.psbc.service.postalunion;

import cn.com.quavovik.psbc.client.imp.FileImp;

import com.quavovik.eibs.interfaceWork.json.JsonConvertor;
import com.quavovik.eibs.interfaceWork.remote.IPSwitcher;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.common.model.IState;
import org.sss.util.ContainerUtils;

/**
 * 邮联汇款主动发送文件到前置系统线程
 *
 * 取得待发送文件名，本地不存在时从文件服务器下载相应文件，发送至邮联业务前置系统，并更新发送状态
 * 
 */
public class PostalUnionSocketSendService extends Thread{
	
	static final Log log = LogFactory.getLog(PostalUnionSocketSendService.class);
	private ICallback fetchCallback;
	private ICallback stateCallback;
	private IState state;
	private Socket socket;
	private String remoteAddressString = "";
	
	public PostalUnionSocketSendService(ICallback fetchCallback, ICallback stateCallback, IState state,String remoteAddressString){
		this.fetchCallback = fetchCallback;
		this.stateCallback = stateCallback;
		this.state = state;
		this.remoteAddressString = remoteAddressString;
	}
	
	@Override
	public void run(){
		 while(true){
			//没有待发送文件且服务已停止时结束
			boolean stop = false;
			try {
				// Each break send skips the rest of this pass but still runs the finally block and
				// the stop check below.
				send: {
					String filePath = fetchFileNameToSend();
					// With no pending file, the thread waits through the state while running, or
					// marks itself to stop once the service has stopped.
					if(filePath == null){
						if (state.getContinued()) {
							state.sleep();
						} else {
							stop = true;
						}
						break send;
					}
					//得到filepath为文件名
					//1本地文件不存在时从文件服务器下载文件
					FileImp fili=new FileImp();
					boolean flg=ContainerUtils.fileExists(filePath);
					if(flg==false) {
						if(fili.fsExists(filePath)==false) {
							log.info("文件不存在。");
							// Missing-file and download failures are only logged; stateCallback is
							// not told, so the callback may return the same path again.
							break send;
						}
						Object textStream=fili.fsDownload(filePath);
						//2读取文件
						if(ContainerUtils.isEmpty(textStream)==true||textStream==null) {
							log.info("fsDownload from fileserver is null.");
							break send;
						}
						log.info("fsDownload from fileserver is notnull.");
						byte[] msgb = null;
						File file = null;
						msgb=(byte[])textStream;
						file=new File(filePath);
						try {
							// The download is written to the local path so the send step below can
							// always read the file from disk.
							FileOutputStream fos = new FileOutputStream(file);
						    try {
								fos.write(msgb);
							    fos.close();
							} catch (Exception e) {
								log.error("fsDownload writeOrClose error.");
								break send;
							} finally {
								IOUtils.closeQuietly(fos);
							}
						}catch(Exception e) {
							log.error("fsDownload error.");
							break send;
						}
					}
					//3发送至邮联前置
					log.info("准备发送文件["+filePath+"]至邮联前置系统");
					File sendFile = new File(filePath);
					if(!sendFile.exists() || sendFile.isFile()==false){
						updateState(false, "发送文件失败,文件不存在");
						break send;
					}
					byte[] byteMessage = FileUtils.readFileToByteArray(sendFile);//读取文件
					if(byteMessage == null || byteMessage.length == 0){
						updateState(false, "发送文件失败,空文件");
					} else {
						Map<String,String> map = new HashMap<String,String>();
						String fileData=new String(byteMessage);
						map.put("FileName", sendFile.getName());
						map.put("FileData", fileData);
						log.debug(map);
						byteMessage=JsonConvertor.mapToByte(map);
						IPSwitcher ipSwitcher =new IPSwitcher("邮联汇款境外发汇",remoteAddressString);
						socket = ipSwitcher.getAvailableSocket();
						if(socket==null){
							updateState(false, "发送文件失败,无法连接前置");
						}else{
							//发出
							IOUtils.write(String.format("%08d", 8+byteMessage.length), socket.getOutputStream());
							IOUtils.write(byteMessage, socket.getOutputStream());
							//接收
							byte[] buffer=new byte[8];
							IOUtils.readFully(socket.getInputStream(), buffer);
							log.info("返回报文长度:"+new String(buffer));
							// The reply uses the same framing: a header of "00000050" means 42
							// body bytes follow; text that is not a number throws and the pass is
							// reported as failed.
							int messageLength=Integer.parseInt(new String(buffer))-8;
							if(messageLength < 0){
								throw new IOException("返回报文长度有误:"+new String(buffer));
							}
							ByteArrayOutputStream body = new ByteArrayOutputStream();
							// copyLarge stops early at end of stream, and this check turns a short
							// reply into an EOFException.
							long received = IOUtils.copyLarge(socket.getInputStream(), body, 0, messageLength);
							if(received != messageLength){
								throw new EOFException("Length to read: " + messageLength + " actual: " + received);
							}
							buffer = body.toByteArray();
							map = JsonConvertor.byteToMap(buffer, Map.class);
							log.info("报文内容:");
							log.info(map);
							// A reply without RESPCODE or RESPINFO throws NullPointerException
							// here, which the outer catch reports as a failed send.
							String rspcode=map.get("RESPCODE").toString();
							String rspinfo=map.get("RESPINFO").toString();
							if("000000".equals(rspcode)){
								updateState(true, "发送文件成功");
							}else{
								updateState(false, "发送文件失败:"+rspinfo);
							}	
						}
						
					}
				}

				
			} catch (Exception e) {
				log.error("PostalUnionSocketSendService Process Error. ", e);
				updateState(false, "发送文件失败");
			} finally{
				// closeQuietly ignores null and close errors, so it can run whether or not a
				// connection was made in this pass.
				IOUtils.closeQuietly(socket);
				try{
				// The fixed pause after every pass limits sending to about one file every three
				// seconds.
				Thread.sleep(3000);
				}catch(Exception ie){
					log.error(ie);
					ie.printStackTrace();
				}
			}
			
			// The thread also exits right after sending a file if the state has stopped, so files
			// still pending are left unsent.
			if(stop || !state.getContinued()){
				log.info("PostalUnionSocketSendService end process");
				break;
			}
		}	
	}

	//取得需要发送的文件名
	private String fetchFileNameToSend() {
		// The callback must return a String path, or null when there is nothing to send.
		return (String)this.fetchCallback.invoke();
	}
	//更新发送状态
	private boolean updateState(boolean flag, String detail){
		// The callback must return a non-null Boolean, because the cast unboxes it.
		return (Boolean) this.stateCallback.invoke(flag, detail);
	}
	
}
