package com.baidu.appx.app_download;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.baidu.appx.util.AppLog;
import com.baidu.appx.util.StringUtils;

import java.io.File;
import java.util.Locale;

/**
 * Starts downloads through the system download manager; CompleteReceiver reports how they end.
 */
public class DownloadManager {

    private static DownloadManager instance = null;

    /**
     * One instance per process, created on first use under the class lock.
     */
    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    private DownloadManager() {
    }

    /**
     * Enqueues url into the Download folder of the app's external files (the public Download
     * folder when that is unavailable), titled name. The file is named name, else the URL's file
     * name, else "unknown.apk". A listener is registered with CompleteReceiver under the returned
     * id; when nothing can be enqueued it gets onDownloadFailed at once and -1 is returned.
     */
    public long download(Activity activity, String url, String name,
            CompleteReceiver.DownloadListener listener, Object tag) {
        try {
            Uri uri = Uri.parse(url);
            String fileName = StringUtils.isEmpty(name) ? StringUtils.getFileName(uri.getPath()) : name;
            // Slashes become underscores so that the name cannot add directories: "a/b.apk" gives
            // "a_b.apk". An empty result gives "unknown.apk".
            fileName = fileName.isEmpty() ? "unknown.apk" : fileName.replace('/', '_');

            android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(uri);
            // The title uses the given name as it is, slashes included.
            request.setTitle(StringUtils.isEmpty(name) ? fileName : name);
            request.setNotificationVisibility(
                    android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            if (fileName.toLowerCase(Locale.US).endsWith(".apk")) {
                // Lets a tap on the completed notification open the installer.
                request.setMimeType("application/vnd.android.package-archive");
            }
            // This is null when external storage is not available.
            File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir != null) {
                request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, fileName);
            } else {
                dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            }
            // This is the expected path. CompleteReceiver prefers the local file URI that the
            // system reports once the download ends.
            File file = new File(dir, fileName);
            // A file left by an earlier download would otherwise be reported in place of the new one.
            file.delete();

            android.app.DownloadManager dm = (android.app.DownloadManager) activity
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            long id = dm.enqueue(request);
            AppLog.logInfo("download " + id + " started: " + url);
            CompleteReceiver.register(id, listener, tag, file.getAbsolutePath(), name);
            return id;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        // Reached only after an exception. The listener hears of the failure before this method
        // returns.
        if (listener != null) {
            listener.onDownloadFailed(tag);
        }
        return -1;
    }

    public long startDownload(Activity activity, String url, String fileName) {
        // No listener is given, so nothing is registered and the end of the download is not
        // reported.
        return download(activity, url, fileName, null, null);
    }
}
