/*
 * Routes in-app deep-link URLs to screens and background tasks. gotoUrl is the entry point: it
 * parses a URL with AppUrlCall into a method name, path parts and query parameters, then offers
 * them to the handleX methods in a fixed order, and each handler returns true only when it has
 * claimed the URL. Logged-out users are sent to the welcome screen, except on ActWelcome, where
 * only static pages are served. The static builders produce URLs for this same dispatcher. The
 * invitation, one-tap send and collect tasks call gotoUrl again with a follow-up URL when they
 * finish. One lazily created instance is shared through get().
 */
package com.vellevia.android.base.routing;

import android.content.Intent;
import android.net.Uri;

import com.vellevia.android.BroadcastMessageHelper;
import com.vellevia.android.R;
import com.vellevia.android.base.ActRouter;
import com.vellevia.android.base.ActWelcome;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.ConnectivityReceiver;
import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.localstorage.FileStorageManager;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.ContactServices;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.Dialogs;
import com.vellevia.android.base.tools.FacebookCustomUtility;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.exceptions.LimitedNumberOfRecipientsException;
import com.vellevia.android.tasks.AsyncWaitingNetworkTask;
import com.vellevia.android.tasks.SendVelleviaTask;
import com.vellevia.android.tasks.UserInviteTask;
import com.vellevia.models.ContactInfo;
import com.vellevia.models.Email;
import com.vellevia.models.FacebookId;
import com.vellevia.models.Gipht;
import com.vellevia.models.HasResponseAction;
import com.vellevia.models.LightContact;
import com.vellevia.models.LightVellevia;
import com.vellevia.models.Phone;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every handleX method takes the same four arguments: the parsed method name, the path parts, the
 * query parameters and the current activity. It returns true once it has claimed the URL, even
 * when it only shows the no-internet dialog. Returning false lets gotoUrl try the next handler.
 * Handlers that read parts[1] without a length check throw when there is no second segment, and
 * gotoUrl's catch block then treats the URL as external.
 */
public class AppUrlHandler {

    public static final String VELLEVIA_PROTOCOL_2 = "vellevia:";
    /**
     * The short custom scheme. gotoUrl's last-resort fallback checks the original URL against this
     * exact string to choose between the in-app web view and the home screen.
     */
    public static final String VELLEVIA_PROTOCOL = "tt:";
    public static final String URL_PREFIX_2 = "vellevia://";
    public static final String URL_PREFIX = "tt://";
    /**
     * getValidVelleviaURLPrefix searches these in order and returns the first entry the URL starts
     * with, compared case-sensitively. Only the first two, the custom schemes, get past the prefix
     * check in gotoUrl. URLs with the web prefixes can still trigger invitations, recipient
     * preselection and collects, because those run before that check.
     */
    private static final String[] VALID_URL_PREFIX = new String[]{URL_PREFIX, URL_PREFIX_2, "https://gifts.example/tt/", "http://gifts.example/tt/", "https://tt.gifts.example/", "http://tt.gifts.example/"};

    /**
     * Route names matched against AppUrlCall.getMethod(). Some handlers compare with equals and
     * others with equalsIgnoreCase, so search, profile, sendVellevia, playback, support, settings
     * and collect only match in exactly this case.
     */
    public static final String URL_HOME = "home";
    public static final String URL_MESSAGES = "threads";
    public static final String URL_STORE = "giphts";
    public static final String URL_STORE_CATEGORY = "viewGiphtsList";
    public static final String URL_FORMSERVER_STORE = "store";
    public static final String URL_SEARCH = "search";
    public static final String URL_PROFILE = "profile";
    public static final String URL_VELLEVIA_OVERVIEW = "viewGipht";
    public static final String URL_SEND_VELLEVIA = "sendVellevia";
    public static final String URL_SEND_INVITATION = "sendInvitation";
    public static final String URL_PREMIUM = "premium";
    public static final String URL_SUBSCRIPTION = "subscription";
    public static final String URL_INVITE_FRIENDS = "inviteFriends";
    public static final String URL_FRIENDS = "viewFriends";
    public static final String URL_BIRTHDAYS = "viewBirthdays";
    public static final String URL_OLD_BIRTHDAYS = "viewOldBirthday";
    public static final String URL_JOINED = "viewJoined";
    public static final String URL_PLAYBACK = "playback";
    public static final String URL_SPECIAL_FRIENDS = "viewSpecialFriends";
    public static final String URL_STATIC = "static";
    public static final String URL_STATIC_PRIVACY = "privacy";
    public static final String URL_STATIC_TERMS_OF_SERVICES = "termsOfServices";
    public static final String URL_SETTINGS = "settings";
    public static final String URL_TELL_US_ANYTHING = "feedback";
    public static final String URL_SUPPORT = "support";
    public static final String URL_CONTEST = "contest";
    public static final String URL_REGISTER_PHONE = "registerPhone";
    public static final String URL_FACEBOOK_CONNECT = "connectFacebook";
    public static final String URL_COLLECT = "collect";
    public static final String URL_REMINDER = "reminder";
    public static final String URL_FACEBOOK_LIKE = "facebooklike";
    /**
     * Set on the first call to get() and never cleared by this class; the class holds no other
     * instance state, so one object serves every activity.
     */
    private static AppUrlHandler instance;

    /**
     * Every call takes the class lock, so two threads racing on the first call cannot both create
     * an instance.
     */
    public static AppUrlHandler get() {
        synchronized (AppUrlHandler.class) {
            if (instance == null) {
                instance = new AppUrlHandler();
            }
        }
        return instance;
    }

    /**
     * Private, so get() is the only way to obtain the handler.
     */
    private AppUrlHandler() {
    }

