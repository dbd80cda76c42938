/*
 * Holds the SDK's fixed version and the mutable ad server base URL as static settings; the private
 * constructor keeps the class from being instantiated.
 */
package com.belbelix.androidsdk.utils;

/**
 * SDK settings.
 */
public final class Config {

    public static final String SDK_VERSION = "1.0.0";

    /**
     * Base URL of the ad server, without a trailing slash. Ads are requested from AD_SERVER_URL + "/ads".
     * A setting: point it at another server before the first request.
     */
    public static String AD_SERVER_URL = "http://ads.belbelix.example/v1";

    private Config() {
    }

    /**
     * The crash-report endpoint for the SDK's ERROR logs. None is configured, so reports stay local.
     */
    public static String getSentryDsn() {
        return null;
    }
}
