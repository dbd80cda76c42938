/*
 * Listens for broadcasts and records each one's action and extras with Statistics. For the Play
 * Store install-referrer broadcast it parses the referrer query string and stores an approved
 * redirect URL in shared preferences. peekReferrerAction later reads that stored value once and
 * then deletes it. For the listed package-lifecycle actions it forwards the extras to Statistics.
 * For any non-null action it also schedules a profile fetch, but only while the user is logged in
 * and the playback zip extension flag is unset.
 */
package com.vellevia.android.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.vellevia.android.base.routing.AppUrlHandler;
import com.vellevia.android.base.scheduling.Scheduler;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.exceptions.BugHandler;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ReferrerReceiver extends BroadcastReceiver {

    public static final String     UTM_SOURCE                   = "utm_source";
    public static final String     UTM_MEDIUM                   = "utm_medium";
    public static final String     UTM_TERM                     = "utm_term";
    public static final String     UTM_CAMPAING_NAME            = "campaing_name";
    public static final String     UTM_CONTENT                  = "utm_content";
    public static final String     SOURCE_VELLEVIA              = "vellevia";
    /**
     * PREFS_NAME and KEY hold a single referrer value: setReferrerAction writes it and
     * peekReferrerAction consumes it.
     */
    private static final String    PREFS_NAME                   = "ReferrerReceiverPrefs";
    private static final String    KEY                          = "REFERRER_RECEIVER_ACTION";

    /**
     * Overwrites any earlier stored value. parseReferrer returns null when there is no approved
     * redirect, and with Android SharedPreferences putting a null string removes the key.
     */
    private static void setReferrerAction(Context ctx, String referrerId) {
        if(Logger.LOG)Logger.Log(ReferrerReceiver.class, "setReferrerAction", "referrerId:", referrerId);
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY, referrerId);
        editor.apply();
        editor.commit();
    }

    /**
     * Read-once: returns the stored value and deletes it, so a second call returns null until
     * another install referrer arrives. Any failure outside the Statistics call is reported and
     * yields null.
     */
    public static String peekReferrerAction(Context ctx) {
        if(Logger.LOG)Logger.Log(ReferrerReceiver.class, "peekReferrerAction");
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, 0);
        try {
            String value = settings.getString(KEY, null);
            // The Statistics call has its own try so that a failure while logging cannot stop the
            // key from being removed.
            try {
                Statistics.onGeneric("peekReferrerAction", Collections.singletonMap(KEY, value));
            } catch (Exception ex) {
                BugHandler.sendException(ex);
            }
            SharedPreferences.Editor editor = settings.edit();
            editor.remove(KEY);
            editor.apply();
            editor.commit();
            return value;
        } catch (Exception ex){
            BugHandler.sendException(ex);
            return null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action can be null; the branch below then does nothing beyond this logging.
        String action = intent.getAction();

        // The whole logging step sits in a try because getExtras() may return null, which throws
        // here. The error is reported and handling continues.
        try {
            HashMap<String, String> data = new HashMap();
            data.put("action", action);
            for (String key : intent.getExtras().keySet()){
                // Unlike toMap, a null extra becomes the text "null" here rather than "".
                data.put(key, ""+intent.getExtras().get(key));
            }
            Statistics.onGeneric("ReferrerReceiver_onReceive", data);
        } catch (Exception ex) {
            BugHandler.sendException(ex);
        }
        if(Logger.LOG)Logger.Log(ReferrerReceiver.class, "onReceive", "action:", action);
        if (action != null) {

            // This runs before the action dispatch, for every non-null action, whether or not the
            // action is one of those listed below.
            if(!VelleviaSharedPreferences.isPlaybackZipExtensionSet() && VelleviaSharedPreferences.isLoggedIn(context)){
                Scheduler.schedule(new Scheduler.APICall() {
                    @Override
                    protected void _run() throws BusinessException {
                        try {
                            DataHandler.wb_getProfile(getUid(), getAccessToken(), VelleviaApplication.get(), false);
                        } catch (IOException ex) {
                            if(Logger.LOG)Logger.report(getClass(), "_run", ex);
                        }
                    }
                }, 100);
            }

            // For example, referrer "utm_source%3Dvellevia%26utm_content%3DU" is parsed, and U is
            // stored only if AppUrlHandler accepts it.
            if (TextUtils.equals(action, "com.android.vending.INSTALL_REFERRER")) {
                String referrer = intent.getStringExtra("referrer");
                setReferrerAction(context, parseReferrer(referrer));
            } else if (TextUtils.equals(action, "android.intent.action.PACKAGE_ADDED")){
                // Each package action below sends its own action name plus its extras; toMap turns
                // a missing bundle into an empty map.
                Statistics.onGeneric(action, toMap(intent.getExtras()));
            } else if (TextUtils.equals(action, "android.intent.action.PACKAGE_CHANGED")){
                Statistics.onGeneric(action, toMap(intent.getExtras()));
            } else if (TextUtils.equals(action, "android.intent.action.PACKAGE_REPLACED")){
                Statistics.onGeneric(action, toMap(intent.getExtras()));
            } else if (TextUtils.equals(action, "android.intent.action.PACKAGE_REMOVED")){
                Statistics.onGeneric(action, toMap(intent.getExtras()));
            } else if (TextUtils.equals(action, "android.intent.action.PACKAGE_FULLY_REMOVED")){
                Statistics.onGeneric(action, toMap(intent.getExtras()));
            } else if (TextUtils.equals(action, "android.intent.action.PACKAGE_DATA_CLEARED")){
                Statistics.onGeneric(action, toMap(intent.getExtras()));
            } else if (TextUtils.equals(action, "android.intent.action.PACKAGE_FIRST_LAUNCH")){
                Statistics.onGeneric(action, toMap(intent.getExtras()));
            } else if (TextUtils.equals(action, "android.intent.action.PACKAGE_NEEDS_VERIFICATION")){
                Statistics.onGeneric(action, toMap(intent.getExtras()));
            } else if (TextUtils.equals(action, "android.intent.action.PACKAGE_RESTARTED")){
                Statistics.onGeneric(action, toMap(intent.getExtras()));
            } else if (TextUtils.equals(action, "android.intent.action.PACKAGE_VERIFIED")){
                Statistics.onGeneric(action, toMap(intent.getExtras()));
            }
        }
    }

    /**
     * A null bundle gives an empty map, and a null value becomes "".
     */
    private static Map<String, String> toMap(Bundle b){
        Map<String, String> map = new HashMap();

        if(b != null){
            for(String s : b.keySet()){
                map.put(s, b.get(s) == null ? "" : b.get(s).toString());
            }
        }
        return map;
    }

    /**
     * The whole string is decoded once, then each value is decoded again. A key without "=" maps
     * to "", and a repeated key keeps its last value. For "utm_source=vellevia&utm_content=U", U
     * is returned if it is a valid remote URL. Any exception is reported and null is returned.
     */
    private static String parseReferrer(String referrer){
        if(Logger.LOG)Logger.Log(ReferrerReceiver.class, "parseReferrer", " referrer:", referrer);
        String toReturn = null;
        try {
            referrer = Uri.decode(referrer);
            String[] params = referrer.split("&");
            Map<String, String> parameters = new HashMap<String, String>();
            for(String p : params){
                // The split uses the first "=", so "a=b=c" maps a to "b=c", and "flag" with no "="
                // maps flag to "". Because the first decode runs before the split, "%26" inside
                // the raw string already acts as a separator. A value must be encoded twice, as in
                // "%2526", to keep a literal "&".
                int l = p.indexOf("=");
                parameters.put(l < 0 ? p : p.substring(0, l), Uri.decode(l < 0 ? "" : p.substring(l + 1)));
            }

            // Only a vellevia source may supply a redirect, and it must pass isValidRemoteUrl.
            // Otherwise null is returned.
            if(SOURCE_VELLEVIA.equals(parameters.get(UTM_SOURCE))){
                String redirect = parameters.get(UTM_CONTENT);
                if(AppUrlHandler.get().isValidRemoteUrl(redirect))
                    toReturn = redirect;
            }

            // Every parsed parameter is sent, whatever the source and whether or not a redirect
            // was accepted.
            Statistics.onInstallation(parameters);

        } catch (Exception ex){
            ex.printStackTrace();
            // The message contains the referrer after its first decode, not the raw extra.
            BugHandler.sendException(new IllegalStateException("FAILED TO PARSE REFERRER ("+referrer+")!!!", ex));
        }
        return toReturn;
    }
}
