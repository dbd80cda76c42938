/*
 * Models one catalog entry keyed by an integer id. It is built from a JSON object, from a packed
 * streaming entry via parsePacked, through the protected or deprecated constructors, or as a mock.
 * Badge names are collapsed by getBadgesDB into a short code string in badges, which isNew,
 * isOnSales, isPremium and isFree test by substring. setCustomizeDataJSON turns the customizeData
 * JSON array into ordered row models and then appends one card row unless parsing throws first;
 * the helpers over getCustomization read that list. Thumbnail and content URLs are built from the
 * platform base URL, and a bundled asset copy is preferred when one exists.
 */
package com.vellevia.models;

import android.util.JsonReader;
import android.util.JsonToken;

import com.vellevia.android.R;
import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.base.localstorage.FileStorageManager;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowAbstractModel;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowAudio;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowCard;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowList;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowNumber;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowPhoto;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowText;
import com.vellevia.android.tutorial.TutorialDirector;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class LightVellevia implements Serializable {
    @Override
    public String toString() {
        return "LightVellevia: #" + id;
    }

    /**
     * These values are compared with each item's "type" in setCustomizeDataJSON; any other type
     * yields no row.
     */
    public static final String VELLEVIA_CUSTOMIZATION_TYPE_PHOTO = "photo";
    public static final String VELLEVIA_CUSTOMIZATION_TYPE_TEXT = "text";
    public static final String VELLEVIA_CUSTOMIZATION_TYPE_AUDIO = "audio";
    public static final String VELLEVIA_CUSTOMIZATION_TYPE_NUMBER = "number";
    public static final String VELLEVIA_CUSTOMIZATION_TYPE_LIST = "list";

    public String getTitleFromJson() {
        return title;
    }

    public String getDescription() {
        return description;
    }


    public boolean isMock() {
        return isMock;
    }

    /**
     * Both mock overloads use the same primary category id 9001 and set isMock. They set no badges
     * or rows, so badges stays null, isNew, isOnSales and isPremium return false, and isFree
     * returns true.
     */
    public static LightVellevia mockVellevia(final int id, final boolean portrait) {
        final LightVellevia toReturn = new LightVellevia(id, 9001, portrait);
        toReturn.isMock = true;

        return toReturn;
    }

    public static LightVellevia mockVellevia(final int id) {
        final LightVellevia toReturn = new LightVellevia(id, 9001);
        toReturn.isMock = true;

        return toReturn;
    }

    /**
     * Reads only "id" and "badges" from a packed entry and skips every other key. Returns null
     * when no usable id is found. Otherwise returns a mock built by mockVellevia(id), with no
     * customization rows and not portrait.
     */
    public static LightVellevia parsePacked(JsonReader reader) throws IOException {
        // The value -1 marks that no id was seen. It stays -1 if the key is missing, holds another
        // token type or fails to parse, and the method then returns null; an entry whose id really
        // is -1 is treated the same way.
        int id = -1;
        boolean isNew = false;
        boolean isPremium = false;
        boolean isOnSales = false;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // The id is accepted as a JSON number or as a numeric string such as "42"; any other
            // token under "id" falls through to the skip branch below.
            if (name.equals("id") && (reader.peek() == JsonToken.NUMBER || reader.peek() == JsonToken.STRING)) {
                if (reader.peek() == JsonToken.STRING) {
                    final String _id = reader.nextString();
                    try {
                        id = Integer.parseInt(_id);
                    } catch (NumberFormatException e) {
                        id = -1;
                        if (Logger.LOG) { Logger.report(LightVellevia.class, "parsePacked", e, "UNEXPECTED FORMAT:", _id); }
                    }
                } else {
                    id = reader.nextInt();
                }
            } else if (name.equals("badges") && reader.peek() == JsonToken.BEGIN_ARRAY) {
                reader.beginArray();
                while (reader.hasNext()) {
                    if (reader.peek() == JsonToken.STRING) {
                        final String badgeName = reader.nextString();
                        if (badgeName.equals(BADGE_TYPE_PREMIUM)) {
                            isPremium = true;
                        } else if (badgeName.equals(BADGE_TYPE_ONSALES)) {
                            isOnSales = true;
                        } else if (badgeName.equals(BADGE_TYPE_NEW)) {
                            isNew = true;
                        }
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endArray();
            } else {
                if (Logger.LOG) { Logger.Log(LightVellevia.class, "parsePacked", "UNHANDLED KEY:", name); }
                reader.skipValue();//No need to read other params
            }
        }
        reader.endObject();

        LightVellevia toReturn = null;
        if (id != -1) {
            toReturn = LightVellevia.mockVellevia(id);
            // Badges are stored in the same compact form the JSON constructor uses, so the badge
            // checks behave alike for packed and full entries.
            toReturn.badges = getBadgesDB(isOnSales, isNew, isPremium);
        }

        return toReturn;
    }

    private String category;
    private GetCategoriesResponse.Category primaryCategory;
    /**
     * Compact badge code from getBadgesDB, tested by substring. It is null for mocks, and also
     * when the protected or deprecated constructors are given null.
     */
    protected String badges;

    /**
     * On-sale and premium never appear together in the stored code; "N" is appended for new, so a
     * stored code is at most two characters.
     */
    private static final String BADGES_DB_NOTHING = "";
    private static final String BADGES_DB_ONSALES = "O";
    private static final String BADGES_DB_ONSALES_NEW = BADGES_DB_ONSALES + "N";
    private static final String BADGES_DB_PREMIUM = "P";
    private static final String BADGES_DB_PREMIUM_NEW = BADGES_DB_PREMIUM + "N";
    private static final String BADGES_DB_NEW = "N";

    private final int id;
    private final int primaryCategoryId;
    /**
     * The constructors taking primaryCategoryId put that id in first. The JSON constructor fills
     * it with every id of the "category" array, and the deprecated constructor leaves it empty.
     */
    private final List<Integer> categoryIds = new ArrayList<>();
    private static final long serialVersionUID = -2536994123072918977L;
    /**
     * skipNew() sets this so that isNew() reports false whatever the badges say; no shown code
     * resets it.
     */
    private boolean skipNew = false;
    @Deprecated
    private final ArrayList<CustomizeDataItem> customizeDataItems = new ArrayList<>();
    private final ArrayList<VelleviaOverviewCustomizationRowAbstractModel> customization = new ArrayList<>();
    private static final String LOCAL_URL_STRUCTURE = "file:///android_asset/bundled/%d/%s.jpg";
    private boolean isMock = false;

    public LightVellevia(final int id, final int primaryCategoryId, final boolean portrait) {
        this.id = id;
        this.primaryCategoryId = primaryCategoryId;
        categoryIds.add(this.primaryCategoryId);
        this.portrait = portrait;
    }

    public LightVellevia(final int id, final int primaryCategoryId) {
        this(id, primaryCategoryId, false);
    }

    public List<Integer> getCategoryIds() {
        return categoryIds;
    }

    public String getCategory() {
        return category;
    }

    public boolean isNew() {
        // Example: the code "ON" contains "N", so this returns true unless skipNew() was called.
        return !skipNew && (badges != null && badges.contains(BADGES_DB_NEW));
    }

    public boolean isOnSales() {
        return badges != null && badges.contains(BADGES_DB_ONSALES);
    }

    public boolean isFree() {
        // True when the code has neither "P" nor "O", so an entry with only "N", an empty code or
        // a null code counts as free.
        return !isPremium() && !isOnSales();
    }

    protected LightVellevia(final int id, final String category, final GetCategoriesResponse.Category primaryCategory, final int primaryCategoryId, final String badges) {
        super();
        this.id = id;
        this.category = category;
        this.primaryCategory = primaryCategory;
        this.primaryCategoryId = primaryCategoryId;
        categoryIds.add(primaryCategoryId);
        this.badges = badges;
        this.portrait = false;
    }

    public GetCategoriesResponse.Category getPrimaryCategory() {
        return primaryCategory;
    }

    public int getId() {
        return id;
    }

    public int getPrimaryCategoryId() {
        return primaryCategoryId;
    }

    public boolean isPremium() {
        // getBadgesDB ranks on-sale above premium, so an entry tagged both premium and onSale gets
        // "O" or "ON", and this returns false.
        return badges != null && badges.contains(BADGES_DB_PREMIUM);
    }

    public String getTitle() {
        // Returns an empty string when no category object was set. That holds for mocks and for
        // the JSON and deprecated constructors until setPrimaryCategory is called.
        return getPrimaryCategory() != null ? getPrimaryCategory().getTitle() : "";
    }

    public void setPrimaryCategory(GetCategoriesResponse.Category primaryCategory) {
        this.primaryCategory = primaryCategory;
    }

    private String customizeDataAsString;

    public static final String BADGE_TYPE_FREE = "free";
    public static final String BADGE_TYPE_PREMIUM = "premium";
    public static final String BADGE_TYPE_ONSALES = "onSale";
    public static final String BADGE_TYPE_NEW = "new";

    private static final String RESOLUTION_SMALL = "316x190";

    public static final String RESOLUTION_LARGE = "640x237";
    private static final String RESOLUTION_FULL = "640x960";
    private static final String URL_STRUCTURE = "%s%d/thumbnails/%s.jpg";

    /**
     * Returns the bundled asset URL when that file exists in the bundle, and otherwise the remote
     * URL built from the current base URL. For id 42 and "640x237" the remote form is the base
     * followed by 42/thumbnails/640x237.jpg.
     */
    public static String getThumbnailUrl(final int velleviaId, final String resolution) {
        String localUrl = getBundledUrl(velleviaId, resolution);
        if (!FileStorageManager.existsInBundle(localUrl)) {
            localUrl = String.format(URL_STRUCTURE, StaticTools.getPlatformInformationBaseUrlContent().get(), velleviaId, resolution);
        }
        return localUrl;
    }

    public static String getBundledUrl(final int velleviaId, final String resolution) {
        return String.format(LOCAL_URL_STRUCTURE, velleviaId, resolution);
    }

    /**
     * Does the reverse of getThumbnailUrl: it splits a remote thumbnail URL into id and resolution
     * and swaps in the bundled URL if that asset exists. A null input, a URL that does not match,
     * or an id that Integer.parseInt rejects all return the input unchanged, the last one through
     * the catch.
     */
    public static String getBundledUrlIfPossible(String remoteUrl) {
        try {
            if (remoteUrl != null) {
                final String[] params = getThumbnailUrlParams(remoteUrl);
                if (params != null && params.length == 2) {
                    final int velleviaId = Integer.parseInt(params[0]);
                    final String resolution = params[1];

                    final String localUrl = getBundledUrl(velleviaId, resolution);
                    if (FileStorageManager.existsInBundle(localUrl)) {
                        remoteUrl = localUrl;
                    }
                }
            }
        } catch (Exception e) {
            if (Logger.LOG) { Logger.report(LightVellevia.class, "getBundledUrlIfPossible", e, "remoteUrl was remoteUrl"); }
        }
        return remoteUrl;
    }


    private static final String URL_STRUCTURE_PATTERN = "%s(\\d+)/thumbnails/(.*)\\.jpg";
    /**
     * Static cache of the compiled pattern and the base URL it was built from. All callers share
     * it, and the synchronized getThumbnailUrlParams is the only method that reads or writes it.
     */
    private static java.util.regex.Pattern latestPlatformInformationBaseUrlContentPattern;
    private static String latestPlatformInformationBaseUrlContent = null;

    public static synchronized String[] getThumbnailUrlParams(final String url) {
        String[] params;

        final String currentPlatformInformationBaseUrlContent = StaticTools.getPlatformInformationBaseUrlContent().get();
        // A null URL or a URL outside the current base yields an empty array, never null.
        if (url == null || !(url.startsWith(currentPlatformInformationBaseUrlContent))) {
            params = new String[0];
        } else {
            // The pattern is recompiled only when the base URL differs from the last one used, so
            // calls with an unchanged base reuse it.
            if ((latestPlatformInformationBaseUrlContent == null || !latestPlatformInformationBaseUrlContent.equals(currentPlatformInformationBaseUrlContent))) {
                latestPlatformInformationBaseUrlContent = currentPlatformInformationBaseUrlContent;
                final String structure = String.format(URL_STRUCTURE_PATTERN, currentPlatformInformationBaseUrlContent);
                latestPlatformInformationBaseUrlContentPattern = java.util.regex.Pattern.compile(structure);
            }
            final Matcher matcher = latestPlatformInformationBaseUrlContentPattern.matcher(url);
            // matches() requires the whole URL to fit. For the base followed by
            // 42/thumbnails/316x190.jpg, group 1 is "42" and group 2 is "316x190".
            if (matcher.matches()) {
                final String velleviaId = matcher.group(1);
                final String resolution = matcher.group(2);
                params = new String[]{velleviaId, resolution};
            } else {
                params = new String[0];
            }
        }
        return params;
    }

    public static String getThumbLarge(final int velleviaId) {
        return getThumbnailUrl(velleviaId, RESOLUTION_LARGE);
    }

    public static String getThumbSmall(final int velleviaId) {
        return getThumbnailUrl(velleviaId, RESOLUTION_SMALL);
    }

    public static String getThumbnailFull(final int velleviaId) {
        return getThumbnailUrl(velleviaId, RESOLUTION_FULL);
    }

    public String getThumbLandscape() {
        // Landscape thumbnails use the small resolution.
        return getThumbnailSmall();
    }

    public String getThumbnailFull() {
        return getThumbnailUrl(getId(), RESOLUTION_FULL);
    }

    public String getThumbnailSmall() {
        return getThumbnailUrl(getId(), RESOLUTION_SMALL);
    }

    public String getThumbnailLarge() {
        return getThumbnailUrl(getId(), RESOLUTION_LARGE);
    }

    public String getCustomizeDataAsString() {
        return customizeDataAsString;
    }

    /**
     * Keeps the raw string, then appends one row per usable item, in array order, to
     * customization. Existing rows are not cleared, so each call adds more.
     */
    protected void setCustomizeDataJSON(final String customizeDataString) throws JSONException {
        this.customizeDataAsString = customizeDataString;
        if (!CommonUtils.isEmptyOrNull(customizeDataString) && customizeDataString.length() != 0) {
            // The text is wrapped as the value of a "data" key so that a top-level array can be
            // read through JSONObject. A value that is not an array makes optJSONArray return null
            // and adds no item rows. Text the parser rejects throws here, before the card row is
            // added.
            final String s = String.format("{\"data\":%s}", customizeDataString);
            final JSONObject tmpCustomData = new JSONObject(s);
            final JSONArray customizeDataJSON = tmpCustomData.optJSONArray("data");
            if (customizeDataJSON != null) {
                JSONObject currentCustomizationItemJSON;
                VelleviaOverviewCustomizationRowAbstractModel currentCustomizationItem;
                // position is the item's index in the JSON array, so a skipped item leaves a gap
                // in the positions of later rows.
                for (int position = 0; position < customizeDataJSON.length(); position++) {
                    // A JSONException for one item, such as a missing label, type or var, is
                    // logged and skips only that item; the loop goes on with the next position.
                    try {
                        currentCustomizationItemJSON = customizeDataJSON.getJSONObject(position);
                        final CustomizeDataItem temp = new CustomizeDataItem(getId());
                        temp.setLabel(currentCustomizationItemJSON.getString("label"));
                        temp.setType(currentCustomizationItemJSON.getString("type"));
                        temp.setVar(currentCustomizationItemJSON.getString("var"));
                        temp.setDefault(currentCustomizationItemJSON.optString("default", ""));
                        temp.setMaxLength(currentCustomizationItemJSON.optString("maxLength"));
                        temp.setScaleFactor(currentCustomizationItemJSON.optDouble("scaleFactor", 1));
                        customizeDataItems.add(temp);
                        // Every item row is built as required, unlike the card row added below.
                        final boolean isRequired = true;
                        final String type = currentCustomizationItemJSON.getString("type");
                        final String label = currentCustomizationItemJSON.getString("label");
                        final String var = currentCustomizationItemJSON.getString("var");
                        final String defaultValue = currentCustomizationItemJSON.optString("default", "");
                        if (VELLEVIA_CUSTOMIZATION_TYPE_TEXT.equals(type)) {
                            String userDefinedValue = null;
                            int maxLength = 0;
                            // A missing or non-numeric maxLength leaves 0. optString returns an
                            // empty string for a missing key, and parseInt rejects it.
                            try {
                                maxLength = Integer.parseInt(currentCustomizationItemJSON.optString("maxLength"));
                            } catch (Exception e) {}
                            currentCustomizationItem = new VelleviaOverviewCustomizationRowText.Model(id, position, label, var, defaultValue, isRequired, maxLength, userDefinedValue);
                        } else if (VELLEVIA_CUSTOMIZATION_TYPE_AUDIO.equals(type)) {
                            // For audio, a missing or unparsable maxLength stays null rather than
                            // 0.
                            Long maxLength = null;
                            try {
                                maxLength = Long.parseLong(currentCustomizationItemJSON.optString("maxLength"));
                            } catch (Exception e) {}
                            currentCustomizationItem = new VelleviaOverviewCustomizationRowAudio.Model(id, position, label, var, defaultValue, isRequired, maxLength);
                        } else if (VELLEVIA_CUSTOMIZATION_TYPE_PHOTO.equals(type)) {
                            double scaleFactor = 1;
                            try {
                                scaleFactor = currentCustomizationItemJSON.optDouble("scaleFactor", 1);
                            } catch (Exception e) {}
                            currentCustomizationItem = new VelleviaOverviewCustomizationRowPhoto.Model(id, position, label, var, defaultValue, isRequired, scaleFactor);
                        } else if (VELLEVIA_CUSTOMIZATION_TYPE_LIST.equals(type)) {
                            String userDefinedValue = null;
                            currentCustomizationItem = new VelleviaOverviewCustomizationRowList.Model(id, position, label, var, defaultValue, isRequired, userDefinedValue);
                        } else if (VELLEVIA_CUSTOMIZATION_TYPE_NUMBER.equals(type)) {
                            String userDefinedValue = null;
                            int maxLength = 0;
                            try {
                                maxLength = Integer.parseInt(currentCustomizationItemJSON.optString("maxLength"));
                            } catch (Exception e) {}
                            currentCustomizationItem = new VelleviaOverviewCustomizationRowNumber.Model(id, position, label, var, defaultValue, isRequired, maxLength, userDefinedValue);
                        } else {
                            currentCustomizationItem = null;
                            // An unknown type gets no row, but its deprecated CustomizeDataItem
                            // has already been added above.
                            DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected type:" + type);
                        }
                        if (currentCustomizationItem != null) {
                            customization.add(currentCustomizationItem);
                        }
                    } catch (JSONException e) {
                        if (Logger.LOG) {
                            Logger.report(Gipht.class, "constructor", e);
                        }
                    }
                }
            }
        }

        // card
        final boolean isRequired = false;
        // The card row always goes after the item rows, at a position equal to the number of rows
        // so far. It is not required and starts from the card text saved in shared preferences. It
        // is added even when customizeDataString is empty or null.
        final int position = customization.size();
        final String label = VelleviaApplication.get().getString(R.string.v2_send_pinnattas_include_message);
        final String defaultValue = "";
        String userDefinedValue = VelleviaSharedPreferences.getCardText(VelleviaApplication.get());
        final VelleviaOverviewCustomizationRowAbstractModel currentCustomizationItem = new VelleviaOverviewCustomizationRowCard.Model(id, position, label, defaultValue, isRequired, userDefinedValue);
        customization.add(currentCustomizationItem);

    }

    /**
     * True when any row is an audio model; isPhoto does the same for photo models. Rows exist only
     * after setCustomizeDataJSON has run, so mocks and the protected constructor report false.
     */
    public final boolean isAudio() {
        boolean isAudio = false;
        for (final VelleviaOverviewCustomizationRowAbstractModel item : getCustomization()) {
            if (item instanceof VelleviaOverviewCustomizationRowAudio.Model) {
                isAudio = true;
                break;
            }
        }
        return isAudio;
    }

    public final boolean isPhoto() {
        boolean isPhoto= false;
        for (final VelleviaOverviewCustomizationRowAbstractModel item : getCustomization()) {
            if (item instanceof VelleviaOverviewCustomizationRowPhoto.Model) {
                isPhoto = true;
                break;
            }
        }
        return isPhoto;
    }

    public ArrayList<VelleviaOverviewCustomizationRowAbstractModel> getCustomization() {
        return customization;
    }

    @Deprecated
    public final ArrayList<CustomizeDataItem> getCustomizeDataItems() {
        return customizeDataItems;
    }

    public void skipNew() {
        this.skipNew = true;
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares only id: entries with the same id hash alike whatever
        // their other fields.
        return id + 31;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // An exact class match, so a subclass instance never equals a LightVellevia with the same
        // id.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final LightVellevia other = (LightVellevia) obj;
        return id == other.id;
    }

    @Deprecated
    public LightVellevia(final int id, final boolean portrait, final String customizeDataStr, final int primaryCategoryId, final String badges) {
        this.id = id;
        this.portrait = portrait;
        try {
            setCustomizeDataJSON(customizeDataStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.primaryCategoryId = primaryCategoryId;
        this.badges = badges;
    }

    public LightVellevia(final JSONObject json) throws JSONException {
        // id is required: getInt throws JSONException when it is missing or not numeric. title and
        // description default to empty strings.
        id = json.getInt("id");

        title = json.optString("title");
        description = json.optString("description");

        // titleCategory is used when present; otherwise the string form of the "category" value is
        // used.
        category = json.has("titleCategory") ? json.getString("titleCategory") : json.optString("category");

        JSONArray jsonCategories = json.optJSONArray("category");
        // The first id in the "category" array becomes the primary id, and all ids, including that
        // first one, go into categoryIds. With no array or an empty one, the primary id is
        // Integer.MIN_VALUE and categoryIds stays empty.
        if (jsonCategories != null && jsonCategories.length() > 0) {
            this.primaryCategoryId = json.getJSONArray("category").getInt(0);

            for (int i = 0; i < jsonCategories.length(); i++) {
                categoryIds.add(jsonCategories.getInt(i));
            }
        } else {
            this.primaryCategoryId = Integer.MIN_VALUE;
        }

        final JSONArray jsonBadges = json.optJSONArray("badges");
        boolean isNew = false;
        boolean isPremium = false;
        boolean isOnSales = false;
        if (jsonBadges != null) {
            for (int i = 0; i < jsonBadges.length(); i++) {
                // Each badge may be an object whose "type" names it or a plain string; an object
                // without "type" gives an empty string and matches nothing.
                final String badgeName = jsonBadges.opt(i) instanceof JSONObject ? ((JSONObject) jsonBadges.opt(i)).optString("type", "") : ((String) jsonBadges.opt(i));
                if (badgeName.equals(BADGE_TYPE_PREMIUM)) {
                    isPremium = true;
                } else if (badgeName.equals(BADGE_TYPE_ONSALES)) {
                    isOnSales = true;
                } else if (badgeName.equals(BADGE_TYPE_NEW)) {
                    isNew = true;
                }
            }
        }
        // Example: the badges ["new", "premium"] set isNew and isPremium, which gives "PN".
        badges = getBadgesDB(isOnSales, isNew, isPremium);

        // A missing orientation counts as portrait; any value other than "portrait" makes the
        // entry landscape.
        portrait = json.optString("orientation", "portrait").equals("portrait");
        final String customizeDataString = json.optString("customizeData");
        // A missing customizeData yields an empty string, so only the card row is added.
        setCustomizeDataJSON(customizeDataString);
    }

    /**
     * Picks one base code, with on-sale ranked above premium, then appends "N" when new. Example:
     * onSale, new and premium all true give "ON", so isPremium later reads false.
     */
    private static String getBadgesDB(final boolean isOnSales, final boolean isNew, final boolean isPremium) {
        String badges_raw;

        if (isOnSales) {
            badges_raw = BADGES_DB_ONSALES;
            if (isNew) {
                badges_raw = BADGES_DB_ONSALES_NEW;
            }
        } else if (isPremium) {
            badges_raw = BADGES_DB_PREMIUM;
            if (isNew) {
                badges_raw = BADGES_DB_PREMIUM_NEW;
            }
        } else {
            badges_raw = BADGES_DB_NOTHING;
            if (isNew) {
                badges_raw = BADGES_DB_NEW;
            }
        }

        return badges_raw;
    }


    /**
     * Builds the archive file name from the id and the extension read from shared preferences,
     * e.g. 42 followed by a dot and that extension. It matches the last segment of the remote path
     * from getContentPath.
     */
    public String getNameZip() {
        final String designZipExtension = VelleviaSharedPreferences.getPlaybackZipExtension();
        return String.format("%d.%s", getId(), designZipExtension);
    }

    private String title;
    private String description;

    public String getBadges() {
        return badges;
    }

    public final boolean isBundled() {
        // True for ids that TutorialDirector reports as mocks, because getContentPath puts their
        // content under the bundled asset folder.
        return getContentPath().startsWith("file:///android_asset/bundled/");
    }

    private final boolean portrait;

    public final boolean isPortrait() {
        return portrait;
    }

    public final String getContentPath() {
        String path;
        if (TutorialDirector.contaisMockVellevia(getId())) {
            path = String.format("%s%s%s", "file:///android_asset/bundled/", getId(), "/vellevia.zip");
        } else {
            final String baseContentUrl = StaticTools.getPlatformInformationBaseUrlContent().get();
            final String designZipExtension = VelleviaSharedPreferences.getPlaybackZipExtension();
            path = String.format("%s%d/%d.%s", baseContentUrl, getId(), getId(), designZipExtension);
        }
        return path;
    }

    /**
     * Maps each row's var to its default value; when two rows share a var, the later row wins, as
     * HashMap.put replaces the value.
     */
    public HashMap<String, String> getDefaultCustomData() {
        final HashMap<String, String> toReturn = new HashMap<String, String>();
        for (final VelleviaOverviewCustomizationRowAbstractModel item : getCustomization()) {
            toReturn.put(item.getVar(), item.getDefaultValue());
        }
        return toReturn;
    }

    /**
     * Returns the first required row, in list order, that has no user value set, or null when
     * there is none; the card row is built with isRequired false.
     */
    public VelleviaOverviewCustomizationRowAbstractModel getMissingRequiredCustomization() {
        for (final VelleviaOverviewCustomizationRowAbstractModel item : getCustomization()) {
            if (item.isRequired() && !item.isUserDefinedValueSet()) {
                return item;
            }
        }
        return null;
    }
}
