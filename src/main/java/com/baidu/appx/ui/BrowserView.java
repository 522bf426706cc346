package com.baidu.appx.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * A full-size WebView that keeps navigation inside itself and reports page loads to the callback.
 */
public class BrowserView extends FrameLayout
{
    private WebView webView;
    private BrowserView.Callback callback;

    public BrowserView(Activity activity, String url, BrowserView.Callback callback)
    {
        super(activity);
        this.callback = callback;
        this.webView = new WebView(activity);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String pageUrl, Bitmap favicon)
            {
                super.onPageStarted(view, pageUrl, favicon);
                notifyLoading(pageUrl, false);
            }

            @Override
            public void onPageFinished(WebView view, String pageUrl)
            {
                super.onPageFinished(view, pageUrl);
                notifyLoading(pageUrl, true);
            }
        });
        addView(this.webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if ((url != null) && (url.length() > 0)) {
            this.webView.loadUrl(url);
        }
    }

    private void notifyLoading(String pageUrl, boolean loaded)
    {
        if (this.callback != null) {
            this.callback.onUrlLoading(pageUrl, loaded);
        }
    }

    public WebView getWebView()
    {
        return this.webView;
    }

    public static abstract interface Callback
    {
        /**
         * Called with loaded = false when a page starts loading and true when it has finished.
         */
        public abstract void onUrlLoading(String url, boolean loaded);
    }
}
