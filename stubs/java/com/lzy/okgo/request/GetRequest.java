// Stand-in for OkGo 3 (com.lzy.okgo): a GET request whose params go into the URL's query.
package com.lzy.okgo.request;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

public class GetRequest<T> extends Request<T> {
    private final List<String[]> params = new ArrayList<>();

    public GetRequest(String url) {
        super(url);
    }

    /** Replaces an earlier value of the key unless isReplace starts with false. */
    public GetRequest<T> params(String key, String value, boolean... isReplace) {
        if (isReplace.length == 0 || isReplace[0]) {
            params.removeIf(p -> p[0].equals(key));
        }
        params.add(new String[]{key, value});
        return this;
    }

    public GetRequest<T> params(String key, int value, boolean... isReplace) {
        return params(key, String.valueOf(value), isReplace);
    }

    @Override
    okhttp3.Request build() {
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        for (String[] p : params) {
            builder.addQueryParameter(p[0], p[1]);
        }
        return new okhttp3.Request.Builder().url(builder.build()).build();
    }
}
