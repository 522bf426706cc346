/*
 * Network helpers that read state through AppInfo.getAppContext(): detecting a mobile network with
 * a system default proxy, opening URL connections through that proxy, checking availability,
 * mapping the current network to two different numeric codes, and supplying one shared cached
 * thread pool. openConnectionViaProxy builds on isProxyNetwork, which in turn uses
 * hasDefaultProxy.
 */
package com.baidu.appx.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkUtils
{
    /**
     * Created on the first getExecutor call and reused afterwards.
     */
    private static ExecutorService executor;

    /**
     * Routes through an HTTP proxy only when the active network is mobile and a default host and
     * port are set; every other case opens a direct connection.
     */
    public static URLConnection openConnectionViaProxy(URL url)
            throws IOException
    {
        if (isProxyNetwork()) {
            String proxyHost = Proxy.getDefaultHost();
            int proxyPort = Proxy.getDefaultPort();
            // The host and port are read again here to build the proxy address, and a missing
            // value still falls back to a direct connection.
            if (!TextUtils.isEmpty(proxyHost) && proxyPort != -1) {
                java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(proxyHost,
                                                                                                          proxyPort));
                return url.openConnection(proxy);
            }
        }

        return url.openConnection();
    }

    public static boolean isProxyNetwork()
    {
        ConnectivityManager connMgr = (ConnectivityManager)AppInfo.getAppContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) {
            return false;
        }

        NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
        if (netInfo == null) {
            return false;
        }

        // Any type other than Wi-Fi and mobile falls through to false.
        if (netInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            // Wi-Fi returns false even when a default proxy is configured.
            if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return hasDefaultProxy();
            }
        }
        return false;
    }

    /**
     * Returns true when there is no app context, false when there is no connectivity service or
     * active network, and otherwise the active network's isAvailable().
     */
    public static boolean isNetworkAvailable()
    {
        Context ctx = AppInfo.getAppContext();
        if (ctx == null) {
            return true;
        }
        ConnectivityManager connMgr = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connMgr == null) {
            return false;
        }
        NetworkInfo netInfo = connMgr.getActiveNetworkInfo();

        if (netInfo == null) {
            return false;
        }
        return netInfo.isAvailable();
    }

    /**
     * Returns the same cached thread pool on every call after the first.
     */
    public static ExecutorService getExecutor()
    {
        if (NetworkUtils.executor == null) {
            NetworkUtils.executor = Executors.newCachedThreadPool();
        }
        return NetworkUtils.executor;
    }

    /**
     * Creates the pool ahead of its first use.
     */
    public static void initExecutor()
    {
        getExecutor();
    }

    /**
     * Maps TelephonyManager types GPRS/EDGE to 1, CDMA to 2 and LTE to 8. Every
     * other type gives 0. Its codes differ from getConnectionType().
     */
    public static int getNetworkTypeCode()
    {
        Context ctx = AppInfo.getAppContext();
        TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        int code = 0;
        // Throws if the telephony service is unavailable, because tm is not null-checked.
        switch (tm.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
                code = 1;
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                code = 2;
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                code = 8;
                break;
        }

        return code;
    }

    // 0 = none/unknown, 1 = Wi-Fi, 2 = 2G, 3 = 3G, 4 = LTE
    public static int getConnectionType()
    {
        Context ctx = AppInfo.getAppContext();
        ConnectivityManager connMgr = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        int code = 0;
        if (connMgr == null) {
            return 0;
        }
        NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
        if (netInfo == null) {
            return 0;
        }

        // The type name string is compared, not the type constant; for example, an HSPA mobile
        // connection has name "MOBILE" and network type HSPA, which gives 3.
        String name = netInfo.getTypeName();
        if ("WIFI".equals(name)) {
            return 1;
        }
        // Mobile subtypes are grouped by TelephonyManager type: 2G types give 2, 3G types give 3
        // and LTE gives 4. An unlisted subtype, or a type name that is neither WIFI nor
        // MOBILE, keeps 0.
        if ("MOBILE".equals(name)) {
            TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
            switch (tm.getNetworkType()) {

                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    code = 2;
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    code = 3;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    code = 4;
                    break;
            }
        }

        return code;
    }

    /**
     * android.net.Proxy reports -1 as the port when no proxy is set, so both a non-empty host and
     * a real port are required.
     */
    private static boolean hasDefaultProxy()
    {
        return (!TextUtils.isEmpty(Proxy.getDefaultHost())) && (Proxy.getDefaultPort() != -1);
    }
}
