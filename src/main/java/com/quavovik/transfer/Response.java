package com.quavovik.transfer;

/** The answer of the transfer server to one put or get: its HTTP status code as text. */
public class Response {

	private String responseCode;

	public Response(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseCode() {
		return responseCode;
	}
}
