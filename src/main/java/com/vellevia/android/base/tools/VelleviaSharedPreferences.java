/*
 * Persists the app's settings and the signed-in user's profile in one private SharedPreferences
 * file, and also holds process-wide state that is never written to disk, such as the current
 * recipients, the reply context and several screen flags. Nearly every persisted accessor first
 * calls init, which lazily opens the shared handle under LOCK_SETTINGS; reset and setUserProfile
 * drop that handle and reopen it. The profile is stored as a JSON string, parsed into a cached
 * UpdateProfile and then into a cached User under LOCK_USER_PROFILE; setUserProfile clears both
 * caches and reset clears the User. The previous contact snapshot lives in a zipped private file,
 * with its hash and size kept in preferences. Recipients form a set capped at 10 by addRecipient,
 * and changes to it are pushed to registered RecipientsListener objects.
 */
package com.vellevia.android.base.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.telephony.TelephonyManager;

import com.countrypicker.CountryPicker;
import com.zenlavo.android.ActCardGeneric;
import com.vellevia.android.BroadcastMessageHelper;
import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.conversation_single.SingleConversationActivityCursor;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.exceptions.LimitedNumberOfRecipientsException;
import com.vellevia.android.playback.PlayerSession;
import com.vellevia.android.sqlite.DatabaseHandler;
import com.vellevia.models.LightContact;
import com.vellevia.models.PhoneContact;
import com.vellevia.models.UpdateProfile;
import com.vellevia.models.User;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @see SharedPreferences
 */
public class VelleviaSharedPreferences {

    /**
     * The one handle every accessor reads and writes. It is null until init opens it, and reset
     * and setUserProfile set it back to null to force a reopen; init and closed guard it with
     * LOCK_SETTINGS.
     */
    private static SharedPreferences settings = null;

    /**
     * Name of the private preferences file; changing it makes getSharedPreferences open a
     * different file, so every stored value would appear missing.
     */
    private static final String PREFS_NAME = "ZenlaVo";

    //keys
    private static final String uId = "uId";
    private static final String accessToken = "accessToken";
    /**
     * Legacy key, read only by isOldFacebook and removed by resetOldFacebookFlag; the current
     * connection state is kept under the newer key below.
     */
    private static final String facebook_connected_old = "facebook_connected";
    private static final String facebook_connected = "facebook_connected_20130312";
    private static final String tempPrefix = "tempPrefix";
    private static final String tempPhone = "tempPhone";
    private static final String lastRegistrationIdToServer = "LastRegistrationIdToServer";
    /**
     * Only the size and hash of the previous contact list live in preferences; the list itself is
     * written to the private file contacts.json.
     */
    private static final String PREVIOUS_CONTACTS_SIZE = "PREVIOUS_CONTACTS_SIZE";
    private static final String CONTACT_LIST_HASH_CODE = "CONTACT_LIST_HASH_CODE";
    private static final String lastZipCleanup = "last_zip_cleanup";
    private static final String playbackZipExtension = "playbackZipExtension";
    private static final String userProfileLastUpdate = "userProfileLastUpdate";
    private static final String contactListUploaded = "contactListUploaded";
    private static final String contactListChanged = "contactListChanged";
    private static final String lastFriendsUpdateTimestamp = "lastFriendsUpdateTimestamp";
    private static final String addressbookLatestUpdateTimestamp = "addressbookLatestUpdateTimestamp";
    private static final String consumedSuggestions = "consumedSuggestions";
    private static final String keyForIsMatInformedForVelleviaSent = "isMatInformedForVelleviaSent";
    private static final String keyForIsMatInformedForInvite = "isMatInformedForInvite";

    private static final String cardTextKey = "cardText";
    private static final String userProfile = "userProfile";

    private static final String registrationId = "registrationId";
    private static final String shouldShowSubscriptionConfirmation = "shouldShowSubscriptionConfirmation";
    private static final String askToVerifyEmailShown = "askToVerifyEmailShown";


    /**
     * Writes the snapshot file and its hash first, then the size in a separate edit.
     * saveContactList logs and swallows its own failures, so the size is stored even when the file
     * write fails. previous must not be null, or previous.size() throws here.
     */
    public static void setPreviousContacts(List<PhoneContact> previous, long previousHashCode) {
        saveContactList(previous, previousHashCode);

        init(VelleviaApplication.get());
        Editor edit = settings.edit();
        edit.putInt(PREVIOUS_CONTACTS_SIZE, previous.size());
        edit.commit();
    }

    /**
     * Returns 0 when no size has been stored.
     */
    public static synchronized int getPreviousContactsSize() {
        init(VelleviaApplication.get());
        return settings.getInt(PREVIOUS_CONTACTS_SIZE, 0);
    }

    /**
     * Returns null, not an empty list, when the file is missing or unreadable, because
     * loadContactList turns every exception into null.
     */
    public static synchronized List<PhoneContact> getPreviousContacts() {
        return loadContactList();
    }

    /**
     * Returns 0 both when nothing was saved and after resetContactList, which stores 0 explicitly.
     */
    public static synchronized long getPreviousContactsHashCode() {
        init(VelleviaApplication.get());
        return settings.getLong(CONTACT_LIST_HASH_CODE, 0);
    }

    /**
     * Opens contacts.json, reads its first zip entry through CommonUtils.toString, parses the text
     * as a JSON array and maps each element with PhoneContact.fromJSONObject. Any exception (no
     * file, bad zip, bad JSON, bad element) is logged and turns the whole result into null.
     */
    private static ArrayList<PhoneContact> loadContactList() {
        ArrayList<PhoneContact> previous;
        try {
            String FILENAME = "contacts.json";
            FileInputStream fis = VelleviaApplication.get().openFileInput(FILENAME);

            ZipInputStream zis = new ZipInputStream(fis);
            // Moves the stream to the single entry saveContactList writes; without it the stream
            // reports no data to read.
            zis.getNextEntry();
            String json = CommonUtils.toString("contacts", zis);

            JSONArray contacts = new JSONArray(json);
            previous = new ArrayList<PhoneContact>();

            for (int i = 0; i < contacts.length(); i++) {
                JSONObject pcJSON = contacts.getJSONObject(i);
                PhoneContact pc = PhoneContact.fromJSONObject(pcJSON);
                previous.add(pc);
            }
        } catch (Exception e) {
            if (Logger.LOG) {
                Logger.report(VelleviaSharedPreferences.class, "loadContactList", e);
            }

            previous = null;
        }
        return previous;
    }

