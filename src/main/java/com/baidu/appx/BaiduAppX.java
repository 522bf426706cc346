package com.baidu.appx;

import android.content.Context;

import com.baidu.appx.ads.ResourceManager;
import com.baidu.appx.util.AppInfo;
import com.baidu.appx.util.NetworkUtils;

/**
 * Entry of the SDK: every ad keeps the application context here, and the first one starts the
 * network executor and the check of the server's icons.
 */
public class BaiduAppX {

    private static boolean started = false;

    /**
     * Every call replaces the stored context. The executor and the version fetch start only on the
     * first call in the process, and appid is not used here.
     */
    public static synchronized void init(Context context, String appid) {
        AppInfo.setContext(context);
        if (!started) {
            started = true;
            NetworkUtils.initExecutor();
            ResourceManager.getInstance().fetchVersion();
        }
    }
}
