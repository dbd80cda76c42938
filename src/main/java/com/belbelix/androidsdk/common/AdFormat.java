/*
 * Validates one ad's JSON in the constructor and starts an ImageLoadTask on the thread pool for
 * each of its icon and image; each download's outcome comes back through imageHasLoaded. For
 * impressions, registerTrackingImpression counts a request as in flight, and ImpressionLoadTask
 * hands its outcome to impressionResult, which confirms the URL. registerTimeOutImpression gives
 * up on URLs that are still pending. The first time neither path leaves a pending URL, the parent
 * gets onAdImpression, and it never gets it again.
 */
package com.belbelix.androidsdk.common;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

import com.belbelix.androidsdk.BelbelixBase;
import com.belbelix.androidsdk.debug.AvocarotLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One ad parsed from a response slot: its texts, its icon and image (downloaded as soon as the ad
 * is built), the view it is shown in and the state of its impression URLs.
 * <p>
 * Each impression URL is 0 while pending, 1 once the server confirmed it and -1 once tracking gave
 * up on it. The ImpressionManager works on its own thread and the results arrive on the UI thread,
 * so the impression state is synchronized.
 */
public abstract class AdFormat implements ImageLoadListener, ImpressionLoadListener {

    /**
     * These keys also tag each ImageLoadTask, so imageHasLoaded can tell which download finished.
     */
    private static final String ICON = "icon";
    private static final String IMAGE = "image";

    private final AdTypes mType;
    private final BelbelixBase mParent;
    private final String mRequestID;

    private final String mHeadline;
    private final String mSubHeadline;
    private final String mCTAText;
    private final String mDestinationUrl;

    /**
     * Taken from the JSON; 0 when the image or icon object, or its width or height, is missing.
     */
    private final int mImageWidth;
    private final int mImageHeight;
    private final int mIconWidth;
    private final int mIconHeight;
    private Bitmap mImage = null;
    private Bitmap mIcon = null;
    /**
     * LOADING until the matching download reports; FAILED from the start when the ad has no URL
     * for it.
     */
    private ImageStatus mImageStatus;
    private ImageStatus mIconStatus;

    private View mView = null;
    /**
     * Set only by registerAppearance and never reset in this class.
     */
    private boolean mViewWasShown = false;

    /**
     * The LinkedHashMap keeps the JSON order, and duplicate URLs collapse into one entry:
     * ["a","a","b"] gives {a:0, b:0}.
     */
    private final Map<String, Integer> mImpressionUrls = new LinkedHashMap<String, Integer>();
    /**
     * Requests in flight per URL. A result may arrive before its request is registered, so this
     * counts up and down rather than being a flag.
     */
    private final Map<String, Integer> mImpressionsInFlight = new HashMap<String, Integer>();
    /**
     * Makes sure onAdImpression is sent at most once, whichever path completes tracking.
     */
    private boolean mImpressionReported = false;

