package com.baidu.appx.protocol;

import android.text.TextUtils;

import org.json.JSONObject;

import com.baidu.appx.crypto.Md5;
import com.baidu.appx.crypto.ByteUtil;
import com.baidu.appx.model.AdError;
import com.baidu.appx.util.AppLog;
import com.baidu.appx.util.JsonUtils;

/**
 * Checks a response with a 32-byte header, decodes the payload by its flag byte into JSON, and
 * records an error on each failure path.
 */
public class ResponseParser {
    public AdError error = null;
    private JSONObject json = null;
	
	
    // read header code
	private int readHeaderCode(byte[] data) {
		// The header code is the four bytes at offsets 3-6.
		byte[] tmp = new byte[4];
		int offset = 3;
		
		System.arraycopy(data, offset, tmp, 0, 4);
		return ByteUtil.toInt(tmp);			// read header code
	}
	
	private boolean checkResultCode() {
		// ResultCode must be a decimal string. A missing, empty or non-numeric value gives error
		// -4.
		String sCode = json.optString("ResultCode", null);
		if (TextUtils.isEmpty(sCode)) {
			setError(AdError.create(-4, 
							ErrorDescriptions.absentKeyMessage("ResultCode")));
			return false;
		}
		
		int iCode = 0;
		try {
			iCode = Integer.parseInt(sCode);
		}
		catch (NumberFormatException e) {
			setError(AdError.create(-4, 
							ErrorDescriptions.formatError("ResultCode")));
			return false;
		}
		
		// The error is set even on success, with code 0 and the "Result" text.
		setError(AdError.create(iCode, json.optString("Result", null)));
		return iCode == 0;
	}
	
	public boolean verifyHeader(byte[] src) {
		try {
			int headerLen = 32;
			byte [] body = new byte[src.length - headerLen];
			System.arraycopy(src, headerLen, body, 0, body.length);
			
			String digest = Md5.hexDigest(body);
			if (digest == null) {
				return false;
			}
			
			// Byte 7 is the offset into the hex MD5 of the body after the header. It is signed, so
			// a negative value makes substring throw and the check returns false.
			int start = src[7];
			int end = start + 4;
			
			if (end > digest.length()) {
				return false;
			}
			
			String key = digest.substring(start, end);
			
			// Bytes 8-11 must equal those four digest characters, ignoring case.
			String sign = new String(src, 8, 4, "utf-8");
			return sign.equalsIgnoreCase(key);
		} catch (Exception ex) {
			AppLog.logException(ex);
		}
		return false;
	}
	
	/* returns flag byte */
	private int readFlags(byte[] data) {
		// Byte 0 is sign-extended, so values above 127 read as negative and fail isValidCodec.
		return data[0];
	}
	
	private JSONObject decodeJson(byte[] data) {
		JSONObject json = null;
		try {
            json = (JSONObject) JsonUtils.parseJson(data,"utf-8");
        } catch (Exception e) {
            AppLog.logException(e);
        }
		return json;
	}
	
	public AdError getError() {
		return error;
	}
	
	public void setError(AdError error) {
		this.error = error;
	}
	
	/* the response starts with a 32-byte header */
	public boolean parse(byte []data) {
		if (data.length < 32) {
			setError(AdError.create(-4, 
							ErrorDescriptions.getErrorDescription(1)));
			return false;
		}

		// The server's header code is reported before the signature is checked.
		int headerCode = readHeaderCode(data);
		if (headerCode != 0) {
			setError(AdError.create(headerCode, ErrorDescriptions.getErrorDescription(headerCode)));
			return false;
		}
		
		// Returns false without setting any error.
		if (data.length == 32) {
			/* blank response body */
			return false;
		}
		
		if (!verifyHeader(data)) {
			setError(AdError.create(-4, 
							ErrorDescriptions.getErrorDescription(10)));
			return false;
		}
		
		int flag = readFlags(data);
		if (!PayloadCodec.isValidCodec(flag)) {
			setError(AdError.create(-4, 
					ErrorDescriptions.getErrorDescription(12)));
			return false;
		}
		
		// The decoder is non-null here because the flag was checked above.
		byte[] payload = PayloadCodec.getDecoder(flag).decode(data, 32, 
				data.length - 32);
		
		if (payload == null) {
			setError(AdError.create(-4, 
							ErrorDescriptions.getErrorDescription(6)));
			return false;
		}
		
		json = decodeJson(payload);
		
		if(json == null) {
			setError(AdError.create(-4, "json decode error"));
			return false;
		}
		if (!checkResultCode()) {
			return false;
		}
		
		return true;
	}
	
	public JSONObject getJson() {
		return json;
	}
}
