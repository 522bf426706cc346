/*
 * Fires tracking URLs with plain GET requests on a dedicated background looper thread, so callers
 * only queue a message. notifyUrls posts the array, and handleMessage requests each non-empty
 * entry in turn, logging the response code or exception. stop quits the thread, after which
 * notifyUrls does nothing.
 */
package com.baidu.appx.ads;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.baidu.appx.util.AppLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

public class UrlNotifier implements Handler.Callback {

	private HandlerThread thread = null;
	private Handler handler = null;
	
	public UrlNotifier() {
		thread = new HandlerThread("UrlNotify", 9);
		thread.start();
		handler = new Handler(thread.getLooper(), this);		
	}
	
	public void stop() {
		if (thread != null) {
			thread.quit();
		}
		thread = null;
		handler = null;
	}
	
	public void notifyUrls(JSONArray urls) {
		// Null or empty arrays, and a stopped notifier, queue nothing.
		if (handler != null && urls != null && urls.length() > 0) {
			Message msg = new Message();
			msg.obj = urls;
			msg.what = 0x3AF3;
			handler.sendMessage(msg);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean retVal = false;
		// Only messages with the tag set in notifyUrls carry work; others return false.
		if (0x3AF3 == msg.what && msg.obj instanceof JSONArray) {
			retVal = true;
			JSONArray urls = (JSONArray)msg.obj;
			for (int i = 0; i < urls.length(); ++i) {
				String address = urls.optString(i, "");
				if (address.isEmpty()) {
					continue;
				}
				HttpURLConnection conn = null;
				InputStream is = null;
				try {
					conn = (HttpURLConnection)(new URL(address).openConnection());
					// Waits up to 10 s to connect and 5 s to read. A failing URL is logged and the
					// loop moves on to the next one.
					conn.setConnectTimeout(10 * 1000);
					conn.setReadTimeout(5 * 1000);
					conn.setRequestMethod("GET");
					int rspCode = conn.getResponseCode();
					is = conn.getInputStream();
					String logInfo = "UrlNotify ---- with: " + address + " ,\n\t and response code: " + rspCode;
					AppLog.logInfo(logInfo);
					// Nulling conn keeps the cleanup below from disconnecting twice. After an
					// exception it stays set and is disconnected there.
					conn.disconnect();
					conn = null;
				} catch (Exception e) {
					String logInfo = "UrlNotify ---- with: " + address + " ,\n\t exception : " + AppLog.formatObject(e);
					AppLog.logInfo(logInfo);
				}
				if (is != null) {
					try {
						is.close();
					} catch (Exception ex) { }
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		
		return retVal;
	}
}
