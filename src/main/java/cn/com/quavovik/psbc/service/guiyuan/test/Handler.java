/*
 * Runs a console handler for one socket connection. It reads a 6-digit length header and the XML
 * body, prints the message's PCODE, sets SEQNO to "000000" and prints the changed document.
 * Nothing is written back to the client, and the socket is closed at the end.
 */
package cn.com.quavovik.psbc.service.guiyuan.test;

import cn.com.quavovik.psbc.service.branch.XmlReadAndWrite;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

import org.apache.commons.io.IOUtils;

class Handler implements Runnable {
    private Socket socket;

    public Handler(Socket socket) {
        this.socket = socket;
    }

    /**
     * The PrintWriter is created with auto-flush on, so each println is sent right away.
     */
    protected PrintWriter getWriter(Socket socket) throws IOException {
        OutputStream socketOut = socket.getOutputStream();
        return new PrintWriter(socketOut, true);
    }

    /**
     * Decodes the socket input with the platform default charset.
     */
    protected BufferedReader getReader(Socket socket) throws IOException {
        InputStream socketIn = socket.getInputStream();
        return new BufferedReader(new InputStreamReader(socketIn));
    }

    /**
     * Returns the message with an "echo:" prefix, for example "hi" gives "echo:hi".
     */
    public String echo(String msg) {
        return "echo:" + msg;
    }

    public void run() {
        try {
        	System.out.println("New connection accepted "
        			+ socket.getInetAddress() + ":" + socket.getPort());
        	byte[] buffer = new byte[6];
			IOUtils.readFully(socket.getInputStream(), buffer);
			// The header value counts its own 6 bytes, so the body that follows is msgLength - 6
			// bytes long.
			int msgLength = Integer.parseInt(new String(buffer));
			System.out.println("a="+msgLength);
			buffer = new byte[msgLength-6];			
			IOUtils.readFully(socket.getInputStream(), buffer);
			System.out.println(123);
			XmlReadAndWrite xrw = new XmlReadAndWrite(new String(buffer));
			System.out.println(1233);
			System.out.println("PCODE="+xrw.getXmlNoticeByNode("PCODE"));
			// Only the in-memory document changes; the result is printed, not sent.
			xrw.setXmlNoticeByNode("SEQNO", "000000");
			System.out.println("&&&&&&&&&&&");
			System.out.println(xrw.getDoc().asXML());
           
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            IOUtils.closeQuietly(socket);
        }
    }
}