    /**
     * The hash is committed before the file is written, so a failing file write leaves the new
     * hash stored alongside the old file contents; the exception is only logged.
     */
    private static void saveContactList(List<PhoneContact> data, long tag) {
        try {
            init(VelleviaApplication.get());
            Editor edit = settings.edit();
            edit.putLong(CONTACT_LIST_HASH_CODE, tag);
            edit.commit();

            JSONArray contacts = new JSONArray();
            for (PhoneContact pc : data) {
                contacts.put(pc.toJSONObject());
            }

            String FILENAME = "contacts.json";
            String string = contacts.toString();

            // MODE_PRIVATE replaces any existing contacts.json, so each save holds exactly one
            // entry named contacts.
            FileOutputStream fos = VelleviaApplication.get().openFileOutput(FILENAME, Context.MODE_PRIVATE);
            ZipOutputStream zous = new ZipOutputStream(fos);

            zous.putNextEntry(new ZipEntry("contacts"));
            // getBytes uses the platform default charset, so the text is decoded on load with
            // whatever charset CommonUtils.toString applies.
            zous.write(string.getBytes());
            zous.closeEntry();
            zous.close();
        } catch (Exception e) {
            if (Logger.LOG) {
                Logger.report(VelleviaSharedPreferences.class, "saveContactList", e);
            }
        }
    }

    /**
     * Overwrites the snapshot with an empty JSON array and stores hash 0, so getPreviousContacts
     * afterwards returns an empty list rather than null; the stored size is left as it was.
     */
    public static void resetContactList() {
        try {
            List<PhoneContact> empty = new ArrayList<>();
            saveContactList(empty, 0);
        } catch (Exception e) {
            if (Logger.LOG) {
                Logger.report(VelleviaSharedPreferences.class, "resetContactList", e);
            }
        }
    }

    /**
     * Defaults to false when never set.
     */
    public static boolean shouldShowSubscriptionConfirmation() {
        init(VelleviaApplication.get());
        return settings.getBoolean(shouldShowSubscriptionConfirmation, false);
    }

    public static void setShouldShowSubscriptionConfirmation(boolean shouldShow) {
        init(VelleviaApplication.get());
        Editor editor = settings.edit();
        editor.putBoolean(shouldShowSubscriptionConfirmation, shouldShow);
        editor.commit();
    }

    /**
     * Clears the reply recipient and transaction, the unread counter, the cached User, the
     * recipient set and every registered listener, then empties the contact snapshot and wipes
     * every preference key.
     */
    public static void reset() {
        recipientFromReply = null;
        transactionIdFromReply = null;
        totalNewIncomingPinnattasAndComments = 0;
        localUser = null;
        _recipients.clear();
        recipientsListeners.clear();
        // Dropping the handle first makes the init inside saveContactList reopen the file before
        // the contact hash is written.
        settings = null;

        resetContactList();

        init(VelleviaApplication.get());

        Editor edit = settings.edit();
        // clear removes every key in the file, including the contact hash 0 that resetContactList
        // has just committed.
        edit.clear();
        edit.commit();
    }

    /**
     * Opens the preferences file at most once per handle; ctx is not used, the application context
     * from VelleviaApplication.get() is, so callers may pass any Context. The null test and
     * assignment both run under LOCK_SETTINGS so two threads cannot open it concurrently.
     */
    public static void init(final Context ctx) {
        synchronized (LOCK_SETTINGS) {
            if (settings == null) {
                settings = VelleviaApplication.get().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            }
        }
    }

    /**
     * True before the first init and in the window after reset or setUserProfile drop the handle
     * and before it is reopened.
     */
    public static boolean closed() {
        synchronized (LOCK_SETTINGS) {
            return settings == null;
        }
    }

    /**
     * Defaults to false when never set.
     */
    public static boolean isAskToVerifyEmailShown(final Context context) {
        init(context);

        return settings.getBoolean(askToVerifyEmailShown, false);
    }

    public static void setAskToVerifyEmailShown(final Context context, boolean shown) {
        init(context);
        Editor editor = settings.edit();
        editor.putBoolean(askToVerifyEmailShown, shown);
        // apply has already queued an asynchronous write; commit then writes synchronously, so the
        // value is in memory and on disk when the method returns. The same pair recurs in most
        // setters below.
        editor.apply();
        editor.commit();
    }


    /**
     * Defaults to the current time when no cleanup was recorded, so now minus the result is about
     * 0 on a fresh install rather than the whole epoch.
     */
    public static long getLastZipCleanup(final Context ctx) {
        init(ctx);
        return settings.getLong(lastZipCleanup, System.currentTimeMillis());
    }


    /**
     * static (cached) values
     */
    private static final AtomicBoolean IS_MINIMIZED = new AtomicBoolean(false);
    /**
     * In-memory copy of the stored counter. loadStatic fills it from preferences and the setter
     * updates both, while the getter reads only this copy, so it reads 0 until loadStatic runs.
     */
    private static volatile int totalNewIncomingPinnattasAndComments = 0;
    /**
     * Raised by setShouldUpdatePinnattas and lowered on every call of
     * setTotalNewIncomingPinnattasAndComments, even when the count does not change.
     */
    private static AtomicBoolean shouldUpdatePinnattas = new AtomicBoolean(false);

    /**
     * Startup path: copies the stored counter into memory, warms the profile cache through
     * getUserProfile, then hands the stored uId (empty string if none) to BugHandler.onLogin;
     * failures there are printed and logged, never rethrown.
     */
    public static void loadStatic(final VelleviaApplication ctx) {
        init(ctx);

        totalNewIncomingPinnattasAndComments = settings.getInt("totalNewIncomingPinnattasAndComments", 0);

        getUserProfile(ctx);

        try {
            BugHandler.onLogin(getUId(ctx));
        } catch (final Exception e) {
            e.printStackTrace();

            if (Logger.LOG) {
                Logger.report(VelleviaApplication.class, "loadStatic", e);
            }
        }
    }

    public static void setShouldUpdatePinnattas() {
        shouldUpdatePinnattas.set(true);
    }

    public static boolean shouldUpdatePinnattas() {
        return shouldUpdatePinnattas.get();
    }

    /**
     * @return true if the given amount was different than the one already stored
     */
    public static synchronized boolean setTotalNewIncomingPinnattasAndComments(final Context ctx, final int totalNewIncomingPinnattasAndComments) {
        // Compares against the in-memory copy, not the stored value. Example: memory 3, call with
        // 3 returns false with no write or broadcast; call with 5 stores 5, broadcasts the
        // counters update and returns true.
        boolean result = false;
        shouldUpdatePinnattas.set(false);

        if (VelleviaSharedPreferences.totalNewIncomingPinnattasAndComments != totalNewIncomingPinnattasAndComments) {
            VelleviaSharedPreferences.totalNewIncomingPinnattasAndComments = totalNewIncomingPinnattasAndComments;

            init(ctx);
            Editor editor = settings.edit();
            editor.putInt("totalNewIncomingPinnattasAndComments", totalNewIncomingPinnattasAndComments);
            editor.apply();
            editor.commit();

            BroadcastMessageHelper.sendBroadcastMessageCountersUpdated();

            result = true;
        }

        return result;
    }

    /**
     * ctx is not used; only the in-memory copy is read.
     */
    public static int getTotalNewIncomingPinnattasAndComments(final Context ctx) {
        return totalNewIncomingPinnattasAndComments;
    }

    /**
     * Writes uId and accessToken in one edit; the third argument is not used by this method.
     */
    public static void setSetting(final Context ctx, final String uId, final String accessToken, final String keepCurrentScreenOn) {
        init(ctx);
        Editor editor = settings.edit();
        editor.putString(VelleviaSharedPreferences.uId, uId);
        editor.putString(VelleviaSharedPreferences.accessToken, accessToken);

        editor.apply();
        editor.commit();
    }

