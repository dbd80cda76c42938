package com.vellevia.android.base;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.mobileapptracker.MobileAppTracker;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.ObjectsPool;
import com.vellevia.android.base.tools.VelleviaConstants;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.home.UserHomeIncoming;
import com.vellevia.android.home.rows.HomeTemplateModel;
import com.vellevia.models.GetCategoriesResponse;
import com.vellevia.models.GetEmoticonsResponse;
import com.vellevia.models.UpdateProfile;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks application usage events through Flurry and MobileAppTracker.
 */
public abstract class Statistics
{
    /**
     * One static pool of parameter maps, created with a max size of 10 and shared by every
     * tracker. Each map taken with newObject() must go back through freeObject() in a finally
     * block, or it is never returned to the pool.
     */
    private static final MapsPool MAPS_POOL = new MapsPool(10);

    /**
     * Flurry session continuation timeout
     */
    public static final long CONTINUE_SESSION_MILLIS = 1000 * 60 * 5;

    /**
     * Screens
     */
    private static final String SCREEN_SIGNUP_CUSTOM = "signup";
    private static final String SCREEN_VELLEVIA_OVERVIEW = "vellevia_overview";
    private static final String SCREEN_TUTORIAL_WELCOME = "tutorial_welcome";
    private static final String SCREEN_INVITE_FRIENDS = "invite_friends";
    private static final String SCREEN_ANY = "any";
    private static final String SCREEN_TELL_US_ANYTHING = "tell_us_anything";
    private static final String SCREEN_PROFILE = "profile";
    private static final String SCREEN_SETTINGS = "settings";
    private static final String SCREEN_PREMIUM_VELLEVIA = "premium_vellevia";
    private static final String SCREEN_PAYMENT = "payment";
    private static final String SCREEN_SINGLE_CONVERSATION = "single_conversation";
    private static final String SCREEN_CONVERSATIONS = "conversations";
    private static final String SCREEN_STORE_CATEGORY = "store_category";
    private static final String SCREEN_STORE = "store";
    /**
     * The value is used in event names as written, so EVENT_MANAGER_USERS_SHOW reports
     * "manager_users.show".
     */
    private static final String SCREEN_MANAGE_USERS = "manager_users";
    private static final String SCREEN_MANUAL_INVIATION = "manual_invitation";
    private static final String SCREEN_SEARCH = "search";
    private static final String SCREEN_HOME = "home";
    private static final String SCREEN_WELCOME = "welcome";
    private static final String SCREEN_FRIEND_PROFILE = "friend_profile";
    private static final String SCREEN_MENU = "menu";
    private static final String SCREEN_CARD = "card";

    /**
     * EVENTS
     */
    public static final String EVENT_WELCOME_FACEBOOK = SCREEN_WELCOME + ".facebook";
    public static final String EVENT_WELCOME_CUSTOM_EMAIL = SCREEN_WELCOME + ".custom_email";
    public static final String EVENT_TUTORIAL_WELCOME_FIRST_VELLEVIA = SCREEN_TUTORIAL_WELCOME + ".first_vellevia";
    public static final String EVENT_TUTORIAL_WELCOME_SKIP = SCREEN_TUTORIAL_WELCOME + ".skip";
    public static final String EVENT_HOME_SHOW = SCREEN_HOME + ".show";
    public static final String EVENT_CONVERSATIONS_SHOW = SCREEN_CONVERSATIONS + ".show";
    public static final String EVENT_CONVERSATIONS_SHOW_ZERO_COUNTER = SCREEN_CONVERSATIONS + ".show.zero_counter";
    public static final String EVENT_CONVERSATIONS_SHOW_NEW = SCREEN_CONVERSATIONS + ".show.new";
    public static final String EVENT_CONVERSATIONS_CREATE_NEW = SCREEN_CONVERSATIONS + ".create_new_tap";
    public static final String EVENT_MENU_SHOW = SCREEN_MENU + ".show";
    public static final String EVENT_SEARCH_SHOW = SCREEN_SEARCH + ".show";
    public static final String EVENT_SEARCH_BEGIN = SCREEN_SEARCH + ".begin";
    public static final String EVENT_SEARCH_RESULTS = SCREEN_SEARCH + ".results";
    public static final String EVENT_SEARCH_NO_RESULTS = SCREEN_SEARCH + ".no_results";
    public static final String EVENT_SEARCH_VELLEVIA_TAP = SCREEN_SEARCH + ".vellevia_tap";
    public static final String EVENT_PROFILE_SHOW = SCREEN_PROFILE + ".show";
    public static final String EVENT_SETTINGS_SHOW = SCREEN_SETTINGS + ".show";
    public static final String EVENT_PREMIUM_VELLEVIA_SHOW_CURRENT_PLAN = SCREEN_PREMIUM_VELLEVIA + ".show.current_plan";
    public static final String EVENT_PREMIUM_VELLEVIA_SHOW_SUBSCRIPTIONS = SCREEN_PREMIUM_VELLEVIA + ".show.subscriptions";
    public static final String EVENT_PREMIUM_VELLEVIA_PAYMENT_COMPLETED = SCREEN_PREMIUM_VELLEVIA + ".payment_completed";
    public static final String EVENT_SINGLE_CONVERSATION_LOAD = SCREEN_SINGLE_CONVERSATION + ".loaded";
    public static final String EVENT_CARD_SHOW = SCREEN_CARD + ".show";
    public static final String EVENT_CARD_REPLY_WITH_A_VELLEVIA = SCREEN_CARD + ".reply_with_vellevia";
    public static final String EVENT_CARD_SEND_TEXT = SCREEN_CARD + ".send_txt";
    public static final String EVENT_CARD_SEND_QUICK_REPLY = SCREEN_CARD + ".send_qr";
    public static final String EVENT_TELL_US_ANYTHING_SHOW = SCREEN_TELL_US_ANYTHING + ".show";
    public static final String EVENT_PAYMENT_SHOW = SCREEN_PAYMENT + ".show";
    public static final String EVENT_PAYMENT_PAYMENT_COMPLETED = SCREEN_PAYMENT + ".payment_completed";
    public static final String EVENT_INVITE_FRIENDS_SHOW = SCREEN_INVITE_FRIENDS + ".show";
    public static final String EVENT_INVITE_FRIENDS_INVITE = SCREEN_INVITE_FRIENDS + ".invite";
    public static final String EVENT_INSTALLATION_VIA_REFERRER = "any.referrer";
    public static final String EVENT_PUSH_NOTIFICATION_TAP = "any.push_not_tap";
    public static final String EVENT_EXCEPTION = "any.exception";
    public static final String EVENT_GENERIC = "any.generic";
    public static final String EVENT_VELLEVIA_OVERVIEW_SHOW = SCREEN_VELLEVIA_OVERVIEW + ".show";
    public static final String EVENT_VELLEVIA_OVERVIEW_PREVIEW = SCREEN_VELLEVIA_OVERVIEW + ".preview";
    public static final String EVENT_VELLEVIA_OVERVIEW_SEND = SCREEN_VELLEVIA_OVERVIEW + ".send";
    public static final String EVENT_HOME_LOAD = SCREEN_HOME + ".loaded";
    public static final String EVENT_HOME_NOTIFICATIONS_IMPRESSION = SCREEN_HOME + ".notifications.impression";
    public static final String EVENT_HOME_NOTIFICATIONS_TAP = SCREEN_HOME + ".notifications.tap";
    /**
     * The %s is filled with the suggestion's campaign id by String.format.
     */
    public static final String EVENT_HOME_SUGGESTION_IMPRESSION_FORMAT = SCREEN_HOME + ".%s.impression";
    public static final String EVENT_HOME_SUGGESTION_TAP_FORMAT = SCREEN_HOME + ".%s.tap";
    public static final String EVENT_HOME_SUGGESTION_MORE_TAP_FORMAT = SCREEN_HOME + ".%s.more_tap";
    public static final String EVENT_STORE_SHOW = SCREEN_STORE + ".show";
    public static final String EVENT_STORE_CATEGORY_TAP = SCREEN_STORE + ".category_tap";
    public static final String EVENT_STORE_CATEGORY_SHOW = SCREEN_STORE_CATEGORY + ".show";
    public static final String EVENT_STORE_CATEGORY_VELLEVIA_TAP = SCREEN_STORE_CATEGORY + ".vellevia_tap";
    public static final String EVENT_SINGLE_CONVERSATION_SHOW = SCREEN_SINGLE_CONVERSATION + ".show";
    public static final String EVENT_SINGLE_CONVERSATION_REPLY_WITH_VELLEVIA = SCREEN_SINGLE_CONVERSATION + ".reply_with_vellevia";
    public static final String EVENT_SINGLE_CONVERSATION_SEND_QUICK_REPLY = SCREEN_SINGLE_CONVERSATION + ".send_qr";
    public static final String EVENT_SINGLE_CONVERSATION_SEND_TEXT_COMMENT = SCREEN_SINGLE_CONVERSATION + ".send_txt";
    public static final String EVENT_FRIEND_PROFILE_SHOW = SCREEN_FRIEND_PROFILE + ".show";
    public static final String EVENT_CONVERSATIONS_LOAD = SCREEN_CONVERSATIONS + ".loaded";
    public static final String EVENT_MANAGER_USERS_SHOW = SCREEN_MANAGE_USERS + ".show";
    public static final String EVENT_FRIENDS_LOAD = SCREEN_ANY + ".friends_loaded";
    public static final String EVENT_MANUAL_INVITATION_AFTER_SEND_VELLEVIA_OPEN = SCREEN_MANUAL_INVIATION + ".vellevia_open";
    public static final String EVENT_MANUAL_INVITATION_AFTER_INVITE_EMAIL_SENT = SCREEN_MANUAL_INVIATION + ".invite_sent_email";
    public static final String EVENT_MANUAL_INVITATION_AFTER_INVITE_SMS_SENT = SCREEN_MANUAL_INVIATION + ".invite_sent_sms";
    public static final String EVENT_MANUAL_INVITATION_AFTER_SEND_VELLEVIA_EMAILS_SENT = SCREEN_MANUAL_INVIATION + ".vellevia_sent_email";
    public static final String EVENT_MANUAL_INVITATION_AFTER_SEND_VELLEVIA_SMS_SENT = SCREEN_MANUAL_INVIATION + ".vellevia_sent_sms";
    public static final String EVENT_MANUAL_INVITATION_AFTER_SEND_VELLEVIA_TAP_SEND_INVITES = SCREEN_MANUAL_INVIATION + ".vellevia_tap";
    public static final String EVENT_FRIEND_PROFILE_BLOCK = SCREEN_FRIEND_PROFILE + ".block";
    public static final String EVENT_FRIEND_PROFILE_MUTE = SCREEN_FRIEND_PROFILE + ".mute";
    public static final String EVENT_AUTO_UNBLOCK = SCREEN_ANY + ".auto_unblock";
    public static final String EVENT_FRIEND_PROFILE_UNBLOCK = SCREEN_FRIEND_PROFILE + ".unblock";
    public static final String EVENT_FRIEND_PROFILE_UNMUTE = SCREEN_FRIEND_PROFILE + ".unmute";
    public static final String EVENT_CUSTOM_SIGNUP_COMPLETE = "signup.complete";
    public static final String EVENT_TRANSACTION_PLAYBACK = "transaction_playback";

