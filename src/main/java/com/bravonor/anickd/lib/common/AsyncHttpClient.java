/*
 * Each instance sends one POST. execute starts a new thread that makes the blocking call, then
 * posts the outcome to the main looper, so a subclass's onFinished may change views. A single
 * OkHttpClient is shared by all instances, so they share its connection pool.
 */
package com.bravonor.anickd.lib.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bravonor.anickd.R;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts a JSON body to url on a background thread and calls onFinished on the UI thread with the
 * response body and HTTP code ("" and -1 when the request failed).
 */
public abstract class AsyncHttpClient {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();

    private Context context;
    private String url;
    private String body;

    public AsyncHttpClient(Context context, String url, String body) {
        this.context = context;
        this.url = url;
        this.body = body;
    }

    public void execute() {
        // The handler is bound to the main looper, whichever thread calls execute.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // These defaults remain if building or sending the request throws; if the server
                // answered but reading the body failed, resp_code holds the real code while
                // response stays "".
                String response = "";
                int resp_code = -1;
                try {
                    Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, body)).build();
                    // try-with-resources closes the response, releasing its connection, even when
                    // reading the body throws.
                    try (Response resp = client.newCall(request).execute()) {
                        resp_code = resp.code();
                        response = resp.body().string();
                    }
                } catch (Exception e) {
                    Log.e(context.getString(R.string.tag), "HTTP ERROR " + url + ": " + e.getMessage());
                }
                final String result = response;
                final int code = resp_code;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFinished(result, code);
                    }
                });
            }
        }).start();
    }

    public abstract void onFinished(String response, int resp_code);
}