    /**
     * Cached parsed profile shared by getUserProfile and getLocalUser under LOCK_USER_PROFILE;
     * setUserProfile nulls it so the next read reparses the stored JSON.
     */
    static volatile UpdateProfile profile;

    //cache
    private static volatile User localUser;

    /**
     * Premium here means the profile exists and its latest active subscription is non-null, the
     * same test as hasActiveSubscription.
     */
    public static boolean isPremium(final Context context) {
        UpdateProfile localUser = getUserProfile(context);
        return localUser != null && localUser.getLatestActiveSubscription() != null;
    }

    /**
     * The user is built once from the stored profile and cached until setUserProfile or reset
     * clears it. The vellevia id always comes from the stored uId. With no stored profile this
     * throws LogoutUserException.
     */
    public static User getLocalUser(Context context) throws LogoutUserException {
        synchronized (LOCK_USER_PROFILE) {
            long start = System.currentTimeMillis();

            // getUserProfile also synchronizes on LOCK_USER_PROFILE; Java monitors are reentrant,
            // so the nested calls from inside this block do not deadlock.
            if (localUser == null) {
                profile = getUserProfile(context);

                if (profile == null) {
                    throw new LogoutUserException("userProfile does not exist!");
                }

                // The second getUserProfile call returns the cached profile just assigned and
                // checked above, so the User is built from that same object.
                localUser = VelleviaSharedPreferences.getUserProfile(context).toUser();
                localUser.setVelleviaId(VelleviaSharedPreferences.getUId(context));
            }

            if (Logger.LOG) {
                Logger.Log(VelleviaSharedPreferences.class, "getLocalUser", "took: ", System.currentTimeMillis() - start);
            }
        }

        return localUser;
    }


    /**
     * @return true if {@link #getUserProfile(android.content.Context)} is not null and has at least one active subscription, false otherwise.
     */
    public static boolean hasActiveSubscription(final Context context) {
        // Each getUserProfile call returns the cached profile once it is loaded, so both calls
        // normally see the same object.
        return (getUserProfile(context) != null && getUserProfile(context).getLatestActiveSubscription() != null);
    }

    /**
     * Returns the cached profile when present; otherwise reads the stored JSON, parses it with
     * JsonBuilder.toJSON, builds an UpdateProfile, stamps it with the stored uId and caches it.
     * With no stored JSON the result is null. On a JSONException DebugUtils may throw in debug
     * builds, otherwise the error is reported and null is returned, and since nothing is cached
     * the parse is retried on the next call.
     */
    public static UpdateProfile getUserProfile(final Context ctx) {
        final UpdateProfile profile;
        synchronized (LOCK_USER_PROFILE) {
            if (VelleviaSharedPreferences.profile != null) {
                profile = VelleviaSharedPreferences.profile;
            } else {
                init(ctx);

                String jsonUserProfile = settings.getString(userProfile, null);

                if (jsonUserProfile != null) {
                    try {
                        final JSONObject profileJSON = JsonBuilder.toJSON(jsonUserProfile, "getUserProfile", true);

                        VelleviaSharedPreferences.profile = new UpdateProfile(profileJSON);
                        // The id always comes from the stored uId, overriding whatever the JSON
                        // carried.
                        VelleviaSharedPreferences.profile.setVelleviaId(getUId(ctx));
                    } catch (JSONException e) {
                        DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected", e);

                        BugHandler.sendException(e);
                    }

                    profile = VelleviaSharedPreferences.profile;
                } else {
                    profile = null;
                }
            }
        }

        return profile;
    }

    /**
     * Persisted time of the last setUserProfile; 0 when never stored.
     */
    public static long getUserProfileLastUpdate(final Context ctx) {
        init(ctx);
        final long lastUpdate = settings.getLong(userProfileLastUpdate, 0);
        return lastUpdate;
    }

    /**
     * In-memory only: starts at class-load time and is bumped by each setUserProfile, unlike the
     * persisted value returned by getUserProfileLastUpdate.
     */
    private static long userProfileLastUpdateTime = System.currentTimeMillis();
    /**
     * Guards profile and localUser; public so other code can hold the same monitor while reading
     * them.
     */
    public final static Object LOCK_USER_PROFILE = new Object();

    public static long getUserProfileLastUpdateTime() {
        return userProfileLastUpdateTime;
    }

    /**
     * Order matters: store the zip extension, drop both profile caches, detect a user switch by
     * access token, store the uId, recompute the Facebook flag, write the profile JSON with its
     * timestamp, then reopen the handle. profile must not be null, since getVelleviaZipExtension
     * is called on it first.
     */
    public static void setUserProfile(final Context ctx, final UpdateProfile profile) {
        synchronized (LOCK_USER_PROFILE) {
            init(ctx);

            // setPlaybackZipExtension ignores null, so a profile without an extension keeps the
            // previous one.
            setPlaybackZipExtension(profile.getVelleviaZipExtension());

            userProfileLastUpdateTime = System.currentTimeMillis();

            // Clearing both caches makes the next getUserProfile reparse the JSON written below
            // and the next getLocalUser rebuild its User from it.
            VelleviaSharedPreferences.profile = null;

            VelleviaSharedPreferences.localUser = null;

            //a different non-empty access token means another user has logged in
            if (!CommonUtils.isEmptyOrNull(profile.getAccessToken())) {
                final String newAccessToken = profile.getAccessToken();
                final String oldAccessToken = VelleviaSharedPreferences.getAccessToken(ctx);

                // The stored token defaults to "" rather than null, so with stored "" and new
                // "abc" the tokens differ and reset runs; with stored "abc" and new "abc" nothing
                // is cleared.
                if (oldAccessToken != null && newAccessToken != null && !oldAccessToken.equals(newAccessToken)) {
                    //switching user, so all stored settings are cleared first
                    reset();

                    // The handle is reopened before the new token is written, so that token is the
                    // first value stored for the new user.
                    settings = null;
                    init(ctx);

                    Editor editor = settings.edit();
                    editor.putString(VelleviaSharedPreferences.accessToken, newAccessToken);

                    editor.apply();
                    editor.commit();
                }
            }

            // The uId is replaced only when the profile carries a non-empty id; otherwise the
            // stored one is kept, unless reset just cleared it.
            if (!CommonUtils.isEmptyOrNull(profile.getVelleviaId())) {
                VelleviaSharedPreferences.setUId(ctx, profile.getVelleviaId());
            }

            // True when any social entry's network passes CommonUtils.isFacebook;
            // setFacebookConnected broadcasts only when this differs from the stored flag.
            boolean fb = false;

            for (UpdateProfile.Social social : profile.getSocials()) {
                if (CommonUtils.isFacebook(social.getNetwork())) {
                    fb = true;
                    break;
                }
            }

            setFacebookConnected(ctx, fb);

            Editor editor = settings.edit();

            try {
                String profileJson = profile.toJSON();

                editor.putString(userProfile, profileJson);
                editor.putLong(userProfileLastUpdate, System.currentTimeMillis());
            } catch (JSONException e) {
                DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected");

                BugHandler.sendException(e);
            }

            editor.apply();
            editor.commit();

            if (Logger.LOG) {
                Logger.Log(VelleviaSharedPreferences.class, "setUserProfile", profile.toString());
            }

            // Dropping and reopening the handle at the end leaves settings non-null for the
            // methods that read it without calling init.
            settings = null;
            init(ctx);
        }
    }

