/*
 * Singleton that downloads images by URL into an app cache folder and reports the file path
 * through a callback. loadImageWithKey returns at once: cached files and empty URLs are reported
 * synchronously on the caller's thread, while others are posted as a parameter map to a background
 * HandlerThread. handleDownload writes the file there and posts the same map to mainHandler, which
 * invokes the callback. Both handlers route through this object's handleMessage, which dispatches
 * on msg.what.
 */
package com.baidu.appx.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.baidu.appx.crypto.Md5;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class ImageDownloader implements Handler.Callback {

    public static interface DownloadCallback {
        void onFinished(Error error, String url, String filePath);
    }

    /**
     * Built once when the class loads, so AppInfo.setContext must already have run for the path to
     * point at a real cache directory.
     */
    private static final String cacheDir = FileUtils.getCacheDirPath(AppInfo.getAppContext()) + "/com.baidu.appx.images.downloads/";

    private Handler mainHandler;
    private Handler workHandler;
    private HandlerThread workThread;

    private ImageDownloader() {
        initHandlers();

        ensureCacheDir();
    }

    /**
     * The holder class defers construction to the first call, and class initialization makes it
     * happen once.
     */
    public static ImageDownloader getInstance() {
        return InstanceHolder.instance;
    }

    private void ensureCacheDir() {
        File dir = new File(cacheDir);
        if (!dir.exists()) {
            dir.mkdir();
        }
    }

    private void initHandlers() {
        workThread = new HandlerThread("AppxLoadImg");
        workThread.start();
        workHandler = new Handler(workThread.getLooper(), this);
        // No looper is given, so results go to the looper of the thread that first calls
        // getInstance; that thread must have one.
        mainHandler = new Handler(this);
    }

    public void loadImage(String urlString, DownloadCallback callback) {
        loadImageWithKey(urlString, "", callback);
    }

    /**
     * A non-empty key prefixes the file name, so one URL can be cached under several keys;
     * duplicate requests for a file not yet on disk each queue their own download.
     */
    public void loadImageWithKey(String urlString, String key, DownloadCallback callback) {

        if (StringUtils.isEmpty(urlString)) {
            notifyCallback(callback, new Error("DownloadImageMng: url cannot be empty!"), urlString, "");
            return;
        }
        String fileName = buildCachePath(urlString, key);

        File file = new File(fileName);
        if (file.exists()) {
            notifyCallback(callback, null, urlString, fileName);
        } else {
            // These map keys are read back by handleDownload and handleCallback and must stay in
            // step.
            HashMap<String, Object> param = new HashMap<String, Object>();
            param.put("KEY_URL", urlString);
            param.put("KEY_CALLBACK", callback);
            param.put("KEY_FILE_PATH", fileName);

            Message msg = new Message();
            msg.obj = param;
            msg.what = MSG_DOWNLOAD_TASK;
            workHandler.sendMessage(msg);
        }
    }

    private String buildCachePath(String url, String key) {
        key = StringUtils.nullToEmpty(key);
        return cacheDir + key + Md5.hexDigest(url.getBytes()) + StringUtils.getFileExtension(url, true);
    }

    /**
     * Returns null for any status other than 200 or any exception; on success the connection stays
     * open while the caller reads the stream.
     */
    private InputStream openStream(String url) {
        HttpURLConnection conn = null;
        try {
            URL targetURL = new URL(url);
            conn = (HttpURLConnection) targetURL.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(20 * 1000);

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                if (is != null) {
                    return new SkipInputStream(is);
                }
            }
            return null;
        } catch (Exception e) {
            if (conn != null) {
                conn.disconnect();
            }
            return null;
        }
    }

    private void notifyCallback(DownloadCallback callback, Error error, String url, String path) {
        if (callback != null) {
            callback.onFinished(error, url, StringUtils.nullToEmpty(path));
        }
    }

    private static final int MSG_DOWNLOAD_TASK = 0x3B5A;// Download a image
    private static final int MSG_HANDLE_RESULT = 0x3A5B;// Handle the download result.

    /**
     * Both handlers share this callback and branch on msg.what; returning false lets the Handler's
     * own handleMessage run.
     */
    @Override
    public boolean handleMessage(Message msg) {

        if (!(msg.obj instanceof HashMap<?, ?>)) {
            return false;
        }
        @SuppressWarnings("unchecked")
        HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;

        switch (msg.what) {
            case MSG_DOWNLOAD_TASK:
                handleDownload(msg, map);
                return true;
            case MSG_HANDLE_RESULT:
                handleCallback(msg, map);
                return true;
            default:
                return false;
        }
    }

    private void handleCallback(Message msg, HashMap<String, Object> map) {
        String url = (String) map.get("KEY_URL");
        String filePath = (String) map.get("KEY_FILE_PATH");
        DownloadCallback callback = (DownloadCallback) map.get("KEY_CALLBACK");
        notifyCallback(callback, null, url, filePath);
    }

    /**
     * Runs on the work thread, so downloads proceed one at a time in request order; a null stream
     * makes writeStreamToFile return without writing, and the error stays set.
     */
    private void handleDownload(Message msg, HashMap<String, Object> map) {
        String url = (String) map.get("KEY_URL");
        String filePath = (String) map.get("KEY_FILE_PATH");

        Error downloadError = null;
        InputStream ins = openStream(url);

        if (ins == null) {
            downloadError = new Error();
        }

        // The file is written under a temporary name and renamed when complete, so the cache
        // check never sees a partial download.
        String tempPath = filePath + ".part";
        try {

            FileUtils.writeStreamToFile(tempPath, ins);
            new File(tempPath).renameTo(new File(filePath));
        } catch (Exception e) {
            new File(tempPath).delete();
            downloadError = new Error(e);
        }

        // Removing the path makes handleCallback pass null instead of a file that may not exist.
        if (downloadError != null) {
            map.remove("KEY_FILE_PATH");
        }

        // A new Message is built because the incoming one is recycled by the looper after
        // dispatch.
        msg = new Message();
        msg.what = MSG_HANDLE_RESULT;
        msg.obj = map;
        mainHandler.sendMessage(msg);
    }

    private static class InstanceHolder {
        private static ImageDownloader instance = new ImageDownloader();
    }
}
