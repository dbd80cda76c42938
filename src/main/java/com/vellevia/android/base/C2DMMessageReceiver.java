/*
 * Turns incoming push-message broadcasts into system notifications, dispatching app-side updates
 * and optional sounds along the way. onReceive reads the intent extras into a PushNotification and
 * hands it to createNotification, which may first load friend data through the Scheduler and then
 * calls createActualNotification. That method either queues the notification with
 * PushNotificationsManager or builds it in a background AsyncTask, then posts it, broadcasts
 * updates and plays a sound on the main thread in onPostExecute. Conversation notifications use
 * the hash of the single-conversation URL as their id, so the static cancel helpers can remove
 * them using only a thread id.
 */
package com.vellevia.android.base;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.vellevia.android.BroadcastMessageHelper;
import com.vellevia.android.R;
import com.vellevia.android.base.localstorage.FileStorageManager;
import com.vellevia.android.base.pushnotifications.PushNotification;
import com.vellevia.android.base.pushnotifications.PushNotificationsManager;
import com.vellevia.android.base.routing.AppUrlCall;
import com.vellevia.android.base.routing.AppUrlHandler;
import com.vellevia.android.base.routing.AppUrlQueryParameters;
import com.vellevia.android.base.scheduling.Scheduler;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.sqlite.DatabaseHandler;
import com.vellevia.models.LightVellevia;
import com.squareup.picasso.Picasso;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import static com.vellevia.android.base.tools.Logger.LOG;

/**
 * Receives all intents and parse the push notification values.
 */
public class C2DMMessageReceiver extends BroadcastReceiver {

    /**
     * Supplies ids for notifications that are not tied to a conversation; starting at
     * Integer.MIN_VALUE makes the first id MIN_VALUE + 1, and the counter is static, so ids stay
     * unique across receiver instances within the process.
     */
    private static final AtomicInteger idGenerator = new AtomicInteger(Integer.MIN_VALUE);
    /**
     * Group key given to every notification that has a message thread id, so the platform can
     * bundle conversation notifications together.
     */
    private static final String NOTIFICATIONS_GROUP_CONVERSATIONS = "CONVERSATIONS";
    private static final String DEFAULT_TITLE = "Vellevia notification";

    /**
     * Only the "com.google.android.c2dm.intent.RECEIVE" action is processed; any other action is
     * just logged.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {

            if (LOG) Logger.Log(C2DMMessageReceiver.class, "onReceive", "Action:", action);
            String payload = intent.getStringExtra("payload");
            // nullToEmpty makes a missing extra compare as empty, so sound is requested only when
            // the extra is exactly "1".
            boolean playSound = CommonUtils.nullToEmpty(intent.getStringExtra("playSound")).equals("1");
            String type = intent.getStringExtra("action");
            String photo = intent.hasExtra("image") ? intent.getStringExtra("image") : null;
            String title = intent.hasExtra("title") ? intent.getStringExtra("title") : DEFAULT_TITLE;

            int notificationType;
            try {
                // A missing "t" extra passes null to parseInt, which throws NumberFormatException;
                // the catch then falls back to type 0, as it does for any non-numeric value.
                notificationType = Integer.parseInt(intent.getStringExtra("t"));
            } catch (Exception e) {
                if (LOG) Logger.report(getClass(), "onReceive", e);
                notificationType = 0;
            }

            // Integer.MIN_VALUE marks "no id"; createActualNotification checks for it to decide
            // whether an expanded thumbnail URL exists.
            int velleviaId = Integer.MIN_VALUE;
            if (intent.hasExtra("velleviaId")) {
                try {
                    velleviaId = Integer.parseInt(intent.getStringExtra("velleviaId"));
                } catch (Exception e) {
                    if (LOG) Logger.report(getClass(), "onReceive", e);
                }
            }

            createNotification(context, new PushNotification(title, photo, payload, playSound, type, intent.getExtras(), notificationType, velleviaId));

        } else {
            if (LOG) Logger.Log(C2DMMessageReceiver.class, "onReceive", "Unhandled action:", action);
        }
    }

    /**
     * Public entry point that can also be called from outside the receiver.
     */
    public static void createNotification(final Context context, final PushNotification pushNotification) {
        if (LOG) Logger.Log(C2DMMessageReceiver.class, "createNotification");

        try {
            if (pushNotification.getUri() != null) {
                final AppUrlCall methodCall = new AppUrlCall(pushNotification.getUri());
                final AppUrlQueryParameters queryParameters = methodCall.getQueryParameters();

                // Friends listed in the URI query must be loaded before the notification is built,
                // so building is moved into a scheduled API call.
                if (queryParameters.getFriendsUidsToLoad() != null && !queryParameters.getFriendsUidsToLoad().isEmpty()) {
                    if (LOG) {
                        Logger.Log(C2DMMessageReceiver.class, "createNotification", "Load Friends Uids first");
                    }

                    Scheduler.schedule(new Scheduler.APICall() {
                        @Override
                        public void _run() {
                            try {
                                // Whether the friend load succeeds or throws, the notification is
                                // still created, using the application context rather than the
                                // broadcast context.
                                DataHandler.userFriendsSpecific(getUid(), getAccessToken(), queryParameters.getFriendsUidsToLoad().toArray(new String[0]));
                                createActualNotification(VelleviaApplication.get(), pushNotification);
                            } catch (Exception e) {
                                if (LOG) Logger.report(C2DMMessageReceiver.class, "createNotification", e);
                                createActualNotification(VelleviaApplication.get(), pushNotification);
                            }
                        }
                    }, 0);
                    // Returning here keeps the immediate createActualNotification call below from
                    // posting a second copy.
                    return;
                }
            }
        } catch (Exception e) {
            // A failure while parsing the URI is reported and control falls through to build the
            // notification without loading friends.
            BugHandler.sendException(e);
        }

        createActualNotification(context, pushNotification);
    }

