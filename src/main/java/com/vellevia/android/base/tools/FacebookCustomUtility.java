/*
 * Connects the app to Facebook through the SDK's process-wide active Session: it reports app
 * activation, logs out, obtains read or publish permissions, and then exchanges the Facebook token
 * for an app profile. authorize and authorizePublish both reuse or build the active Session, check
 * their permission list, and then either start an SDK open or permission flow or continue
 * directly. Their status callbacks run an AsyncWaitingNetworkTask that calls me() for the Facebook
 * user id and then has DataHandler either link that account or sign in with it. The active Session
 * is global state shared by authorize, authorizePublish, logout and reset, and lastCall throttles
 * publishInstallAsync. scaleImage uses getOrientation to downscale and rotate a picked photo into
 * compressed bytes, and getBitmap decodes a URL through FlushedInputStream.
 */
package com.vellevia.android.base.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;

import com.facebook.AppEventsLogger;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.ConnectivityReceiver;
import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.ifs.OnPostConnectHandler;
import com.vellevia.android.tasks.AsyncWaitingNetworkTask;
import com.vellevia.models.UpdateProfile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An Utility facade class for an Facebook API's
 */
public abstract class FacebookCustomUtility {
    /**
     * Time in milliseconds of the last accepted publishInstallAsync call; it is volatile and only
     * written under the class lock.
     */
    private static volatile long lastCall = 0;
    private static AndroidHttpClient httpclient = null;
    /**
     * Upper bound that scaleImage uses to pick a sample size; the decoded image can still exceed
     * it because the ratio is truncated.
     */
    private static int MAX_IMAGE_DIMENSION = 720;

    /**
     * Activates app event logging with the app id resource, at most once per hour per process,
     * since the timestamp is static. Errors are sent to BugHandler, not thrown.
     */
    public static void publishInstallAsync(final BetterActivity activity) {
        Settings.setPlatformCompatibilityEnabled(true);
        synchronized (FacebookCustomUtility.class) {
            // at most once per hour
            if (System.currentTimeMillis() - lastCall < 3600000L) return;
            // The timestamp is stored before the activation attempt, so a call that fails still
            // blocks further attempts for the rest of the hour.
            lastCall = System.currentTimeMillis();
        }
        try {
            AppEventsLogger.activateApp(activity.getApplicationContext(), activity.getString(R.string.facebook_app_id));
        } catch (Exception e) {
            BugHandler.sendException(new IllegalStateException("Unexpected error occured while calling AppEventsLogger.activateApp", e));
        }
    }

    /**
     * The body is empty, so calling this has no effect.
     */
    public static void kill() {
    }

    /**
     * Closes any open active session and then clears the active session. Every exception is
     * reported to BugHandler and never reaches the caller.
     */
    public static void logout(final BetterActivity activity) {
        try {
            if (Logger.LOG) Logger.Log(FacebookCustomUtility.class, "logout");

            Session session = Session.getActiveSession();

            if (session != null && !session.isClosed()) {

                session.close();

                new Session.Builder( VelleviaApplication.get() ).setApplicationId(VelleviaApplication.get().getString(R.string.facebook_app_id)).build();

                if (!Session.getActiveSession().isClosed()) {
                    Session.getActiveSession().closeAndClearTokenInformation();
                }

                // With no active session, the next authorize or authorizePublish call builds a new
                // Session instead of reusing this one.
                Session.setActiveSession(null);

            }
            
        } catch (Exception e) {
            BugHandler.sendException(e);
        }
    }

    /**
     * Immutable holder that me() fills from the Graph user. Any field can be null when the Graph
     * response lacks it; email, for example, is read as a raw property.
     */
    public static class FacebookContact {
        private final String userId;
        private final String email;
        private final String firstName;
        private final String lastName;
        private final String birthdate;

        public FacebookContact(String userId, String email, String firstName, String lastName, String birthdate) {
            this.userId = userId;
            this.email = email;
            this.firstName = firstName;
            this.lastName = lastName;
            this.birthdate = birthdate;
        }

