package com.baidu.appx.protocol;

import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;

import com.baidu.appx.crypto.ByteTextCodec;
import com.baidu.appx.crypto.ByteUtil;
import com.baidu.appx.util.AppLog;

public class RequestPacket {
	private int actionId = 0;
	private PayloadEncoding.Encoder paramInfo = null;
	private JSONObject params = null;
	
	public RequestPacket(int actionId, PayloadEncoding.Encoder paramInfo, JSONObject params) {
		this.actionId = actionId;
		this.paramInfo = paramInfo;
		this.params = params;
	}

	private byte[] sliceSessionId(int offset, byte[] skt) {
		String skt_buf = ByteTextCodec.encodeToString(skt);
		
		if (null != skt_buf) {
			try {
				int skt_len = skt_buf.length();
				int end = offset + 4;
				if (skt_len >= end) {
					String sign = skt_buf.substring(offset, end);
					return sign.getBytes("utf-8");
				}
			} catch (Exception ex) {
				AppLog.logException(ex);
			}
		}
		return null;
	}
	
	private byte[] buildHeader() {
		byte[] header = new byte[74];
		Arrays.fill(header, (byte) 0);
		byte[] skt = SessionState.getSessionKey();
		int skt_len = 32;
		if (skt != null) {
			System.arraycopy(skt, 0, header, 0, skt_len); // 0-31
		}
		
		/* 32-33 bytes holds protocol version */
		System.arraycopy(ByteUtil.toBytes(SessionState.protocolVersion), 0, header, 32, 2);
		// 34 byte for flags
		header[34] = (byte) paramInfo.getFlags();
		/* 35-36 bytes hold the actualy_id */
		System.arraycopy(ByteUtil.toBytes(this.actionId), 0, header, 35, 2);
		// 37-41 byte for random offset and signature, filled in encode()
		// 42-73 bytes hold the session id
		byte[] session_id = null;
		try {
			session_id =  SessionState.getSessionId().getBytes("utf-8");
		} catch (Exception e) {
			AppLog.logException(e);
		}
		int session_id_len = 32;
		System.arraycopy(session_id, 0, header, 42,
				session_id.length <= session_id_len ? session_id.length : session_id_len);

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
		Random random = new Random();
		return random.nextInt(29);
	}

	public byte[] encode() {
		byte[] header = this.buildHeader();
		byte[] content = this.encodeParams();
		byte[] encoded = this.paramInfo.encode(content);
		int encodedLen= 0;
		
		if (encoded != null) {
			encodedLen = encoded.length;
			
			int offset = randomOffset();
			byte[] ss = this.sliceSessionId(offset, content);
			// random sign
			header[37] = (byte) offset;
			// append signature
			System.arraycopy(ss, 0, header, 38, 4);
		}
		
		byte[] postBody = new byte[header.length+encodedLen];

		System.arraycopy(header, 0, postBody, 0, header.length);
		if (encoded != null) {
			System.arraycopy(encoded, 0, postBody, header.length, encodedLen);
		}
		return postBody;
	}
}