    /**
     * Cancels a conversation notification by rebuilding the same id that createActualNotification
     * assigns, the hashCode of the single-conversation URL; messageId does not affect which
     * notification is cancelled.
     */
    public static void onHandleMessageDelivered(String threadId, String messageId) {
        String url = AppUrlHandler.buildShowSingleConversationUrl(threadId);
        try {
            int notificationId = url.hashCode();
            Context context = VelleviaApplication.get();
            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(ns);
            mNotificationManager.cancel(notificationId);

        } catch (Exception e) {
            //if something goes wrong here just ignore.
        }
    }

    /**
     * Same cancellation as onHandleMessageDelivered, but deferred through the Scheduler with 5000
     * as the delay argument and with failures logged instead of ignored.
     */
    public static void onShowSingleConversation(final String threadId) {
        Scheduler.schedule(C2DMMessageReceiver.class, new Runnable() {
            @Override
            public void run() {
                String url = AppUrlHandler.buildShowSingleConversationUrl(threadId);
                try {
                    int notificationId = url.hashCode();
                    Context context = VelleviaApplication.get();
                    String ns = Context.NOTIFICATION_SERVICE;
                    NotificationManager mNotificationManager =
                            (NotificationManager) context.getSystemService(ns);
                    mNotificationManager.cancel(notificationId);
                } catch (Exception e) {
                    if (LOG) Logger.report(getClass(), "run", e);
                }
            }
        }, 5000);
    }

    /**
     * Builds a sample conversation notification for manual testing and bypasses
     * createNotification, so no friend loading takes place.
     */
    public static void createMockNotifications() {

        // Math.round(Math.random() * 10) gives 0 to 10, so repeated mocks spread over eleven
        // thread ids, and mocks that share a thread replace one another.
        String threadId = "Thread" + Math.round(Math.random() * 10);
        String messageId = "MessageId" + System.currentTimeMillis();

        String photo =
                Math.random() < 0.5 ?
                        "https://images.example/profile/sample_a.jpg" :
                        "https://images.example/profile/sample_b.jpg";
        // Type 1 and a non-sentinel id of 1 make the mock take the path that adds an expanded
        // thumbnail.
        PushNotification mock = new PushNotification("This is a title", photo, "This is text that should rendered for the notifications", true, "tt://threads/" + threadId + "/?mId=" + messageId, null, 1, 1);
        createActualNotification(VelleviaApplication.get(), mock);
    }

