package com.baidu.appx;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import adserver.AdServer;
import com.baidu.appx.data.AdData;
import com.baidu.appx.protocol.AdServerSupport;
import com.baidu.appx.util.AppInfo;
import com.baidu.appx.util.ImageDownloader;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** What the host app gives the ad tests (permission, network, activity), and the stand-in server. */
public final class AdTestHost extends ExternalResource {
	public AdServer server;

	@Override
	protected void before() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// The ad code sees a connected Wi-Fi network, built by wifi() below.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi());
		AppInfo.setContext(app);
		// a new stand-in may reuse an old port: forget the images fetched from it
		File[] images = new File((String) ReflectionHelpers.getStaticField(ImageDownloader.class, "cacheDir")).listFiles();
		// listFiles gives null when the cache directory does not exist yet, and then nothing is
		// deleted.
		for (File image : images == null ? new File[0] : images) {
			image.delete();
		}
		// Started only after the cache is emptied, so no image from this server can be left over
		// from before the cleanup.
		server = AdServerSupport.start();
	}

	@Override
	protected void after() {
		AdServerSupport.stop(server);
	}

	/** A connected Wi-Fi network as Android reports it (Robolectric's newInstance leaves the type name unset). */
	public static NetworkInfo wifi() {
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		return wifi;
	}

	public static Activity activity() {
		// setup() takes the activity through create, start and resume.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each round, so a condition that already holds returns at
		// once. Each round idles the main looper, then sleeps 20 ms so background threads can
		// progress.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the main looper for 300 ms more. */
	public static void settle() throws InterruptedException {
		// 15 rounds of 20 ms make the 300 ms. Tests call this to show that no further callback
		// arrives.
		for (int i = 0; i < 15; i++, Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Keeps the list order, so tests check both which ads remain and their order.
	 */
	public static List<String> ids(List<AdData> ads) {
		return ads.stream().map(AdData::getAdId).collect(Collectors.toList());
	}
}