    /**
     * Clears every key, then reset clears in-memory state, empties the contact snapshot and clears
     * the file once more.
     */
    public static void logout(final Context ctx) {
        init(ctx);

        Editor editor = settings.edit();
        editor.clear();
        editor.commit();

        reset();
    }

    /**
     * Falls back to "male" when no profile is stored.
     */
    public static String getGender(final Context ctx) {
        final UpdateProfile profile = getUserProfile(ctx);

        return profile == null ? "male" : profile.getGender();
    }

    /**
     * Persists the id, then hands it to BugHandler.onLogin; failures there are only logged.
     */
    public static void setUId(final Context ctx, final String uId) {
        init(ctx);
        Editor editor = settings.edit();
        editor.putString(VelleviaSharedPreferences.uId, uId);
        editor.apply();
        editor.commit();

        try {
            BugHandler.onLogin(uId);
        } catch (final Exception e) {
            if (Logger.LOG) {
                Logger.report(VelleviaSharedPreferences.class, "setUId", e);
            }
        }
    }

    /**
     * @return the uid for the user, or an empty string if none is stored.
     */
    public static String getUId(final Context ctx) {
        init(ctx);
        return settings.getString(uId, "");
    }

    /**
     * Turns "+44" into "044" and parses it as 44. Throws NullPointerException when no code can be
     * found and NumberFormatException for a code with other non-digits.
     */
    public static synchronized int getPhoneInternationalCodeAsInteger(final Context ctx) {
        return Integer.parseInt(getPhoneInternationalCode(ctx).replace('+', '0'));
    }

    /**
     * Uses the profile phone when it contains a dash, taking the part before the first dash, so
     * "+44-123456" gives "+44". Otherwise it uses the SIM or locale prefix cached below, refreshed
     * at most once per 60000 ms. Any exception is swallowed and yields null.
     */
    public static synchronized String getPhoneInternationalCode(final Context ctx) {
        String countryCode = null;

        try {
            //phone uses international notation already
            String phone = getPhone(ctx);
            if (!CommonUtils.isEmptyOrNull(phone) && phone.contains("-")) {
                countryCode = phone.split("-")[0];
            } else {
                //for numbers (normalized) international code is relative to SIM OR locale located country!
                synchronized (simCountryCodeLock) {
                    // simCountryCodeLoadedAt starts at 0, so the first call always looks the
                    // prefix up. The timestamp is set only when a prefix is found, so a failed
                    // lookup is retried on the next call and the method returns null until one
                    // succeeds.
                    if (System.currentTimeMillis() - simCountryCodeLoadedAt > 60000) {
                        String countryISO = ContactServices.getSimCountryISO();

                        String phonePrefix = null;

                        if (!CommonUtils.isEmptyOrNull(countryISO)) {
                            phonePrefix = CountryPicker.getPhonePrefixByCountryISO(ctx, countryISO);
                        }

                        if (CommonUtils.isEmptyOrNull(phonePrefix)) {
                            phonePrefix = CountryPicker.getLocalPhonePrefix(ctx);
                        }

                        if (!CommonUtils.isEmptyOrNull(phonePrefix)) {
                            simCountryCode = phonePrefix;
                            simCountryCodeLoadedAt = System.currentTimeMillis();
                        }
                    }
                }

                countryCode = simCountryCode;
            }
        } catch (Exception e) {
        }

        return countryCode;
    }

    /**
     * Tries the SIM country, then the country of the configured locale, then Locale.US's country,
     * so a device with neither still gets "US". Nothing is cached; each call queries again.
     */
    public static synchronized String getCountryIsoCode(final Context ctx) {
        TelephonyManager tm =
                (TelephonyManager) ctx
                        .getSystemService(Context.TELEPHONY_SERVICE);

        //is SIM country code
        String countryIsoCode = tm.getSimCountryIso();

        if (CommonUtils.isEmptyOrNull(countryIsoCode)) {
            countryIsoCode = ctx.getResources().getConfiguration().locale
                    .getCountry();
        }

        if (CommonUtils.isEmptyOrNull(countryIsoCode)) {
            countryIsoCode = Locale.US.getCountry();
        }

        return countryIsoCode;
    }

    /**
     * Cache for the prefix found by getPhoneInternationalCode, guarded by its own lock and
     * timestamped to expire after 60000 ms.
     */
    private static final Object simCountryCodeLock = new Object();
    private static String simCountryCode = null;
    private static long simCountryCodeLoadedAt = 0;

    /**
     * @return null or the email for the user (provided in profile)
     */
    public static String getContactEmail(final Context ctx) {
        // Priority: the profile email, then the network id of the first custom-email social entry,
        // then the profile's contact email; null when no profile is stored.
        final UpdateProfile profile = getUserProfile(ctx);

        final String email;

        if (profile == null) {
            email = null;
        } else {
            if (CommonUtils.isEmptyOrNull(profile.getEmail())) {

                for (UpdateProfile.Social social : profile.getSocials()) {
                    if (CommonUtils.isCustomEmail(social.getNetwork())) {
                        return social.getNetworkId();
                    }
                }

                email = profile.getContactEmail();
            } else {
                email = profile.getEmail();
            }
        }

        return email;
    }

    /**
     * Uses a different rule from getContactEmail: with no profile phone it returns the first
     * custom-email social id or null, and with a phone present it returns the profile email.
     */
    public static String getEmail(final Context ctx) {
        String email = null;
        final UpdateProfile profile = getUserProfile(ctx);
        if (profile != null) {
            if (CommonUtils.isEmptyOrNull(profile.getPhone())) {
                for (UpdateProfile.Social social : profile.getSocials()) {
                    if (CommonUtils.isCustomEmail(social.getNetwork())) {
                        return social.getNetworkId();
                    }
                }
            } else {
                email = profile.getEmail();
            }
        }

        return email;
    }

    /**
     * The profile phone when non-empty, else the network id of the first social entry that
     * CommonUtils.isPhone accepts, else null.
     */
    public static String getPhone(final Context ctx) {
        String phone = null;

        final UpdateProfile profile = getUserProfile(ctx);

        if (profile != null) {
            if (CommonUtils.isEmptyOrNull(profile.getPhone())) {

                for (UpdateProfile.Social social : profile.getSocials()) {
                    if (CommonUtils.isPhone(social.getNetwork())) {
                        return social.getNetworkId();
                    }
                }
            } else {
                phone = profile.getPhone();
            }
        }

        return phone;
    }

    public static String getFullName(final Context ctx) {
        UpdateProfile profile = VelleviaSharedPreferences.getUserProfile(ctx);

        return profile == null ? null : profile.getFullName();
    }

