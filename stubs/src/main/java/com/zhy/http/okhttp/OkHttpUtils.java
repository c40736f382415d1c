// Stand-in for com.zhy.http.okhttp.OkHttpUtils of okhttputils: a GET through okhttp3 whose body or
// error is handed to a StringCallback on the main thread. Written for this project from its calls.
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {
    private static final OkHttpClient client = new OkHttpClient();

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static class GetBuilder {
        private String url;

        public GetBuilder url(String url) {
            this.url = url;
            return this;
        }

        public RequestCall build() {
            return new RequestCall(url);
        }
    }

    public static class RequestCall {
        private final String url;

        RequestCall(String url) {
            this.url = url;
        }

        public void execute(final StringCallback cb) {
            Request request;
            try {
                request = new Request.Builder().url(url).get().build();
            } catch (final RuntimeException e) {
                error(cb, null, null, e);
                return;
            }
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    error(cb, call, null, e);
                }

                @Override
                public void onResponse(final Call call, Response response) {
                    try {
                        if (!response.isSuccessful()) {
                            error(cb, call, response, new IOException("HTTP " + response.code()));
                            return;
                        }
                        final String body = response.body().string();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The id argument is always 0 here; okhttputils passes the id set
                                // with the builder's id(), which is also 0 by default.
                                cb.onResponse(body, 0);
                            }
                        });
                    } catch (IOException e) {
                        error(cb, call, response, e);
                    } finally {
                        response.close();
                    }
                }
            });
        }

        private static void error(final StringCallback cb, final Call call, final Response response, final Exception e) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    cb.onError(call, response, e, 0);
                }
            });
        }
    }
}
