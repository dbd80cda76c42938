/*
 * Shows one configured event (a rate prompt, a feedback prompt or a share to a messaging app) on
 * the foreground activity. run checks the controller's active flag and current component and skips
 * event types the session already recorded. It then starts prefetching UI drawables, waits two
 * seconds and reports the event's start through EventOutcome before dispatching. Share events pick
 * an installed target package and build the message through AppShareConfig. launchEvent hands the
 * event to an activity that implements NormeZoAdvancedListener, or else starts the SDK's intent,
 * reporting failures through EventOutcome.
 */
package com.normezo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventSubResult;
import com.normezo.sdk.NormeZoAdvancedListener.NormeZoEventTypes;

import java.io.UnsupportedEncodingException;
import java.util.List;

final class EventDispatchTask implements Runnable {
    private ComponentRef<Activity> activityRef;
    /**
     * May be null; when it is set and the task runs on its own activity, the fragment becomes the
     * payload's source class.
     */
    private ComponentRef<NormeZoFragment> fragmentRef;
    /**
     * Share events need an AppShareConfig here; any other type makes shareThroughApp log a trace
     * and stop.
     */
    private BaseShareConfig eventConfig;

    EventDispatchTask(ComponentRef<Activity> activityRef, ComponentRef<NormeZoFragment> fragmentRef,
                      BaseShareConfig eventConfig) {
        this.activityRef = activityRef;
        this.eventConfig = eventConfig;
        this.fragmentRef = fragmentRef;
    }

    @Override
    public void run() {
        // currentActivity is where the event is launched from, and rootActivity is the object
        // whose class goes into the payload.
        Activity currentActivity = null;
        Object rootActivity = null;
        Payload payload;

        try {
            // Inactive: reactivate and skip this event
            if (SdkController.getInstance().isActive() == false) {
                SdkController.getInstance().setActive(true);
                return;
            }

            ComponentRef<Activity> currentActivityRef = SdkController.getInstance().getCurrentComponent();

            // With no live current component, the controller is marked active again and the event
            // is dropped.
            if (currentActivityRef != null && currentActivityRef.get() != null) {
                rootActivity = currentActivityRef.get();
                // The event proceeds on the activity it was created for, or on another activity
                // only if that one is visible; otherwise currentActivity stays null.
                if (currentActivityRef.equals(this.activityRef)) {
                    currentActivity = currentActivityRef.get();
                    if (this.fragmentRef != null) rootActivity = this.fragmentRef.get();
                } else if (currentActivityRef.isVisible()) {
                    currentActivity = currentActivityRef.get();
                }
            } else {
                SdkController.getInstance().setActive(true);
                return;
            }

            // Returns without touching the active flag.
            if (currentActivity == null) {
                return;
			// Inactive: reactivate and skip this event
            } else if (SdkController.getInstance().isActive() == false) {
                SdkController.getInstance().setActive(true);
                return;
			// Check if event already happened
            } else if (SdkController.getInstance().getSession().getOccuredEventTypes() != null
                       && SdkController.getInstance().getSession().
                          getOccuredEventTypes().contains(this.eventConfig.getEventType())) {
                // The "[dom]" suffix marks an event skipped because its type is already in the
                // session's occurred set.
                if(Logger2.isEnabled()) Logger2.log(new StringBuilder(currentActivity.getClass().
                                                    getName()).append('-').append(this.eventConfig.getEventType()).
                                                    append('-').append("[dom]").toString());
                return;
            }

            if (Logger2.isEnabled()) Logger2.log(new StringBuilder(currentActivity.getClass().getName()).
                                                 append('-').append(this.eventConfig.getEventType()).toString());

            // payload is null only when the fragment reference yields null.
            payload = rootActivity != null ? new Payload(rootActivity.getClass()) : null;
            NormeZoAdvancedListener.NormeZoEventTypes eventType = this.eventConfig.getEventType();
            // Prefetching starts before the pause below, and the pause blocks this task's thread
            // for 2000 ms.
            SdkController.getInstance().getSession().getUiConfByEventType(eventType).prefetchNetworkDrawables();
            // An interrupt during the sleep lands in the outer catch, so the event is dropped.
            Thread.sleep(2000);

            switch (eventType) {
                case REQUEST_FOR_RATE_EVENT:
                {
                    // Rate and feedback events report with no package, a delay of 0 and no delays;
                    // event types with no case here do nothing.
                    EventOutcome.report(eventType, SdkController.getInstance().getTrackingId(),
                    this.eventConfig.getEventId(), payload, SdkController.getInstance().getSession().
                    getUiConfByEventType(eventType).getConfId(),
                    SdkController.getInstance().getSession().getUiConfByEventType(eventType).isCustomizedByUser(), null, 0, null);
                    launchEvent(eventType, currentActivity, null);
                    break;
                }
                case FEEDBACK_EVENT: {
                    EventOutcome.report(eventType, SdkController.getInstance().getTrackingId(),
                    this.eventConfig.getEventId(), payload, SdkController.getInstance().getSession().getUiConfByEventType(eventType).getConfId(),
                    SdkController.getInstance().getSession().getUiConfByEventType(eventType).isCustomizedByUser(), null, 0, null);
                    launchEvent(eventType, currentActivity, null);
                    break;
                }
                case SHARE_APP_TO_TWITTER_EVENT:
                case SHARE_APP_TO_FACEBOOK_EVENT:
                case SHARE_APP_TO_WHATSAPP_EVENT:
                case SHARE_APP_TO_WECHAT_EVENT:
                case SHARE_APP_TO_KAKAO_EVENT:
                case SHARE_APP_TO_VK_EVENT:
                case SHARE_APP_TO_KIK_EVENT:
                case SHARE_APP_TO_LINE_EVENT:
                case SHARE_APP_TO_VIBER_EVENT:
                case SHARE_APP_TO_SMS_EVENT: {
                    // Share events report inside shareThroughApp, because the report needs the
                    // chosen package and the delays.
                    shareThroughApp(eventType, currentActivity, payload);
                    break;
                }
            }
        } catch (Throwable t) {
            // Failures are only logged here; no outcome is reported for them.
            Logger2.error(this.eventConfig.getEventType().name(), t);
        }
    }

