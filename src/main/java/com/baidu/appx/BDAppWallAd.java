/*
 * Wraps an ad list manager set up for ad type 6 in an app-wall API. Construct it, call loadAd,
 * check isLoaded, then call doShowAppWall to open a wall screen for the loaded ads; destroy
 * releases the manager.
 */
package com.baidu.appx;

import android.app.Activity;

import com.baidu.appx.ads.AdListManager;
import com.baidu.appx.ui.WallView;
import com.baidu.appx.uikit.BDActivity;
import com.baidu.appx.util.AppLog;

/**
 * 应用墙
 *
 */
public class BDAppWallAd {

    private AdListManager wallManager = new AdListManager();

    public BDAppWallAd(Activity activity, String appid, String adPlacementId) {
        BaiduAppX.init(activity.getApplicationContext(), appid);

        wallManager.adType = 6;
        wallManager.placementId = adPlacementId;
        wallManager.activity = activity;
    }

    public void destroy() {
        if (wallManager != null) {
            wallManager.releaseResources();
            // Nulling the field makes a second destroy call do nothing.
            wallManager = null;
        }
    }

    public void doShowAppWall() {
        if (isLoaded()) {
            // The wall view gets the same manager that loaded the ads, so it works with whatever
            // ads that manager holds now.
            BDActivity.launch(wallManager.activity, new WallView(wallManager));
        } else {
            AppLog.logInfo("wall data not loaded!");
        }
    }

    public boolean isLoaded() {
        return wallManager.hasAds();
    }

    public void loadAd() {
        wallManager.startLoad();
    }
}
