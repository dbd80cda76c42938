/*
 * Stand-in for the Sentry crash-reporting client that the Belbelix ad SDK's logger
 * (com.belbelix.androidsdk.debug.AvocarotLogger) sends its ERROR lines to. Crash reporting is an outside
 * service that this build does not reach: init keeps nothing and captureMessage sends and records nothing.
 * Only the members the logger calls are here.
 */
package com.belbelix.androidsdk.debug;

import android.content.Context;

import java.util.Map;

public class Sentry {

    public static void init(Context context, String dsn) {
    }

    public static void captureMessage(String message, SentryEventBuilder.SentryEventLevel level, Map<String, String> tags) {
    }

    public static class SentryEventBuilder {
        public enum SentryEventLevel {
            ERROR
        }
    }
}
