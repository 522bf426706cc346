package com.baidu.appx.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

/**
 * What the host app may set for the SDK. With nothing set, the app's own package name and
 * version code are used.
 */
public class HostConfig {
	public static final HostConfig instance = new HostConfig();

	private String hostPackageName = "";
	private int hostVersionCode = 0;

	public String getHostPackageName() {
		return hostPackageName;
	}

	public int getHostVersionCode() {
		return hostVersionCode;
	}

	/**
	 * On when the host turned debug logging on for the SDK's tag with Android's own switch.
	 */
	public boolean isDebugMode() {
		return Log.isLoggable(AppLog.TAG, Log.DEBUG);
	}

	public double getDensity() {
		Context context = AppInfo.getAppContext();
		Resources resources = context != null ? context.getResources() : Resources.getSystem();
		return resources.getDisplayMetrics().density;
	}
}
