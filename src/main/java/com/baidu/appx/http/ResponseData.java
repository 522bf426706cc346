package com.baidu.appx.http;

import com.baidu.appx.model.AdError;

/**
 * Collects a response body: reset before reading, append for each chunk, finish after each
 * attempt, complete once the whole body has been read.
 */
public interface ResponseData<T> {

    void reset();

    void append(byte[] data, int len);

    void finish();

    void complete();

    AdError getError();

    T getResult();
}
