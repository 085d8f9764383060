/*
 * Holds one block of a file upload as plain fields with getters and setters: service and operation
 * selectors, server and client file names, an institution code, the total block count, the nominal
 * block size, this block's 1-based number, the whole file length, and the block's bytes with their
 * real length. The byte-array getter and setter pass the array reference itself, not a copy.
 */
package cn.com.quavovik.psbc.service.cointran;

//文件传输链接服务，文件传输中的一个文件块，对应tuxedo中定义的类
public class FileTrans {
	/*文件传输服务接口区*/
	private int tUXCHOICE;  // 		服务选择：2=外联上传文件
	private int tUXOPT;  //文件操作码：2=文件传输（用双方约定的文件名即可）
	private String tUXSERFILE;  //	服务器接收文件名
	private String tUXCLTFILE;	//		客户端发送文件名
	private String tUXINST;		//  机构号
	// 文件块接口
	private int tUXBLKNUM;	//文件块数
	/**
	 * Nominal block size; TuxedoFileConnect sets it to 8192 even for a shorter last block, whose
	 * real byte count goes in tUXDATALEN.
	 */
	private int tUXBLKSIZE;	//文件块长度
	private int tUXBLKID;	//文件块号
	/**
	 * An int, so a file length above Integer.MAX_VALUE does not fit.
	 */
	private int tUXFILELEN; //文件长度
	private byte tUXFILEDATA[];	//文件内容
	private int tUXDATALEN;	//	文件内容长度
	
	
	public int gettUXCHOICE() {
		return tUXCHOICE;
	}
	public void settUXCHOICE(int tUXCHOICE) {
		this.tUXCHOICE = tUXCHOICE;
	}
	public int gettUXOPT() {
		return tUXOPT;
	}
	public void settUXOPT(int tUXOPT) {
		this.tUXOPT = tUXOPT;
	}
	public String gettUXSERFILE() {
		return tUXSERFILE;
	}
	public void settUXSERFILE(String tUXSERFILE) {
		this.tUXSERFILE = tUXSERFILE;
	}
	public String gettUXCLTFILE() {
		return tUXCLTFILE;
	}
	public void settUXCLTFILE(String tUXCLTFILE) {
		this.tUXCLTFILE = tUXCLTFILE;
	}
	public String gettUXINST() {
		return tUXINST;
	}
	public void settUXINST(String tUXINST) {
		this.tUXINST = tUXINST;
	}
	public int gettUXBLKNUM() {
		return tUXBLKNUM;
	}
	public void settUXBLKNUM(int tUXBLKNUM) {
		this.tUXBLKNUM = tUXBLKNUM;
	}
	public int gettUXBLKSIZE() {
		return tUXBLKSIZE;
	}
	public void settUXBLKSIZE(int tUXBLKSIZE) {
		this.tUXBLKSIZE = tUXBLKSIZE;
	}
	public int gettUXBLKID() {
		return tUXBLKID;
	}
	public void settUXBLKID(int tUXBLKID) {
		this.tUXBLKID = tUXBLKID;
	}
	public int gettUXFILELEN() {
		return tUXFILELEN;
	}
	public void settUXFILELEN(int tUXFILELEN) {
		this.tUXFILELEN = tUXFILELEN;
	}
	public byte[] gettUXFILEDATA() {
		return tUXFILEDATA;
	}
	public void settUXFILEDATA(byte[] tUXFILEDATA) {
		this.tUXFILEDATA = tUXFILEDATA;
	}
	public int gettUXDATALEN() {
		return tUXDATALEN;
	}
	public void settUXDATALEN(int tUXDATALEN) {
		this.tUXDATALEN = tUXDATALEN;
	}	
}