        public String getUserId() {
            return userId;
        }

        public String getEmail() {
            return email;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getBirthdate() {
            return birthdate;
        }
    }

    /**
     * All three hooks do nothing by default, so a subclass overrides only the ones it needs.
     */
    public static abstract class LoginListener {
        public void onCancel(final BetterActivity activity) {

        }

        protected void handleException(final BetterActivity activity, final Throwable throwable) {

        }

        protected void onSuccess(final BetterActivity activity) {

        }
    }

    public static final String HACK_ICON_URL = "http://www.facebookmobileweb.com/hackbook/img/facebook_icon_large.png";

    /**
     * Same as the full overload, with no success runnable and inBackground set to false.
     */
    public static synchronized void authorize(final BetterActivity _activity, final OnPostConnectHandler onPostConnect, final Runnable onFailure) {
        authorize(_activity, null, onPostConnect, onFailure, false);
    }

    /**
     * Requests the read permissions and then signs in or links the account on the backend. If
     * every read permission is already granted, the callback is invoked directly with OPENED.
     * Otherwise the SDK flow delivers state changes to the callback later. onFailure can run more
     * than once, because only the success path is guarded.
     */
    public static synchronized void authorize(final BetterActivity _activity, 
            final Runnable onPostFacebookSuccessfulResponse,
            final OnPostConnectHandler onPostConnect, 
            final Runnable onFailure,
            final boolean inBackground) {
        Settings.setPlatformCompatibilityEnabled(true);
        
        final Session.StatusCallback statusCallback = new Session.StatusCallback() {
            // Keeps a session that reports OPENED and then OPENED_TOKEN_UPDATED, or repeats a
            // state, from starting more than one backend call. It is guarded only on the success
            // branch.
            private final AtomicBoolean consumed = new AtomicBoolean(false);

            @Override
            public void call(final Session session, final SessionState state, final Exception exception) {
                if (exception != null) exception.printStackTrace();
                // Both closed states run onFailure on every delivery. Other states, such as
                // opening, fall through and are ignored.
                if (state == SessionState.CLOSED_LOGIN_FAILED || state == SessionState.CLOSED) {
                    if (onFailure != null) onFailure.run();
                } else if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {
                    synchronized (consumed) {
                        if (consumed.get()) return;
                        consumed.set(true);
                        // Unregistering stops further state changes from reaching this callback
                        // after the first success.
                        if (session != null) session.removeCallback(this);
                    }
                    if (onPostFacebookSuccessfulResponse != null) onPostFacebookSuccessfulResponse.run();
                    // The token is read when the callback runs, so the task uses the token current
                    // at that moment.
                    final String facebookAccessToken = session.getAccessToken();

                    new AsyncWaitingNetworkTask<Void, Void, UpdateProfile, BetterActivity>() {

                        @Override
                        protected BetterActivity getActivity() {
                            return _activity;
                        }

                        @Override
                        protected boolean isBackground() {
                            return inBackground;
                        }

                        @Override
                        protected UpdateProfile _doInBackground(final Void... params) throws IOException, BusinessException {
                            // Any Throwable is caught, including the BusinessException thrown just
                            // below, and replaced by the same generic connection-error
                            // BusinessException. Callers therefore cannot tell the causes apart.
                            try {
                                // me() blocks for a Graph round trip, which is why it runs here
                                // inside _doInBackground.
                                final FacebookContact user = FacebookCustomUtility.me(getActivity(), session);
                                if (user == null) {
                                    throw BusinessException.newInstance(R.string.v2_connection_error, "Facebook connection error!");
                                }
                                final UpdateProfile profile;
                                // This chooses between linking the Facebook account to the current
                                // uid and app token, and signing in with only the Facebook token
                                // and user id.
                                if (isLoggedIn()) {
                                    profile = DataHandler.wb_userAddFacebookContact(getUid(), getAccessToken(),
                                            facebookAccessToken,
                                            user.getUserId(),
                                            getActivity());
                                } else {
                                    profile = DataHandler.wb_userFacebookAuthentication(null,
                                            facebookAccessToken,
                                            user.getUserId(),
                                            getActivity());
                                }

                                return profile;
                            } catch (Throwable e) {
                                throw BusinessException.newInstance(R.string.v2_connection_error, "Facebook connection error!");
                            }
                        }

                        @Override
                        protected void onNoInternetMessageAndCancel() {
                            // When offline, the task cancels and the caller only gets onFailure.
                            if (onFailure != null) onFailure.run();
                        }

                        @Override
                        protected void _onPostExecute(final UpdateProfile userProfile) {
                            super._onPostExecute(userProfile);
                            // Exactly one of the two outcomes runs: the handler receives the
                            // profile on success, and onFailure runs on error.
                            if (!hasError()) {
                                if (onPostConnect != null) onPostConnect.handle(userProfile);
                            } else {
                                if (onFailure != null) onFailure.run();
                            }
                        }
                    }.executeIt();
                }
            }
        };

        // The active session is reused unless it is missing or closed; a replacement is installed
        // as the active session so later calls share it.
        Session session = Session.getActiveSession();
        if (session == null || session.isClosed()) {
            session = new Session.Builder(VelleviaApplication.get()).setApplicationId(VelleviaApplication.get().getString(R.string.facebook_app_id)).build();
            Session.setActiveSession(session);
        }

        // Permissions are refreshed before the check, so the check uses the latest grants.
        session.refreshPermissions();
        
        boolean hasMissingPermissions = false;
        if (session != null) {
            // One missing permission is enough to request the whole read list again.
            for (final String permission : VelleviaConstants.FACEBOOK_READ_PERMISSIONS) {
                if (!session.isPermissionGranted(permission)) {
                    hasMissingPermissions = true;
                    break;
                }
            }
        }
        
        if (hasMissingPermissions) {
            // A session that is not opened has to open with the permissions. An opened one only
            // asks for more. Both paths report back through statusCallback.
            if (!session.isOpened()) {
                final Session.OpenRequest sessionOpenRequest = new Session.OpenRequest(_activity)
                        .setDefaultAudience(SessionDefaultAudience.EVERYONE)
                        .setCallback(statusCallback)
                        .setPermissions(Arrays.asList(VelleviaConstants.FACEBOOK_READ_PERMISSIONS))
                        .setRequestCode(64206);
                session.openForRead(sessionOpenRequest);
            } else {
                final Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
                        _activity, Arrays.asList(VelleviaConstants.FACEBOOK_READ_PERMISSIONS)
                ).setDefaultAudience(SessionDefaultAudience.EVERYONE)
                .setCallback(statusCallback);
                session.requestNewReadPermissions(newPermissionsRequest);
            }
        } else {
            // With every read permission granted, no SDK flow runs. The callback is called
            // synchronously, and it starts the backend task at once.
            statusCallback.call(session, SessionState.OPENED, null);
        }
    }
    
