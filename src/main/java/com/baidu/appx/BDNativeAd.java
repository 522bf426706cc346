/*
 * Exposes native ads as simple value objects. The constructor sets up a multi-ad controller with
 * type 0 and a listener that filters incoming ads and, when a batch loads, wraps each ad in an
 * AdInfo. loadAd starts a load, and isLoaded and getAdInfos read the wrapped list. Each AdInfo
 * reports shows and clicks back through the same controller, and destroy releases that controller.
 */
package com.baidu.appx;

import android.app.Activity;

import com.baidu.appx.ads.MultiAdController;
import com.baidu.appx.data.AdData;

import java.util.ArrayList;
import java.util.Locale;

public class BDNativeAd {

    private MultiAdController nativeManager = new MultiAdController();
    /**
     * Replaced as a whole on each successful load and never changed in place; it stays empty until
     * the first success.
     */
    private ArrayList<AdInfo> adInfos = new ArrayList<>();

    /**
     * These values match the click types the click handler switches on: 0 downloads an app and 1
     * opens the URL in an in-app browser page.
     */
    public static final int AdClickTypeDownloadApp = 0x00;
    public static final int AdClickTypeOpenUrl = 0x01;
    
    /**
     * Non-static, so each AdInfo can reach the enclosing object's controller; its getters pass
     * straight through to the wrapped ad data.
     */
    public class AdInfo {
        
        protected AdData data;

        protected AdInfo(AdData adData) {
            data = adData;
        }

        public void didClick() {
            nativeManager.onAdClick(data, true);
        }

        public void didShow() {
            // Code 2 is the event the splash listener and the banner tracking code treat as a
            // show.
            nativeManager.reportAdEvent(data, 2);
        }

        public int getClickType() {
            return data.getClickType();
        }

        public String getClickUrl() {
            return data.getClickUrl();
        }

        public String getDescription() {
            return data.getDescription();
        }

        public String getDownloadNum() {
            return data.getDownloadNum();
        }

        public String getFileSize() {
            return data.getFileSize();
        }

        public int getIconHeight() {
            return data.getIconHeight();
        }

        public String getIconUrl() {
            return data.getIconUrl();
        }

        public int getIconWidth() {
            return data.getIconWidth();
        }

        public int getImageHeight() {
            return data.getImageHeight();
        }

        public String getImageUrl() {
            return data.getImageUrl();
        }

        public int getImageWidth() {
            return data.getImageWidth();
        }

        public String getRating() {
            return data.getRating();
        }

        public String getTitle() {
            return data.getTitle();
        }

        @Override
        public String toString() {
            return String.format(
                    Locale.getDefault(),
                    "<AdInfo: title=%s, iconUrl=%s, iconSize={%d,%d}, imageUrl=%s, imageSize={%d,%d}, clickType=%d, clickUrl=%s, fileSize=%s, downloadNum=%s, rating=%s, description=%s >",
                    getTitle(),
                    getIconUrl(), getIconWidth(), getIconHeight(),
                    getImageUrl(), getImageWidth(), getImageHeight(),
                    getClickType(),
                    getClickUrl(),
                    getFileSize(),
                    getDownloadNum(),
                    getRating(),
                    getDescription());
        }
    }
    
    public BDNativeAd(Activity activity, String appid, String adPlacementId) {
        BaiduAppX.init(activity.getApplicationContext(), appid);

        nativeManager.activity = activity;
        nativeManager.placementId = adPlacementId;
        nativeManager.adType = 0;

        nativeManager.listener = new MultiAdController.AdEventListener() {
            @Override
            public void didUploadAdEventId(String adItemId, int eventCode) {
            }

            @Override
            public boolean isValidAdInfo(AdData adInfo, boolean isBatchResponse) {
                // An ad is kept only if its title, click URL and icon URL are all non-empty;
                // isBatchResponse does not change this rule.
                return adInfo.getTitle().length() > 0 && adInfo.getClickUrl().length() > 0 && adInfo.getIconUrl().length() > 0;
            }

            @Override
            public void multipleAdDidLoad(ArrayList<AdData> retAds, boolean success) {
                // On failure the previous list stays as it was, so ads from an earlier load remain
                // available.
                if(success) {
                    // The new list is built separately and assigned at the end, so a caller
                    // holding the old list never sees it change part-way.
                    ArrayList<AdInfo> temp = new ArrayList<>();
                    for (AdData adInfo : retAds) {
                        temp.add(new AdInfo(adInfo));
                    }
                    adInfos = temp;
                }
            }
        };
    }

    public void destroy() {
        if (nativeManager != null) {
            nativeManager.releaseResources();
            nativeManager = null;
        }
    }

    /**
     * Returns the field itself, not a copy; after a later successful load the caller's reference
     * still points at the older list.
     */
    public ArrayList<AdInfo> getAdInfos() {
        return adInfos;
    }

    /**
     * Reads the wrapped list rather than the controller, so this becomes true only after
     * multipleAdDidLoad has succeeded with at least one ad.
     */
    public boolean isLoaded() {
        return adInfos.size() > 0;
    }

    public void loadAd() {
        nativeManager.startLoad();
    }
}
