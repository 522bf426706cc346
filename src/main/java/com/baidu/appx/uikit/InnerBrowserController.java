/*
 * Shows a BrowserView for one URL inside the hosting activity with JavaScript enabled, reports
 * page loads and closure to a Listener, and passes web-view downloads to DownloadManager. The
 * activity is stored in onCreate and used by onDownloadStart, so downloads rely on onCreate having
 * run. onDestroy reports the page as closed, then clears the listener and the activity.
 */
package com.baidu.appx.uikit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.baidu.appx.app_download.DownloadManager;
import com.baidu.appx.ui.BrowserView;
import com.baidu.appx.util.AppLog;
import com.baidu.appx.util.StringUtils;

public class InnerBrowserController extends Controller.ControllerBase
        implements BrowserView.Callback, DownloadListener
{
    /**
     * Set in onCreate and cleared in onDestroy; it is the context handed to DownloadManager.
     */
    private Activity activity;
    private InnerBrowserController.Listener listener;
    private String url;

    public InnerBrowserController(String url, InnerBrowserController.Listener listener)
    {
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void onDestroy()
    {
        if (this.listener != null) {
            this.listener.onPageClosed();
            // Clearing the listener makes onPageClosed fire at most once and stops any later
            // onPageLoaded calls.
            this.listener = null;
        }
        this.activity = null;
        super.onDestroy();
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState, Activity activity)
    {
        super.onCreate(savedInstanceState, activity);
        this.activity = activity;
        BrowserView bv = new BrowserView(activity, this.url, this);
        activity.setContentView(bv);

        WebView webView = bv.getWebView();
        webView.setDownloadListener(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
    }

    @Override
    public void onUrlLoading(String newUrl, boolean loaded)
    {
        // Only a finished load (loaded true) is reported; the start of navigation is ignored.
        if ((loaded) && (this.listener != null)) {
            this.listener.onPageLoaded();
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength)
    {
        AppLog.logInfo("innerbrower start to load url:" + url);
        String fileName = StringUtils.getFileName(url);
        try {
            DownloadManager.getInstance().startDownload(this.activity, url, fileName.isEmpty() ? "unknown.apk" :
                    fileName);
        } catch (Exception e) {
            AppLog.logInfo("Webview loading exception with : ");
            AppLog.logException(e);
        }
    }

    public static abstract interface Listener
    {
        public abstract void onPageLoaded();

        public abstract void onPageClosed();
    }
}
