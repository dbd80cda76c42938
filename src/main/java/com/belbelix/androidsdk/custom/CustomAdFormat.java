/*
 * Wraps a custom-type ad built from a response JSON object and tells its BelbelixCustom controller
 * when its images are settled. The headline, icon and image getters record that they were read,
 * and isValid requires those reads, so validity depends on the integrating app having used the
 * fields.
 */
package com.belbelix.androidsdk.custom;

import android.graphics.Bitmap;

import com.belbelix.androidsdk.common.AdFormat;
import com.belbelix.androidsdk.common.AdTypes;
import com.belbelix.androidsdk.debug.AvocarotLogger;

import org.json.JSONObject;

public class CustomAdFormat extends AdFormat {

    private BelbelixCustom mParentController = null;

    /**
     * Set by the overriding getters and read only by isValid.
     */
    private boolean usedHeadline = false;
    private boolean usedIcon = false;
    private boolean usedImage = false;

    public CustomAdFormat(
            JSONObject jsonValues,
            BelbelixCustom parent,
            String requestID)
                    throws IllegalArgumentException, Exception
    {
        super(jsonValues, AdTypes.CUSTOM, parent, requestID);

        mParentController = parent;
    }

    @Override
    public String getHeadline() {
        usedHeadline = true;
        return super.getHeadline();
    }

    @Override
    public Bitmap getImage() {
        usedImage = true;
        return super.getImage();
    }

    @Override
    public Bitmap getIcon() {
        usedIcon = true;
        return super.getIcon();
    }

    @Override
    public boolean isValid() {
        // For example, if the headline and image were read but the icon never was, this is true
        // when the base check passes; if only the headline was read, it is false.
        return super.isValid() && usedHeadline && ( usedIcon || usedImage );
    }

    @Override
    public void imageHasLoaded(Bitmap bmp, String type) {
        super.imageHasLoaded(bmp, type);
        try {
            // Fires when one image is ready and the other is ready or failed. Two failures, or one
            // image still pending, send nothing.
            if ( (isIconReady() && isImageFailed()) ||
                 (isIconFailed() && isImageReady()) ||
                 (isIconReady() && isImageReady()) ){
                mParentController.customAdIsReady();
            }
        } catch (Exception e) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, getRequestID(), "Image was loaded for Custom Native Ad, but adapter could not be reached: " + e.toString(), type);
        }
    }
}