    public static void setTempPhone(final Context ctx, final String phone) {
        init(ctx);
        Editor editor = settings.edit();
        editor.putString(tempPhone, phone);

        editor.apply();
        editor.commit();
    }

    public static String getTempPhone(final Context ctx) {
        init(ctx);
        // Defaults to an empty string when never set.
        return settings.getString(tempPhone, "");
    }

    public static String getTempPrefix(final Context ctx) {
        init(ctx);
        // Defaults to "0" when never set.
        return settings.getString(tempPrefix, "0");
    }

    /**
     * Logged in means the token is non-empty and not the literal "no"; getAccessToken returns ""
     * rather than null when nothing is stored.
     */
    public static boolean isLoggedIn(final Context ctx) {
        String at = VelleviaSharedPreferences.getAccessToken(ctx);

        return at != null && (at.length() != 0 && !at.equals("no"));
    }

    public static String getAccessToken(final Context ctx) {
        init(ctx);
        return settings.getString(accessToken, "");
    }

    /**
     * Reads the stored flag before overwriting it and broadcasts a connected or disconnected
     * message only on a change; a first call with false on a fresh install sends nothing, because
     * the default is also false.
     */
    private static void setFacebookConnected(final Context ctx, final boolean connected) {
        init(ctx);

        final boolean previous = VelleviaSharedPreferences.getFacebookConnected(ctx);

        Editor editor = settings.edit();
        editor.putBoolean(facebook_connected, connected);

        editor.apply();
        editor.commit();

        if (previous != connected) {
            if (connected) {
                BroadcastMessageHelper.sendBroadcaseMessageFacebookConnected();
            } else {
                BroadcastMessageHelper.sendBroadcaseMessageFacebookDisconnected();
            }
        }

        if (Logger.LOG) {
            Logger.Log(VelleviaSharedPreferences.class, "setFacebookConnected", connected);
        }
    }

    public static boolean getFacebookConnected(final Context ctx) {
        init(ctx);
        // Defaults to false when never set.
        final boolean connected = settings.getBoolean(facebook_connected, false);

        if (Logger.LOG) {
            Logger.Log(VelleviaSharedPreferences.class, "getFacebookConnected", connected);
        }

        return connected;
    }

    /**
     * Stores the in-memory minimized state of the application.
     *
     * @param ctx unused.
     * @param set {@code true} if the application is minimized, otherwise false.
     */
    public static void setMinimized(final Context ctx, final boolean set) {
        // Only memory changes; nothing is written to preferences, so the flag starts false in each
        // process.
        if (IS_MINIMIZED.get() != set) {
            IS_MINIMIZED.set(set);
        }
    }

    public static boolean isMinimized() {
        return IS_MINIMIZED.get();
    }

    @Deprecated
    public static boolean isMinimized(final Context ctx) {
        return IS_MINIMIZED.get();
    }

    public static long lastContactListUploadAttempt(final Context ctx) {
        init(ctx);
        // Defaults to 0 when no upload attempt was recorded.
        final long lastContactListUpload = settings.getLong(contactListUploaded, 0);

        if (Logger.LOG) {
            Logger.Log(VelleviaSharedPreferences.class, "lastContactListUpload", lastContactListUpload);
        }

        return lastContactListUpload;
    }

    /**
     * The attempt time and the cleared changed flag go in one edit, so both are stored together.
     */
    public static void setLastContactListUploadAttempt(final Context ctx, final long lastContactListUpload) {
        init(ctx);

        final Editor editor = settings.edit();
        editor.putLong(contactListUploaded, lastContactListUpload);
        editor.putBoolean(contactListChanged, false);

        editor.apply();
        editor.commit();
    }

    /**
     * Sets the flag showing whether there were changes since the last contact list upload.
     * The flag is reset via setLastContactListUploadAttempt
     */
    public static void setContactListChanged(final Context ctx, boolean isChanged) {
        init(ctx);

        final Editor editor = settings.edit();
        editor.putBoolean(contactListChanged, isChanged);

        editor.apply();
        editor.commit();
    }

    /**
     * Stores a send-after time of now plus 120000 ms for a BusinessException or 60000 ms for any
     * other exception. Example: at 1,000,000 a BusinessException stores 1,120,000.
     */
    public static void delayNextContactListUploadDueToException(final Exception ex) {
        init(VelleviaApplication.get());

        final Editor editor = settings.edit();
        final int delay;

        if (ex instanceof BusinessException) {
            delay = 120000;
        } else {
            delay = 60000;
        }

        editor.putLong("contactListSendAfter", System.currentTimeMillis() + delay);

        editor.apply();
        editor.commit();
    }

    /**
     * Remaining wait is the stored send-after time minus now, clamped at 0; with nothing stored
     * the result is 0. Example: stored 1,120,000 at 1,050,000 gives 70000. Clamping happens before
     * the int cast.
     */
    public static int getAdditionalDelayBeforeSendingContactList() {
        init(VelleviaApplication.get());

        long waitAtLeast = settings.getLong("contactListSendAfter", 0);

        if (waitAtLeast > 0) {
            waitAtLeast = waitAtLeast - System.currentTimeMillis();
        }

        return (int) Math.max(waitAtLeast, 0);
    }

    /**
     * Marks the contact list as changed since the last upload.
     * The flag is reset via setLastContactListUploadAttempt
     *
     * @see #isContactListChanged(Context)
     */
    public static void setContactListChanged(final Context ctx) {
        setContactListChanged(ctx, true);
    }

    /**
     * Returns the flag for changes since setLastContactListUploadAttempt was last called.
     *
     * @see #setContactListChanged(Context, boolean)
     * @see #setLastContactListUploadAttempt(Context, long)
     */
    public static boolean isContactListChanged(final Context ctx) {
        //defaults to true when no upload has been recorded yet
        final boolean isChanged;

        init(ctx);
        isChanged = settings.getBoolean(contactListChanged, true);

        return isChanged;
    }

    /**
     * True when the profile has a non-empty phone or any social entry that CommonUtils.isPhone
     * accepts; false with no profile.
     */
    public static boolean getPhoneRegistered(final Context ctx) {
        boolean phoneRegistered = false;

        final UpdateProfile profile = getUserProfile(ctx);

        if (profile != null) {
            if (CommonUtils.isEmptyOrNull(profile.getPhone())) {
                for (UpdateProfile.Social social : profile.getSocials()) {
                    if (CommonUtils.isPhone(social.getNetwork())) {
                        return true;
                    }
                }
            } else {
                phoneRegistered = true;
            }
        }

        return phoneRegistered;
    }

    /**
     * @return null or the url for profile image.
     */
    public static String getProfileImageUrl(final Context ctx) {
        final UpdateProfile profile = getUserProfile(ctx);

        // Uses the large image URL; null when no profile is stored.
        return profile == null ? null : profile.getProfileImageUrlLarge();
    }

    public static void setRegistrationId(final Context ctx, final String registrationId) {
        init(ctx);
        Editor editor = settings.edit();
        editor.putString(VelleviaSharedPreferences.registrationId, registrationId);

        editor.apply();
        editor.commit();
    }

