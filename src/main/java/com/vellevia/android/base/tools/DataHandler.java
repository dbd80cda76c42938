/*
 * Wraps the app's backend calls made through InternetFetcerJSON: each static method sends one
 * request, turns the JSON reply into a model object, and saves the result to the local database,
 * the shared preferences or the StaticTools caches. Conversation sync is the most involved path.
 * Stored timestamps are converted to seconds before they are sent, replies are inserted through
 * DatabaseHandler, and contacts the database does not know are then fetched with
 * userFriendsSpecific. The class keeps a little shared static state: the last platform info, a
 * flag that allows one request for newer conversations at a time, and the last screen size used
 * for the device string. Passwords are never sent as typed; hashPassword replaces them with a
 * SHA-256 hex digest.
 */
package com.vellevia.android.base.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.vellevia.android.BroadcastMessageHelper;
import com.vellevia.android.R;
import com.vellevia.android.base.ConnectivityReceiver;
import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.scheduling.Scheduler;
import com.vellevia.android.conversations.ConversationsManager;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.exceptions.CheckWhetherProcessShouldBeInterrupted;
import com.vellevia.android.home.UserHomeIncoming;
import com.vellevia.android.vellevia_premium.SubscriptionConfirmationPopUpFragment;
import com.vellevia.android.sqlite.DatabaseHandler;
import com.vellevia.android.sqlite.Providers;
import com.vellevia.android.tutorial.TutorialDirector;
import com.vellevia.models.BuyGipht;
import com.vellevia.models.ContactInfo;
import com.vellevia.models.ConverrsationRowLight;
import com.vellevia.models.ConversationRow;
import com.vellevia.models.GetCategoriesResponse;
import com.vellevia.models.GetEmoticonsResponse;
import com.vellevia.models.GetProfile;
import com.vellevia.models.Gipht;
import com.vellevia.models.HasResponseAction;
import com.vellevia.models.HasResponseStatus;
import com.vellevia.models.HasResponseStatusImpl;
import com.vellevia.models.LightContact;
import com.vellevia.models.PinnattasGetResponse;
import com.vellevia.models.SubscriptionPlans;
import com.vellevia.models.UpdateProfile;
import com.vellevia.models.User;
import com.vellevia.models.UserSettings;
import com.vellevia.models.UserSuggestionsResponseV3;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DataHandler {


    /**
     * Threshold for telling seconds from milliseconds. Any timestamp above it is divided by 1000
     * before it is sent, so 1700000000000 becomes 1700000000, while 1700000000 is below it and
     * stays as it is.
     */
    private static final long TIME_IN_SECONDS_2050 = 2549522954l;
    /**
     * Set while userConversationsNewer has a request running. A second caller that finds it set
     * returns false at once instead of waiting. The flag is reset in a finally block, so an
     * exception cannot leave it stuck.
     */
    private static final AtomicBoolean USER_CONVERSATIONS_NEWER_IN_PROGRESS = new AtomicBoolean(false);

    /**
     * Converts the given byte[] into a hex string.
     */
    private static String bytesToHexString(byte[] b) {
        // Each byte becomes exactly two hex digits, so a 32-byte SHA-256 digest gives a
        // 64-character lowercase string.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; ++i) {
            // Masking with 0xFF keeps negative bytes from sign-extending. Byte -1 becomes 255 and
            // prints as "ff", not as "ffffffff".
            final String shex = Integer.toHexString(b[i] & 0xFF);
            // toHexString drops leading zeros, so byte 10 gives "a" and is padded here to "0a",
            // which keeps every byte at two characters.
            if (shex.length() == 1) {
                sb.append('0');
            }
            sb.append(shex);
        }
        return sb.toString();
    }

    /**
     * Hashes the string's bytes with SHA-256 and returns the hex digest. An empty input gives ""
     * without hashing. Login, registration and password change all pass the password through here
     * before it goes to the server.
     */
    public static String hashPassword(String unamePwdSeed) {

        if (unamePwdSeed.length() != 0) {
            MessageDigest digest;
            // Starts as the raw input, so if the SHA-256 digest cannot be created, the unhashed
            // string is what gets returned.
            String stringHex = unamePwdSeed;
            try {
                digest = MessageDigest.getInstance("SHA-256");
                // getBytes() with no charset uses the platform default encoding, so non-ASCII
                // input hashes according to that encoding.
                digest.update(unamePwdSeed.getBytes());
                byte[] messageDigest = digest.digest();
                stringHex = bytesToHexString(messageDigest);
            } catch (NoSuchAlgorithmException e1) {
                e1.printStackTrace();
            }

            return stringHex;
        } else {
            return "";
        }

    }

    /**
     * Reads an email-exists reply. It returns true only when error.errorCode is "200" and
     * data.exists is true. A null reply, any other code, or a missing or badly typed field gives
     * false; JSON errors are printed and swallowed.
     */
    private static final boolean startJson_checkMail(JSONObject jsonObject) {
        boolean result = false;
        final JSONObject jsonResponse = jsonObject;
        try {
            if (jsonResponse == null) {
                result = false;
            } else {

                // A missing "error" key throws JSONException, which the catch below turns into a
                // false result.
                JSONObject errorObj = (JSONObject) jsonResponse.get("error");


                if (errorObj.getString("errorCode").equals("200")) {

                    JSONObject jsonData = jsonResponse.getJSONObject("data");
                    result = jsonData.getBoolean("exists");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Looks up "baseProfileUrl" in the platform info map, which is refreshed from the server on
     * every call. The result is null if that key is absent.
     */
    @SuppressWarnings("unchecked")
    public static ObjectHolder<String> getBaseProfileUrl() throws BusinessException, IOException {
        final HashMap<String, ObjectHolder<String>> data = platformGetInfo();
        return (ObjectHolder<String>) data.get("baseProfileUrl");
    }

    /**
     * Same as getBaseProfileUrl, but reads the "baseContentUrl" entry.
     */
    @SuppressWarnings("unchecked")
    public static ObjectHolder<String> getBaseThumbnailUrl() throws BusinessException, IOException {
        return (ObjectHolder<String>) platformGetInfo().get("baseContentUrl");
    }

    /**
     * The key/value map from the last successful platform-info reply. It is passed back to the
     * next request.
     */
    private static Map<String, String> previousGetInfo;

    /**
     * Requests platform info, copies every key of "data" into a string map, and stores that map
     * both in previousGetInfo and through StaticTools.setPlatformInformation. Whatever happens,
     * the return value is read from StaticTools. On a failure or a null reply, callers get the map
     * saved earlier.
     */
    private synchronized static HashMap<String, ObjectHolder<String>> platformGetInfo() {
        try {
            JSONObject json = InternetFetcerJSON.platformGetInfo(previousGetInfo);
            if (json != null) {
                JSONObject dataObject = json.optJSONObject("data");
                if (dataObject != null) {
                    Iterator<?> iter = dataObject.keys();
                    HashMap<String, String> toReturn = new HashMap<>();
                    while (iter.hasNext()) {
                        Object key = iter.next();
                        // optString turns any value into a string, so numbers and booleans in
                        // "data" are stored as text.
                        toReturn.put((String) key, dataObject.optString((String) key));
                    }
                    synchronized (DataHandler.class) {
                        previousGetInfo = toReturn;
                    }
                    StaticTools.setPlatformInformation(toReturn);
                }
            }
        } catch (Exception e) {
            BugHandler.sendException(e);
            if (Logger.LOG) {
                Logger.report(DataHandler.class, "platformGetInfo", e);
            }
        }
        return StaticTools.getPlatformInformation();
    }

    /**
     * Both passwords are hashed before sending. An empty password hashes to "", not to a digest.
     */
    public static void userChangePassword(String uid, String accesstoken, String oldPassword, String newPassword) throws BusinessException, IOException {
        final String encodedOldPassword = hashPassword(oldPassword);
        final String encodedNewPassword = hashPassword(newPassword);
        InternetFetcerJSON.userChangePassword(uid, accesstoken, encodedOldPassword, encodedNewPassword);
    }

    public synchronized static void setRead(final String uid, final String accessToken, final String transactionId) throws
            IOException, BusinessException {
        InternetFetcerJSON.setRead(uid, accessToken, transactionId);
    }

    /**
     * Fetches one transaction and wraps it as a ConversationRow that is not saved to the database.
     * It returns null when the reply is null or when anything throws; network and business errors
     * are reported and not passed on, even though the method declares them.
     */
    public synchronized static ConversationRow transactionGet(String uid, String accesstoken, String threadId, String transactionId, boolean markAsRead, LightContact otherUser) throws
            BusinessException, IOException {
        ConversationRow toReturn;
        try {
            JSONObject json = InternetFetcerJSON.transactionGet(uid, accesstoken, transactionId, markAsRead);

            if (json != null) {
                JSONObject dataObj = json.optJSONObject("data");
                // When the reply carries its own "otherUser", it replaces the contact passed in,
                // so the row shows the server's view of that user.
                if (dataObj != null && dataObj.optJSONObject("otherUser") != null) {
                    otherUser = new LightContact(dataObj.optJSONObject("otherUser"));
                }
                // The row is built even if "data" is missing, in which case dataObj is null.
                // Long.MAX_VALUE is passed as the ordering value and threadId comes from the
                // caller.
                toReturn = ConversationRow.newTransientInstance(threadId, Long.MAX_VALUE, otherUser, dataObj, true);
                // A missing or invalid on-card dialog clears the row's dialog flag, so no broken
                // dialog is shown for this card.
                if (toReturn.getOnCardShowDialog() == null || !toReturn.getOnCardShowDialog().isValid()) {
                    toReturn.setHasDialogFalse();
                }
            } else {
                toReturn = null;
            }

        } catch (Exception e) {
            BugHandler.sendException(e);
            if (Logger.LOG) {
                Logger.report(DataHandler.class, "transactionGet", e);
            }
            toReturn = null;
        }
        return toReturn;
    }

    /**
     * Sends the collection request and wraps the raw reply in HasResponseAction without checking
     * it here.
     */
    public synchronized static HasResponseAction transactionCollect(String uid, String accessToken, String transactionId, String collectionCode, String fileHash) throws BusinessException, IOException {

        JSONObject jsonObj = InternetFetcerJSON.transactionCollect(uid, accessToken, transactionId, collectionCode, fileHash);
        HasResponseAction response = new HasResponseAction(jsonObj);

        return response;
    }

    /**
     * Sends a callback request between from and to and returns the reply as a status object.
     */
    public synchronized static HasResponseStatus userCallback(String uid, String accesstoken, String from, String to) throws BusinessException, IOException {

        final JSONObject jsonObj = InternetFetcerJSON.userCallback(uid, accesstoken, from, to);
        final HasResponseStatus result = new HasResponseStatusImpl(jsonObj);
        return result;
    }

    /**
     * Logs in to the Vellevia backend
     *
     * @param email  the e-mail
     * @param pwd    The password
     * @param device The JSON formatted device string
     * @param ctx
     * @return an instance of the {@link UpdateProfile}
     * @throws BusinessException
     * @throws IOException
     */
    public final static UpdateProfile wb_login(String email, String pwd, String device, Context ctx) throws IOException,
            BusinessException {

        // The password is hashed before sending. The profile parsed from the reply is saved as the
        // current user profile before it is returned.
        final JSONObject jsonObject = InternetFetcerJSON.get_Login(email, hashPassword(pwd), device);

        UpdateProfile profile = new UpdateProfile(jsonObject);
        VelleviaSharedPreferences.setUserProfile(ctx, profile);

        return profile;

    }

    /**
     * Sends the logout request. Local state is left untouched.
     */
    public final static void wb_logout(String kontaktman_id, String accesstoken) throws IOException, BusinessException {
        InternetFetcerJSON.get_Logout(kontaktman_id, accesstoken);
    }

    /**
     * Fetches the profile, optionally accepting a stale cached reply, and saves it as the current
     * profile. It returns null when the reply is null or cannot be parsed, and in that case the
     * stored profile is left unchanged.
     */
    public final static GetProfile wb_getProfile(String kontaktman_id, String accesstoken, Context ctx, boolean acceptStale) throws IOException, BusinessException {

        final JSONObject json;
        final GetProfile profileResponse;
        try {
            json = InternetFetcerJSON.get_GetProfile(kontaktman_id, accesstoken, acceptStale);
            if (json == null) {
                return null;
            }

            // The id and token are handed to the GetProfile constructor together with the JSON.
            profileResponse = new GetProfile(json, kontaktman_id, accesstoken);
            VelleviaSharedPreferences.setUserProfile(ctx, profileResponse);
            return profileResponse;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Sends the profile update with first and last names passed through CommonUtils.initCap. The
     * parsed reply is saved as the current profile.
     */
    public final static UpdateProfile wb_updateProfile(String kontaktman_id, String accesstoken, String first_name,
                                              String last_name, String gender, String dob, byte[] photo,
                                              String device, Context ctx) throws IOException, BusinessException {
        JSONObject jsonObject = InternetFetcerJSON.get_UpdateProfile(kontaktman_id, accesstoken,
                CommonUtils.initCap(first_name),
                CommonUtils.initCap(last_name), gender, dob, photo, device);
        UpdateProfile profile = new UpdateProfile(jsonObject);
        try {
            // The caller's token and id are set on the parsed profile, so the saved profile
            // carries them whatever the reply contains.
            profile.setAccessToken(accesstoken);
            profile.setVelleviaId(kontaktman_id);
        } catch (JSONException e) {
            DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected", e);
        }
        VelleviaSharedPreferences.setUserProfile(ctx, profile);

        return profile;
    }

    /**
     * Requests buying the gipht with the given id and returns the parsed reply.
     */
    public final static BuyGipht wb_buyGipht(String uid, String accesstoken, String vellevia_id) throws IOException,
            BusinessException {

        JSONObject json = InternetFetcerJSON.get_BuyGipht(uid, accesstoken, vellevia_id);

        BuyGipht data = new BuyGipht(json);

        return data;
    }

    /**
     * Sends the transaction with its audio and photo parts, then stores the returned conversations locally.
     * This runs synchronously.
     */
    public final static String wb_addTransactionAudioPhoto(final LightContact localUser, final int giphtId,
                                                        final List<LightContact> recipients, final String kontaktmanId,
                                                        final String accessToken, final String textMessge,
                                                        final Map<String, byte[]> audioByVar,
                                                        final Map<String, byte[]> photoByVar,
                                                        final String previousTransactionId,
                                                        final String storeDetails, final JSONObject metadata) throws BusinessException, IOException {
        // Network and business errors from the send are passed to the caller. Everything after a
        // successful send is reported and swallowed, so a failure there does not hide that the
        // message was sent.
        final JSONObject json = InternetFetcerJSON.post_addTransactionAudioPhoto(giphtId, recipients, kontaktmanId,
                accessToken, textMessge, audioByVar, photoByVar, previousTransactionId, storeDetails, metadata);
        try {
            // Sending to a Vellevia user removes an automatic block on that user in the local
            // database.
            for (LightContact receiver : recipients) {
                if (receiver != null && receiver.isVellevia()) {
                    DatabaseHandler.automaticUnblockUserInDatabase(receiver.getVelleviaId());
                }
            }

            // The reply's "data" holds the conversations the send created or changed. They are
            // inserted so the conversation list shows them before the next sync.
            if (json != null) {
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    DatabaseHandler.insertConversationsIntoDatabase(data);
                }
            }
            // Listeners are told that conversations changed even when the reply had no data, so
            // screens refresh after every send that reaches the server.
            ConversationsManager.onUserConversationsChanged(VelleviaApplication.get());
        } catch (Exception e) {
            if (Logger.LOG) {
                Logger.report(DataHandler.class, "wb_addTransaction", e);
            }
            BugHandler.sendException(e);
        }
        // The result is always an empty string.
        return "";
    }

    /**
     * Same as wb_addTransactionAudioPhoto, but with no audio or photo maps. It unblocks Vellevia
     * recipients, inserts any returned conversations, notifies listeners and always returns "".
     */
    public final static String wb_addTransaction(User localUser, final int giphtId,
                                                 final List<LightContact> recipients, final String kontaktmanId,
                                                 final String accessToken, final String textMessage,
                                                 final String previousTransactionId, final String storeDetails, final JSONObject metadata) throws IOException, BusinessException {
        final JSONObject json = InternetFetcerJSON.post_addTransactionAudioPhoto(giphtId, recipients, kontaktmanId,
                accessToken, textMessage, null, null, previousTransactionId, storeDetails, metadata);
        try {
            for (LightContact receiver : recipients) {
                if (receiver != null && receiver.isVellevia()) {
                    DatabaseHandler.automaticUnblockUserInDatabase(receiver.getVelleviaId());
                }
            }


            if (json != null) {
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    DatabaseHandler.insertConversationsIntoDatabase(data);
                }
            }
            ConversationsManager.onUserConversationsChanged(VelleviaApplication.get());
        } catch (Exception e) {
            if (Logger.LOG) {
                Logger.report(DataHandler.class, "wb_addTransaction", e);
            }
            BugHandler.sendException(e);
        }
        return "";
    }

    /**
     * There is no return response.
     *
     * @param kontaktman_id
     * @param accessToken
     * @param phone_contacts
     * @throws IOException
     * @throws BusinessException
     */
    public final static void wb_contactList(String kontaktman_id, String accessToken, String phone_contacts, int totalContacts, boolean isMoved,
                                            CheckWhetherProcessShouldBeInterrupted checkWhetherProcessShouldBeInterrupted) throws IOException, BusinessException {
        // Uploads the phone contacts. If the reply's "data" is a non-empty array, those friends
        // are inserted into the database. Otherwise the Vellevia users are synced through
        // ContactServices with offset 0.
        JSONObject jsonObj = InternetFetcerJSON.contactList(kontaktman_id, accessToken, phone_contacts, totalContacts, isMoved);
        // optJSONArray is called on the reply directly, so this step needs a non-null reply.
        JSONArray dataObject = jsonObj.optJSONArray("data");
        if (dataObject != null && dataObject.length() > 0) {
            try {
                DatabaseHandler.insertFriends(dataObject);

            } catch (final Exception e) {
                if (Logger.LOG) {
                    Logger.report(DataHandler.class, "wb_contactList", e);
                }
            }
        } else {
            // An empty or missing friends array falls back to a full sync of Vellevia users.
            ContactServices.insertAndUpdateVelleviaUser(kontaktman_id, accessToken, 0);
        }
    }

    /**
     * Unregisters the phone on the server. Only when the reply code is "200" does it clear the
     * phone from the stored profile and broadcast the change. On any other code the local profile
     * is left as it was.
     */
    public static final void phoneDeregister(String kontaktman_id, String accesstoken) throws IOException, BusinessException {
        final JSONObject jsonObj = InternetFetcerJSON.phoneDeregister(kontaktman_id, accesstoken);

        final HasResponseStatusImpl response = new HasResponseStatusImpl(jsonObj);
        if (response.getErrorCode().equals("200")) {
            Context myContext = VelleviaApplication.get();
            // The stored profile is read through the application context, because this method
            // receives no Context.
            UpdateProfile profile = VelleviaSharedPreferences.getUserProfile(myContext);
            try {
                profile.setAccessToken(accesstoken);
                profile.setVelleviaId(kontaktman_id);
            } catch (Exception e) {
            }
            profile.resetPhone();
            VelleviaSharedPreferences.setUserProfile(myContext, profile);
            BroadcastMessageHelper.sendBroadcaseMessagePhoneDeregistered();
        }
    }

    /**
     * Asks the server to send a registration code to the given digits-only number and returns the
     * reply status.
     */
    public final static HasResponseStatus wb_phoneRequestRegistration(String kontaktman_id, String accesstoken, String phoneNumberNumOnly) throws IOException, BusinessException {
        JSONObject jsonObj = InternetFetcerJSON.phoneRequestRegistration(kontaktman_id, accesstoken, phoneNumberNumOnly);

        return new HasResponseStatusImpl(jsonObj);

    }

    /**
     * Confirms the SMS code, then reloads the profile without accepting stale data so the new
     * phone state is saved, and broadcasts the registration. The confirmation reply is not checked
     * here, and the returned profile can be null if the reload got no reply.
     */
    public final static UpdateProfile wb_phoneConfirmRegistration(String kontaktman_id, String accesstoken, String smsCode, Context ctx) throws
            IOException, BusinessException {

        InternetFetcerJSON.phoneConfirmRegistration(kontaktman_id, accesstoken, smsCode);

        //Must get back the profile at this point
        UpdateProfile toReturn = wb_getProfile(kontaktman_id, accesstoken, ctx, false);
        BroadcastMessageHelper.sendBroadcaseMessagePhoneRegistered();
        return toReturn;
    }

    /**
     * Asks for the registration code to be sent again and returns the reply status.
     */
    public final static HasResponseStatus wb_phoneResendRegistrationCode(String kontaktman_id, String accesstoken) throws IOException, BusinessException {
        final JSONObject jsonObj = InternetFetcerJSON.phoneResendRegistrationCode(kontaktman_id, accesstoken);

        final HasResponseStatusImpl result = new HasResponseStatusImpl(jsonObj);
        return result;
    }

    /**
     * Sends a request to hide one thread and returns the reply status. The local database is not
     * changed here.
     */
    public final static HasResponseStatus threadLocalHide(String kontaktman_id, String accesstoken, String threadId) throws IOException, BusinessException {
        final JSONObject jsonObj = InternetFetcerJSON.threadLocalHide(kontaktman_id, accesstoken, threadId);
        final HasResponseStatusImpl result = new HasResponseStatusImpl(jsonObj);
        return result;
    }

    /**
     * Sends a request to delete one message and returns the reply status. No local rows are
     * removed here.
     */
    public final static HasResponseStatus messageDelete(String kontaktman_id, String accesstoken, String messageId) throws IOException, BusinessException {


        final JSONObject jsonObj = InternetFetcerJSON.messageDelete(kontaktman_id, accesstoken, messageId);
        final HasResponseStatusImpl result = new HasResponseStatusImpl(jsonObj);
        return result;
    }

    /**
     * @param sinceTs if not greater than 1 (or null) all conversations are requested
     */
    public final static JSONObject userConversationsSinceReturnJson(String kontaktman_id, String accessToken, Long sinceTs, boolean acceptStale) throws IOException, BusinessException {
        // Values of 1 or less are sent as null, which asks for every conversation. For example 0
        // and 1 both become null, while 2 is sent as 2. A null since value also becomes null.
        JSONObject json = InternetFetcerJSON.userConversations(kontaktman_id, accessToken, sinceTs != null && sinceTs > 1 ? sinceTs : null, null, acceptStale);
        return json;
    }

    /**
     * Fetches newer or older conversations depending on direction, records in the flag whether new
     * data arrived, and then returns a cursor over the stored conversations.
     */
    public static Cursor refreshConversations(Context ctx, String kontaktman_id, String accessToken, boolean acceptStale, AtomicBoolean hasUpdatesFromServer, int direction) throws IOException, BusinessException {
        switch (direction) {
            case USER_CONVERSATION_RETRIEVE_NEWER:
                hasUpdatesFromServer.set(userConversationsNewer(kontaktman_id, accessToken, acceptStale, ctx));
                break;
            case USER_CONVERSATION_RETRIEVE_OLDER:
                hasUpdatesFromServer.set(userConversationsOlder(kontaktman_id, accessToken, acceptStale, ctx));
                break;
            // USER_CONVERSATION_RETRIEVE_FROM_DATABASE (0), or any value other than 1 or 2, skips
            // the network and only reads the database.
            default:
                hasUpdatesFromServer.set(false);
        }

        return DatabaseHandler.getUserConversationsFromDatabase(ctx);
    }

    /**
     * Pages backwards: it asks for conversations before the smallest "previous" value stored. It
     * returns true only when the insert wrote at least one row. When the stored minimum is 0 or
     * less, no request is made and the result is false.
     */
    public static final boolean userConversationsOlder(String uid, String accessToken, boolean acceptStale, Context ctx) throws
            IOException,
            BusinessException {
        boolean hasUpdatesFromServer = false;
        // The Long result is unboxed for the comparison below, so the database must return a value
        // here.
        Long value = DatabaseHandler.getMinPreviousForUserConversations(ctx);
        if (value > 0) {
            Long to = value;
            // from stays null, so the request is bounded only by the upper limit to.
            Long from = null;
            if (to != null) {
                // values past 2050 in seconds are taken to be milliseconds
                if (to > TIME_IN_SECONDS_2050) {
                    // For example, a stored 1600000000000 is sent as 1600000000.
                    to = to / 1000;
                }
            }
            JSONObject jsonObj = InternetFetcerJSON.userConversations(uid, accessToken, from, to, acceptStale);
            JSONObject result = jsonObj.optJSONObject("data");
            if (result != null) {
                try {
                    if (DatabaseHandler.insertConversationsIntoDatabase(result) > 0) {
                        hasUpdatesFromServer = true;
                    } else {
                        hasUpdatesFromServer = false;
                    }
                    // Runs after the insert so that registered users in the returned threads who
                    // are not in the local contacts get fetched.
                    retrieveUnknownVelleviaFriendsForUserConversations(uid, accessToken, result);
                } catch (JSONException e) {
                    if (Logger.LOG) {
                        DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected error occured", e);
                    }
                }

            }
        }
        return hasUpdatesFromServer;
    }

    /**
     * Collects the id of every thread's "otherUser" marked as registered, then passes them all to
     * userFriendsSpecific. That method fetches only the ids the database does not already have. A
     * reply without "threads" is not handled, so the caller must pass data that contains it.
     */
    private static final void retrieveUnknownVelleviaFriendsForUserConversations(String uid, String accessToken, JSONObject result) throws
            IOException,
            BusinessException {
        List<String> toUpdate = new ArrayList<>();
        JSONArray thredArray = result.optJSONArray("threads");
        for (int i = 0; i < thredArray.length(); i++) {
            JSONObject oneThread = thredArray.optJSONObject(i);
            if (oneThread != null) {
                JSONObject otherUser = oneThread.optJSONObject("otherUser");
                if (otherUser != null && otherUser.optBoolean("registered", false)) {
                    // optString returns "" rather than null for a missing id, so the null check
                    // below does not filter that case.
                    String id = otherUser.optString("id");
                    if (id != null) {
                        toUpdate.add(id);
                    }
                }
            }
        }
        if (toUpdate.size() > 0) {
            userFriendsSpecific(uid, accessToken, toUpdate.toArray(new String[]{}));
        }
    }

    /**
     * Fetches conversations changed since the newest stored update, converted to seconds. It
     * returns true when the reply had at least one thread and the insert did not throw. It returns
     * false when nothing changed or when another call is already running.
     */
    public final static boolean userConversationsNewer(String kontaktman_id, String accessToken, boolean acceptStale, Context ctx) throws IOException,
            BusinessException {
        boolean toReturn = false;
        // A null timestamp (an empty table) is passed on and turns into a request for every
        // conversation.
        Long sinceTs = DatabaseHandler.getMaximumLatestUpdateForUserConversations(ctx);
        if (sinceTs != null) {
            if (sinceTs > TIME_IN_SECONDS_2050) {
                sinceTs = sinceTs / 1000;
            }
        }

        // only one request for newer conversations at a time
        synchronized (USER_CONVERSATIONS_NEWER_IN_PROGRESS) {
            // The check and the set happen inside one synchronized block, so two threads cannot
            // both see false and both start a request.
            if (USER_CONVERSATIONS_NEWER_IN_PROGRESS.get()) {
                return toReturn;
            }
            USER_CONVERSATIONS_NEWER_IN_PROGRESS.set(true);
        }
        try {
            JSONObject json = userConversationsSinceReturnJson(kontaktman_id, accessToken, sinceTs, acceptStale);
            if (json != null) {
                if (Logger.LOG) {
                    Logger.Log(DataHandler.class, "userConversationsNewer", json);
                }
                JSONObject dataObject = json.optJSONObject("data");
                if (dataObject != null && dataObject.length() > 0) {
                    JSONArray data_threads = dataObject.optJSONArray("threads");
                    if (data_threads != null && data_threads.length() > 0) {
                        try {
                            DatabaseHandler.insertConversationsIntoDatabase(dataObject);
                            // Counters are broadcast after the insert, so listeners read the
                            // updated rows.
                            BroadcastMessageHelper.sendBroadcastMessageCountersUpdated();
                            toReturn = true;
                        } catch (JSONException e) {
                            if (Logger.LOG) {
                                DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected error occured", e);
                            }
                        }
                        // This runs even when the insert failed, but only when threads were
                        // present.
                        retrieveUnknownVelleviaFriendsForUserConversations(kontaktman_id, accessToken, dataObject);
                    }
                }
            }
        } finally {
            USER_CONVERSATIONS_NEWER_IN_PROGRESS.set(false);
        }
        return toReturn;
    }

    /**
     * Fetches the rows older than the oldest stored one. A stored previous of 0 means nothing older is requested.
     *
     * @param kontaktman_id
     * @param accessToken
     * @param threadId
     * @return whether new rows were saved
     * @throws IOException
     * @throws BusinessException
     */
    public static boolean saveOlderSingleConversationRowsFromServerToDatabase(String kontaktman_id, String accessToken, String threadId) throws
            IOException,
            BusinessException {
        boolean hasUpdatesFromServer = false;

        // The row count decides the paging start. An empty thread asks for its newest page with no
        // upper bound.
        long total = DatabaseHandler.getNumberOfRowsForThread(threadId);

        long previous;
        if (total == 0) {
            // Long.MAX_VALUE stands for "no rows yet" and is sent as null below.
            previous = Long.MAX_VALUE;
        } else {
            previous = DatabaseHandler.getOldestPreviousForThread(threadId);
        }

        // A stored previous of 0 means the oldest page is already local, so no request is made and
        // the result is false.
        if (previous != 0) {
            JSONObject json = InternetFetcerJSON.
                    threadConversation(kontaktman_id, accessToken, previous > 0 && previous != Long.MAX_VALUE ? previous : null, threadId, null);
            hasUpdatesFromServer = DatabaseHandler.saveSingleConversation(threadId, json) > 0;
        }
        return hasUpdatesFromServer;
    }

    /**
     * Fetches the rows newer than the thread's newest stored timestamp, converted to seconds, and
     * saves them. It returns true when the save wrote rows. Save failures are logged and give
     * false, while network errors from the request are passed to the caller.
     */
    public static boolean saveNewerSingleConversationRowsFromServerToDatabase(String kontaktman_id, String accessToken, final String threadId) throws
            IOException,
            BusinessException {

        long numberItems = DatabaseHandler.getNumberOfRowsForThread(threadId);

        final Long sinceTs;
        if (numberItems == 0) {
            // An empty thread has no newest timestamp, so null is sent and the server decides what
            // to return.
            sinceTs = null;
        } else {
            sinceTs = DatabaseHandler.getNewestTimestampForThread(threadId);
        }

        JSONObject json;
        Long current = sinceTs;
        if (current != null) {
            if (current > TIME_IN_SECONDS_2050) {
                current = current / 1000;
            }
        }
        json = InternetFetcerJSON.threadConversationNewer(kontaktman_id, accessToken, current, threadId, null);


        boolean hasUpdatesFromServer;
        // when the server's previous is newer than what we have, the stored rows before it are dropped
        if (current != null && json != null && json.has("data")) {
            final JSONObject jsonData = json.optJSONObject("data");
            if (jsonData != null && jsonData.has("previous")) {
                // optLong returns a primitive long that is boxed here, so the value is never null
                // once has("previous") is true.
                Long previous = jsonData.optLong("previous");
                if (previous != null) {
                    if (previous > TIME_IN_SECONDS_2050) {
                        previous = previous / 1000;
                    }

                    // A server previous newer than our newest row means there is a gap. For
                    // example, with current 1000 and previous 1200, stored rows older than 1200000
                    // ms are deleted so the thread does not show a gap.
                    if (current < previous) {
                        // Multiplying by 1000 puts the cutoff in milliseconds, the unit this
                        // delete is called with.
                        DatabaseHandler.deleteConversationRowsOlderThan(threadId, previous * 1000);
                    }
                } else {
                    BugHandler.sendException(new IllegalStateException("Unexpected value for previous"));
                }
            }
        }
        try {
            // saveSingleConversation receives the reply even when it is null. Any exception from
            // it gives false.
            hasUpdatesFromServer = DatabaseHandler.saveSingleConversation(threadId, json) > 0;
        } catch (Exception e) {
            if (Logger.LOG) {
                Logger.report(InternetFetcerJSON.class, "threadConversation", e);
            }
            hasUpdatesFromServer = false;
        }

        return hasUpdatesFromServer;
    }

    /**
     * Opens a new session first, because the password request is sent with that session id. If no
     * session could be opened, "" is sent as the id.
     */
    public static void sessionPasswordRFC(String email) throws BusinessException, IOException {

        final String sessionId = sessionInit();
        InternetFetcerJSON.sessionPasswordRFC(email, sessionId);
    }

    /**
     * Asks for a sign-up session and returns data.session when error.errorCode is "200". Any other
     * code, missing fields or a null reply give "", and unexpected exceptions are reported before
     * "" is returned.
     */
    public final static String sessionInit() throws IOException, BusinessException {

        final JSONObject response = InternetFetcerJSON.getSession_SignUp();
        try {
            final JSONObject jsonResponse = response;
            try {
                // The cast assumes "error" holds an object. A missing key throws JSONException,
                // which is handled just below.
                JSONObject errorObj = (JSONObject) jsonResponse.get("error");

                if (errorObj.getString("errorCode").equals("200")) {
                    JSONObject jsonData = jsonResponse.getJSONObject("data");
                    return jsonData.getString("session");
                }
                DebugUtils.throwIllegalStateInCaseOfDebug("Session Id does not exist!");
            } catch (JSONException e) {
                DebugUtils.throwIllegalStateInCaseOfDebug("Uexpected error occured", e);
            }
            return "";
        } catch (Exception e) {
            BugHandler.sendException(e);
            return "";
        }
    }

    /**
     * Makes the same request as sessionInit and returns the session id in the same way:
     * data.session on code "200", otherwise "".
     */
    public static final String wb_getSignUp() throws IOException, BusinessException {

        final JSONObject response = InternetFetcerJSON.getSession_SignUp();
        try {
            final JSONObject jsonResponse = response;
            try {
                JSONObject errorObj = (JSONObject) jsonResponse.get("error");

                if (errorObj.getString("errorCode").equals("200")) {
                    JSONObject jsonData = jsonResponse.getJSONObject("data");
                    return jsonData.getString("session");
                }
                DebugUtils.throwIllegalStateInCaseOfDebug("Session Id does not exist!");
            } catch (JSONException e) {
                DebugUtils.throwIllegalStateInCaseOfDebug("Uexpected error occured", e);
            }
            return "";
        } catch (Exception e) {
            BugHandler.sendException(e);
            return "";
        }
    }

    /**
     * Checks whether the email is already used or not
     *
     * @param mail the email
     * @return true if the email already exists
     * @throws IOException
     * @throws BusinessException
     */
    public final static boolean wb_checkMail(String mail) throws IOException, BusinessException {
        // A null or empty address returns false without a request. Otherwise the result is
        // startJson_checkMail's reading of the reply, so an unreadable reply also counts as false.
        boolean results = false;
        if (CommonUtils.isEmptyOrNull(mail)) {
            return false;
        }

        final JSONObject json = InternetFetcerJSON.getUserEmailExists(mail);

        results = startJson_checkMail(json);

        return results;
    }

    public final static UpdateProfile wb_userAddFacebookContact(String kontaktman_id, String accessToken, String facebookAccessToken,
                                                       String facebookContactId, Context ctx) throws
            IOException, BusinessException {
        // The stored profile is used if there is one. Otherwise it is fetched, accepting stale
        // data, only to learn which Facebook user is already linked.
        UpdateProfile profile = VelleviaSharedPreferences.getUserProfile(ctx);
        if (profile == null) {
            profile = wb_getProfile(kontaktman_id, accessToken, ctx, true);
        }
        String facebookUserId = profile.getFacebookUserId();
        // Linking is refused with a BusinessException, before any request, when a different
        // Facebook user is already stored on the profile. If either id is null, the request goes
        // ahead.
        if (facebookUserId != null && facebookContactId != null && !facebookUserId.equals(facebookContactId)) {

            throw BusinessException.newInstance(R.string.v2_connecting_different_facebook_user_message,
                    ctx.getString(R.string.v2_connecting_different_facebook_user_message));
        }
        final JSONObject json = InternetFetcerJSON.userAddFacebookContact(kontaktman_id, accessToken, facebookAccessToken, facebookContactId);
        new HasResponseStatusImpl(json);
        // After linking, the profile is fetched fresh, not stale, so the saved copy shows the new
        // Facebook link.
        profile = wb_getProfile(kontaktman_id, accessToken, ctx, false);

        // The contact sync is scheduled after a delay of 500 instead of running here. Its uid and
        // token come from the APICall.
        Scheduler.schedule(new Scheduler.APICall() {
            @Override
            protected void _run() throws BusinessException {
                ContactServices.insertAndUpdateVelleviaUser(getUid(), getAccessToken(), 0);
            }
        },500);

        return profile;

    }

    /**
     * Signs in with Facebook within the given session. A null reply gives a profile built from an
     * empty JSON object that is not saved; only a real reply overwrites the stored profile.
     */
    public static UpdateProfile wb_userFacebookAuthentication(String sessionId, String facebookAccessToken, String facebookId, Context ctx) throws
            IOException, BusinessException {
        final JSONObject jsonObject = InternetFetcerJSON.sessionAuthFacebook(sessionId, facebookAccessToken, facebookId);

        UpdateProfile toReturn;
        if (jsonObject == null) {
            toReturn = new UpdateProfile(new JSONObject());
        } else {
            toReturn = new UpdateProfile(jsonObject);
            VelleviaSharedPreferences.setUserProfile(ctx, toReturn);
        }

        return toReturn;
    }

    /**
     * Asks the server to send a verification email and ignores the reply.
     */
    public static void wb_userEmailRequestVerification(String kontaktman_id, String accessToken) throws IOException, BusinessException {
        InternetFetcerJSON.userEmailRequestVerification(kontaktman_id, accessToken);
    }

    /**
     * Registers in a single request with the password hashed, then saves the returned profile as
     * the current user.
     */
    public static UpdateProfile wb_userRegisterOneStep(String first_name, String last_name, String email,
                                                    String pwd, String dob, String device, String sessionId, byte[] photo,
                                                    String gender, Context ctx) throws IOException, BusinessException {
        final JSONObject jsonObject = InternetFetcerJSON.userRegisterAllInOne(first_name, last_name, email, hashPassword(pwd),
                dob, device, sessionId, photo, gender);
        UpdateProfile profile = new UpdateProfile(jsonObject);
        VelleviaSharedPreferences.setUserProfile(ctx, profile);

        return profile;
    }

    /**
     * Returns contacts for the given ids. Ids found in the database come first; the rest are
     * fetched, inserted, then read back from the database. Ids found in neither place are left
     * out, so the list can be shorter than the input. Null or empty ids give an empty list.
     */
    public synchronized static List<LightContact> userFriendsSpecific(String uId, String accessToken, String... ids) throws IOException, BusinessException {


        List<LightContact> toReturn = new ArrayList<>();

        if (ids != null && ids.length > 0) {
            List<String> toRetrieve = new ArrayList<>();
            for (String id : ids) {
                LightContact contact = ContactServices.loadLightContactFromDB("vellevia", id, -1);
                if (contact != null) {
                    toReturn.add(contact);
                } else {
                    toRetrieve.add(id);
                }
            }
            if (toRetrieve.size() > 0) {
                // Network errors on the fetch are logged, and the contacts already found in the
                // database are still returned.
                try {
                    JSONObject json = InternetFetcerJSON.userFriendsSpecific(uId, accessToken, toRetrieve.toArray(new String[]{}));
                    if (json != null) {
                        JSONArray list = json.optJSONArray("data");
                        if (list != null) {
                            DatabaseHandler.insertFriends(list);
                            for (String id : toRetrieve) {
                                // Contacts are read back from the database, not parsed from the
                                // reply, so they have the same form as the ones found earlier.
                                LightContact contact = ContactServices.loadLightContactFromDB("vellevia", id, -1);
                                if (contact != null) {
                                    toReturn.add(contact);
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    if (Logger.LOG) {
                        Logger.report(InternetFetcerJSON.class, "userFriendsSpecific", e);
                    }
                }
            }
        }
        return toReturn;
    }

    /**
     * Tutorial ids are answered from TutorialDirector without a request. Otherwise a cached gipht
     * that is not old is returned. If there is none, it is fetched by id, cached through
     * StaticTools.onVelleviaLoaded and returned. A null reply or an empty "data" array gives null.
     */
    public final static Gipht wb_getSingleVellevia(String userId, String accessToken, int id, InternetFetcerJSON.HTTPRequestHandler httRequestHandler) throws IOException, BusinessException {


        if (TutorialDirector.contaisMockVellevia(id)) {
            return TutorialDirector.getFullVellevia(id);
        } else {
            final long start = System.currentTimeMillis();
            try {
                Gipht velleviaSaved = StaticTools.getVelleviaById(id);
                if (velleviaSaved != null && !velleviaSaved.isOld()) {
                    return velleviaSaved;
                }
                final JSONObject json = InternetFetcerJSON.get_GetPinnattas(userId, accessToken, null, null, id, null,
                        httRequestHandler);
                if (json == null) {
                    return null;
                }
                JSONArray gifts = json.optJSONArray("data");
                if (gifts != null && gifts.length() > 0) {

                    // Only the first element of "data" is used, since the request asks for a
                    // single id.
                    JSONObject jsonGift = gifts.getJSONObject(0);
                    final Gipht toReturn = new Gipht(jsonGift);
                    StaticTools.onVelleviaLoaded(toReturn);
                    return toReturn;
                } else {
                    return null;
                }
            } catch (JSONException e) {
                DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected JSONException occured");
                return null;
            } finally {
                if (Logger.LOG) {
                    Logger.Log(DataHandler.class, "wb_getSingleVellevia", " took:", System.currentTimeMillis() - start);
                }
            }
        }

    }

    /**
     * When canReturnCache is true and categories are cached, the cache is returned without a
     * request. Otherwise categories are fetched and the cache is replaced. A null reply falls back
     * to whatever is cached, which can be null.
     */
    public final static GetCategoriesResponse wb_getCategories(String userId, String accessToken, boolean canReturnCache) throws IOException, BusinessException {
        final long start = System.currentTimeMillis();
        try {
            if (!canReturnCache || StaticTools.getCategories() == null) {
                final JSONObject json = InternetFetcerJSON.get_GetCategories(userId, accessToken, canReturnCache);
                if (json != null) {
                    final GetCategoriesResponse toReturn = new GetCategoriesResponse(json);
                    StaticTools.setCategories(toReturn);
                    return toReturn;
                } else {
                    return StaticTools.getCategories();
                }
            } else {
                return StaticTools.getCategories();
            }
        } catch (JSONException e) {
            DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected JSONException occured");
            return null;
        } finally {
            if (Logger.LOG) {
                Logger.Log(DataHandler.class, "wb_getCategories", " took ", System.currentTimeMillis() - start, "ms");
            }
        }
    }

    /**
     * @param kontaktman_id
     * @param accesstoken
     * @param category_id
     * @param keyword
     * @param start the offset
     * @return null if there was no response
     * @throws IOException
     * @throws BusinessException
     */
    public final static PinnattasGetResponse wb_getPinnattas(String kontaktman_id, String accesstoken, String category_id, String keyword,
                                                    Integer start, InternetFetcerJSON.HTTPRequestHandler requestHandler) throws IOException, BusinessException {

        // Passes the offset as start, together with a fixed 0 argument, and wraps a non-null reply
        // with the category id. It returns null when there was no reply.
        final JSONObject json = InternetFetcerJSON.get_GetPinnattas_All_Data(kontaktman_id, accesstoken, category_id, keyword, 0, start, requestHandler);
        PinnattasGetResponse result = null;
        if (json != null) {
            result = new PinnattasGetResponse(json, category_id);
        }
        return result;
    }

    /**
     * Fetches the home incoming data and wraps the reply, null or not, in UserHomeIncoming.
     */
    public static UserHomeIncoming userHomeIncoming(String kontaktmanId, String accessToken) throws BusinessException, IOException {
        final JSONObject json = InternetFetcerJSON.userHomeIncoming(kontaktmanId, accessToken);
        final UserHomeIncoming response = new UserHomeIncoming(json);
        return response;
    }

    /**
     * The cached suggestions are sent with the request. A parsed reply replaces the cache, and the
     * method then returns the cache, so a failed parse or a null reply gives the previous
     * suggestions.
     */
    public final static UserSuggestionsResponseV3 userSuggestionsV3(String kontaktman_id, String accesstoken, boolean acceptStale) throws IOException, BusinessException {
        final long start = System.currentTimeMillis();
        try {
            final JSONObject json = InternetFetcerJSON.
                    userSuggetionsV3HomeJsonObject(kontaktman_id, accesstoken, StaticTools.getSuggestionsV3(), acceptStale);
            if (json != null) {
                try {
                    final UserSuggestionsResponseV3 jsonResponse = new UserSuggestionsResponseV3(json);
                    StaticTools.setSuggestionsV3(jsonResponse);
                } catch (Exception e) {
                    BugHandler.sendException(e);
                    if (Logger.LOG) {
                        Logger.report(DataHandler.class, "wb_userFriends", e);
                    }
                }
            }

            return StaticTools.getSuggestionsV3();
        } finally {
            if (Logger.LOG) {
                Logger.Log(DataHandler.class, "userSuggestions", " took ", System.currentTimeMillis() - start, "ms");
            }
            // Runs in the finally block, so the elapsed time is recorded even when the request
            // throws.
            Statistics.onHomeLoaded(System.currentTimeMillis() - start);
        }


    }

    /**
     * Starts from the cached emoticons. It fetches them from the network when connected and from
     * the cache-only path when not, and replaces the cached copy. On IOException the earlier
     * cached value is returned unchanged.
     */
    public final synchronized static GetEmoticonsResponse wb_getAllEmoticons(String kontaktman_id, String accesstoken) throws IOException,
            BusinessException {

        GetEmoticonsResponse toReturn = StaticTools.getAllEmoticons();
        try {
            final JSONObject json;
            if (ConnectivityReceiver.isConnected()){
                json = InternetFetcerJSON.transactionGetAllEmoticons(kontaktman_id, accesstoken);
            } else {
                json = InternetFetcerJSON.transactionGetAllEmoticonsCacheOnly(kontaktman_id, accesstoken);
            }
            toReturn = new GetEmoticonsResponse(json);
            StaticTools.setAllEmoticons(toReturn);

        } catch (IOException e) {
            DebugUtils.throwIllegalStateInCaseOfDebug(e);
        }
        return toReturn;

    }

    /**
     * Sends a chat message and saves the returned row. It does this only when localUser's id
     * equals userId; otherwise it returns null without sending. Either a transaction or an other
     * user must be given. Business and network errors are passed to the caller, and other
     * exceptions give null.
     */
    public final static ConversationRow conversationAddMessage(String userId, String accessToken, String previousThreadId, LightContact otherUser, ConverrsationRowLight transaction,
                                                               String holeMessageWithoutPrepend, GetEmoticonsResponse.Emoticon em, User localUser) throws IOException, BusinessException {

        try {
            // The id must be non-null and match userId, so a message is never sent for a user
            // other than the one logged in.
            if (localUser.getVelleviaId() != null && userId != null && localUser.getVelleviaId().equals(userId)){
                if (transaction == null && otherUser == null) {
                    if (Logger.LOG) {
                        DebugUtils.throwIllegalStateInCaseOfDebug("Either transaction or conversation  is required");
                    } else {
                        BugHandler.sendException(new IllegalStateException("Either transaction or conversation  is required"));
                    }
                    // With neither a transaction nor another user there is no thread to post to,
                    // so the caller gets an IOException.
                    throw new IOException("Error while sending message");
                }


                String comment = buildComment(holeMessageWithoutPrepend, em);
                String transactionId = null;
                String threadId;
                // A transaction takes precedence. Its thread, transaction id and other user
                // replace previousThreadId and the otherUser argument.
                if (transaction != null) {
                    transactionId = transaction.getTransactionId();
                    threadId = transaction.getThreadId();
                    otherUser = transaction.getOtherUser();
                } else {
                    threadId = previousThreadId;
                }

                JSONObject json = InternetFetcerJSON.conversationAddMessage(threadId, transactionId, comment, userId, accessToken);


                ContentValues cv = new ContentValues();
                ConversationRow conversationRow = null;
                if (json != null) {
                    // Filling cv here is what the content-provider insert below stores. The row is
                    // keyed by the thread the message was sent to.
                    conversationRow = ConversationRow.newPersistentInstance(cv, threadId, Integer.MAX_VALUE, otherUser,
                            json.has("data") ? json.getJSONObject("data") : json, true);
                }
                // Sending to a Vellevia user removes an automatic block on them, as the
                // transaction sends do.
                if (otherUser != null && otherUser.isVellevia()) {
                    DatabaseHandler.automaticUnblockUserInDatabase(otherUser.getVelleviaId());
                }
                if (conversationRow != null) {
                    // The insert goes through the content provider, and the thread change is then
                    // announced, so open conversation screens reload.
                    VelleviaApplication.get().getContentResolver().insert(Providers.URI_THREAD_CONVERSATION, cv);
                    ConversationsManager.onSingleConversationTableChanged(threadId);
                }
                VelleviaSharedPreferences.shouldUpdatePinnattas();
                return conversationRow;
            } else {
                return null;
            }
        } catch (BusinessException e1) {
            throw e1;
        } catch (IOException e2) {
            throw e2;
        } catch (Exception e) {
            DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected JSONException occured", e);
            return null;
        }
    }

    /**
     * Sends the invitations. They are recorded as sent only after the request returns without
     * throwing.
     */
    public static void userInviteContactInfo(String kontaktman_id, String accesstoken, Set<ContactInfo> contactList, String message) throws
            IOException, BusinessException {
        InternetFetcerJSON.userInviteContactInfo(kontaktman_id, accesstoken, contactList, message);
        DatabaseHandler.storeSentInvitations(contactList);
        VelleviaSharedPreferences.shouldUpdatePinnattas();
    }

    /**
     * Fetches the subscription plans and returns null when there was no reply.
     */
    public static SubscriptionPlans getSubscriptionPlans(String kontaktman_id, String accessToken, InternetFetcerJSON.HTTPRequestHandler httpRe) throws
            IOException, BusinessException {
        final JSONObject json = InternetFetcerJSON.userSubscriptionPlans(kontaktman_id, accessToken, httpRe);
        SubscriptionPlans result = null;
        if (json != null) {
            result = new SubscriptionPlans(json);
        }
        return result;
    }

    /**
     * The steps must run in this order. First the purchase is registered, then the profile is
     * refreshed, then the category cache is cleared and categories are fetched without the cache,
     * and only then is the confirmation popup flagged.
     */
    public static void addSubscription(String uId, String accessToken, String productId, String purchaseToken) throws IOException, BusinessException {
        InternetFetcerJSON.addSubscription(uId, accessToken, productId, purchaseToken);
        wb_getProfile(uId, accessToken, VelleviaApplication.get(), false);
        //Force update of categories
        StaticTools.setCategories(null);
        // canReturnCache is false here, so the request does not accept a cached reply.
        wb_getCategories(uId, accessToken, false);

        SubscriptionConfirmationPopUpFragment.shouldShow();
    }

    /**
     * Sends a support ticket and returns the raw reply.
     */
    public synchronized static JSONObject userOpenTicket(String uid, String accessToken, String name,
                                                String email, String subject, String body) throws BusinessException, IOException {
        return InternetFetcerJSON.userOpenTicket(uid, accessToken, name, email, subject, body);
    }

    /**
     * Can be null
     *
     * @return
     * @throws BusinessException
     * @throws IOException
     */
    public static JSONObject getFaq() throws BusinessException, IOException {
        JSONObject toReturn;
        try {
            // the cached copy is used for one day
            if (System.currentTimeMillis() - CustomCacheManager.getFaqLastUpdate() < 86400000L) {
                // A cached copy that cannot be parsed throws here. The catch logs it and the
                // method falls through to a network fetch.
                toReturn = new JSONObject(CustomCacheManager.getFaq());
                return toReturn;
            }
        } catch (Exception e) {
            if (Logger.LOG) {
                Logger.report(DataHandler.class, "getFaq", e);
            }
        }
        // The network reply is cached as text. A null reply leaves the old cache and its time
        // untouched.
        toReturn = InternetFetcerJSON.getFaq();
        if (toReturn != null) {
            CustomCacheManager.setFaq(toReturn.toString());
        }
        return toReturn;
    }

    /**
     * Can be null
     *
     * @return
     * @throws BusinessException
     * @throws IOException
     */
    public static JSONObject getKnownIssues() throws BusinessException, IOException {
        // Works like getFaq. A cached copy younger than 86400000 ms (24 hours) is parsed and
        // returned, and anything else is fetched and cached. A null reply is returned as is.
        JSONObject toReturn;
        try {
            if (System.currentTimeMillis() - CustomCacheManager.getKnownIssuesLastUpdate() < 86400000L) {
                toReturn = new JSONObject(CustomCacheManager.getKnownIssues());
                return toReturn;
            }
        } catch (Exception e) {
            if (Logger.LOG) {
                Logger.report(DataHandler.class, "getKnownIssues", e);
            }
        }
        toReturn = InternetFetcerJSON.getKnownIssues();
        if (toReturn != null) {
            CustomCacheManager.setKnownIssues(toReturn.toString());
        }
        return toReturn;
    }


    /**
     * Fetches the settings. A reply that cannot be parsed is reported and rethrown as an
     * unexpected BusinessException instead of giving null.
     */
    public static UserSettings getSettings(String userId, String accesstoken, boolean acceptStale) throws BusinessException, IOException {

        final JSONObject json = InternetFetcerJSON.getSettings(userId, accesstoken, acceptStale);
        try {
            return new UserSettings(json);
        } catch (JSONException e) {
            BugHandler.sendException(e);
            throw BusinessException.newUnexpected("Unexpected error occured", e);
        }

    }

    /**
     * Sends each unsaved setting one by one, then fetches the settings again without stale data.
     * The fetched result is not kept here. A null or empty unsaved list makes no requests.
     */
    public static void setSettings(String userId, String accessToken, UserSettings settings) throws BusinessException, IOException {
        List<UserSettings.Setting> unsaved = settings.getUnsavedOptions();
        if (unsaved != null && unsaved.size() > 0) {
            for (UserSettings.Setting setting : unsaved) {
                setSetting(userId, accessToken, setting);
            }
            getSettings(userId, accessToken, false);

        }
    }

    public static void setSetting(String userId, String accessToken, UserSettings.Setting setting) throws
            BusinessException, IOException {

        // Locking on the setting and checking isSaved inside the lock means two threads cannot
        // both send the same change.
        synchronized (setting) {
            if (!setting.isSaved()) {
                InternetFetcerJSON.setSetting(userId, accessToken, setting.key, setting.getValue());
                // The setting is marked saved only after the request returns without throwing, so
                // a failed send leaves it unsaved for a later retry.
                setting.onSave(setting.getValue());
            }
        }
    }

    /**
     * @param holeMessageWithoutPrepend
     * @return the comment as a JSON string
     * @throws JSONException
     */
    private static String buildComment(String holeMessageWithoutPrepend, GetEmoticonsResponse.Emoticon em) throws
            JSONException {

        // Builds a JSON object from JsonBuilder.toJSON() and adds "txt" and "em" only when given.
        // For example, the text "hi" with no emoticon gives {"txt":"hi"}.
        JSONObject messageJson = JsonBuilder.toJSON();
        if (holeMessageWithoutPrepend != null) {
            messageJson.put("txt", holeMessageWithoutPrepend);
        }
        if (em != null) {
            messageJson.put("em", em.getEm());
        }
        return messageJson.toString();
    }

    /**
     * Left-pads with zeros to the given width. For example (2, 5) gives "05" and (2, 123) gives
     * "123". The sign counts toward the width, so (2, -3) gives "-3".
     */
    private static String leadingZeros(int length, int number) {
        String str = Integer.toString(number);
        while (str.length() < length) {
            str = "0" + str;
        }
        return str;
    }

    /**
     * The last screen size passed to buildDevice. A later call that passes null reuses it.
     */
    private static Integer defaultHeight;
    private static Integer defaultWidth;
    /**
     * Direction codes for refreshConversations. 0 only reads the database, 1 fetches newer
     * conversations, and 2 fetches older ones.
     */
    public final static int USER_CONVERSATION_RETRIEVE_FROM_DATABASE = 0;
    public final static int USER_CONVERSATION_RETRIEVE_NEWER = 1;
    public final static int USER_CONVERSATION_RETRIEVE_OLDER = 2;


    /**
     * Builds the device JSON by hand, adding only the fields that are present and putting commas
     * between them. A non-null width or height also becomes the new default. For example, 1080,
     * 1920, "abc", "US" and a one-hour offset give
     * {"resolution":[1080,1920],"registrationId":"abc","locale":"US","timezone":"UTC+01:00"}.
     */
    public static String buildDevice(Integer newWidth, Integer newHeight, String registrationId, String countryIsoCode, TimeZone timezone) {
        if (newWidth != null) {
            defaultWidth = newWidth;
        }
        if (newHeight != null) {
            defaultHeight = newHeight;
        }
        Integer width = defaultWidth;
        Integer height = defaultHeight;

        final StringBuilder device = new StringBuilder();
        device.append("{");
        boolean hasValue = false;
        // The resolution is written only when both sizes are known, counting sizes remembered from
        // earlier calls.
        if (width != null && height != null) {
            device.append("\"resolution\":[").append(width).append(",").append(height).append("]");
            hasValue = true;
        }

        // A registration id is skipped when it is empty, but an empty country code is still
        // written.
        if (registrationId != null && registrationId.length() > 0) {
            if (hasValue) {
                device.append(",");
            }
            device.append("\"registrationId\":\"").append(registrationId).append("\"");
            hasValue = true;
        }

        if (countryIsoCode != null) {
            if (hasValue) {
                device.append(",");
            }
            device.append("\"locale\":\"").append(countryIsoCode).append("\"");
            hasValue = true;
        }

        if (timezone != null) {

            try {
                // getRawOffset is the standard offset without daylight saving. For -12600000 ms
                // this gives -210 minutes, hours -3 and minutes 30, so the label is "UTC-3:30",
                // because leadingZeros counts the minus sign. For +330 minutes it gives
                // "UTC+05:30".
                final int timezoneInMinutes = (int) (timezone.getRawOffset() / 60000);
                final int timezoneHours = timezoneInMinutes / 60;
                final int timezoneMinutes = Math.abs(timezoneInMinutes) % 60;
                final String timezoneString = "\"UTC"
                        + ((timezoneHours > 0) ? "+" : "")
                        + leadingZeros(2, timezoneHours) + ":"
                        + leadingZeros(2, timezoneMinutes) + "\"";

                if (hasValue) {
                    device.append(",");
                }
                device.append("\"timezone\":").append(timezoneString);
            } catch (Exception e) {
                if (Logger.LOG) {
                    DebugUtils.throwIllegalStateInCaseOfDebug(e);
                }
                BugHandler.sendException(e);
            }
        }
        device.append("}");

        return device.toString();

    }

    /**
     * Reads the screen size, registration id, country code and default time zone and passes them
     * to buildDevice. Because width and height are always given here, this also updates the
     * remembered defaults.
     */
    public static String getDevice(Context ctx) {
        int width = CommonUtils.getDeviceWidth(ctx);

        int height = CommonUtils.getDeviceHeight(ctx);
        String resistrationId = VelleviaSharedPreferences.getRegistrationId(ctx);
        String countryIsoCode = VelleviaSharedPreferences.getCountryIsoCode(ctx);
        TimeZone timezone = TimeZone.getDefault();
        return buildDevice(width, height, resistrationId, countryIsoCode, timezone);
    }

    /**
     * Unlinks Facebook, then reloads the profile without stale data and broadcasts a friends
     * change, so screens drop the Facebook contacts.
     */
    public static void facebookDisconnect(String uId, String accesstoken) throws BusinessException, IOException {
        InternetFetcerJSON.facebookDisconnect(uId, accesstoken);
        wb_getProfile(uId, accesstoken, VelleviaApplication.get(), false);
        BroadcastMessageHelper.sendBroadcastMessageFriendsChanged();


    }

    /**
     * Sends the contact's current blocked and muted status to the server. The type argument is not
     * part of the request, and no BusinessException is caught here.
     */
    public static void changeFriendStatus(String userId, String accessToken, String type, LightContact user) throws BusinessException {
        if (Logger.LOG) {
            Logger.Log(DataHandler.class,
                    "Reply:", user);
        }
        InternetFetcerJSON.postFriendUpdateStatus(userId, accessToken, user.getVelleviaId(),
                user.getBlockedStatus(), user.getMutedStatus());
    }

}
