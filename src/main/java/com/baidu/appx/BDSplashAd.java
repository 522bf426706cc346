/*
 * Shows full-screen splash ads (type 7) and keeps a cache on disk so an ad can be shown before any
 * network load. The constructor reads the cached list back into the controller. It drops
 * incomplete items and discards the list once its TTL has passed, and checking the TTL also sets
 * the controller's refresh interval. Each successful load overwrites the cache, and controller
 * events are turned into SplashAdListener callbacks. showAd opens the splash screen only when ads
 * are present and the device is in portrait.
 */
package com.baidu.appx;

import android.app.Activity;

import com.baidu.appx.ads.MultiAdController;
import com.baidu.appx.data.AdData;
import com.baidu.appx.ui.SplashView;
import com.baidu.appx.uikit.BDActivity;
import com.baidu.appx.util.DeviceInfo;
import com.baidu.appx.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;

public class BDSplashAd {

    public interface SplashAdListener extends BDAdListener {
        void onAdvertisementViewDidHide();
    }
    
    /**
     * Set through setAdListener; it may stay null, and each callback site checks for that.
     */
    private SplashAdListener listener = null;

    private static final String cachePath;
    static {
        // One file shared by all instances, in the external storage directory; it holds the
        // serialized ad list followed by the save time.
        cachePath = FileUtils.getExternalStorageDir() + File.separator + "splashAdInfos.dat";
    }
    
    private MultiAdController manager = new MultiAdController();
    
    /**
     * Reads the file in the order saveAds wrote it: the list first, then the Date. Returns null
     * when the cache has expired; errors from opening or reading the file go up to the
     * constructor.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<AdData> loadCachedAds() throws IOException, ClassNotFoundException {
        FileInputStream fis = new FileInputStream(cachePath);
        // Class resolution is limited by isCacheClass, so a file that names any other class fails
        // with InvalidClassException before that class is loaded.
        ObjectInputStream ois = new ObjectInputStream(fis) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!isCacheClass(desc.getName())) {
                    closeQuietly(this);
                    throw new InvalidClassException(desc.getName(), "unexpected class in ad cache");
                }
                return super.resolveClass(desc);
            }
        };
        ArrayList<AdData> result;
        try {
            result = (ArrayList<AdData>) ois.readObject();
        
            if (result != null) {
                // The index moves on only when nothing was removed, because a removal shifts the
                // next item into slot i; for example [a, null, b] becomes [a, b].
                for (int i=0;i<result.size();) {
                    AdData adItem = result.get(i);
                    if (adItem == null || !adItem.isComplete()) {
                        result.remove(i);
                    } else {
                        ++i;
                    }
                }
            
            }
        
            // Expiry is checked after filtering, so the TTL comes from the first complete item.
            Date saveTime = (Date) ois.readObject();
            if (isCacheExpired(result, saveTime)) {
                result = null;
            }
        
        } finally {
            ois.close();
        }
        
        return result;
    }
    
    private static void closeQuietly(ObjectInputStream stream) {
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Array class names are unwrapped before the prefix check. For "[Lcom.baidu.appx.data.AdData;"
     * it skips one '[', sees 'L' and checks "com.baidu.appx.data.AdData;", giving true. "[I" is a
     * primitive array and passes because nothing follows the type letter. "[[" has no element type
     * and fails.
     */
    private static boolean isCacheClass(String name) {
        int start = 0;
        while (start < name.length() && name.charAt(start) == '[') {
            ++start;
        }
        if (start > 0) {
            if (start == name.length()) {
                return false;
            }
            if (name.charAt(start) != 'L') {
                return name.length() == start + 1;
            }
            name = name.substring(start + 1);
        }
        return name.startsWith("com.baidu.appx.") || name.startsWith("java.lang.") || name.startsWith("java.util.");
    }

    /**
     * Writes the list and then the current time, the layout loadCachedAds expects; the file is
     * truncated and rewritten on every save.
     */
    private void saveAds(Object ads) throws IOException {
        FileOutputStream fos = new FileOutputStream(cachePath);
        ObjectOutputStream oos = new ObjectOutputStream(fos);
        try {
            oos.writeObject(ads);
            
            Date saveTime = new Date();
            oos.writeObject(saveTime);
        } finally {
            oos.close();
        }
    }
    
