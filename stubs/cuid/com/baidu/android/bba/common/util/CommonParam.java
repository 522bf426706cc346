// Stand-in replacement for the device-id library the SDK links against (not served by any
// registry): derives a stable per-device id from this device's ANDROID_ID.
package com.baidu.android.bba.common.util;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class CommonParam {

    private CommonParam() {
    }

    /** Upper-case hex MD5 of "cuid" + ANDROID_ID; the same device always gives the same id. */
    public static String getCUID(Context context) {
        String androidId = null;
        if (context != null) {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (androidId == null) {
            androidId = "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(("cuid" + androidId).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
