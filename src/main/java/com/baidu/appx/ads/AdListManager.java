/*
 * Splits loaded app-wall ads into two lists by list type and acts as its own load listener. Each
 * successful batch clears both lists and fills them again; items of any other list type are
 * dropped, and a failed load leaves the previous lists in place.
 */
package com.baidu.appx.ads;

import com.baidu.appx.data.AdData;

import java.util.ArrayList;

public class AdListManager extends MultiAdController implements MultiAdController.AdEventListener {

    public ArrayList<AdData> adsType5 = new ArrayList<AdData>();
    public ArrayList<AdData> adsType4 = new ArrayList<AdData>();
    
    public AdListManager() {
        listener = this;
    }
    
    @Override
    public void didUploadAdEventId(String adItemId, int eventCode) {}

    @Override
    public boolean isValidAdInfo(AdData adInfo, boolean isBatchResponse) {
        // Besides title, click URL and icon URL, the brief and download count are required, and a
        // batch response also needs a locally stored icon.
        return adInfo.getTitle().length() > 0 && adInfo.getClickUrl().length() > 0 && adInfo.getIconUrl().length() > 0
                && adInfo.getBrief().length() > 0 && adInfo.getDownloadNum().length() > 0
               && (isBatchResponse ? adInfo.getLocalIconPath().length() > 0 : true);
    }

    @Override
    public void multipleAdDidLoad(ArrayList<AdData> retAds, boolean success) {
        if (!success) {
            return;
        }

        adsType5.clear();
        adsType4.clear();

        for (AdData ad : retAds) {
            switch (ad.getListType()) {
            case 5:
                adsType5.add(ad);
                break;

            case 4:
                adsType4.add(ad);
                break;
            }
        }
    }
}
