/*
 * Keeps the last network location fix in two static fields. hasLocation treats both coordinates
 * within 1e-6 of zero as no fix and, when coarse location permission is granted, posts a request
 * to the main thread and returns false, so callers must check again later.
 */
package com.baidu.appx.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class LocationHelper {
	private static double latitude = 0;
	private static double longitude = 0;

	public static boolean hasLocation() {
		if (Math.abs(latitude) < 1e-06
				&& Math.abs(longitude) < 1e-06) {
			if (AppInfo
					.hasPermission("android.permission.ACCESS_COARSE_LOCATION")) {
				// Posted to the main looper because requestLocationUpdates without a looper needs
				// the calling thread to have one; each call before a fix arrives posts another
				// request.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						LocationHelper.requestLocationUpdate();
					}
				});
			}
			return false;
		}
		return true;
	}

	public static double getLatitude() {
		return latitude;
	}

	public static double getLongitude() {
		return longitude;
	}

	public static void requestLocationUpdate() {
		try {
			final LocationManager locationManager = ((LocationManager) AppInfo
					.getAppContext().getSystemService(Context.LOCATION_SERVICE));
			// Without a network provider nothing is registered.
			if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) == null) {
				return;
			}

			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0f,
					new LocationListener() {
						@Override
						public void onLocationChanged(Location location) {
							AppLog.logInfo("on location changed");
							if (location != null) {
								LocationHelper.longitude = location
										.getLongitude();
								LocationHelper.latitude = location.getLatitude();
							}
							// The listener removes itself after its first callback, even a null
							// one, so each request yields at most one fix.
							locationManager.removeUpdates(this);
						}

						@Override
						public void onProviderDisabled(String provider) {
							AppLog.logInfo("onProviderDisable");
						}

						@Override
						public void onProviderEnabled(String provider) {
							AppLog.logInfo("onProviderEnable");
						}

						@Override
						public void onStatusChanged(String provider,
								int status, Bundle extras) {
							AppLog.logInfo("on status changed");
						}
					});
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}
}
