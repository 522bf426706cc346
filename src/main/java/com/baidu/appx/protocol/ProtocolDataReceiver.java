package com.baidu.appx.protocol;

import android.annotation.SuppressLint;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

import com.baidu.appx.http.ResponseData;
import com.baidu.appx.model.AdError;

/**
 * Collects the response bytes and parses them once, in complete().
 */
public class ProtocolDataReceiver implements ResponseData {
    private ByteArrayBuffer buffer = null;
    private JSONObject result = null;
    private AdError error = null;
    
	/**************************************
	 **************************************
	 *      ResponseData implementators
	 **************************************
	 **************************************/
    
	@Override
	public void finish() {
		/* hook method */
	}
	
	@Override
	public void complete() {
		ResponseParser parser = new ResponseParser();
		// On a header-only response with code 0, both result and error remain null.
		parser.parse(getBytes());
		result = parser.getJson();
		error = parser.getError();
	}
	
	@Override
	public void reset() {
		// reset() must run before append(), which assumes the buffer exists. The buffer is reused
		// across resets.
		if (buffer == null) {
			buffer = new ByteArrayBuffer(1024);
		}
		buffer.clear();
	}
	
	@Override
	public void append(byte[] data, int len) {
		buffer.append(data, 0, len);
	}
	
	@Override
	public AdError getError() {
		return error;
	}
	
	@Override
	public Object getResult() {
		return getJson();
	}
	
	public byte[] getBytes() {
		return buffer.toByteArray();
	}

	public JSONObject getJson() {
		return result;
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public String toString(){
		int errCode = (error != null) ? error.code : 0;
		String errDesc = (error != null) ? error.message : "";
		String resultDesc = (result != null) ? result.toString() : "";
        return String.format(
                "<ProtocolDataReceiver: error_code = %d, error_description = %s, \n  result = %s>", 
                errCode, errDesc, resultDesc);
	}
}
