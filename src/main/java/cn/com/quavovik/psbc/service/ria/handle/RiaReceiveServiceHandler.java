/*
 * Serves one accepted socket connection on its own thread. It checks the peer address against
 * ServiceTrustManager.RiaConfig, reads an 8-byte decimal length header and a JSON body, and stores
 * the body's FileData text under its FileName. Names whose type occurs in the RiaProcessType
 * setting go to RiaReceiveDir, and all others go to RiaReceiveUnProcessDir. Each stored file is
 * passed to FileImp.fsUpload, and the peer gets a fixed-length reply code. The finally block
 * closes the socket on every path, including an untrusted peer.
 */
package cn.com.quavovik.psbc.service.ria.handle;

import cn.com.quavovik.psbc.client.imp.FileImp;
import cn.com.quavovik.psbc.service.ServiceTrustManager;

import com.quavovik.eibs.interfaceWork.json.JsonConvertor;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import weblogic.wsee.util.StringUtil;

public class RiaReceiveServiceHandler extends Thread {
    /**
     * Logger for this class
     */
    static final Log     log = LogFactory.getLog(RiaReceiveServiceHandler.class);
    private Socket       socket;
    private String       receiveDir = "";
    private String       unprocessDir = "";
    private String		 fileNameFilter = "";

    public RiaReceiveServiceHandler(Socket socket,Map<String,String> paraMap) throws IOException{
        this.socket = socket;

        // Only receiveDir gets a default of ""; fileNameFilter and unprocessDir keep whatever the
        // map returns.
        receiveDir = paraMap.get("RiaReceiveDir");
        if(receiveDir == null){
        	receiveDir = "";
        }
        fileNameFilter = paraMap.get("RiaProcessType");
        unprocessDir = paraMap.get("RiaReceiveUnProcessDir");
    }

    @Override
    public void run(){
        try{
            String address = this.socket.getInetAddress().getHostAddress();
            log.info("Incomming connection from " + address);
            // An untrusted peer gets no reply at all; the socket is simply closed in finally.
            if(!ServiceTrustManager.RiaConfig.trust(address)){
                return;
            }
            log.info("trust address, begin message process");
            byte[] buffer = new byte[8];
            IOUtils.readFully(this.socket.getInputStream(), buffer);
    		log.info("请求报文长度:"+(new String(buffer)));
    		// the 8-byte length header counts itself
    		int messageLength = Integer.parseInt(new String(buffer)) - 8;
    		log.debug("buffer 长度："+messageLength);
    		// For example, the header "00000108" gives a 100-byte body. readFully blocks until
    		// that many bytes arrive and throws if the stream ends first. A non-numeric header
    		// leads to the 999999 reply.
    		buffer = new byte[messageLength];
            IOUtils.readFully(this.socket.getInputStream(), buffer);
			// This text is decoded with the platform default charset and is used only for the log
			// line.
			String requestData = new String(buffer);
    		log.info("报文内容:"+requestData);
    		Map<String,Object> requestMap = JsonConvertor.byteToMap(buffer, Map.class);
    		
    		String fileName = (String) requestMap.get("FileName");
    		String fileData = (String) requestMap.get("FileData");   		
    		
    		// For example, "OrderStatus_X_..." gives "OrderStatus", and
    		// "Ack_CancellationRequests_X_..." gives "Ack_CancellationRequests".
    		String fileNameType = this.getFileNameType(fileName);
    		String storeFileName = "";
    		// This is a substring test on the whole setting string, so one setting can list
    		// several types. An empty type also matches, because any string contains "".
    		if(this.fileNameFilter.contains(fileNameType)){
    			if (this.receiveDir.endsWith("/") || this.receiveDir.endsWith("\\")) {
    				storeFileName = this.receiveDir + fileName;
    			}else{
    				storeFileName = this.receiveDir + "/" + fileName;
    			}    			
    			// fileInside rejects names that resolve outside the directory, such as "../x". A
    			// false append flag replaces any existing file, and the text is written in the
    			// platform default charset.
    			FileUtils.writeStringToFile(this.fileInside(this.receiveDir, storeFileName), fileData, false);
    			
    			//upload to FileServer
    			new FileImp();
    			boolean flg = FileImp.fsUpload(storeFileName);
    			if (flg) {
    				log.info("uploadToFileServerSuccess.");
    			} else{
    				log.info("uploadToFileServerFailure.");				
    			}    			
    		}else{
    			if (this.unprocessDir.endsWith("/") || this.unprocessDir.endsWith("\\")) {
    				storeFileName = this.unprocessDir + fileName;
    			}else{
    				storeFileName = this.unprocessDir + "/" + fileName;
    			}    			
    			FileUtils.writeStringToFile(this.fileInside(this.unprocessDir, storeFileName), fileData, false);
    			
    			//upload to FileServer
    			new FileImp();
    			boolean flg = FileImp.fsUpload(storeFileName);
    			if (flg) {
    				log.info("uploadToFileServerSuccess.");
    			} else{
    				log.info("uploadToFileServerFailure.");				
    			}     			
    		}    		
            // The reply is the 8-digit length "00000014" (8 header bytes plus 6 code bytes)
            // followed by a six-digit code.
            String substr = String.format("%08d", 14);
            IOUtils.write(substr, this.socket.getOutputStream());
            IOUtils.write("000000", this.socket.getOutputStream());
        }catch(Exception e){
        	log.error(e);
			e.printStackTrace();
			try {
	            // The same frame is sent with "999999". If sending it fails too, the error is only
	            // logged.
	            String substr = String.format("%08d", 14);
	            IOUtils.write(substr, this.socket.getOutputStream());
	            IOUtils.write("999999", this.socket.getOutputStream());
			} catch(Exception ie) {
				log.error(ie);
				ie.printStackTrace();
			}
        } finally {
        	log.debug("关闭客户端连接");
            IOUtils.closeQuietly(this.socket);
        }
    }

    /**
     * Canonical paths resolve "." and ".." segments before the comparison. The trailing separator
     * stops "/data/in2/x" from passing as inside "/data/in".
     */
    private File fileInside(String dir, String storeFileName) throws IOException {
    	File baseDir = new File(dir.endsWith("/") || dir.endsWith("\\") ? dir : dir + "/").getCanonicalFile();
    	File target = new File(storeFileName).getCanonicalFile();
    	String basePath = baseDir.getPath();
    	if (!basePath.endsWith(File.separator)) {
    		basePath = basePath + File.separator;
    	}
    	if (!target.getPath().startsWith(basePath)) {
    		throw new IOException("File name outside of directory: " + storeFileName);
    	}
    	return target;
    }

    /**
     * 文件名包含文件类型
     * @param fileName
     * @return
     */
    public String getFileNameType(String fileName){
    	// A null or empty name yields "". A name that is exactly "Ack", with no underscore, has no
    	// second part and throws, which run turns into a 999999 reply.
    	String fileNameType = "";
    	if(!StringUtil.isEmpty(fileName)){
    		String[] names = fileName.split("\\_");
    		if(!"Ack".equals(names[0])){
    			fileNameType = names[0];
    		}else{
    			fileNameType = names[0]+"_"+names[1];
    		}
    	}
    	return fileNameType;
    }
    
}
