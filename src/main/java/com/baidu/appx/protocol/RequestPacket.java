package com.baidu.appx.protocol;

import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;

import com.baidu.appx.crypto.Md5;
import com.baidu.appx.crypto.ByteUtil;
import com.baidu.appx.util.AppLog;

/**
 * Request body: a 74-byte header followed by the encoder's output.
 */
public class RequestPacket {
	private int actionId = 0;
	private PayloadEncoding.Encoder encoder = null;
	private JSONObject params = null;
	
	public RequestPacket(int actionId, PayloadEncoding.Encoder encoder, JSONObject params) {
		this.actionId = actionId;
		this.encoder = encoder;
		this.params = params;
	}

	/**
	 * Returns four UTF-8 bytes of the hex MD5 digest starting at offset, or null if the digest is
	 * too short for offset + 4.
	 */
	private byte[] sliceDigest(int offset, byte[] content) {
		String digest = Md5.hexDigest(content);
		
		if (null != digest) {
			try {
				int digestLength = digest.length();
				int end = offset + 4;
				if (digestLength >= end) {
					String sign = digest.substring(offset, end);
					return sign.getBytes("utf-8");
				}
			} catch (Exception ex) {
				AppLog.logException(ex);
			}
		}
		return null;
	}
	
	private byte[] buildHeader() {
		// Layout: 0-31 session key, 32-33 version, 34 flags, 35-36 action id, 37 signature offset,
		// 38-41 signature, 42-73 session id.
		byte[] header = new byte[74];
		Arrays.fill(header, (byte) 0);
		byte[] sessionKey = SessionState.getSessionKey();
		int sessionKeyLength = 32;
		if (sessionKey != null) {
			// Copies exactly 32 bytes, so a non-null key must be at least 32 bytes long. With no
			// key, bytes 0-31 stay zero.
			System.arraycopy(sessionKey, 0, header, 0, sessionKeyLength); // 0-31
		}
		
		/* 32-33 bytes holds protocol version */
		System.arraycopy(ByteUtil.toBytes(SessionState.protocolVersion), 0, header, 32, 2);
		// 34 byte for flags
		header[34] = (byte) encoder.getFlags();
		/* 35-36 bytes hold the action id */
		System.arraycopy(ByteUtil.toBytes(this.actionId), 0, header, 35, 2);
		// 37-41 byte for random offset and signature, filled in encode()
		// 42-73 bytes hold the session id
		byte[] sessionId = null;
		try {
			sessionId =  SessionState.getSessionId().getBytes("utf-8");
		} catch (Exception e) {
			AppLog.logException(e);
		}
		int sessionIdLength = 32;
		// The session id is cut to 32 bytes, and a shorter id leaves the remaining bytes zero.
		System.arraycopy(sessionId, 0, header, 42,
				sessionId.length <= sessionIdLength ? sessionId.length : sessionIdLength);

		return header;
	}

	private byte[] encodeParams() {
		if (params == null)
			return null;
		try {
			return params.toString().getBytes("utf-8");
		} catch (Exception e) {
			AppLog.logException(e);
			return null;
		}
	}

	/* random offset 0-28 into the digest of the content */
	private int randomOffset() {
		// The range 0..28 keeps offset + 4 within the 32-character hex digest.
		Random random = new Random();
		return random.nextInt(29);
	}

	public byte[] encode() {
		byte[] header = this.buildHeader();
		byte[] content = this.encodeParams();
		byte[] encoded = this.encoder.encode(content);
		int encodedLen= 0;
		
		if (encoded != null) {
			encodedLen = encoded.length;
			
			int offset = randomOffset();
			// The signature is taken over the plain JSON bytes, before the encoder runs.
			byte[] signature = this.sliceDigest(offset, content);
			// random sign
			header[37] = (byte) offset;
			// append signature
			System.arraycopy(signature, 0, header, 38, 4);
		}
		
		// With no encoded content the body is only the header, and bytes 37-41 stay zero.
		byte[] postBody = new byte[header.length+encodedLen];

		System.arraycopy(header, 0, postBody, 0, header.length);
		if (encoded != null) {
			System.arraycopy(encoded, 0, postBody, header.length, encodedLen);
		}
		return postBody;
	}
}
