package com.baidu.appx.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.ArrayList;

public class InstalledAppList {

	/**
	 * The apps the user installed; system apps are left out.
	 */
	public static ArrayList<PackageInfo> getInstalledPackages(Context context) {
		ArrayList<PackageInfo> result = new ArrayList<PackageInfo>();
		if (context == null) {
			return result;
		}
		for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
			if (info.applicationInfo != null
					&& (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				result.add(info);
			}
		}
		return result;
	}
}
