/*
 * Process-wide static state and helpers. The API base URL, storage root folder and cleanup flags
 * are resolved once from the package name. Platform information is cached in memory and in the
 * PLATFORM_INFORMATION preferences. Session data is held as well: categories, suggestions,
 * emoticons, the tapped suggestion and home-incoming notifications, with onLogin and logout
 * clearing parts of it. Lazy environment getters and emoticon access lock on the class, while
 * platform information locks its own map. The class also unzips archives, broadcasts conversation
 * and home-notification changes through BroadcastMessageHelper, and reads the owner's profile from
 * the contacts provider.
 */
package com.vellevia.android.base.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.LruCache;

import com.vellevia.android.BroadcastMessageHelper;
import com.vellevia.android.R;
import com.vellevia.android.base.C2DMMessageReceiver;
import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.base.localstorage.FileStorageManager;
import com.vellevia.android.base.scheduling.Scheduler;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.home.UserHomeIncoming;
import com.vellevia.android.home.rows.HomeTemplateModel;
import com.vellevia.android.sqlite.DatabaseHandler;
import com.vellevia.android.tasks.SendContactListTask;
import com.vellevia.models.GetCategoriesResponse;
import com.vellevia.models.GetEmoticonsResponse;
import com.vellevia.models.Gipht;
import com.vellevia.models.UserSuggestionsResponseV3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static repository and tools
 */
public class StaticTools {
    public static final int MAX_TTL_STORE = 1000;

    public static final String PRODUCTION_BASEURL = "https://api.appservice.example";
    public static final String PM_POOL_BASEURL = "https://pmpool.appservice.example";
    public static final String TEST_BASEURL = "https://apitest.appservice.example";

    public static final String PRODUCTION_ROOT_FOLDER = "vellevia";
    public static final String TEST_ROOT_FOLDER = "vellevia-apitest";

    /**
     * Null means not yet resolved. Once set, these values are not recomputed, so changing DEBUG
     * afterwards has no effect on them.
     */
    private static String BASEURL = null;
    private static String ROOTFOLDER = null;
    private static final String versionName = "4.7.0.41";

    public static final String getVersionName() {
        return versionName;
    }

    private static String USER_AGENT = null;

    public static final String getUserAgent() {
        synchronized (StaticTools.class) {
            if (USER_AGENT == null) {
                USER_AGENT = String.format("ANDROID;%s;%s - %s", versionName, android.os.Build.DEVICE, android.os.Build.MODEL);
            }
        }

        return USER_AGENT;
    }

    public static void onTrimMemory() {
    }

    /**
     * Stores the item in the 20-entry LRU cache under its id. An item with the same id replaces
     * the older entry.
     */
    public static void onVelleviaLoaded(Gipht vellevia) {
        velleviaById.put(vellevia.getId(), vellevia);
    }

    /**
     * Returns null when the id was never cached or has since been evicted.
     */
    public static Gipht getVelleviaById(int velleviaId) {
        return velleviaById.get(velleviaId);
    }

    /**
     * The lazy environment getters read this only on their first call, so it must be set before
     * any of them runs.
     */
    public static boolean DEBUG = false;

    /**
     * Null until shouldDeleteZips resolves it. The field is public, so assigning it directly
     * overrides the package-based result.
     */
    public static Boolean SHOULD_DELETE_ZIPS = null;
    /**
     * Resolved once from the package name. The name must be "com.vellevia.android" or start with
     * "com.vellevia.android.", and the rest is the stage. Debug builds and stage "pmpool" (any
     * case), e.g. "com.vellevia.android.pmpool", give true. Production, "apitest" and any other
     * stage give false.
     */
    public static boolean shouldDeleteZips() {
        synchronized (StaticTools.class) {
            if (SHOULD_DELETE_ZIPS == null) {
                if (StaticTools.DEBUG) {
                    SHOULD_DELETE_ZIPS = true;
                } else if (VelleviaApplication.get().getPackageName().equals("com.vellevia.android")) {
                    SHOULD_DELETE_ZIPS = false;
                } else {
                    String stage = VelleviaApplication.get().getPackageName().substring("com.vellevia.android.".length());

                    if (stage.equalsIgnoreCase("apitest")) {
                        SHOULD_DELETE_ZIPS = false;
                    } else if (stage.equalsIgnoreCase("pmpool")) {
                        SHOULD_DELETE_ZIPS = true;
                    } else {
                        SHOULD_DELETE_ZIPS = false;
                    }
                }
            }
        }

        return SHOULD_DELETE_ZIPS;
    }