    /**
     * Parameters
     */
    public static final String PARAM_NAME_PUSH_NOTIFICATION_TYPE = "type";
    public static final String PARAM_NAME_DURATION = "duration";
    public static final String PARAM_NAME_EXCEPTION = "exception";
    public static final String PARAM_NAME_ACTION_TYPE = "actionType";
    public static final String PARAM_NAME_SCREEN = "screen";
    public static final String PARAM_NAME_SUGGESTION_ID = "suggestionId";
    public static final String PARAM_NAME_CAMPAIGN_ID = "campaignId";
    public static final String PARAM_NAME_HOME_NOTIFICATIONS_TYPE = "type";
    public static final String PARAM_NAME_CATEGORY_ID = "categoryId";
    public static final String PARAM_NAME_VELLEVIA_ID = "velleviaId";
    public static final String PARAM_NAME_TRANSACTION_ID = "transactionId";
    public static final String PARAM_NAME_CATEGORY_NAME = "categoryName";
    public static final String PARAM_NAME_KEYWORD = "keyword";
    public static final String PARAM_NAME_COUNTER = "counter";
    public static final String PARAM_NAME_FACEBOOK_COUNTER = "facebookCounter";
    public static final String PARAM_NAME_PHONE_COUNTER = "phoneCounter";
    public static final String PARAM_NAME_EMAIL_COUNTER = "emailCounter";
    public static final String PARAM_NAME_PRODUCT_ID = "productId";
    public static final String PARAM_NAME_INCOMING = "incoming";
    public static final String PARAM_NAME_IS_REPLY = "isReply";
    public static final String PARAM_NAME_IS_CARD_FILLED = "isCardFilled";
    public static final String PARAM_NAME_RECIPIENTS_COUNT = "recipients_count";
    public static final String PARAM_NAME_RESULT = "result";

    /**
     * Value sent as productId when no product id is given, see addVelleviaProductId.
     */
    public static final String PRODUCT_ID_FREE = "FREE";

    public static final String ACTION_TYPE_NON_VELLEVIA_URL = "NON_VELLEVIA_URL";

    public static enum VELLEVIA_TYPE
    {
        PHOTO, AUDIO, OTHER
    }

    public static enum SUGGESTION_TYPE
    {
        PORTRAIT, LANDSCAPE, LANDSCAPE_FULL
    }

    public static enum PRICING
    {
        FREE, FREE_DUE_TO_SUBSCRIPTION, PREMIUM
    }

    public static enum MANUAL_INVITATION_RESULT
    {
        SUCCESS, FAILURE, CANCELLED, UNKNOWN
    }

    /**
     * Only COMPLETED produces a Flurry event in onSignupCustom. The other steps are logged locally
     * when Logger.LOG is on.
     */
    public static enum SIGNUP_CUSTOM_STEP
    {
        INVALID_PROFILE, CONFIRMATION_NO, CONFIRMATION_YES, CONFIRMATION_SHOWN, COMPLETED
    }

