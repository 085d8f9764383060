package com.quavovik.transfer;

import com.quavovik.config.ConfigManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;

/**
 * Channel transfer client over HTTP: put sends a local file into a remote folder (201 when
 * stored), get fetches a remote file into a local folder (200 when found).
 */
public class TransferManager {

	private static final Log log = LogFactory.getLog(TransferManager.class);

	private ConfigManager cfg;

	public void setCfg(ConfigManager cfg) {
		this.cfg = cfg;
	}

	private HttpURLConnection open(String remoteDir, String name) throws IOException, URISyntaxException {
		String path = remoteDir.endsWith("/") ? remoteDir + name : remoteDir + "/" + name;
		URI uri = new URI("http", cfg.getServer(), path, null, null);
		return (HttpURLConnection) uri.toURL().openConnection();
	}

	/** HTTP PUT of the local file as remoteDir/<its name>. */
	public Response put(String localFullPath, String remoteDir) throws IOException, URISyntaxException {
		File file = new File(localFullPath);
		HttpURLConnection conn = open(remoteDir, file.getName());
		try {
			conn.setRequestMethod("PUT");
			conn.setDoOutput(true);
			conn.setFixedLengthStreamingMode(file.length());
			InputStream is = new FileInputStream(file);
			try {
				OutputStream os = conn.getOutputStream();
				IOUtils.copy(is, os);
				os.close();
			} finally {
				is.close();
			}
			String code = String.valueOf(conn.getResponseCode());
			log.info("put " + localFullPath + " to " + remoteDir + ": " + code);
			return new Response(code);
		} finally {
			conn.disconnect();
		}
	}

	/** HTTP GET of remoteDir/name into localDir/name; the local file is written only on 200. */
	public Response get(String remoteDir, String name, String localDir) throws IOException, URISyntaxException {
		HttpURLConnection conn = open(remoteDir, name);
		try {
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				try {
					OutputStream os = new FileOutputStream(new File(localDir, name));
					try {
						IOUtils.copy(is, os);
					} finally {
						os.close();
					}
				} finally {
					is.close();
				}
			}
			log.info("get " + remoteDir + name + " to " + localDir + ": " + code);
			return new Response(String.valueOf(code));
		} finally {
			conn.disconnect();
		}
	}
}
