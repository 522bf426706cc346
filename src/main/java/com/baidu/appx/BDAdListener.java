package com.baidu.appx;

/**
 * Callbacks for an ad's load result and for its view being shown, clicked or starting a new
 * intent.
 */
public interface BDAdListener {
    void onAdvertisementDataDidLoadSuccess();

    void onAdvertisementDataDidLoadFailure();

    void onAdvertisementViewDidShow();

    void onAdvertisementViewDidClick();

    void onAdvertisementViewWillStartNewIntent();
}
