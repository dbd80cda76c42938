/*
 * Names of the events routed through BelbelixBase.sendToAdListener.
 */
package com.belbelix.androidsdk.common;

/**
 * Events a controller passes to its app listener through sendToAdListener.
 */
public enum AdListenerEvents {
    userWillLeaveApp, adDidLoad, onAdClick, onAdImpression, adDidNotLoad, adDidFailToLoad
}
