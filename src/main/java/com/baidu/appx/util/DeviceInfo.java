/*
 * Static readers of device identity, build, telephony, Wi-Fi and screen values. Most return ""
 * instead of null when a service, permission or value is missing, though getAndroidId passes the
 * platform result through unchanged. checkRoot also records its answer in rootState.
 */
package com.baidu.appx.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.File;

public class DeviceInfo {
	/**
	 * -1 until checkRoot has run, then 1 if an su binary was found or 0 if not; a check that
	 * throws leaves the old value.
	 */
	static int rootState = -1;

	public static String getModel() {
		String model = Build.MODEL;
		return model == null ? "" : model;
	}

	public static String getOsVersion() {
		String release = Build.VERSION.RELEASE;

		return release == null ? "" : release;
	}

	public static String getSubscriberId(Context context) {
		String subID = "";
		// Any failure, including a denied permission, is swallowed and leaves "".
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			subID = tm.getSubscriberId();
			subID = subID == null ? "" : subID;

		} catch (Exception e) {

		}

		return subID;
	}

	public static String getDeviceId(Context context) {
		String deviceId = "";
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			deviceId = tm.getDeviceId();
		} catch (Exception e) {

		}

		return deviceId == null ? "" : deviceId;
	}

	public static String getAndroidId(Context context) {

		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * Looks only for su in /system/bin and /system/xbin; if the check throws, the result reflects
	 * the previous call, or false on the first.
	 */
	public static boolean checkRoot() {
		try {
			File file = new File("/system/bin/su");
			if (file.exists()) {
				rootState = 1;
			} else {
				file = new File("/system/xbin/su");
				if (file.exists()) {
					rootState = 1;
				} else {
					rootState = 0;
				}
			}
		} catch (Exception e) {
			// do nothing...
		}

		return rootState == 1;
	}

	/**
	 * Returns "" when there is no Wi-Fi service, no connection info or no address.
	 */
	public static String getMacAddress(Context context) {

		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		if (wifiManager == null) {
			return "";
		}

		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		if (wifiInfo == null) {
			return "";
		}

		String macAddress = wifiInfo.getMacAddress();

		return macAddress == null ? "" : macAddress;
	}

	/**
	 * 获取设备屏幕方向
	 * 
	 * @return 0 为竖屏（高大于宽），1 为其他情况
	 */
	public static int getOrientation(Context context) {
		int orientation = 0;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		// A square screen counts as not portrait.
		if (screenHeight > screenWidth) {
			orientation = 0;
		} else {
			orientation = 1;
		}
		return orientation;
	}

	/**
	 * 判断设备横竖屏情况
	 * 
	 * @return getOrientation 为 0（高大于宽）时为true
	 */
	public static boolean isPortrait(Context context) {

		return getOrientation(context) == 0;
	}

	/**
	 * 获取屏幕宽度
	 * 
	 * @return 屏幕宽度（像素）
	 */
	public static int getScreenWidth(Context context) {
		int screenWidth = 0;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		return screenWidth;
	}

	/**
	 * 获取屏幕高度
	 * 
	 * @return 屏幕高度（像素）
	 */
	public static int getScreenHeight(Context context) {
		int screenHeight = 0;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenHeight = dm.heightPixels;
		return screenHeight;
	}

	/**
	 * The operator string's first three characters are dropped and the rest parsed as a number, so
	 * "12345" gives "45" and "12005" gives "5"; leading zeros are lost, and an empty, non-numeric
	 * or longer-than-three-digit remainder gives "".
	 */
	public static String getSimOperatorCode(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = tm.getSimOperator();
		if (!TextUtils.isEmpty(operator)) {
			try {
				int code = Integer.parseInt(operator.substring(3));
				if (String.valueOf(code).length() <= 3) {
					return String.valueOf(code);
				}
			} catch (Exception e) {
			}
		}
		return "";
	}

}
