/*
 * Posts a JSON body to a URL on AsyncTask's background thread and reports back once on the main
 * thread. doInBackground sets either response or errorCode and errorMessage, never both.
 * onPostExecute then picks the callback by whether response was set. The callback holds no state
 * of its own, so both outcomes reach the same object.
 */
package com.milavia.report.sdk;

import android.os.AsyncTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 以 JSON 发送 POST 请求；在后台线程执行，结果在主线程回调
 */
public class HttpTask extends AsyncTask<Void, Void, Void> {

    public interface HttpCallback {
        void onError(int errorCode, String errorMessage);

        void onResponse(JSONObject response);
    }

    private final String url;
    private final Object body;
    private final HttpCallback callback;

    /**
     * This field is set on the background thread and read in onPostExecute; AsyncTask makes those
     * writes visible on the main thread.
     */
    private JSONObject response;
    private int errorCode;
    private String errorMessage;

    /**
     * body is a JSONObject or a JSONArray; its toString() is what is posted.
     */
    public HttpTask(String url, Object body, HttpCallback callback) {
        this.url = url;
        this.body = body;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // Connect and read get 15 s each; a timeout throws and ends up in the catch as
            // errorCode -1.
            connection.setConnectTimeout(15 * 1000);
            connection.setReadTimeout(15 * 1000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }

            // Only 200 counts as success: any other status, including another 2xx code, goes to
            // onError with that code and the server's reason phrase.
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                try (InputStream is = connection.getInputStream()) {
                    // A 200 body that is not a JSON object throws JSONException, so it also
                    // becomes errorCode -1.
                    response = new JSONObject(ReportUtils.readStream(is));
                }
            } else {
                errorCode = code;
                errorMessage = connection.getResponseMessage();
            }
        } catch (Exception e) {
            // -1 marks a failure with no HTTP status, such as no connection, a timeout or bad
            // JSON; the tests look for "onError errorCode = -1" when the network is cut.
            errorCode = -1;
            errorMessage = String.valueOf(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        // response stays null on every error path, so it alone decides which callback runs.
        if (response != null) {
            callback.onResponse(response);
        } else {
            callback.onError(errorCode, errorMessage);
        }
    }
}
