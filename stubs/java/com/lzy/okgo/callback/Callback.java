// Stand-in for OkGo 3 (com.lzy.okgo): receives the answer to a request on the main thread.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

public interface Callback<T> {

    /** A 2xx answer. */
    void onSuccess(Response<T> response);

    /** A non-2xx answer, or code -1 and no body when the server could not be reached. */
    void onError(Response<T> response);
}
