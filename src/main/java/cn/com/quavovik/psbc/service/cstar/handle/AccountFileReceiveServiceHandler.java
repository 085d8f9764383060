/*
 * Receives one file per connection. The handler checks the peer address against three trust
 * configurations, reads an eight-digit length prefix (which counts itself) and the JSON body, and
 * looks up the target directory for FileType. It writes FileData under that directory, uploads the
 * file, and replies with an eight-digit length followed by a six-digit status.
 */
package cn.com.quavovik.psbc.service.cstar.handle;

import cn.com.quavovik.eibs.StreamImpl;
import cn.com.quavovik.psbc.client.imp.FileImp;
import cn.com.quavovik.psbc.service.ServiceTrustManager;

import com.quavovik.eibs.interfaceWork.json.JsonConvertor;
import cn.com.quavovik.psbc.util.PropertyUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.IStream;
import org.sss.util.ContainerUtils;

/**
 * 服务商发来的文件接收类
 */
public class AccountFileReceiveServiceHandler extends Thread {

    static final Log log = LogFactory
            .getLog(AccountFileReceiveServiceHandler.class);

    private Socket socket;

    public AccountFileReceiveServiceHandler(Socket socket) throws IOException {
        this.socket = socket;
    }

    @Override
    public void run() {
        try {
            // The address is taken before anything is read, so a rejected peer never has its data
            // consumed.
            String address = socket.getInetAddress().getHostAddress();
            log.info("Incomming connection from " + address);

            //判断是否是可信服务商的地址
            if(!ServiceTrustManager.MoneyGramConfig.trust(address) 
        		&& !ServiceTrustManager.CoinStarConfig.trust(address) 
        		&& !ServiceTrustManager.WesternUnionConfig.trust(address)) 
            {
            	// A rejected peer gets no reply; the finally block still closes the socket.
            	return;
            }

            log.info("trust address, begin message process");

         // 报文长度
			byte[] bMessageLength = new byte[8];
			// readFully blocks until all eight bytes arrive, or throws EOFException if the peer
			// closes first.
			IOUtils.readFully(socket.getInputStream(), bMessageLength);
			
			log.info("请求报文长度:" + new String(bMessageLength));
			// The prefix counts its own eight digits: "00000120" leaves 112 body bytes to read.
			int messageLength = Integer.parseInt(new String(bMessageLength)) - 8;

			log.debug("buffer 长度：" + messageLength);
			byte[] b = new byte[messageLength];
			IOUtils.readFully(socket.getInputStream(), b);

			new String(b);
			
			// FileName, FileType and FileData are read as Strings; a missing key gives null, which
			// fails later and ends in the 999999 reply.
			Map<String, Object> jsonMap = JsonConvertor.byteToMap(b, Map.class); 
			
			String fileName = (String) jsonMap.get("FileName");
			String fileType = (String) jsonMap.get("FileType");
			String fileData = (String) jsonMap.get("FileData");
			String storeFileName = "";
			
			//根据fileType, 到配置文件中取接收目录
			String receiveDir = PropertyUtil.getCacheProperty("interface.properties", fileType);
			
			// Every reply is "%08d" of 14, meaning 8 prefix digits plus the 6-digit status. An
			// empty directory lookup for the FileType answers 999999 without writing anything.
			if("".equals(receiveDir)){
				 IOUtils.write(String.format("%08d", 14),
						 			socket.getOutputStream()); 
				 IOUtils.write("999999", socket.getOutputStream());
			}
			else{
				// Adds a separator only when the configured directory lacks one, so "/in/" and
				// "/in" both give "/in/x.txt".
				if(receiveDir.endsWith("/") || receiveDir.endsWith("\\")){
					storeFileName = receiveDir + fileName;
				}
				else{
					storeFileName = receiveDir + "/" + fileName;
				}
				
				// Rejects a name that resolves outside the directory, for example "../x.txt"; the
				// IOException is turned into a 999999 reply by the catch block.
				if (!isWithinDirectory(receiveDir, storeFileName)) {
					throw new IOException("invalid file name: " + fileName);
				}
				
				
				//保存文件
			    IStream is = new StreamImpl(new ByteArrayInputStream(fileData.getBytes()));
			    // fileData.getBytes uses the platform charset, so the saved bytes depend on the
			    // JVM default encoding.
			    ContainerUtils.streamSave(is, storeFileName);
			   
			    //上传文件到文件服务器
			    FileImp fileTools = new FileImp();
			    // The upload result is only logged; the peer receives 000000 whether or not the
			    // upload succeeded.
			    boolean flg = fileTools.fsUpload(storeFileName);
				if (flg) {
					log.info("uploadToFileServerSuccess.");
				} else {
					log.info("uploadToFileServerFailure.");
				}
			     
			    IOUtils.write(String.format("%08d", 14),
			 			socket.getOutputStream()); 
			    IOUtils.write("000000", socket.getOutputStream());
			}
            
        } catch (Exception e) {
            log.error(e);
            e.printStackTrace();
            // Tries to send 999999 after any failure. If the socket can no longer be written, the
            // second catch only logs the error.
            try {
                IOUtils.write(String.format("%08d", 14),
                 			socket.getOutputStream()); 
                IOUtils.write("999999", socket.getOutputStream());
            } catch (Exception ie) {
                log.error(ie);
                ie.printStackTrace();
            }

        } finally {
            log.debug("关闭客户端连接");
            IOUtils.closeQuietly(socket);
        }

    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before the comparison. The directory
     * itself is excluded: with dir "/data/in", "/data/in/a.txt" passes, while "/data/in/../a.txt"
     * becomes "/data/a.txt" and fails.
     */
    private static boolean isWithinDirectory(String dir, String path) throws IOException {
        File base = new File(dir).getCanonicalFile();
        File target = new File(path).getCanonicalFile();
        return !target.equals(base) && target.toPath().startsWith(base.toPath());
    }

}
