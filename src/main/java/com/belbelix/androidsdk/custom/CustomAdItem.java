package com.belbelix.androidsdk.custom;

import android.graphics.Bitmap;
import android.view.View;

import com.belbelix.androidsdk.common.AdListenerEvents;
import com.belbelix.androidsdk.common.ImpressionManager;
import com.belbelix.androidsdk.utils.Utils;

/*
 * A CustomAdItem will contain all required information once fetched by 
 * BelbelixCustom and will be passed to BelbelixCustomListener
 */
public class CustomAdItem {

    private CustomAdFormat mCustomAd;
    private BelbelixCustom mParent;
    private View mView;

    /**
     * Starts true and is cleared on the first counted click and never reset, so one item redirects
     * at most once.
     */
    private boolean clickFlag = true;

    public CustomAdItem(CustomAdFormat customAd, BelbelixCustom parent) {
        this.mCustomAd = customAd;
        this.mParent = parent;
    }

    /**
     * Binds the Native Ad with the given layout
     *
     * @param view layout showing the ad
     */
    public void bindView(View view) {
        // Registers the view and starts impression tracking. handleClick rejects clicks until
        // impressions are tracked.
        this.mView = view;
        this.mCustomAd.registerView(view);
        ImpressionManager.trackView(mCustomAd, this.mParent);
    }

    /**
     * Handles a click on the Ad View; only one click is registered,
     * and only after the impression has been tracked
     */
    public void handleClick() {
        // Every call sends onAdClick with a message giving the outcome. Only the first click after
        // the impression also leaves the app.
        boolean redirect = false;
        if (this.mCustomAd.impressionsTracked()) {
            if (this.clickFlag) {
                this.mParent.sendToAdListener(AdListenerEvents.onAdClick, "Registered Ad click", null, null);
                redirect = true;
                this.clickFlag = false;
            } else {
                this.mParent.sendToAdListener(AdListenerEvents.onAdClick, "Can not register more than one click", null, null);
            }
        } else {
            this.mParent.sendToAdListener(AdListenerEvents.onAdClick, "Cannot register Ad click because impression has not been tracked", null, null);
        }

        if (redirect) {
            // The app hears userWillLeaveApp before the browser is opened.
            this.mParent.sendToAdListener(AdListenerEvents.userWillLeaveApp, null, null, null);
            Utils.redirectToBrowser(this.mCustomAd.getDestinationUrl());
        }
    }

    /*
     * Getters
     */

    public String getHeadline() {
        // These getters go through CustomAdFormat, so reading headline, icon or image marks that
        // asset as used for isValid.
        return this.mCustomAd.getHeadline();
    }

    public String getSubHeadline() {
        return this.mCustomAd.getSubHeadline();
    }

    public String getCTAText() {
        return this.mCustomAd.getCTAText();
    }

    public int getImageWidth() {
        return this.mCustomAd.getImageWidth();
    }

    public int getImageHeight() {
        return this.mCustomAd.getImageHeight();
    }

    public int getIconWidth() {
        return this.mCustomAd.getIconWidth();
    }

    public int getIconHeight() {
        return this.mCustomAd.getIconHeight();
    }

    public Bitmap getImage() {
        return this.mCustomAd.getImage();
    }

    public Bitmap getIcon() {
        return this.mCustomAd.getIcon();
    }
}
