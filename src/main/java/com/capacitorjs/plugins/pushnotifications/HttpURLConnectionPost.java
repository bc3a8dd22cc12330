/*
 * Sends one JSON POST on an AsyncTask background thread. doInBackground takes the URL as params[0]
 * and the session id as params[1], builds the body, writes it, and logs the response code. Any
 * exception is caught and turned into an error log line, so the caller's execute(...).get()
 * returns normally either way.
 */
package com.capacitorjs.plugins.pushnotifications;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts {"session_id": ...} to a call's callback URL off the main thread: execute(url, sessionId).
 * A failure is logged, never thrown.
 */
public class HttpURLConnectionPost extends AsyncTask<String, Void, Void> {

    private static final String TAG = "HttpURLConnectionPost";

    @Override
    protected Void doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            // For session id s13 the body is {"session_id":"s13"}, encoded as UTF-8 bytes to match
            // the charset declared in the header.
            byte[] body = new JSONObject().put("session_id", params[1]).toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            Log.d(TAG, "POST " + params[0] + ": " + connection.getResponseCode());
        } catch (Exception ex) {
            // A null or malformed URL also ends up here, logged as "POST null failed: ..." for a
            // null URL.
            Log.e(TAG, "POST " + params[0] + " failed: " + ex);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
}
