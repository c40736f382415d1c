// Stand-in for com.zhy.http.okhttp.callback.StringCallback of okhttputils, in the form this project
// calls it (onError has the Response). Both methods run on the main thread.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class StringCallback {
    /** response is null when no HTTP answer came; otherwise it is the non-2xx answer. */
    public abstract void onError(Call call, Response response, Exception e, int id);

    public abstract void onResponse(String response, int id);
}
