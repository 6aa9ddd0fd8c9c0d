// Stand-in for OkGo 3 (com.lzy.okgo): runs a request on OkHttp and answers its callback on the main thread.
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Response;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * Posts each outcome to the main thread; every non-2xx code is an error here, whereas OkGo errors
 * only on 404, 5xx or a failed conversion.
 */
public abstract class Request<T> {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    final String url;

    Request(String url) {
        this.url = url;
    }

    abstract okhttp3.Request build();

    public void execute(Callback<T> callback) {
        CLIENT.newCall(build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, new Response<>(-1, null), false);
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                // Bodies are read as text, the only form the callbacks take.
                T body = (T) response.body().string();
                deliver(callback, new Response<>(response.code(), body), response.isSuccessful());
            }
        });
    }

    private static <T> void deliver(Callback<T> callback, Response<T> response, boolean success) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (success) {
                callback.onSuccess(response);
            } else {
                callback.onError(response);
            }
        });
    }
}
