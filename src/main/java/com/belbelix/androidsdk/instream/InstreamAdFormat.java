/*
 * Holds one in-stream native ad together with the style colours of its placement. The base
 * AdFormat is built from the ad's JSON, while five colour strings come from the placement details
 * and are read back through the style getters. When an image of the ad finishes loading, the
 * wrapping BelbelixInstream adapter is told its data changed, so the list redraws the ad cell with
 * the image. The click flag, once set through setWasClicked, stays set for the life of the object.
 */
package com.belbelix.androidsdk.instream;

import android.graphics.Bitmap;

import com.belbelix.androidsdk.common.AdFormat;
import com.belbelix.androidsdk.common.AdTypes;
import com.belbelix.androidsdk.common.ImageLoadListener;
import com.belbelix.androidsdk.debug.AvocarotLogger;

import org.json.JSONObject;

public class InstreamAdFormat extends AdFormat implements ImageLoadListener {

    private BelbelixInstream mParent;
    private InstreamController mController;

    private String colorBorder;
    private String colorBackground;
    private String colorCTAText;
    private String colorCTA;
    private String colorHeadlineText;

    private boolean wasClicked = false;

    /**
     * Constructor, throws exceptions that are caught
     * by its InstreamController
     */
    public InstreamAdFormat(JSONObject adObj, JSONObject placementDetails, BelbelixInstream parent,
                            InstreamController controller, String requestID) throws IllegalArgumentException, Exception {

        super(adObj, AdTypes.INSTREAM, controller, requestID);
        mParent = parent;
        mController = controller;
        extractPlacementStyle(placementDetails);
    }

    /**
     * Keys are read in the order ctaColor, ctaTextColor, backgroundColor, borderColor,
     * headerTextColor. The first missing key, or a null placementDetails, stops the reads and is
     * only logged, so colours read before it keep their values and the rest stay null; for
     * example, a missing borderColor leaves the border and headline colours null.
     */
    private void extractPlacementStyle(JSONObject placementDetails) {

        try {
            colorCTA = placementDetails.getString("ctaColor");
            colorCTAText = placementDetails.getString("ctaTextColor");
            colorBackground = placementDetails.getString("backgroundColor");
            colorBorder = placementDetails.getString("borderColor");
            colorHeadlineText = placementDetails.getString("headerTextColor");
        } catch (Exception e) {
            AvocarotLogger.BelbelixLog(
                    AvocarotLogger.Levels.ERROR, getRequestID(), "Could not parse style for Native In-Stream Ad: "+e.toString(), null);
        }
    }

    public void setWasClicked() {
        wasClicked = true;
    }

    public boolean getWasClicked() {
        return wasClicked;
    }

    public void imageHasLoaded(Bitmap bmp, String src) {
        super.imageHasLoaded(bmp, src);
        try {
            mParent.notifyDataSetChanged();
        } catch (Exception e) {
            AvocarotLogger.BelbelixLog(
                    AvocarotLogger.Levels.WARN, getRequestID(), "Fetched "+src+" but failed to notify Belbelix In-Stream Adapter", null);
        }
    }

	/* Style getters of the placement */

    public String getHeadlineColor() {
        return colorHeadlineText;
    }

    public String getBorderColor() {
        return colorBorder;
    }

    public String getBackgroundColor() {
        return colorBackground;
    }

    public String getCTATextColor() {
        return colorCTAText;
    }

    public String getCTAColor() {
        return colorCTA;
    }

} // InstreamAdFormat
