/*
 * Tests the banner AdController: a full load against the server, and the content rules parseAd
 * applies to a single banner. The instance initializer installs a listener that records each load
 * result (the AdItem, or false on failure) and each uploaded event as adId:event. Both tests read
 * those lists.
 */
package com.baidu.appx.ads;

import static com.baidu.appx.AdTestHost.await;
import static org.junit.Assert.*;

import com.baidu.appx.AdTestHost;
import com.baidu.appx.data.AdData;
import com.baidu.appx.model.AdItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdControllerTest {
	@Rule
	public final AdTestHost host = new AdTestHost();
	private final AdController controller = new AdController();
	private final List<Object> loads = new ArrayList<>();
	private final List<String> uploads = new ArrayList<>();

	{
		controller.listener = new AdController.BannerListener() {
			// Success and failure share one list, so a run of failures can be compared as plain
			// false values.
			public void bannerAdDidLoad(AdItem ad, boolean success) { loads.add(success ? ad : false); }
			public void didUploadAdEventId(AdItem ad, int event) { uploads.add(ad.getAdId() + ":" + event); }
		};
	}

	@Test
	public void loadsABannerWithItsResourcesAndTracksItsEvents() throws Exception {
		controller.activity = AdTestHost.activity();
		controller.placementId = "banner-1";
		// The size set here is sent as w and h in the 100 request and selects the 320x50 image, as
		// the asserted path and params show.
		controller.setSize(320, 50);
		controller.startLoad();
		await(() -> !loads.isEmpty());
		AdItem ad = (AdItem) loads.get(0);
		assertEquals("b1", ad.getAdId());
		assertTrue(host.server.hits().containsAll(
				List.of("/img/320x50/8c564b.png", "/img/40x40/e377c2.png", "/img/50x50/bcbd22.png")));
		// Comparing the whole JSON string also fixes the key order, and shows that every value is
		// sent as a string.
		assertEquals("{\"impid\":\"banner-1\",\"w\":\"320\",\"h\":\"50\",\"pos\":\"0\",\"attr\":\"2\"}",
				host.server.params(100).get(0).toString());

		// trackEvent calls the listener at once, so uploads is checked without waiting. The
		// server-side status report and the show tracking hit arrive later and are awaited.
		controller.trackEvent(ad, 2);
		assertEquals(List.of("b1:2"), uploads);
		await(() -> host.server.count(200) == 1 && host.server.hits().contains("/track/show/b1"));
		JSONObject status = host.server.params(200).get(0);
		assertEquals("b1 2", status.getString("RequestID") + " " + status.getString("st"));
	}

	private boolean accepts(String fields) throws Exception {
		// Returns whether parseAd yields an ad for a banner whose shared fields adType 2,
		// clickType 1 and clickUrl come before the case's own fields.
		return controller.parseAd(new JSONObject("{adType:2,clickType:1,clickUrl:'c'," + fields + "}")) != null;
	}

	@Test
	public void aBannerNeedsTheContentOfItsTargetType() throws Exception {
		// Per targetType: 1 needs web.url; 2 needs a title with secondLine, and neither firstLine
		// alone nor text is enough; 3 needs a firstLine in iconContent; 4 needs html. Type 5 is
		// refused even with a url, and so are the changed clickType and adType.
		assertTrue(accepts("targetType:1,web:{url:'u'}"));
		assertFalse(accepts("targetType:1,web:{text:'t'}"));
		assertTrue(accepts("targetType:2,textContent:{title:'t',secondLine:'s'}"));
		assertFalse(accepts("targetType:2,textContent:{firstLine:'f'}"));
		assertFalse(accepts("targetType:2,textContent:{title:'t',text:'t'}"));
		assertTrue(accepts("targetType:3,iconContent:{firstLine:'f'}"));
		assertFalse(accepts("targetType:3,iconContent:{}"));
		assertTrue(accepts("targetType:4,htmlContent:{html:'h'}"));
		assertFalse(accepts("targetType:4,htmlContent:{}"));
		assertFalse(accepts("targetType:5,web:{url:'u'}"));
		assertFalse(accepts("clickType:2,targetType:1,web:{url:'u'}"));
		assertFalse(accepts("adType:1,targetType:1,web:{url:'u'}"));

		// its three resources done, a text banner without text fails; retried three times
		controller.onAdLoaded(new AdData(new JSONObject("{targetType:2,textContent:{title:'t',firstLine:'f'}}")));
		assertEquals(List.of(false, false, false, false), loads);
	}
}
