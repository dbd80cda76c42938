/*
 * Supplies the one built-in welcome item and decides whether tutorial steps are due, using two
 * flags stored in VelleviaSharedPreferences. getFullVellevia builds the welcome item's Gipht from
 * a hand-written JSON object whose customizeData declares a text field "text1".
 * playWelcomeVellevia starts playback of that same id through an app URL and fills "text1" with
 * the user's first name. shouldShowStep, afterShowStep and the playback-required flag read and
 * write the preferences, so a step reported as due stays due until afterShowStep records it.
 */
package com.vellevia.android.tutorial;

import android.net.Uri;

import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.routing.AppUrlHandler;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.models.Gipht;

import org.json.JSONException;
import org.json.JSONObject;

public class TutorialDirector {


    /**
     * Id of the built-in welcome item. It is also the folder name in the bundled asset path built
     * in getFullVellevia.
     */
    public static final int WELCOME_VELLEVIA_ID = -33214;


    /**
     * True only for WELCOME_VELLEVIA_ID, which is the single id getFullVellevia can build locally.
     */
    public static boolean contaisMockVellevia(int _velleviaId) {

        return _velleviaId == WELCOME_VELLEVIA_ID ;

    }



    /**
     * Returns null for every id other than WELCOME_VELLEVIA_ID, so callers can check
     * contaisMockVellevia first to learn whether a local item exists.
     */
    public static synchronized Gipht getFullVellevia(int velleviaId) {

        if (velleviaId == WELCOME_VELLEVIA_ID) try {

            StringBuilder json=new StringBuilder();
            json.append("{");

            json.append("\"id\": \"").append(WELCOME_VELLEVIA_ID).append("\",");
            json.append("\"title\": \"Welcome Vellevia!\",");
            json.append("\"description\": \"Welcome to Vellevia!\",");
            // customizeData holds a JSON array stored as a string value, hence the double
            // escaping. Its var "text1" is the key playWelcomeVellevia fills in customData.
            json.append("\"customizeData\":\"[{\\\"type\\\":\\\"text\\\",\\\"var\\\":\\\"text1\\\",\\\"label\\\":\\\"Your message\\\",\\\"maxLength\\\":\\\"20\\\",\\\"default\\\":\\\"John\\\"}]\",");
            json.append("\"contentPath\":\"").append("file:///android_asset/bundled/").append(WELCOME_VELLEVIA_ID).append("/vellevia.zip\",");
            json.append("\"orientation\":\"portrait\"");


            json.append("}");

             return new Gipht(new JSONObject(json.toString()));


        } catch (JSONException e) {
            // A malformed JSON string sends the exception to DebugUtils; if that call returns, the
            // method falls through to null.
            DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected",e);
        }

        return null;
    }

    public static void playWelcomeVellevia(BetterActivity activity) {

        // Each fragment starts with '&' because it is appended after the customData parameter.
        String senderParams="";
        senderParams+="&senderName="+ Uri.encode("Sender");
        senderParams+="&senderNetwork="+ Uri.encode("email");
        senderParams+="&senderId="+ Uri.encode("info@sender.example");


        String customData="{\"text1\":\""+VelleviaSharedPreferences.getUserProfile(activity).getFirstName()+"\"}";
        String customImages="[{\"url\":\""+VelleviaSharedPreferences.getUserProfile(activity).getProfileImageUrlLarge()+"\",\"var\":\"text1\"}]";


        String playbackUrl = "vellevia://playback/?velleviaId=" + WELCOME_VELLEVIA_ID +
                "&nextAction="+ Uri.encode("vellevia://home/") +
                "&customData=" + Uri.encode(customData) + senderParams;

        AppUrlHandler.get().gotoUrl(playbackUrl, activity);
    }






    public static boolean shouldShowStep(String step) {
        // A step is due only when its name is non-null, the playback flag is set, and the
        // preferences have not recorded it as shown, so clearing the flag silences every step at
        // once.
        return (step!=null && isTutorialPlaybackRequired() && !VelleviaSharedPreferences.isTutorialStepShown(step));
    }

    public static void afterShowStep(String step) {
        VelleviaSharedPreferences.markTutorialStepShown(step);
    }

    public static void setTutorialPlaybackRequired(boolean tutorialPlaybackRequired)
    {
        VelleviaSharedPreferences.setTutorialPlaybackRequired(tutorialPlaybackRequired);
    }
    public static boolean isTutorialPlaybackRequired()
    {
        return VelleviaSharedPreferences.isTutorialPlaybackRequired();
    }




}
