package com.baidu.appx.http;

import java.util.HashMap;

/**
 * What HttpConnection posts: the address, the header fields and the encoded body.
 */
public abstract class HttpRequest {

    public abstract String getUrl();

    public abstract byte[] encode();

    public abstract HashMap<String, String> getHeaders();

    public byte[] getBody() {
        return encode();
    }
}
