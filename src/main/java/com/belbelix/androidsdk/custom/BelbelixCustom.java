package com.belbelix.androidsdk.custom;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import com.belbelix.androidsdk.Belbelix;
import com.belbelix.androidsdk.BelbelixBase;
import com.belbelix.androidsdk.BelbelixCustomListener;
import com.belbelix.androidsdk.common.AdListenerEvents;
import com.belbelix.androidsdk.common.AdLoadListener;
import com.belbelix.androidsdk.common.AdLoadTask;
import com.belbelix.androidsdk.common.AdResponse;
import com.belbelix.androidsdk.common.ImpressionManager;
import com.belbelix.androidsdk.debug.AvocarotLogger;
import com.belbelix.androidsdk.utils.Utils;

import org.json.JSONObject;

/**
 * Class implementing controller for fetching Custom Native Ads.
 * This class will fetch an ad for the specific response
 * and will return a CustomAdItem to BelbelixCustomListener
 */
public class BelbelixCustom extends BelbelixBase
    implements CustomAdFormatListener, AdLoadListener {

    private CustomAdItem mCustomView;
    private BelbelixCustomListener mEventListener;

    /**
     * Sets external listener for communicating events back to integrating app
     *
     * @param listener listener receiving the ad events
     */
    public void setAdListener(BelbelixCustomListener listener) {
        this.mEventListener = listener;
    }

    /**
     * Fetches a Custom Native Ad based on api_key for the given placement
     *
     * @param ref activity the ad is loaded for
     * @param placement placement to load the ad for
     */
    public void loadAdForPlacement(final Activity ref, String placement) {
        // Any exception from the SDK check or from starting the task is only logged. No listener
        // event is sent, so the app gets no adDidNotLoad or adDidFailToLoad for it.
        try {
            if (Belbelix.sdkIsOk(this)) {
                Utils.setActivity(ref);

                // This controller receives the parsed result through adHasLoaded.
                AdLoadTask currentLoadTask = new AdLoadTask(true, 1, this);

                // From Honeycomb on, plain execute() runs AsyncTasks one after another. The thread
                // pool lets this load run alongside other tasks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    currentLoadTask.executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, new String[] { placement });
                } else {
                    currentLoadTask.execute(new String[] { placement });
                }
            }
        } catch (Exception e) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, null, "Could not load Ad for placement: " + e.toString(), null);
        }
    }

    /**
     * Method which sends user events to publisher
     *
     * @param event event to send
     * @param actionMessage message describing the event
     * @param failureException exception of a failed load
     * @param customAdItem the loaded ad item
     */
    @Override
    public void sendToAdListener(AdListenerEvents event, String actionMessage, Exception failureException, CustomAdItem customAdItem) {
        // The base class is notified first, even when no app listener is set.
        super.sendToAdListener(event, actionMessage, failureException, customAdItem);
        // Without a listener, events are logged and then dropped.
        if (this.mEventListener == null) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.INFO, null, "Please set an Belbelix Listener to receive event details", null);
        } else {
            try {
                switch (event) {
                    case userWillLeaveApp:
                        this.mEventListener.userWillLeaveApp();
                        break;
                    case adDidLoad:
                        this.mEventListener.adDidLoad(customAdItem);
                        break;
                    case onAdClick:
                        // Clicks are forwarded only with a message. CustomAdItem always passes one
                        // describing whether the click counted.
                        if (actionMessage != null) {
                            this.mEventListener.onAdClick(actionMessage);
                        }
                        break;
                    case onAdImpression:
                        if (actionMessage != null) {
                            this.mEventListener.onAdImpression(actionMessage);
                        }
                        break;
                    case adDidNotLoad:
                        if (actionMessage != null) {
                            this.mEventListener.adDidNotLoad(actionMessage);
                        }
                        break;
                    case adDidFailToLoad:
                        if (failureException != null) {
                            this.mEventListener.adDidFailToLoad(failureException);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, null, "Could not send event [" + event.toString() + "] to Belbelix Listener: " + e.toString(), null);
            }
        }
    }

    /**
     * Handler for parsed Ad Responses
     *
     * @param response parsed ad response
     */
    @Override
    public void adHasLoaded(AdResponse response) {
        // There are three outcomes. An invalid response gives adDidFailToLoad with an Exception
        // built from its message. A valid but unfilled one gives adDidNotLoad. A filled one builds
        // the item, but adDidLoad waits for customAdIsReady.
        String requestID = response.getRequestID();
        if (response.isValid()) {
            if (response.isFilled()) {
                try {
                    // Only the first slot is used. A missing slot or "json" key throws and is
                    // reported as adDidFailToLoad.
                    JSONObject customJSON = response.getJSONSlots().getJSONObject(0).getJSONObject("json");
                    CustomAdFormat baseCustomAd = new CustomAdFormat(customJSON, this, requestID);
                    // Each filled load replaces the stored item. customAdIsReady reports whichever
                    // item is current.
                    this.mCustomView = new CustomAdItem(baseCustomAd, this);
                    AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.INFO, requestID, "Fetched Native Ad", null);
                } catch (Exception e) {
                    this.sendToAdListener(AdListenerEvents.adDidFailToLoad, null, e, null);
                    AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, requestID, "Could not load Native Ad: " + e.toString(), null);
                }
            } else {
                this.sendToAdListener(AdListenerEvents.adDidNotLoad, response.getMessage(), null, null);

                AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, requestID, "Could not fetch Native Ad: " + response.getMessage(), null);
            }
        } else {
            this.sendToAdListener(AdListenerEvents.adDidFailToLoad, null, new Exception(response.getMessage()), null);

            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, requestID, "Could not validate Native Ad: " + response.getMessage(), null);
        }
    }

    /**
     * Method called, when Custom Ad is fully set up
     */
    @Override
    public void customAdIsReady() {
        // Impression tracking is started before the app is told the ad loaded.
        ImpressionManager.start();
        this.sendToAdListener(AdListenerEvents.adDidLoad, null, null, this.mCustomView);
    }
}