    public static String getRegistrationId(final Context ctx) {
        init(ctx);
        // Defaults to an empty string when never set.
        return settings.getString(registrationId, "");
    }

    public static boolean isOldFacebook(final Context ctx) {
        init(ctx);
        // Reads only the legacy key, which defaults to false.
        return settings.getBoolean(facebook_connected_old, false);
    }

    public static void resetOldFacebookFlag(final Context ctx) {
        init(ctx);

        Editor editor = settings.edit();
        editor.remove(VelleviaSharedPreferences.facebook_connected_old);
        editor.apply();
        editor.commit();
    }

    /**
     * Current recipients, deduplicated by LightContact equality and guarded by synchronizing on
     * the set itself. The limit of 10 is enforced only by addRecipient.
     */
    private static final HashSet<LightContact> _recipients = new HashSet<LightContact>();
    /**
     * Listeners added by addRecipientsListener without duplicates; reset clears the list.
     */
    private static final ArrayList<RecipientsListener> recipientsListeners = new ArrayList<RecipientsListener>();
    /**
     * Reply context captured by addRecipient on playback, card and conversation screens;
     * removeRecipient clears the recipient and transaction, and resetRecipients clears all three.
     */
    private static volatile LightContact recipientFromReply;
    private static volatile String threadIdFromReply;
    private static volatile String transactionIdFromReply;

    /**
     * Full at 10 or more entries.
     */
    public static boolean isRecipientsFull() {
        synchronized (_recipients) {
            return _recipients.size() >= 10;
        }
    }

    /**
     * Returns the live set, not a copy, so callers that iterate it should hold its monitor as this
     * class does.
     */
    public static HashSet<LightContact> getRecipients() {
        return _recipients;
    }

    /**
     * True while either the reply recipient or the reply thread id is set.
     */
    public static boolean isFromReply() {
        return (recipientFromReply != null || threadIdFromReply != null);
    }

    public static String getThreadIdFromReply() {
        return threadIdFromReply;
    }

    /**
     * @return the transaction id of the content being replied to, if any
     */
    public static String getTransactionIdFromReply() {
        return transactionIdFromReply;
    }