    /**
     * Like authorize, but for the publish permissions. Missing permissions force a fresh session
     * and a publish open. With every permission granted, the handler gets the profile cached in
     * shared preferences and nothing goes over the network.
     */
    public static synchronized void authorizePublish(final BetterActivity _activity,
            final OnPostConnectHandler onPostConnect, final Runnable onFailure, final Runnable onFailureDueToAccountConflict) {
        
        final Session.StatusCallback statusCallback = new Session.StatusCallback() {
            
            // Guards both branches, so only the first outcome, success or failure, is acted on.
            // Any exception counts as a failure even when the state is open.
            private AtomicBoolean consumed = new AtomicBoolean(false);

            @Override
            public void call(final Session session, final SessionState state, final Exception exception) {
                if (state == SessionState.CLOSED_LOGIN_FAILED || state == SessionState.CLOSED
                        || exception != null) {
                    synchronized (consumed) {
                        if (consumed.get()) return;
                        consumed.set(true);
                    }
                    if (session != null) session.removeCallback(this);
                    if (onFailure != null) onFailure.run();
                } else if (state == SessionState.OPENED) {
                    synchronized (consumed) {
                        if (consumed.get()) return;
                        consumed.set(true);
                    }
                    if (session != null) session.removeCallback(this);
                    // Permissions are checked again after opening, because the user may grant only
                    // part of the list. In that case onFailure runs and no network call is made.
                    boolean hasMissingPermissions = false;
                    for (final String permission : VelleviaConstants.FACEBOOK_PUBLISH_PERMISSIONS) {
                        if (!session.isPermissionGranted(permission)) {
                            hasMissingPermissions = true;
                            break;
                        }
                    }
                    if (hasMissingPermissions) {
                        if (onFailure != null) onFailure.run();
                        return;
                    }

                    new AsyncWaitingNetworkTask<Void, Void, UpdateProfile, BetterActivity>() {

                        @Override
                        protected BetterActivity getActivity() {
                            return _activity;
                        }

                        @Override
                        protected boolean isBackground() {
                            // This task always runs in the background mode, whatever the caller
                            // does.
                            return true;
                        }

                        @Override
                        public void interrupt() {}

                        @Override
                        protected UpdateProfile _doInBackground(final Void... params) throws IOException, BusinessException {
                            final String facebookAccessToken = session.getAccessToken();

                            final FacebookContact user = FacebookCustomUtility.me(getActivity(), session);
                            if (user == null) {
                                throw BusinessException.newInstance(R.string.v2_connection_error, "Facebook connection error!");
                            }
                            final UpdateProfile profile;
                            if (isLoggedIn()) {
                                profile = DataHandler.wb_userAddFacebookContact(getUid(), getAccessToken(),
                                        facebookAccessToken,
                                        user.getUserId(),
                                        getActivity());
                            } else {
                                profile = DataHandler.wb_userFacebookAuthentication(null,
                                        facebookAccessToken,
                                        user.getUserId(),
                                        getActivity());
                            }
                            if (profile != null) {
                                // The handler is called from _doInBackground, before
                                // _onPostExecute, and only when the backend returned a profile.
                                onPostConnect.handle(profile);
                            }

                            return profile;
                        }

                        @Override
                        protected void onNoInternetMessageAndCancel() {
                            if (onFailure != null) onFailure.run();
                        }

                        @Override
                        protected void _onPostExecute(final UpdateProfile userProfile) {
                            super._onPostExecute(userProfile);
                            // On error, the session is closed and its token cleared first, so the
                            // next attempt starts clean. A non-BusinessException runs onFailure. A
                            // BusinessException whose code is the different-user message runs the
                            // conflict runnable. Any other BusinessException code runs neither.
                            if (hasError()) {
                                if (session != null && !session.isClosed()) {
                                    session.closeAndClearTokenInformation();
                                    Session.setActiveSession(null);
                                }
                                if (!(getException() instanceof BusinessException)) {
                                    if (onFailure != null) onFailure.run();
                                } else if (getException() instanceof BusinessException) {
                                    
                                    if (((BusinessException) getException()).getErrorCode().equals(R.string.v2_connecting_different_facebook_user_message)) {
                                        if (onFailureDueToAccountConflict != null) {
                                            onFailureDueToAccountConflict.run();
                                        }
                                    }
                                    
                                }
                            }
                        }
                    }.executeIt();
                }
            }
        };

        Session session = Session.getActiveSession();
        if (session == null || session.isClosed()) {
            session = new Session.Builder(VelleviaApplication.get()).setApplicationId(VelleviaApplication.get().getString(R.string.facebook_app_id)).build();
            Session.setActiveSession(session);
        }

        session.refreshPermissions();
        
        // The same all-or-nothing check as in authorize, applied to the publish list.
        boolean hasMissingPermissions = false;
        for (final String permission : VelleviaConstants.FACEBOOK_PUBLISH_PERMISSIONS) {
            if (!session.isPermissionGranted(permission)) {
                hasMissingPermissions = true;
                break;
            }
        }

        if (hasMissingPermissions) {//Do it only if there are missing permissions
            // An open session missing publish permissions is closed and replaced by a new active
            // session, so the publish flow starts fresh.
            if (session != null && !session.isClosed()) {//Start fresh
                session.close();
                session = new Session.Builder(VelleviaApplication.get()).setApplicationId(VelleviaApplication.get().getString(R.string.facebook_app_id)).build();
                Session.setActiveSession(session);//Force a new session
            }

            if (!session.isOpened()) {
                session.openForPublish(new Session.OpenRequest(_activity)
                .setDefaultAudience(SessionDefaultAudience.EVERYONE)
                        .setCallback(statusCallback)
                        .setPermissions(Arrays.asList(VelleviaConstants.FACEBOOK_PUBLISH_PERMISSIONS))
                        .setRequestCode(64206));
            } else {
                session.requestNewPublishPermissions(new Session.NewPermissionsRequest(_activity,
                        Arrays.asList(VelleviaConstants.FACEBOOK_PUBLISH_PERMISSIONS)).setCallback(statusCallback)
                        .setRequestCode(64206));
            }
        } else {
            //perms exist
            final UpdateProfile profile = VelleviaSharedPreferences.getUserProfile(_activity);
            // No status callback or network task runs in this branch; the handler is called
            // synchronously with the stored profile.
            onPostConnect.handle(profile);
        }
    }

