package com.baidu.appx.protocol;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.android.bba.common.util.CommonParam;
import com.baidu.appx.http.HttpConnection;
import com.baidu.appx.model.AdError;
import com.baidu.appx.util.AppInfo;
import com.baidu.appx.util.AppLog;
import com.baidu.appx.util.DeviceInfo;
import com.baidu.appx.util.DisplayHelper;
import com.baidu.appx.util.InstalledAppList;
import com.baidu.appx.util.JsonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point for protocol requests. Requests sent through dispatchRequest start only once a
 * session key exists. Until then they wait in a static queue, which the session response either
 * flushes or fails.
 */
public class ApiClient {
	/**
	 * Stops a second session request from starting while one is in flight. The session callback
	 * clears it whatever the outcome.
	 */
	static boolean sessionPending = false;
	static ArrayList<HttpConnection> pendingRequests;
	
	static boolean hasSession() {
		return SessionState.getSessionKey() != null;
	}
	
	/**
	 * Returns an empty string if the CUID lookup throws, so the session request still goes out.
	 */
	static String getCuid(Context context) {
		String cuid = "";
		try {
			cuid = CommonParam.getCUID(context);
		}
		catch (Exception e) {
			AppLog.logException(e);
		}
		return cuid;
	}
	
	/**
	 * Does nothing while a session request is pending, because that request's callback handles
	 * every queued connection. The old key is cleared first, so hasSession() stays false until the
	 * new key is stored.
	 */
	static void requestSession() {
		if (!getSessionPending()) {
			SessionState.clearSessionKey();
			setSessionPending(true);
			
			sendDeviceInfo(new AdTask() {

				@Override
				public void onComplete(HttpConnection connection, AdError error, JSONObject result) {
					setSessionPending(false);
					// An error object with code 0 counts as success.
					if (error != null && error.code != 0) {
						// init session error.
						AppLog.logInfo("request new session" + error.toString());
						failPendingRequests(error);
						return;
					}
					byte [] sessionKey = null;
					try {
						AppLog.logObject(result);
						// The session key is the UTF-8 bytes of "SessionId". A missing field gives
						// an empty key, which is rejected below.
						sessionKey = JsonUtils.optString(result, "SessionId").getBytes("utf-8");
					}
					catch (Exception e) {
						AppLog.logException(e);
					}
					if (sessionKey == null || sessionKey.length == 0) {
						// no usable session key: fail every queued connection without retrying
						AppLog.logInfo("ConnectionFactory::TODO shall we retry?");
						failPendingRequests(AdError.create(-2, "invalid session"));
						return;
					}
					// Stored before the flush so that the queued packets carry the key in their
					// header.
					SessionState.setSessionKey(sessionKey);
					flushPendingRequests();
					// The heartbeat chain starts only after a session succeeds.
					sendHeartbeat();
				}
			});
		}
	}

	/**
	 * Created lazily. The list is not synchronized; dispatchRequest touches it only from the main
	 * thread.
	 */
	static ArrayList<HttpConnection> getPendingRequests() {
		if (pendingRequests == null) {
			pendingRequests = new ArrayList<HttpConnection>();
		}
		return pendingRequests;
	}
	
	static void addPendingRequest(HttpConnection conn) {
		getPendingRequests().add(conn);
	}
	
	/**
	 * Each queued connection gets the error and a null result. The queue is then emptied, so no
	 * connection is notified twice.
	 */
	static void failPendingRequests(AdError error) {
		ArrayList<HttpConnection> connections = getPendingRequests();
		AppLog.logInfo("notifyConnectionsError with size = " + connections.size());
		for (HttpConnection connection : connections) {
			connection.deliverResult(error, null);
		}
		connections.clear();
	}
	
	/**
	 * Starts the queued connections in arrival order, then empties the queue.
	 */
	static void flushPendingRequests() {
		ArrayList<HttpConnection> connections = getPendingRequests();
		AppLog.logInfo("fireConnectionsInQueue with size = " + connections.size());
		for (HttpConnection connection : connections) {
			connection.start();
		}
		connections.clear();
	}

