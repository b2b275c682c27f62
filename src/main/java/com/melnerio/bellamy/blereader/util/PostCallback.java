/*
 * Reads the whole response on okhttp's callback thread and passes only the resulting string to the
 * handler, so the listener never works with the Response itself.
 */
package com.melnerio.bellamy.blereader.util;

import android.os.Handler;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Answers an okhttp call on the given handler's thread.
 */
public class PostCallback implements Callback {
    private final Handler handler;
    private final ResponseListener listener;

    public PostCallback(Handler handler, ResponseListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // String.valueOf turns a null exception message into the text "null" and not a
                // null argument.
                listener.onFailure(String.valueOf(e.getMessage()));
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        final boolean ok = response.isSuccessful();
        // The body is read before close; a non-2xx reply becomes a message such as "HTTP 404" for
        // onFailure.
        final String body = ok ? response.body().string() : "HTTP " + response.code();
        response.close();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    listener.onSuccess(body);
                } else {
                    listener.onFailure(body);
                }
            }
        });
    }
}
