/*
 * Splits a file into 8192-byte blocks and sends them in order through
 * CoinSendServiceHandler.dealSendFileBlock, each wrapped in a FileTrans. The constructor fixes the
 * file length and block count once. UploadFile then reads the file sequentially, numbering blocks
 * from 1, and succeeds only when the block whose number equals that count is acknowledged. A
 * failed send rewinds the stream so the same block is re-read, and three consecutive failures
 * abort the upload with false.
 */
package cn.com.quavovik.psbc.service.cointran;

import cn.com.quavovik.psbc.service.coin.TransCoin;
import cn.com.quavovik.psbc.service.coin.handle.CoinSendServiceHandler;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;

//tuxedo传输文件类
public class TuxedoFileConnect {
	private static Log log = LogFactory.getLog(TuxedoFileConnect.class);
	private long fileSize;	//传输文件长度
	public static final long eachFileSize = 8192;	//	每个文件块大小
	private int fileNum;	//传输文件所需要的文件块数量
	private File file;

	public TuxedoFileConnect(File file) {
		this.file = file;
		this.fileSize = file.length();
		this.fileNum = 0;
		// Ceiling division: a 20000-byte file gives 2 full blocks plus 3616 bytes, so 3 blocks; an
		// empty file gives 0, and UploadFile then returns false because no block is read.
		if (fileSize % eachFileSize == 0) {
			this.fileNum = (int) (fileSize / eachFileSize);
		} else {
			this.fileNum = (int) (fileSize / eachFileSize) + 1;
		}
	}

	/**
	 * 
	 * @return 当前上传状态，false文件传输失败 true文件传输成功
	 */
	public boolean UploadFile() {
		boolean upload = false;// 初始化
		byte[] buffer = new byte[(int) eachFileSize]; // 存放文件块的buffer
		int len = 0;
		FileInputStream fis = null;
		
		int i = 1;		//第i个文件块 从1开始
		int fisnowlen = 0;;    //fis读取文件当前总长度
		int tryflag = 0;	//	尝试发送文件块的次数 最大设置为3 依然失败则中止发送
		
		
		try {
			fis = new FileInputStream(file);
			

			// 读取文件块并传送
			while ((len = fis.read(buffer)) != -1) {
				
				//fis每次读后 总长度增加
				fisnowlen+=len;
				
				FileTrans ft = new FileTrans();
				ft.settUXCHOICE(2);
				ft.settUXOPT(2);
				ft.settUXSERFILE(file.getName());
				ft.settUXCLTFILE(file.getName());
				ft.settUXINST("coinstar");
				ft.settUXBLKNUM(fileNum);
				ft.settUXBLKSIZE((int) eachFileSize);
				ft.settUXBLKID(i);
				ft.settUXFILELEN((int)fileSize);
				// Copies only the bytes just read, so a short last block gets a shorter array and
				// the reused buffer can be overwritten safely by the next read.
				ft.settUXFILEDATA(Arrays.copyOf(buffer, len));
				ft.settUXDATALEN(len);
				

				boolean send = false;
				
				send = CoinSendServiceHandler.dealSendFileBlock(ft);

				if (send) {

					log.info("send i sucess:" + i);
					// Reset after each success, so the limit of three counts consecutive failures
					// of one block.
					tryflag = 0;
					log.info("fileNum="+fileNum);
					if (i == fileNum) {
						upload = true;
						break;
					}else
						i++;
				} else {
					// 发送失败 返回上一次读取文件保存的位置
					log.info("send i false:" + i);
					// Moves the stream back to where this block started, so the next read returns
					// the same bytes while i stays unchanged.
					fisnowlen -= len;
					fis.getChannel().position(fisnowlen);

					tryflag++;
					if (tryflag == 3)
						break;

				}
			}

		} catch (Exception e) {
			log.error("file transport error");
			log.error("file transerror:", e);
		} finally {
			IOUtils.closeQuietly(fis);
		}
		return upload;
	}

	public boolean SendFileBlock(TransCoin tf) {
		boolean send = false;
		
		
		return send;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public int getFileNum() {
		return fileNum;
	}

	public void setFileNum(int fileNum) {
		this.fileNum = fileNum;
	}
}
