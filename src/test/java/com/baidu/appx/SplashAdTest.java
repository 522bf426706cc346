/*
 * Checks BDSplashAd's load path and its on-disk cache of served ads. A recording listener logs
 * load success and failure in order. The cache file, whose path the class keeps in a static field,
 * is deleted before each test so a new instance starts unloaded. save writes a cache file by hand,
 * an ad list followed by a save time, to test expiry against the ad's ttl and the presence of its
 * local image.
 */
package com.baidu.appx;

import static com.baidu.appx.AdTestHost.await;
import static org.junit.Assert.*;

import android.app.Activity;

import com.baidu.appx.data.AdData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {
	@Rule
	public final AdTestHost host = new AdTestHost();
	private Activity activity;
	private final List<String> events = new ArrayList<>();
	// set when the sandbox first loads BDSplashAd, maybe in an earlier test
	private final File cache = new File((String) ReflectionHelpers.getStaticField(BDSplashAd.class, "cachePath"));

	@Before
	public void setUp() {
		activity = AdTestHost.activity();
		// Deleting just this file is enough for a new splash to start unloaded, as the first
		// assertion of the load test checks.
		cache.delete();
	}

	private BDSplashAd splash(String placement) {
		BDSplashAd splash = new BDSplashAd(activity, "appid", placement);
		splash.setAdListener(new BDSplashAd.SplashAdListener() {
			public void onAdvertisementDataDidLoadSuccess() { events.add("success"); }
			public void onAdvertisementDataDidLoadFailure() { events.add("failure"); }
			public void onAdvertisementViewDidShow() {}
			public void onAdvertisementViewDidClick() {}
			public void onAdvertisementViewWillStartNewIntent() {}
			public void onAdvertisementViewDidHide() {}
		});
		return splash;
	}

	@Test
	public void loadsPreparesAndCachesTheAdsForTheNextSplash() throws Exception {
		BDSplashAd splash = splash("splash-1");
		assertFalse(splash.isLoaded());
		splash.loadAd();
		await(splash::isLoaded);
		assertEquals(List.of("success"), events);
		// Both served images were fetched by the time isLoaded turned true, so preparing a splash
		// includes downloading its images.
		assertTrue(host.server.hits().containsAll(List.of("/img/800x480/9edae5.png", "/img/800x480/c5b0d5.png")));
		assertTrue(cache.exists());
		assertTrue(splash("splash-1").isLoaded()); // from the cache, before any request
	}

	/**
	 * The stream holds the list first and then the Date, and that order must match what the cache
	 * reader expects. The date is moved back by ageSeconds so the ttl of 600 can be crossed
	 * without waiting.
	 */
	private void save(long ageSeconds, String localImage) throws Exception {
		JSONObject json = new JSONObject().put("ttl", 600).put("clickType", 1).put("clickUrl", "c")
				.put("imageUrl", "i").put("localImage", localImage);
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(cache))) {
			out.writeObject(new ArrayList<>(List.of(new AdData(json))));
			out.writeObject(new Date(System.currentTimeMillis() - ageSeconds * 1000));
		}
	}

	@Test
	public void theCacheDropsExpiredAdsAndAdsWhoseImageIsGone() throws Exception {
		File image = new File(activity.getCacheDir(), "splash.png");
		assertTrue(image.createNewFile());
		// With ttl 600, an age of 590 seconds is still fresh and 610 is expired. The third save is
		// fresh but points at a file that does not exist, so it fails on the image rule rather
		// than on age.
		save(590, image.getPath());
		assertTrue(splash("cached").isLoaded());
		save(610, image.getPath());
		assertFalse(splash("cached").isLoaded());
		save(10, image.getPath() + ".gone");
		assertFalse(splash("cached").isLoaded());
	}

	@Test
	public void aPlacementWithNoAdsFailsAfterThreeImmediateRetries() throws Exception {
		BDSplashAd splash = splash("empty");
		splash.loadAd();
		// One loadAd gives four failures: the first request plus three retries, each sending its
		// own 105 request. Checking exactly four after settle shows that no fifth attempt follows.
		await(() -> events.size() == 4);
		AdTestHost.settle();
		assertEquals(List.of("failure", "failure", "failure", "failure"), events);
		assertEquals(4, host.server.count(105));
		assertFalse(splash.isLoaded());
	}
}
