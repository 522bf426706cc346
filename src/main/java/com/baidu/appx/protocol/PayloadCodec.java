package com.baidu.appx.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import com.baidu.appx.crypto.Cipher;
import com.baidu.appx.util.AppLog;

/**
 * Response payload decoders, indexed by the response flag byte: 0 plain, 1 gzip, 2 decrypt, 3
 * decrypt then gunzip.
 */
public class PayloadCodec {

	public interface Decoder {
		public byte[] decode(byte[] src, int offset, int len);
	}

	/**
	 * The array order must match the flag values that isValidCodec accepts.
	 */
	private static Decoder[] codecDecoders = { plainDecoder(), gzipDecoder(),
			sessionDecoder(), sessionGzipDecoder() };

	public static boolean isValidCodec(int codecType) {
		return codecType <= 3 && codecType >= 0;
	}

	/**
	 * Returns null on any read failure, including input that is not gzip data.
	 */
	private static byte[] gunzip(byte[] src, int offset, int length) {
		GZIPInputStream gin = null;
		byte[] result = null;
		
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(length);
            gin = new GZIPInputStream(new ByteArrayInputStream(src, offset,
                    length));
            byte[] buf = new byte[1024];
            for (int n = 0; (n = gin.read(buf)) != -1; baos.write(buf, 0, n))
                ;
            result = baos.toByteArray();
            baos.close();
        } catch (Exception e) {
           	result = null;
	    } finally {
           	try {
               	if (gin != null) {
               		gin.close();
               	}
           	}
           	catch (IOException e) {}
        }
        return result;
	}

	/**
	 * Decrypts with the default key, not the session key. Returns null if key creation or
	 * decryption throws.
	 */
	private static byte[] decryptSession(byte[] src, int offset, int length) {
		byte []ciphertext, plaintext;
		
		try {
			byte[] key = SessionState.getDefaultKey();
			
			if (key == null) {
				throw new IllegalArgumentException("Invalid Session");
			}
			ciphertext = new byte[length];
			// Only the payload bytes, without the header, are passed to decrypt.
			System.arraycopy(src, offset, ciphertext, 0, ciphertext.length);
			plaintext = (new Cipher(key)).decrypt(ciphertext);
			return plaintext;
		}
		catch (Exception ex) {
			AppLog.logException(ex);
			return null;
		}
	}

	/**
	 * Always returns a fresh copy of the given range.
	 */
	public static Decoder plainDecoder() {
		return new Decoder() {
			@Override
			public byte[] decode(byte[] src, int offset, int length) {
				byte[] result = new byte[length];
				System.arraycopy(src, offset, result, 0, length);
				return result;
			}
		};
	}

	public static Decoder gzipDecoder() {
		return new Decoder() {
			@Override
			public byte[] decode(byte[] src, int offset, int length) {
				return gunzip(src, offset, length);
			}
		};
	}

	public static Decoder sessionDecoder() {
		return new Decoder() {
			@Override
			public byte[] decode(byte[] src, int offset, int length) {
				return decryptSession(src, offset, length);
			}
		};
	}

	public static Decoder sessionGzipDecoder() {
		return new Decoder() {
			@Override
			public byte[] decode(byte[] src, int offset, int length) {
				byte[] ungzipInput;
				ungzipInput = decryptSession(src, offset, length);
				if (ungzipInput != null) {
					return gunzip(ungzipInput, 0, ungzipInput.length);
				}
				else {
					return null;
				}
			}
		};
	}

	/**
	 * Returns null for flags outside 0..3.
	 */
	public static Decoder getDecoder(int codecType) {
		if (!isValidCodec(codecType)) {
			return null;
		}
		return codecDecoders[codecType];
	}
}