    /**
     * Builds and posts a notification. Every failure is reported rather than thrown, so a bad
     * payload never crashes the receiver.
     */
    public static void createActualNotification(final Context context, final PushNotification pushNotification) {
        try {
            if (LOG) Logger.Log(C2DMMessageReceiver.class, "createActualNotification");

            if (PushNotificationsManager.get().addPendingPushNotification(pushNotification)) {
                //queued as a pending push notification, so it isn't shown now.
                return;
            }

            // Blank or whitespace-only titles fall back to DEFAULT_TITLE, and blank photos become
            // null; null is what selects the image-free layout and skips image loading later.
            String title = pushNotification.getTitle() != null && pushNotification.getTitle().trim().length() > 0 ? pushNotification.getTitle() : DEFAULT_TITLE;
            final String photo = pushNotification.getPhoto() != null && pushNotification.getPhoto().trim().length() > 0 ? pushNotification.getPhoto() : null;
            final String payload = pushNotification.getPayload();
            // The sender's sound flag is ignored while notification sounds are muted in
            // PushNotificationsManager.
            final boolean playSound = pushNotification.isPlaySound() && !PushNotificationsManager.get().isNotificationSoundMuted();
            final String uri = pushNotification.getUri();
            final Bundle extras = pushNotification.getExtras();
            final RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    photo == null ? R.layout.notification_view_without_image : R.layout.notification_view);

            // An id is drawn from the counter even when a conversation id replaces it below.
            int notificationId = idGenerator.incrementAndGet();
            String threadId = null;
            // Message URLs get a stable id per thread: for a thread "Thread3", the id is
            // buildShowSingleConversationUrl("Thread3").hashCode(), so every new message in that
            // thread replaces the previous notification instead of stacking.
            if (uri != null && AppUrlHandler.get().isMessagesUrls(uri)) {
                AppUrlCall call = new AppUrlCall(uri);
                if (call.getParts() != null && call.getParts().length > 1) {
                    threadId = call.getParts()[1];
                    notificationId = AppUrlHandler.buildShowSingleConversationUrl(threadId).hashCode();
                }
            }

            // 640x237 is the thumbnail size requested from LightVellevia for the expanded view.
            final String expandedPhoto = pushNotification.getVelleviaId() == Integer.MIN_VALUE ? null : LightVellevia.getThumbnailUrl(pushNotification.getVelleviaId(), "640x237");
            // Copies into final locals so the anonymous AsyncTask can capture them.
            final String messageThreadId = threadId;
            final int finalNotificationId = notificationId;

            Intent nextIntent = null;
            try {
                // Appends notificationType to the URI using "&" if a query already exists,
                // otherwise "?". A null uri makes contains throw, which the catch handles.
                Uri parsedUri = Uri.parse(uri.contains("?") ? String.format("%s&%s=%s", uri, "notificationType", pushNotification.getTypeName()) : String.format("%s?%s=%s", uri, "notificationType", pushNotification.getTypeName()));
                nextIntent = new Intent(Intent.ACTION_VIEW, parsedUri);
            } catch (Exception e) {
                if (LOG) Logger.report(C2DMMessageReceiver.class, "createActualNotification", e);
                BugHandler.sendException(e);
            }
            // When no view intent could be built, tapping the notification opens the app's
            // launcher activity instead.
            final Intent finalNextIntent = nextIntent != null ? nextIntent : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

            if (LOG) Logger.Log(C2DMMessageReceiver.class, "onReceive", "createNotification payload:", payload);

            final long when = System.currentTimeMillis();
            new AsyncTask<Void, Void, Notification>() {
                // Loads an image from the app bundle or, failing that, from its URL, downsampled
                // so neither side is much above 400 pixels. Any failure to open or decode returns
                // null.
                public Bitmap toScaledForWeaable(String filePath) {
                    try {
                        final int wantedSize = 400;
                        float scaleFactor = 1;

                        //First decode with inJustDecodeBounds=true to check dimensions
                        final BitmapFactory.Options dbo = new BitmapFactory.Options();
                        // Bounds-only decoding reads the image dimensions without allocating
                        // pixels, which consumes the stream, so the image is opened a second time
                        // below for the real decode.
                        dbo.inJustDecodeBounds = true;
                        InputStream is = FileStorageManager.tryToOpenFromBundle(filePath);
                        if (is == null) {
                            URL url = new URL(filePath);
                            is = url.openStream();
                        }
                        try {
                            BitmapFactory.decodeStream(is, null, dbo);
                        } finally {
                            is.close();
                        }

                        int rotatedWidth = dbo.outWidth;
                        int rotatedHeight = dbo.outHeight;

                        if (rotatedWidth > wantedSize || rotatedHeight > wantedSize) {
                            float widthRatio = (float) rotatedWidth / wantedSize;
                            float heightRatio = (float) rotatedHeight / wantedSize;
                            // The larger ratio wins so both sides fit: a 1200x800 image gives
                            // ratios 3.0 and 2.0, so scaleFactor is 3.0; a 300x300 image keeps
                            // scaleFactor 1 and is decoded at full size.
                            scaleFactor = Math.max(widthRatio, heightRatio);
                        }


                        is = FileStorageManager.tryToOpenFromBundle(filePath);
                        if (is == null) {
                            URL url = new URL(filePath);
                            is = url.openStream();
                        }
                        try {
                            if (scaleFactor != 1) {
                                final BitmapFactory.Options bo = new BitmapFactory.Options();
                                // The cast truncates: a 900x300 image gives 2.25, which becomes
                                // inSampleSize 2.
                                bo.inSampleSize = (int) scaleFactor;
                                return BitmapFactory.decodeStream(is, null, bo);
                            } else {
                                return BitmapFactory.decodeStream(is);
                            }
                        } finally {
                            is.close();
                        }

                    } catch (Exception e) {
                        return null;
                    }
                }

                @Override
                protected Notification doInBackground(Void[] params) {
                    // Runs off the main thread because the image loads here may go to the network;
                    // a null result tells onPostExecute not to post anything.
                    Notification notification = null;
                    try {

                        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                        builder.setWhen(when);
                        if (!CommonUtils.isEmptyOrNull(messageThreadId)) {
                            builder.setGroup(NOTIFICATIONS_GROUP_CONVERSATIONS);
                        }

                        // Request code and flags are 0 for every notification; PendingIntents
                        // still differ when their intents carry different data URIs, because
                        // intent matching compares the data.
                        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, finalNextIntent, 0);
                        builder.setContentIntent(contentIntent);

                        // Wearable extras are added only when the small photo decodes; without it
                        // the notification has no wearable extender at all.
                        Bitmap mBitmap = toScaledForWeaable(photo);
                        if (mBitmap != null) {
                            final NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                                    .setHintHideIcon(false)
                                    .setContentIcon(R.drawable.v3_1_long_push_notifications_status_bar_notification_icon)
                                    .setBackground(mBitmap);

                            if (expandedPhoto != null) {
                                Bitmap expanded = toScaledForWeaable(expandedPhoto);
                                if (expanded != null) {
                                    NotificationCompat.BigPictureStyle secondPageStyle = new NotificationCompat.BigPictureStyle();
                                    secondPageStyle.setBigContentTitle(title);
                                    secondPageStyle.bigPicture(expanded);
                                    // The second page is built from the same builder, so the
                                    // BigPictureStyle set here stays on the builder and is also
                                    // part of the main notification built later.
                                    Notification secondPageNotification = builder.setStyle(secondPageStyle).build();
                                    wearableExtender.addPage(secondPageNotification);
                                }
                            }

                            // The playback action is added only when LOG is on, and only for type
                            // 1 notifications carrying a message id or, failing that, a
                            // transaction id.
                            if (LOG) {
                                try {
                                    if (pushNotification.getType() == 1) {
                                        AppUrlCall call = new AppUrlCall(pushNotification.getUri());
                                        String trId = call.getQueryParameters().getMessageId();
                                        if (CommonUtils.isEmptyOrNull(trId)) {
                                            trId = call.getQueryParameters().getTransactionId();
                                        }
                                        if (!CommonUtils.isEmptyOrNull(trId)) {
                                            String playbackAction = "tt://playback?trId=" + trId;
                                            Intent playbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(playbackAction));

                                            wearableExtender.addAction(new NotificationCompat.Action(R.drawable.v3_card_replay, "Playback", PendingIntent.getActivity(context, 0, playbackIntent, 0)));
                                        }
                                    }
                                } catch (Exception e) {
                                    // Errors in this logging-only branch go to DebugUtils instead
                                    // of aborting the notification.
                                    DebugUtils.throwIllegalStateInCaseOfDebug(e);
                                }
                            }


                            builder.extend(wearableExtender);
                        }

                        // The text is set on the shared RemoteViews before build; Picasso later
                        // fills the photo slot of the same views object.
                        remoteViews.setTextViewText(R.id.title, title);
                        remoteViews.setTextViewText(R.id.text, payload);

                        builder.setContentText(payload);
                        builder.setSmallIcon(R.drawable.v3_1_long_push_notifications_status_bar_notification_icon);
                        builder.setContentIntent(contentIntent);
                        builder.setContent(remoteViews);

                        builder.setTicker(payload);

                        // LED blinks 300 ms on and 1000 ms off in the given ARGB color.
                        int ledARGB = 0xFF14D561;
                        int ledOnMS = 300;
                        int ledOffMS = 1000;
                        builder.setLights(ledARGB, ledOnMS, ledOffMS);
                        // Auto-cancel removes the notification when it is tapped;
                        // setOnlyAlertOnce(false) lets a replacement with the same id alert again.
                        builder.setAutoCancel(true);
                        builder.setOnlyAlertOnce(false);
                        builder.setPriority(Notification.PRIORITY_DEFAULT);
                        notification = builder.build();

                        // The expanded view is attached to the built Notification itself, because
                        // it sets the bigContentView field rather than a builder option.
                        if (CommonUtils.isAdroidNewerThan16()) {
                            addExpandedView(context, notification, finalNotificationId, photo, expandedPhoto, title, payload);
                        }

                    } catch (Exception e) {
                        BugHandler.sendException(e);
                    }

                    return notification;
                }