    public static enum SEND_VELLEVIA_STATE
    {
        FREE_SEND, FREE_SENT, PREMIUM_SEND, PREMIUM_SENT, PREMIUM_VIA_SUBSCRIPTION_SEND, PREMIUM_VIA_SUBSCRIPTION_SENT
    }

    public static enum SEND_VELLEVIA_USING_SUBSCRIPTION_STEP
    {
        SHOW, BEGIN, SUCCESS, REJECT
    }

    /**
     * Only START produces a Flurry event in onWelcomeFacebook.
     */
    public static enum WELCOME_FACEBOOK
    {
        START, SUCCESS, FAILURE
    }

    /**
     * Only SHOW_EMAIL produces a Flurry event in onWelcomeCustomEmail.
     */
    public static enum WELCOME_CONNECT_EMAIL
    {
        SHOW_EMAIL, CHECK_EMAIL, CHECK_PASSWORD, SIGNUP, CHECK_EMAIL_INVALID, SHOW_PASSWORD,
    }

    /**
     * Pool of reusable String to String maps. A map is cleared when it goes back, so the next
     * caller starts with no keys left over from an earlier event.
     */
    private static class MapsPool extends ObjectsPool<HashMap<String, String>>
    {
        public MapsPool(int maxSize)
        {
            super(maxSize);
        }

        @Override
        protected HashMap<String, String> newInstance()
        {
            return new HashMap<String, String>();
        }

        @Override
        protected void reset(HashMap<String, String> obj)
        {
            // Guards the clear so a null handed back to the pool does not throw inside the pool.
            if (obj != null)
                obj.clear();
        }
    }

    /**
     * Home suggestion impressions are logged only for these campaign ids. Impressions from any
     * other campaign are dropped without a trace, while taps and more-taps are logged for every
     * campaign.
     */
    private static final String[] KEEP_IMPRESSION_FOR_CAMPAIGN_IDS =
    {
        "special_events",
        "belbelix"
    };

    private static Map<String, String> addAction(Map<String, String> params, String action)
    {
        params.put(PARAM_NAME_ACTION_TYPE, action);
        return params;
    }

    /**
     * Sets actionType, and sets exception only for a non-null exception. A null message is stored
     * as a null value.
     */
    private static Map<String, String> addException(Map<String, String> params, String action, Exception exception)
    {
        Map<String, String> result = addAction(params, action);
        if (exception != null)
        {
            result.put(PARAM_NAME_EXCEPTION, exception.getMessage());
        }

        return result;

    }

    /**
     * Copies the campaign and suggestion ids into the map. HashMap accepts null values, so missing
     * ids are sent as null entries.
     */
    private static Map<String, String> addSuggestion(Map<String, String> params, HomeTemplateModel suggestion)
    {
        params.put(PARAM_NAME_CAMPAIGN_ID, suggestion.getCampaignId());
        params.put(PARAM_NAME_SUGGESTION_ID, suggestion.getOriginalId());

        try
        {
            // The action type is optional. If reading it throws, the event is still logged without
            // the actionType key.
            params.put(PARAM_NAME_ACTION_TYPE, suggestion.getActionType());
        }
        catch (Exception fanalytics)
        {
            // Ignore
        }

        return params;
    }

    /**
     * Puts the notification type under the shared "type" key. A null notifications throws, and the
     * caller's catch sends it to BugHandler.
     */
    private static Map<String, String> addHomeNotifications(HashMap<String, String> params, UserHomeIncoming notifications)
    {
        params.put(PARAM_NAME_HOME_NOTIFICATIONS_TYPE, notifications.getType());
        return params;
    }

    private static Map<String, String> addPushNotificationType(Map<String, String> params, String type)
    {
        params.put(PARAM_NAME_PUSH_NOTIFICATION_TYPE, type);
        return params;
    }

    private static Map<String, String> addCategory(Map<String, String> params, String categoryName, int categoryId)
    {
        params.put(PARAM_NAME_CATEGORY_NAME, categoryName);
        // The numeric id is sent as its decimal text, so 7 becomes "7".
        params.put(PARAM_NAME_CATEGORY_ID, String.valueOf(categoryId));
        return params;
    }

    private static Map<String, String> addIsCardFilled(Map<String, String> params, boolean isCardFilled)
    {
        // Booleans are sent as "YES" or "NO", the same as addIsReply and addIsIncoming.
        params.put(Statistics.PARAM_NAME_IS_CARD_FILLED, isCardFilled ? "YES" : "NO");
        return params;
    }

    private static Map<String, String> addIsReply(Map<String, String> params, boolean isReply)
    {
        params.put(Statistics.PARAM_NAME_IS_REPLY, isReply ? "YES" : "NO");
        return params;
    }

    private static Map<String, String> addVelleviaId(Map<String, String> params, int velleviaId)
    {
        params.put(PARAM_NAME_VELLEVIA_ID, Integer.toString(velleviaId));
        return params;
    }

    private static Map<String, String> addKeyword(Map<String, String> params, String keyword)
    {
        params.put(PARAM_NAME_KEYWORD, keyword);
        return params;
    }

    private static Map<String, String> addIsIncoming(Map<String, String> params, boolean isIncoming)
    {
        params.put(PARAM_NAME_INCOMING, (isIncoming ? "YES" : "NO"));
        return params;
    }

    private static Map<String, String> addCounter(Map<String, String> params, int counter)
    {
        params.put(PARAM_NAME_COUNTER, Integer.toString(counter));
        return params;
    }

    private static Map<String, String> addDuration(Map<String, String> params, long duration)
    {
        params.put(PARAM_NAME_DURATION, Long.toString(duration));
        return params;
    }

    private static Map<String, String> addActivityClass(Map<String, String> params, Class<? extends BetterActivity> clazz)
    {
        // Uses the simple class name, so renaming an activity class changes the reported screen
        // value.
        String screen = clazz.getSimpleName();
        params.put(PARAM_NAME_SCREEN, screen);
        return params;
    }

    private static Map<String, String> addSubscription(Map<String, String> params, String subscriptionId)
    {
        // A null subscription id leaves the productId key out instead of sending a null value.
        if (subscriptionId != null)
            params.put(PARAM_NAME_PRODUCT_ID, subscriptionId);
        return params;
    }

    private static Map<String, String> addTransactionId(Map<String, String> params, String transactionId)
    {
        // A null transaction id leaves the key out.
        if (transactionId != null)
            params.put(PARAM_NAME_TRANSACTION_ID, transactionId);
        return params;
    }

    private static Map<String, String> addRecipientsCount(Map<String, String> params, int count)
    {
        // Counts of zero or less are left out instead of being sent as "0".
        if (count > 0)
            params.put(PARAM_NAME_RECIPIENTS_COUNT, String.valueOf(count));
        return params;
    }

    private static Map<String, String> addVelleviaProductId(Map<String, String> params, String productId)
    {
        // A null or empty product id is reported as PRODUCT_ID_FREE.
        if (CommonUtils.isEmptyOrNull(productId))
            productId = PRODUCT_ID_FREE;

        params.put(PARAM_NAME_PRODUCT_ID, productId);
        return params;
    }

