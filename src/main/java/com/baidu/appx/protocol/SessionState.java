package com.baidu.appx.protocol;

import android.content.Context;

import java.net.URLEncoder;
import java.util.HashMap;

import com.baidu.appx.crypto.Cipher;
import com.baidu.appx.util.AppInfo;
import com.baidu.appx.util.AppLog;
import com.baidu.appx.util.DeviceInfo;
import com.baidu.appx.util.LocationHelper;
import com.baidu.appx.util.NetworkUtils;

/**
 * Process-wide static session state: the key copied into request headers, the session id, and the
 * default decryption key.
 */
public class SessionState {
	private static String sessionId;
	private static byte[] sessionKey;
	private static byte[] defaultKey;
	private static int sessionStatus;
	
	/* protocol version of current app-end, it will be put into the packet-header */
	public static int protocolVersion = 0x01;

	public static byte[] getDefaultKey() {
		// Created lazily from Cipher, then reused for the life of the process.
		if (defaultKey == null) {
			defaultKey = new Cipher().getKey();
		}
		return defaultKey;
	}
	
	public static void setSessionKey(byte[] key) {
		sessionKey = key;
	}
	
	public static byte[] getSessionKey() {
		return sessionKey;
	}
	
	public static void setSessionId(String id) {
		sessionId = id;
	}
	
	/**
	 * Never null. An unset id gives "", which leaves header bytes 42-73 zero.
	 */
	public static String getSessionId() {
		if (sessionId == null) {
			return "";
		}
		return sessionId;
	}
	
	public static void clearSessionKey() {
		sessionKey = null;
	}
	
	/**
	 * Clears only the key and leaves the session id as it is.
	 */
	public static void reset() {
		clearSessionKey();
	}
	
	/**
	 * Headers sent with every request. An exception stops the filling, and the partly filled map
	 * is still returned.
	 */
	public static HashMap<String, String> buildCommonParams() {
		Context context = AppInfo.getAppContext();
		HashMap<String, String> param = new HashMap<String, String>();
		try {
	        param.put("Platform", String.valueOf(2));
	        param.put("SDKVersion", "1.0");
	        param.put("FWVersion", DeviceInfo.getOsVersion()); // Firmware version
	        // Only the model is URL-encoded.
	        param.put("PhoneType", URLEncoder.encode(DeviceInfo.getModel(), "utf-8"));// Phone type
	        param.put("Resolution", new StringBuilder().append(DeviceInfo.getScreenWidth(context)).append("x")
	        									.append(DeviceInfo.getScreenHeight(context)).toString());
	        param.put("Network", String.valueOf(NetworkUtils.getConnectionType()));
	        param.put("Jailbreak", DeviceInfo.checkRoot() ? "1" : "0");
	        // "Or" is "0" in portrait and "1" otherwise.
	        param.put("Or", DeviceInfo.isPortrait(context) ? "0" : "1");
	        // Latitude and longitude are sent only when a location is known.
	        if (LocationHelper.hasLocation()) {
		        param.put("Lat", String.valueOf(LocationHelper.getLatitude())); // Latitude
		        param.put("Lon", String.valueOf(LocationHelper.getLongitude())); // Longitude
	        }
	        param.put("Isp", DeviceInfo.getSimOperatorCode(context));
	        // Unix time in seconds, cast to int.
	        param.put("Ts", String.valueOf((int)(System.currentTimeMillis()/1000)));
	        param.put("Ns", String.valueOf(NetworkUtils.getNetworkTypeCode()));
	        param.put("Js", String.valueOf(0));
	        // A null context throws here, so the density is missing from the returned map.
	        param.put("Density", String.valueOf(context.getResources().getDisplayMetrics().density));
	        
	        AppLog.logObject(param);
		} 
		catch (Exception e) {
			AppLog.logException(e);
		}
		return param;
	}
}