                // Runs on the main thread after the build. App-side updates happen here even when
                // notification is null, and only posting, image loading and sound depend on it.
                @Override
                protected void onPostExecute(Notification notification) {
                    try {
                        StaticTools.resetUserHomeIncoming();
                        // getThreadFromUrl returns "" for anything that is not a message URL,
                        // never null.
                        String threadId = getThreadFromUrl(pushNotification.getUri());
                        // Type 5 with a message id in the query marks that message delivered.
                        // Without one, the extras are broadcast as a new message. Both branches
                        // flag a refresh.
                        if (pushNotification.getType() == 5) {
                            AppUrlCall call = new AppUrlCall(pushNotification.getUri());
                            if (call.getParts().length > 0) {
                                if (call.getQueryParameters() != null && call.getQueryParameters().getMessageId() != null) {
                                    final String messageId = call.getQueryParameters().getMessageId();
                                    onMessageDelivered(threadId, messageId);
                                } else {
                                    BroadcastMessageHelper.sendBroadcastMessageNewMessage(extras);
                                }
                                VelleviaSharedPreferences.setShouldUpdatePinnattas();
                            } else {
                                BroadcastMessageHelper.sendBroadcastMessageNewMessage(extras);
                                VelleviaSharedPreferences.setShouldUpdatePinnattas();
                            }
                        } else if (pushNotification.getType() == 1 ||
                                pushNotification.getType() == 2 ||
                                AppUrlHandler.get().isMessagesUrls(uri)) {
                            VelleviaSharedPreferences.setShouldUpdatePinnattas();
                            BroadcastMessageHelper.sendBroadcastMessageNewMessage(extras);
                        } else {
                            StaticTools.resetSuggestionsV3();
                        }

                        // The notification is suppressed only while the app is in the foreground
                        // and the conversation on screen is this notification's thread.
                        final boolean shouldShowNotification = (VelleviaSharedPreferences.isMinimized() || threadId == null || VelleviaSharedPreferences.getVisibleSignleConversationCurrentThreadId() == null || !VelleviaSharedPreferences.getVisibleSignleConversationCurrentThreadId().equals(threadId));

                        if (notification != null && shouldShowNotification) {

                            String ns = Context.NOTIFICATION_SERVICE;
                            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

                            mNotificationManager.notify(finalNotificationId, notification);

                            // The photo is loaded after notify: Picasso re-posts the notification
                            // under the same id once the image arrives, with the generic drawable
                            // as placeholder and error image.
                            if (photo != null) {
                                final Picasso p = Picasso.with(context);
                                p.load(photo)
                                        .placeholder(R.drawable.v3_1_long_push_notifications_generic)
                                        .error(R.drawable.v3_1_long_push_notifications_generic)
                                        .into(remoteViews, R.id.photo, finalNotificationId, notification);
                            }

                            if (!VelleviaSharedPreferences.isMinimized() && VelleviaSharedPreferences.getVisibleSignleConversationCurrentThreadId() != null && VelleviaSharedPreferences.getVisibleSignleConversationCurrentThreadId().equals(getThreadFromUrl(pushNotification.getUri()))) {
                                return;
                            }

                            // Sound is played by the app itself, separately from the notification,
                            // so it follows the mute and playSound rules above.
                            playSoundIfNeeded(notification, uri, playSound);
                        }
                    } catch (Exception e) {
                        if (LOG) Logger.report(C2DMMessageReceiver.class, "createNotification", e);
                    }
                }
            }.execute();

        } catch (Exception e) {
            BugHandler.sendException(e);
        }
    }

    /**
     * Marks the message delivered in the database first, then broadcasts, so receivers of the
     * broadcast see the updated row.
     */
    public static void onMessageDelivered(String threadId, String messageId) {
        if (LOG) Logger.Log(C2DMMessageReceiver.class, "onMessageDelivered", "threadId:", threadId, ", messageId:", messageId);
        DatabaseHandler.markMessageAsDelivered(messageId);
        BroadcastMessageHelper.sendBroadcastMessageDeliveredForThreadAndMessageId(threadId, messageId);
    }

    private static String getThreadFromUrl(String uri) {
        // The thread id is the second URI part; a message URL with fewer parts yields "", as does
        // an empty or non-message URI.
        return !CommonUtils.isEmptyOrNull(uri) && AppUrlHandler.get().isMessagesUrls(uri) ? (new AppUrlCall(uri).getParts().length > 1 ? new AppUrlCall(uri).getParts()[1] : "") : "";
    }

    private static void playSoundIfNeeded(Notification notification, String uri, boolean playSound) {
        if (playSound) {
            try {
                int soundToPlay;
                // Message URLs get the message sound; everything else gets the generic
                // notification sound.
                if (AppUrlHandler.get().isMessagesUrls(uri)) {
                    soundToPlay = R.raw.message_received;
                } else {
                    soundToPlay = R.raw.notification;
                }

                // Each call creates its own MediaPlayer on the music stream, and the completion
                // listener releases it once playback ends.
                MediaPlayer mediaPlayers = MediaPlayer.create(VelleviaApplication.get(), soundToPlay);
                mediaPlayers.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayers.start();
                mediaPlayers.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });


            } catch (Exception e) {
                // Failures go to the logger in logging builds and are sent to BugHandler
                // otherwise.
                if (LOG) {
                    Logger.report(C2DMMessageReceiver.class, "playSoundIfNeeded", e);
                } else {
                    BugHandler.sendException(e);
                }
            }
        }
    }

    /**
     * Called from doInBackground. It does nothing without an expanded photo, so notifications
     * without a content id keep the standard big view.
     */
    @SuppressLint("NewApi")
    private static void addExpandedView(final Context context, final Notification notification, final int notificationId, final String photo, final String expandedPhoto, final String title, final String body) {
        if (CommonUtils.isAdroidNewerThan16() && expandedPhoto != null) {
            final RemoteViews expandedView = new RemoteViews(context.getPackageName(), R.layout.notification_view_expanded);
            notification.bigContentView = expandedView;
            expandedView.setTextViewText(R.id.title, title);
            expandedView.setTextViewText(R.id.text, body);

            // Both images are loaded only when the small photo exists; otherwise the expanded view
            // shows just title and text.
            if (photo != null) {
                Handler mHandler = new Handler(Looper.getMainLooper());
                // Posted to the main looper because Picasso's into() must be called on the main
                // thread, and this method runs on the AsyncTask's worker thread.
                mHandler.post(new Runnable() {
                    public void run() {
                        final Picasso p = Picasso.with(context);
                        p.load(photo)
                                .placeholder(R.drawable.v3_1_long_push_notifications_generic)
                                .error(R.drawable.v3_1_long_push_notifications_generic)
                                .into(expandedView, R.id.photo, notificationId, notification);
                        // The large photo targets the same notification id, so each finished load
                        // refreshes the posted notification with the updated expanded view.
                        p.load(expandedPhoto)
                                .placeholder(R.drawable.v3_1_long_push_notifications_generic)
                                .error(R.drawable.v3_1_long_push_notifications_generic)
                                .into(expandedView, R.id.large_photo, notificationId, notification);
                    }
                });
            }
        }
    }
}
