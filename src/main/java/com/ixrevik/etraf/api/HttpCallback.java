/*
 * Adapts the HTTP client's listener to a ResponseCallback. A success fills the response object
 * given at construction from the JSON. An error sets that object's code to -1. In both cases the
 * same object is then handed to the callback through a main-thread Handler.
 */
package com.ixrevik.etraf.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpCallback<T extends BaseResponse> implements HttpClient.ResponseListener {
    Handler handler;
    ResponseCallback<T> callback;
    T response;

    HttpCallback(ResponseCallback<T> callback, T initialResponse) {
        // Bound to the main looper, so onResponse always runs on the UI thread, whatever thread
        // the client reports on.
        handler = new Handler(Looper.getMainLooper());
        this.callback = callback;
        this.response = initialResponse;
    }

    private void deliverSuccess() {
        callback.onResponse(response);
    }

    private void deliverFailure() {
        callback.onResponse(response);
    }

    private void handleResponse(JSONObject json) {
        try {
            response.parseJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
            // A parse error leaves onSuccess as this exception, and then no callback is posted.
            throw new IllegalStateException("API返回格式变化了");
        }
    }

    @Override
    public void onError(Throwable err) {
        Log.w("HttpCallback", "API exception:" + err.getMessage());
        response.setCode(-1);
        handler.post(() -> deliverFailure());
    }

    @Override
    public void onSuccess(JSONObject json) {
        handleResponse(json);
        handler.post(() -> deliverSuccess());
    }
}
