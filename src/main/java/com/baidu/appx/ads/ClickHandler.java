/*
 * Turns an ad click into an app download or an in-app browser page and reports each stage to its
 * callback as an event code. A click reports 3, a download start 5 and a URL open 9. A download's
 * completion, failure and install report 6, 7 and 8 through the tag attached to it.
 */
package com.baidu.appx.ads;

import android.app.Activity;

import com.baidu.appx.app_download.CompleteReceiver;
import com.baidu.appx.app_download.DownloadManager;
import com.baidu.appx.model.AdBase;
import com.baidu.appx.uikit.BDActivity;
import com.baidu.appx.uikit.InnerBrowserController;

public class ClickHandler implements CompleteReceiver.DownloadListener, InnerBrowserController.Listener {

    public interface ClickCallback {
        void onEvent(AdBase adItem, int eventCode);

        Activity getActivity(ClickHandler clickHandler);
    };

    protected static class AdEventTag {
        public AdBase ad;
        public int handlerId;

        public AdEventTag(AdBase adItem, int handlerId) {
            ad = adItem;
            this.handlerId = handlerId;
        }
    };

    /**
     * Each handler takes its own id from a static counter, so download events tagged by another
     * handler are ignored.
     */
    private int instanceId;
    protected static int nextInstanceId = 1;
    protected static int allocateInstanceId() {
        int id = nextInstanceId;
        ++nextInstanceId;
        return id;
    }
    
    private ClickCallback callback;

    public ClickHandler(ClickCallback callback) {
        instanceId = allocateInstanceId();
        this.callback = callback;
    }

    /**
     * After release, clicks are ignored and download events are dropped.
     */
    public void release() {
        callback = null;
    }

    private void onDownloadEvent(Object tag, int eventCode) {
        if (callback != null && tag instanceof AdEventTag) {
            AdEventTag adEventTag = (AdEventTag) tag;
            if (adEventTag.handlerId == instanceId) {
                callback.onEvent(adEventTag.ad, eventCode);
            }
        }
    }

    private void downloadApp(AdBase ad) {
        callback.onEvent(ad, 5);
        // The tag goes along with the download and comes back in the completion callbacks,
        // carrying the ad and this handler's id.
        DownloadManager.getInstance().download(callback.getActivity(this), ad.getClickUrl(),
                ad.getDownloadName(), this, new AdEventTag(ad, instanceId));
    }

    private void openUrl(AdBase ad) {
        callback.onEvent(ad, 9);
        BDActivity.launch(callback.getActivity(this), new InnerBrowserController(ad.getClickUrl(), this));
    }

    public void onAdClick(AdBase ad, boolean reportEvent) {
        // An empty click URL stops the click before any event is reported.
        if (ad == null || ad.getClickUrl().isEmpty() || callback == null) {
            return;
        }

        if (reportEvent && callback != null) {
            callback.onEvent(ad, 3);
        }

        // Any other click type reports only the click event.
        switch (ad.getClickType()) {
        case 0: {
            downloadApp(ad);
            break;
        }

        case 1: {
            openUrl(ad);
            break;
        }
        }
    }

    @Override
    public void onDownloadComplete(Object tag) {
        onDownloadEvent(tag, 6);
    }

    @Override
    public void onDownloadFailed(Object tag) {
        onDownloadEvent(tag, 7);
    }

    @Override
    public void onInstallComplete(Object tag) {
        onDownloadEvent(tag, 8);

    }

    @Override
    public void onPageClosed() {
        return;
    }

    @Override
    public void onPageLoaded() {
        return;
    }
}
