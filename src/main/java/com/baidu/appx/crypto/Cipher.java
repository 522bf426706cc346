package com.baidu.appx.crypto;

import java.nio.charset.StandardCharsets;

import javax.crypto.spec.SecretKeySpec;

/**
 * The protocol's AES cipher, with its default key unless another key is given.
 */
public class Cipher {
	/**
	 * With this padding the output is the input length rounded up to the next multiple of 16,
	 * adding a whole block when the input is already a multiple: 20 bytes become 32, and 16 bytes
	 * become 32.
	 */
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
	private static final byte[] DEFAULT_KEY = "BdAppXDefaultKey".getBytes(StandardCharsets.US_ASCII);

	private final byte[] key;

	public Cipher() {
		this(DEFAULT_KEY);
	}

	/**
	 * A copy is kept, so later changes to the caller's array have no effect. A null key throws
	 * here.
	 */
	public Cipher(byte[] key) {
		this.key = key.clone();
	}

	public byte[] getKey() {
		return key.clone();
	}

	private byte[] run(int mode, byte[] data) throws Exception {
		// A new instance is created for each call, so nothing is shared between calls.
		javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(data);
	}

	public byte[] encrypt(byte[] plaintext) throws Exception {
		return run(javax.crypto.Cipher.ENCRYPT_MODE, plaintext);
	}

	public byte[] decrypt(byte[] ciphertext) throws Exception {
		return run(javax.crypto.Cipher.DECRYPT_MODE, ciphertext);
	}
}
