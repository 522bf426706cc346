/*
 * Sends an HttpRequest as an HTTP POST and reads the reply into a ResponseData, then reports the
 * outcome to a Callback on the main thread. start picks a path based on the calling thread: on the
 * main looper it hands executeRequest to the NetworkUtils executor, and on any other thread it
 * runs it directly. executeRequest opens the connection, writes the headers and body, requires a
 * 2xx status and reads the body in chunks, checking isAborted between steps. Failures pass through
 * handleError, which either schedules another attempt after retryDelay or delivers the error.
 */
package com.baidu.appx.http;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.baidu.appx.model.AdError;
import com.baidu.appx.util.AppLog;
import com.baidu.appx.util.NetworkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;

public class HttpConnection {

    public HttpRequest request;
    public ResponseData<?> response;
    public Callback callback;

    public int timeout = 15 * 1000; // 15s
    /**
     * shouldRetry decrements this before testing it. From 3, the first failure leaves 2 and
     * retries, the second leaves 1 and retries, and the third leaves 0 and delivers the error, so
     * there are at most three attempts.
     */
    public int retryCount = 3; // maximum try 3 times
    public int retryDelay = 3 * 1000; // 3s

    public Object tag;

    private boolean aborted = false;

    public HttpConnection(HttpRequest request, ResponseData<?> response) {
        this.request = request;
        this.response = response;
    }

