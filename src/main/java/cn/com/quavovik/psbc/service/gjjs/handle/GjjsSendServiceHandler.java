/*
 * Serves one file per accepted connection as its own thread, with the file path supplied by the
 * fetch callback. A file missing locally is first downloaded from the file server and written to
 * that path. The whole file is then read into memory and sent right after a header whose type code
 * follows the file extension. Two client acknowledgements decide what the state callback is told,
 * failures after the path is fetched are reported through it too, and run always closes the file
 * stream and socket.
 */
package cn.com.quavovik.psbc.service.gjjs.handle;

import cn.com.quavovik.psbc.client.imp.FileImp;
import cn.com.quavovik.psbc.service.ServiceTrustManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;
import org.sss.util.ContainerUtils;

public class GjjsSendServiceHandler extends Thread {
    static final Log log = LogFactory.getLog(GjjsSendServiceHandler.class);

    private Socket socket = null;
    private ICallback fetchCallback = null;
    private ICallback callback = null;

    public GjjsSendServiceHandler(Socket socket, ICallback fetchCallback, ICallback callback) throws IOException {
        this.socket = socket;
        this.fetchCallback = fetchCallback;
        this.callback = callback;
    }

    @Override
    public void run() {
        String filePath = null;
        FileInputStream fis = null;
        ByteArrayOutputStream bytestream = null;
        int ch=0;
        String rev=null;
        try {
            String incomming = this.socket.getInetAddress().getHostAddress();
            log.info(new StringBuilder().append("Incomming connection from ").append(incomming).toString());
            if (!ServiceTrustManager.GjjsConfig.trust(incomming)) {
                return;
            }
            log.info("trust address, begin message process");

            //receive client command
            byte[] buff = new byte[6];
            // The six-byte request is only logged and any value goes on to the fetch; a stream
            // that ends early throws into the catch path.
            IOUtils.readFully(this.socket.getInputStream(), buff);
             rev = new String(buff);
            log.info(new StringBuilder().append("请求报文为:").append(rev).toString());
            filePath = fetchFileNameToSend();
            // No path from the callback means nothing is pending, answered with "40000000".
            if (filePath == null) {
            	rev = "40000000";
            	
                IOUtils.write(rev, this.socket.getOutputStream());
                return;
            }
            // 判断本地文件是否存在，若不存在则去fileserver取
            new FileImp();
            boolean existFlg = true;
            // A local file is used as is; otherwise the file server is asked for the path and, if
            // it has it, the bytes are written to that same local path so the send below reads the
            // local copy.
            boolean flg = ContainerUtils.fileExists(filePath);
            if(!flg){
            	boolean b = FileImp.fsExists(filePath);
            	if(b){
	            	Object obj = FileImp.fsDownload(filePath);
	            	if(!ContainerUtils.isEmpty(obj)&&obj != null){
	            		log.info("fsDownload from fileserver is notnull.");
	            		byte[] content = null;
	            		File file = null;
	            		// A download result that is not a byte array throws here and is handled by
	            		// the outer catch path.
	            		content = (byte[])obj;
	            		file = new File(filePath);
	            		try{
	        				// A failure to open the output file clears existFlg through the outer
	        				// catch; a write or close failure clears it through the inner one.
	        				FileOutputStream fos = new FileOutputStream(file);
	        				try{
	        					fos.write(content);
	        					fos.close();
	        				}catch(Exception e){
	        					log.error("fsDownload writeOrClose error.");
	        					existFlg = false;
	        				}finally{
	        					IOUtils.closeQuietly(fos);
	        				}
	        			}catch(Exception e){
	        				log.error("fsDownload error.");
	        				existFlg = false;
	        			}
	            	}else{
	            		log.info("fsDownload from fileserver is null.");
	            		existFlg = false;
	            	}
            	}else{
            		log.info("文件不存在。");
            		existFlg = false;
            	}
            }
            // With existFlg false the handling goes to the error path, which replies and reports
            // the failure.
            if(existFlg){
            	File txt2Send = new File(filePath);
                // The length is taken after any download, so the header describes the copy just
                // written.
                long totalLength =txt2Send.length();
                 fis = new FileInputStream(txt2Send);
            	// 将读取到的数据以字节的形式存入 ByteArrayOutputStream缓冲区
                 bytestream = new ByteArrayOutputStream();
                 buff = new byte[1024];
                 //读取传输文件里的信息，并存放到buffer字节数组中
                while ((ch = fis.read(buff)) != -1) {
                    bytestream.write(buff, 0, ch);
                }
                // The extension, matched case-sensitively, picks the type code: ".json" gives
                // 40000040, ".cips" 40000090, anything else 40000010. Then come 26 columns of
                // right-aligned base name, with spaces turned into X, and a nine-digit length;
                // "/out/ABC.json" of 1234 bytes yields "40000040", 23 X, "ABC", "000001234".
                if(filePath.endsWith(".json")){
                	rev = String.format("40000040%26s%09d", FilenameUtils.getBaseName(filePath), Long.valueOf(totalLength))
                            .replace(' ', 'X');
                }else if(filePath.endsWith(".cips")){
                	rev = String.format("40000090%26s%09d", FilenameUtils.getBaseName(filePath), Long.valueOf(totalLength))
                            .replace(' ', 'X');
                }else{
                	rev = String.format("40000010%26s%09d", FilenameUtils.getBaseName(filePath), Long.valueOf(totalLength))
                            .replace(' ', 'X');
                }
                log.debug(new StringBuilder().append("Send command:").append(rev).toString());
                IOUtils.write(rev, this.socket.getOutputStream());
                  
                IOUtils.write(bytestream.toByteArray(), this.socket.getOutputStream());
                buff = new byte[6];
                IOUtils.readFully(this.socket.getInputStream(), buff);
                rev = new String(buff);
               
                // The first acknowledgement after the body must be "400000"; anything else is
                // reported as a failure and the session ends.
                if (!"400000".equals(rev)) {
                    updateState(fis, filePath, false, new StringBuilder().append("接口发送指定报文错误，错误代码：")
                                                                     .append(rev).toString());
                    return;
                }
                //end
                log.debug("报文全部发送完毕.等待接收下个指令");
                buff = new byte[6];
                //receive notice
                IOUtils.readFully(this.socket.getInputStream(), buff);
                rev = new String(buff);
                log.debug(new StringBuilder().append("接收指令:").append(rev).toString());
                // A second "400000" records success; only when the callback accepts it is "3000"
                // sent and a final acknowledgement read, while a rejection is answered with
                // "3001".
                if ("400000".equals(rev)) {
                    if (updateState(fis, filePath, true, "成功通过接口发送指定报文。")) {
                        log.debug("updateState成功,返回3000");
                        IOUtils.write("3000", this.socket.getOutputStream());
                        buff = new byte[6];
                        log.debug("成功发送3000命令...");
                        IOUtils.readFully(this.socket.getInputStream(), buff);
                        rev = new String(buff);
                        log.debug(new StringBuilder().append("接收反馈:").append(rev).toString());
                        if (!("400000".equals(rev))) {
                            // A bad final acknowledgement reports failure after success was
                            // already recorded, so the callback sees both calls.
                            updateState(fis, filePath, false, "报文结束失败。");
                        }
                        log.debug("成功接收最后的400000...");
                    } else {
                        log.debug("updateState失败,返回3001,通讯前置回复401020");
                        IOUtils.write("3001", this.socket.getOutputStream());
                    }
                } else {
                    updateState(fis, filePath, false, new StringBuilder().append("接口发送报文最后部分错误，错误代码：")
                                                                     .append(rev).toString());
                }
            } else {
                throw new IOException("File not available: " + filePath);
            }

        } catch (Exception ex) {
            log.error("Send error:", ex);
            try {
            	rev = "40100200";
                try {
                    IOUtils.write(rev, this.socket.getOutputStream());
                } catch (Exception ex2) {
                    // ignore, the connection is closed below
                }
                // Failure is reported only once a file path was fetched. The report is made even
                // if the reply write throws.
                if (filePath != null) {
                    updateState(fis, filePath, false, new StringBuilder().append("处理过程发生异常：")
                                                                     .append(ex.getMessage())
                                                                     .toString());
                }
            } catch (Exception ex1) {
                // ignore, the connection is closed below
            }

        } finally {
            IOUtils.closeQuietly(fis);
            log.debug("关闭客户端连接");
            IOUtils.closeQuietly(this.socket);
        }
    }

    /**
     * The lock is this handler instance, so it serializes calls only within this object; the cast
     * expects the callback to return the path as a String.
     */
    private synchronized String fetchFileNameToSend() {
        return (String) this.fetchCallback.invoke(new Object[0]);
    }

    /**
     * The stream is closed before the callback gets the path, status and message, so the close in
     * finally repeats harmlessly; the Boolean result is unboxed, and a callback exception reaches
     * run's catch block.
     */
    private synchronized boolean updateState(FileInputStream fis, String filePath, boolean status, String info) {
        IOUtils.closeQuietly(fis);
        return ((Boolean) this.callback.invoke(new Object[] { filePath, Boolean.valueOf(status), info })).booleanValue();
    }
}
