/*
 * Decides where native ads sit among the rows of a developer's adapter and maps list positions
 * back to that adapter's rows. Loaded ads wait in a queue until getView reaches an ad slot, where
 * isValidAdSlot moves one into a position-keyed map. The row count, position normalization and
 * last-row test all derive from that map, so an ad adds a row only once it has been placed.
 * Loading runs in an AdLoadTask whose response reaches adHasLoaded, which fills the queue, marks
 * the controller READY and notifies the wrapping adapter.
 */
package com.belbelix.androidsdk.instream;

import android.os.AsyncTask;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belbelix.androidsdk.BelbelixBase;
import com.belbelix.androidsdk.BelbelixInstreamListener;
import com.belbelix.androidsdk.common.AdListenerEvents;
import com.belbelix.androidsdk.common.AdLoadListener;
import com.belbelix.androidsdk.common.AdLoadTask;
import com.belbelix.androidsdk.common.AdResponse;
import com.belbelix.androidsdk.common.ControllerStatus;
import com.belbelix.androidsdk.common.ImpressionManager;
import com.belbelix.androidsdk.custom.CustomAdItem;
import com.belbelix.androidsdk.debug.AvocarotLogger;

import org.json.JSONObject;

import java.util.LinkedList;
import java.util.Queue;

public class InstreamController
        extends BelbelixBase
        implements AdLoadListener {

    // Event Listener
    private BelbelixInstreamListener mEventListener;

    /**
     * Position of the first ad slot; it stays 1 unless setFrequency stores another non-negative
     * value.
     */
    private int NATIVE_AD_START = 1;
    /**
     * Distance between ad slots in list positions, which is one more than the number of content
     * rows between two ads.
     */
    private int NATIVE_AD_REPEAT = 10;
    private final int NATIVE_AD_COUNT = 5;

    // Managed Ad Objects
    private ControllerStatus status = ControllerStatus.LOADING;
    /**
     * Ads already placed, keyed by list position; a placed ad stays at its position until
     * fetchAdsFromServer clears the map.
     */
    private SparseArray<InstreamAdFormat> nativeAdMap = new SparseArray<InstreamAdFormat>();
    /**
     * Loaded ads not yet placed, taken in arrival order by isValidAdSlot.
     */
    private Queue<InstreamAdFormat> nativeAdPool = new LinkedList<InstreamAdFormat>();

    // Helping Objects (display and data)
    private BaseAdapter mDevAdapter;
    private BelbelixInstream mParent;
    private InstreamViewLinker mViewLinker;

    /**
     * Constructor
     */
    public InstreamController(BaseAdapter dev, BelbelixInstream parent, InstreamViewLinker viewLinker) {

        super();

        // A null argument leaves all three references null, so later calls through them throw;
        // BelbelixInstream catches such failures and falls back to the dev adapter.
        if (dev == null) {
            AvocarotLogger.BelbelixLog(
                    AvocarotLogger.Levels.ERROR, null, "Could not assign BaseAdapter to Belbelix In-Stream Adapter", null);
        } else if (parent == null) {
            AvocarotLogger.BelbelixLog(
                    AvocarotLogger.Levels.ERROR, null, "Belbelix In-Stream Adapter could not be created", null);
        } else if (viewLinker == null) {
            AvocarotLogger.BelbelixLog(
                    AvocarotLogger.Levels.ERROR, null, "Belbelix In-Stream View Linker could not be created", null);
        } else {
            mDevAdapter = dev;
            mParent = parent;
            mViewLinker = viewLinker;
        }
    }

    public void setAdListener(BelbelixInstreamListener eventListener) {
        mEventListener = eventListener;
    }

    /* Sends events to the event listener */
    public void sendToAdListener(AdListenerEvents adEventType, String message, Exception e, CustomAdItem item) {
        super.sendToAdListener(adEventType, message, e, item);

        if (mEventListener == null) {
            AvocarotLogger.BelbelixLog(
                    AvocarotLogger.Levels.INFO, null, "Please set an Belbelix Listener to receive event details.", null);
        } else {
            // Only four events reach the listener; adDidNotLoad needs a message and
            // adDidFailToLoad needs an exception, otherwise they are dropped. An exception from
            // the listener is logged rather than passed to the caller.
            try {
                switch (adEventType) {
                    case userWillLeaveApp:
                        mEventListener.userWillLeaveApp();
                        break;
                    case adDidLoad:
                        mEventListener.adDidLoad();
                        break;
                    case adDidNotLoad:
                        if (message != null) mEventListener.adDidNotLoad(message);
                        break;
                    case adDidFailToLoad:
                        if (e != null) mEventListener.adDidFailToLoad(e);
                        break;
                    default:
                        break;

                }
            } catch (Exception exc) {
                AvocarotLogger.BelbelixLog(
                        AvocarotLogger.Levels.WARN, null, "Could not send event to Belbelix Listener: " + exc.toString(), null);
            }
        }
    }

    /**
     * Clears the current ads and starts an {@link AdLoadTask} for the placement;
     * the result is delivered to {@link #adHasLoaded(AdResponse)}.
     *
     * @param placement Belbelix's placement key as {@link String}
     */
    public void fetchAdsFromServer(String placement) {

		/* Drop previously mapped and pooled ads */
        nativeAdMap.clear();
        // Emptying both collections keeps ads from an earlier request from being shown or placed;
        // awake then redraws the list, which falls back to the dev adapter's rows because no ad is
        // mapped.
        nativeAdPool.clear();
        awake();

        try {
            AdLoadTask currentLoadTask = new AdLoadTask(true, NATIVE_AD_COUNT, this);

            // executeOnExecutor exists only from HONEYCOMB on, where plain execute runs tasks one
            // at a time on a shared serial executor; the thread pool lets this load run beside
            // other AsyncTasks.
            if (Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.HONEYCOMB) {
                // on HONEYCOMB+
                currentLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, placement);
            } else {
                // on versions lower than HONEYCOMB
                currentLoadTask.execute(placement);
            }

        } catch (Exception e) {
            AvocarotLogger.BelbelixLog(
                    AvocarotLogger.Levels.ERROR, null, "Could not start AdLoadTask for placement " + placement + ": " + e.toString(), null);
        }
    }

    /* Notifies parent adapter for changes in the Ads Adapter's data */
    public void awake() {
        try {
            mParent.notifyDataSetChanged();
        } catch (Exception e) {
            AvocarotLogger.BelbelixLog(
                    AvocarotLogger.Levels.ERROR, null, "Failed to notifyDataSetChanged for Belbelix In-Stream Adapter: " + e.toString(), null);
        }
    }

    /**
     * Sets the frequency of Ad insertion
     */
    public void setFrequency(int adStartPos, int adRepeatFrequency) {
        // Zero is rejected as a frequency along with negatives, and a negative start is rejected;
        // either rejection keeps the previous values.
        if (adStartPos < 0) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.ERROR, null, "Failed to set starting position: starting position is negative", null);
        } else if (adRepeatFrequency < 1) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.ERROR, null, "Failed to set frequency: frequency is negative", null);
        } else {
            NATIVE_AD_START = adStartPos;
            // Adding one turns content rows between ads into slot distance: setFrequency(2, 4)
            // puts ads at positions 2, 7, 12, with four content rows between each pair.
            NATIVE_AD_REPEAT = adRepeatFrequency + 1;
        }
    }

    /**
     * Normalizes the passed position and returns the item of the
     * dev adapter in the resulting position.
     *
     * @param position the position of the requested item
     * @return the requested item of the dev adapter
     */
    public Object getNormalizedItem(int position) {
        return mDevAdapter.getItem(normalizePos(position));
    }

    /**
     * Counts placed ads at positions below position, skipping one that sits on the last row. The
     * loop is linear in position and runs from getCount and, once READY, from every normalizePos
     * call.
     */
    private int numberOfAdsShown(int position) {
        int countads = 0;
        for (int i = 0; i < position; i++) {
            if (nativeAdMap.get(i) != null && !isLastItem(i)) {
                countads++;
            }
        }
        return countads;
    }

    /**
     * Before READY, positions map one to one. After that, placed ads before the position are
     * subtracted: with ads at 1 and 11, position 5 becomes row 4 and position 12 becomes row 10. A
     * result equal to the dev count is moved back by one so that it names the last row.
     */
    public int normalizePos(int position) {
        if (status == status.READY) {
            int pos = position;
            int countads = numberOfAdsShown(position);
            pos -= countads;
            if (pos < 0 || pos >= mDevAdapter.getCount()) {
                pos--;
            }
            position = pos;
        }
        return position;
    }

    /**
     * The count grows with placed ads, not loaded ones: 20 dev rows with ads at 1 and 11 give 22.
     * Before any ad is placed the count equals the dev count, and each placement in getView,
     * followed by awake, adds its row.
     */
    public int getCount() {
        int adsShown = numberOfAdsShown(mDevAdapter.getCount() + nativeAdMap.size());
        return status == ControllerStatus.READY ? mDevAdapter.getCount() + adsShown : mDevAdapter.getCount();
    }

    /**
     * Total is dev rows plus placed ads, so the last index moves each time an ad is placed: 20
     * rows and 2 ads make 21 the last position.
     */
    private boolean isLastItem(int position) {
        int total = mDevAdapter.getCount() + nativeAdMap.size();
        return position == total - 1;
    }

    public boolean isAdSlot(int position) {
        // A slot is a position whose distance from NATIVE_AD_START is a multiple of
        // NATIVE_AD_REPEAT, excluding the last row and any time before READY; the defaults 1 and
        // 10 give 1, 11, 21 and so on.
        return (status == status.READY) && !isLastItem(position) && (position - NATIVE_AD_START) % NATIVE_AD_REPEAT == 0;
    }

    /**
     * The first check of an unplaced slot takes the next pooled ad, so ads fill slots in the order
     * getView reaches them. Once the pool is empty, new slots report false and BelbelixInstream
     * draws a content row there.
     */
    public boolean isValidAdSlot(int position) {
        try {
            if (nativeAdMap.indexOfKey(position) < 0) {
                if (status == status.READY && !nativeAdPool.isEmpty()) {
                    nativeAdMap.put(position, nativeAdPool.poll());
                    return true;
                }
                return false;
            }
            return true;
        } catch (Exception e) {
            AvocarotLogger.BelbelixLog(
                    AvocarotLogger.Levels.WARN, null, "Problem with validating ad slot: " + e.toString(), null);
            return false;
        }
    }

    /**
     * The parameter shadows the field of the same name. The ad placed at position builds the view,
     * registers it and is tracked by ImpressionManager; awake then refreshes the adapter so the
     * count includes this ad. Any failure returns null instead of a view.
     */
    public View getViewNativeAd(int position, View convertView, ViewGroup parent, InstreamViewLinker mViewLinker) {
        try {
            convertView = mViewLinker.createAdView(convertView, nativeAdMap.get(position));
            nativeAdMap.get(position).registerView(convertView);
            ImpressionManager.trackView(nativeAdMap.get(position), this);
            awake();
        } catch (Exception e) {
            AvocarotLogger.BelbelixLog(
                    AvocarotLogger.Levels.ERROR, null, "A problem occured while trying to create Native Ad View: " + e.toString(), null);
            convertView = null;
        }
        return convertView;
    }

    public View getViewParent(int position, View convertView, ViewGroup parent) {
        // convertView is not passed on, so the dev adapter builds a new view for each content row
        // at the position mapped back to its own rows.
        convertView = mDevAdapter.getView(normalizePos(position), null, parent);
        return convertView;

    }

    /**
     * Called when the ad request has finished; decides if the response is valid,
     * and if there are Ads to show, or the Ads have not actually
     * been fetched successfully. Sends events to the event listeners.
     *
     * @param adResp An {@link AdResponse} that is reporting if the ad has loaded, and
     *               has or not fillable Ads.
     */
    public void adHasLoaded(AdResponse adResp) {

        String requestId = adResp.getRequestID();

        // A valid filled response queues one ad per slot, built from the slot's json object; a
        // valid empty one reports adDidNotLoad with the server message; an invalid one reports
        // adDidFailToLoad with that message wrapped in an Exception.
        if (adResp.isValid()) {
            if (adResp.isFilled()) {
                try {
                    for (int i = 0; i < adResp.getJSONSlots().length(); i++) {
                        JSONObject adJSON = adResp.getJSONSlots().getJSONObject(i).getJSONObject("json");
                        // If building an ad throws, ads queued before it remain and status stays
                        // READY, yet the listener gets adDidFailToLoad instead of adDidLoad.
                        InstreamAdFormat newAd = new InstreamAdFormat(adJSON, adResp.getPlacementDetails(), mParent, this, requestId);
                        nativeAdPool.add(newAd);
                        // READY is set inside the loop, so a response with zero slots queues
                        // nothing and leaves status unchanged, while adDidLoad is still sent.
                        status = ControllerStatus.READY;
                        awake();
                    }
                    sendToAdListener(AdListenerEvents.adDidLoad, null, null, null);
                    AvocarotLogger.BelbelixLog(
                            AvocarotLogger.Levels.INFO, requestId, "Fetched Native In-Stream Ads", null);
                } catch (Exception e) {
                    sendToAdListener(AdListenerEvents.adDidFailToLoad, null, e, null);
                    AvocarotLogger.BelbelixLog(
                            AvocarotLogger.Levels.WARN, requestId, "Could not fetch Native In-Stream Ads: " + e.toString(), null);
                }
            } else {
                sendToAdListener(AdListenerEvents.adDidNotLoad, adResp.getMessage(), null, null);
                AvocarotLogger.BelbelixLog(
                        AvocarotLogger.Levels.WARN, requestId, "Could not fetch a Native Ad: " + adResp.getMessage(), null);
            }
        } else {
            sendToAdListener(AdListenerEvents.adDidFailToLoad, null, new Exception(adResp.getMessage()), null);
            AvocarotLogger.BelbelixLog(
                    AvocarotLogger.Levels.WARN, requestId, "Could not validate a Native Ad: " + adResp.getMessage(), null);
        }
    } // adHasLoaded
} // InstreamController
