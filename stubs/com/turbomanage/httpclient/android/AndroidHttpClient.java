/*
 * Replacement for basic-http-client's Android module (http-client-android), which no registry
 * serves. It hands each request on to the served AsyncHttpClient: the request runs on a thread of
 * its own, and its AsyncCallback runs on the UI thread, onError when the request fails.
 */
package com.turbomanage.httpclient.android;

import android.os.Handler;
import android.os.Looper;

import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.BasicRequestHandler;
import com.turbomanage.httpclient.HttpRequestException;
import com.turbomanage.httpclient.HttpResponse;

public class AndroidHttpClient extends AsyncHttpClient {

    public AndroidHttpClient(String baseUrl) {
        super((client, callback) -> request -> new Thread(() -> {
            HttpResponse response = null;
            Exception error = null;
            try {
                response = client.tryMany(request);
                if (response == null) {
                    error = new HttpRequestException(new Exception("No response from " + request.getPath()), null);
                }
            } catch (Exception e) {
                error = e;
            }
            final HttpResponse result = response;
            final Exception failure = error;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (failure != null) {
                    callback.onError(failure);
                } else {
                    callback.onComplete(result);
                }
            });
        }).start(), baseUrl, new BasicRequestHandler() {
        });
    }
}
