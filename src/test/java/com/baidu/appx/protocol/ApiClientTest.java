/*
 * Tests ApiClient's session handling and the parameters each call sends, by reading the requests
 * the test server logs. The first request of a fresh session is action 1 with an empty session,
 * and other calls queue behind it and go out with the key the server issued. setUp fixes the
 * device identifiers so the session params can be compared with known values. Box is an AdTask
 * that keeps the error and result passed to its onComplete.
 */
package com.baidu.appx.protocol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import adserver.AdServer;
import com.baidu.appx.AdTestHost;
import com.baidu.appx.http.HttpConnection;
import com.baidu.appx.model.AdError;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
	private Application app;
	private AdServer server;

	static class Box extends AdTask {
		AdError error;
		JSONObject result;
		boolean done;

		@Override
		public void onComplete(HttpConnection connection, AdError error, JSONObject result) {
			this.error = error;
			this.result = result;
			done = true;
		}
	}

	@Rule
	public final AdTestHost host = new AdTestHost();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		server = host.server;
	}

	private AdServer.Request request(int action) {
		// Returns the first logged request with this action, or fails with the whole log so a
		// missing call is easy to see.
		for (AdServer.Request r : server.requests()) {
			if (r.action == action) {
				return r;
			}
		}
		throw new AssertionError("no action " + action + " in " + server.requests());
	}

	/**
	 * Checks the exact key count first, so params with extra keys fail even when every listed pair
	 * matches. optString with a null default makes a missing key compare as null.
	 */
	static void assertParams(JSONObject params, String... keyValues) {
		assertEquals(params.toString(), keyValues.length / 2, params.length());
		for (int i = 0; i < keyValues.length; i += 2) {
			assertEquals(keyValues[i], keyValues[i + 1], params.optString(keyValues[i], null));
		}
	}

	@Test
	public void firstCallOpensSessionThenQueuedRequestIsAnswered() throws Exception {
		Box box = new Box();
		// This one call opens the session first. The box completes only after the queued ad list
		// request has been answered.
		ApiClient.requestAdList("p1", 0, box);
		AdTestHost.await(() -> box.done);

		// Code 0 marks success; the box receives an AdError object on success as well as on
		// failure.
		assertEquals(0, box.error.code);
		assertEquals(3, box.result.getJSONArray("adlist").length());
		AdServer.Request session = server.requests().get(0);
		assertEquals(1, session.action);
		assertEquals("", session.session);
		assertEquals(app.getPackageName(), session.params.getString("AppIdentifier"));
		assertEquals("356938035643809", session.params.getString("IMEI"));
		assertEquals("9774d56d682e549c", session.params.getString("AdId"));
		// These keys are only checked for presence, because setUp does not fix their values.
		for (String key : new String[] {"IMSI", "MAC", "CUID", "AppName", "AppVersionCode", "Sign"}) {
			assertTrue(key, session.params.has(key));
		}
		AdServer.Request impression = request(105);
		assertEquals(server.sessions().get(0), impression.session);
		// The 105 request carries the first session the server issued, along with flags 3 and the
		// headers asserted below.
		assertEquals(3, impression.flags);
		assertEquals("2", impression.headers.get("Platform"));
		assertEquals("1", impression.headers.get("Network"));
		assertEquals("0", impression.headers.get("Or"));
		assertParams(impression.params, "impid", "p1", "attr", "0");
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void everyCallReachesTheServerWithItsParamsBehindOneSession() throws Exception {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		other.versionCode = 7;
		other.versionName = "1.7";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		other.applicationInfo.nonLocalizedLabel = "Other";
		shadowOf(app.getPackageManager()).installPackage(other);

		// The five calls log seven requests: one session request (action 1), the five matched by
		// action below, and action 2 with no params.
		ApiClient.reportAdStatus("r1", 3, null);
		ApiClient.requestResources("1", null);
		ApiClient.requestAd("b", 50, 20, 1, 2, null);
		ApiClient.requestAppList();
		ApiClient.reportAdId("r2", null, 2, null);
		AdTestHost.await(() -> server.requests().size() == 7);

		assertEquals(1, server.count(1));
		for (AdServer.Request r : server.requests()) {
			// Every request except the session request carries the single issued session.
			assertEquals(r.action == 1 ? "" : server.sessions().get(0), r.session);
		}
		assertParams(request(200).params, "RequestID", "r1", "Accesstoken", "", "st", "3");
		assertParams(request(101).params, "resourceVersion", "1");
		// requestAd's last two arguments, 1 and 2, arrive as pos and attr in string form.
		assertParams(request(100).params, "impid", "b", "w", "100", "h", "40", "pos", "1", "attr", "2");
		assertParams(request(199).params, "RequestID", "r2", "Accesstoken", "", "st", "2", "adid", "");
		assertParams(request(2).params);
		JSONArray apps = request(102).params.getJSONArray("Applist");
		// The app list may hold other packages, so the loop searches for the installed one and
		// returns as soon as its entry matches.
		for (int i = 0; i < apps.length(); i++) {
			if (apps.getJSONObject(i).getString("PackageName").equals(other.packageName)) {
				assertParams(apps.getJSONObject(i), "PackageName", other.packageName, "AppLabel", "Other",
						"VersionCode", "7", "VersionName", "1.7");
				return;
			}
		}
		fail("app list lacks " + other.packageName + ": " + apps);
	}

	@Test
	public void sessionOpensWithoutThePhoneStatePermission() throws Exception {
		// Without READ_PHONE_STATE the session still opens, and IMEI is sent as an empty string
		// instead of the id set in setUp.
		shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
		Box box = new Box();
		ApiClient.reportAdStatus("r", 1, box);
		AdTestHost.await(() -> box.done);
		assertEquals(0, box.error.code);
		assertEquals("", request(1).params.getString("IMEI"));
	}

	@Test
	public void refusedSessionFailsTheQueuedRequests() throws Exception {
		// With sessions refused, both calls wait on the one session request. When it fails, each
		// queued request fails with code 5 and no result.
		server.refuseSessions = true;
		Box status = new Box();
		Box resources = new Box();
		ApiClient.reportAdStatus("r", 1, status);
		ApiClient.requestResources("1", resources);
		AdTestHost.await(() -> status.done && resources.done);

		for (Box box : new Box[] {status, resources}) {
			assertEquals(5, box.error.code);
			assertEquals("session refused for " + app.getPackageName(), box.error.message);
			assertNull(box.result);
		}
		// Only the refused session request reached the server; the queued requests were never
		// sent, and both the pending flag and the key are cleared.
		assertEquals(1, server.requests().size());
		assertFalse(ApiClient.getSessionPending());
		assertNull(SessionState.getSessionKey());
	}
}