	/**
	 * Runs on the main thread: starts the connection if a session exists,
	 * otherwise queues it and requests a new session.
	 */
	static void dispatchRequest(final HttpConnection connection) {
		// Posting to the main looper keeps the session check, the queue and the pending flag on
		// one thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (hasSession()) {
					connection.start();
				} else {
					addPendingRequest(connection);
					requestSession();
				}
			}
		});
	}
	
	/**
	 * Sends the device and app information that opens a new session.
	 * @param callback receives the session response
	 */	
	static void sendDeviceInfo(final AdTask callback) {
		// Action 1. It is started directly rather than through dispatchRequest, because it has to
		// go out before any session exists.
		HttpConnection conn = new HttpConnection(
			new ProtocolContentProvider(1, PayloadEncoding.getDefault()) {
				@Override
				public JSONObject buildParams() throws JSONException {
					JSONObject param = new JSONObject();
					
					Context context = AppInfo.getAppContext();
					
					// "Sign" is always empty. The device identifiers are left out when no app
					// context is available.
					param.put("Sign", "");
					if (context != null) {
						param.put("IMSI", DeviceInfo.getSubscriberId(context));
						param.put("IMEI", DeviceInfo.getDeviceId(context));
						param.put("AdId", DeviceInfo.getAndroidId(context));
						param.put("MAC", DeviceInfo.getMacAddress(context));
						param.put("CUID", ApiClient.getCuid(context));
					}
					param.put("AppName", AppInfo.getAppName());
					param.put("AppVersionCode", AppInfo.getVersionCode());
					param.put("AppIdentifier", AppInfo.getAppPackageName());
					
					return param;
				}
			},
			new ProtocolDataReceiver());
		conn.callback = callback;
		conn.start();
	}
	
	/**
	 * Action 2. Every reply, success or error, schedules the next beat 1,795,000 ms later (29 min
	 * 55 s).
	 */
	public static void sendHeartbeat() {
		AppLog.logInfo("start to send heart beat");
		HttpConnection conn = new HttpConnection(
				new ProtocolContentProvider(2, PayloadEncoding.getDefault()),
				new ProtocolDataReceiver());
		conn.callback = new AdTask() {

			@Override
			public void onComplete(HttpConnection connection, AdError error, JSONObject result) {
				// new Handler() binds to the looper of the thread that runs onComplete, so that
				// thread must have one.
				Handler h = new Handler();
				h.postDelayed(new Runnable() {

					@Override
					public void run() {
						sendHeartbeat();
					}}, 1795000L);
			}
		};
		conn.start();
	}
	
	/**
	 * Reports the status of an ad request.
	 * 
	 * @param requestId id of the request
	 * @param status status value sent as "st"
	 */
	public static void reportAdStatus(final String requestId, final int status, final AdTask callback) {
		// Action 200.
		ProtocolContentProvider c = new ProtocolContentProvider(200, PayloadEncoding.getDefault()) {
			@Override
			public JSONObject buildParams() throws JSONException {
				JSONObject param = new JSONObject();
				param.put("RequestID", requestId);
				param.putOpt("Accesstoken", "");
				param.put("st", String.valueOf(status));
				return param;
			}
		};
		HttpConnection connection = new HttpConnection(c, new ProtocolDataReceiver());
		connection.callback = callback;
		dispatchRequest(connection);
	}
	
	/**
	 * Sends the version of the local resources.
	 * @param resVersion local resource version
	 */
	public static void requestResources(final String resVersion, final AdTask callback) {
		// Action 101.
		ProtocolContentProvider c = new ProtocolContentProvider(101, PayloadEncoding.getDefault()) {
			@Override
			public JSONObject buildParams() throws JSONException {
				JSONObject param = new JSONObject();
				param.put("resourceVersion", resVersion);
				return param;
			}
		};
		HttpConnection connection = new HttpConnection(c, new ProtocolDataReceiver());
		connection.callback = callback;
		dispatchRequest(connection);
	}
	
	/**
	 * 
	 * request for view of AD resource.
	 * 
	 * Width and height are scaled by the display density.
	 *
	 */
	public static void requestAd(final String impId, final int width, final int height, 
					final int pos, final int attr, final AdTask callback) {
		// Action 100.
		HttpConnection connection = new HttpConnection(new ProtocolContentProvider(100, PayloadEncoding.getDefault()) {
			@Override
			public JSONObject buildParams() throws JSONException {
				JSONObject param = new JSONObject();
				double density = DisplayHelper.hostConfig.getDensity();
				param.put("impid", impId);
				// Scales and rounds to the nearest pixel. At density 1.5, width 100 gives 150 and
				// width 101 gives (int)(151.5 + 0.5) = 152.
				param.put("w", String.valueOf((int)(width * density + 0.5)));
				param.put("h", String.valueOf((int)(height * density + 0.5)));
				param.put("pos", String.valueOf(pos));
				param.put("attr", String.valueOf(attr));
				
				return param;
			}
		}, new ProtocolDataReceiver());
		connection.callback = callback;
		// The tag carries the impression id.
		connection.tag = impId;
		dispatchRequest(connection);
	}
	
	/**
	 * 
	 * Reports the list of installed apps.
	 * 
	 */
	public static void requestAppList() {
		//本地应用列表
		final ArrayList<PackageInfo> appList = InstalledAppList.getInstalledPackages(AppInfo.getAppContext());
		// With no installed packages, no request is sent.
		if(0==appList.size()){
			return;
		}
		
		HttpConnection conn = new HttpConnection(
				new ProtocolContentProvider(102, PayloadEncoding.getDefault()) {
					@Override
					public JSONObject buildParams() throws JSONException {
						JSONObject param = new JSONObject();
						
						//创建一个空的JSONArray
						JSONArray jsArray = new JSONArray();
						// Without a PackageManager, each entry carries only the package name.
						PackageManager pm = AppInfo.getAppContext().getPackageManager();
						
						for(PackageInfo info: appList){
							JSONObject appJson = new JSONObject();
							appJson.put("PackageName", AppInfo.getPackageNameOf(info));
							if (pm != null) {
								appJson.put("AppLabel",AppInfo.loadLabel(pm, info.applicationInfo));
								appJson.put("VersionCode", String.valueOf(AppInfo.getVersionCodeOf(info)));
								appJson.put("VersionName", AppInfo.getVersionName(info));
							}
							jsArray.put(appJson);
						}
						
						param.put("Applist", jsArray);
						
						return param;
					}
		}, new ProtocolDataReceiver());
		dispatchRequest(conn);
	}	
	
	/**
	 * Requests the ad list of a placement.
	 *
     * @param impid impression id
     * @param attr attribute value
     * @param callback receives the response
	 */
	public static void requestAdList(final String impid, final int attr, final AdTask callback) {
		// Action 105. "attr" is sent as a JSON number here, while requestAd sends it as a string.
		HttpConnection connection = new HttpConnection(new ProtocolContentProvider(105, PayloadEncoding.getDefault()) {
			@Override
			public JSONObject buildParams() throws JSONException {
				JSONObject param = new JSONObject();
				param.put("impid", impid);
				param.put("attr", attr);
				return param;
			}
		}, new ProtocolDataReceiver());
		connection.callback = callback;
		connection.tag = impid;
		dispatchRequest(connection);
	}
	
	/**
	 * Marks whether a session request is in progress.
	 */
	public static void setSessionPending(boolean sessionPending) {
		ApiClient.sessionPending = sessionPending;
	}
	
	/**
	 * Returns true while a session request is in progress.
	 */
	public static boolean getSessionPending() {
		return ApiClient.sessionPending;
	}
	
	
	/**
     * @param requestId id of the request
     * @param adId ad id, sent as empty when null
     * @param status status value sent as "st"
     * @param callback receives the response
	 */
	public static void reportAdId(final String requestId, final String adId, final int status, final AdTask callback) {
		// Action 199. A null adId is sent as an empty string.
		HttpConnection conn = new HttpConnection(
				new ProtocolContentProvider(199, PayloadEncoding.getDefault()) {
					@Override
					public JSONObject buildParams() throws JSONException {
						JSONObject param = new JSONObject();
						param.put("RequestID", requestId);
						param.put("Accesstoken", "");
						param.put("st", String.valueOf(status));
						param.put("adid", adId != null ? adId : "");
						return param;
					}
		}, new ProtocolDataReceiver());
		conn.callback = callback;
		dispatchRequest(conn);
	}
	
}
