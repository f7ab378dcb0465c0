package com.pelvalix.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Password hashing for the local lock and the account calls. The same text always gives the same
 * 32 lowercase hex characters, so a hash stored earlier can be compared with a new one.
 */
public class MD5 {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public MD5() {
	}

	/**
	 * Returns the MD5 digest of the UTF-8 bytes as lowercase hex, or null for a null text (the
	 * callers treat a null password as "no password").
	 */
	public static String process(String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(UTF8));
			char[] out = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				out[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
				out[i * 2 + 1] = HEX[digest[i] & 0x0f];
			}
			return new String(out);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform is required to provide MD5.
			throw new IllegalStateException(e);
		}
	}
}