    public static Boolean SHOULD_DELETE_VELLEVIA_FOLDERS = null;
    /**
     * Resolves the same way as shouldDeleteZips but is cached separately: true for debug builds
     * and stage pmpool in any case, false for production and every other stage.
     */
    public static boolean shouldDeleteVelleviaFolders() {
        synchronized (StaticTools.class) {
            if (SHOULD_DELETE_VELLEVIA_FOLDERS == null) {
                if (StaticTools.DEBUG) {
                    SHOULD_DELETE_VELLEVIA_FOLDERS = true;
                } else if (VelleviaApplication.get().getPackageName().equals("com.vellevia.android")) {
                    SHOULD_DELETE_VELLEVIA_FOLDERS = false;
                } else {
                    String stage = VelleviaApplication.get().getPackageName().substring("com.vellevia.android.".length());

                    if (stage.equalsIgnoreCase("apitest")) {
                        SHOULD_DELETE_VELLEVIA_FOLDERS = false;
                    } else if (stage.equalsIgnoreCase("pmpool")) {
                        SHOULD_DELETE_VELLEVIA_FOLDERS = true;
                    } else {
                        SHOULD_DELETE_VELLEVIA_FOLDERS = false;
                    }
                }
            }
        }

        return SHOULD_DELETE_VELLEVIA_FOLDERS;
    }

    /**
     * Production gives "vellevia". A stage is appended, so "com.vellevia.android.apitest" gives
     * "vellevia-apitest", the same folder debug builds use.
     */
    public static final String ROOT_FOLDER() {
        synchronized (StaticTools.class) {
            if (ROOTFOLDER == null) {
                if (StaticTools.DEBUG) {
                    ROOTFOLDER = TEST_ROOT_FOLDER;
                } else if (VelleviaApplication.get().getPackageName().equals("com.vellevia.android")) {
                    ROOTFOLDER = PRODUCTION_ROOT_FOLDER;
                } else {
                    String stage = VelleviaApplication.get().getPackageName().substring("com.vellevia.android.".length());
                    ROOTFOLDER = String.format("%s-%s", PRODUCTION_ROOT_FOLDER, stage);
                }
            }
        }
        return ROOTFOLDER;
    }

    /**
     * Debug builds use the test host and production uses the main host. Any other stage becomes
     * its own host: "com.vellevia.android.pmpool" gives the same URL as PM_POOL_BASEURL, and
     * "apitest" gives TEST_BASEURL.
     */
    public static final String BASEURL() {
        synchronized (StaticTools.class) {
            if (BASEURL == null) {
                if (StaticTools.DEBUG) {
                    BASEURL = TEST_BASEURL;
                } else if (VelleviaApplication.get().getPackageName().equals("com.vellevia.android")) {
                    BASEURL = PRODUCTION_BASEURL;
                } else {
                    String stage = VelleviaApplication.get().getPackageName().substring("com.vellevia.android.".length());
                    BASEURL = "https://" + stage + ".appservice.example";
                }
            }
        }

        return BASEURL;
    }

    /**
     * Holds the time of the last setPlatformInformation. At 0, isPlatformInformationFresh stays
     * false until a load happens.
     */
    private static volatile long platformInformationLoadedAt = 0;
    /**
     * Values sit in ObjectHolder so the lazy getters can fill a holder in place.
     * setPlatformInformation clears the map, so holders handed out before that call are no longer
     * the ones stored in it.
     */
    private final static HashMap<String, ObjectHolder<String>> platformInformation = new HashMap<String, ObjectHolder<String>>();

