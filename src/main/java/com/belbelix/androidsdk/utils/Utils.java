/*
 * Keeps a weak handle to the activity of the last ad load and opens ad destination URLs in the
 * browser. The URL is opened from that activity when it is alive and not finishing, otherwise from
 * the SDK's application context. setActivity must run before redirectToBrowser for the activity
 * path to be taken.
 */
package com.belbelix.androidsdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.belbelix.androidsdk.Belbelix;
import com.belbelix.androidsdk.debug.AvocarotLogger;

import java.lang.ref.WeakReference;

/**
 * Helpers shared by the ad controllers.
 */
public final class Utils {

    /**
     * The activity of the last ad load, held weakly so the SDK does not keep it alive.
     */
    private static WeakReference<Activity> mActivity = new WeakReference<Activity>(null);

    private Utils() {
    }

    public static void setActivity(Activity activity) {
        // Each call replaces the previous reference; passing null makes later redirects use the
        // application context.
        mActivity = new WeakReference<Activity>(activity);
    }

    /**
     * Opens the URL in the browser, from the last ad load's activity, or as a new task from the
     * application context when that activity is gone.
     */
    public static void redirectToBrowser(String url) {
        if (url == null || url.length() == 0) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, null, "Could not open Ad: it has no destination URL", null);
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            Activity activity = mActivity.get();
            if (activity != null && !activity.isFinishing()) {
                activity.startActivity(intent);
            } else {
                Context context = Belbelix.getContext();
                // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                // non-activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            // Any failure, such as no installed app able to handle the URL, is logged together
            // with the URL rather than thrown.
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, null, "Could not open Ad destination: " + e.toString(), url);
        }
    }
}
