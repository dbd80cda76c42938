/*
 * Writes SDK messages to logcat under the tag Belbelix and sends ERROR-level messages to Sentry
 * with device and app tags. Static state holds the chosen level and an enabled flag;
 * enableWithLevel sets both, and BelbelixLog reads them on every call. The logcat and Sentry paths
 * sit in separate try blocks, so a failure in one still lets the other run, and no exception
 * leaves BelbelixLog.
 */
package com.belbelix.androidsdk.debug;

import android.util.Log;

import com.belbelix.androidsdk.Belbelix;
import com.belbelix.androidsdk.utils.Config;

import java.util.HashMap;
import java.util.Map;

/*
 * Belbelix Logger and event listener
 */
public class AvocarotLogger {

    /**
     * Null until enableWithLevel runs. While it is null, no non-null level passes the filter in
     * BelbelixLog, so nothing is printed.
     */
    private static Levels mLevel;
    private static boolean isEnabled = false;
    /**
     * Created when the class loads, so Sentry setup runs then and needs Belbelix.getContext() by
     * that time. A failure is only logged.
     */
    private static AvocarotLogger mInstance = new AvocarotLogger();

    public static AvocarotLogger getInstance() {
        return mInstance;
    }

    public AvocarotLogger() {
        // Set up Sentry
        try {
            Sentry.init(Belbelix.getContext(), Config.getSentryDsn());
        } catch (Exception e) {
            Log.d("Belbelix", "Could not setup configuration for Sentry");
        }
    }

    public static void enableWithLevel(String level) {
        // The match is case-sensitive: "warn" or "DEBUG" selects ALL, and a null argument throws
        // NullPointerException here.
        if (level.equals("ERROR") || level.equals("WARN") || level.equals("INFO")) {
            mLevel = Levels.fromString(level);
        } else {
            mLevel = Levels.fromString("ALL");
        }

        isEnabled = true;
    }

    public static void BelbelixLog(Levels level, String requestID, String message, String hiddenMessage) {
        // Print to logcat
        try {
            if (isEnabled || message != null) {
                // ALL prints every level; any other setting prints only its own level, so WARN
                // hides INFO and ERROR.
                if (mLevel == Levels.ALL || level == mLevel) {
                    String levelStr;
                    switch (level) {
                        case WARN:
                            levelStr = " [WARN]:";
                            break;
                        case INFO:
                            levelStr = " [INFO]:";
                            break;
                        case ERROR:
                            levelStr = "[ERROR]:";
                            break;
                        default:
                            levelStr = "  [ALL]:";
                            break;
                    }
                    Log.d("Belbelix", "- " + levelStr + " " + message);
                }
            }
        } catch (Exception e) {
            Log.e("Belbelix", "Could not send event to Belbelix Logger: " + e.toString());
        }

        // Runs whatever the logcat filter decided, so each ERROR call is attempted even when
        // logging was never enabled.
        try {
            // Log to Sentry for Error log Level
            if (level == Levels.ERROR) {
                Sentry.SentryEventBuilder.SentryEventLevel messageLevel = Sentry.SentryEventBuilder.SentryEventLevel.ERROR;

                String ravenMessage = message;
                if (hiddenMessage != null) {
                    ravenMessage += " " + hiddenMessage;
                }

                // Takes frame 3 of the current stack as the caller, so the recorded name is right
                // only when the method to be named calls BelbelixLog directly.
                StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
                String callerMethodName = caller.getMethodName();

                Map<String, String> extraTags = new HashMap<>();

                extraTags.put("API Key", Belbelix.getApiKey());
                extraTags.put("App Name", Belbelix.getDeviceInfo().getAppName());
                extraTags.put("Build version", Belbelix.getDeviceInfo().getDeviceManufacturer());
                extraTags.put("SDK Version", Belbelix.getSDKVersion());
                extraTags.put("Device model", Belbelix.getDeviceInfo().getDeviceModel());
                extraTags.put("OS version", Belbelix.getDeviceInfo().getOSVersion());
                // A null requestID is stored as a null value in the map.
                extraTags.put("Request ID", requestID);
                extraTags.put("Function Name", callerMethodName);

                Sentry.captureMessage(message, messageLevel, extraTags);
            }
        } catch (Exception e) {
            Log.e("Belbelix", "Could not propagate event to remote Sentry endpoint: " + e.toString());
        }
    }

    /**
     * Belbelix Logger Levels
     */
    public enum Levels {
        ALL("ALL"),
        INFO("INFO"),
        ERROR("ERROR"),
        WARN("WARN");

        private String text;

        Levels(String text) {
            this.text = text;
        }

        public String getText() {
            return this.text;
        }

        /**
         * Compares case-insensitively with each constant's text, so "info" gives INFO; null or
         * unmatched text gives null.
         */
        public static Levels fromString(String text) {
            if (text != null) {
                for (Levels value : Levels.values()) {
                    if (text.equalsIgnoreCase(value.text)) {
                        return value;
                    }
                }
            }
            return null;
        }
    }
}
