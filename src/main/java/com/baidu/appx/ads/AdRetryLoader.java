/*
 * Runs one ad request at a time, with retries and a reload timeout, and hands sending, parsing and
 * result handling to a callback. requestLoad starts a fresh request unless one is already out.
 * onComplete either passes a parsed ad to the callback or reports failure and retries up to three
 * times. handleResult receives the final verdict after resource loading and can restart that
 * stage. Once started, the timeout calls requestLoad when it fires.
 */
package com.baidu.appx.ads;

import android.os.Handler;

import com.baidu.appx.protocol.AdTask;
import com.baidu.appx.model.AdError;
import com.baidu.appx.http.HttpConnection;

import org.json.JSONObject;

public class AdRetryLoader extends AdTask {
    
    public static interface AdLoaderCallback {
        long getRetryDelay(int retryCount);

        Object parseAd(JSONObject data);

        // once ad is loaded/parsed/processed
        void onAdLoaded(Object ad);
        
        void sendRequest();

        void onLoadResult(Object ad, boolean success);

        Object processAd(Object ad);
    }

    public AdLoaderCallback callback = null;
    
    /**
     * These flags track what is outstanding: a sent request, a posted retry and a posted timeout,
     * so each is started at most once at a time.
     */
    protected boolean requestPending = false;
    protected boolean delayPending = false;
    protected boolean timeoutPending = false;
    protected int retryCount = 0;
    
    protected Handler handler = null;
    protected Runnable retryRunnable = null;
    protected Runnable timeoutRunnable = null;

    public AdRetryLoader(AdLoaderCallback callback) {
        this.callback = callback;
    }
    
    private void startRequest(boolean retry) {
        // A fresh request resets the count and a retry adds one; onComplete compares it against 3.
        retryCount = retry ? retryCount + 1 : 0;
        requestPending = true;
        callback.sendRequest();
    }
    
    private void scheduleRetry(long delay) {
        // Zero or a negative delay runs the retry inside onComplete, so the new request is sent
        // before onComplete returns.
        if (delay <= 0) {
            startRequest(true);
        } else {
            ensureRetryRunnable();
            delayPending = true;
            handler.postDelayed(retryRunnable, delay);
        }
    }
    
    private void ensureHandler() {
        if (handler == null) {
            // The no-argument Handler constructor binds to the current thread's looper, so the
            // first call that needs it must come from a thread that has one.
            handler = new Handler();
        }
    }
    
    private void ensureRetryRunnable() {
        ensureHandler();
        if (retryRunnable == null) {
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    delayPending = false;
                    startRequest(true);
                }
            };
        }
    }

    private void cancelRetry() {
        if (delayPending) {
            delayPending = false;
            handler.removeCallbacks(retryRunnable);
        }
    }
    
    public void requestLoad() {
        // A second call while a request is out is ignored; any posted retry is cancelled because
        // this fresh request replaces it.
        if (requestPending) {
            return;
        }
        cancelRetry();
        startRequest(false);
    }

    public void startTimeout(long timeoutWindow) {
        if (timeoutPending) {
            return;
        }
        prepareTimeout();
        // values outside 20s..120s fall back to 30s
        timeoutWindow = timeoutWindow < 20000L || timeoutWindow > 120000L ?
                30000L : timeoutWindow;
        timeoutPending = true;
        handler.postDelayed(timeoutRunnable, timeoutWindow);
    }

    @Override
    public void onComplete(HttpConnection res, AdError error, JSONObject data) {
        requestPending = false;
        if (callback == null) {
            return;
        }
        
        Object adItem = callback.parseAd(data);
        if (adItem != null) {
            adItem = callback.processAd(adItem);
            callback.onAdLoaded(adItem);
        } else {
            // The first request starts with count 0. Three failures schedule retries 1, 2 and 3,
            // and the fourth failure stops, so at most four requests are sent; each failure is
            // reported with a null ad.
            if (retryCount < 3) {
                callback.onLoadResult(null, false);
                scheduleRetry(callback.getRetryDelay(retryCount + 1));
            } else {
                callback.onLoadResult(null, false);
            }
        }
    }

    public void handleResult(Object data, boolean success) {
        if (callback == null) {
            return;
        }
        
        // The result is reported first. On failure with retries left, the same ad goes back to
        // onAdLoaded, and this shares retryCount with the request retries.
        callback.onLoadResult(data, success);
        
        if (!success) {
            if (retryCount < 3) {
                ++retryCount;
                callback.onAdLoaded(data);
            }
        }
    }
    
    public void prepareTimeout() {
        ensureHandler();
        if (timeoutRunnable == null) {
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    // Clearing the flag first lets a later startTimeout post again.
                    timeoutPending = false;
                    requestLoad();
                }
            };
        }
    }
    
    public void cancelTimeout() {
        if (timeoutPending) {
            timeoutPending = false;
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * The callback is nulled, so later onComplete or handleResult calls do nothing.
     */
    public void reset() {
        cancelRetry();
        cancelTimeout();
        callback = null;
        handler = null;
        retryRunnable = null;
        timeoutRunnable = null;
    }
}
