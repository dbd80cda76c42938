/*
 * Polls tracked ad views every 500 ms on one background thread and fires impression requests once
 * a view has stayed visible enough for at least a second. trackView puts an ad that has not been
 * shown yet into a weak-keyed buffer, paired with a wrapper that counts requests per impression
 * URL; start schedules VisibilityTracker and stop cancels it. Each poll holds the buffer lock
 * shared with trackView, drops ads whose tracking is finished, starts or resets each ad's
 * visibility timestamp, and after 1000 ms either sends the impression URLs or, for an invalid
 * CUSTOM ad, notifies the parent and drops the ad. INSTREAM ads need 50% of their area on screen,
 * CUSTOM ads 90%.
 */
package com.belbelix.androidsdk.common;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import com.belbelix.androidsdk.BelbelixBase;
import com.belbelix.androidsdk.debug.AvocarotLogger;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImpressionManager {

    private static ImpressionManager mInstance = new ImpressionManager();
    /**
     * One thread, so two polls never run at the same time.
     */
    private static final ScheduledExecutorService scheduledService = Executors.newSingleThreadScheduledExecutor();
    private static final VisibilityTracker visibilityChecker = new VisibilityTracker();
    /**
     * compareAndSet lets repeated start() calls schedule only one polling task.
     */
    private static AtomicBoolean serviceStarted = new AtomicBoolean(false);
    private static volatile ScheduledFuture<?> visibilityTask;
    /**
     * Entries disappear once an ad is no longer strongly referenced elsewhere; every access
     * synchronizes on this map.
     */
    private static WeakHashMap<AdFormat, ImpressionWrapper> viewBuffer = new WeakHashMap<AdFormat, ImpressionWrapper>();

    public static ImpressionManager getInstance() {
        return mInstance;
    }

    public static void start() {
        if (serviceStarted.compareAndSet(false, true)) {
            try {
                // Initial delay 0, then 500 ms from the end of one run to the start of the next.
                visibilityTask = scheduledService.scheduleWithFixedDelay(visibilityChecker, 0, 500, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.ERROR, null, "Could not start Impression Manager: " + e.toString(), null);
            }
        }
    }

    public static void stop() {
        // Only the first stop() after a start() cancels the polling task.
        if (serviceStarted.compareAndSet(true, false) && visibilityTask != null)
            visibilityTask.cancel(false);
    }

    /**
     * Needs a non-null ad with a view; ads already shown are ignored. Adding the same ad again
     * replaces its wrapper, resetting its counters and timestamp.
     */
    public static void trackView(AdFormat nativeAd, BelbelixBase parent) {
        if (nativeAd != null && nativeAd.getView() != null)
            try {
                if (!nativeAd.viewWasShown()) {
                    nativeAd.registerAppearance();
                    synchronized (viewBuffer) {
                        viewBuffer.put(nativeAd, new ImpressionWrapper(nativeAd, parent));
                    }
                    AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.INFO, nativeAd.getRequestID(), "Added Native Ad in Impression Manager queue", null);
                }
            } catch (Exception e) {
                AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, nativeAd.getRequestID(), "Could not add View in Impression Manager tracking queue: " + e.toString(), null);
            }
    }


    /**
     * timeStamp 0 means the view is not currently visible enough. numberOfRequests starts every
     * impression URL the ad has at construction at 0.
     */
    static class ImpressionWrapper {
        final BelbelixBase AdParent;
        long timeStamp;
        Map<String, Integer> numberOfRequests;

        ImpressionWrapper(AdFormat ad, BelbelixBase parent) {
            AdParent = parent;
            timeStamp = 0;
            numberOfRequests = new HashMap<String, Integer>();
            final Map<String, Integer> impressionUrls = ad.getImpressionUrls();
            for (Map.Entry<String, Integer> impressionEntry : impressionUrls.entrySet()) {
                numberOfRequests.put(impressionEntry.getKey(), 0);
            }
        }
    }

    static class VisibilityTracker implements Runnable {
        private static final double MIN_PERCENT_WHOLE = 90.0;
        private static final double MIN_PERCENT_HALF = 50.0;
        private static final long MIN_TIME = 1000;
        private static final int MAX_NUMBER_REQUESTS = 2;

        @Override
        public void run() {
            synchronized (viewBuffer) {
            Iterator<Map.Entry<AdFormat, ImpressionWrapper>> bufferIterator = viewBuffer.entrySet().iterator();
            while (bufferIterator.hasNext()) {
                Map.Entry<AdFormat, ImpressionWrapper> view = bufferIterator.next();
                final AdFormat ad = view.getKey();
                final ImpressionWrapper wrapper = view.getValue();

                // An ad that has stopped tracking and has its impressions tracked is dropped from
                // the buffer.
                if (!ad.trackingImpressions() && ad.impressionsTracked()) {
                    try {
                        bufferIterator.remove();
                        continue;
                    } catch (ConcurrentModificationException e) {
                        AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, ad.getRequestID(), "Could not remove View from Impression Manager Queue" + e.toString(), null);
                        continue;
                    }
                }

                startTrackingTime(ad, wrapper);

                // The timestamp is reset whenever the view is no longer visible enough.
                // First seen at 10000 ms uptime, it fires on the first poll at or after 11000.
                if (conditionsMet(ad, wrapper)) {
                    // Runs on every poll where conditionsMet holds, so whether URLs are sent again
                    // depends on the ad's trackingImpressions state.
                    if (isValidTrackable(wrapper, ad))
                        registerImpression(ad, wrapper);
                    else {
                        try {
                            bufferIterator.remove();
                        } catch (ConcurrentModificationException e) {
                            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, ad.getRequestID(), "Could not remove View from Impression" +
                                    " Manager Queue" + e.toString(), null);
                        }
                    }
                }
            }
            }
        }

        /**
         * For each URL, a request goes out only while its count is at most 2 and the ad's value
         * for it is 0; otherwise the URL is marked as timed out. The count rises on every pass, so
         * sends happen at counts 0, 1 and 2, and at count 3 registerTimeOutImpression is called.
         */
        static void registerImpression(AdFormat ad, ImpressionWrapper wrapper) {
            final Map<String, Integer> impressionUrls = ad.getImpressionUrls();
            for (Map.Entry<String, Integer> impressionEntry : impressionUrls.entrySet()) {
                String impressionURL = impressionEntry.getKey();
                if (wrapper.numberOfRequests.get(impressionURL) <= MAX_NUMBER_REQUESTS && impressionEntry.getValue() == 0) {
                    ImpressionLoadTask task = new ImpressionLoadTask(ad, impressionURL);
                    task.execute(impressionURL);
                    ad.registerTrackingImpression(impressionURL);
                } else {
                    ad.registerTimeOutImpression(impressionURL);
                }
                wrapper.numberOfRequests.put(impressionURL, wrapper.numberOfRequests.get(impressionURL) + 1);
            }
        }

        /**
         * Only CUSTOM ads are checked. On failure the parent's listener gets onAdImpression with
         * an explanation, and the caller removes the entry, so the message is sent once per entry.
         */
        static boolean isValidTrackable(ImpressionWrapper wrapper, AdFormat ad) {
            boolean valid = true;
            if (ad.getType() == AdTypes.CUSTOM && !ad.isValid()) {
                wrapper.AdParent.sendToAdListener(AdListenerEvents.onAdImpression, "Could not track impression because you haven't used required " +
                        "fields: Image/Icon, Headline.", null, null);
                valid = false;
            }
            return valid;
        }

        /**
         * Only INSTREAM and CUSTOM ads get a timestamp, so other types never reach conditionsMet.
         * While the ad is tracking impressions the timestamp is left as it is.
         */
        static void startTrackingTime(AdFormat ad, ImpressionWrapper wrapper) {
            if (!ad.trackingImpressions())
                switch (ad.getType()) {
                    case INSTREAM:
                        if (isVisibleEnough(ad.getView(), MIN_PERCENT_HALF))
                            registerTimeStamp(wrapper);
                        else
                            wrapper.timeStamp = 0;
                        break;
                    case CUSTOM:
                        if (isVisibleEnough(ad.getView(), MIN_PERCENT_WHOLE))
                            registerTimeStamp(wrapper);
                        else
                            wrapper.timeStamp = 0;
                        break;
                }
        }

        /**
         * Keeps the time the view first became visible enough, so the 1000 ms count is not
         * restarted on every poll.
         */
        static void registerTimeStamp(ImpressionWrapper wrapper) {
            if (wrapper.timeStamp == 0)
                wrapper.timeStamp = SystemClock.uptimeMillis();
        }

        static boolean conditionsMet(AdFormat ad, ImpressionWrapper wrapper) {
            // uptimeMillis does not advance during deep sleep, so time asleep does not count
            // toward MIN_TIME.
            return !ad.trackingImpressions() && (wrapper.timeStamp != 0) && (SystemClock.uptimeMillis() - wrapper.timeStamp) >= MIN_TIME;
        }

        /**
         * The parameter serves as the threshold for both ad types. Example: a 200x100 view with a
         * 200x45 visible rect gives 9000 * 100 / 20000 = 45%, which fails the 50% check, while
         * 200x90 gives 90% and passes even the CUSTOM threshold.
         */
        static boolean isVisibleEnough(View view, double minPercentHalf) {
            // Only this view's own visibility flag is checked here.
            if (view != null && view.getVisibility() == View.VISIBLE) {
                long viewVisibleArea = 0;
                long viewArea;
                Rect visibleRect = new Rect();
                view.getGlobalVisibleRect(visibleRect);
                viewVisibleArea = visibleRect.width() * visibleRect.height();
                viewArea = view.getWidth() * view.getHeight();
                // Integer division truncates: 8999 visible out of 10000 gives 89, which fails the
                // 90% threshold. A view with zero area counts as 0% visible.
                long viewVisibilityPercentage = (viewArea > 0) ? (viewVisibleArea * 100 / viewArea) : 0;
                if (viewVisibilityPercentage >= minPercentHalf)
                    return true;
            }
            return false;
        }
    }
}
