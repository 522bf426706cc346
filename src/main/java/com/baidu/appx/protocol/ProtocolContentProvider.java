package com.baidu.appx.protocol;

import android.annotation.SuppressLint;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.baidu.appx.http.HttpRequest;

/**
 * Request for a single action id. Subclasses supply the JSON parameters by overriding
 * buildParams().
 */
public class ProtocolContentProvider extends HttpRequest {
    protected static String apiUrl = "http://api.example/api.ashx"; 
    private int actionId = 0;
    private PayloadEncoding.Encoder encoder = null;
    
	public ProtocolContentProvider(int actionId, PayloadEncoding.Encoder encoder) {
        this.actionId = actionId;
        this.encoder = encoder;
    }

	/**************************************
	 **************************************
	 *      HttpRequest implementators
	 **************************************
	 **************************************/
    @Override
    public String getUrl() {
        return apiUrl;
    }
    
    @Override
    public byte[] encode() {
        try {
        	// Returns null if building the parameters or encoding them throws.
        	return new RequestPacket(actionId, encoder, buildParams()).encode();
        }
        catch (Exception e) {
        	// exception deep down in json process.
        	e.printStackTrace();
        }
        return null;
    }

    @Override
    public HashMap<String, String> getHeaders() {
    	// The common headers are rebuilt for every request, so "Ts" reflects the time of sending.
    	return SessionState.buildCommonParams();
    }
    
	/**************************************
	 **************************************
	 *      Subclass override zone
	 **************************************
	 **************************************/
    
    public JSONObject buildParams() throws JSONException {
        // The default supplies no parameters, so RequestPacket encodes null content.
        return null;
    }
    
    @SuppressLint("DefaultLocale")
	@Override
    public String toString() {
    	String jsonString = "catched exception when get json param.";
    	try {
    		// Calls buildParams again. With the base class's null result this throws, and the
    		// placeholder text is kept.
    		jsonString = buildParams().toString();
		} 
    	catch (Exception e) {
		}
        return String.format(
                "<ProtocolContentProvider: action_id = %d, \n  param = %s>", 
                actionId, (jsonString != null ? jsonString : ""));
    }
}
