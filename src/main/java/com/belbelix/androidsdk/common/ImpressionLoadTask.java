/*
 * Sends one GET to an impression URL with connect and read timeouts and never reads the body. Any
 * 2xx code means success; any other code or an exception means failure. onPostExecute hands the
 * outcome and the URL to AdFormat.impressionResult on the UI thread, which lowers the in-flight
 * count and confirms the URL on success.
 */
package com.belbelix.androidsdk.common;

import android.os.AsyncTask;

import com.belbelix.androidsdk.debug.AvocarotLogger;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Requests one impression URL off the UI thread. Any 2xx answer counts; the outcome goes to the
 * ad's impressionResult.
 */
class ImpressionLoadTask extends AsyncTask<String, Void, Boolean> {

    private static final int TIMEOUT = 15000;

    private final AdFormat mAd;
    private final String mURL;

    ImpressionLoadTask(AdFormat ad, String url) {
        mAd = ad;
        // Kept because onPostExecute receives no parameters; the caller must run the task with
        // this same URL, since results are keyed by it.
        mURL = url;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("GET");
            int code = connection.getResponseCode();
            // For example, 204 counts here, although AdLoadTask accepts only 200.
            return code >= 200 && code < 300;
        } catch (Exception e) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, mAd.getRequestID(), "Could not track impression: " + e.toString(), urls[0]);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean impressionLoaded) {
        mAd.impressionResult(impressionLoaded, mURL);
    }
}
