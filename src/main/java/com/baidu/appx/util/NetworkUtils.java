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
    private static ExecutorService executor;

    /**
     * Routes through the system default HTTP proxy only when isProxyNetwork() reports one on a
     * mobile connection; otherwise the connection is opened directly.
     */
    public static URLConnection openConnectionViaProxy(URL url)
            throws IOException
    {
        if (isProxyNetwork()) {
            String proxyHost = Proxy.getDefaultHost();
            int proxyPort = Proxy.getDefaultPort();
            // Both a host and a port are required; a port of -1 means no proxy is set, so the code
            // falls back to a direct connection.
            if (!TextUtils.isEmpty(proxyHost) && proxyPort != -1) {
                java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(proxyHost,
                                                                                                          proxyPort));
                return url.openConnection(proxy);
            }
        }

        return url.openConnection();
    }

    /**
     * Returns true only on a mobile connection that has a default proxy. Wi-Fi, no connection or a
     * missing service all give false.
     */
    public static boolean isProxyNetwork()
    {
        ConnectivityManager connMgr = (ConnectivityManager)AppInfo.getAppContext().getSystemService(
                "connectivity");
        if (connMgr == null) {
            return false;
        }

        NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
        if (netInfo == null) {
            return false;
        }

        // Type 1 is ConnectivityManager.TYPE_WIFI and type 0 is TYPE_MOBILE. Any other type falls
        // through to false.
        if (netInfo.getType() != 1) {
            if (netInfo.getType() == 0) {
                return hasDefaultProxy();
            }
        }
        return false;
    }

    public static boolean isNetworkAvailable()
    {
        Context ctx = AppInfo.getAppContext();
        // With no app context the network is assumed to be available, so callers still try to
        // connect.
        if (ctx == null) {
            return true;
        }
        ConnectivityManager connMgr = (ConnectivityManager)ctx.getSystemService("connectivity");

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
     * Created lazily and not synchronized, so the first calls should come from one thread;
     * initExecutor() exists to create it early.
     */
    public static ExecutorService getExecutor()
    {
        if (NetworkUtils.executor == null) {
            NetworkUtils.executor = Executors.newCachedThreadPool();
        }
        return NetworkUtils.executor;
    }

    public static void initExecutor()
    {
        getExecutor();
    }

    /**
     * Maps TelephonyManager types GPRS/EDGE (1, 2) to 1, CDMA (4) to 2 and LTE (13) to 8. Every
     * other type gives 0. Its codes differ from getConnectionType().
     */
    public static int getNetworkTypeCode()
    {
        Context ctx = AppInfo.getAppContext();
        TelephonyManager tm = (TelephonyManager)ctx.getSystemService("phone");
        int code = 0;
        // Throws if the "phone" service is unavailable, because tm is not null-checked.
        switch (tm.getNetworkType()) {
            case 1:
            case 2:
                code = 1;
                break;
            case 4:
                code = 2;
                break;
            case 13:
                code = 8;
                break;
        }

        return code;
    }

    // 0 = none/unknown, 1 = Wi-Fi, 2 = 2G, 3 = 3G, 4 = LTE
    public static int getConnectionType()
    {
        Context ctx = AppInfo.getAppContext();
        ConnectivityManager connMgr = (ConnectivityManager)ctx.getSystemService("connectivity");
        int code = 0;
        if (connMgr == null) {
            return 0;
        }
        NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
        if (netInfo == null) {
            return 0;
        }

        String name = netInfo.getTypeName();
        if ("WIFI".equals(name)) {
            return 1;
        }
        // Mobile subtypes are grouped by TelephonyManager type: 2G types give 2, 3G types give 3
        // and LTE (13) gives 4. An unlisted subtype, or a type name that is neither WIFI nor
        // MOBILE, keeps 0.
        if ("MOBILE".equals(name)) {
            TelephonyManager tm = (TelephonyManager)ctx.getSystemService("phone");
            switch (tm.getNetworkType()) {

                case 1:
                case 2:
                case 4:
                case 7:
                case 11:
                    code = 2;
                    break;
                case 3:
                case 5:
                case 6:
                case 8:
                case 9:
                case 10:
                case 12:
                case 14:
                case 15:
                    code = 3;
                    break;
                case 13:
                    code = 4;
                    break;
            }
        }

        return code;
    }

    private static boolean hasDefaultProxy()
    {
        return (!TextUtils.isEmpty(Proxy.getDefaultHost())) && (Proxy.getDefaultPort() != -1);
    }
}
