/*
 * Gives the app's activities a shared abstract base that runs common work in final lifecycle,
 * result and key callbacks, then hands control to underscore-prefixed hooks (_onActivityResult,
 * _onKeyDown, _onPause, _onResume, _onDestroy) that subclasses override. onCreate may send a
 * logged-out user to the welcome screen and set skipCreation. When that flag is set,
 * setContentView does nothing, so the layout is never inflated. Instance state includes the queue
 * of AsyncTasks that onDestroy cancels, the key handlers that onKeyDown asks before its own
 * handling, and the UiLifecycleHelper. Static state spans all activities: the set of nextAction
 * values already opened, the emoticon preload runnable and the isKilled flag. It also offers
 * animation, dialog, intent-extra, font and typed findViewById helpers.
 */
package com.vellevia.android.base;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.zenlavo.android.ActCardGeneric;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.mobileapptracker.MobileAppTracker;
import com.vellevia.android.BroadcastMessageHelper;
import com.vellevia.android.MainActivity;
import com.vellevia.android.R;
import com.vellevia.android.base.localstorage.FileStorageManager;
import com.vellevia.android.base.routing.AppUrlHandler;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.Dialogs;
import com.vellevia.android.base.tools.FacebookCustomUtility;
import com.vellevia.android.base.tools.InAppPurchasesTools;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.base.tools.Player;
import com.vellevia.android.base.tools.Rating;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.home.HomeFragment;
import com.vellevia.android.ifs.BusinessExceptionHandler;
import com.vellevia.android.vellevia_overview.ActSendVellevia;
import com.vellevia.android.playback.SoundEngine;
import com.vellevia.android.tasks.LogoutTask;
import com.vellevia.android.tasks.VelleviaAsyncTask;
import com.vellevia.android.tasks.SendContactListTask;
import com.vellevia.android.tutorial.TutorialDirector;
import com.vellevia.android.tutorial.TutorialOverlay;
import com.vellevia.models.GetEmoticonsResponse;
import com.vellevia.models.UpdateProfile;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.normezo.sdk.NormeZo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import junit.framework.Assert;

/**
 * Implements BusinessExceptionHandler through handleBusinessException, which chooses one reaction
 * from the exception's flags.
 */
public abstract class BetterActivity extends Activity implements BusinessExceptionHandler {
	
