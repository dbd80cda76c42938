package com.belbelix.androidsdk.instream;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belbelix.androidsdk.Belbelix;
import com.belbelix.androidsdk.BelbelixInstreamListener;
import com.belbelix.androidsdk.common.ImpressionManager;
import com.belbelix.androidsdk.debug.AvocarotLogger;

/**
 * Class responsible for serving Belbelix's Native Ads.
 * Wraps a dev created {@link android.widget.BaseAdapter} class
 * and links Ads data with the Adapter's data in order to insert
 * at line 'freq', starting from line 'start'.
 * Inherits its behavior: use in conjunction with ListViews, GridViews, etc.
 * Extends {@link android.widget.BaseAdapter}.
 */
public class BelbelixInstream extends BaseAdapter {

    /**
     * Ad rows and content rows get separate view types, so the list keeps their recycled views
     * apart.
     */
    private enum CellType {

        // Values are used as Android adapter view types,
        // so they must lie between 0 and size - 1
        NATIVE(0), CONTENT(1);
        /**
         * getViewTypeCount returns this, so it must equal the number of values and be raised along
         * with any new type.
         */
        private static final int size = 2;
        private final int val;

        private CellType(int val) {
            this.val = val;
        }
    } // enum CellType

    // reference to dev created adapter where data and cell types are stored
    private BaseAdapter mParentAdapter;

    private InstreamViewLinker mInstreamViewLinker = new InstreamViewLinker();

    private InstreamController mInstreamController;

    /**
     * Constructor, assigns parent adapter.
     *
     * @param adapter parent Adapter as {@link android.widget.BaseAdapter}
     */
    public BelbelixInstream(BaseAdapter adapter) {
        super();

        // mInstreamViewLinker is already set here because field initializers run before the
        // constructor body.
        mInstreamController = new InstreamController(adapter, this, mInstreamViewLinker);
        mParentAdapter = adapter;

        ImpressionManager imp = ImpressionManager.getInstance();
        imp.start();

        // register listener to be notified if data are changed
        // in parent Adapter
        final BelbelixInstream instream = this;
        // Forward the parent's change events so the list recomputes its count and positions, which
        // depend on the parent's item count.
        adapter.registerDataSetObserver(new DataSetObserver() {

            public void onChanged() {
                instream.notifyDataSetChanged();
            }

            public void onInvalidated() {
                instream.notifyDataSetInvalidated();
            }
        });
    }

    /**
     * Set Layout IDs for custom layout.
     *
     * @param layoutID    resource ID for layout
     * @param containerID resource ID for container of ad content
     * @param headlineID  resource ID for view that has ad Headline
     * @param imageID     resource ID for view that has ad Icon
     * @param actionID    resource ID for view that has ad CTA Text
     */
    public void setLayout(int layoutID, int containerID, int headlineID, int imageID, int actionID) {
        if (mInstreamViewLinker == null) {
            AvocarotLogger.BelbelixLog(
                    AvocarotLogger.Levels.ERROR, null, "Failed to assign custom layout to Belbelix In-Stream Adapter", null);
        } else {
            // This form takes no description or creative view, so 0 is passed for both; 0 is never
            // a valid Android resource ID.
            mInstreamViewLinker.setCustomLayout(layoutID, containerID, headlineID, 0, imageID, 0, actionID);
        }
    }

    /**
     * Set Layout IDs for custom layout.
     *
     * @param layoutID      resource ID for layout
     * @param containerID   resource ID for container of ad content
     * @param headlineID    resource ID for view that has ad Headline
     * @param descriptionID resource ID for view that has ad description
     * @param imageID       resource ID for view that has ad Icon
     * @param creativeID    resource ID for view that has ad Creative
     * @param actionID      resource ID for view that has ad CTA Text
     */
    public void setLayout(int layoutID, int containerID, int headlineID, int descriptionID,
                          int imageID, int creativeID, int actionID) {
        if (mInstreamViewLinker == null) {
            AvocarotLogger.BelbelixLog(
                    AvocarotLogger.Levels.ERROR, null, "Failed to assign custom layout to Belbelix In-Stream Adapter", null);
        } else {
            mInstreamViewLinker.setCustomLayout(layoutID, containerID, headlineID,
                    descriptionID, imageID, creativeID, actionID);
        }
    }

    /**
     * Set event listener to capture SDK events.
     *
     * @param listener an {@link com.belbelix.androidsdk.BelbelixInstreamListener}
     *                 that will be notified about ad serving events (loading, leaving the app, etc)
     */
    public void setAdListener(BelbelixInstreamListener listener) {
        mInstreamController.setAdListener(listener);
    }

