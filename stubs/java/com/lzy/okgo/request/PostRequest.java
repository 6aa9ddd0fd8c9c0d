// Stand-in for OkGo 3 (com.lzy.okgo): a POST request that sends a JSON body with its headers.
package com.lzy.okgo.request;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public class PostRequest<T> extends Request<T> {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final Headers.Builder headers = new Headers.Builder();
    private String json = "";

    public PostRequest(String url) {
        super(url);
    }

    public PostRequest<T> upJson(String json) {
        this.json = json;
        return this;
    }

    /** A null value sends no header. */
    public PostRequest<T> headers(String key, String value) {
        if (value != null) {
            headers.set(key, value);
        }
        return this;
    }

    @Override
    okhttp3.Request build() {
        return new okhttp3.Request.Builder().url(url).headers(headers.build())
                .post(RequestBody.create(JSON, json)).build();
    }
}