    /**
     * Adds nextAction as a query parameter, using & when the URI already has a query and ?
     * otherwise. The value is URL-encoded so its own ? and = stay inside the parameter. For
     * example, uri "x?a=1" with nextAction "y?b=2" gives "x?a=1&nextAction=y%3Fb%3D2". Handlers
     * later read it back with getNextAction() and pass it to gotoUrl.
     */
    public static String appendNextActionToUri(String uri, String nextAction) {
        if (uri.contains("?")) {
            return uri + "&nextAction=" + URLEncoder.encode(nextAction);
        } else {
            return uri + "?nextAction=" + URLEncoder.encode(nextAction);
        }
    }

    /**
     * Encodes the chosen contacts as a JSON array of one-entry objects that map a network name to
     * a network id, such as [{"email":"a"},{"phone":"b"}]. The array is appended raw, not
     * URL-encoded, as the selectFriends parameter. gotoUrl later stores the recipients read from
     * the query as the current recipient list.
     */
    public static String appendSelectFriends(String uri, LightContact... selectedFriend) {
        JSONArray selectedFriendJSON = new JSONArray();
        for (LightContact f : selectedFriend) {
            try {
                JSONObject json = new JSONObject();
                String network = f.getDefaultNetwork();
                String networkId = f.getDefaultNetowrkId();
                // A contact missing either its default network or the id for it takes both values
                // from its first stored contact info. A contact with no contact info at all is
                // left out of the array.
                if (network == null || networkId == null) {
                    TreeSet<ContactInfo> cis = ContactServices.getContactInfo(f, VelleviaApplication.get(), false, false);
                    if (CommonUtils.isEmptyOrNull(cis)) {
                        continue;
                    }
                    // TreeSet.first() gives the lowest element by the set's ordering, so for a
                    // given set the same contact info is always picked.
                    ContactInfo ci = cis.first();
                    network = ci.getNetwork();
                    networkId = ci.getNetworkId();
                }
                json.put(network, networkId);
                selectedFriendJSON.put(json);
            } catch (JSONException e) {
                // The JSON failure happens before the entry is added to the array. Unless this
                // call throws, the contact is dropped and the loop goes on with the next one.
                DebugUtils.throwIllegalStateInCaseOfDebug(e);
            }
        }
        String friendsAsString = selectedFriendJSON.toString();
        // Same ? or & choice as appendNextActionToUri; the JSON text goes in as is.
        if (uri.contains("?")) {
            return uri + "&selectFriends=" + friendsAsString;
        } else {
            return uri + "?selectFriends=" + friendsAsString;
        }
    }

    private static final String URI_SEARCH_PINNATTAS_FORMAT = "tt://search/?q=%s";

    /**
     * The keyword is inserted with %s and no encoding; handleSearch reads it back through
     * getKeyword().
     */
    public static String buildSearchPinnattasUrl(String keyword) {
        return String.format(URI_SEARCH_PINNATTAS_FORMAT, keyword);
    }

    private static final String URI_CATEGORY_FORMAT = "tt://viewGiphtsList/%d";

    /**
     * For categoryId 7 this yields the category route with path segment "7". handleStore parses
     * that from parts[1] and opens gotoCategory(7); the values -1 and 19 take handleStore's other
     * branches.
     */
    public static String buildShowCategoryUrl(int categoryId) {
        return String.format(URI_CATEGORY_FORMAT, categoryId);
    }

    private static final String URI_SINGLE_CONVERSATION_FORMAT = "tt://threads/%s";

    /**
     * junit's Assert.assertNotNull throws an AssertionFailedError carrying the message when
     * threadId is null, so a threads route ending in "null" is never built. handleMessages reads
     * the id back from parts[1].
     */
    public static String buildShowSingleConversationUrl(String threadId) {
        Assert.assertNotNull("ThreadId is required", threadId);
        return String.format(URI_SINGLE_CONVERSATION_FORMAT, threadId);
    }

    /**
     * Has no category segment, so handleStore keeps categoryId at -1 and opens the store root.
     */
    public static String buildShowStoreUrl() {
        return "tt://" + AppUrlHandler.URL_STORE;
    }

    /**
     * These predicates parse the whole URL with AppUrlCall and compare its method name with
     * case-sensitive equals, whatever prefix the URL used. They only test the URL and never
     * navigate.
     */
    public boolean isReminderUrl(String url) {
        AppUrlCall methodCall = new AppUrlCall(url);
        String method = methodCall.getMethod();
        return URL_REMINDER.equals(method);
    }

    public boolean isOldBirthdaysUrl(String url) {
        AppUrlCall methodCall = new AppUrlCall(url);
        String method = methodCall.getMethod();
        return URL_OLD_BIRTHDAYS.equals(method);
    }

    public boolean isBirthdaysUrl(String url) {
        AppUrlCall methodCall = new AppUrlCall(url);
        String method = methodCall.getMethod();
        return URL_BIRTHDAYS.equals(method);
    }

    public boolean isRecentlyJoinedUrl(String url) {
        AppUrlCall methodCall = new AppUrlCall(url);
        String method = methodCall.getMethod();
        return URL_JOINED.equals(method);
    }

    public boolean isVelleviaFriendsUrl(String url) {
        AppUrlCall methodCall = new AppUrlCall(url);
        String method = methodCall.getMethod();
        return URL_SPECIAL_FRIENDS.equals(method);
    }