    /**
     * When offline, it shows the no-internet dialog. When online, it tries a view intent for the
     * native app URI and falls back to the in-app web view if startActivity throws, for example
     * when no app handles that URI.
     */
    public static void likeUs(final Activity current) {
        /* Checking for the app connectivity */
        if (ConnectivityReceiver.isConnected()) {//the app is online
            final String nativeAppURL = "fb://profile/10000000000";

            try {

                final Intent nextIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(nativeAppURL));
                current.startActivity(nextIntent);

            } catch (Exception e) {//leave to go for a webview
                ActivitiesRouter.gotoWebView(current, "http://www.facebook.com/example-page");
            }

        } else {
            Dialogs.simpleNoInternet(current);
        }
    }


    /**
     * Fetches the current Facebook user synchronously, reopening a cached session if needed.
     */
    public static FacebookContact me(final BetterActivity _activity, Session session) throws BusinessException {

        // A session whose token is loaded from the cache but not opened is reopened from the
        // cache, so the request has a usable token. Only the local variable is replaced.
        if (session != null && session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
            session = Session.openActiveSessionFromCache(_activity);
        }
        // A one-element array lets the anonymous callback store its result, since captured locals
        // must be final.
        final FacebookContact[] facebookContact = new FacebookContact[] {null};
        final Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user,
                                    Response response) {
                if (user != null) {
                    facebookContact[0] = new FacebookContact(user.getId(), (String) user.getProperty("email"), user.getFirstName(), user.getLastName(), user.getBirthday());
                }
            }
        });

        // Blocks the calling thread until the request and its callback finish. The method returns
        // null when the response carries no user.
        request.executeAndWait();

        return facebookContact[0];
    }

    /**
     * Returns null on any failure, printing the exception instead of throwing it.
     */
    public static Bitmap getBitmap(final String url) {
        Bitmap bm = null;
        try {
            try {
                final URL aURL = new URL(url);
                final URLConnection conn = aURL.openConnection();
                conn.connect();
                final InputStream is = conn.getInputStream();
                final BufferedInputStream bis = new BufferedInputStream(is);
                // FlushedInputStream wraps the stream so that skips made during decoding are
                // completed instead of stopping early.
                bm = BitmapFactory.decodeStream(new FlushedInputStream(is));
                bis.close();
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            if (httpclient != null) {
                httpclient.close();
            }
        }
        return bm;
    }

    /**
     * Reads the photo twice through the content resolver: first for its size, then for its pixels.
     * It then rotates the bitmap if needed and compresses it to bytes by MIME type.
     */
    public static byte[] scaleImage(final Context context, final Uri photoUri) throws IOException {
        InputStream is = context.getContentResolver().openInputStream(photoUri);
        final BitmapFactory.Options dbo = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels. The stream
        // is used up by it, so the photo is opened again below.
        dbo.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, dbo);
        is.close();

        final int orientation = getOrientation(context, photoUri);

        int rotatedWidth, rotatedHeight;
        // For a quarter-turn rotation the sides are swapped, so the limit applies to the displayed
        // shape. For example, a stored 1000x600 image at 90 degrees counts as 600x1000.
        if (orientation == 90 || orientation == 270) {
            rotatedWidth = dbo.outHeight;
            rotatedHeight = dbo.outWidth;
        } else {
            rotatedWidth = dbo.outWidth;
            rotatedHeight = dbo.outHeight;
        }

        Bitmap srcBitmap;
        is = context.getContentResolver().openInputStream(photoUri);
        if (rotatedWidth > MAX_IMAGE_DIMENSION || rotatedHeight > MAX_IMAGE_DIMENSION) {
            final float widthRatio = ((float) rotatedWidth) / ((float) MAX_IMAGE_DIMENSION);
            final float heightRatio = ((float) rotatedHeight) / ((float) MAX_IMAGE_DIMENSION);
            final float maxRatio = Math.max(widthRatio, heightRatio);

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The larger ratio is truncated to an int. For example, 1500x1000 gives ratios 2.083
            // and 1.389, so the sample size is 2 and the image decodes at 750x500, still above
            // 720.
            options.inSampleSize = (int) maxRatio;
            srcBitmap = BitmapFactory.decodeStream(is, null, options);
        } else {
            srcBitmap = BitmapFactory.decodeStream(is);
        }
        is.close();

        /*
         * if the orientation is not 0 (or -1, which means we don't know), we
         * have to do a rotation.
         */
        if (orientation > 0) {
            final Matrix matrix = new Matrix();
            matrix.postRotate(orientation);

            // The filter flag smooths the rotated pixels. The result replaces srcBitmap, so only
            // the upright image is compressed.
            srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(),
                    matrix, true);
        }

        // PNG and JPEG are the only types written; for any other type nothing is written and an
        // empty array is returned. For PNG the quality value of 80 has no effect, since PNG is
        // lossless.
        final String type = context.getContentResolver().getType(photoUri);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (type.equals("image/png")) {
            srcBitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
        } else if (type.equals("image/jpg") || type.equals("image/jpeg")) {
            srcBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        }
        final byte[] bMapArray = baos.toByteArray();
        baos.close();
        return bMapArray;
    }

    /**
     * Returns the provider's orientation column in degrees, or -1 when the query gives no cursor
     * or not exactly one row. The cursor is closed on every path after it is obtained.
     */
    public static int getOrientation(final Context context, final Uri photoUri) {
        final Cursor cursor = context.getContentResolver().query(photoUri, new String[] {
            "orientation"
        }, null, null, null);
        if (cursor == null) {
            return -1;
        }

        try {
            if (cursor.getCount() != 1) {
                return -1;
            }

            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Falls back to reading single bytes when the wrapped stream's skip() makes no progress.
     */
    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(final InputStream inputStream) {
            super(inputStream);
        }

        /**
         * Repeats the skip until n bytes are skipped. When the wrapped skip makes no progress, one
         * byte is read to move forward. At end of stream it stops and returns less than n. For
         * example, with n = 10, if skip returns 4 and then 0, one byte is read, giving 5, and the
         * loop goes on.
         */
        @Override
        public long skip(final long n) throws IOException {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    final int b = read();
                    if (b < 0) {
                        break; // we reached EOF
                    } else {
                        bytesSkipped = 1; // we read one byte
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }




    /**
     * Closes and clears any live session, then clears the active session in every case, so the
     * next authorize call builds a new Session.
     */
    public synchronized static void reset(final BetterActivity ctx, final Bundle savedInstanceState) {
        final Session session = Session.getActiveSession();
        if (session != null && !session.isClosed()) {
            session.closeAndClearTokenInformation();
        }
        Session.setActiveSession(null);
    }

}
