/*
 * Prints the local IP, a split date and time, and an elapsed time for manual checks, without
 * touching MQ.
 */
package cn.com.quavovik.psbc.service.mq;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class testSetMQMessage {
    
 
    
    
    public void invokeSendMessage(Map<String, Object> tmpmap, Date begdat, Date enddat, String error,
                                          String src, String tgt,String chncod) {
        InetAddress addr = null;
        String ip = "";
        try {
            addr = InetAddress.getLocalHost();
            ip = addr.getHostAddress().toString();//获得本机IP
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } 
        System.out.println(ip);
       String tmp=null;
        java.util.Date dat = new java.util.Date();
        // Compact pattern: the first 8 characters are yyyyMMdd and the remaining 6 are HHmmss.
        tmp=new SimpleDateFormat("yyyyMMddHHmmss").format(dat);
        String trndat = tmp.substring(0, 8);
        String trntim = tmp.substring(8);
        long quot = (enddat.getTime() - begdat.getTime());
          
        System.out.println("trndat:"+trndat+",trntim:"+trntim+",quot:"+quot);
        
    }
    
    
    public static void main(java.lang.String[] args) {
  
        
        // enddat is created before begdat, so quot below is zero or slightly negative.
        java.util.Date enddat = new java.util.Date();
        java.util.Date begdat = new java.util.Date();
  
        InetAddress addr = null;
        String ip = "";
        try {
            addr = InetAddress.getLocalHost();
            ip = addr.getHostAddress().toString();//获得本机IP
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } 
        System.out.println(ip);
       String tmp=null;
        java.util.Date dat = new java.util.Date();
        String dateString = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss").format(dat);
        // Mirrors the monitor sender's formatting: the dashed pattern puts the date in the first
        // 10 characters and HH:mm:ss after them.
        tmp=String.format(dateString,"yyyy-MM-ddHH:mm:ss");
        String trndat = tmp.substring(0, 10);
        String trntim = tmp.substring(10);
        long quot = (enddat.getTime() - begdat.getTime());
          
        System.out.println("trndat:"+trndat+",trntim:"+trntim+",quot:"+quot);
        
    }



   
}
