/*
 * Runs one GET in doInBackground with the read and connect timeouts taken from CLVersionTools,
 * collects the whole body in memory and decodes it as UTF-8. onPostExecute then hands that string,
 * or null, to the listener. The listener is read only in onPostExecute, so one set any time before
 * the task finishes is called; with none set, the result is dropped.
 */
package com.milara.cordova;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP GET off the main thread. The listener gets the response body on HTTP 200 and null on any
 * failure, on the main thread.
 */
public class SimpleHttpGetRequest extends AsyncTask<String, Void, String> {

    /**
     * Adds no methods of its own, so an implementation can be passed wherever CLVersionTools'
     * listener type is expected, as AppTest does.
     */
    public interface OnRequestCompleteListener extends CLVersionTools.OnRequestCompleteListener {
    }

    private OnRequestCompleteListener listener;

    public void setOnRequestCompleteListener(OnRequestCompleteListener listener){
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // Only the first URL is used and any others are ignored; calling with no URL throws
            // inside the try and so yields null.
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setReadTimeout(CLVersionTools.readTimeout);
            connection.setConnectTimeout(CLVersionTools.connectTimeout);
            // Any status other than 200 gives null, including other 2xx codes such as 204.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // read returns -1 at end of stream; each pass appends at most the 4096 bytes just
                // read.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            return body.toString("UTF-8");
        } catch (Exception e) {
            Log.e("dino", "请求失败:" + e.getMessage());
            return null;
        } finally {
            // Runs after both the early returns and the catch, so the connection is released on
            // every path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (listener != null) {
            listener.onRequestComplete(result);
        }
    }
}
