package com.baidu.appx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;

import com.baidu.appx.data.AdData;
import com.baidu.appx.uikit.BDActivity;

import adserver.AdServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's screens in BDActivity, built from the intents the SDK started. */
@RunWith(RobolectricTestRunner.class)
public class AdScreensTest {

	private AdServer server;
	private Activity host;

	@Rule
	public final AdTestHost adHost = new AdTestHost();

	@Before
	public void setUp() {
		server = adHost.server;
		host = AdTestHost.activity();
	}

	/** Waits for reportAdId (199) of adid with each status. */
	private void awaitReports(String adid, String... sts) throws Exception {
		AdTestHost.await(() -> {
			List<String> got = new ArrayList<>();
			for (JSONObject p : server.params(199)) {
				if (adid.equals(p.optString("adid"))) {
					got.add(p.optString("st"));
				}
			}
			return got.containsAll(Arrays.asList(sts));
		});
	}

	private ViewGroup open() {
		Intent i = shadowOf(host).getNextStartedActivity();
		assertEquals(BDActivity.class.getName(), i.getComponent().getClassName());
		BDActivity a = Robolectric.buildActivity(BDActivity.class, i).setup().get();
		return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void splashShowsInPortraitHearsShowClickAndHideAndNotInLandscape() throws Exception {
		List<String> heard = new ArrayList<>();
		BDSplashAd splash = new BDSplashAd(host, "appx", "splash-show");
		splash.setAdListener(new BDSplashAd.SplashAdListener() {
			public void onAdvertisementDataDidLoadSuccess() { heard.add("loaded"); }
			public void onAdvertisementDataDidLoadFailure() { heard.add("failed"); }
			public void onAdvertisementViewDidShow() { heard.add("show"); }
			public void onAdvertisementViewDidClick() { heard.add("click"); }
			public void onAdvertisementViewWillStartNewIntent() { heard.add("intent"); }
			public void onAdvertisementViewDidHide() { heard.add("hide"); }
		});
		splash.loadAd();
		AdTestHost.await(() -> !heard.isEmpty());
		assertEquals("loaded", heard.remove(0));

		assertTrue(splash.showAd());
		ViewGroup root = open();
		assertEquals(Arrays.asList("show"), heard);
		root.getChildAt(0).performClick();
		assertEquals(Arrays.asList("show", "click", "intent"), heard);
		open(); // s1 opens its page
		root.getChildAt(root.getChildCount() - 1).performClick();
		assertEquals(Arrays.asList("show", "click", "intent", "hide"), heard);
		assertTrue(((Activity) root.getContext()).isFinishing());
		awaitReports("ev-s1", "2", "3", "9", "4");

		assertTrue(splash.showAd());
		Activity again = (Activity) open().getContext();
		again.onBackPressed();
		assertTrue(again.isFinishing());
		assertEquals(Arrays.asList("show", "hide"), heard.subList(4, 6));

		RuntimeEnvironment.setQualifiers("land");
		assertTrue(splash.isLoaded());
		assertFalse(splash.showAd());
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void appWallListsLoadedAdsReportsTheBatchAndTakesClicks() throws Exception {
		BDAppWallAd wall = new BDAppWallAd(host, "appx", "wall-listed");
		wall.loadAd();
		AdTestHost.await(wall::isLoaded);
		wall.doShowAppWall();
		ViewGroup root = open();
		ViewGroup list = (ViewGroup) ((ScrollView) root.getChildAt(1)).getChildAt(0);
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i += 2) {
			ids.add(((AdData) list.getChildAt(i).getTag()).getAdId());
		}
		assertEquals(Arrays.asList("w2", "w3", "w1"), ids);
		awaitReports("ev-w2,ev-w3,ev-w1", "2");

		list.getChildAt(4).performClick();
		awaitReports("ev-w1", "3", "5");
		DownloadManager dm = (DownloadManager) host.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		((ViewGroup) root.getChildAt(0)).getChildAt(0).performClick();
		assertTrue(((Activity) root.getContext()).isFinishing());
	}

	@Test
	public void nativeClicksOpenThePageOrDownloadTheApp() throws Exception {
		BDNativeAd nat = new BDNativeAd(host, "appx", "native-click");
		nat.loadAd();
		AdTestHost.await(nat::isLoaded);
		BDNativeAd.AdInfo app = nat.getAdInfos().get(0), page = nat.getAdInfos().get(1);
		assertEquals(1, page.getClickType());

		page.didClick();
		WebView wv = (WebView) open().getChildAt(0);
		assertEquals(server.baseUrl() + "/page.html", shadowOf(wv).getLastLoadedUrl());
		awaitReports("ev-n2", "3", "9");

		app.didClick();
		DownloadManager dm = (DownloadManager) host.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(server.baseUrl() + "/app.apk", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
		shadowOf(shadowOf(dm).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		host.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		awaitReports("ev-n1", "3", "5", "6");
	}
}
