package com.baidu.appx.crypto;

/**
 * Little-endian conversions between int and bytes.
 */
public class ByteUtil {

	public static byte[] toBytes(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	/**
	 * Reads at most the first four bytes, least significant first. Shorter arrays leave the high
	 * bytes zero: {1, 2} gives 513.
	 */
	public static int toInt(byte[] bytes) {
		int value = 0;
		for (int i = Math.min(bytes.length, 4) - 1; i >= 0; i--) {
			value = (value << 8) | (bytes[i] & 0xFF);
		}
		return value;
	}
}