    /**
     * Persists one key so the value survives a restart. getPlatformInformation(key) reads it back,
     * with "" as the default for a missing key.
     */
    private static synchronized void setPatformInformation(String key, String url) {
        final SharedPreferences prefs = VelleviaApplication.get().getSharedPreferences("PLATFORM_INFORMATION", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, url);
        edit.apply();
        edit.commit();
    }
    private static synchronized String getPlatformInformation(String key) {
        final SharedPreferences prefs = VelleviaApplication.get().getSharedPreferences("PLATFORM_INFORMATION", Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    /**
     * On the first call, creates the baseProfileUrl holder with the default URL. A holder whose
     * value is null, for example after setPlatformInformation stored null, is refilled from
     * preferences, falling back to the default when the stored string is empty or null.
     */
    public static ObjectHolder<String> getPlatformInformationBaseUrlProfileImages() {
        synchronized (platformInformation) {
            if (!platformInformation.containsKey("baseProfileUrl")) {
                platformInformation.put("baseProfileUrl", new ObjectHolder<>(VelleviaConstants.DEFAULT_BASE_URL_PROFILE_IMAGES()));
            }

            ObjectHolder<String> toReturn = platformInformation.get("baseProfileUrl");
            if (toReturn.get() == null) {
                String profileUrl = getPlatformInformation("baseProfileUrl");
                if (CommonUtils.isEmptyOrNull(profileUrl)) {
                    profileUrl = VelleviaConstants.DEFAULT_BASE_URL_PROFILE_IMAGES();
                }

                toReturn.set(profileUrl);
            }

            return toReturn;
        }
    }
    /**
     * Follows the same steps as the profile-URL getter, with the hard-coded content URL as the
     * default.
     */
    public static ObjectHolder<String> getPlatformInformationBaseUrlContent() {
        synchronized (platformInformation) {
            if (!platformInformation.containsKey("baseContentUrl")) {
                platformInformation.put("baseContentUrl", new ObjectHolder<>("https://s3.amazonaws.com/app-content/"));
            }

            ObjectHolder<String> toReturn = platformInformation.get("baseContentUrl");
            if (toReturn.get() == null) {
                String contentURL = getPlatformInformation("baseContentUrl");
                if (CommonUtils.isEmptyOrNull(contentURL)) {
                    contentURL = "https://s3.amazonaws.com/app-content/";
                }

                toReturn.set(contentURL);
            }

            return toReturn;
        }
    }

    /**
     * Returns the live map, not a copy. The getters and setPlatformInformation lock on this map
     * while using it.
     */
    public static HashMap<String, ObjectHolder<String>> getPlatformInformation() {
        return platformInformation;
    }

    /**
     * Fresh means loaded less than 3,600,000 ms ago (60 × 60 × 1000, one hour).
     */
    public static boolean isPlatformInformationFresh() {
        return (System.currentTimeMillis() - platformInformationLoadedAt) < 3600000;
    }

    /**
     * Replaces every in-memory entry with the given map, persists each key and then stamps the
     * load time. Keys missing from the new map are dropped from memory, so the two base-URL
     * getters recreate them with their defaults.
     */
    public static void setPlatformInformation(HashMap<String, String> platformInformation) {
        synchronized (StaticTools.platformInformation) {
            StaticTools.platformInformation.clear();
            for (Map.Entry<String, String> info : platformInformation.entrySet()) {
                ObjectHolder<String> toAdd;
                if ((toAdd = StaticTools.platformInformation.get(info.getKey())) == null) {
                    toAdd = new ObjectHolder<>(info.getValue());
                } else {
                    if (info.getValue() != null) {
                        toAdd.set(info.getValue());
                    }
                }
                StaticTools.platformInformation.put(info.getKey(), toAdd);
                setPatformInformation(info.getKey(), info.getValue());
            }

            // The stamp is written only after all entries are stored, so a load still in progress
            // does not count as fresh.
            synchronized (StaticTools.class) {
                platformInformationLoadedAt = System.currentTimeMillis();
            }
        }
    }

    private static volatile long suggestionsV3LoadedAt = 0;
    private static volatile GetCategoriesResponse categories = null;
    private static volatile long categoriesLoadedAt = 0;

    private static volatile UserSuggestionsResponseV3 suggestionsV3 = null;
    private static volatile HomeTemplateModel latestSuggestionTapped;
    private static volatile UserHomeIncoming userHomeIncoming;
    /**
     * The TreeSet keeps result ids sorted and unique. setLatestSuggestionTapped clears it.
     */
    private static final Set<Integer> latestSuggestionTappedResultIds = new TreeSet<>();

    // Cached Pinnattas by id
    private static final LruCache<Integer, Gipht> velleviaById = new LruCache<>(20);

    private static GetEmoticonsResponse allEmoticons = null;
    private static GetEmoticonsResponse cardEmoticons = null;
    private static long allEmoticonsLastUpdate = 0;

    /**
     * Drops the databases and cached categories and suggestions for the new account. Unlike
     * logout, it keeps the vellevia cache, the scheduler and the home-incoming state.
     */
    public static void onLogin(Context ctx) {
        DatabaseHandler.deleteDatabases();
        categories = null;
        categoriesLoadedAt = 0;
        suggestionsV3 = null;
        suggestionsV3LoadedAt = 0;

        // File storage, contact-list sending and routing are reset through their logout hooks on
        // login as well.
        FileStorageManager.onLogout();
        SendContactListTask.onLogout();
        ActivitiesRouter.onLogout();
    }

    /**
     * Besides what onLogin drops, this evicts the item cache, shuts the scheduler down and resets
     * home-incoming, which also sends a reset broadcast. BugHandler and the application are told
     * first.
     */
    public static void logout(Context ctx) {
        BugHandler.onLogout();

        // Only an application of the VelleviaApplication type receives the logout call.
        if (ctx.getApplicationContext() instanceof VelleviaApplication) {
            ((VelleviaApplication)ctx.getApplicationContext()).onLogout();
        }

        DatabaseHandler.deleteDatabases();
        velleviaById.evictAll();
        categories = null;
        categoriesLoadedAt = 0;
        suggestionsV3 = null;
        suggestionsV3LoadedAt = 0;

        Scheduler.shutdown();
        FileStorageManager.onLogout();
        SendContactListTask.onLogout();
        ActivitiesRouter.onLogout();

        resetUserHomeIncoming();
    }

    /**
     * Deletes children first, because File.delete fails on a non-empty directory. If listFiles
     * returns null, the loop throws, the catch logs it and that directory itself is not deleted.
     * Failed deletes are otherwise ignored.
     */
    static void DeleteRecursive(File fileOrDirectory) {
        try {
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles()) {
                    DeleteRecursive(child);
                }
            }

            fileOrDirectory.delete();
        } catch (Exception e) {
            if (Logger.LOG) {
                Logger.report(StaticTools.class, "DeleteRecursive", e);
            }
        }
    }

