package org.sss.common.impl;

import org.apache.commons.codec.digest.DigestUtils;

/** Stand-in of the host platform's password encoder: the SHA-256 hex of the password. */
public class PasswordFilter {
	public String encode(String password) {
		return DigestUtils.sha256Hex(password);
	}
}