    private static Map<String, String> addResult(Map<String, String> params, MANUAL_INVITATION_RESULT result)
    {
        // A null result is reported as UNKNOWN, so the result key is always present.
        params.put(PARAM_NAME_RESULT, (result == null ? MANUAL_INVITATION_RESULT.UNKNOWN : result)
            .name());
        return params;
    }

    /**
     * Every public tracker funnels its Flurry event through here. A failure in logging or in the
     * Flurry call is caught and never reaches the caller. With Logger.LOG on, the failure goes to
     * DebugUtils before BugHandler; if that call throws, BugHandler is not reached.
     */
    private static void logEvent(String event, Map<String, String> params)
    {
        try
        {
            if (Logger.LOG)
                Logger.Log(Statistics.class, "logEvent", "EventName:", event, " Params:", params);
            // Flurry gets its own copy of the map. The caller's map is usually pooled, and it is
            // cleared and handed out again as soon as the caller's finally block runs, so a copy
            // keeps later reuse from changing what Flurry received. A null params throws here; the
            // failure is caught below and no event is sent.
            FlurryAgent.logEvent(event, new HashMap<String, String>(params));
        }
        catch (Exception e)
        {
            if (Logger.LOG)
                DebugUtils.throwIllegalStateInCaseOfDebug(e);

            BugHandler.sendException(e);
        }
    }

    /**
     * Sends an error to Flurry's error reporting, not as a normal event. Like logEvent, it
     * swallows and reports its own failures.
     */
    private static void logException(String event, String message, Exception exception)
    {
        try
        {
            if (Logger.LOG)
                Logger.Log(Statistics.class, "logException", "errorId:", event, " message:", message, " exception:", exception);
            // A null event becomes "ERROR" and a null message becomes an empty string before the
            // Flurry onError call.
            FlurryAgent.onError(event == null ? "ERROR" : event, message == null ? "" : message, exception);
        }
        catch (Exception e)
        {
            if (Logger.LOG)
                DebugUtils.throwIllegalStateInCaseOfDebug(e);

            BugHandler.sendException(e);

        }
    }

    /**
     * The true flag marks the event as timed in Flurry.
     */
    private static void logTimedEventStart(String event, Map<String, String> params)
    {
        try
        {
            if (Logger.LOG)
                Logger.Log(Statistics.class, "logTimedEventStart", "EventName:", event, " Params:", params);
            FlurryAgent.logEvent(event, new HashMap<String, String>(params), true);
        }
        catch (Exception e)
        {
            if (Logger.LOG)
                DebugUtils.throwIllegalStateInCaseOfDebug(e);
            BugHandler.sendException(e);
        }
    }

    private static void logTimedEventEnd(String event, Map<String, String> params)
    {
        try
        {
            if (Logger.LOG)
                Logger.Log(Statistics.class, "logTimedEventEnd", "EventName:", event, " Params:", params);
            FlurryAgent.logEvent(event, new HashMap<String, String>(params), true);
        }
        catch (Exception e)
        {
            if (Logger.LOG)
                DebugUtils.throwIllegalStateInCaseOfDebug(e);

            BugHandler.sendException(e);
        }
    }

    /**
     * To be called in every activity <strong>onStart()</strong> callback
     */
    public static void onStart(Context context)
    {
        // Session settings are applied before onStartSession so they take effect for the session
        // being started.
        FlurryAgent.setContinueSessionMillis(CONTINUE_SESSION_MILLIS);
        FlurryAgent.setLogEnabled(Logger.LOG);
        FlurryAgent.onStartSession(context, VelleviaConstants.flurry);

        /*
         * Identify the user as soon as a profile is stored
         */
        UpdateProfile userProfile = VelleviaSharedPreferences.getUserProfile(context);
        if (userProfile != null)
        {
            // Runs on every onStart, so the Flurry user settings are applied again each time an
            // activity starts once a profile is stored.
            initialize(userProfile.getVelleviaId(), userProfile.isMale(), userProfile.getAge());
        }

    }

    /**
     * To be called in every activity <strong>onStop()</strong> callback
     */
    public static void onStop(Context context)
    {
        FlurryAgent.onEndSession(context);
    }

