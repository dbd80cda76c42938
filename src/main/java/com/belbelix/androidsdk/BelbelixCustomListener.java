/*
 * Callback interface through which a custom ad controller hands load outcomes, clicks and
 * impressions to the app.
 */
package com.belbelix.androidsdk;

import com.belbelix.androidsdk.custom.CustomAdItem;

/**
 * Events of a {@link com.belbelix.androidsdk.custom.BelbelixCustom} sent to the integrating app.
 */
public interface BelbelixCustomListener {
    /**
     * The user clicked the ad and the browser is about to open.
     */
    void userWillLeaveApp();

    /**
     * The ad and at least one of its images are ready to be shown.
     */
    void adDidLoad(CustomAdItem customAdItem);

    /**
     * The server answered but had no ad for the placement.
     */
    void adDidNotLoad(String reason);

    /**
     * The request or the ad it returned was not valid.
     */
    void adDidFailToLoad(Exception e);

    /**
     * Both events carry only a message. AdFormat raises onAdImpression at most once per ad, with
     * "Registered Ad impression".
     */
    void onAdImpression(String message);

    void onAdClick(String message);
}
