/*
 * Drives one banner ad through loading, resource fetching, refresh and event reporting. startLoad
 * asks the retry loader to send a request. The loader passes the JSON to parseAd, wraps it through
 * processAd and calls onAdLoaded, which fetches three resources. When all three have reported
 * back, the loader gets the result, and onLoadResult stores the ad as current and tells the
 * listener. Clicks go through the click handler, and each event is reported to the server, sent to
 * the ad's tracking URLs and passed to the listener.
 */
package com.baidu.appx.ads;

import android.app.Activity;

import com.baidu.appx.protocol.ApiClient;
import com.baidu.appx.data.AdData;
import com.baidu.appx.model.AdBase;
import com.baidu.appx.model.AdItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdController implements ClickHandler.ClickCallback, AdRetryLoader.AdLoaderCallback, AdData.DataCallback {

    public static interface BannerListener {
        void bannerAdDidLoad(AdItem data, boolean success);
        
        void didUploadAdEventId(AdItem adItem, int eventCode);
    }
    
    private AdRetryLoader loader;
    private ClickHandler clickHandler;
    private UrlNotifier trackingSender;

    /**
     * Reused for every parse as a view over the incoming JSON, so checking an ad creates no new
     * object; the ad that is kept is always a fresh AdData from processAd.
     */
    private AdData tempAd;
    public AdItem currentAd;
    /**
     * Sent with each request; nothing here changes it from 0.
     */
    private int adCount = 0;
    public Activity activity;
    public BannerListener listener;
    public String placementId;
    public int width;
    public int height;

    public AdController() {
        tempAd = new AdData(null);
        loader = new AdRetryLoader(this);
        clickHandler = new ClickHandler(this);
        trackingSender = new UrlNotifier();
    }


    /**
     * Zero makes each retry go out at once, with no delay.
     */
    @Override
    public long getRetryDelay(int retryCount) {
        return 0;
    }

    @Override
    public Activity getActivity(ClickHandler clickHandler) {
        return activity;
    }

    @Override
    public Object processAd(Object data) {
        return new AdData((JSONObject) data);
    }

    @Override
    public Object parseAd(JSONObject data) {
        if (data == null) {
            return null;
        }

        boolean adOK = true;

        // After this assignment tempAd reads its fields from the new JSON, so the checks below see
        // the current response.
        tempAd.json = data;
        AdItem adItem = tempAd;

        // only banner ads (type 2) are checked for content; other types are rejected
        if (adItem.getAdType() == 2) {
            // Inside this switch adOK means "required content missing". Web needs a URL, icon
            // needs one of its lines, text needs a title and one of its lines, and HTML needs
            // markup. For example, text with title "Hi", an empty first line and second line "x"
            // gives false, so content is present. Unknown target types leave it true.
            switch (adItem.getTargetType()) {
            case 1:
                adOK = adItem.getWebContent().getUrl().isEmpty();
                break;

            case 3:
                AdItem.IconContent adicon = adItem.getIconContent();
                adOK = adicon.getFirstLine().isEmpty() && adicon.getSecondLine().isEmpty();
                break;

            case 2:
                AdItem.TextContent adtext = adItem.getTextContent();
                adOK = adtext.getTitle().isEmpty() || (adtext.getFirstLine().isEmpty() && adtext.getSecondLine().isEmpty());
                break;
                
            case 4:
                adOK = adItem.getHtmlContent().getHtml().isEmpty();
                break;
            }
        }

        // Inverting turns "missing" into "present" before the validity check; the raw JSON is
        // returned so processAd can build its own AdData.
        adOK = !adOK && adItem.isValid();
        return adOK ? data : null;
    }

    @Override
    public void sendRequest() {
        // The 2 passed here is the same number parseAd requires as the ad type.
        ApiClient.requestAd(placementId, width, height, adCount, 2, loader);
    }

    @Override
    public void onLoadResult(Object ad, boolean success) {
        // A failed load passes null, which clears currentAd, so hasAd becomes false after a
        // failure.
        AdData adData = (AdData)ad;
        
        this.currentAd = adData;
        
        this.listener.bannerAdDidLoad(adData, success);
    }

    public void setSize(int adWidth, int adHeight) {
        width = adWidth;
        height = adHeight;
    }
    
    /**
     * Only web and text targets need non-empty text; every other target type passes.
     */
    private boolean hasRequiredContent(AdItem ad) {
        switch(ad.getTargetType()) {
        case 1:
            return !ad.getWebContent().getText().isEmpty();
            
        case 2:
            return !ad.getTextContent().getText().isEmpty();
            
        }
        return true;
    }
    
    
    @Override
    public void onResourceLoaded(int errorCode, AdData adItem, Object data) {
        // Each of the three loadResource calls in onAdLoaded ends up here, so the result goes to
        // the loader once the count reaches 3.
        adItem.loadsFinished += 1;
        if(loader != null) {
            if(adItem.loadsFinished >= 3) {
                loader.handleResult(adItem, hasRequiredContent(adItem));
            }
        }
    }
    
    private void sendTrackingUrls(AdItem ad, int eventCode) {
        JSONArray trackingUrls = null;
        switch (eventCode) {
        // Event codes without their own tracking URL list return before anything is sent.
        case 5:
            trackingUrls = ad.getDownloadTrackingUrls();
            break;
            
        case 2:
            trackingUrls = ad.getShowTrackingUrls();
            break;

        case 3:
            trackingUrls = ad.getClickTrackingUrls();
            break;
            
        default:
            return;
        }
        
        trackingSender.notifyUrls(trackingUrls);
    }

    /**
     * Reports in a fixed order: server status, then tracking URLs, then the listener, which must
     * be non-null here.
     */
    public void trackEvent(AdItem ad, int eventCode) {
        ApiClient.reportAdStatus(ad.getAdId(), eventCode, null);
        sendTrackingUrls(ad, eventCode);
        listener.didUploadAdEventId(ad, eventCode);
    }
    
    @Override
    public void onEvent(AdBase ad, int eventCode) {
        if (ad == null || !(ad instanceof AdItem)) {
            return;
        }
        trackEvent((AdItem)ad, eventCode);
    }

    public void onClick(AdBase ad, boolean reportClickEvent) {
        clickHandler.onAdClick(ad, reportClickEvent);
    }

    @Override
    public void onAdLoaded(Object adItem) {
        AdData ad = (AdData)adItem;
        // The counter is reset before the fetches start, so a reloaded ad again waits for all
        // three.
        ad.loadsFinished = 0;
        ad.loadResource(1, "Banner", this, null);
        ad.loadResource(2, "Banner", this, null);
        ad.loadResource(3, "Banner", this, null);
    }

    public void startLoad() {
        loader.requestLoad();
    }

    public void showBanner() {
        // Uses the ad's refresh interval as the reload timeout; the loader replaces values outside
        // its allowed window with 30000.
        loader.startTimeout(currentAd.getRefreshInterval());
    }
    
    public boolean hasAd() {
        return currentAd != null;
    }

    /**
     * After release every collaborator is null, so the instance cannot be reused.
     */
    public void release() {
        if (loader != null) {
            loader.reset();
        }
        if (clickHandler != null) {
            clickHandler.release();
        }

        if (null != trackingSender) {
            trackingSender.stop();
        }

        activity = null;
        listener = null;
        loader = null;
        clickHandler = null;
        trackingSender = null;
    }
}
