package com.baidu.appx.crypto;

import java.security.MessageDigest;

/**
 * Turns bytes into the lower-case hex text of their MD5 digest, 32 characters.
 */
public class Md5 {

	public static String hexDigest(byte[] data) {
		if (data == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Masking makes negative bytes print as two digits: -1 becomes "ff".
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (Exception e) {
			// null when MD5 is not available, the same result as for null input.
			return null;
		}
	}
}
