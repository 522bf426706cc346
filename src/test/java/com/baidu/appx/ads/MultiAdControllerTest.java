/*
 * Tests MultiAdController's batch handling: filtering a prepared batch, grouping event reports,
 * and the retry schedule for an empty list. The instance listener logs each load as success plus
 * adIds and each upload as sequence:event. It counts an ad valid only when its title is non-empty.
 */
package com.baidu.appx.ads;

import static com.baidu.appx.AdTestHost.await;
import static com.baidu.appx.AdTestHost.ids;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.baidu.appx.AdTestHost;
import com.baidu.appx.data.AdData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MultiAdControllerTest {
	@Rule
	public final AdTestHost host = new AdTestHost();
	private final MultiAdController controller = new MultiAdController();
	private final List<String> loads = new ArrayList<>();
	private final List<String> uploads = new ArrayList<>();

	{
		controller.listener = new MultiAdController.AdEventListener() {
			public void multipleAdDidLoad(ArrayList<AdData> ads, boolean success) {
				loads.add(success + " " + (ads == null ? null : ids(ads)));
			}
			public void didUploadAdEventId(String sequence, int event) { uploads.add(sequence + ":" + event); }
			public boolean isValidAdInfo(AdData ad, boolean batch) { return !ad.getTitle().isEmpty(); }
		};
	}

	// images the stand-in lacks: each ad is prepared after a failed download
	private ArrayList<AdData> ads(String... json) throws Exception {
		ArrayList<AdData> ads = new ArrayList<>();
		for (String ad : json) {
			ads.add(new AdData(new JSONObject(ad).put("imageUrl", host.server.baseUrl() + "/none.png")));
		}
		return ads;
	}

	@Test
	public void aPreparedBatchLosesItsInvalidAdsOrFailsWhenNoneIsValid() throws Exception {
		controller.adType = 7;
		// Of the five ads only a and c have titles, so one success carries [a, c].
		controller.onAdLoaded(ads("{adId:a,title:t}", "{adId:b}", "{adId:c,title:t}", "{adId:d}", "{adId:e}"));
		await(() -> loads.size() == 1);
		assertEquals(List.of("true [a, c]"), loads);
		loads.clear();
		// A batch with no valid ad fails and is retried three times. Each failure still passes [a,
		// c], the ads of the last successful batch, rather than null.
		controller.onAdLoaded(ads("{adId:b}", "{adId:d}"));
		await(() -> loads.size() == 4);
		AdTestHost.settle();
		assertEquals(List.of("false [a, c]", "false [a, c]", "false [a, c]", "false [a, c]"), loads);
	}

	@Test
	public void aBatchReportSendsOneEventIdListPerRunOfEqualSequences() throws Exception {
		controller.reportAdBatch(ads("{sequence:s1,eventId:e1}", "{sequence:s1,eventId:e2}",
				"{sequence:s2,eventId:e3}", "{sequence:s1,eventId:e4}"), 2);
		// Uploads are grouped by runs of equal sequence, not by sequence value, so s1 appears
		// twice because s2 breaks its run.
		assertEquals(List.of("s1:2", "s2:2", "s1:2"), uploads);
		await(() -> host.server.count(199) == 3);
		// A TreeSet sorts the three reports so the comparison does not depend on arrival order. e1
		// and e2 share one request as the comma-joined adid "e1,e2".
		TreeSet<String> sent = new TreeSet<>();
		for (JSONObject p : host.server.params(199)) {
			sent.add(p.getString("RequestID") + " " + p.getString("adid") + " " + p.getString("st"));
		}
		assertEquals("[s1 e1,e2 2, s1 e4 2, s2 e3 2]", sent.toString());
	}

	@Test
	public void anEmptyNativeListIsRetriedThreeTimesEvery30Seconds() throws Exception {
		controller.adType = 0;
		controller.placementId = "empty";
		controller.startLoad();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int n = 1; n <= 4; n++) {
			int failures = n;
			await(() -> loads.size() == failures);
			assertEquals(n, host.server.count(105));
			// The delay to the next scheduled task is read after each failure. It is 30000 ms
			// after the first three failures and not 30000 after the fourth, when no retry is due.
			long next = looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
			assertEquals(n < 4, next == 30000);
			// idleFor moves the looper clock on by 30 s, so the scheduled retry runs and sends the
			// next 105 request.
			looper.idleFor(Duration.ofSeconds(30));
		}
		AdTestHost.settle();
		assertEquals(4, host.server.count(105));
		assertEquals(List.of("false null", "false null", "false null", "false null"), loads);
	}
}
