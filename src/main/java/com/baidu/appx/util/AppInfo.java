/*
 * Static helpers that read package metadata for the hosting app through a context stored by
 * setContext, with HostConfig.instance able to override the package name and version code.
 * setContext must run before any method that reaches getAppContext, because the field starts null.
 */
package com.baidu.appx.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppInfo {

	private static Context appContext;

	public static int getVersionCodeOf(PackageInfo packageInfo) {
		if (packageInfo != null) {
			return packageInfo.versionCode;
		}
		return 0;
	}

	/**
	 * Gives null when the lookup fails for any reason, such as a package that is not installed;
	 * the failure is logged.
	 */
	public static PackageInfo getPackageInfo(String packageName) {
		PackageInfo packageInfo = null;

		try {
			packageInfo = getAppContext().getPackageManager()
					.getPackageInfo(packageName, 0);
		} catch (Exception e) {
			AppLog.logException(e);
		}

		return packageInfo;
	}

	public static String loadLabel(PackageManager pkm, ApplicationInfo appInfo) {

		if (pkm != null && appInfo != null) {

			return pkm.getApplicationLabel(appInfo).toString();
		}
		return "";
	}

	public static void setContext(Context context) {
		// Keeping the application context rather than the given one means this static field does
		// not hold an activity or service alive.
		appContext = context.getApplicationContext();
	}

	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * A non-empty host package name from HostConfig wins; otherwise this context's own package, or
	 * "" if that is null.
	 */
	public static String getAppPackageName() {
		String packageName = HostConfig.instance.getHostPackageName();
		if (packageName.length() > 0) {
			return packageName;
		}

		packageName = getAppContext().getPackageName();
		return packageName == null ? "" : packageName;
	}

	public static String getAppName() {

		try {
			PackageManager packageManager = getAppContext().getPackageManager();
			ApplicationInfo applicationInfo = packageManager
					.getApplicationInfo(getAppPackageName(), 0);
			String appName = packageManager
					.getApplicationLabel(applicationInfo).toString();
			return appName == null ? "" : appName;

		} catch (Exception e) {
			AppLog.logException(e);
		}

		return "";
	}

	/**
	 * Same override order as the package name: a positive host version code is returned as is,
	 * else the installed versionCode, else 0.
	 */
	public static int getVersionCode() {

		int customVersionCode = HostConfig.instance.getHostVersionCode();
		if (customVersionCode > 0) {
			return customVersionCode;
		}

		int versionCode = 0;
		PackageInfo packageInfo = getPackageInfo(getAppPackageName());
		if (packageInfo != null) {
			versionCode = packageInfo.versionCode;
		}

		return versionCode;
	}

	public static String getVersionName(PackageInfo packageInfo) {

		String versionName = "";
		if (packageInfo != null) {

			versionName = packageInfo.versionName;

		}

		if (versionName == null || versionName.length() == 0) {
			versionName = "";
		}

		return versionName;
	}

	/**
	 * Checks the permission for getAppPackageName, so with a host override it checks the host
	 * package rather than necessarily this process.
	 */
	public static boolean hasPermission(String permission) {

		return getAppContext().getPackageManager().checkPermission(permission,
				getAppPackageName()) == PackageManager.PERMISSION_GRANTED;
	}

	public static String getPackageNameOf(PackageInfo info) {
		String packageName = null;
		if (info != null) {
			packageName = info.packageName;
		}
		return packageName == null ? "" : packageName;
	}
}