    private void shareThroughApp(NormeZoEventTypes eventType, Activity currentActivity, Payload payload) throws UnsupportedEncodingException {
        if (!(this.eventConfig instanceof AppShareConfig)) {
            Logger2.logTrace(new Throwable());
            return;
        }

        AppShareConfig c = (AppShareConfig) this.eventConfig;
        String packageName = null;

        // Configured packages are checked in list order, and the first installed one is chosen.
        if (c.hasPackageNames()) {
            for (String pName : c.getPackageNames()) {
                if (DeviceUtils.isPackageInstalled((Context) SdkController.getInstance().getContextRef().get(), pName)) {
                    packageName = pName;
                    break;
                }
            }
        }
        // The app type's default package is used only when no configured package is installed.
        if (TextUtils.isEmpty(packageName)) {
            if (DeviceUtils.isPackageInstalled((Context) SdkController.getInstance().getContextRef().get(), c.getAppType().getDefaultPackage())) {
                packageName = c.getAppType().getDefaultPackage();
            }
        }

        if (TextUtils.isEmpty(packageName)) {
            // The start is still recorded, with a null package, before the error outcome is
            // reported.
            EventOutcome.report(eventType,
            SdkController.getInstance().getTrackingId(), this.eventConfig.getEventId(),
            payload, SdkController.getInstance().getSession().getUiConfByEventType(eventType).getConfId(),
            SdkController.getInstance().getSession().getUiConfByEventType(eventType).isCustomizedByUser(), null, c.getDelay(), c.getDelays());
            EventOutcome.report(eventType, NormeZoEventResult.INTERNAL_ERROR,
            NormeZoEventSubResult.ERROR_APP_PACKAGE_DOESNT_EXIST);
        } else {
            EventOutcome.report(eventType, SdkController.getInstance().getTrackingId(),
            this.eventConfig.getEventId(), payload,
            SdkController.getInstance().getSession().getUiConfByEventType(eventType).getConfId(),
            SdkController.getInstance().getSession().getUiConfByEventType(eventType).isCustomizedByUser(), packageName, c.getDelay(), c.getDelays());

            // The link lookup inside buildShareMessage runs on this task's thread.
            String msg = c.buildShareMessage();
            if (TextUtils.isEmpty(msg)) {
                EventOutcome.report(eventType, NormeZoEventResult.INTERNAL_ERROR,
                NormeZoEventSubResult.ERROR_MSG_NULL);
            } else {
                // The capacity matches the three entries read by the listener or by the SDK
                // activity.
                Bundle args = new Bundle(3);
                args.putString("TR_INTENT_APP_PACKAGE_NAME_PARAM", packageName);
                args.putInt("TR_INTENT_APP_TYPE_PARAM", c.getAppType().getId());
                args.putString("TR_INTENT_TEXT_TO_SHARE_PARAM", msg);
                launchEvent(eventType, currentActivity, args);
            }
        }
    }

    private void launchEvent(NormeZoEventTypes eventType, Activity currentActivity, Bundle args) {
        try {
            // A listener activity handles the event itself, and INTERNAL_MANUAL_HANDLING is
            // reported before its callback runs.
            if (currentActivity instanceof NormeZoAdvancedListener) {
                EventOutcome.report(eventType, NormeZoEventResult.INTERNAL_MANUAL_HANDLING, null);
                ((NormeZoAdvancedListener) currentActivity).onNormeZoEvent(eventType, args);
            } else {
                Intent tapIntent = SdkController.getInstance().buildIntent(eventType, args);
                // An empty result means no activity resolves the SDK's intent, so it is reported
                // rather than started.
                List<ResolveInfo> resolvedActivities = ((Context) SdkController.getInstance().getContextRef().get()).
                                                       getPackageManager().queryIntentActivities(tapIntent, 0);
                if (resolvedActivities == null || resolvedActivities.isEmpty()) {
                    Logger2.error("com.normezo.view.base.NormeZoActivity not defined for "
                    + SdkController.defaultActivity);
                    EventOutcome.report(eventType, NormeZoEventResult.INTERNAL_ERROR,
                    NormeZoEventSubResult.ERROR_ACTIVITY_NOT_FOUND);
                } else {
                    currentActivity.startActivity(tapIntent);
                }
            }
        } catch (Throwable t) {
            // Any failure here, including one thrown by the listener callback, is reported as
            // ERROR_OPENNING_ACTIVITY.
            Logger2.error(eventType.name(), t);
            EventOutcome.report(eventType, NormeZoEventResult.INTERNAL_ERROR,
            NormeZoEventSubResult.ERROR_OPENNING_ACTIVITY);
        }
    }
}