    /**
     * Matches sendInvitation case-insensitively. Each selected recipient becomes an Email, Phone
     * or FacebookId contact info, chosen by its default network string and carrying its network id
     * and database id. The invitation then runs in a UserInviteTask, and this method returns true
     * as soon as the task is started, not when it finishes. gotoUrl calls it before the prefix
     * check, so web-prefixed links can send invitations too.
     */
    public boolean handleSendInvitation(final String method, final String[] parts, final AppUrlQueryParameters queryParameters, final BetterActivity current) {
        boolean handled = false;
        if (method.equalsIgnoreCase(URL_SEND_INVITATION)) {
            final HashSet<ContactInfo> contactInfos = new HashSet<ContactInfo>();
            for (LightContact inviteFriend : queryParameters.getSelectedRecipients()) {
                ContactInfo ci = null;
                if ("email".equals(inviteFriend.getDefaultNetwork())) {
                    ci = new Email(inviteFriend.getDefaultNetowrkId(), 0, 0, inviteFriend.getDbId());
                } else if ("phone".equals(inviteFriend.getDefaultNetwork())) {
                    ci = new Phone(inviteFriend.getDefaultNetowrkId(), 0, 0, inviteFriend.getDbId());
                } else if ("facebook".equals(inviteFriend.getDefaultNetwork())) {
                    ci = new FacebookId(inviteFriend.getDefaultNetowrkId(), inviteFriend.getDbId());
                } else {
                    DebugUtils.throwIllegalStateInCaseOfDebug("UNEXPECTED");
                }
                contactInfos.add(ci);
            }
            new UserInviteTask<BetterActivity>() {
                @Override
                protected String getMetadata() {
                    return queryParameters.getMetadata();
                }

                @Override
                protected HashSet<ContactInfo> getContactInfoToInvite() {
                    return contactInfos;
                }

                @Override
                protected BetterActivity getActivity() {
                    return current;
                }

                @Override
                protected boolean isBackground() {
                    return true;
                }

                @Override
                protected void _onPostExecute(Void result) {
                    super._onPostExecute(result);
                    if (!CommonUtils.isEmptyOrNull(queryParameters.getBroadcastMessageOnComplete())) {
                        BroadcastMessageHelper.sendBroadcastMessage(queryParameters.getBroadcastMessageOnComplete());
                    }
                    if (!CommonUtils.isEmptyOrNull(queryParameters.getNextAction())) {
                        // Re-enters the dispatcher with nextAction, itself a full app URL, on the
                        // activity captured when the invitation began.
                        AppUrlHandler.this.gotoUrl(queryParameters.getNextAction(), current);
                    }
                }
            }.executeIt();
            handled = true;
        }
        return handled;
    }

    public boolean handleContest(final String method, final String[] parts, final AppUrlQueryParameters queryParameters, final BetterActivity current) {
        boolean handled = false;
        if (method.equalsIgnoreCase(URL_CONTEST)) {
            ActivitiesRouter.gotoContest(current);
            handled = true;
        }
        return handled;
    }

    /**
     * Handles a one-tap send. It matches sendVellevia exactly, builds a Gipht from velleviaId and
     * runs a SendVelleviaTask whose overrides feed it the recipients, card text, custom data and
     * metadata from the query. Offline, it shows the no-internet dialog and still returns true, so
     * no later handler runs. Any exception here is logged and the method returns false, so gotoUrl
     * moves on to the next handler. For example, a missing or non-numeric velleviaId makes
     * parseInt throw NumberFormatException.
     */
    public boolean handleSendVellevia(final String method, final String[] parts, final AppUrlQueryParameters queryParameters, final BetterActivity current) {
        boolean isSendVellevia = method.equals(URL_SEND_VELLEVIA);
        try {
            if (isSendVellevia) {
                if (ConnectivityReceiver.isConnected()) {
                    int _velleviaId = Integer.parseInt(queryParameters.getVelleviaId());
                    Gipht velleviaToSend = Gipht.mockVellevia(_velleviaId);
                    // Temp audio and photo files are deleted before this send; getTempAudioLength
                    // below reports 0, in line with there being no temp audio.
                    FileStorageManager.deleteTempAudio();
                    FileStorageManager.deleteTempPhoto();
                    // nanoTime is monotonic, not wall-clock, so this id only distinguishes sending
                    // processes within the current run.
                    long sendingProcessUID = System.nanoTime();
                    new SendVelleviaTask(velleviaToSend, sendingProcessUID) {
                        // One flag per task instance guards the follow-up work, so nextAction and
                        // the broadcast fire at most once even if _onPostExecute is called again.
                        private final AtomicBoolean onPostExecuteAlreadyCalled = new AtomicBoolean(false);

                        @Override
                        protected BetterActivity getActivity() {
                            return current;
                        }

                        @Override
                        protected void onFailure() {
                            VelleviaSharedPreferences.resetRecipients();
                            BugHandler.sendException(new IllegalStateException("Error while trying to send one tap vellevia using parameters: " + queryParameters));
                        }

                        @Override
                        protected boolean shouldSkipManualInvitation() {
                            return queryParameters.isSkipManualInvitation();
                        }

                        @Override
                        protected void onBeforeCall() {
                            //Nothing to do
                        }

                        @Override
                        protected void _onPostExecute(Void temp) {
                            super._onPostExecute(temp);
                            // Check and set happen under one lock. The first call sets the flag
                            // and carries on; every later call returns right after the base
                            // class's post-execute.
                            synchronized (onPostExecuteAlreadyCalled) {
                                if (onPostExecuteAlreadyCalled.get()) {
                                    return;
                                }
                                onPostExecuteAlreadyCalled.set(true);
                            }
                            // Here nextAction is followed first and the broadcast is sent after
                            // it.
                            if (!CommonUtils.isEmptyOrNull(queryParameters.getNextAction())) {
                                AppUrlHandler.this.gotoUrl(queryParameters.getNextAction(), current);
                            }
                            if (!CommonUtils.isEmptyOrNull(queryParameters.getBroadcastMessageOnComplete())) {
                                BroadcastMessageHelper.sendBroadcastMessage(queryParameters.getBroadcastMessageOnComplete());
                            }
                        }

                        @Override
                        protected String getMetadata() {
                            return queryParameters.getMetadata();
                        }

                        @Override
                        protected long getTempAudioLength() {
                            return 0;
                        }

                        @Override
                        protected List<LightContact> getRecipients() {
                            // the friends named by uid that the phone lacks are loaded first (rule 2), then sent to
                            if (!CommonUtils.isEmptyOrNull(queryParameters.getFriendsUidsToLoad())) {
                                // The friend lookup runs inside getRecipients and uses the task's
                                // uid and access token. If anything in it fails, the error is
                                // reported and the recipients already parsed from the URL are
                                // returned instead.
                                try {
                                    queryParameters.updateSelectedRecipients(DataHandler.userFriendsSpecific(getUid(), getAccessToken(),
                                            queryParameters.getFriendsUidsToLoad().toArray(new String[]{})));
                                } catch (Exception e) {
                                    BugHandler.sendException(e);
                                }
                            }
                            return queryParameters.getSelectedRecipients();
                        }

                        @Override
                        protected String getPreviousTransactionId() {
                            return null;
                        }

                        @Override
                        protected String getCustomData() {
                            return queryParameters.getCustomData();
                        }

                        @Override
                        protected String getCardText() {
                            return queryParameters.getCard();
                        }
                    }.executeIt();
                } else {
                    Dialogs.simpleNoInternet(current);
                }
                return true;
            }
        } catch (Exception e) {
            // The exception is logged only when logging is on; either way the method falls through
            // and returns false.
            if (Logger.LOG) {
                Logger.report(AppUrlHandler.class, "handlePlayback", e);
            }
        }
        return false;
    }

