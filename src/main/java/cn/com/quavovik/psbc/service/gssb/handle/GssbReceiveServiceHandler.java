/*
 * Serves one connection. It reads an 8-digit total length (which counts those 8 bytes), then the
 * body. A body starting with "000001" lists report files to fetch through downloadFile; each file
 * is checked, split into pipe-separated rows and passed to the callback. A length-prefixed
 * response is written per file, and the socket is closed when done.
 */
package cn.com.quavovik.psbc.service.gssb.handle;

import cn.com.quavovik.psbc.util.ConstUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.sss.common.model.ICallback;

public class GssbReceiveServiceHandler extends GtfGSServiceHandler {
	static final Log log = LogFactory.getLog(GssbReceiveServiceHandler.class);
	private Socket socket;
	private ICallback callback;
	
	/**
	 * 接收处理线程构造函数
	 */
	public GssbReceiveServiceHandler(Socket socket, ICallback callback) throws IOException {
		this.socket = socket;
		this.callback = callback;
	}

	@Override
	public void run() {
		try {
			String address = socket.getInetAddress().getHostAddress();
			log.info("GssbReceiveServiceHandler Incomming Conection from"+address);

			byte[] buffer = new byte[8];
			IOUtils.readFully(socket.getInputStream(), buffer);
			log.info("请求报文长度："+new String(buffer));
			// Example: "00000050" means 42 body bytes follow.
			int msglen = Integer.parseInt(new String(buffer))-8;
			buffer = new byte[msglen];
			IOUtils.readFully(socket.getInputStream(), buffer);
			String comtyp = new String(buffer,0,6);
			if("000001".equals(comtyp)){
				deal000001(buffer);
			}else{
				// Any other transaction code gets a single 999999 response.
				sendResponse("999999没有该交易类型");
			}
		} catch (Exception e) {
			log.info("GssbReceiveServiceHandler error.", e);
		} finally {
			log.info("Shutdown connection.");
			IOUtils.closeQuietly(socket);
		}
	}

	public void sendResponse(String response) throws Exception {
		byte[] msgbuf = response.getBytes();
		// The prefix is a 6-digit length that includes itself, counted in bytes of the default
		// charset. Example: a 9-byte message gets "000015".
		IOUtils.write(String.format("%06d",6+msgbuf.length), socket.getOutputStream());
		IOUtils.write(msgbuf, socket.getOutputStream());
		log.info("Socket 发送消息成功");
	}


	private void deal000001(byte[] buffer) throws IOException {
		try {
			log.info("接收国际收支申报业务数据文件。");
			// Body layout: 6-byte code, 2-digit file count, then fixed 23-byte names. With a count
			// of 2, the names sit at bytes 8–30 and 31–53.
			int filnum = Integer.parseInt(new String(buffer,6,2));
			ArrayList<String> fillst = new ArrayList<String>();
			for(int i=0;i<filnum;i++){
				String filnam = null;
				filnam = new String(buffer,8+i*23,23);
				fillst.add(filnam);
			}
			log.info("接收文件总数："+filnum);
			log.info("接收文件名列表："+fillst);
			for(int j=0;j<fillst.size();j++){
				// A name that resolves outside the report folder, or one whose download fails, is
				// skipped with no response sent.
				if(!isInsideFolder(ConstUtil.REPORT_FILE_PATH, fillst.get(j))){
					log.error("文件名不在报告目录内："+fillst.get(j));
					continue;
				}
				if(!downloadFile(ConstUtil.REPORT_FILE_PATH, fillst.get(j), ConstUtil.BUSINESS_SYSTEM_CODE))
					continue;

			String str = FileUtils.readFileToString(new File(ConstUtil.REPORT_FILE_PATH, fillst.get(j)));
			StringReader sr = new StringReader(str);
			BufferedReader bread = new BufferedReader(sr);
			ArrayList<String> datlst = new ArrayList<String>();
			String heads = null;
			String[] temstr = null;
			List<List<String>> list = new ArrayList<List<String>>();
			while((heads = bread.readLine()) != null) { 
				// Splits on a literal "|"; String.split drops trailing empty fields, so a row may
				// have fewer columns than separators.
				temstr = heads.split("\\|");
				datlst.add(heads);
				List<String> temlst = new ArrayList<String>();
				for(int k=0;k<temstr.length;k++){
					temlst.add(temstr[k]);
				}
				list.add(temlst);
			}
			// 首行为文件头，记录后续数据条数
			int datnum = Integer.parseInt(datlst.get(0));
			// The first line must equal the number of following lines, e.g. "3" followed by three
			// data lines. A mismatch answers 999988 and returns, leaving the remaining files
			// unprocessed.
			if(datnum != datlst.size()-1){
				String response =null;
				response = "999988"+fillst.get(j)+"文件头数据条数与文件中数据条数不等";
				sendResponse(response);
				return ;
			}
			log.debug("接收成功，校验文件无误，将调用ICallback处理数据。");
			// Rows passed on include the header line as the first entry.
			if(this.getReportFileData(list,fillst.get(j))){
				log.debug("调用ICallback处理数据成功，返回成功标志。");
				sendResponse("000000"+fillst.get(j)+"处理数据文件成功");
			}else{
				log.debug("回调ICallback返回失败，返回失败标志。");
				sendResponse("999977"+fillst.get(j)+"处理数据文件失败");
			}

			}
		}catch(Exception e){
			// Errors here are only logged; no response reaches the client.
			log.error("Error:",e);
		}
	}

	/**
	 * Canonical paths resolve "." and ".." before comparing. The trailing separator keeps a
	 * sibling such as "/data/rep2" from matching base "/data/rep".
	 */
	private static boolean isInsideFolder(String folder, String name) throws IOException {
		String base = new File(folder, ".").getCanonicalPath();
		String target = new File(folder, name).getCanonicalPath();
		if(!base.endsWith(File.separator)){
			base += File.separator;
		}
		return target.startsWith(base);
	}

	private boolean getReportFileData(List<List<String>> list,String filnam) {
		// The callback receives {rows, file name}. A null or non-Boolean result throws on the cast
		// or unboxing, which deal000001 catches and logs.
		return (Boolean) callback.invoke(new Object[]{list,filnam});	
	}
}
