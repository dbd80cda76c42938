/*
 * Keeps the SDK's process-wide state in static fields: the application context, the API key and a
 * DeviceInfo. initWithKey must run before any ad loads. sdkIsOk is the gate the controllers pass
 * through; when the SDK is not ready it logs the problem and reports adDidFailToLoad to the
 * calling controller. DeviceInfo reads the app label through the PackageManager and the device
 * fields from Build. AdLoadTask reads the key, the version and these device fields through the
 * static getters when it builds a request URL.
 */
package com.belbelix.androidsdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.belbelix.androidsdk.common.AdListenerEvents;
import com.belbelix.androidsdk.debug.AvocarotLogger;
import com.belbelix.androidsdk.utils.Config;

/**
 * Entry point of the SDK. The app calls initWithKey once with its API key; the ad controllers then
 * check sdkIsOk before every request.
 */
public final class Belbelix {

    /**
     * Null until initWithKey gets a context; sdkIsOk treats null here as not initialized.
     */
    private static Context mContext = null;
    private static String mApiKey = null;
    /**
     * Replaced by initWithKey. Until then it has no context, so the logger can still read it.
     */
    private static DeviceInfo mDeviceInfo = new DeviceInfo(null);

    private Belbelix() {
    }

    /**
     * Keeps the application context and the API key for all later requests.
     *
     * @param context any context of the app
     * @param apiKey the app's Belbelix API key
     */
    public static void initWithKey(Context context, String apiKey) {
        // A null context returns before any field changes, so earlier state stays. A later call
        // with a context replaces the context, the key and the DeviceInfo.
        if (context == null) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.ERROR, null, "Could not initialize Belbelix: no Context given", null);
            return;
        }
        // The application context is preferred so the static field does not hold on to an
        // Activity. The given context is used only when getApplicationContext returns null.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Stored as given, even null or blank; the key is checked only later, in sdkIsOk.
        mApiKey = apiKey;
        // Rebuilt so the app name is read from a real context; the placeholder built with null has
        // no app name.
        mDeviceInfo = new DeviceInfo(mContext);
        AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.INFO, null, "Belbelix SDK " + getSDKVersion() + " initialized", null);
    }

    /**
     * True once initWithKey was called with a context and a non-empty key. Otherwise the caller is
     * told through adDidFailToLoad.
     *
     * @param caller controller about to load ads
     */
    public static boolean sdkIsOk(BelbelixBase caller) {
        String problem = null;
        // The context is checked first, so an SDK that was never initialized reports that rather
        // than a missing key. A key of "  " trims to length 0 and gives "Belbelix API key is
        // missing".
        if (mContext == null) {
            problem = "Belbelix is not initialized: call Belbelix.initWithKey first";
        } else if (mApiKey == null || mApiKey.trim().length() == 0) {
            problem = "Belbelix API key is missing";
        }
        if (problem == null) {
            return true;
        }
        AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.ERROR, null, problem, null);
        // With a null caller the problem is only logged and false is returned.
        if (caller != null) {
            caller.sendToAdListener(AdListenerEvents.adDidFailToLoad, null, new Exception(problem), null);
        }
        return false;
    }

    /**
     * The application context, or null before initWithKey.
     */
    public static Context getContext() {
        return mContext;
    }

    public static String getApiKey() {
        return mApiKey;
    }

    public static String getSDKVersion() {
        return Config.SDK_VERSION;
    }

    public static DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    /**
     * App and device details sent with each ad request and attached to error reports.
     */
    public static final class DeviceInfo {
        private final Context mContext;
        private final String mAppName;

        /**
         * With a null context the app name stays null, and AdLoadTask then sends it as an empty
         * string.
         */
        DeviceInfo(Context context) {
            mContext = context;
            String appName = null;
            if (context != null) {
                try {
                    PackageManager pm = context.getPackageManager();
                    ApplicationInfo info = context.getApplicationInfo();
                    CharSequence label = info != null ? pm.getApplicationLabel(info) : null;
                    appName = label != null ? label.toString() : context.getPackageName();
                } catch (Exception e) {
                    appName = context.getPackageName();
                }
            }
            mAppName = appName;
        }

        public Context getContext() {
            return mContext;
        }

        public String getAppName() {
            return mAppName;
        }

        public String getDeviceManufacturer() {
            return Build.MANUFACTURER;
        }

        public String getDeviceModel() {
            return Build.MODEL;
        }

        public String getOSVersion() {
            return Build.VERSION.RELEASE;
        }
    }
}
