package com.baidu.appx.http;

import com.baidu.appx.model.AdError;

public interface Callback {
    void onResult(HttpConnection connection, AdError error, Object result);
}
