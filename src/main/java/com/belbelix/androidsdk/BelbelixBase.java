/*
 * Common base of the ad controllers. sendToAdListener logs each event at INFO level, with its
 * optional message and the text of its exception. Belbelix.sdkIsOk, AdFormat and
 * InstreamViewLinker all deliver events through this one method, so an override reaches every
 * event.
 */
package com.belbelix.androidsdk;

import com.belbelix.androidsdk.common.AdListenerEvents;
import com.belbelix.androidsdk.custom.CustomAdItem;
import com.belbelix.androidsdk.debug.AvocarotLogger;

/**
 * Base of the ad controllers. Every ad event passes through sendToAdListener; subclasses call this
 * first and then forward the event to their own app listener.
 */
public abstract class BelbelixBase {

    /**
     * Logs the event. Subclasses forward it to the app.
     *
     * @param event event to send
     * @param actionMessage message describing the event, may be null
     * @param failureException exception of a failed load, may be null
     * @param customAdItem the loaded ad item, may be null
     */
    public void sendToAdListener(AdListenerEvents event, String actionMessage, Exception failureException, CustomAdItem customAdItem) {
        // For example, event adDidLoad with message "x" logs "Ad event [adDidLoad]: x"; the
        // exception's toString goes in the last argument.
        AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.INFO, null, "Ad event [" + event + "]"
                + (actionMessage != null ? ": " + actionMessage : ""),
                failureException != null ? failureException.toString() : null);
    }
}
