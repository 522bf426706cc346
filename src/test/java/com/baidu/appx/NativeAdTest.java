/*
 * Drives BDNativeAd against the server run by the AdTestHost rule. A load must expose, field by
 * field, the ads listed in the inventory under types "0", and showing one must send a report. A
 * second test reaches the controller behind the ad through reflection and checks the validity rule
 * its listener applies.
 */
package com.baidu.appx;

import static com.baidu.appx.AdTestHost.await;
import static org.junit.Assert.*;

import com.baidu.appx.ads.MultiAdController;
import com.baidu.appx.data.AdData;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {
	@Rule
	public final AdTestHost host = new AdTestHost();

	@Test
	public void loadsTheServedAdsAndReportsAnImpression() throws Exception {
		BDNativeAd nativeAd = new BDNativeAd(AdTestHost.activity(), "appid", "native-all");
		nativeAd.loadAd();
		await(nativeAd::isLoaded);

		List<BDNativeAd.AdInfo> infos = nativeAd.getAdInfos();
		JSONArray served = host.server.inventory().getJSONObject("types").getJSONObject("0").getJSONArray("ads");
		assertEquals(2, infos.size()); // n3 has no title
		String[] keys = { "title", "desc", "iconUrl", "iconWidth", "iconHeight", "imageUrl", "imageWidth",
				"imageHeight", "clickType", "clickUrl", "fileSize", "downloadNum", "rating" };
		for (int i = 0; i < 2; i++) {
			BDNativeAd.AdInfo a = infos.get(i);
			Object[] got = { a.getTitle(), a.getDescription(), a.getIconUrl(), a.getIconWidth(), a.getIconHeight(),
					a.getImageUrl(), a.getImageWidth(), a.getImageHeight(), a.getClickType(), a.getClickUrl(),
					a.getFileSize(), a.getDownloadNum(), a.getRating() };
			for (int k = 0; k < keys.length; k++) {
				// Each served value is compared as text with String.valueOf of the getter, so
				// numbers such as widths and ratings must come back from toString unchanged. The
				// key is the assertion message, so a failure names the field that differs.
				assertEquals(keys[k], served.getJSONObject(i).get(keys[k]).toString(), String.valueOf(got[k]));
			}
		}

		// didShow reports asynchronously. The wait polls until both the 199 request and the
		// /track/show/n1 hit have arrived.
		infos.get(0).didShow();
		await(() -> host.server.count(199) == 1 && host.server.hits().contains("/track/show/n1"));
		JSONObject report = host.server.params(199).get(0);
		// RequestID, adid and st are joined with spaces so one assertion checks all three. st is 2
		// for a show, as in the banner tracking test.
		assertEquals("seq-native ev-n1 2", report.getString("RequestID") + " " + report.getString("adid") + " "
				+ report.getString("st"));
	}

	@Test
	public void anAdWithoutTitleClickUrlOrIconIsInvalid() throws Exception {
		BDNativeAd nativeAd = new BDNativeAd(AdTestHost.activity(), "appid", "native-all");
		// nativeManager is private in BDNativeAd. ReflectionHelpers reads it so the listener's
		// check can be called directly, without any network load.
		MultiAdController manager = ReflectionHelpers.getField(nativeAd, "nativeManager");
		String full = "{title:'t',clickUrl:'c',iconUrl:'i'}";
		assertTrue(manager.listener.isValidAdInfo(new AdData(new JSONObject(full)), false));
		// Removing one of the three keys at a time shows that each one is required on its own. A
		// passing full object alone could not tell which keys are checked.
		for (String key : new String[] { "title", "clickUrl", "iconUrl" }) {
			JSONObject json = new JSONObject(full);
			json.remove(key);
			assertFalse(key, manager.listener.isValidAdInfo(new AdData(json), false));
		}
	}
}
