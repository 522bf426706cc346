package com.baidu.appx.app_download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.baidu.appx.util.AppLog;

import java.util.HashMap;
import java.util.Locale;

/**
 * Reports the end of registered downloads and the install of the packages they delivered. The
 * system creates a new instance per broadcast, so the registrations are kept in static maps.
 */
public class CompleteReceiver extends BroadcastReceiver {

    public interface DownloadListener {
        void onDownloadComplete(Object tag);

        void onDownloadFailed(Object tag);

        void onInstallComplete(Object tag);
    }

    private static class Registration {
        DownloadListener listener;
        Object tag;
        String localPath;
        String name;

        Registration(DownloadListener listener, Object tag, String localPath, String name) {
            this.listener = listener;
            this.tag = tag;
            this.localPath = localPath;
            this.name = name;
        }
    }

    /**
     * Guards both maps and installWatcher. Listeners are always called after the lock is released.
     */
    private static final Object lock = new Object();
    // download id -> registration, until the download ends
    private static final HashMap<Long, Registration> downloads = new HashMap<Long, Registration>();
    // package name -> registration, until that package is installed
    private static final HashMap<String, Registration> installs = new HashMap<String, Registration>();
    private static boolean installWatcher = false;

    /**
     * name is the expected package name or the download name. It is watched for install when the
     * package name cannot be read from the downloaded file and it looks like a package name (a
     * trailing ".apk" is dropped first).
     */
    public static void register(long id, DownloadListener listener, Object tag, String localPath, String name) {
        // With no listener nothing is recorded, so the end of this download is never reported.
        if (listener == null) {
            return;
        }
        synchronized (lock) {
            // Registering the same id again replaces the earlier registration.
            downloads.put(id, new Registration(listener, tag, localPath, name));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = (intent == null) ? null : intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // A missing extra gives -1. DownloadManager.download registers only ids it enqueued,
            // so -1 matches none of its registrations.
            onDownloadEnded(context, intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action) && intent.getData() != null) {
            Registration r;
            synchronized (lock) {
                // For a "package:" URI the scheme-specific part is the package name. Removing the
                // entry under the lock means only one receiver reports it, even when the manifest
                // receiver and the runtime receiver both get the broadcast.
                r = installs.remove(intent.getData().getSchemeSpecificPart());
            }
            if (r != null) {
                r.listener.onInstallComplete(r.tag);
            }
        }
    }

    private void onDownloadEnded(Context context, long id) {
        Registration r;
        synchronized (lock) {
            // Removing the entry before any work makes a repeated broadcast for the same id a
            // no-op.
            r = downloads.remove(id);
        }
        if (r == null) {
            return;
        }
        // The status stays -1 when the query fails or finds no row, and the download is then
        // reported as failed.
        int status = -1;
        String localPath = r.localPath;
        Cursor c = null;
        try {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            c = dm.query(new DownloadManager.Query().setFilterById(id));
            if (c != null && c.moveToFirst()) {
                status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                String uri = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                // Only file: URIs become a path. Other schemes keep the path given at
                // registration.
                if (uri != null && uri.startsWith("file:")) {
                    localPath = Uri.parse(uri).getPath();
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (status != DownloadManager.STATUS_SUCCESSFUL) {
            r.listener.onDownloadFailed(r.tag);
            return;
        }

        String pkg = readPackageName(context, localPath);
        if (pkg == null) {
            pkg = asPackageName(r.name);
        }
        if (pkg != null) {
            synchronized (lock) {
                // A later download of the same package replaces this entry, so only that later
                // listener hears of the install.
                installs.put(pkg, r);
            }
            watchInstalls(context);
        }
        r.listener.onDownloadComplete(r.tag);
    }

    private static String readPackageName(Context context, String path) {
        try {
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
            return (info == null) ? null : info.packageName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Examples: "com.example.app.APK" gives "com.example.app". "game.apk" gives null, because at
     * least two dot-separated parts are needed, each starting with a letter.
     */
    private static String asPackageName(String name) {
        if (name == null) {
            return null;
        }
        if (name.toLowerCase(Locale.US).endsWith(".apk")) {
            name = name.substring(0, name.length() - 4);
        }
        return name.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+") ? name : null;
    }

    /**
     * Since Android 8 a manifest receiver no longer gets PACKAGE_ADDED, so the process also
     * listens for it at runtime, once.
     */
    private static void watchInstalls(Context context) {
        synchronized (lock) {
            // The flag is set before registering. If registering throws, no later call tries
            // again.
            if (installWatcher) {
                return;
            }
            installWatcher = true;
        }
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            Context app = context.getApplicationContext();
            // RECEIVER_NOT_EXPORTED exists only from Android 13; earlier releases take no flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The receiver is never unregistered and lives as long as the application context.
                app.registerReceiver(new CompleteReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                app.registerReceiver(new CompleteReceiver(), filter);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