    /**
     * Matches playback exactly. With a transactionId it loads that real transaction. Without one
     * it builds a mock transaction from velleviaId, the sender, card and custom data in the query,
     * and nextAction. Both paths pass the home route as the fallback action. Offline it shows the
     * no-internet dialog and returns true; a velleviaId that fails to parse is logged and the
     * method returns false.
     */
    public boolean handlePlayback(final String method, final String[] parts, final AppUrlQueryParameters queryParameters, final BetterActivity current) {
        boolean isPlayback = method.equals(URL_PLAYBACK);
        try {
            if (isPlayback) {
                if (ConnectivityReceiver.isConnected()) {
                    if (!CommonUtils.isEmptyOrNull(queryParameters.getTransactionId())) {
                        String transactionIdToLoad = queryParameters.getTransactionId();
                        // "%s%s" joins URL_PREFIX and URL_HOME into the home route of the short
                        // scheme, which gotoUrl would dispatch to handleHome.
                        String fallbackAction = String.format("%s%s", URL_PREFIX, AppUrlHandler.URL_HOME);
                        ActivitiesRouter.gotoLoadingVelleviaUsingTransactionId(current, transactionIdToLoad, fallbackAction, queryParameters.getOnCardShowDialog());
                    } else {
                        int _velleviaId = Integer.parseInt(queryParameters.getVelleviaId());
                        FileStorageManager.deletePreviewFolders();
                        // Only the mock path clears preview folders. When the URL names no sender,
                        // the stored full name of the current user is filled in before the loading
                        // screen opens.
                        if (CommonUtils.isEmptyOrNull(queryParameters.getSenderName())) {
                            queryParameters.setSenderName(VelleviaSharedPreferences.getFullName(current));
                        }
                        String fallbackAction = String.format("%s%s", URL_PREFIX, AppUrlHandler.URL_HOME);
                        ActivitiesRouter.gotoLoadingVelleviaMockTransaction(current, null, _velleviaId, queryParameters.getSender(), queryParameters.getCard(), queryParameters.getCustomData(), queryParameters.getNextAction(), fallbackAction, true);
                    }
                } else {
                    Dialogs.simpleNoInternet(current);
                }
                return true;
            }
        } catch (Exception e) {
            if (Logger.LOG) {
                Logger.report(AppUrlHandler.class, "handlePlayback", e);
            }
        }
        return false;
    }

    public boolean handleVelleviaOverview(final String method, final String[] parts, final AppUrlQueryParameters queryParameters, final BetterActivity current) {
        boolean handled = method.equalsIgnoreCase(URL_VELLEVIA_OVERVIEW);
        if (handled) {
            if (ConnectivityReceiver.isConnected()) {
                int id = Integer.parseInt(parts[1]);
                // The id comes from parts[1]. A missing or non-numeric segment throws out of this
                // method; gotoUrl catches it and then treats the URL as external. The search
                // keyword is passed along only when query parameters exist.
                ActivitiesRouter.gotoSendVellevia(current, LightVellevia.mockVellevia(id), false, null, queryParameters == null ? null : queryParameters.getKeyword());
            } else {
                Dialogs.simpleNoInternet(current);
            }
        }
        return handled;
    }

    public boolean handleStore(final String method, final String[] parts, final AppUrlQueryParameters queryParameters, final BetterActivity current) {
        // Three route names open the store. If present, parts[1] is the category id; a non-numeric
        // value is reported with all parts joined by commas, and the store root opens instead.
        boolean handled = method.equalsIgnoreCase(URL_STORE) || method.equalsIgnoreCase(URL_STORE_CATEGORY) || method.equalsIgnoreCase(URL_FORMSERVER_STORE);
        if (handled) {
            int categoryId = -1;
            if (parts.length > 1) {
                try {
                    String _categoryId = parts[1];
                    categoryId = Integer.parseInt(_categoryId);
                } catch (Exception e) {
                    StringBuilder tmp = new StringBuilder();
                    for (String part : parts) {
                        tmp.append(part).append(",");
                    }
                    BugHandler.sendException(new IllegalStateException(String.format("handleStore %s (%s)", method, tmp.toString()), e));
                    if (Logger.LOG) {
                        Logger.report(AppUrlHandler.class, "handleStore", e, tmp.toString());
                    }
                }
            }
            // -1 marks "no category", so an explicit segment of -1 also opens the store root. For
            // example, segment "5" leads to gotoCategory(5) and "abc" leads to the store root.
            if (categoryId == -1) {
                ActivitiesRouter.gotoStore(current);
            } else {
                if (categoryId == 19) {
                    //special case: birthday category
                    current.gotoBirthdayStore(null, true);
                } else {
                    ActivitiesRouter.gotoCategory(current, categoryId, null, true);
                }
            }
        }
        return handled;
    }