    /**
     * Parses the ad and starts downloading its icon and image.
     *
     * @throws IllegalArgumentException when the ad has no headline, or neither an icon nor an image
     */
    protected AdFormat(JSONObject ad, AdTypes type, BelbelixBase parent, String requestID) throws IllegalArgumentException, Exception {
        // The checks run in order (null ad, headline, then icon or image). All of them come before
        // any download, so a rejected ad starts no task.
        if (ad == null) {
            throw new IllegalArgumentException("Ad has no content");
        }
        mType = type;
        mParent = parent;
        mRequestID = requestID;

        mHeadline = optString(ad, "headline");
        if (mHeadline == null) {
            throw new IllegalArgumentException("Ad has no headline");
        }
        mSubHeadline = optString(ad, "subHeadline");
        mCTAText = optString(ad, "ctaText");
        mDestinationUrl = optString(ad, "destinationUrl");

        JSONObject image = ad.optJSONObject(IMAGE);
        JSONObject icon = ad.optJSONObject(ICON);
        // An object without a url counts as absent. For example, {"image":{"width":300}} with no
        // icon throws.
        String imageUrl = image == null ? null : optString(image, "url");
        String iconUrl = icon == null ? null : optString(icon, "url");
        if (imageUrl == null && iconUrl == null) {
            throw new IllegalArgumentException("Ad has neither an icon nor an image");
        }
        mImageWidth = image == null ? 0 : image.optInt("width", 0);
        mImageHeight = image == null ? 0 : image.optInt("height", 0);
        mIconWidth = icon == null ? 0 : icon.optInt("width", 0);
        mIconHeight = icon == null ? 0 : icon.optInt("height", 0);

        JSONArray impressions = ad.optJSONArray("impressionUrls");
        if (impressions != null) {
            for (int i = 0; i < impressions.length(); i++) {
                // Null and empty entries are skipped, so they never block impressionsTracked.
                String url = impressions.optString(i, null);
                if (url != null && url.length() > 0) {
                    mImpressionUrls.put(url, 0);
                }
            }
        }

        // Both statuses are set before either download starts, so a result never meets an unset one.
        mIconStatus = iconUrl == null ? ImageStatus.FAILED : ImageStatus.LOADING;
        mImageStatus = imageUrl == null ? ImageStatus.FAILED : ImageStatus.LOADING;
        if (iconUrl != null) {
            // THREAD_POOL_EXECUTOR lets the two downloads run in parallel, rather than queuing
            // them on AsyncTask's serial default executor.
            new ImageLoadTask(this, ICON).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, iconUrl);
        }
        if (imageUrl != null) {
            new ImageLoadTask(this, IMAGE).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);
        }
    }

    /**
     * The string at key, or null when it is missing, null or empty.
     */
    private static String optString(JSONObject json, String key) {
        // isNull is checked first because org.json's optString turns a JSON null into the text
        // "null".
        if (json.isNull(key)) {
            return null;
        }
        String value = json.optString(key, null);
        return value == null || value.length() == 0 ? null : value;
    }

    /*
     * Content
     */

    public String getHeadline() {
        return mHeadline;
    }

    public String getSubHeadline() {
        return mSubHeadline;
    }

    public String getCTAText() {
        return mCTAText;
    }

    public String getDestinationUrl() {
        return mDestinationUrl;
    }

    public String getRequestID() {
        return mRequestID;
    }

    public AdTypes getType() {
        return mType;
    }

    /**
     * An ad needs a headline to be shown.
     */
    public boolean isValid() {
        // The constructor already rejects a missing headline, so every ad that gets built returns
        // true.
        return mHeadline != null;
    }

    /*
     * Images
     */

    public Bitmap getImage() {
        return mImage;
    }

    public Bitmap getIcon() {
        return mIcon;
    }

    public int getImageWidth() {
        return mImageWidth;
    }

    public int getImageHeight() {
        return mImageHeight;
    }

    public int getIconWidth() {
        return mIconWidth;
    }

    public int getIconHeight() {
        return mIconHeight;
    }

    public ImageLoadListener getImageListener() {
        return this;
    }

    /**
     * Stores a downloaded image. A null bitmap marks it failed.
     */
    @Override
    public void imageHasLoaded(Bitmap bmp, String type) {
        // A null bitmap means FAILED. An unknown type is only logged, and both statuses stay as
        // they were, for example LOADING.
        ImageStatus status = bmp != null ? ImageStatus.FETCHED : ImageStatus.FAILED;
        if (ICON.equals(type)) {
            mIcon = bmp;
            mIconStatus = status;
        } else if (IMAGE.equals(type)) {
            mImage = bmp;
            mImageStatus = status;
        } else {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, mRequestID, "Unknown image type for Native Ad: " + type, null);
        }
    }

    /**
     * While a download is LOADING, both isIconReady and isIconFailed return false.
     */
    public boolean isIconReady() {
        return mIconStatus == ImageStatus.FETCHED;
    }

    public boolean isImageReady() {
        return mImageStatus == ImageStatus.FETCHED;
    }

    public boolean isIconFailed() {
        return mIconStatus == ImageStatus.FAILED;
    }

    public boolean isImageFailed() {
        return mImageStatus == ImageStatus.FAILED;
    }

    /*
     * View
     */

    public synchronized void registerView(View view) {
        mView = view;
    }

    public synchronized View getView() {
        return mView;
    }

    public synchronized boolean viewWasShown() {
        return mViewWasShown;
    }

    /**
     * Marks the ad as queued for impression tracking.
     */
    public synchronized void registerAppearance() {
        mViewWasShown = true;
    }

    /*
     * Impressions
     */

    /**
     * A copy of the URL states, safe to iterate while results arrive.
     */
    public synchronized Map<String, Integer> getImpressionUrls() {
        // A copy is returned so a caller can iterate it while impressionResult changes the
        // original under the lock.
        return new LinkedHashMap<String, Integer>(mImpressionUrls);
    }

    public synchronized void registerTrackingImpression(String url) {
        // The count can go negative first: a result that arrives before its registration gives -1,
        // and the registration then brings it back to 0.
        Integer inFlight = mImpressionsInFlight.get(url);
        mImpressionsInFlight.put(url, (inFlight == null ? 0 : inFlight) + 1);
    }

    /**
     * Gives up on a URL that is still pending. Confirmed URLs keep their state.
     */
    public void registerTimeOutImpression(String url) {
        boolean report = false;
        synchronized (this) {
            Integer state = mImpressionUrls.get(url);
            // Only a pending URL (0) becomes -1; a confirmed one (1) or one already given up (-1)
            // is left alone.
            if (state != null && state == 0) {
                mImpressionUrls.put(url, -1);
                AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, mRequestID, "Gave up tracking impression", url);
                // A report also needs at least one confirmed URL, so an ad whose URLs all time out
                // never reports. Example: {a:1, b:0}, and b times out, giving {a:1, b:-1}, so the
                // ad reports.
                if (!mImpressionReported && mImpressionUrls.containsValue(1) && impressionsTracked()) {
                    mImpressionReported = true;
                    report = true;
                }
            }
        }
        // The listener is called outside the lock, so the app callback never runs while holding
        // this ad's monitor.
        if (report && mParent != null) {
            mParent.sendToAdListener(AdListenerEvents.onAdImpression, "Registered Ad impression", null, null);
        }
    }

    /**
     * A confirmed URL counts; a failed one stays pending for the next try. Once no URL is pending
     * the parent is told of the impression, once per ad.
     */
    @Override
    public void impressionResult(Boolean impressionLoaded, String url) {
        boolean report = false;
        synchronized (this) {
            // The count is decremented for every result, including failures and URLs this ad does
            // not list.
            Integer inFlight = mImpressionsInFlight.get(url);
            mImpressionsInFlight.put(url, (inFlight == null ? 0 : inFlight) - 1);
            // A failure leaves the URL at 0, so it stays pending. Example: {a:0, b:0}; a succeeds,
            // giving {a:1, b:0}, which is not yet tracked; b then succeeds and the ad reports.
            if (impressionLoaded != null && impressionLoaded && mImpressionUrls.containsKey(url)) {
                mImpressionUrls.put(url, 1);
                // No check for a confirmed URL is needed here, since this URL was just set to 1.
                if (!mImpressionReported && impressionsTracked()) {
                    mImpressionReported = true;
                    report = true;
                }
            }
        }
        if (report && mParent != null) {
            mParent.sendToAdListener(AdListenerEvents.onAdImpression, "Registered Ad impression", null, null);
        }
    }

    /**
     * True while an impression request is in flight.
     */
    public synchronized boolean trackingImpressions() {
        // Zero and negative counts (results that came before their registration) do not count as
        // in flight.
        for (Integer inFlight : mImpressionsInFlight.values()) {
            if (inFlight > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when no impression URL is pending any more (each is confirmed or given up).
     */
    public synchronized boolean impressionsTracked() {
        // With no impression URLs this is true from construction, yet nothing reports until a
        // result or a timeout arrives.
        return !mImpressionUrls.containsValue(0);
    }
}
