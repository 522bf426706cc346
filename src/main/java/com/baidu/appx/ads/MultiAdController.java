/*
 * Loads a list of ads for one placement and ad type through a retry loader, which calls back into
 * this class to send the request, parse the JSON, wrap it in AdData objects and hand back the
 * result. For types 3, 6 and 7, each ad is first prepared asynchronously. Only when the last one
 * reports back are invalid ads filtered out and the list passed to the loader, which then calls
 * onLoadResult to store it and notify the listener. Impression, click and download events fire the
 * ad's tracking URLs on a background notifier and upload event ids grouped by sequence.
 * releaseResources nulls the helpers, so no load or event call may follow it.
 */
package com.baidu.appx.ads;

import android.app.Activity;

import com.baidu.appx.model.AdBase;
import com.baidu.appx.data.AdData;
import com.baidu.appx.protocol.ApiClient;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiAdController implements ClickHandler.ClickCallback, AdRetryLoader.AdLoaderCallback, AdData.AdDataListener {
	
	/**
	 * normalAd is false while parseAd checks raw JSON entries and true after an ad has been
	 * prepared.
	 */
	public interface AdEventListener {
		void multipleAdDidLoad(ArrayList<AdData> ads, boolean success);
		void didUploadAdEventId(String adId, int eventType);
		boolean isValidAdInfo(AdData ad, boolean normalAd); 
	}
	
	public Activity activity = null;
	public AdEventListener listener = null;
	public String placementId = null;
	public int adType = 0;
	public ArrayList<AdData> adList = null;
	
	/**
	 * The loader and the click handler take this controller as their callback, and
	 * releaseResources nulls both.
	 */
	private AdRetryLoader adBatchLoader = new AdRetryLoader(this);
	private ClickHandler clickHandler = new ClickHandler(this);
	/**
	 * A single AdData is reused by parseAd: its json field is swapped for each raw entry, so the
	 * listener can check the entry without a new object per entry.
	 */
	private AdData adInfoHolder = new AdData(null);
	private UrlNotifier urlNotifier = new UrlNotifier();
	
	private void copyJsonFields(JSONObject src, JSONObject dst) {
		try {
			Iterator<String> it = src.keys();
			while (it.hasNext()) {
				String key = it.next();
				Object val = src.get(key);
				dst.put(key, val);
			}
		} catch (Exception e) {}
	}
	
	@Override
	public Activity getActivity(ClickHandler h) {
		return activity;
	}
	
	/**
	 * Types 0 and 6 retry after 30 seconds and every other type gets 0; retryCount does not change
	 * the delay.
	 */
	@Override
	public long getRetryDelay(int retryCount) {
		boolean autoRefresh = (0 == adType) || (6 == adType); 
		return autoRefresh ? 30000L : 0;
	}
	
	private static class AdBatch {
		public ArrayList<AdData> ads = null;
		public int index = 0;
		public AdBatch(ArrayList<AdData> list) {
			ads = list;
		}
	}
	
	/**
	 * Runs once per ad prepared in onAdLoaded, with the shared AdBatch as result, whose index
	 * counts completions. Only the call that brings index up to the list size evaluates the list.
	 */
	@Override 
	public void onAdPrepared(int kind, AdData info, Object result) {
		AdBatch batch = (AdBatch)result;
		batch.index++;
		if (batch.index >= batch.ads.size()) {
			// if no event listener, just give up result
			if (null == listener || null == adBatchLoader) {
				return;
			}
			// evaluate the validity of every ad
			int found = 0;
			ArrayList<AdData> ads = batch.ads;
			for (int i = 0; i < ads.size(); ++i) {
				AdData ad = ads.get(i);
				ad.validFlag = listener.isValidAdInfo(ad, true) ? 1 : 0;
				found += ad.validFlag;
			}
			// remove invalid item for some valid item found in this list
			if (found > 0 && found < ads.size()) {
				// i advances only when nothing is removed, because remove shifts the next item
				// into slot i.
				for (int i = 0; i < ads.size(); ) {
					AdData ad = ads.get(i);
					if (ad.validFlag <= 0) {
						ads.remove(i);
					} else {
						i++;
					}
				}
			}
			// put result to retry loader
			adBatchLoader.handleResult(ads, found > 0);
		}
	}
	
	/**
	 * Types 3, 6 and 7 choose a prepare mode (3 for type 6, otherwise 1) and a tag. Any other type
	 * skips preparation and passes the response straight to the loader as a success.
	 */
	@Override
	public void onAdLoaded(Object response) {
		int type = -1, autoType = 1;
		String typeTag = "unknown";
		switch (adType) {
		case 3: autoType = 1; 
				typeTag = "Intersti"; type = adType; break;
		case 6: autoType = 3; 
				typeTag = "Appwall";  type = adType; break;
		case 7: autoType = 1; 
				typeTag = "Splash"; type = adType; break;
		}
		if (type > 0) {
			ArrayList<AdData> list = (ArrayList<AdData>)response;
			AdBatch batch = new AdBatch(list);
			// validFlag is cleared before prepare, so each ad counts as invalid until onAdPrepared
			// scores it.
			for (AdData ad : list) {
				ad.validFlag = 0;
				ad.prepare(autoType, typeTag, this, batch);
			}
		} else {
			adBatchLoader.handleResult(response, true);
		}
	}
	
	/**
	 * Entries that are not JSON objects come back from optJSONObject as null and are still
	 * wrapped.
	 */
	@Override
	public Object processAd(Object response) {
		JSONArray adAry = (JSONArray)response;
		ArrayList<AdData> adList = new ArrayList<AdData>();
		for (int i = 0; i < adAry.length(); ++i) {
			adList.add(new AdData(adAry.optJSONObject(i)));
		}
		
		return adList;
	}
	
	@Override
	public void onLoadResult(Object response, boolean success) {
		// On failure the previous adList is kept and reported along with the false flag.
		if (success) {
			adList = (ArrayList<AdData>)response;
		}
		listener.multipleAdDidLoad(adList, success);
	}
	
	/**
	 * Returns the JSON array of entries the listener accepts, or null when the response, its
	 * adlist or every entry is rejected.
	 */
	@Override
	public Object parseAd(JSONObject rsp) {
		if (rsp == null) return null;
		
		JSONArray array = rsp.optJSONArray("adlist");
		if (array == null || array.length() <= 0) {
			return null;
		}
		
		if (7 == adType) {
			// splash: copy the top-level fields into every ad
			rsp.remove("adlist");
			// adlist was removed just above, which keeps the array from being copied into each of
			// its own entries.
			for (int i = 0; i < array.length(); ++i) {
				copyJsonFields(rsp, array.optJSONObject(i));
			}
		}
		
		JSONArray validArray = new JSONArray();
		for (int i = 0; i < array.length(); ++i) {
			JSONObject obj = array.optJSONObject(i);
			// check ad type
			adInfoHolder.json = obj;
			if (listener.isValidAdInfo(adInfoHolder, false)) {
				validArray.put(obj);
			}
		}
		
		return validArray.length() <= 0 ? null : validArray;
	}
	
	@Override
	public void sendRequest() {
		ApiClient.requestAdList(placementId, adType, adBatchLoader);
	}
	
	@Override
	public void onEvent(AdBase ad, int eventType) {
		reportAdEvent((AdData) ad, eventType);
	}
	
	public void onAdClick(AdBase ad, boolean reportEvent) {
		clickHandler.onAdClick(ad, reportEvent);
	}
	
	public void releaseResources() {
		if (adBatchLoader != null) {
			adBatchLoader.reset();
		}
		if (clickHandler != null) {
			clickHandler.release();
		}
		if (urlNotifier != null) {
			urlNotifier.stop();
		}
		activity = null;
		listener = null;
		adBatchLoader = null;
		clickHandler = null;
		urlNotifier = null;
	}
	
	public void startLoad() {
		adBatchLoader.requestLoad();
	}
	
	/**
	 * Seconds become milliseconds. Zero or negative values, or a released loader, leave the timer
	 * untouched.
	 */
	public void setRefreshInterval(long seconds) {
		if (seconds > 0 && adBatchLoader != null) {
			adBatchLoader.startTimeout(seconds * 1000);
		}
	}
	// upload ad event ids and notify the listener
	public void uploadEventId(String sequence, String eventIds, int eventType) {
		// The sequence string is what the listener receives as the ad id.
		ApiClient.reportAdId(sequence, eventIds, eventType, null);
		listener.didUploadAdEventId(sequence, eventType);
	}
	// report ad batch event
	public void reportAdBatch(ArrayList<AdData> batch, int eventType) {
		// Consecutive ads sharing a sequence are grouped into one upload of comma-joined event
		// ids. With sequences A, A, B and ids 1, 2, 3, the uploads are (A, "1,2") then (B, "3");
		// non-adjacent repeats such as A, B, A give three uploads. Every ad's URLs are fired
		// whatever its group.
		String sequence = "";
		StringBuilder events = new StringBuilder(32);
		for (AdData ad : batch) {
			reportUrls(ad, eventType);
			if (sequence.length() <= 0) {
				sequence = ad.getSequence();
			} else if (sequence.compareTo(ad.getSequence()) != 0) {
				uploadEventId(sequence, events.toString(), eventType);
				sequence = ad.getSequence();
				events.replace(0, events.length(), ad.getEventId());
				// The new group already holds this ad's id, so the shared append below is skipped.
				continue;
			} else {
				events.append(",");
			}
			events.append(ad.getEventId());
		}
		
		// Flushes the last group; an empty batch uploads nothing.
		if (sequence.length() > 0) {
			uploadEventId(sequence, events.toString(), eventType);
		}
	}
	
	public boolean hasAds() {
		return adList != null && adList.size() > 0;
	}
	
	// report ad event of impression or click
	public void reportAdEvent(AdData ad, int eventType) {
		reportUrls(ad, eventType);
		uploadEventId(ad.getSequence(), ad.getEventId(), eventType);
	}
	
	// report ad urls of impression or click
	private void reportUrls(AdData ad, int eventType) {
		// Event type 2 fires impression URLs, 3 fires click URLs and 5 fires download URLs; any
		// other type fires none.
		JSONArray adLinks = null;
		switch (eventType) {
		case 2:
			adLinks = ad.getImpressionUrls();
			urlNotifier.notifyUrls(adLinks);
			break;
		case 3:
			adLinks = ad.getClickUrls();
			urlNotifier.notifyUrls(adLinks);
			break;
		case 5:
			adLinks = ad.getDownloadUrls();
			urlNotifier.notifyUrls(adLinks);
			break;
		default:
			break;
		}
	}
}
