/*
 * Adds a SWIFT block 3 holding field 108 set to the send number, written just before the "{4:"
 * block, for example "{1:A}{2:B}{4:C" with "N1" becomes "{1:A}{2:B}{3:{108:N1}}{4:C". One overload
 * reads the message from a file path, the other takes the message text. Both write the result to
 * the stream's output, close it and report success as a boolean.
 */
package cn.com.quavovik.eibs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.sss.common.model.IStream;
import org.sss.util.ContainerUtils;

public class SwiftUtils {

	static final Log log = LogFactory.getLog(SwiftUtils.class);
	/**
	 *  insert the send number as block {3:{108:...}} before block 4 of the swift message.
	 * @param swift
	 * @param output
	 * @param posSnd 
	 * 
	 * @eservice $SwiftUtils insertSendNumber swift output posSnd
	 */
	public static boolean insertSendNumber(String swift,IStream output,String posSnd){
		FileInputStream fin=null;
		OutputStream os=null;
		try {
			// Here swift is a file path. toString decodes its contents with the platform default
			// charset.
			fin = new FileInputStream(swift);
			os=output.getOutputStream();
			String swifts = IOUtils.toString(fin);
			IOUtils.closeQuietly(fin);
			// If "{4:" is missing, indexOf gives -1, substring throws before anything is written,
			// and the method returns false.
			int pos108 = swifts.indexOf("{4:");
			IOUtils.write(swifts.substring(0,pos108), os);
			IOUtils.write(String.format("{3:{108:%s}}",posSnd), os);
			IOUtils.write(swifts.substring(pos108), os);
		} catch (Exception e) {
			log.info("insertSendNumber error.",e);
			return false;
		}finally{
			// Closing fin again covers failures that occur before the early close.
			IOUtils.closeQuietly(fin);
			IOUtils.closeQuietly(os);
		}
		return true;
	}
	/**
	 * This overload is chosen when the argument's static type is Object. It must hold the message
	 * text as a String, otherwise the cast fails and false is returned.
	 */
	public static boolean insertSendNumber(Object swift,IStream output,String posSnd){
		OutputStream os=null;
		try {
			os=output.getOutputStream();
			String swifts=(String) swift;
			int pos108 = swifts.indexOf("{4:");
			IOUtils.write(swifts.substring(0,pos108), os);
			IOUtils.write(String.format("{3:{108:%s}}",posSnd), os);
			IOUtils.write(swifts.substring(pos108), os);
		} catch (Exception e) {
			log.info("insertSendNumber error.",e);
			return false;
		}finally{
			IOUtils.closeQuietly(os);
		}
		return true;
	}
	/**
	 * Runs the file-path overload once and saves the produced stream to a file.
	 */
	public static void main(String[] argv) throws IOException{
		IStream is=new org.sss.common.impl.StreamImpl();
		insertSendNumber("H:/Temp/send.sf2",is,"GJZFQZ00000001");
		ContainerUtils.streamSave(is, "H:/Temp/format.sf2");
	}
}