    /**
     * Compares the TTL in seconds with the time since saving, and the remaining time becomes the
     * controller's refresh interval. With ttl 3600 and a save 600 s ago, interval is -3000: not
     * expired, refresh in 3000. With a save 4000 s ago, interval is 400: expired, refresh after 1.
     * A null or empty list never counts as expired and leaves the interval unchanged.
     */
    private boolean isCacheExpired(ArrayList<AdData> result, Date saveTime) {
        boolean expired = false;
        
        if (result != null && result.size() > 0) {
            AdData adInfo = result.get(0);
            long ttl = adInfo.getTtl();
            long now = System.currentTimeMillis();
            long elapsed = (now - saveTime.getTime()) / 1000L;
            long interval = elapsed - ttl;
            
            expired = interval > 0;
            interval = expired ? 1 : ttl - elapsed;
            manager.setRefreshInterval(interval);
        }
        
        return expired;
    }
    
    public BDSplashAd(Activity activity, String appid, String adPlacementId) {
        BaiduAppX.init(activity.getApplicationContext(), appid);
        
        manager.adType = 7;
        manager.activity = activity;
        manager.placementId = adPlacementId;
        
        // A missing or unreadable cache is only logged; adList then keeps its previous value and a
        // normal load can still run.
        try {
            manager.adList = loadCachedAds();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        manager.listener = new MultiAdController.AdEventListener() {
            @Override
            public void didUploadAdEventId(String adItemId, int eventCode) {
                if (listener == null) {
                    return;
                }
                
                // Codes 2, 3 and 4 map to show, click and hide. Codes 8 and 9 both mean another
                // screen is about to start; these are the codes the click handler sends after an
                // install and before opening a URL. Other codes are ignored.
                switch (eventCode) {
                case 2: {
                    listener.onAdvertisementViewDidShow();
                    break;
                }
                
                case 3: {
                    listener.onAdvertisementViewDidClick();
                    break;
                }
                
                case 4: {
                    listener.onAdvertisementViewDidHide();
                    break;
                }
                
                case 8:
                case 9: {
                    listener.onAdvertisementViewWillStartNewIntent();
                    break;
                }
                }
            }

            @Override
            public boolean isValidAdInfo(AdData adInfo, boolean isBatchResponse) {
                // A batch response must already have a locally stored image, while a single
                // response only needs an image URL.
                return adInfo.isValid() && 
                        (isBatchResponse ? !adInfo.getLocalImagePath().isEmpty() : !adInfo.getImageUrl().isEmpty());
            }

            @Override
            public void multipleAdDidLoad(ArrayList<AdData> retAds, boolean success) {
                if (success) {
                    try {
                        // The cache is saved before the success callback; a failed write is only
                        // logged and does not turn the load into a failure.
                        saveAds(retAds);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (listener != null) {
                        listener.onAdvertisementDataDidLoadSuccess();
                    }
                } else {
                    if (listener != null) {
                        listener.onAdvertisementDataDidLoadFailure();
                    }
                }
            }
              
        };
    }

    /**
     * Also clears the listener, so events that arrive after destroy produce no callbacks.
     */
    public void destroy() {
        if (manager != null) {
            manager.releaseResources();
        }
        
        manager = null;
        listener = null;
    }

    public boolean isLoaded() {
        return manager.hasAds();
    }
    
    public void loadAd() {
        manager.startLoad();
    }

    public void setAdListener(SplashAdListener adListener) {
        listener = adListener;
    }

    public boolean showAd() {
        if (isLoaded()) {
            // Landscape is refused even when ads are loaded; the caller gets false in both cases.
            if (!DeviceInfo.isPortrait(manager.activity)) {
                return false;
            }
            
            SplashView splashView = new SplashView(manager);
            BDActivity.launch(manager.activity, splashView);
            return true;
        } else {
            return false;
        }
    }
    
}
