package com.baidu.appx;

import static com.baidu.appx.AdTestHost.ids;
import static org.junit.Assert.*;

import com.baidu.appx.ads.AdListManager;
import com.baidu.appx.data.AdData;

import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppWallAdTest {
	@Rule
	public final AdTestHost host = new AdTestHost();

	@Test
	public void loadsTheWallAdsWithTheirIconsSplitByListType() throws Exception {
		BDAppWallAd wall = new BDAppWallAd(AdTestHost.activity(), "appid", "wall-listed");
		wall.loadAd();
		AdTestHost.await(wall::isLoaded);
		// The manager is private to the wall ad and is read by reflection under the name
		// "wallManager".
		AdListManager manager = ReflectionHelpers.getField(wall, "wallManager");
		assertEquals(List.of("w2", "w3"), ids(manager.adsType4));
		assertEquals(List.of("w1"), ids(manager.adsType5)); // w4 has no brief
		// Icons of the three kept ads are requested. The fourth ad is dropped, and its icon never
		// is.
		assertTrue(host.server.hits().containsAll(
				List.of("/img/96x96/1f77b4.png", "/img/96x96/ff7f0e.png", "/img/96x96/2ca02c.png")));
		assertFalse(host.server.hits().contains("/img/96x96/d62728.png"));
	}

	@Test
	public void aWallAdNeedsBriefDownloadCountAndOncePreparedItsIcon() throws Exception {
		AdListManager manager = new AdListManager();
		// org.json reads this lenient form, with single quotes and unquoted keys.
		String full = "{title:'t',clickUrl:'c',iconUrl:'i',brief:'b',downloadNum:'1',localIcon:'f'}";
		assertTrue(manager.isValidAdInfo(new AdData(new JSONObject(full)), true));
		for (String key : new String[] { "brief", "downloadNum", "localIcon" }) {
			JSONObject json = new JSONObject(full);
			json.remove(key);
			// With false, only a missing localIcon still passes. With true, each of the three
			// fields is required.
			assertEquals(key, key.equals("localIcon"), manager.isValidAdInfo(new AdData(json), false));
			assertFalse(key, manager.isValidAdInfo(new AdData(json), true));
		}
	}
}
