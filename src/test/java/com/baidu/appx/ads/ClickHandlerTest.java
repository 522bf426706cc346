/*
 * Exercises ClickHandler and the in-app browser under Robolectric, with a plain Activity as host.
 * Robolectric's shadow DownloadManager records each enqueued request by id, starting at 0.
 * Recorder captures the event codes for one handler, and send delivers a broadcast and idles the
 * main looper so receivers have run before the assertions. One test checks that download-complete
 * and package-added broadcasts reach only the handler that started the download. The other
 * launches BDActivity with an InnerBrowserController and drives its WebView callbacks.
 */
package com.baidu.appx.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.baidu.appx.data.AdData;
import com.baidu.appx.model.AdBase;
import com.baidu.appx.uikit.BDActivity;
import com.baidu.appx.uikit.InnerBrowserController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

/** Which handler hears a download's events, and the in-app browser's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class ClickHandlerTest {

	private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
	private final ShadowDownloadManager downloads =
			shadowOf((DownloadManager) host.getSystemService(Context.DOWNLOAD_SERVICE));

	private class Recorder implements ClickHandler.ClickCallback {
		final List<Integer> events = new ArrayList<>();

		public void onEvent(AdBase ad, int eventCode) {
			events.add(eventCode);
		}

		public Activity getActivity(ClickHandler h) {
			return host;
		}
	}

	private static AdData ad(int clickType, String url, String name) throws Exception {
		return new AdData(new JSONObject().put("clickType", clickType).put("clickUrl", url).put("downloadName", name));
	}

	private void send(Intent i) {
		host.sendBroadcast(i);
		// Receivers run on the main looper, which Robolectric does not advance by itself. Without
		// idle, the events would not be recorded yet.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void complete(long id) {
		send(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
	}

	/**
	 * Returns the destination file name of the enqueued request with this id, used to check how a
	 * download name is chosen.
	 */
	private String fileOf(long id) {
		return shadowOf(downloads.getRequest(id)).getDestination().getLastPathSegment();
	}

	@Test
	public void downloadEventsReachOnlyTheHandlerThatStartedThem() throws Exception {
		Recorder r1 = new Recorder(), r2 = new Recorder();
		// nextInstanceId is read before the two handlers are built, so id1 is h1's id. The
		// AdEventTag built later uses it to address an event to h1.
		int id1 = ClickHandler.nextInstanceId;
		ClickHandler h1 = new ClickHandler(r1), h2 = new ClickHandler(r2);
		// Click type 0 enqueues a download. h1's click with true records 3 and 5, h2's click with
		// false records only 5, and type 1 on h2 records nothing. A downloadName becomes the file
		// name; with no name and a URL ending in a slash, the name falls back to unknown.apk.
		h1.onAdClick(ad(0, "http://127.0.0.1/a/x.apk", "com.example.app"), true);
		h2.onAdClick(ad(0, "http://127.0.0.1/b/", ""), false);
		h2.onAdClick(ad(1, "", ""), true);
		assertEquals(Arrays.asList(3, 5), r1.events);
		assertEquals(Arrays.asList(5), r2.events);
		assertEquals("com.example.app", fileOf(0));
		assertEquals("unknown.apk", fileOf(1));

		shadowOf(downloads.getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// Only request 0 is marked successful, so its completion gives h1 a 6. Request 1, left
		// unsuccessful, gives h2 a 7. A second broadcast for id 0 adds nothing.
		complete(0);
		complete(1);
		complete(0);
		assertEquals(Arrays.asList(3, 5, 6), r1.events);
		assertEquals(Arrays.asList(5, 7), r2.events);
		// Only the package named by the download produces an 8, and only once. Another package and
		// the repeated broadcast are ignored.
		send(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
		send(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app")));
		send(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app")));
		assertEquals(Arrays.asList(3, 5, 6, 8), r1.events);

		// The tag carries h1's id, so h2 ignores its completion, and h1 ignores an object that is
		// not a tag. h1 does take the failure and records 7.
		ClickHandler.AdEventTag tag = new ClickHandler.AdEventTag(ad(0, "u", ""), id1);
		h2.onDownloadComplete(tag);
		h1.onDownloadComplete("not a tag");
		assertEquals(Arrays.asList(5, 7), r2.events);
		h1.onDownloadFailed(tag);
		assertEquals(7, (int) r1.events.get(4));
		// After release, h1 neither records an install nor enqueues a download: its list stays at
		// five events and the request count stays at two.
		h1.release();
		h1.onInstallComplete(tag);
		h1.onAdClick(ad(0, "http://127.0.0.1/c.apk", ""), true);
		assertEquals(5, r1.events.size());
		assertEquals(2, downloads.getRequestCount());
	}

	@Test
	public void browserLoadsTheUrlReportsLoadAndCloseAndSendsPageDownloads() throws Exception {
		List<String> heard = new ArrayList<>();
		// launch starts BDActivity with an intent that Robolectric holds. Building the activity
		// from getNextStartedActivity runs it with that intent.
		BDActivity.launch(host, new InnerBrowserController("http://127.0.0.1/page.html", new InnerBrowserController.Listener() {
			public void onPageLoaded() { heard.add("loaded"); }
			public void onPageClosed() { heard.add("closed"); }
		}));
		ActivityController<BDActivity> ac =
				Robolectric.buildActivity(BDActivity.class, shadowOf(host).getNextStartedActivity()).setup();
		ViewGroup content = ac.get().findViewById(android.R.id.content);
		// The WebView is the first child of the first child of the content view, and the test
		// depends on that layout.
		WebView wv = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		ShadowWebView sw = shadowOf(wv);
		assertEquals("http://127.0.0.1/page.html", sw.getLastLoadedUrl());
		// onPageStarted must not report a load; only onPageFinished does.
		sw.getWebViewClient().onPageStarted(wv, "http://127.0.0.1/page.html", null);
		assertTrue(heard.isEmpty());
		sw.getWebViewClient().onPageFinished(wv, "http://127.0.0.1/page.html");
		assertEquals(Arrays.asList("loaded"), heard);

		// Page downloads also go to the DownloadManager, named after the last URL segment, or
		// unknown.apk when the URL ends in a slash.
		sw.getDownloadListener().onDownloadStart("http://127.0.0.1/f/game.apk", "ua", "", "", 1);
		sw.getDownloadListener().onDownloadStart("http://127.0.0.1/f/", "ua", "", "", 1);
		assertEquals("game.apk", fileOf(0));
		assertEquals("unknown.apk", fileOf(1));

		// Tearing the activity down through destroy is what reports onPageClosed.
		ac.pause().stop().destroy();
		assertEquals(Arrays.asList("loaded", "closed"), heard);
	}
}