    /**
     * The retry is posted to the main looper, so dispatchStart runs there and calls startAsync,
     * which submits the work to the executor again.
     */
    public void handleError(AdError error) {
        closeRequest();
        if (shouldRetry()) {
            AppLog.logWithTag("BDHttpConnection", "should retry to connect");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppLog.logWithTag("BDHttpConnection", "retry connection " + retryCount);
                    dispatchStart();
                }
            }, retryDelay);
        } else {
            AppLog.logWithTag("BDHttpConnection", "on call back error = " + error.toString());
            deliverResult(error, null);
        }
    }

    public void deliverResult(final AdError error, final Object object) {
        if (callback != null) {
            // The callback is captured now, so the posted runnable calls the one set when the
            // result was posted, even if the field changes later.
            final HttpConnection self = this;
            final Callback cb = callback;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AppLog.logWithTag("BDHttpConnection", "------------ connection finished -- \n"
                            + AppLog.formatObject(request) + AppLog.formatObject(response));
                    cb.onResult(self, error, object);
                }
            });
        } else {
            AppLog.logWithTag("BDHttpConnection", "------------ connection finished (no callback) -- \n"
                    + AppLog.formatObject(request) + AppLog.formatObject(response));
        }
    }

    public void handleNetError(String message) {
        AppLog.logWithTag("BDHttpConnection", "on net error");
        handleError(AdError.create(-2, message));
    }

    public boolean isAborted() {
        return aborted;
    }

    public void start() {
        applyKeepAliveWorkaround();
        dispatchStart();
    }

    public void startAsync() {
        // dispatch in thread pool
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("This thread(non_ui) forbids invoke.");
        }
        submitTask();
    }

    public void executeRequest() {
        // should be executed in background thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("This thread(ui) forbids invoke.");
        }

        if (!NetworkUtils.isNetworkAvailable()) {
            handleNetUnavailable();
            return;
        }

        if (isAborted()) {
            endRequest();
            return;
        }

        try {
            HttpURLConnection connection = openConnection();
            addHeaders(connection);
            writeBody(connection);

            AppLog.logWithTag("BDHttpConnection", "------------------------ connection starting -- "
                    + AppLog.formatObject(request));

            // getResponseCode sends the request and blocks until the status line arrives or the
            // read timeout expires.
            AdError error = checkStatusCode(connection.getResponseCode());
            if (null != error) {
                AppLog.logWithTag("BDHttpConnection", "error " + error.message);
                handleError(error);
            } else {
                if (isAborted()) {
                    endRequest();
                    return;
                }

                readResponse(connection);
                response.complete();
                // A 2xx status still delivers whatever error the ResponseData reports after
                // complete, together with its result.
                finishSuccess();
                return;
            }
        } catch (IOException e) {
            AppLog.logException(e);
            handleNetworkError();
        } catch (Exception e) {
            AppLog.logException(e);
            handleUnknownError();
        } finally {
            closeRequest();
        }
    }

    public void finishSuccess() {
        closeRequest();
        deliverResult(response.getError(), response.getResult());
    }

    private void applyKeepAliveWorkaround() {
        // Below API level 8 this turns off HTTP keep-alive for the whole process, not only for
        // this connection.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    private void dispatchStart() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            startAsync();
        } else {
            executeRequest();
        }
    }

    private void submitTask() {
        NetworkUtils.getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    executeRequest();
                } catch (Exception e) {
                    AppLog.logException(e);
                    handleUnknownError();
                }
            }
        });
    }

    private HttpURLConnection openConnection() throws IOException {
        URL url = new URL(request.getUrl());
        HttpURLConnection result = null;

        if (NetworkUtils.isProxyNetwork()) {
            result = (HttpURLConnection) NetworkUtils.openConnectionViaProxy(url);
        } else {
            result = (HttpURLConnection) url.openConnection();
        }

        // The method is always POST. doOutput must be true for writeBody's getOutputStream call,
        // and the 15000 ms timeout applies to both connect and read.
        result.setRequestMethod("POST");
        result.setConnectTimeout(timeout);
        result.setReadTimeout(timeout);
        result.setUseCaches(false);
        result.setDoInput(true);
        result.setDoOutput(true);
        return result;
    }

    private void addHeaders(HttpURLConnection connection) {
        HashMap<String, String> headers = request.getHeaders();
        if (null == headers) {
            return;
        }
        Set<String> keySet = headers.keySet();
        for (String key : keySet) {
            String value = headers.get(key);
            // addRequestProperty appends values instead of replacing them, so keys already set on
            // the connection keep their earlier values too.
            connection.addRequestProperty(key, value);
        }
    }

    private void writeBody(HttpURLConnection connection) throws IOException {
        OutputStream stream = connection.getOutputStream();
        // A null body throws NullPointerException here, which executeRequest reports as the
        // unknown error.
        stream.write(request.getBody());
        stream.flush();
    }

    // success must return 2xx
    private AdError checkStatusCode(int statusCode) {
        // For example, 204 passes, while 199 and 304 both fail with code -2 and the message "http
        // status code 304".
        if (statusCode < 200 || statusCode >= 300) {
            return AdError.create(-2, "http status code " + statusCode);
        }
        return null;
    }

    /**
     * @return data read success or not
     */
    private boolean readResponse(HttpURLConnection connection) throws IOException {
        AppLog.logWithTag("BDHttpConnection", "start read data in thread id " + Thread.currentThread().getId());
        response.reset();
        byte[] bytes = new byte[512];
        InputStream stream = connection.getInputStream();
        while (true) {
            // read may fill fewer than 512 bytes, so only len bytes are appended. A return of -1
            // marks the end of the stream.
            int len = stream.read(bytes);
            if (len == -1) {
                break;
            }
            response.append(bytes, len);
            if (isAborted()) {
                endRequest();
                return false;
            }
        }
        response.finish();
        // Disconnect happens only after a full read. The abort and exception paths leave the
        // connection undisconnected.
        disconnectQuietly(connection);
        return true;
    }

    private void closeRequest() {
        if (response != null) {
            response.finish();
        }
    }


    private void disconnectQuietly(HttpURLConnection connection) {
        try {
            if (connection != null) {
                connection.disconnect();
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * The error codes used here are -1 when no network is available, -2 for network and status
     * failures, and Integer.MIN_VALUE for anything else.
     */
    public void handleNetUnavailable() {
        handleError(AdError.create(-1, "Net not available"));
    }

    public void handleNetworkError() {
        handleNetError("network error");
    }

    public void handleUnknownError() {
        handleError(AdError.create(Integer.MIN_VALUE, "unknow error"));
    }

    public void endRequest() {
        closeRequest();
    }

    public boolean shouldRetry() {
        retryCount--;
        return retryCount > 0;
    }
}
