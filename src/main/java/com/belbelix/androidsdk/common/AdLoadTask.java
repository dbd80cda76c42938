/*
 * Fetches ads for a placement. doInBackground builds a GET URL from the placement, the static API
 * key and the DeviceInfo, then reads the body with connect and read timeouts and parses it with
 * AdResponse.fromJSON. A non-200 code or any exception becomes AdResponse.invalid, so
 * doInBackground never returns null. onPostExecute then hands the response to the AdLoadListener
 * on the UI thread. Only the first placement argument is used.
 */
package com.belbelix.androidsdk.common;

import android.net.Uri;
import android.os.AsyncTask;

import com.belbelix.androidsdk.Belbelix;
import com.belbelix.androidsdk.debug.AvocarotLogger;
import com.belbelix.androidsdk.utils.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Requests ads for one placement from the ad server off the UI thread, and passes the parsed
 * response to the listener on the UI thread. Any failure gives an invalid response with a message,
 * so the listener always gets exactly one answer.
 */
public class AdLoadTask extends AsyncTask<String, Void, AdResponse> {

    /**
     * In milliseconds, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 15000;

    private final boolean mNativeAd;
    private final int mAdCount;
    private final AdLoadListener mListener;

    /**
     * @param nativeAd sent along as the request's native flag
     * @param adCount number of ads wanted
     * @param listener receives the response
     */
    public AdLoadTask(boolean nativeAd, int adCount, AdLoadListener listener) {
        mNativeAd = nativeAd;
        mAdCount = adCount;
        mListener = listener;
    }

    @Override
    protected AdResponse doInBackground(String... placements) {
        HttpURLConnection connection = null;
        try {
            // Running the task with no arguments makes this throw, and the catch turns that into
            // an invalid response.
            String url = buildRequestUrl(placements[0]);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("GET");
            int code = connection.getResponseCode();
            // Only 200 is accepted; for example, 204 gives an invalid response with the message
            // "HTTP 204".
            if (code != HttpURLConnection.HTTP_OK) {
                return AdResponse.invalid("HTTP " + code);
            }
            // A malformed body throws JSONException, which the catch also turns into an invalid
            // response.
            return AdResponse.fromJSON(readBody(connection.getInputStream()));
        } catch (Exception e) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, null, "Could not fetch ads from server: " + e.toString(), null);
            return AdResponse.invalid(e.toString());
        } finally {
            // Runs on every path, including the early return for a non-200 code.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(AdResponse response) {
        // An exception from the listener is only logged. The response is never null here, because
        // doInBackground always returns one.
        try {
            mListener.adHasLoaded(response);
        } catch (Exception e) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, response.getRequestID(), "Fetched ads but could not notify controller: " + e.toString(), null);
        }
    }

    /**
     * GET Config.AD_SERVER_URL/ads with the key, placement, ad count and device details.
     */
    private String buildRequestUrl(String placement) {
        Belbelix.DeviceInfo device = Belbelix.getDeviceInfo();
        // appendQueryParameter encodes each value, and nonNull sends nulls, such as a missing key
        // or app name, as empty strings.
        return Uri.parse(Config.AD_SERVER_URL + "/ads").buildUpon()
                .appendQueryParameter("apiKey", nonNull(Belbelix.getApiKey()))
                .appendQueryParameter("placement", nonNull(placement))
                .appendQueryParameter("count", String.valueOf(mAdCount))
                .appendQueryParameter("native", String.valueOf(mNativeAd))
                .appendQueryParameter("sdkVersion", nonNull(Belbelix.getSDKVersion()))
                .appendQueryParameter("appName", nonNull(device.getAppName()))
                .appendQueryParameter("manufacturer", nonNull(device.getDeviceManufacturer()))
                .appendQueryParameter("model", nonNull(device.getDeviceModel()))
                .appendQueryParameter("osVersion", nonNull(device.getOSVersion()))
                .build().toString();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private static String readBody(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The body is decoded as UTF-8, and the stream is closed in finally even if a read
            // fails.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