    /**
     * Extracts entries of the archive at zipFile under location, skipping any entry that resolves
     * outside it. Paths are joined by plain concatenation, so location must end with a separator:
     * "/data/x/" plus "a/b.txt" gives "/data/x/a/b.txt", whereas "/data/x" gives "/data/xa/b.txt",
     * which is rejected. A file's parent folder must exist or appear earlier as a directory entry,
     * or FileOutputStream throws.
     */
    public static void unzipFile(String zipFile, String location) throws Exception {
        System.gc();

        // Creates the target folder itself, since dir "" makes the path equal to location.
        zipDirChecker(location, "");

        FileInputStream fin = new FileInputStream(zipFile);
        ZipInputStream zin = new ZipInputStream(fin);
        ZipEntry ze = null;

        if (Logger.LOG) {
            Logger.Log(StaticTools.class, "unzipFile", "starts");
        }

        while ((ze = zin.getNextEntry()) != null) {
            if (Logger.LOG) {
                Logger.Log(StaticTools.class, "unzipFile", "File: " + ze.getName());
            }

            if (!isInsideLocation(location, ze.getName())) {
                continue;
            }

            if (ze.isDirectory()) {
                zipDirChecker(location, ze.getName());
            } else {
                // The entry is copied in 1 KB chunks. read stops at the end of the current entry,
                // not at the end of the archive.
                byte[] buffer = new byte[1024];
                FileOutputStream fout = new FileOutputStream(location + ze.getName());

                int length;
                while ((length = zin.read(buffer)) > 0) {
                    fout.write(buffer, 0, length);
                }
                zin.closeEntry();
                fout.close();
            }
        }
        zin.close();
    }

    // Skips archive entries that would be written outside the target folder
    private static boolean isInsideLocation(String location, String entryName) throws IOException {
        String base = new File(location).getCanonicalPath();
        String target = new File(location + entryName).getCanonicalPath();
        // The separator check keeps a sibling such as "/data/xyz" from matching base "/data/x".
        // Equality covers an entry that names the folder itself.
        return target.equals(base) || target.startsWith(base + File.separator);
    }

