package com.baidu.appx.protocol;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import com.baidu.appx.crypto.Cipher;
import com.baidu.appx.util.AppLog;

/**
 * Encodes request bodies; each encoder is the inverse of PayloadCodec's decoder of the same type.
 */
public class PayloadEncoding {

	public interface Encoder {
		public int getFlags();

		public byte[] encode(byte[] src);
	}

	private static byte[] gzip(byte[] src) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(src.length);
			GZIPOutputStream gout = new GZIPOutputStream(baos);
			gout.write(src);
			gout.close();
			return baos.toByteArray();
		} catch (Exception e) {
			AppLog.logException(e);
			return null;
		}
	}

	private static byte[] encryptSession(byte[] src) {
		try {
			return new Cipher(SessionState.getDefaultKey()).encrypt(src);
		} catch (Exception e) {
			AppLog.logException(e);
			return null;
		}
	}

	/** Codec type 3: gzip, then the session cipher. */
	public static Encoder getDefault() {
		return new Encoder() {
			@Override
			public int getFlags() {
				return 3;
			}

			@Override
			public byte[] encode(byte[] src) {
				byte[] zipped = src == null ? null : gzip(src);
				return zipped == null ? null : encryptSession(zipped);
			}
		};
	}
}