	/**
	 * Static and shared by all instances. It is non-null while a preload is running or after one
	 * has fetched the emoticon list, so loadEmoticons starts at most one fetch until a fetch
	 * returns null and clears it again.
	 */
	private static Runnable LOAD_EMOTICONS;
	private static final int TAG_KEY_HINT = 100;
	/**
	 * On focus gain, a non-empty hint is moved into the view's tag and the visible hint is
	 * cleared. On focus loss, the tag is set back as the hint. If the field gains focus with an
	 * empty hint, the tag keeps whatever it held before, and that value becomes the hint when
	 * focus is lost.
	 */
	private static final View.OnFocusChangeListener hideHintOnFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (EditText.class.isInstance(v)) {
				EditText e = (EditText) v;
				if (hasFocus) {
					if (!CommonUtils.isEmptyOrNull(e.getHint())) {
						e.setTag(e.getHint());
						e.setHint("");
					}
				} else {
					String hint = (String) e.getTag();
					e.setHint(hint);
				}
			}
		}
	};

	/**
	 * Static, so a nextAction string opened by any activity is not opened again for the life of
	 * the process. All access locks on the set itself.
	 */
	private static final HashSet<String> CONSUMED_ACTIONS = new HashSet<String>();
	protected MobileAppTracker mobileAppTracker;
	/**
	 * Holds tasks added through onPreExecuteTask and removed through onPostExecuteTask; whatever
	 * is still queued is cancelled when the activity is destroyed. Every add, remove and iteration
	 * here also locks on the queue, so killTasks can remove entries without a task being added in
	 * the middle of its pass.
	 */
	private final ConcurrentLinkedQueue<AsyncTask> relatedTasks = new ConcurrentLinkedQueue<AsyncTask>();
	
	/**
	 * Asked in insertion order by onKeyDown; the first handler that returns true consumes the
	 * event, and later handlers are not asked.
	 */
	private final ArrayList<OnKeyDownHandler> onKeyDownHandlers = new ArrayList<BetterActivity.OnKeyDownHandler>();
	/**
	 * Static flag; while it is true, every subclass that reaches onResume calls finish on itself.
	 */
	public static boolean isKilled = false;	
	/**
	 * Set only in onCreate when a logged-out user is redirected to the welcome screen;
	 * setContentView checks it and returns early.
	 */
	private boolean skipCreation = false;



	/**
	 * Initializes the tracker. Only when the tracker has no advertising id yet does it collect
	 * device identifiers, and it does so on a new background thread so the caller is not blocked.
	 * An exception in the setup itself is logged and reported instead of being thrown.
	 */
	public void initializeMobileAppTracking(){

		try{

		MobileAppTracker.init(this.getApplicationContext(), "YOUR_ADVERTISER_ID", "YOUR_CONVERSION_KEY");
		mobileAppTracker = MobileAppTracker.getInstance();
		mobileAppTracker.setReferralSources(this);
		boolean isExistingUser = false;
		if(isExistingUser){
			mobileAppTracker.setExistingUser(true);
		}
		if(mobileAppTracker.getGoogleAdvertisingId() == null){


			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						try {
							// Each identifier is read in its own try block, so a failure in one
							// does not skip the others. Failures are passed to
							// DebugUtils.throwIllegalStateInCaseOfDebug, and anything that escapes
							// is reported by the outer catch.
							WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
							mobileAppTracker.setMacAddress(wm.getConnectionInfo().getMacAddress());
						} catch (Exception e) {
							DebugUtils.throwIllegalStateInCaseOfDebug(e);
						}
						try {
							TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
							String id = telephonyManager.getDeviceId();
							mobileAppTracker.setDeviceId(id);
						} catch(Exception e) {
							DebugUtils.throwIllegalStateInCaseOfDebug(e);
						}

						try {
							// When the advertising id cannot be read (I/O error, Play services
							// missing or needing repair, or a null result), the Settings.Secure
							// ANDROID_ID is sent instead.
							AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
							mobileAppTracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
						} catch(IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | NullPointerException e) {
							mobileAppTracker.setAndroidId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
						}	
					} catch (Exception e) {
						BugHandler.sendException(e);
					}
				}
			}).start();

		}

		}catch(Exception e){
			if (Logger.LOG) {
				Logger.report(getClass(), "initializeMobileAppTracking", e);
			}

			BugHandler.sendException(e);
		}


	}


	protected final String getUId() {
		return VelleviaSharedPreferences.getUId(this);
	}

	protected final String getAccessToken() {
		return VelleviaSharedPreferences.getAccessToken(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
    		// The action-bar home button finishes any activity other than MainActivity. For
    		// MainActivity this case has no return, so execution falls through to default and the
    		// platform handling.
    		case android.R.id.home: {
    			if (!MainActivity.class.isInstance(this)) {
    				goBack();
    				return true;
    			}
    		}
    		default: {
    			return super.onOptionsItemSelected(item);
    		} 
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Opens the rating dialog directly when the intent asks for it
		if (intent != null && intent.getExtras() != null){
			if (intent.getExtras().containsKey("show_rating")) {
				Rating.showRateDialogNow(getActivity());
			}
		}
	}
	
	/**
	 * Final and returns false, so onStart and onStop register and unregister with NormeZo in every
	 * subclass.
	 */
	protected final boolean skipNormeZo(){
		return false;
	}

	
	@Override
	protected void onStart() {
		// super.onStart is inside the try block, so an exception from it is wrapped with the class
		// name and reported rather than crashing the activity. onStop below follows the same
		// pattern.
		try {
			super.onStart();
			Statistics.onStart(this);
			// Feed NormeZo
			if (!skipNormeZo()) {
				NormeZo.register(this);
			}
		} catch (Exception e) {
			BugHandler.sendException(new Exception("onStart of "+this.getClass().getSimpleName(), e));
		}
	}
	
	@Override
	protected void onStop() {
		try {
			super.onStop();
			Statistics.onStop(this);
			if (!skipNormeZo()) {
				NormeZo.unRegister(this);
			}
		} catch (Exception e) {
			BugHandler.sendException(new Exception("onStop of "+this.getClass().getSimpleName(), e));
		}
	}
	
	/**
	 * Returns the live queue, not a copy; code that iterates it can lock on it the way killTasks
	 * does.
	 */
	public final ConcurrentLinkedQueue<AsyncTask> getRelatedTasks() {
		return relatedTasks;
	}
	
	/**
	 * Adds the task to the queue that onDestroy cancels; onPostExecuteTask takes it out again, so
	 * only unfinished tasks stay queued.
	 */
	public void onPreExecuteTask(AsyncTask task) {
		synchronized (relatedTasks) {
			relatedTasks.add(task);
		}
	}
	
	public void onPostExecuteTask(AsyncTask task) {
		synchronized (relatedTasks) {
			relatedTasks.remove(task);
		}
	}
	
	/**
	 * A null task is ignored.
	 */
	protected void cancelTask(AsyncTask task) {
		if (task != null) {
			CommonUtils.cancelTask(task);
		}
	}
	
	/**
	 * Cancels and removes only those queued tasks that are an instance of at least one of the
	 * given types. The inner break stops after the first matching type, so a task is removed only
	 * once. Calling with no types cancels nothing. If cancelling a task fails, the error is
	 * printed and the task is still removed.
	 */
	protected void killTasks(Class<? extends AsyncTask>... taskTypes) {
		synchronized (relatedTasks) {
			Iterator<AsyncTask> iter = relatedTasks.iterator();
			while (iter.hasNext()) {
				AsyncTask task = iter.next();
				for (Class<? extends AsyncTask> type : taskTypes) {
					if (type.isInstance(task)) {
						try {
							CommonUtils.cancelTask(task);
						} catch (Exception e) {
							e.printStackTrace();
						}
						iter.remove();
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Called from onDestroy; it cancels every queued task, empties the queue and logs how many
	 * milliseconds the pass took.
	 */
	private void killTasks() {
		long start = System.currentTimeMillis();
		synchronized (relatedTasks) {
			Iterator<AsyncTask> iter = relatedTasks.iterator();
			while (iter.hasNext()) {
				AsyncTask task = iter.next();
				try {
					CommonUtils.cancelTask(task);
				} catch (Exception e) {
					e.printStackTrace();
				}
				iter.remove();
			}
		}
		if (Logger.LOG) {
			Logger.Log(getClass(), "killTasks", "took:", System.currentTimeMillis() - start, "ms");
		}
	}
	
	
	/**
	 * Player and ActLoadingPlayer skip uiLifecycleHelper entirely. onCreate, onSaveInstanceState,
	 * onPause, onResume, onDestroy and onActivityResult all check this before they use the helper.
	 */
	protected boolean skipFacebook() {
		return ActLoadingPlayer.class.isInstance(this) || Player.class.isInstance(this);
	}
	
	public BetterActivity getActivity() {
		return this;
	}
	
	
	protected void onContactListChanged() {}
	
	/**
	 * Runs after a login or signup. It records the login, sets the tutorial flag from the profile,
	 * and hides the keyboard through runOnUiThread so the call works from any thread. It then
	 * routes to the tutorial or to home.
	 */
	public void onPostConnect(UpdateProfile profile) {
		StaticTools.onLogin(this);
		HomeFragment.onPostConnect();
		TutorialDirector.setTutorialPlaybackRequired(profile.checkIfTutorialPlaybackRequired());
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CommonUtils.hideKeyboard(getActivity(), getContainerView());
			}
		});
		
		// Push registration and the update flag are set only when the application is already
		// initialized and the login came from the welcome, FAQ, custom signup or web
		// authentication screen. onCreate excludes exactly these screens, together with ActRouter,
		// from initialize.
		if (VelleviaApplication.isInitialized.get()) {
			if (ActWelcome.class.isInstance(this) || ActWelcomeFaq.class.isInstance(this) || ActSignupCustom.class.isInstance(this) || ActWebViewAuthentication.class.isInstance(this)) {
				VelleviaSharedPreferences.setShouldUpdatePinnattas();
				C2DMRegistrationReceiver.startC2DM(this);
			}
		}
		if (profile.isFromSignup()) {
			Statistics.onSignupCompleted(profile);
		}

		BroadcastMessageHelper.sendBroadcaseMessageHomeNotificationsReset();
		
		// This activity is finished only on the tutorial path.
		if (TutorialDirector.isTutorialPlaybackRequired()) {
			ActivitiesRouter.gotoTutorial(getActivity());
			finish();
		} else {
			ActivitiesRouter.gotoHome(getActivity());
		}
	}

	/**
	 * Final so that every result passes through the shared checks. Subclasses get their turn in
	 * _onActivityResult, which runs last and is still reached after the finish caused by result
	 * code 555.
	 */
	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (Logger.LOG) {
			Logger.Log(getClass(), "onActivityResult", "requestCode: ", requestCode, " resultCode:", resultCode);
		}
		
		// Result code 555 is passed on to this activity's caller and the activity finishes;
		// processing of the result continues below.
		if(resultCode == 555){
			setResult(resultCode);
			finish();
		}
		
		if (requestCode == 1002 ) {
			DebugUtils.throwIllegalStateInCaseOfDebug("Unsupported RequestCode GOOGLE_REQUEST_CODE");
		}
		
		// Only results with this request code are given to uiLifecycleHelper, and a failure there
		// is only logged.
		final int VALUE_FACEBOOK_AUTHORIZE_ACTIVITY = 64206;
		if (!skipFacebook() && requestCode == VALUE_FACEBOOK_AUTHORIZE_ACTIVITY ) {
			try {
				uiLifecycleHelper.onActivityResult(requestCode, resultCode, data);
				if (Logger.LOG) {
					Logger.Log(getClass(), "onActivityResult", "RequestCode: ", requestCode, " ResultCode: ", resultCode, " Data:", data);
				}
			} catch (Exception e) {
				if (Logger.LOG) {
					Logger.report(getClass(), "onActivityResult", e);
				}
			}
		}
		
		// Request codes 1 and 2 accept only RESULT_OK or RESULT_CANCELED. Any other result code is
		// sent to the debug check without stopping the flow.
		if (requestCode == 1 || requestCode == 2) {
			//requestCode == 1  --> is from option menu
			switch (resultCode) {
			case Activity.RESULT_OK:
			case Activity.RESULT_CANCELED:
				break;
			default:
				DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected result code: "+resultCode+" of Menu");
				break;
			}
		}
		
		_onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The default handling gives purchase results (request code 1001) to the in-app payments
	 * helper when this activity implements InAppPurchaseHelper and its helper is non-null. An
	 * override that does not call super loses this handling.
	 */
	protected void _onActivityResult(int requestCode, int resultCode, Intent data) {
		final int REQUEST_CODE_BUY_PRODUCT = 1001;
		
		if (requestCode == REQUEST_CODE_BUY_PRODUCT && this instanceof InAppPurchasesTools.InAppPurchaseHelper) {
			if (Logger.LOG) {
				Logger.Log(getClass(), "_onActivityResult", "It is an InAppPurchaseActivity");
			}
			InAppPurchasesTools.InAppPurchaseHelper iapActivity = (InAppPurchasesTools.InAppPurchaseHelper) this;
			if (iapActivity.getInAppPaymentsHelper() != null) {
				if (iapActivity.getInAppPaymentsHelper().handleActivityResult(requestCode, resultCode, data)) {
					return;
				}
			}
		}
	}
	
	
	public void gotoStore(View v) {
		ActivitiesRouter.gotoStore(this);
	}
	
	public void gotoBirthdayStore(View v, boolean fromActionUrl) {
		ActivitiesRouter.gotoCategory(this, 19, null, fromActionUrl);
	}
	
	public void showHome(View v) {
		ActivitiesRouter.gotoHome(getActivity());
	}
	
	/**
	 * A handler that is already registered (compared by equals) is not added again, so each
	 * handler is asked once per key event.
	 */
	public void addOnKeyDownHandler(OnKeyDownHandler handler) {
		if (!onKeyDownHandlers.contains(handler)) {
			onKeyDownHandlers.add(handler);
		}
	}
	
	public void removeOnKeyDownHandler(OnKeyDownHandler handler) {
		onKeyDownHandlers.remove(handler);
	}
	
	/**
	 * Order of handling: registered handlers first. Then BACK with a fragment back stack goes to
	 * super.onKeyDown but is always reported as handled. Then _onKeyDown runs, and the MENU key is
	 * swallowed while the user is logged in. Example: BACK with two back-stack entries and no
	 * handler consuming it calls super.onKeyDown and returns true, whatever super returned.
	 */
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		for (OnKeyDownHandler handler : onKeyDownHandlers) {
			if (handler.onKeyDown(keyCode, event)) {
				return true;
			}
		}
		if (keyCode == KeyEvent.KEYCODE_BACK && getFragmentManager().getBackStackEntryCount() > 0) { // backstack is processed in Fragments
			super.onKeyDown(keyCode, event);
		}
		else if (!_onKeyDown(keyCode, event) && !(keyCode == KeyEvent.KEYCODE_MENU && VelleviaSharedPreferences.isLoggedIn(getApplicationContext()))) {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	/**
	 * Return true to mark the key as handled. The default false passes it on to the MENU check and
	 * the platform.
	 */
	protected boolean _onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	/**
	 * onPostFinish runs after super.finish on every call, including those made from goBack,
	 * onActivityResult and onResume.
	 */
	@Override
	public void finish() {
		if (Logger.LOG) {
			Logger.Log(getClass(), "finish", "");
		}
		super.finish();
		onPostFinish();
	}
	
	protected void onPostFinish() {}
	
	public void showInfo(String _title, String _body) {
		Dialogs.showWarningDialog(_title, _body, this);
	}
	
	public void showInfo(String _title, String _body, Runnable onClose) {
		Dialogs.showWarningDialog(_title, _body, onClose, this);
	}
	
	public void showWarningDialog(String message) {
		showInfo(getString(R.string.v2_warning), message);
	}
	
	/** Animations */
	
	/**
	 * Show or Hide buttons from bottom end
	 * 
	 * @param shouldShow
	 * @param button
	 * @param body
	 * @param onPre only executed if animation was really played not skipped!
	 * @param onPost called when the animation has finished; not called when the button already has the requested visibility
	 */
	public void showHideButtonsFromBottom(boolean shouldShow, final View button, final View body, Runnable onPre, final Runnable onPost) {
		// body must sit in a RelativeLayout, since its layout params are cast, and button needs an
		// id. When showing, body is pinned above button only after the slide-up ends. When hiding,
		// the rule is cleared first, so body grows into the space while button slides down.
		final RelativeLayout.LayoutParams containerLayout = (RelativeLayout.LayoutParams) body.getLayoutParams();
		if (shouldShow) {
			if (button.getVisibility() != View.VISIBLE) {
				slideUp(button, onPre, new Runnable() {
					@Override
					public void run() {
						button.setVisibility(View.VISIBLE);
						containerLayout.addRule(RelativeLayout.ABOVE, button.getId());
						body.requestLayout();
						if (onPost != null) {
							onPost.run();
						}
					}
				});
			}
		}
		else {
			if (button.getVisibility() != View.GONE) {
				containerLayout.addRule(RelativeLayout.ABOVE, 0);
				body.requestLayout();
				slideDown(button, onPre, new Runnable() {
					@Override
					public void run() {
						button.setVisibility(View.GONE);
						if (onPost != null) {
							onPost.run();
						}
					}
				});
			}
		}
	}
	

	public void slideUp(View v, Runnable onBeforeShow, Runnable onShow) {
		CommonUtils.playAnimation(v, 
				AnimationUtils.loadAnimation(this, R.anim.v1_popup_show), 
				false,
				onBeforeShow, 
				onShow);
	}
	
	public void slideDown(View v, Runnable onBeforeHide, Runnable onHide) {
		CommonUtils.playAnimation(v, 
				AnimationUtils.loadAnimation(this, R.anim.v1_popup_hide), 
				true,
				onBeforeHide, 
				onHide, 
				onBeforeHide == null ? 0L : 300L);
	}
	
	public void fadeIn(View v, Runnable onShow) {
		CommonUtils.playAnimation(v, 
				AnimationUtils.loadAnimation(this, R.anim.v2_fade_in), 
				false,
				null,
				onShow);
	}
	
	public void fadeInOneSecond(View v, Runnable onShow, int delayBeforeAnimation) {
		CommonUtils.playAnimation(v, 
				AnimationUtils.loadAnimation(this, R.anim.v2_3_fade_in_one_second),
				1000,
				false,
				null,
				onShow,
				delayBeforeAnimation);
	}
	
	public void zoomInFromZero(View v, Runnable onShow){
		CommonUtils.playAnimation(v, 
				AnimationUtils.loadAnimation(this, R.anim.v2_zoom_in_from_zero),
				false,
				null,
				onShow);
	}
	
	/**
	 * A null view is ignored, and onHide is not run for it. A view that is not VISIBLE skips the
	 * animation and runs onHide immediately.
	 */
	public void fadeOut(View v, Runnable onHide) {
		if (v != null) {
			if (v.getVisibility() == View.VISIBLE) {
				CommonUtils.playAnimation(v, 
						AnimationUtils.loadAnimation(this, R.anim.v2_fade_out), 
						true,
						null,
						onHide);
			} else {
				if (onHide != null) {
					onHide.run();
				}
			}
		}
	}
	

	/**
	 * The 300 ms set here replaces the duration from the animation resource. removeEntryAction
	 * runs only in onAnimationEnd, so the entry is removed after the row has slid out; it must not
	 * be null.
	 */
	public static void animateRemoveRow(Activity activity, final View rowToRemove, 
			final Runnable removeEntryAction) {
		final Animation anim = AnimationUtils.loadAnimation(activity, R.anim.v1_slide_out_right);
		anim.setDuration(300);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {
				removeEntryAction.run();
			}
		});
		rowToRemove.startAnimation(anim);
	}
	
	
	/** ---> Activity lifecycle stuff <--- */
	
	protected boolean skipCreation() {
		return skipCreation;
	}
	
	/**
	 * Order matters. First, the application is initialized for every screen except the login-flow
	 * screens and ActRouter. Then, except on the web auth, FAQ and photo chooser screens, a
	 * logged-out user who is not already on welcome or custom signup is sent to welcome. In that
	 * case the method returns with skipCreation set and uiLifecycleHelper still null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Logger.LOG) {
			Logger.Log(getClass(), "onCreate", "lifecycle");
		}
		super.onCreate(savedInstanceState);
		if (getApplication() instanceof VelleviaApplication && !ActWelcome.class.isInstance(this) && !ActWelcomeFaq.class.isInstance(this) && !ActSignupCustom.class.isInstance(this) && !ActWebViewAuthentication.class.isInstance(this) && !ActRouter.class.isInstance(this)) {
			((VelleviaApplication) getApplication()).initialize();
		}
		if (!ActWebViewAuthentication.class.isInstance(this) && !ActWelcomeFaq.class.isInstance(this) && !ActPhotoChooseOrTake.class.isInstance(this)) {
			if (ActWelcome.class.isInstance(this)
					|| ActSignupCustom.class.isInstance(this)
					|| VelleviaSharedPreferences.isLoggedIn(this)) { 
				// either we are already logged in or we are trying to login so do nothing
			}
			else {
				ActivitiesRouter.gotoWelcome(this, null, null);
				skipCreation = true;
				return;				
			}
		}
		
		// The helper's status callback ignores every session change; publishInstallAsync runs on
		// each creation that reaches this point.
		if (!skipFacebook()) {
			uiLifecycleHelper = new UiLifecycleHelper(this, new Session.StatusCallback() {
				@Override 
				public void call(Session _session, SessionState state, Exception exception) {}
			});
			FacebookCustomUtility.publishInstallAsync(this);
		}
		if (!shouldSkipInAppInitialization() && this instanceof InAppPurchasesTools.InAppPurchaseHelper) {
			InAppPurchasesTools.initializeInAppPaymentsHelper(((InAppPurchasesTools.InAppPurchaseHelper) this), null);
		}
		
	}
	
	/**
	 * Gates the in-app hooks in onResume and _onDestroy. shouldSkipInAppInitialization gates only
	 * the setup in onCreate; both default to false.
	 */
	protected boolean shouldSkipInApp() {
		return false;
	}
	
	protected boolean shouldSkipInAppInitialization() {
		return false;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Any failure, including one in super, is reported and swallowed.
		try {
			super.onSaveInstanceState(outState);
			if (!skipFacebook()) {
				uiLifecycleHelper.onSaveInstanceState(outState);
			}
		} catch(Exception e) {
			BugHandler.sendException(e); 
		}
	}
	
	
	/**
	 * Pre-Loads the Emoticons so that we have enough at the time the user enters the emoticons menu
	 */
	public void loadEmoticons() {
		// Fetches the emoticon list in the background, then on the UI thread loads each image
		// through Picasso without displaying it. This runs as two chains, previews and full files.
		// Each chain moves to its next emoticon when the previous load succeeds or fails, so each
		// chain has one request in flight at a time.
		synchronized (BetterActivity.class) {
			if (LOAD_EMOTICONS == null) {
				LOAD_EMOTICONS = new Runnable() {
					@Override
					public void run() {
						try {
							GetEmoticonsResponse emoticons = DataHandler.wb_getAllEmoticons(VelleviaSharedPreferences.getUId(getApplicationContext()), VelleviaSharedPreferences.getAccessToken(getApplicationContext()));
							// A null response clears LOAD_EMOTICONS so the next call tries again.
							// After a success it stays set, and later calls do nothing.
							if (emoticons == null) { // try again next time
								LOAD_EMOTICONS = null;
							} else {
								// Picasso's into() must be called on the main thread; the downloads still run on Picasso's threads.
								runOnUiThread(new Runnable() { @Override public void run() {
								// Two separate copies, so the preview chain and the file chain
								// each remove items from their own list.
								final List<GetEmoticonsResponse.Emoticon> remainingPreviewEmoticons = new ArrayList<GetEmoticonsResponse.Emoticon>(emoticons.getEmoticons());
								final List<GetEmoticonsResponse.Emoticon> remainingEmoticons = new ArrayList<GetEmoticonsResponse.Emoticon>(emoticons.getEmoticons());	
								Target onPreviewDownloaded = new Target() {
									private void next() {
										synchronized (remainingPreviewEmoticons) {
											if (remainingPreviewEmoticons.size() > 0) {
												GetEmoticonsResponse.Emoticon e = remainingPreviewEmoticons.remove(0);
												if (e.isBundled()) {
													// A bundled emoticon needs no download, so the chain
													// moves on at once by calling its own callback
													// directly.
													onBitmapLoaded(null, null);
												} else {
													String url = emoticons.getEmoticonsBaseUrl()+e.getPreview();
													Picasso.with(getApplicationContext())
														.load(url)
														.config(Bitmap.Config.RGB_565)
														.into(this);
												}
											}
										}
									}
									@Override
									public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadFrom) {
										next();
									}
									@Override
									public void onBitmapFailed(Drawable errorDrawable) {
										next();
									}
									@Override
									public void onPrepareLoad(Drawable placeHolderDrawable) {}
								};
								// Starts the preview chain; every later item is taken by next()
								// from the callbacks.
								if (remainingPreviewEmoticons.size() > 0) {
									GetEmoticonsResponse.Emoticon e = remainingPreviewEmoticons.remove(0);
									if (e.isBundled()) {
										onPreviewDownloaded.onBitmapLoaded(null, null);
									} else {
										Picasso.with(getApplicationContext())
											.load(emoticons.getEmoticonsBaseUrl()+e.getPreview())
											.config(Bitmap.Config.RGB_565)
											.into(onPreviewDownloaded);
									}
								}
								Target onActualDownloaded = new Target() {
									private void next() {
										synchronized (remainingEmoticons) {
											if (remainingEmoticons.size() > 0) {
												GetEmoticonsResponse.Emoticon e = remainingEmoticons.remove(0);
												if (e.isBundled()) {
													onBitmapLoaded(null, null);
												} else {
													String url = emoticons.getEmoticonsBaseUrl()+e.getFile();
													Picasso.with(getApplicationContext())
														.load(url)
														.config(Bitmap.Config.RGB_565)
														.into(this);
												}
											}
										}
									}
									@Override
									public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadFrom) {
										next();
									}
									@Override
									public void onBitmapFailed(Drawable errorDrawable) {
										next();
									}
									@Override
									public void onPrepareLoad(Drawable placeHolderDrawable) {}
								};
								// Starts the file chain with the first emoticon's file; later
								// items are taken in next().
								if (remainingEmoticons.size() > 0) {
									GetEmoticonsResponse.Emoticon e = remainingEmoticons.remove(0);
									Picasso.with(getApplicationContext())
										.load(emoticons.getEmoticonsBaseUrl()+e.getFile())
										.config(Bitmap.Config.RGB_565)
										.into(onActualDownloaded);
									
								}
								}});
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				VelleviaAsyncTask.async(LOAD_EMOTICONS);
			}
		}
	}
	
	protected ViewGroup getContainerView() {
		return (ViewGroup) findViewById(R.id.container);
	}
	
	/**
	 * Walks the view tree depth first. Each TextView, including subclasses such as Button and
	 * EditText, gets the light face unless its current style is exactly BOLD, which gets the
	 * regular face. Example: a BOLD_ITALIC label has style 3, not 1, so it gets light. Each call
	 * has its own try block, so an exception stops only that call's subtree. Each recursive call
	 * also logs its own timing.
	 */
	public static void overrideFonts(final Context context, final View v) {
		long start = System.currentTimeMillis();
		try {
            if (v instanceof ViewGroup) {
               ViewGroup vg = (ViewGroup) v;
               for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(context, child);
               }
            } else if (v instanceof TextView) {
               TextView t = (TextView) v;
               if (t.getTypeface() == null) {
            	   t.setTypeface(TypeFaces.createDefaultLight(context));
               }
               else {
                   switch (t.getTypeface().getStyle()) {
                    case Typeface.BOLD: {
                    	t.setTypeface(TypeFaces.createDefaultRegular(context));
                    	break;
                    }
                    default: {
                    	t.setTypeface(TypeFaces.createDefaultLight(context));
                    	break;
                    }
                    }
               }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	if (Logger.LOG) {
        		Logger.Log(context.getClass(), "overrideFonts", "took:", System.currentTimeMillis() - start);
        	}
        }
	}
	
	/**
	 * Stops the in-app payments helper unless shouldSkipInApp is true; a failure here is only
	 * logged. Overrides run first in __onDestroy.
	 */
	protected void _onDestroy() {
		if (Logger.LOG) {
			Logger.Log(getClass(), "_onDestroy");
		}
		if (!shouldSkipInApp() && this instanceof InAppPurchasesTools.InAppPurchaseHelper) {
			try {
				InAppPurchasesTools.stopInAppPaymentsHelper(((InAppPurchasesTools.InAppPurchaseHelper) this));
			} catch (Exception e) {
				if (Logger.LOG) {
					Logger.Log(getClass(), "_onDestroy", e);
				}
			}
		}
	}
	
	/**
	 * Subclass cleanup runs first. Sounds are released except on Player, ActCardGeneric and
	 * ActSendVellevia. Last, every drawable in the window's view tree is dropped.
	 */
	protected final void __onDestroy() {
		_onDestroy();
		if (!Player.class.isInstance(this) && !ActCardGeneric.class.isInstance(this) && !ActSendVellevia.class.isInstance(this)) {
			SoundEngine.sharedEngine().releaseAll();
		}
		// Runs after _onDestroy, so subclass cleanup still sees the views with their drawables
		// attached.
		nullViewDrawablesRecursive(getWindow().getDecorView());
	}
	
	/**
	 * Every view is cast to ViewGroup; for a plain View the cast throws, which is caught and
	 * treated as having no children. Children are cleared before their parent.
	 */
	private void nullViewDrawablesRecursive(View view) {
		if (view != null) {
		    try {
			    ViewGroup viewGroup = (ViewGroup) view;
			    int childCount = viewGroup.getChildCount();
			    for (int index = 0; index < childCount; index++) {
			        View child = viewGroup.getChildAt(index);
			        nullViewDrawablesRecursive(child);
			    }
		    } catch (Exception e) {}
		    nullViewDrawable(view);
		}
	}
	/**
	 * The background is cleared on every view. The ImageView cast fails silently for other types,
	 * so only ImageViews also lose their image drawable.
	 */
	private void nullViewDrawable(View view) {
		try {
	    	view.setBackgroundDrawable(null);
	    } catch (Exception e) {}
	    try {
	    	ImageView imageView = (ImageView) view;
	    	imageView.setImageDrawable(null);
	    	imageView.setBackgroundDrawable(null);
	    } catch (Exception e) {}
	}
	
	protected void _onPause() {}
	
	/**
	 * Marks the app as minimized before anything else; onResume sets the flag back to false.
	 */
	@Override
	protected final void onPause() {
		VelleviaSharedPreferences.setMinimized(this, true);
		
		if (Logger.LOG) {
			Logger.Log(getClass(), "onPause");
		}
		super.onPause();
		if (!skipFacebook() && uiLifecycleHelper != null) {
			uiLifecycleHelper.onPause();
		}
		_onPause();
	}
	
	@Override
	protected final void onResume() {
		// Shared steps run before _onResume, and Rating.showIfNeeded runs after it with its errors
		// reported. When isKilled is set, finish is called but the method does not return, so the
		// remaining steps still run.
		VelleviaSharedPreferences.setMinimized(this, false);

		if (Logger.LOG) {
			Logger.Log(getClass(), "onResume");
		}
		try {
			super.onResume();
		} catch (Exception e) {
			BugHandler.sendException(e); 
		}
		if (isKilled) {
			finish();
		}
		if (Logger.LOG) {
			Logger.Log(getClass(), "onResume", "lifecycle");
		}
		if (!skipFacebook() && uiLifecycleHelper != null) {
			uiLifecycleHelper.onResume();
		}
		
		if (!shouldSkipInApp() && this instanceof InAppPurchasesTools.InAppPurchaseHelper) {
			InAppPurchasesTools.onResume(((InAppPurchasesTools.InAppPurchaseHelper) this));
		}
		
		// let's also check and upload the contact list if it changed 
		synchronized (VelleviaSharedPreferences.class) {
			if (VelleviaSharedPreferences.isLoggedIn(this) && VelleviaSharedPreferences.isContactListChanged(this)) {
				SendContactListTask.startCopyingLocalContacts(this);
			}
		}
		
		// Sounds are released on every resume except in Player and ActCardGeneric; unlike
		// __onDestroy, ActSendVellevia is not exempt here.
		if (!Player.class.isInstance(this) && !ActCardGeneric.class.isInstance(this)) {
			SoundEngine.sharedEngine().releaseAll();
		}
		// Screens other than ActWelcome reset the old-Facebook flag whenever it is set.
		if (VelleviaSharedPreferences.isOldFacebook(this) && !ActWelcome.class.isInstance(this)) {
			VelleviaSharedPreferences.resetOldFacebookFlag(this);
		}
		
		_onResume();

		try {
			Rating.showIfNeeded(this);
		} catch (Exception e) { DebugUtils.throwIllegalStateInCaseOfDebug(e); BugHandler.sendException(e); }

	}	
	
	/**
	 * An override that does not call super loses the double-action prompt, the nextAction routing
	 * and the tracker session measurement.
	 */
	protected void _onResume() {
		ActivitiesRouter.askDoubleActionIfNeeded(getActivity());
			
		// each nextAction from the extras is opened only once
		synchronized (CONSUMED_ACTIONS) {
			// Example: two activities are launched with the same nextAction extra. The first
			// resume opens it and records it. The second finds it in the set and does nothing, and
			// so does a later resume of the first.
			String nextAction = getExtraString("nextAction");
			if (nextAction != null && !CONSUMED_ACTIONS.contains(nextAction)) {
				CONSUMED_ACTIONS.add(nextAction);
				AppUrlHandler.get().gotoUrl(nextAction, this);
			}
		}

		// Non-null only after initializeMobileAppTracking ran for this instance without failing at
		// init.
		if(mobileAppTracker != null){
			mobileAppTracker.setReferralSources(this);
			mobileAppTracker.measureSession();
		}
	}
	
	
	/**
	 * Set in onDestroy after the tasks are cancelled and before __onDestroy, and never reset.
	 */
	protected AtomicBoolean destroyed = new AtomicBoolean(false);
	
	@Override
	protected final void onDestroy() {
		// Order matters: tasks are cancelled and the helper is destroyed before the flag is set,
		// and the flag is set before subclass and view cleanup runs.
		if (Logger.LOG) {
			Logger.Log(getClass(), "onDestroy", "");
		}			
		super.onDestroy();
		killTasks();
		if (!skipFacebook()) {
			if (uiLifecycleHelper != null) {
				uiLifecycleHelper.onDestroy();
			}
		}
		destroyed.set(true);
		__onDestroy();
	}

	/**
	 * Overrides Activity.isDestroyed with this flag, which becomes true only once onDestroy has
	 * reached the point where it sets it.
	 */
	public boolean isDestroyed() {
		return destroyed.get();
	}
	
	protected boolean overrideOnDestroy() {
		return false;
	}
	
	private UiLifecycleHelper uiLifecycleHelper;
	
	/**
	 * Only this variant sets RESULT_CANCELED; goBack() and _goBack call finish without setting a
	 * result.
	 */
	public void goBack(View v){
		setResult(RESULT_CANCELED);
		finish();
	}

	public final void goBack() {
		_goBack(null);
	}

	public final void _goBack(final Integer flags) {
		finish();
	}
	
	protected void onBeforeShowKeyboard() {
		if (Logger.LOG) {
			Logger.Log(getClass(), "onBeforeShowKeyboard");
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The platform delivers this only for configuration changes the activity declares in its
		// manifest; for other changes the activity is recreated. A keyboard that becomes available
		// triggers onBeforeShowKeyboard.
		super.onConfigurationChanged(newConfig);
	    if (Logger.LOG) {
	    	Logger.Log(getClass(), "onConfigurationChanged", "newConfig.hardKeyboardHidden: ", newConfig.hardKeyboardHidden);
	    }
	    if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {
			onBeforeShowKeyboard();
		} else if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
		}
	}
	
	
	/**
	 * Return true to consume the key; later handlers and the activity's own handling are then
	 * skipped.
	 */
	public interface OnKeyDownHandler {
		boolean onKeyDown(int keyCode, KeyEvent event);
	}
	
	
	// Stops the animation when it is running, otherwise restarts it
	public static class AnimationStartStop implements Runnable {
		
		private AnimationDrawable animation;
		
		public AnimationStartStop(AnimationDrawable animation) {
			// Rejects a null drawable when the object is built by throwing junit's
			// AssertionFailedError, so run does not need a null check.
			Assert.assertNotNull("Animation should not be null!", animation);
			this.animation = animation;
		}

		@Override
		public void run() {
			
			if (animation.isRunning()) {
				animation.stop();
			} else {
				animation.stop(); // reload in any case
				animation.start();
			}
		}
		
	}

	
	public void startLoadingAnimationBackground(final int resourceId) {
		// The lookup and cast run on the main thread. resourceId must name a view in the current
		// layout, since there is no null check here as there is in stopAnimatedBackground. The
		// start is posted to the view so it runs on a later main-thread pass, after the new
		// background has been set.
		CommonUtils.runOnMainThread(getActivity(), new Runnable() {
			@Override
			public void run() {
				View v = findViewById(resourceId);
				v.setVisibility(View.VISIBLE);
				v.setBackgroundResource(R.anim.v2_loading);
				AnimationDrawable animationDrawable = (AnimationDrawable) v.getBackground();
				AnimationStartStop animationStartStop = new AnimationStartStop(animationDrawable);
				v.post(animationStartStop);
			}
		});
	}
	
	public void stopAnimatedBackground(final int resourceId) {
		// A missing view is ignored; the view is hidden first, and the animation is stopped only
		// if it is running.
		CommonUtils.runOnMainThread(getActivity(), new Runnable() {
			@Override
			public void run() {
				View v = findViewById(resourceId);
				if (v != null) {
					v.setVisibility(View.GONE);
					AnimationDrawable animationDrawable = (AnimationDrawable) v.getBackground();
					if (animationDrawable != null && animationDrawable.isRunning()) {
						animationDrawable.stop();
					}
				}
			}
		});
	}
	
	
	/**
	 * These helpers cast without checking: a view of the wrong type throws ClassCastException, and
	 * an unknown id returns null.
	 */
	protected LinearLayout findLinearLayoutById(int resourceId) {
		return (LinearLayout) findViewById(resourceId);
	}
	
	protected RelativeLayout findRelativeLayoutById(int resourceId) {
		return (RelativeLayout) findViewById(resourceId);
	}
	
	protected ListView findListViewById(int resourceId) {
		return (ListView) findViewById(resourceId);
	}
	
	protected Switch findSwitchById(int resourceId) {
		return (Switch) findViewById(resourceId);
	}
	
	protected ToggleButton findToggleButtonById(int resourceId) {
		return (ToggleButton) findViewById(resourceId);
	}
	
	protected EditText findEditTextById(int resourceId) {
		return (EditText) findViewById(resourceId);
	}
	
	protected TextView findTextViewById(int resourceId) {
		return (TextView) findViewById(resourceId);
	}
	public ImageView findImageViewById(int resourceId) {
		return (ImageView) findViewById(resourceId);
	}
	
	
	/** Exception helpers */	
	
	@Override
	public void handleBusinessException(BusinessException e){
		// The cases are checked in order and only the first match acts: a no-internet dialog, a
		// forced logout through a LogoutTask bound to this activity, or the exception's own
		// description as a warning. When the automatic dialog is suppressed and the code is the
		// no-space error, stored files older than now are deleted.
		if(e.isConnectionError()){
			Dialogs.simpleNoInternet(getActivity());
		}else if(e.isEnforceLogout()){
			new LogoutTask() {
				@Override
				protected BetterActivity getActivity() {
					return BetterActivity.this;
				}
			}.executeIt();
		}else if(!e.skipAutomaticDialog()){
			showWarningDialog(e.getDescription(this));
		}
		else {
			// The error code must be an Integer equal to the resource id of
			// R.string.v2_NO_SPACE_LEFT_ON_DEVICE; any other type or value leaves storage
			// untouched.
			if((e.getErrorCode() != null) && Integer.class.isInstance(e.getErrorCode()) && ((int)(Integer)e.getErrorCode()) == R.string.v2_NO_SPACE_LEFT_ON_DEVICE){
				FileStorageManager.deleteFolderAndFilesOlderThan(System.currentTimeMillis(), true);
			}
		}
	}
	
	 
	/** Intent bundles */
	
	public boolean setExtra(String name, String value){
		// Writes into the current intent only when it already has extras, returning false
		// otherwise; only in the true case does a later getExtraString see the value.
		boolean success;
		if(getIntent().getExtras()!=null) {
			getIntent().putExtra(name, value);
			success=true;
		}
		else{
			success=false;
		}
		return success;
	}
	

	protected Bundle extras() {
		// An intent without extras yields a new empty Bundle, so getExtraString and getExtra
		// return null instead of throwing.
		return getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
	}

	protected String getExtraString(String key) {
		return extras().getString(key);
	}

	protected Object getExtra(String key){
		return extras().get(key);
	}
	
	/** resources setter */
	

	protected void setClickListener(int resourceId, View.OnClickListener listener) {
		// A missing view is ignored, so layouts without this id can share the same setup code.
		View v = findViewById(resourceId);
		if (v != null) {
			v.setOnClickListener(listener);
		}
	}
	
	/**
	 * Defaults to true, so overrideFonts runs only in subclasses that return false.
	 */
	protected boolean skipOverridingFonts(){
		return true;
	}

	@Override
	public void setContentView(int layoutResID) {
		// A redirected activity never inflates its layout, and onPostSetContent does not run for
		// it.
		if (skipCreation()) { // we are not logged-in therefore go to the login-screen
			return;
		}
			
		long start = System.currentTimeMillis();
		super.setContentView(layoutResID);
		if(!skipOverridingFonts()){				
			overrideFonts(this, getWindow().getDecorView());
		}
		if (Logger.LOG) {
			Logger.Log(getClass(), "setContentView", "took:", System.currentTimeMillis() - start, "ms");
		}
				
		// Only setContentView(int) is overridden here; the other setContentView overloads do not
		// reach onPostSetContent.
		onPostSetContent();
	}
	
	
	protected final void onPostSetContent() { 	
		/** Set actionbar logo and custom font if action bar is not null */
		if(getActionBar()!= null){
			ActionBar actionBar = getActionBar();
			actionBar.setLogo(R.drawable.v3_new_p);
			actionBar.setIcon(R.drawable.v3_new_p);
			try {
				// Looks up the platform's action bar title view by its id name; getIdentifier
				// returns 0 when the name does not exist, which skips the typeface change.
				final int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
		        if (titleId > 0) {
		        	TextView titleView = (TextView) findViewById(titleId);
		        	final Typeface myTypeface = TypeFaces.createDefaultRegular(this);
			        titleView.setTypeface(myTypeface);
		        }
			} catch (Exception e) {
	        	BugHandler.sendException(new Exception("Could not set custom typeface for actionbar", e));
	        }			
		}
		// A tutorial overlay is shown for any screen other than MainActivity that has a tutorial
		// step, when TutorialDirector allows that step.
		if (!MainActivity.class.isInstance(this)) {
			String tutorialStep =TutorialOverlay.getTutorialStep(this);
			if(tutorialStep != null){
				if (TutorialDirector.shouldShowStep(tutorialStep)) {
					TutorialOverlay to = new TutorialOverlay(this, tutorialStep);
					to.show();
				}
			}
		}

		/* Set tint for status bar and navigation bar */
		SystemBarTintManager mTintManager;
		// Tint setup is skipped for Player, and any failure here is swallowed without being
		// reported.
		try {
			if(!Player.class.isInstance(this)){
				mTintManager = new SystemBarTintManager(this);
				mTintManager.setStatusBarTintEnabled(true);
				mTintManager.setNavigationBarTintEnabled(true);
				mTintManager.setTintDrawable(getResources().getDrawable(R.drawable.ab_bottom_solid_vellevia));
			}
		}catch(Exception e){
		}
	}
}