    public boolean handleSearch(final String method, final String[] parts, final AppUrlQueryParameters queryParameters, final BetterActivity current) {
        boolean handled = method.equals(URL_SEARCH);
        if (handled) {
            // Opens search results for the keyword read from the query, which
            // buildSearchPinnattasUrl puts there as q.
            ActivitiesRouter.gotoSearchResults(current, queryParameters.getKeyword());
        }
        return handled;
    }

    public boolean handleFriends(final String method, final String[] parts, final AppUrlQueryParameters queryParameters, final BetterActivity current) {
        boolean handled = true;
        // An optional second segment is passed to gotoMyFriends as the filter; it is null when
        // absent.
        if (method.equalsIgnoreCase(URL_FRIENDS)) {
            String filter = null;
            if (parts.length > 1) {
                filter = parts[1];
            }
            ActivitiesRouter.gotoMyFriends(current, filter, false);
        } else {
            handled = false;
        }
        return handled;
    }

    public boolean handleMessages(final String method, final String[] parts, final AppUrlQueryParameters queryParameters, final BetterActivity current) {
        boolean handled = true;
        if (method.equalsIgnoreCase(URL_MESSAGES)) {
            //user is logged in.... go to the app
            if (parts.length > 1) {
                String threadId = parts[1];
                ActivitiesRouter.gotoSignleConversation(current, threadId, queryParameters.getNextAction());
            } else {
                ActivitiesRouter.gotoConversations(current);
            }
        } else {
            handled = false;
        }
        return handled;
    }

    public boolean handleHome(final String method, final String[] parts, final AppUrlQueryParameters queryParameters, final BetterActivity current) {
        boolean handled = false;
        // Declines when isInternalCaller reports "gotoHome". Such a URL then falls through the
        // remaining handlers to the unsupported-URL step in gotoUrl, whose "gotoHome" check also
        // keeps home from being opened again.
        if (method.equalsIgnoreCase(URL_HOME) && !queryParameters.isInternalCaller("gotoHome")) {
            ActivitiesRouter.gotoHome(current);
            handled = true;
        }
        return handled;
    }

    public boolean handleProfile(final String method, final String[] parts, final AppUrlQueryParameters queryParameters, final BetterActivity current) {
        boolean handled = true;
        // Matches profile exactly. The sub-path settings opens settings; any other or missing
        // sub-path opens profile configuration.
        if (method.equals(URL_PROFILE)) {
            if (parts.length > 1 && parts[1].equals(URL_SETTINGS)) {
                ActivitiesRouter.gotoSettings(current);
            } else {
                ActivitiesRouter.gotoConfigureProfile(current);
            }
        } else {
            handled = false;
        }
        return handled;
    }

    public boolean handleVelleviaPremium(final String method, final String[] parts, final AppUrlQueryParameters queryParameters, final BetterActivity current) {
        // premium and subscription lead to the same screen.
        boolean handled = method.equalsIgnoreCase(URL_PREMIUM) || method.equalsIgnoreCase(URL_SUBSCRIPTION);
        if (handled) {
            ActivitiesRouter.gotoVelleviaPremium(current);
        }
        return handled;
    }

    public boolean handleInviteFriends(final String method, final String[] parts, final AppUrlQueryParameters queryParameters, final BetterActivity current) {
        boolean handled = method.equalsIgnoreCase(URL_INVITE_FRIENDS);
        if (handled) {
            ActivitiesRouter.gotoFriendsInvite(current);
        }
        return handled;
    }