    /**
     * Creates the folder with any missing parents. A failed mkdirs is not reported here.
     */
    private static void zipDirChecker(String location, String dir) {
        File f = new File(location + dir);

        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    /**
     * For a thread id, flags items for update, refreshes the shown conversation and broadcasts a
     * forced update for that thread. A null id is handed to
     * DebugUtils.throwIllegalStateInCaseOfDebug instead.
     */
    public static void onThreadConversationChange(String threadId) {
        if (threadId != null) {
            VelleviaSharedPreferences.setShouldUpdatePinnattas();
            C2DMMessageReceiver.onShowSingleConversation(threadId);
            BroadcastMessageHelper.sendBroadcastMessageSingleConversationShouldEnforceUpdate(threadId);

            VelleviaSharedPreferences.setShouldUpdatePinnattas();
        } else {
            DebugUtils.throwIllegalStateInCaseOfDebug("threadId is required");
        }
    }

    public static UserHomeIncoming getUserHomeIncoming() {
        return userHomeIncoming;
    }

    /**
     * Null makes shouldReloadUserHomeIncoming return true. The reset broadcast is sent even when
     * the value was already null.
     */
    public static void resetUserHomeIncoming() {
        userHomeIncoming = null;

        BroadcastMessageHelper.sendBroadcaseMessageHomeNotificationsReset();
    }

    /**
     * isEquals treats null and empty as one state: null with null, null with empty in either
     * order, and empty with empty all skip the broadcast. A non-empty value on either side sends
     * an update, because contents are not compared.
     */
    public static void setUserHomeIncoming(UserHomeIncoming _userHomeIncoming) {
        boolean isEquals = ((_userHomeIncoming == null && userHomeIncoming == null) || (_userHomeIncoming == null
                && userHomeIncoming != null && userHomeIncoming.isEmpty()))
                || ((userHomeIncoming == null && _userHomeIncoming != null && _userHomeIncoming.isEmpty()))
                || ((_userHomeIncoming != null && _userHomeIncoming.isEmpty() && userHomeIncoming != null && userHomeIncoming.isEmpty()));

        userHomeIncoming = _userHomeIncoming;

        if (!isEquals) {
            BroadcastMessageHelper.sendBroadcaseMessageHomeNotificationsUpdated();
        }
    }

    public static boolean shouldReloadUserHomeIncoming() {
        return userHomeIncoming == null;
    }

    public static GetCategoriesResponse getCategories() {
        return categories;
    }

    /**
     * Valid only within 1000 ms of setCategories. Setting null stores time 0, so the cache is then
     * invalid.
     */
    public static boolean isCategoriesValid() {
        return (System.currentTimeMillis() - getCategoriesLoadedAt()) < 1000;
    }

    public static long getCategoriesLoadedAt() {
        return categoriesLoadedAt;
    }

    public static void setCategories(GetCategoriesResponse categories) {
        if (Logger.LOG) {
            Logger.Log(StaticTools.class, "setCategories");
        }

        StaticTools.categories = categories;

        if (categories == null) {
            categoriesLoadedAt = 0;
        } else {
            categoriesLoadedAt = System.currentTimeMillis();
        }
    }

    /**
     * Uses the same 1000 ms window as categories, measured from the last setSuggestionsV3 or
     * reset.
     */
    public static boolean isSuggestionsV3Valid() {
        return (System.currentTimeMillis() - getSuggestionsV3LoadedAt()) < 1000;
    }

    public static UserSuggestionsResponseV3 getSuggestionsV3() {
        return suggestionsV3;
    }

    public static long getSuggestionsV3LoadedAt() {
        return suggestionsV3LoadedAt;
    }

    /**
     * When a response is cached, the new one is merged into it, and a null argument is also passed
     * on to merge. With nothing cached, the new response is adopted, and a null leaves the cache
     * empty with time 0.
     */
    public static void setSuggestionsV3(UserSuggestionsResponseV3 newSuggestionsV3) {
        if (Logger.LOG) {
            Logger.Log(StaticTools.class, "setSuggestionsV3");
        }

        if (suggestionsV3 != null) {
            suggestionsV3.merge(newSuggestionsV3);
        } else {
            suggestionsV3 = newSuggestionsV3;
        }

        if (suggestionsV3 == null) {
            suggestionsV3LoadedAt = 0;
        } else {
            suggestionsV3LoadedAt = System.currentTimeMillis();
        }
    }

    /**
     * Clears the cache and the time, then broadcasts so listeners reload.
     */
    public static void resetSuggestionsV3() {
        suggestionsV3 = null;
        suggestionsV3LoadedAt = 0;

        BroadcastMessageHelper.sendBroadcaseMessageSuggestionsUpdated();
    }

    /**
     * Records the update time with the value. getAllEmoticons calls this while already holding the
     * class lock, which Java allows because the lock is reentrant.
     */
    public static void setAllEmoticons(GetEmoticonsResponse allEmoticons) {
        synchronized (StaticTools.class) {
            StaticTools.allEmoticons = allEmoticons;
            allEmoticonsLastUpdate = System.currentTimeMillis();
        }
    }

    /**
     * On first use, parses the bundled raw JSON resource. A parse error leaves the value null, so
     * later calls retry and may still return null.
     */
    public static GetEmoticonsResponse getAllEmoticons() {
        synchronized (StaticTools.class) {
            if (StaticTools.allEmoticons == null) {
                // read json from resources

                String emoticonsJSON = readJsonFromResources(R.raw.emoticos);
                try {
                    setAllEmoticons(new GetEmoticonsResponse(new JSONObject(emoticonsJSON)));
                } catch (JSONException e) {
                    DebugUtils.throwIllegalStateInCaseOfDebug(e);
                }
            }

            return StaticTools.allEmoticons;
        }
    }

    private static String readJsonFromResources(int resId) {
        InputStream is = VelleviaApplication.get().getResources().openRawResource(resId);
        return CommonUtils.toString("readJsonFromResources", is);
    }

    public static HomeTemplateModel getLatestSuggestionTapped() {
        return latestSuggestionTapped;
    }

    /**
     * Clears the ids collected for the previous suggestion before switching to the new one.
     */
    public static void setLatestSuggestionTapped(HomeTemplateModel latestSuggestionTapped) {
        latestSuggestionTappedResultIds.clear();
        StaticTools.latestSuggestionTapped = latestSuggestionTapped;
    }

    /**
     * Ids are added only when the keyword equals the tapped suggestion's related keyword; results
     * for any other keyword are dropped. Ids accumulate across calls until the next
     * setLatestSuggestionTapped.
     */
    public static void setLatestSuggestionTappedResultIds(String keyword, Set<Integer> _latestSuggestionTappedResultIds) {
        if (keyword != null && latestSuggestionTapped != null && latestSuggestionTapped.getRelatedKeyword() != null
                && latestSuggestionTapped.getRelatedKeyword().equals(keyword)) {
            latestSuggestionTappedResultIds.addAll(_latestSuggestionTappedResultIds);
        }
    }

    /**
     * Returns the live set, not a copy.
     */
    public static Set<Integer> getLatestSuggestionTappedResultIds() {
        return latestSuggestionTappedResultIds;
    }

    /**
     * Reads the first profile row from the contacts provider. Returns "" when the cursor is null
     * or empty. The photo columns are only logged, and only when Logger.LOG is set.
     */
    public static String getUserNameFromContactList() {
        String name;

        Cursor c = VelleviaApplication.get().getContentResolver()
                .query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
        try {
            if (c != null && c.moveToFirst()) {
                if (Logger.LOG) {
                    Logger.Log(StaticTools.class, "getUserNameFromContactList", c.getString(c.getColumnIndex(ContactsContract.Profile.PHOTO_THUMBNAIL_URI)));
                    Logger.Log(StaticTools.class, "getUserNameFromContactList", c.getString(c.getColumnIndex(ContactsContract.Profile.PHOTO_URI)));
                    Logger.Log(StaticTools.class, "getUserNameFromContactList", c.getString(c.getColumnIndex(ContactsContract.Profile.PHOTO_FILE_ID)));
                    Logger.Log(StaticTools.class, "getUserNameFromContactList", c.getString(c.getColumnIndex(ContactsContract.Profile.PHOTO_ID)));
                }

                name = c.getString(c.getColumnIndex(ContactsContract.Profile.DISPLAY_NAME));
            } else {
                name = "";
            }
        } finally {
            // The cursor is closed in finally, so it is also closed when reading a column throws.
            if (c != null) {
                c.close();
            }
        }

        return name;
    }

    /**
     * Runs the same query as the name lookup and returns the profile photo URI string, or "" when
     * there is no profile row. The column value itself may be null.
     */
    public static String getUserImageFromContactList() {
        String picture;

        Cursor c = VelleviaApplication.get().getContentResolver()
                .query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
        try {
            if (c != null && c.moveToFirst()) {
                picture = c.getString(c.getColumnIndex(ContactsContract.Profile.PHOTO_URI));
            } else {
                picture = "";
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return picture;
    }
}
