package datech.com.cn;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

import standin.StandIn;

/**
 * Stand-in for the key management platform's (csp) MAC client. {@code PSBC_GenMac} computes
 * HmacSHA256 over the data with the key of the subject (the subject's bytes read as text, a system
 * code) and answers the first 8 bytes of it as 16 upper-case hex characters (their bytes);
 * {@code PSBC_VerifyMac} computes the same and compares it with the given MAC (hex case ignored).
 * A subject without a key, null data or a call outside {@code PSBC_Connect}/{@code PSBC_Disconnect}
 * fails: the MAC is null, the verification false. Every MAC call is recorded in the stand-in
 * record {@code csp}; the algorithm type is only recorded.
 * <p>
 * Settings: {@code csp.key.<subject>}, the subject's key (its UTF-8 bytes are the HMAC key).
 */
public class psbc_csp_api {
	private boolean connected;

	public int PSBC_Connect(String config) {
		connected = true;
		return 0;
	}

	public int PSBC_Disconnect(String config) {
		connected = false;
		return 0;
	}

	public byte[] PSBC_GenMac(psbc_csp_handle handle, int algoType, byte[] subjectID, byte[] userData) {
		String mac = mac(subjectID, userData);
		StandIn.record("csp", "GenMac algo " + algoType + " subject " + subject(subjectID) + ": " + mac);
		return mac == null ? null : mac.getBytes(StandardCharsets.US_ASCII);
	}

	public boolean PSBC_VerifyMac(psbc_csp_handle handle, int algoType, byte[] subjectID, byte[] userData,
			byte[] macData) {
		String mac = mac(subjectID, userData);
		String given = macData == null ? null : new String(macData, StandardCharsets.US_ASCII);
		boolean verified = mac != null && mac.equalsIgnoreCase(given);
		StandIn.record("csp", "VerifyMac algo " + algoType + " subject " + subject(subjectID) + ": " + given
				+ (verified ? " verified" : " not verified"));
		return verified;
	}

	/** The MAC as hex text, or null when it cannot be made. */
	private String mac(byte[] subjectID, byte[] userData) {
		String key = subjectID == null ? null : StandIn.get("csp.key." + subject(subjectID));
		if (!connected || key == null || key.length() == 0 || userData == null)
			return null;
		try {
			Mac hmac = Mac.getInstance("HmacSHA256");
			hmac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			byte[] full = hmac.doFinal(userData);
			byte[] first = new byte[8];
			System.arraycopy(full, 0, first, 0, first.length);
			return Hex.encodeHexString(first).toUpperCase();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("csp stand-in: " + e.getMessage(), e);
		}
	}

	private static String subject(byte[] subjectID) {
		return subjectID == null ? null : new String(subjectID, StandardCharsets.UTF_8).trim();
	}
}