    /**
     * Serves the two static pages in the in-app web view with an empty title, taking their
     * addresses from string resources. When parts has no second element, the array access throws
     * and the exception leaves this method. An unknown page name returns false. This is the only
     * handler gotoUrl runs for a logged-out user on ActWelcome.
     */
    public boolean handleStatic(final String method, final String[] parts, final AppUrlQueryParameters queryParameters, final BetterActivity current) {
        boolean handled = true;
        if (method.equalsIgnoreCase(URL_STATIC)) {
            String staticPage = parts[1];
            if (staticPage.equalsIgnoreCase(URL_STATIC_TERMS_OF_SERVICES)) {
                ActivitiesRouter.gotoInternalWebView(current, "", current.getString(R.string.terms_of_services_url), null);
            } else if (staticPage.equalsIgnoreCase(URL_STATIC_PRIVACY)) {
                ActivitiesRouter.gotoInternalWebView(current, "", current.getString(R.string.privacy_url), null);
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }
        return handled;
    }

    public boolean handleSupport(final String method, final String[] parts, final AppUrlQueryParameters queryParameters, final BetterActivity current) {
        boolean handled = method.equals(URL_SUPPORT);
        if (handled) {
            ActivitiesRouter.gotoSupport(current);
        }
        return handled;
    }

    public boolean handleSettings(final String method, final String[] parts, final AppUrlQueryParameters queryParameters, final BetterActivity current) {
        // Settings is reachable both as its own route and as the settings sub-path of profile.
        boolean handled = method.equals(URL_SETTINGS);
        if (handled) {
            ActivitiesRouter.gotoSettings(current);
        }
        return handled;
    }

    public boolean handleTellUsAnything(final String method, final String[] parts, final AppUrlQueryParameters queryParameters, final BetterActivity current) {
        boolean handled = method.equalsIgnoreCase(URL_TELL_US_ANYTHING);
        if (handled) {
            ActivitiesRouter.gotoTellUsAnything(current);
        }
        return handled;
    }

    public boolean handleFacebookLike(final String method, final String[] parts, final AppUrlQueryParameters queryParameters, final BetterActivity current) {
        boolean handled = method.equalsIgnoreCase(URL_FACEBOOK_LIKE);
        if (handled) {
            FacebookCustomUtility.likeUs(current);
        }
        return handled;
    }

    public boolean handleFacebookConnect(final String method, final String[] parts, final AppUrlQueryParameters queryParameters, final BetterActivity current) {
        boolean handled = method.equalsIgnoreCase(URL_FACEBOOK_CONNECT);
        if (handled) {
            // Starts Facebook authorization with null for both other arguments.
            FacebookCustomUtility.authorize(current, null, null);
        }
        return handled;
    }

    public boolean handleRegisterPhone(final String method, final String[] parts, final AppUrlQueryParameters queryParameters, final BetterActivity current) {
        boolean handled = method.equalsIgnoreCase(URL_REGISTER_PHONE);
        if (handled) {
            ActivitiesRouter.gotoPhoneRegistration(current);
        }
        return handled;
    }

    public boolean isMessagesUrls(String url) {
        // Lower-cases the URL and checks that it starts with a custom prefix plus threads. Only
        // the two custom schemes count, and a longer first segment such as threadsX also matches.
        // isMyPinnattasUrl instead accepts every valid prefix and needs the whole first segment to
        // equal threads.
        return url != null && (url.toLowerCase().startsWith(URL_PREFIX + URL_MESSAGES) || url.toLowerCase().startsWith(URL_PREFIX_2 + URL_MESSAGES));
    }

    /**
     * Returns the first VALID_URL_PREFIX entry the URL starts with, or null for a null URL or when
     * nothing matches; matching is case-sensitive.
     */
    static String getValidVelleviaURLPrefix(String url) {
        if (url != null) {
            for (String s : VALID_URL_PREFIX) {
                if (url.startsWith(s)) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * @param url
     * @return true if url is not empty and is of type collect
     */
    public boolean isValidRemoteUrl(String url) {
        boolean handled = false;
        String urlPrefix = getValidVelleviaURLPrefix(url);
        // Null, blank and unrecognized-prefix URLs all return false.
        if (url != null && !url.trim().equals("") && urlPrefix != null) {
            // The remainder is split with its query still attached, so a remainder "collect?x=1"
            // gives parts[0] "collect?x=1" and returns false. isTransactionCollectUrl cuts the
            // query first and returns true for it. A URL that is only a prefix splits to a single
            // empty string, so parts[0] always exists.
            String[] parts = url.substring(urlPrefix.length()).split("/");
            if (parts[0].equals(AppUrlHandler.URL_COLLECT)) {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Tests whether the first path segment after the prefix, with any query removed, is exactly
     * collect.
     */
    public boolean isTransactionCollectUrl(String url) {
        boolean handled = false;
        String urlPrefix = getValidVelleviaURLPrefix(url);
        if (url != null && !url.trim().equals("") && urlPrefix != null) {
            String s = url.substring(urlPrefix.length());
            int queryIndicator = s.indexOf("?");
            // With no ? in the remainder, the whole remainder is the path and the cut keeps all of
            // it.
            if (queryIndicator < 0) {
                queryIndicator = s.length();
            }
            String[] parts = s.substring(0, queryIndicator).split("/");
            handled = parts[0].equals(AppUrlHandler.URL_COLLECT);
        }
        return handled;
    }

    /**
     * Same parsing as isTransactionCollectUrl, but tests the first segment for the threads route.
     */
    public boolean isMyPinnattasUrl(String url) {
        boolean handled = false;
        String urlPrefix = getValidVelleviaURLPrefix(url);
        if (url != null && !url.trim().equals("") && urlPrefix != null) {
            String s = url.substring(urlPrefix.length());
            int queryIndicator = s.indexOf("?");
            if (queryIndicator < 0) {
                queryIndicator = s.length();
            }
            String[] parts = s.substring(0, queryIndicator).split("/");
            handled = parts[0].equals(AppUrlHandler.URL_MESSAGES);
        }
        return handled;
    }

    public boolean handleTransactionCollect(final String method, final String[] parts, final AppUrlQueryParameters queryParameters, final BetterActivity current) {
        // Matches collect exactly. For a logged-in, connected user it runs a background task with
        // the path parts. Without login it only logs; either way it returns true. Offline it shows
        // the no-internet dialog.
        boolean handled = method.equals(URL_COLLECT);
        if (handled) {
            if (VelleviaSharedPreferences.isLoggedIn(current)) {
                if (ConnectivityReceiver.isConnected()) {
                    new AsyncWaitingNetworkTask<String, Void, String, BetterActivity>() {

                        @Override
                        protected boolean isBackground() {
                            return true;
                        }

                        @Override
                        protected String _doInBackground(String... parts) throws IOException, BusinessException {
                            // Segments 1 to 3 are the transaction id, collection code and
                            // signature, and missing ones become empty strings. For example, parts
                            // of length 3 send an empty signature.
                            String transactionId = parts.length > 1 ? parts[1] : "";
                            String collectionCode = parts.length > 2 ? parts[2] : "";
                            String signature = parts.length > 3 ? parts[3] : "";
                            if (Logger.LOG) {
                                Logger.Log(AppUrlHandler.class, "handleTransactionCollect", URL_COLLECT, String.format(" transactionId=%s collectionCode=%s signature=%s", transactionId, collectionCode, signature));
                            }
                            String action = null;
                            try {
                                HasResponseAction action1 = DataHandler.transactionCollect(getUid(), getAccessToken(), transactionId, collectionCode, signature);
                                // When the server answers with a conversation action that has a
                                // positive timestamp, newer conversations are fetched before the
                                // action is returned for navigation.
                                if (action1 != null && action1.isConversationAction() && action1.getTs() > 0) {
                                    DataHandler.userConversationsNewer(getUid(), getAccessToken(), false, current);
                                }
                                action = action1.getAction();
                            } catch (Exception e) {
                                BugHandler.sendException(e);
                            }
                            return action;
                        }

                        @Override
                        protected void _onPostExecute(String action) {
                            super._onPostExecute(action);
                            // Navigation happens only when the task reports no error. A returned
                            // action is dispatched through gotoUrl; a null one leads home.
                            if (!hasError()) {
                                if (action != null) {
                                    AppUrlHandler.this.gotoUrl(action, current);
                                } else {
                                    ActivitiesRouter.gotoHome(current);
                                }
                            }
                        }

                        @Override
                        protected BetterActivity getActivity() {
                            return current;
                        }
                    }.executeIt(parts);
                } else {
                    Dialogs.simpleNoInternet(current);
                }
            } else {
                if (Logger.LOG) {
                    Logger.Log(AppUrlHandler.class, "handleTransactionCollect", URL_COLLECT, " User cannot collect a transaction since he is not logged in");
                }
            }
        }
        return handled;
    }

    /**
     * Logged-out users are always reported as handled. For logged-in users the URL is parsed once
     * and first offered to the steps that accept any valid prefix: invitation, then recipient
     * preselection, then collect. Custom-scheme URLs then go through the other handlers in a fixed
     * order, and the first that returns true ends the search. An unmatched custom-scheme URL goes
     * home. Any exception switches to a tiered fallback: an Android VIEW intent, then the in-app
     * web view or home.
     */
    public boolean gotoUrl(String url, final BetterActivity current) {
        final String originalUrl = url;
        if (Logger.LOG) {
            Logger.Log(AppUrlHandler.class, "gotoUrl", url);
        }
        boolean handled;
        // A logged-out user anywhere but ActWelcome is sent to the welcome screen. On ActWelcome
        // only static pages can open, so terms and privacy stay reachable before login.
        if (!VelleviaSharedPreferences.isLoggedIn(current)) {
            if (!ActWelcome.class.isInstance(current)) {
                ActivitiesRouter.gotoWelcome(current, null, null);
            } else {
                AppUrlCall methodCall = new AppUrlCall(url);
                methodCall.getUrlPrefix();
                String method = methodCall.getMethod();
                String[] parts = methodCall.getParts();
                AppUrlQueryParameters queryParameters = methodCall.getQueryParameters();
                handleStatic(method, parts, queryParameters, current);
            }
            handled = true;
        } else {
            try {
                // A null URL skips dispatch and goes straight to the ActRouter check after the
                // try, which is why that check tests originalUrl for null.
                if (url != null) {
                    AppUrlCall methodCall = new AppUrlCall(url);
                    String urlPrefix = methodCall.getUrlPrefix();
                    String method = methodCall.getMethod();
                    String[] parts = methodCall.getParts();
                    final AppUrlQueryParameters queryParameters = methodCall.getQueryParameters();
                    // Records the tap when the URL came from a push notification, before any
                    // handler runs.
                    if (queryParameters.getFromNotificationType() != null) {
                        Statistics.onPushNotificationTap(queryParameters.getFromNotificationType());
                    }
                    handled = handleSendInvitation(method, parts, queryParameters, current);
                    if (handled) {
                        return true;
                    }
                    // Recipients from the URL replace the stored recipient list before the route's
                    // handler runs.
                    if (queryParameters.getSelectedRecipients() != null && VelleviaSharedPreferences.isLoggedIn(current)) {
                        VelleviaSharedPreferences.resetRecipients();
                        for (LightContact friend : queryParameters.getSelectedRecipients()) {
                            VelleviaSharedPreferences.addRecipient(current, friend);
                        }
                        // a one-tap send loads them itself before it goes (handleSendVellevia)
                        if (!CommonUtils.isEmptyOrNull(queryParameters.getFriendsUidsToLoad()) && VelleviaSharedPreferences.isLoggedIn(current) && !method.equals(URL_SEND_VELLEVIA)) {
                            // Fetches the friends listed by uid in the background. On success it
                            // updates the selected recipients and rewrites the stored list. If
                            // updateSelectedRecipients throws LimitedNumberOfRecipientsException,
                            // the reset after it never runs, so the list stored from the URL stays
                            // as it was.
                            new AsyncWaitingNetworkTask<String, Void, List<LightContact>, BetterActivity>() {
                                @Override
                                protected BetterActivity getActivity() {
                                    return current;
                                }

                                @Override
                                protected boolean isBackground() {
                                    return true;
                                }

                                @Override
                                protected List<LightContact> _doInBackground(String... fUids) throws IOException, BusinessException {
                                    return DataHandler.userFriendsSpecific(getUid(), getAccessToken(), fUids);
                                }

                                @Override
                                protected void _onPostExecute(List<LightContact> result) {
                                    super._onPostExecute(result);
                                    if (!hasError()) {
                                        try {
                                            queryParameters.updateSelectedRecipients(result);
                                            VelleviaSharedPreferences.resetRecipients();
                                            for (LightContact friend : queryParameters.getSelectedRecipients()) {
                                                VelleviaSharedPreferences.addRecipient(getActivity(), friend);
                                            }
                                        } catch (LimitedNumberOfRecipientsException e) {
                                            if (Logger.LOG) {
                                                Logger.report(AppUrlHandler.class, "gotoUrl", e);
                                            }
                                        }
                                    }
                                }
                            }.executeIt(new ArrayList<String>(queryParameters.getFriendsUidsToLoad()).toArray(new String[]{}));
                        }
                    }
                    // Collect runs before the prefix check, so web-prefixed collect links are
                    // handled here.
                    handled = handleTransactionCollect(method, parts, queryParameters, current);
                    if (handled) {
                        return true;
                    }
                    // From here on only the two custom schemes are handled; a web-prefixed URL
                    // that gets this far returns false.
                    if (!urlPrefix.equals(URL_PREFIX) && !urlPrefix.equals(URL_PREFIX_2)) {
                        return false; //all other url types should not be handled.
                    }
                    // The first handler to return true ends dispatch. A handler that throws, such
                    // as handleStatic or handleVelleviaOverview on a route without its second
                    // segment, skips all later handlers and lands in the catch below.
                    handled = handleContest(method, parts, queryParameters, current);
                    if (handled) {
                        return true;
                    }
                    handled = handleSendVellevia(method, parts, queryParameters, current);
                    if (handled) {
                        return true;
                    }
                    handled = handleFacebookLike(method, parts, queryParameters, current);
                    if (handled) {
                        return true;
                    }
                    handled = handleRegisterPhone(method, parts, queryParameters, current);
                    if (handled) {
                        return true;
                    }
                    handled = handleFacebookConnect(method, parts, queryParameters, current);
                    if (handled) {
                        return true;
                    }
                    handled = handleTellUsAnything(method, parts, queryParameters, current);
                    if (handled) {
                        return true;
                    }
                    handled = handleSettings(method, parts, queryParameters, current);
                    if (handled) {
                        return true;
                    }
                    handled = handleSupport(method, parts, queryParameters, current);
                    if (handled) {
                        return true;
                    }
                    handled = handlePlayback(method, parts, queryParameters, current);
                    if (handled) {
                        return true;
                    }
                    handled = handleSearch(method, parts, queryParameters, current);
                    if (handled) {
                        return true;
                    }
                    handled = handleStatic(method, parts, queryParameters, current);
                    if (handled) {
                        return true;
                    }
                    handled = handleProfile(method, parts, queryParameters, current);
                    if (handled) {
                        return true;
                    }
                    handled = handleVelleviaPremium(method, parts, queryParameters, current);
                    if (handled) {
                        return true;
                    }
                    handled = handleInviteFriends(method, parts, queryParameters, current);
                    if (handled) {
                        return true;
                    }
                    handled = handleFriends(method, parts, queryParameters, current);
                    if (handled) {
                        return true;
                    }
                    handled = handleStore(method, parts, queryParameters, current);
                    if (handled) {
                        return true;
                    }
                    handled = handleHome(method, parts, queryParameters, current);
                    if (handled) {
                        return true;
                    }
                    handled = handleVelleviaOverview(method, parts, queryParameters, current);
                    if (handled) {
                        return true;
                    }
                    handled = handleMessages(method, parts, queryParameters, current);
                    if (handled) {
                        return true;
                    }
                    // No handler matched. Unless the URL contains "gotoHome", the user goes home,
                    // and the URL counts as handled either way.
                    DebugUtils.throwIllegalStateInCaseOfDebug("Unsupported URL:" + url);
                    if (!url.contains("gotoHome")) {
                        ActivitiesRouter.gotoHome(current);
                    }
                    return true;
                }
            } catch (Exception e) {
                try {
                    // Any exception during dispatch hands the raw URL to Android as an ACTION_VIEW
                    // intent. If no activity takes it, startActivity throws and the next tier
                    // runs.
                    Uri uri = Uri.parse(url);
                    Intent external = new Intent(Intent.ACTION_VIEW, uri);
                    current.startActivity(external);
                    return true;
                } catch (Exception _e) {
                    try {
                        DebugUtils.throwIllegalStateInCaseOfDebug(_e);
                        BugHandler.sendException(_e);
                        // In the second tier, a URL not starting with the short custom scheme
                        // opens in the in-app web view. A custom-scheme URL without
                        // internal_caller goes home, and one with internal_caller falls through to
                        // the ActRouter check below. A failure here is reported and returns false.
                        if (!originalUrl.startsWith(VELLEVIA_PROTOCOL)) {
                            ActivitiesRouter.gotoWebView(current, url);
                            return true;
                        } else if (!originalUrl.contains("internal_caller")) {
                            DebugUtils.throwIllegalStateInCaseOfDebug("Unsupported URL:" + url);
                            ActivitiesRouter.gotoHome(current);
                            return true;
                        }

                    } catch (Exception _e1) {
                        BugHandler.sendException(new IllegalStateException("Unhandled url: " + originalUrl, _e1));
                        if (Logger.LOG) {
                            Logger.report(AppUrlHandler.class, "gotoUrl", _e1);
                        }
                        return false;
                    }
                }
            }
            try {
                // Reached for a null URL, or for an internal_caller URL whose fallbacks did not
                // apply. On ActRouter, a call that is not internal goes home and counts as
                // handled; everything else returns false.
                if (ActRouter.class.isInstance(current)) {
                    if (originalUrl != null && originalUrl.contains("internal_caller")) {
                        //this is a control call, nothing to do
                    } else {
                        ActivitiesRouter.gotoHome(current);
                        return true;
                    }
                }
            } catch (Exception _e) {
                BugHandler.sendException(new IllegalStateException("Unhandled url: " + originalUrl, _e));
                if (Logger.LOG) {
                    Logger.report(AppUrlHandler.class, "gotoUrl", _e);
                }
            }
            handled = false;
        }
        return handled;
    }
}