    /**
     * To be called as soon as an user is identified
     */
    public static void initialize(String uId, boolean maleGender, int age)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "initialize", "UId:", uId, " Age:", age, " Is male?", maleGender);

        // Every setter is applied on each call. Calling it again with new values replaces the
        // earlier user id, age and gender.
        FlurryAgent.setUserId(uId);
        FlurryAgent.setAge(age);
        // Flurry takes 1 for male and 0 for female.
        FlurryAgent.setGender((byte) (maleGender ? 1 : 0));
        FlurryAgent.setReportLocation(true);
        FlurryAgent.setLogEnabled(Logger.LOG);
        FlurryAgent.setLogEvents(Logger.LOG);
        FlurryAgent.setCaptureUncaughtExceptions(true);
        FlurryAgent.setUseHttps(true);

    }

    /**
     * Use this function to track an exception
     * 
     * @memberof Statistics
     * @param action
     *            The action of the exception (i.e. the location where it was thrown)
     * @param _params
     *            Any additional parameters to use
     * @param exception
     *            The exception thrown
     */
    public static void onException(String action, final HashMap<String, String> _params, Exception exception)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onException", "action:", action, " _params:", _params, "exception:", exception);

        // The caller's map is copied into a pooled one. The actionType and exception keys written
        // next overwrite any keys of the same name the caller passed in.
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            if (_params != null)
                params.putAll(_params);
            // The EVENT_EXCEPTION event goes out only when the caller passed a map; with null
            // _params only the Flurry error below is reported. A null getMessage() is stored as a
            // null value under the exception key.
            if (_params != null)
                logEvent(EVENT_EXCEPTION, addException(params, action, exception));

            // The Flurry error report happens only for a non-null exception, whatever _params
            // held.
            if (exception != null)
            {
                String errorId = action;
                String description = exception.getMessage();

                // A BusinessException is grouped by its error code instead of by action, so one
                // error id covers every place the same code is thrown.
                if (BusinessException.class.isInstance(exception))
                {
                    BusinessException businessException = (BusinessException) exception;
                    // An error code of 42 gives the error id "BusinessException#42".
                    errorId = "BusinessException#" + businessException.getErrorCode();
                    try
                    {
                        // If the localized description cannot be built, the failure is only
                        // reported under Logger.LOG, and description keeps exception.getMessage().
                        description = businessException.getDescription(VelleviaApplication.get());
                    }
                    catch (Exception e)
                    {
                        if (Logger.LOG)
                            Logger.report(Statistics.class, "onException", e);
                    }
                }

                logException(errorId, description, exception);

            }

        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            // Runs even when logging throws, so the pooled map always goes back. It is safe only
            // because logEvent sends Flurry a copy and never keeps this map.
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to track generic events
     * 
     * @memberof Statistics
     * @param action
     *            The action of the event
     * @param _params
     *            Any additional parameters to use
     */
    public static void onGeneric(String action, Map<String, String> _params)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onGeneric", "action:", action, " _params:", _params);

        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            if (_params != null)
                params.putAll(_params);
            // The action is written after the caller's entries, so it replaces any actionType the
            // caller put in _params.
            logEvent(EVENT_GENERIC, addAction(params, action));
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to track when the application has been installed
     * 
     * @memberof Statistics
     */
    public static void onInstallation(Map<String, String> params)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onInstallation", params);
        // The caller's map is passed on directly, not a pooled copy. A null map fails inside
        // logEvent and no event is sent.
        logEvent(EVENT_INSTALLATION_VIA_REFERRER, params);
    }

    /**
     * Track when the user opens the app using a push notification
     * 
     * @param type
     *            The type of push notiication
     */
    public static void onPushNotificationTap(String type)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onPushNotificationTap", "Type: ", type);
        // A plain new map, not a pooled one, so there is nothing to free afterwards.
        Map<String, String> params = new HashMap<String, String>();
        addPushNotificationType(params, type);
        logEvent(EVENT_PUSH_NOTIFICATION_TAP, params);
    }

    /**
     * Use this function to track when a user starts to connect Facebook
     * 
     * @memberof Statistics
     * @param step
     *            The step in the setup
     */
    public static void onWelcomeFacebook(WELCOME_FACEBOOK step)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onWelcomeFacebook", "Step:", step.name());
        // Only START is reported. With Logger.LOG on, a null step throws on step.name() before
        // this check.
        if (step == WELCOME_FACEBOOK.START)
        {
            // track start
            HashMap<String, String> params = MAPS_POOL.newObject();
            try
            {
                logEvent(EVENT_WELCOME_FACEBOOK, params);
            }
            catch (Exception e)
            {
                BugHandler.sendException(e);
            }
            finally
            {
                MAPS_POOL.freeObject(params);
            }
        }
    }

    /**
     * Use this function to track when a user starts to connect a custom email
     *
     * @param step
     *            The step in the setup
     */
    public static void onWelcomeCustomEmail(WELCOME_CONNECT_EMAIL step)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onWelcomeCustomEmail", "Step:", step.name());
        // Only SHOW_EMAIL is reported. The other steps are logged locally when Logger.LOG is on.
        if (step == WELCOME_CONNECT_EMAIL.SHOW_EMAIL)
        {
            // track start
            HashMap<String, String> params = MAPS_POOL.newObject();
            try
            {
                logEvent(EVENT_WELCOME_CUSTOM_EMAIL, params);
            }
            catch (Exception e)
            {
                BugHandler.sendException(e);
            }
            finally
            {
                MAPS_POOL.freeObject(params);
            }
        }
    }

    /**
     * Use this function to track completion of signup step for custom (non Facebook) signup
     *
     * @param step
     *            The step completed in custom signup
     */
    public static void onSignupCustom(SIGNUP_CUSTOM_STEP step)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onSignupCustom", "Step:", step.name());
        // Only COMPLETED is reported, as EVENT_CUSTOM_SIGNUP_COMPLETE.
        if (step == SIGNUP_CUSTOM_STEP.COMPLETED)
        {
            HashMap<String, String> params = MAPS_POOL.newObject();
            try
            {
                logEvent(EVENT_CUSTOM_SIGNUP_COMPLETE, params);
            }
            catch (Exception e)
            {
                BugHandler.sendException(e);
            }
            finally
            {
                MAPS_POOL.freeObject(params);
            }
        }
    }

    /**
     * Use this function to track when a user has successfully completed
     * 
     * @memberof Statistics
     */
    public static void onTutorialWelcomeExperienceFirstVellevia()
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onTutorialWelcomeExperienceFirstVellevia");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_TUTORIAL_WELCOME_FIRST_VELLEVIA, params);
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * The user has skipped the tutorial welcom
     *
     */
    public static void onTutorialWelcomeSkip()
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onTutorialWelcomeSkip");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_TUTORIAL_WELCOME_SKIP, params);
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to track that home has been shown
     * 
     * @memberof Statistics
     */
    public static void onHomeShow()
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onHomeShow");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_HOME_SHOW, params);
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * The user has an impression of an suggestion of one of the experiments
     *
     * @param suggestion
     *            All relevant information about a Suggestion
     */
    public static void onHomeSuggestionImpression(HomeTemplateModel suggestion)
    {
        // This loop and the log line inside it sit outside the try block, so a null suggestion
        // throws to the caller here. The trackers below catch their own failures.
        for (String campaignId : KEEP_IMPRESSION_FOR_CAMPAIGN_IDS)
        {
            if (campaignId.equals(suggestion.getCampaignId()))
            {
                if (Logger.LOG)
                    Logger.Log(Statistics.class, "onHomeSuggestionImpression", "Suggestion type:", suggestion.getType());

                HashMap<String, String> params = MAPS_POOL.newObject();
                try
                {
                    // The campaign id becomes part of the event name. "special_events" gives
                    // "home.special_events.impression".
                    logEvent(String.format(EVENT_HOME_SUGGESTION_IMPRESSION_FORMAT, suggestion.getCampaignId()),
                        addSuggestion(params, suggestion));
                }
                catch (Exception e)
                {
                    BugHandler.sendException(e);
                }
                finally
                {
                    MAPS_POOL.freeObject(params);
                }

                // Stops after the first matching id, so one impression logs at most one event.
                return;
            }
        }
    }

    /**
     * The user has tapped on an suggestion of one of the experiments
     *
     */
    public static void onHomeSuggestionTap(HomeTemplateModel suggestion)
    {
        // Only logging reads the suggestion before the try block. With Logger.LOG off, a null
        // suggestion fails inside the try and goes to BugHandler.
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onHomeSuggestionTap", "Suggestion type:", suggestion.getType());

        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            // A null campaign id is formatted as the text "null", which gives "home.null.tap".
            logEvent(String.format(EVENT_HOME_SUGGESTION_TAP_FORMAT, suggestion.getCampaignId()),
                addSuggestion(params, suggestion));
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * The user has tapped on the Discover more button of an suggestion of one of the experiments
     *
     */
    public static void onHomeSuggestionMoreTap(HomeTemplateModel suggestion)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onHomeSuggestionMoreTap", "Suggestion type:", suggestion.getType());

        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(String.format(EVENT_HOME_SUGGESTION_MORE_TAP_FORMAT, suggestion.getCampaignId()),
                addSuggestion(params, suggestion));
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Track that we had one impression in the home notifications row
     * 
     * @memberof Statistics
     */
    public static void onHomeNotificiationsImpression(UserHomeIncoming notifications)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onHomeNotificiationsImpression");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_HOME_NOTIFICATIONS_IMPRESSION, addHomeNotifications(params, notifications));
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Track that a user tapped on an home notifications
     * 
     * @memberof Statistics
     */
    public static void onHomeNotificiationsTap(UserHomeIncoming notifications)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onHomeNotificiationsTap");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_HOME_NOTIFICATIONS_TAP, addHomeNotifications(params, notifications));
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to track when the store home is shown
     * 
     * @memberof Statistics
     */
    public static void onStoreShow()
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onStoreShow");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_STORE_SHOW, params);
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to track that a user tapped on a store category (from the store home)
     * 
     * @memberof Statistics
     */
    public static void onStoreCategoryTap(GetCategoriesResponse.Category category)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onStoreCategoryTap");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_STORE_CATEGORY_TAP, addCategory(params, category.getTitle(), category.getId()));
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to track that a store category is shown
     * 
     * @param categoryId
     * @param categoryName
     * @memberof Statistics
     */
    public static void onStoreCategoryShow(int categoryId, String categoryName)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onStoreCategoryShow");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_STORE_CATEGORY_SHOW, addCategory(params, categoryName, categoryId));
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to track that a user tapped on a vellevia from the category in the store
     * 
     * @param velleviaId
     *            The vellevia id tapped
     * @memberof Statistics
     */
    public static void onStoreCategoryVelleviaTap(int velleviaId)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onStoreCategoryVelleviaTap");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_STORE_CATEGORY_VELLEVIA_TAP, addVelleviaId(params, velleviaId));
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * The user has viewed the conversations and has no more unread conversations
     *
     */
    public static void onConversationsShowZeroConter()
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onConversationsShowZeroConter");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_CONVERSATIONS_SHOW_ZERO_COUNTER, params);
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * The user has viewed the conversations and has one or more unread conversations
     *
     * @param counter
     *            The counter of unread conversations
     */
    public static void onConversationsShowHavingNew(int counter)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onStoreCategoryVelleviaTap");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_CONVERSATIONS_SHOW_NEW, addCounter(params, counter));
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to track when the slider menu is shown
     * 
     * @memberof Statistics
     */
    public static void onMenuShow()
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onMenuShow");

        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_MENU_SHOW, params);
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to track when the search is shown
     * 
     * @memberof Statistics
     */
    public static void onSearchShow()
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onSearchShow");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_SEARCH_SHOW, params);
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to track when a user starts a research
     * 
     * @param keyword
     *            The keyword typed by the user
     * @memberof Statistics
     */
    public static void onSearchBegin(String keyword)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onSearchBegin");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_SEARCH_BEGIN, addKeyword(params, keyword));
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to track when a user has some results
     * 
     * @param keyword
     *            The keyword typed by the user
     * @memberof Statistics
     */
    public static void onSearchResults(String keyword)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onSearchResults", keyword);
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_SEARCH_RESULTS, addKeyword(params, keyword));
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to track when a user has no results
     * 
     * @param keyword
     *            The keyword typed by the user
     * @memberof Statistics
     */
    public static void onSearchNoResults(String keyword)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onSearchNoResults", keyword);
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_SEARCH_NO_RESULTS, addKeyword(params, keyword));
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to track when a user has tapped on a vellevia from searchs
     * 
     * @param velleviaId
     *            The vellevia id
     * @memberof Statistics
     */
    public static void onSearchVelleviaTap(int velleviaId)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onSearchVelleviaTap", velleviaId);
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_SEARCH_VELLEVIA_TAP, addVelleviaId(params, velleviaId));
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to track when a user has viewed the profile screen
     * 
     * @memberof Statistics
     */
    public static void onProfileShow()
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onProfileShow");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_PROFILE_SHOW, params);
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to track when a user has shown the settings
     * 
     * @memberof Statistics
     */
    public static void onSettingsShow()
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onSettingsShow");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_SETTINGS_SHOW, params);
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to track when user has seen his current subscription plan
     * 
     * @memberof Statistics
     */
    public static void onVelleviaPremiumShowCurrentPlan()
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onVelleviaPremiumShowCurrentPlan");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_PREMIUM_VELLEVIA_SHOW_CURRENT_PLAN, params);
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * The user has show the subscriptions to be bought in the subscription screen
     *
     */
    public static void onVelleviaPremiumShowSubscriptions()
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onVelleviaPremiumShowSubscriptions");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_PREMIUM_VELLEVIA_SHOW_SUBSCRIPTIONS, params);
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to track when user has purchased a subscription (and billing has happened correctly)
     * 
     * @memberof Statistics
     */
    public static void onVelleviaPremiumPaymentCompleted(String subscriptionId)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onVelleviaPremiumPaymentCompleted");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_PREMIUM_VELLEVIA_PAYMENT_COMPLETED, addSubscription(params, subscriptionId));

            // Each completed subscription payment is also measured in MAT. Unlike the one-time
            // goals, this one has no "already informed" flag.
            informMatOnSubscriptionPaid(subscriptionId);

        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to know when payment screen is shown
     * 
     * @memberof Statistics
     */
    public static void onPaymentScreenShow()
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onVelleviaPremiumShow");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_PAYMENT_SHOW, params);
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to assure a payment in the payments screen has been done
     * 
     * @param subscriptionId
     *            The subscription id bought
     * @memberof Statistics
     */
    public static void onPaymentScreenPaymentCompleted(String subscriptionId)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onVelleviaPremiumShow");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_PAYMENT_PAYMENT_COMPLETED, addSubscription(params, subscriptionId));

            // Same MAT call as the premium screen, so a purchase is measured in MAT from either
            // payment path.
            informMatOnSubscriptionPaid(subscriptionId);

        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to track when user access the invitation screen to engage friends in Facebook and phone/mobility
     * 
     * @memberof Statistics
     */
    public static void onInviteFriendsShow()
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onInviteFriendsShow");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_INVITE_FRIENDS_SHOW, params);
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to track when user has invited friends using any if the methods provided in the invitation screen
     * 
     * @memberof Statistics
     */
    public static void onInviteFriendsInvite(int countFacebook, int countPhone, int countEmail, int counter)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onInviteFriendsInvite");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            // The four counters are sent as given. The total in counter is not derived from the
            // three per-channel counts.
            params.put(PARAM_NAME_FACEBOOK_COUNTER, Integer.toString(countFacebook));
            params.put(PARAM_NAME_PHONE_COUNTER, Integer.toString(countPhone));
            params.put(PARAM_NAME_EMAIL_COUNTER, Integer.toString(countEmail));

            params.put(PARAM_NAME_COUNTER, Integer.toString(counter));

            logEvent(EVENT_INVITE_FRIENDS_INVITE, params);

            // Runs after the Flurry event. It sends the one-time MAT goal for the first friends
            // invite.
            informMatOnInvitationSentIfNeeded();
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to track when user access tell us anything
     * 
     * @memberof Statistics
     */
    public static void onTellUsAnythingShow()
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onTellUsAnythingShow");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_TELL_US_ANYTHING_SHOW, params);
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /*
     * Overview screen impressions are not tracked
     */
    public static void onVelleviaOverviewShow(int velleviaId)
    {
    }

    /*
     * Use this function to track when the user previews a vellevia from the overview
     */
    public static void onVelleviaOverviewPreview(int velleviaId)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onVelleviaOverviewPreview");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_VELLEVIA_OVERVIEW_PREVIEW, addVelleviaId(params, velleviaId));
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to track when overview screen and user taps send
     * 
     * @param velleviaId
     *            The velleviaId
     * @param isCardFilled
     *            Is the text card filled?
     * 
     * @memberof Statistics
     */
    public static void onVelleviaOverviewSend(int velleviaId, int recipients_count, boolean isReply, boolean isCardFilled)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onVelleviaOverviewSend");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            // All four helpers write into the same pooled map. They run from the inside out:
            // isReply, velleviaId, recipients_count (only when greater than 0), then isCardFilled.
            logEvent(EVENT_VELLEVIA_OVERVIEW_SEND, addIsCardFilled(addRecipientsCount(addVelleviaId(addIsReply(params, isReply), velleviaId), recipients_count),
                isCardFilled));

            // Runs after the Flurry event. It sends the one-time MAT goal for the first vellevia
            // sent.
            informMatOnVelleviaSentIfNeeded();

        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to track when the user access the single conversation screen (having a friend)
     * 
     * 
     * @memberof Statistics
     */
    public static void onSingleConversationShow()
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onSingleConversationShow");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_SINGLE_CONVERSATION_SHOW, params);
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to track that the user is entering a reply mode for a single conversation
     * 
     * 
     * @memberof Statistics
     */
    public static void onSingleConversationReplyWithVellevia()
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onSingleConversationIncomingPlaybacks");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_SINGLE_CONVERSATION_REPLY_WITH_VELLEVIA, params);
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to track that a user has tapped on a qr
     * 
     * @param emoticon
     *            The qr sent
     * @memberof Statistics
     */
    public static void onSingleConversationSendQuickReply(GetEmoticonsResponse.Emoticon emoticon)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onSingleConversationSendQuickReply");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_SINGLE_CONVERSATION_SEND_QUICK_REPLY, params);

        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to track that a use has write and send a text comment to a single conversation
     * 
     * @param textComment
     *            The comment
     * 
     * @memberof Statistics
     */
    public static void onSingleConversationSendTextComment(String textComment)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onSingleConversationSendTextComment");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_SINGLE_CONVERSATION_SEND_TEXT_COMMENT, params);

            // Only the event name goes to BugHandler. The comment text is not sent to Flurry or to
            // BugHandler.
            BugHandler.sendEvent(EVENT_SINGLE_CONVERSATION_SEND_TEXT_COMMENT);

        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to track that the card is shown
     * 
     * @memberof Statistics
     */
    public static void onCardShow()
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onCardShow");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_CARD_SHOW, params);

        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to track that a user is replying with a vellevia
     * 
     * @memberof Statistics
     */
    public static void onCardReplyWithVellevia()
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onCardShow");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_CARD_REPLY_WITH_A_VELLEVIA, params);

        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to track that a user is replying with a qr
     * 
     * @param emoticon
     *            The emoticon to send as a qr
     * @memberof Statistics
     */
    public static void onCardSendQuickReply(GetEmoticonsResponse.Emoticon emoticon)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onCardSendQuickReply");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_CARD_SEND_QUICK_REPLY, params);

        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to track that a user sends a text from the card
     * 
     * @memberof Statistics
     */
    public static void onCardSendText(String textComment)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onCardSendText");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_CARD_SEND_TEXT, params);
            // Only the event name goes to BugHandler. The text itself is not sent.
            BugHandler.sendEvent(EVENT_CARD_SEND_TEXT);
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to track that a user is playing a transaction
     * 
     * @param velleviaId
     *            The vellevia id
     * @memberof Statistics
     */
    public static void onTransactionPlayback(int velleviaId, boolean isIncoming)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onTransactionPlaybacks");

        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_TRANSACTION_PLAYBACK, addIsIncoming(addVelleviaId(params, velleviaId), isIncoming));

        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to start timer for Vellevia customization times
     * 
     * @param velleviaId
     *            The vellevia id
     * @memberof Statistics
     */
    public static void startTimerVelleviaCustomizationLoad(int velleviaId)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "startTimerVelleviaCustomizationLoad", "velleviaId:", velleviaId);

    }

    /**
     * Use this function to end timer for Vellevia customization times
     * 
     * @param velleviaId
     *            The vellevia id
     * @memberof Statistics
     */
    public static void stopTimerVelleviaCustomizationLoad(int velleviaId)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "stopTimerVelleviaCustomizationLoad", "velleviaId:", velleviaId);
    }

    /**
     * Use this function to track the time to load home
     * 
     * @param totalLoadDuration
     *            The total duration to load home
     * 
     * @memberof Statistics
     */
    public static void onHomeLoaded(long totalLoadDuration)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onHomeLoaded", totalLoadDuration);
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_HOME_LOAD, addDuration(params, totalLoadDuration));

        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }

    }

    /**
     * Use this function to track the time to load conversations
     * 
     * @param count
     *            The count of loaded
     * 
     * @memberof Statistics
     */
    public static void onConversationsLoaded(long totalLoadDuration, int count)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onConversationsLoaded", totalLoadDuration);
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            // Duration is added first and counter second, both into the same pooled map.
            logEvent(EVENT_CONVERSATIONS_LOAD, addCounter(addDuration(params, totalLoadDuration), count));

        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to track interaction times in the Single Conversation screen
     * 
     * @param count
     *            The count of loaded stuff
     * 
     * @memberof Statistics
     */
    public static void onSingleConversationLoaded(long totalLoadDuration, int count)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onSingleConversationLoaded", totalLoadDuration);
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            // Same keys as the conversations load event: duration in the reported unit and counter
            // as given.
            logEvent(EVENT_SINGLE_CONVERSATION_LOAD, addCounter(addDuration(params, totalLoadDuration), count));

        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to inform of a pinata open in the manual invitation after send Vellevia
     * 
     * @memberof Statistics
     */
    public static void onManualInvitationAfterVelleviaOpen()
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onManualInvitationAfterVelleviaOpen");

        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_MANUAL_INVITATION_AFTER_SEND_VELLEVIA_OPEN, params);

        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to assure a send invitations has been tap in the manual invitation after send Vellevia
     * 
     * @memberof Statistics
     */
    public static void onManualInvitationAfterVelleviaTapSendInvites()
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onManualInvitationAfterVelleviaTapSendInvites");

        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_MANUAL_INVITATION_AFTER_SEND_VELLEVIA_TAP_SEND_INVITES, params);
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to inform about emails sent in the manual invitation after send Vellevia
     * 
     * @memberof Statistics
     */
    public static void onManualInvitationAfterVelleviaEmailsSent(MANUAL_INVITATION_RESULT result)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onManualInvitationAfterVelleviaEmailsSent");

        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_MANUAL_INVITATION_AFTER_SEND_VELLEVIA_EMAILS_SENT, addResult(params, result));
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to inform about sms sent in the manual invitation after send Vellevia
     * 
     * @memberof Statistics
     */
    public static void onManualInvitationAfterVelleviaSmsSent(MANUAL_INVITATION_RESULT result)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onManualInvitationAfterVelleviaSmsSent");

        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_MANUAL_INVITATION_AFTER_SEND_VELLEVIA_SMS_SENT, addResult(params, result));
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to inform about sms sent in the manual invitation after invite
     * 
     * @memberof Statistics
     */
    public static void onManualInvitationAfterInviteSmsSent(MANUAL_INVITATION_RESULT result)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onManualInvitationAfterInviteSmsSent");

        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_MANUAL_INVITATION_AFTER_INVITE_SMS_SENT, addResult(params, result));
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to inform about emails sent in the manual invitation after invite
     * 
     * @memberof Statistics
     */
    public static void onManualInvitationAfterInviteEmailsSent(MANUAL_INVITATION_RESULT result)
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onManualInvitationAfterInviteEmailsSent");

        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_MANUAL_INVITATION_AFTER_INVITE_EMAIL_SENT, addResult(params, result));
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to inform about a user has tapped on Create New in Conversations
     * 
     * 
     * @memberof Statistics
     */
    public static void onConversationsCreateNewTapped()
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onConversationsCreateNewTapped");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_CONVERSATIONS_CREATE_NEW, params);

        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to inform about a user is watching manager users
     * 
     * 
     * @memberof Statistics
     */
    public static void onManageUsersShow()
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onManagerUsersShow");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_MANAGER_USERS_SHOW, params);

        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to inform that a friend profile is shown
     * 
     * 
     * @memberof Statistics
     */
    public static void onFriendProfileShow()
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onFriendProfileShow");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_FRIEND_PROFILE_SHOW, params);

        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to inform that user has blocked a user from the friend profile
     * 
     * 
     * @memberof Statistics
     */
    public static void onFriendProfileBlockUser()
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onFriendProfileBlockUser");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_FRIEND_PROFILE_BLOCK, params);

        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to inform that user has unblocked a friend in the friend profile
     * 
     * 
     * @memberof Statistics
     */
    public static void onFriendProfileUnblockUser()
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onFriendProfileUnblockUser");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_FRIEND_PROFILE_UNBLOCK, params);

        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to inform that user has muted a user from the friend profile
     * 
     * 
     * @memberof Statistics
     */
    public static void onFriendProfileMuteUser()
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onFriendProfileMuteUser");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_FRIEND_PROFILE_MUTE, params);

        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to inform that user has unmuted a friend in the friend profile
     * 
     * 
     * @memberof Statistics
     */
    public static void onFriendProfileUnmuteUser()
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onFriendProfileMuteUser");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_FRIEND_PROFILE_UNMUTE, params);

        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /**
     * Use this function to inform that a friend has been unblocked automatically
     * 
     * 
     * @memberof Statistics
     */
    public static void onAutomaticUnblockUser()
    {
        if (Logger.LOG)
            Logger.Log(Statistics.class, "onAutomaticUnblockUser");
        HashMap<String, String> params = MAPS_POOL.newObject();
        try
        {
            logEvent(EVENT_AUTO_UNBLOCK, params);

        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
        finally
        {
            MAPS_POOL.freeObject(params);
        }
    }

    /*
    * Use this function to track signups completed for MAT
    * @memberof Statistics
    */
    public static void onSignupCompleted(UpdateProfile updateProfile)
    {
        try
        {
            MobileAppTracker tracker = MobileAppTracker.getInstance();

            // The e-mail is sent both as the user e-mail and as the user name.
            tracker.setUserEmail(updateProfile.getEmail());
            tracker.setUserName(updateProfile.getEmail());
            tracker.setAge(updateProfile.getAge());
            // MobileAppTracker takes 0 for male and 1 for female, the reverse of the Flurry value
            // set in initialize. Keep each mapping matched to its own library.
            tracker.setGender(updateProfile.isMale() ? 0 : 1);
            tracker.setUserId(updateProfile.getVelleviaId());
            tracker.setFacebookUserId(updateProfile.getFacebookUserId());
            // Fixed MAT action name for a completed signup. A null updateProfile fails on the
            // first setter and is only reported to BugHandler.
            tracker.measureAction("registration");
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
    }

    /*
    * Use this function to track subsciption added from a payment for MAT
    * @memberof Statistics
    */
    public static void informMatOnSubscriptionPaid(String subscriptionId)
    {
        try
        {
            // With no stored profile, the first setter throws. The failure goes to BugHandler and
            // no MAT action is measured.
            UpdateProfile updateProfile = VelleviaSharedPreferences.getUserProfile(VelleviaApplication.get());

            // The subscription id is appended as is, so a null id gives "subscription_added_null".
            String action = String.format("subscription_added_%s", subscriptionId);

            MobileAppTracker tracker = MobileAppTracker.getInstance();

            tracker.setUserEmail(updateProfile.getEmail());
            tracker.setUserName(updateProfile.getEmail());
            tracker.setAge(updateProfile.getAge());
            // Same mapping as above written the other way round: female gives 1 and male gives 0.
            tracker.setGender(!updateProfile.isMale() ? 1 : 0);
            tracker.setUserId(updateProfile.getVelleviaId());
            tracker.setFacebookUserId(updateProfile.getFacebookUserId());
            tracker.measureAction(action);

        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
    }

    /*
     * Use this function to track the first vellevia sent for MAT
     * @memberof Statistics
     */
    public static void informMatOnVelleviaSentIfNeeded()
    {
        // The VelleviaApplication context is used for the preferences, so this can run without an
        // activity.
        try
        {
            boolean informed = VelleviaSharedPreferences.isMatInformedForVelleviaSent(VelleviaApplication.get());

            // The flag makes the MAT goal fire only once per install, for the first sent vellevia.
            if (!informed)
            {
                String action = "vellevia_sent";
                // The flag is stored only when MAT accepted the call. A failed attempt leaves it
                // unset, so the next send tries again.
                if (informMatForAction(action))
                    VelleviaSharedPreferences.onMatInformedForVelleviaSent(VelleviaApplication.get());
            }
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
    }

    /*
     * Use this function to track the first friends invitation for MAT
     * @memberof Statistics
     */
    public static void informMatOnInvitationSentIfNeeded()
    {
        try
        {
            boolean informed = VelleviaSharedPreferences.isMatInformedForInvite(VelleviaApplication.get());

            if (!informed)
            {
                String action = "friends_invited";
                // Same rule as for vellevia_sent: the invite flag is stored only after
                // informMatForAction returns true.
                if (informMatForAction(action))
                    VelleviaSharedPreferences.onMatInformedForInvite(VelleviaApplication.get());
            }
        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
        }
    }

    /*
    * Use this function to track a goal for MAT
    * @memberof Statistics
    */
    private static boolean informMatForAction(String action)
    {
        // Stays true unless building or sending the MAT call throws. Callers use false to leave
        // their "already informed" flag unset.
        boolean result = true;

        try
        {
            // With no stored profile, updateProfile is null and the first setter throws. The goal
            // is then reported as not sent.
            UpdateProfile updateProfile = VelleviaSharedPreferences.getUserProfile(VelleviaApplication.get());
            MobileAppTracker tracker = MobileAppTracker.getInstance();

            tracker.setUserEmail(updateProfile.getEmail());
            tracker.setUserName(updateProfile.getEmail());
            tracker.setAge(updateProfile.getAge());
            tracker.setGender(updateProfile.isMale() ? 0 : 1);
            tracker.setUserId(updateProfile.getVelleviaId());
            tracker.setFacebookUserId(updateProfile.getFacebookUserId());
            tracker.measureAction(action);

        }
        catch (Exception e)
        {
            BugHandler.sendException(e);
            result = false;
        }

        return result;
    }

}
