package com.baidu.appx.protocol;

import org.json.JSONObject;

import com.baidu.appx.http.Callback;
import com.baidu.appx.http.HttpConnection;
import com.baidu.appx.model.AdError;

/**
 * A connection callback that hands the protocol's JSON answer on to onComplete.
 */
public class AdTask implements Callback {

	@Override
	public void onResult(HttpConnection connection, AdError error, Object result) {
		onComplete(connection, error, result instanceof JSONObject ? (JSONObject) result : null);
	}

	public void onComplete(HttpConnection connection, AdError error, JSONObject result) {
	}
}