    /**
     * Adds contact to sharedPreference recipients list if not already there.
     *
     * @param ctx     the calling screen; reply state is captured for playback, card and conversation screens.
     * @param contact to be added if not exists.
     */
    public static synchronized void addRecipient(final Context ctx, final LightContact contact) throws LimitedNumberOfRecipientsException {
        // A null contact or one already present is ignored with no listener calls; adding an
        // eleventh distinct contact throws. Otherwise it records the reply context, fills in
        // emails and phones, picks a default channel, adds and selects the contact, then fires
        // onAddRecipient followed by onRecipientsChanged.
        if (contact != null) {
            synchronized (_recipients) {
                if (!_recipients.contains(contact)) {
                    // isRecipientsFull locks _recipients again; the monitor is reentrant, so this
                    // is allowed while already holding it.
                    if (isRecipientsFull()) {
                        throw new LimitedNumberOfRecipientsException(10);
                    } else {
                        //remember the reply context when added from a playback, card or conversation screen
                        if (Player.class.isInstance(ctx) ||
                                ActCardGeneric.class.isInstance(ctx) ||
                                SingleConversationActivityCursor.class.isInstance(ctx)) {
                            VelleviaSharedPreferences.recipientFromReply = contact;

                            // The transaction id is kept only on Player or ActCardGeneric screens
                            // with a current transaction; from a conversation screen it is
                            // cleared.
                            if ((Player.class.isInstance(ctx) || ActCardGeneric.class.isInstance(ctx)) && PlayerSession.getCurrentTransaction() != null) {
                                VelleviaSharedPreferences.transactionIdFromReply = PlayerSession.getCurrentTransaction().getTransactionId();
                            } else {
                                VelleviaSharedPreferences.transactionIdFromReply = null;
                            }

                            try {
                                // When the visible conversation is with this contact, its thread
                                // id is reused; otherwise the latest stored conversation with the
                                // contact is looked up. If the current user id is null while a
                                // thread id is set, equals throws and the catch leaves the thread
                                // id null.
                                if (getCurrentThreadId() != null && getCurrentSingleConversationUserId().equals(contact.getId())) {
                                    VelleviaSharedPreferences.threadIdFromReply = getCurrentThreadId();
                                } else {
                                    VelleviaSharedPreferences.threadIdFromReply = DatabaseHandler.findLatestConversationIdByOtherUserIfAny(ctx, contact);
                                }
                            } catch (Exception e) {
                                VelleviaSharedPreferences.threadIdFromReply = null;

                                if (Logger.LOG) {
                                    Logger.report(VelleviaSharedPreferences.class, "addRecipient", e);
                                }

                                BugHandler.sendException(e);
                            }
                        }

                        //retrieve email and/or phones for contact if he is phone / email contact ...
                        ContactServices.retrieveEmailAndPhones(contact, VelleviaSharedPreferences.getPhoneInternationalCode(VelleviaApplication.get()));

                        // For contacts that are not Vellevia users but have phones or emails,
                        // outside the conversation screen, the first channel becomes the default
                        // when none is set, and a broadcast is sent when there are several
                        // channels.
                        if (!contact.isVellevia() && (contact.hasPhones() || contact.hasEmails()) && !SingleConversationActivityCursor.class.isInstance(ctx)) {
                            if (contact.getDefaultNetowrkId() == null) {
                                contact.setDefaultNetowrkId(contact.getChannels()[0]);
                            }

                            if (contact.hasMultipleChannels()) {
                                BroadcastMessageHelper.sendBroadcastMessageRecipientsMultipleChannels(contact);
                            }
                        }

                        // Listeners below run while _recipients is locked, so a listener that adds
                        // or removes recipients re-enters the same monitor.
                        _recipients.add(contact);
                        contact.setSelected(true);

                        //so it is notified as a recipient is added
                        for (RecipientsListener listener : recipientsListeners) {
                            listener.onAddRecipient(contact);
                        }

                        //so it is notified as the recipients change
                        for (RecipientsListener listener : recipientsListeners) {
                            listener.onRecipientsChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the reply recipient and transaction when that contact is removed, leaving the thread
     * id. onRemoveRecipient fires only if an equal contact was found, but onRecipientsChanged
     * always fires, even when nothing was removed.
     */
    public static void removeRecipient(final LightContact contact) {
        synchronized (_recipients) {
            if (VelleviaSharedPreferences.recipientFromReply != null && VelleviaSharedPreferences.recipientFromReply.equals(contact)) {
                VelleviaSharedPreferences.recipientFromReply = null;
                VelleviaSharedPreferences.transactionIdFromReply = null;
            }

            for (Iterator<LightContact> iter = _recipients.iterator(); iter.hasNext(); ) {
                LightContact c = iter.next();

                if (c.equals(contact)) {
                    iter.remove();
                    contact.setSelected(false);
                    //so it is notified as a recipient is removed
                    for (RecipientsListener listener : recipientsListeners) {
                        listener.onRemoveRecipient(contact);
                    }
                    break;
                }
            }

            //so it is notified as the recipients change
            for (RecipientsListener listener : recipientsListeners) {
                listener.onRecipientsChanged();
            }
        }
    }

    /**
     * No cap is checked here, so the set can exceed 10. Every contact in the argument is selected
     * and reported through onAddRecipient, including ones already in the set.
     */
    public static void addAllRecipients(final Set<LightContact> contacts) {
        synchronized (_recipients) {
            _recipients.addAll(contacts);

            for (LightContact contact : contacts) {
                contact.setSelected(true);
            }

            for (LightContact contact : contacts) {
                for (RecipientsListener listener : recipientsListeners) {
                    listener.onAddRecipient(contact);
                }
            }

            for (RecipientsListener listener : recipientsListeners) {
                listener.onRecipientsChanged();
            }
        }
    }

    /**
     * Clears all three reply fields, deselects and removes every recipient, and fires only
     * onResetRecipients, not onRecipientsChanged.
     */
    public static void resetRecipients() {
        synchronized (_recipients) {
            recipientFromReply = null;
            transactionIdFromReply = null;
            threadIdFromReply = null;

            for (LightContact contact : _recipients) {
                contact.setSelected(false);
            }

            _recipients.clear();

            for (RecipientsListener listener : recipientsListeners) {
                listener.onResetRecipients();
            }
        }
    }

    /**
     * contains relies on hashCode and equals; the linear scan with equals alone differs only when
     * an element's hash code has changed since it was added.
     */
    public static boolean isSelected(final LightContact contact) {
        final boolean isSelected;

        synchronized (_recipients) {
            if (_recipients.contains(contact)) {
                isSelected = true;
            } else {
                boolean currentlySelected = false;

                for (LightContact c : _recipients) {
                    if (c.equals(contact)) {
                        currentlySelected = true;
                        break;
                    }
                }

                isSelected = currentlySelected;
            }
        }

        return isSelected;
    }

    /**
     * Callbacks from addRecipient, removeRecipient, addAllRecipients and resetRecipients, all made
     * while the recipient set is locked.
     */
    public interface RecipientsListener {
        public void onAddRecipient(LightContact contact);

        public void onRecipientsChanged();

        public void onRemoveRecipient(LightContact contact);

        public void onResetRecipients();
    }

    public static void removeRecipientsListener(final RecipientsListener recipientsListener) {
        synchronized (recipientsListeners) {
            recipientsListeners.remove(recipientsListener);
        }
    }

    public static void addRecipientsListener(final RecipientsListener recipientsListener) {
        synchronized (recipientsListeners) {
            if (!recipientsListeners.contains(recipientsListener)) {
                recipientsListeners.add(recipientsListener);
            }
        }
    }

    /**
     * True when there is no custom-email social entry or every such entry is verified. The profile
     * must exist, since its socials are read without a null check.
     */
    public static boolean isVerifiedEmail(final Context ctx) {
        final UpdateProfile profile = getUserProfile(ctx);

        for (UpdateProfile.Social social : profile.getSocials()) {
            if (CommonUtils.isCustomEmail(social.getNetwork())) {
                if (!social.isVerified()) return false;
            }
        }

        return true;
    }

    /**
     * True when getEmail returns a non-empty value, so it follows getEmail's phone-dependent rule.
     */
    public static boolean getCustomEmailConnected(final Context context) {
        return !CommonUtils.isEmptyOrNull(VelleviaSharedPreferences.getEmail(context));
    }

    public static boolean getEmailConnected(final Context context) {
        return getCustomEmailConnected(context);
    }

    private static final String tutorialPlaybackRequired = "tutorialPlaybackRequired";

    /**
     * Defaults to false when read back.
     */
    public static void setTutorialPlaybackRequired(final boolean required) {
        init(VelleviaApplication.get());
        final Editor editor = settings.edit();

        editor.putBoolean(tutorialPlaybackRequired, required);

        editor.commit();
    }

    public static boolean isTutorialPlaybackRequired() {
        init(VelleviaApplication.get());

        return settings.getBoolean(tutorialPlaybackRequired, false);
    }

    /**
     * Builds one key per step, so step "intro" is stored under "tutorial_step_intro"; the flag is
     * only ever set to true here.
     */
    public static void markTutorialStepShown(final String step) {
        init(VelleviaApplication.get());
        final Editor editor = settings.edit();

        editor.putBoolean(String.format("tutorial_step_%s", step), true);

        editor.commit();
    }

    public static boolean isTutorialStepShown(final String step) {
        init(VelleviaApplication.get());

        // Defaults to false for a step never marked.
        final boolean value = settings.getBoolean(String.format("tutorial_step_%s", step), false);
        return value;
    }

    public static void setLastRegistrationIdToServer(final String registrationId) {
        init(VelleviaApplication.get());

        Editor editor = settings.edit();
        editor.putString(lastRegistrationIdToServer, registrationId);
        editor.commit();
    }

    public static String getLastRegistrationIdToServer() {
        init(VelleviaApplication.get());

        // Defaults to an empty string when never set.
        return settings.getString(lastRegistrationIdToServer, "");
    }

    /**
     * InvitationListener interface to be notified as the number of outgoing invitations change.
     */
    public interface InvitationListener {
        public void onAddInvitation(LightContact contact);

        public void onRemoveInvitation(LightContact contact);

        public void onResetInvitations(int fromTranscationId);
    }

    /**
     * Plain static field with no locking or persistence; it resets when the process restarts.
     */
    private static String _visibleSignleConversationCurrentThreadId = null;

    public static void setVisibleSignleConversationCurrentThreadId(final String threadId) {
        _visibleSignleConversationCurrentThreadId = threadId;
    }

    public static String getVisibleSignleConversationCurrentThreadId() {
        return _visibleSignleConversationCurrentThreadId;
    }

    /**
     * In-memory flag raised by onStartCreateNewConversation and lowered by
     * resetCreateNewConversation.
     */
    private static final AtomicBoolean _createNewConversationMode = new AtomicBoolean(false);

    public static void onStartCreateNewConversation() {
        _createNewConversationMode.set(true);
    }

    public static void resetCreateNewConversation() {
        _createNewConversationMode.set(false);
    }

    public static boolean isFromCreateNewConversation() {
        return _createNewConversationMode.get();
    }

    /**
     * Set together by setCurrentSingleConversationUserId and read by addRecipient to reuse the
     * visible thread id.
     */
    private static String _currentSingleConversationUserId = null;
    private static String _currentThreadId = null;

    public static void setCurrentSingleConversationUserId(final String userId, final String threadId) {
        _currentSingleConversationUserId = userId;
        _currentThreadId = threadId;
    }

    public static String getCurrentSingleConversationUserId() {
        return _currentSingleConversationUserId;
    }

    public static String getCurrentThreadId() {
        return _currentThreadId;
    }

    /**
     * In-memory copy of the stored extension, filled by setPlaybackZipExtension or lazily by
     * getPlaybackZipExtension.
     */
    private static String _playbackZipExtension = null;
    private static final Object LOCK_SETTINGS = new Object();

    public static boolean isPlaybackZipExtensionSet() {
        synchronized (LOCK_SETTINGS) {
            final boolean isPlaybackZipExtensionSet;

            // True only when a value has been stored; the in-memory copy is not consulted.
            isPlaybackZipExtensionSet = settings.getString(playbackZipExtension, null) != null;
            return isPlaybackZipExtensionSet;
        }
    }

    /**
     * Null is ignored, so neither the stored value nor the cache is replaced by null.
     */
    public static void setPlaybackZipExtension(final String zipExtension) {
        if (zipExtension != null) {
            init(VelleviaApplication.get());

            final Editor editor = settings.edit();
            editor.putString(playbackZipExtension, zipExtension);
            editor.commit();

            _playbackZipExtension = zipExtension;
        }
    }

    public static String getPlaybackZipExtension() {
        synchronized (LOCK_SETTINGS) {
            // A null or blank cache is reloaded from preferences, falling back to "768x1280.zip"
            // when nothing is stored; a stored blank value is therefore reread on every call.
            if (_playbackZipExtension == null || _playbackZipExtension.trim().length() == 0) {
                init(VelleviaApplication.get());

                _playbackZipExtension = settings.getString(playbackZipExtension, "768x1280.zip");
            }

            return _playbackZipExtension;
        }
    }

    public static void setLastUserFriendsUpdate(long lastUpdate) {
        init(VelleviaApplication.get());

        final Editor editor = settings.edit();
        editor.putLong(lastFriendsUpdateTimestamp, lastUpdate);
        editor.commit();
    }

    /**
     * @return always 0; the stored value is not read.
     */
    public static long getLastUserFriendsUpdate() {
        init(VelleviaApplication.get());

        final long lastFriendsUpdate = 0;

        return lastFriendsUpdate;
    }

    public static long getAddressbookLatestUpdateTimestamp() {
        init(VelleviaApplication.get());

        // Defaults to 0 when never set.
        return settings.getLong(addressbookLatestUpdateTimestamp, 0);
    }

    public static void setAddressbookLatestUpdateTimestamp(long timestamp) {
        init(VelleviaApplication.get());

        final Editor editor = settings.edit();
        editor.putLong(addressbookLatestUpdateTimestamp, timestamp);
        editor.commit();
    }

    /**
     * Keeps a JSON object mapping each suggestion key to its consumption time. The new value is
     * put first, then every entry older than a week before now is pruned, so a suggestion value
     * already older than a week is dropped at once. Returns true once the object is committed and
     * false on any failure, with nothing written.
     */
    public static boolean addConsumedSuggestions(String key, long suggestion) {
        boolean result = false;

        try {
            init(VelleviaApplication.get());

            JSONObject consumed = getConsumedSuggestions();

            consumed.put(key, suggestion);

            // 604800000 ms is 7 days of 86,400,000 ms each.
            long LAST_WEEK = System.currentTimeMillis() - 604800000L;
            Iterator<String> iter = consumed.keys();

            while (iter.hasNext()) {
                String k = iter.next();

                //we no longer need value(s) older than one week
                long consumptionTimestamp = consumed.getLong(k);

                if (consumptionTimestamp < LAST_WEEK) {
                    iter.remove();
                }
            }

            Editor editor = settings.edit();
            editor.putString(consumedSuggestions, consumed.toString());
            editor.commit();

            result = true;
        } catch (Exception e) {
            // On failure the error is only passed to BusinessException.newUnexpected and the
            // result stays false.
            BusinessException.newUnexpected("Unepxected creation of JSONObject for addConsumedSuggestions", e);
        }

        return result;
    }

    private static JSONObject getConsumedSuggestions() throws JSONException {
        // Reads settings directly and defaults to an empty object when nothing is stored.
        return new JSONObject(settings.getString(consumedSuggestions, "{}"));
    }

    /**
     * Tests key presence regardless of age; entries older than a week remain until the next
     * addConsumedSuggestions prunes them.
     */
    public static boolean hasConsumedSuggestions(String key) {
        boolean has = false;

        try {
            JSONObject consumed = getConsumedSuggestions();

            has = consumed.has(key);
        } catch (Exception e) {
            BusinessException.newUnexpected("Unepxected creation of JSONObject for hasConsumedSuggestions", e);
        }

        return has;
    }

    /**
     * In-memory flag, raised by setFromSuggestionConsumed and lowered by
     * resetFromSuggestionConsumed.
     */
    private static final AtomicBoolean isFromSuggestionConsumed = new AtomicBoolean(false);

    public static boolean isFromSuggestionConsumed() {
        return isFromSuggestionConsumed.get();
    }

    public static void resetFromSuggestionConsumed() {
        isFromSuggestionConsumed.set(false);
    }

    public static void setFromSuggestionConsumed() {
        isFromSuggestionConsumed.set(true);
    }

    /**
     * In-memory flag, raised by setFromCreateConversationFromHome and lowered by
     * resetFromCreateConversationFromHome.
     */
    private static final AtomicBoolean isFromCreateConversationFromHome = new AtomicBoolean(false);

    public static boolean isFromCreateConversationFromHome() {
        return isFromCreateConversationFromHome.get();
    }

    public static void resetFromCreateConversationFromHome() {
        isFromCreateConversationFromHome.set(false);
    }

    public static void setFromCreateConversationFromHome() {
        isFromCreateConversationFromHome.set(true);
    }

    public static void setCardText(final Context context, final String cardText) {
        // Locks on the constant key string; string literals are interned, so any code locking the
        // same literal shares this monitor.
        synchronized (cardTextKey) {
            init(context);
            final Editor editor = settings.edit();

            editor.putString(cardTextKey, cardText);
            editor.apply();
            editor.commit();
        }
    }

    public static String getCardText(final Context context) {
        synchronized (cardTextKey) {
            init(context);

            // Defaults to an empty string when never set.
            return settings.getString(cardTextKey, "");
        }
    }

    public static void onMatInformedForVelleviaSent(final Context context) {
        // Each flag uses its own key string as monitor, so these writers and readers do not block
        // the card text methods.
        synchronized (keyForIsMatInformedForVelleviaSent) {
            init(context);
            final Editor editor = settings.edit();

            editor.putBoolean(keyForIsMatInformedForVelleviaSent, true);

            editor.apply();
            editor.commit();
        }
    }

    public static boolean isMatInformedForVelleviaSent(final Context context) {
        synchronized (keyForIsMatInformedForVelleviaSent) {
            init(context);

            // Defaults to false until onMatInformedForVelleviaSent has run.
            return settings.getBoolean(keyForIsMatInformedForVelleviaSent, false);
        }
    }

    public static void onMatInformedForInvite(final Context context) {
        synchronized (keyForIsMatInformedForInvite) {
            init(context);

            final Editor editor = settings.edit();

            editor.putBoolean(keyForIsMatInformedForInvite, true);

            editor.apply();
            editor.commit();
        }
    }

    public static boolean isMatInformedForInvite(final Context context) {
        synchronized (keyForIsMatInformedForInvite) {
            init(context);

            // Defaults to false until onMatInformedForInvite has run.
            return settings.getBoolean(keyForIsMatInformedForInvite, false);
        }
    }
}