    /**
     * Set the frequency of ad insertion into the parent adapter (and thus into the
     * adapter that uses this {@link BelbelixInstream} as
     * data view).
     *
     * @param adStartPos        Ad Start Position, which is the position inside the parentAdapter
     *                          where ads start being inserted
     * @param adRepeatFrequency Ad Repeat Frequency, which is the delta between
     *                          insertions of the Ads inside the ParentAdapter
     */
    public void setFrequency(int adStartPos, int adRepeatFrequency) {
        if (mInstreamController == null) {
            AvocarotLogger.BelbelixLog(
                    AvocarotLogger.Levels.ERROR, null, "Failed to assign frequency and start position to Belbelix In-Stream Adapter", null);
        } else {
            mInstreamController.setFrequency(adStartPos, adRepeatFrequency);
        }
    }

    /**
     * Starts ad loading for given placement key;
     * the request runs in a background task, so this method does not need to be
     * executed async in user's code.
     *
     * @param ref       Activity that initialized the request
     * @param placement Belbelix's placement key as {@link java.lang.String}
     */
    public void loadAdForPlacement(Activity ref, String placement) {
        // If this check fails, nothing is loaded, and the adapter keeps showing only the parent's
        // rows.
        if(Belbelix.sdkIsOk(mInstreamController)) {
            // The linker is initialized before the fetch starts, so it is ready once ads arrive
            // and rows are redrawn.
            mInstreamViewLinker.initialize(Belbelix.getDeviceInfo().getContext(), ref, mInstreamController);
            mInstreamController.fetchAdsFromServer(placement);
        }
    }

    /**
     * This getter and the ones below fall back to the parent adapter's answer for the same raw
     * position if the controller throws. The list then still shows content, but without ad
     * offsets.
     */
    public int getCount() {
        int parent_count = 0;
        try {
            parent_count = mInstreamController.getCount();
        } catch (Exception e) {
            AvocarotLogger.BelbelixLog(
                    AvocarotLogger.Levels.ERROR, null,
                    "Could not retrieve count for Native In-Stream Feed from associated controller." + e.toString(), null);
            parent_count = mParentAdapter.getCount();
        }
        return parent_count;
    }

    public Object getItem(int position) {
        Object itemValue = null;
        try {
            itemValue = mInstreamController.getNormalizedItem(position);
        } catch (Exception e) {
            AvocarotLogger.BelbelixLog(
                    AvocarotLogger.Levels.ERROR, null,
                    "Could not retrieve Item for Native In-Stream Feed from associated controller." + e.toString(), null);
            itemValue = mParentAdapter.getItem(position);
        }
        return itemValue;

    }

    public long getItemId(int position) {
        long itemId = (long) 0;
        try {
            // The id is the normalized content position, not the parent's item id.
            itemId = mInstreamController.normalizePos(position);
        } catch (Exception e) {
            AvocarotLogger.BelbelixLog(
                    AvocarotLogger.Levels.ERROR, null,
                    "Could not retrieve Item Id for Native In-Stream Feed from associated controller." + e.toString(), null);
            itemId = mParentAdapter.getItemId(position);
        }
        return itemId;
    }

    public int getViewTypeCount() {
        return CellType.size;
    }

    public int getItemViewType(int position) {
        int viewType = 0;
        try {
            // This only decides the slot's type; getView settles whether an ad is actually shown.
            viewType = mInstreamController.isAdSlot(position) ? CellType.NATIVE.val : CellType.CONTENT.val;
        } catch (Exception e) {
            AvocarotLogger.BelbelixLog(
                    AvocarotLogger.Levels.ERROR, null,
                    "Could not retrieve Item View Type for Native In-Stream Feed from associated controller." + e.toString(), null);
            viewType = mParentAdapter.getItemViewType(position);
        }
        return viewType;

    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;
        try {
            // isValidAdSlot binds the next pooled ad to this position, so the && makes it run only
            // for NATIVE slots. A NATIVE slot with no ad left is rendered as content.
            view = (getItemViewType(position) == CellType.NATIVE.val) && mInstreamController.isValidAdSlot(position) ?
                    mInstreamController.getViewNativeAd(position, convertView, parent, mInstreamViewLinker) // native ad
                    : mInstreamController.getViewParent(position, convertView, parent); // regular content
        } catch (Exception e) {
            AvocarotLogger.BelbelixLog(
                    AvocarotLogger.Levels.ERROR, null, "Could not link Native Ad View in parent adapter: " + e.toString(), null);
            // Uses the raw position, which ignores any ads placed above it.
            return mParentAdapter.getView(position, convertView, parent);
        }

        return view;


    }
} // BelbelixInstream
