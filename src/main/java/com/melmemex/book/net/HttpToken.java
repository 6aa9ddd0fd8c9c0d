/*
 * One authenticated request: the target url, its JSON body, and the two outcomes that
 * postTokenHttp delivers.
 */
package com.melmemex.book.net;

public abstract class HttpToken {
    public String url;
    public String json;

    public abstract void onResponse(String response);
    public abstract void onError(String s);

    public HttpToken(String url, String json) {
        this.url = url;
        this.json = json;
    }
}
