/*
 * Plays the current session item full screen in a portrait WebView. The static start methods put
 * the item into PlayerSession and launch this activity. onCreate then sets up the window and
 * receiver, configures the WebView with a JavaScript bridge, adds either a close button or a card
 * button, and loads the session's index file. The lifecycle hooks pause, resume and stop
 * SoundEngine, and mute notification sounds while the player is in front. The card activity
 * (request 10) reports back through _onActivityResult, which can resume playback, rebuild the
 * WebView for a replay, route to the store or finish.
 */
package com.vellevia.android.base.tools;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenlavo.android.ActCardGeneric;
import com.zenlavo.android.ActCardGenericPreviews;
import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.base.localstorage.FileStorageManager;
import com.vellevia.android.base.pushnotifications.PushNotificationsManager;
import com.vellevia.android.base.routing.AppUrlHandler;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.exceptions.LimitedNumberOfRecipientsException;
import com.vellevia.android.playback.JavaScriptInterface;
import com.vellevia.android.playback.PlayerSession;
import com.vellevia.android.playback.SoundEngine;
import com.vellevia.android.playback.SoundMeter;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.ConversationRow;
import com.vellevia.models.PersonalizedVellevia;
import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoAdvancedListener;
import com.normezo.sdk.NormeZoAnnotations;

import java.util.Arrays;
import java.util.List;

import junit.framework.Assert;

/**
 * Activity that also acts as a NormeZo listener; onNormeZoEvent answers every event it receives as
 * canceled by the developer.
 */
@NormeZoAnnotations.NormeZoDontInvokeEventsForListener
public class Player extends BetterActivity implements NormeZoAdvancedListener<Player> {

	/**
	 * Shared by all instances; the defaults are replaced in onCreate with the display's pixel
	 * width and height.
	 */
	public static float screenW = 320;
	public static float screenH = 480;
	/**
	 * Result codes the card activity can return, handled in _onActivityResult alongside RESULT_OK
	 * and RESULT_CANCELED.
	 */
	public static final int RESULT_REPLY_VELLEVIA = 1;

	public static final int RESULT_REPLAY_PINNATA = 2;
	/**
	 * While false, startPlaybackForDevelopment asserts that the application runs against a local
	 * server.
	 */
	public static final boolean SERVER = false;
	protected SoundMeter soundMeter;
	/**
	 * Registered in onCreate through addIntentFilters and unregistered in _onDestroy.
	 */
	private final BroadcastReceiver receiver = new MyReceiver();

	private JavaScriptInterface jsInterface;
	protected ImageView close_button;
	/**
	 * With a postPlaybackAction extra, the first finish() call only navigates to that action; the
	 * flag makes a later call really finish.
	 */
	private boolean gotoUrlCalledAfterFinish = false;

	@Override
	public void finish() {
		PlayerSession.getCurrentGipht();
		// Read from the launch intent, where startPlayback stores it only when the item has a
		// non-empty post-playback action.
		final String postPlaybackAction = extras().getString("postPlaybackAction");
		if (CommonUtils.isEmptyOrNull(postPlaybackAction)) {
			setResult(RESULT_CANCELED);
			super.finish();
		} else {
			// Locked so that two finish() calls racing here navigate only once.
			synchronized (this) {
				if (gotoUrlCalledAfterFinish) {
					super.finish();
					return;
				}
				gotoUrlCalledAfterFinish = true;
				AppUrlHandler.get().gotoUrl(postPlaybackAction, this);
			}
		}

		// Teardown runs after 500 ms, giving the navigation or finish a moment before the WebView
		// is stopped, cleared, detached and destroyed; failures go to BugHandler.
		try {
			final WebView webView = getWebView();
			if (webView != null) {
				webView.postDelayed(new Runnable() {
					public void run() {
						try {
							webView.stopLoading();
							webView.clearCache(true);
							getLayout().removeAllViews();
							webView.destroy();
						} catch (Exception e) {
							BugHandler.sendException(e);
						}
					}
				}, 500);

			}
		} catch (Exception e) {
			BugHandler.sendException(e);
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (jsInterface != null) {
			jsInterface.unregisterAccelerometer();
		}

		if (soundMeter != null) {
			soundMeter.stop();
		}

	}

	private void setJavascriptInterface(JavaScriptInterface javascriptInterface) {
		this.jsInterface = javascriptInterface;
	}

	public JavaScriptInterface getJavascriptInterface() {
		return jsInterface;
	}

	/**
	 * junit Assert throws AssertionFailedError if the layout is missing, so callers never receive
	 * null here.
	 */
	protected RelativeLayout getLayout() {
		RelativeLayout tb = (RelativeLayout) findViewById(R.id.layout);

		Assert.assertNotNull("Layout should not be null!", tb);
		return tb;
	}

	/**
	 * Looks the WebView up by id each time, so after replayVellevia swaps in a new view with the
	 * same id this returns the new one; may be null.
	 */
	public WebView getWebView() {
		WebView webView = (WebView) getLayout().findViewById(R.id.webview);

		return webView;
	}

	/**
	 * Each action listed here is added to the receiver's filter; subclasses can override to listen
	 * for more.
	 */
	protected List<String> getReceiverMessageTypes() {
		return Arrays.asList(JavaScriptInterface.DISMISS);
	}

	/**
	 * Development path: unlike startPlayback it replaces any current item, adds no
	 * postPlaybackAction extra and starts without a result request.
	 */
	public synchronized static void startPlaybackForDevelopment(Activity ctx, boolean preview,
			PersonalizedVellevia vellevia) {
		if (!SERVER) {
			Assert.assertTrue(VelleviaApplication.isLocalServer());
		}
		if (Logger.LOG) {
			Logger.Log(Player.class, "startPlaybackForDevelopment", "Vellevia: " + vellevia + " isPreview:" + preview);
		}
		Assert.assertNotNull("Vellevia should be specified", vellevia);
		// Sounds from any earlier item are released before the new item becomes current.
		SoundEngine.sharedEngine().releaseAll();
		PlayerSession.setCurrentVellevia(vellevia);
		if (Logger.LOG) {
			Logger.Log(Player.class, "startPlaybackForDevelopment", "CurrentFolder: ", PlayerSession.getCurrentFolder());
		}
		FileStorageManager.fixVelleviaAccordingToAndroidVersion(vellevia);

		Intent myIntent = new Intent(ctx, Player.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ActivitiesRouter.copyOriginalUrl(ctx, myIntent);
		ctx.startActivity(myIntent);
		ctx.overridePendingTransition(R.anim.v2_3_nothing, R.anim.v2_3_nothing);
	}

	/**
	 * Uses request code 11 for previews and 14 otherwise; the call does nothing while another item
	 * is still current.
	 */
	public synchronized static void startPlayback(Activity ctx, boolean preview, PersonalizedVellevia vellevia) {
		/**
		 * Only starts playback when no vellevia is currently set
		 */

		if (PlayerSession.getCurrentVellevia() == null) {
			if (Logger.LOG) {
				Logger.Log(Player.class, "startPlayback", "Vellevia: ", vellevia, " isPreview:", preview);
			}
			Assert.assertNotNull("Vellevia should be specified", vellevia);
			SoundEngine.sharedEngine().releaseAll();
			PlayerSession.setCurrentVellevia(vellevia);
			FileStorageManager.fixVelleviaAccordingToAndroidVersion(vellevia);

			Intent myIntent = new Intent(ctx, Player.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ActivitiesRouter.copyOriginalUrl(ctx, myIntent);
			if (!CommonUtils.isEmptyOrNull(vellevia.getPostPlaybackAction())) {
				myIntent.putExtra("postPlaybackAction", vellevia.getPostPlaybackAction());
			}
			if (preview) {
				ctx.startActivityForResult(myIntent, 11);
			} else {
				ctx.startActivityForResult(myIntent, 14);
			}
			ctx.overridePendingTransition(R.anim.v2_3_nothing, R.anim.v2_3_nothing);
		}
	}

	/**
	 * On Android 13 and later the receiver is registered as not exported, so only broadcasts from
	 * this app reach it.
	 */
	private void addIntentFilters() {
		IntentFilter filter = new IntentFilter();
		for (String action : getReceiverMessageTypes()) {
			filter.addAction(action);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Forwards WebView console messages to the logger
	 */
	private void addLoggerForWebCromeClient() {
		// A console-forwarding chrome client is installed only while logging is on; otherwise the
		// WebView keeps its default client.
		WebView webView = getWebView();

		if (webView != null) {
			if (Logger.LOG) {
				webView.setWebChromeClient(new WebChromeClient() {
					public boolean onConsoleMessage(ConsoleMessage cm) {
						if (Logger.LOG) {
							Logger.Log(Player.class, "WebView#Console", cm.message(), " -- From line ", cm.lineNumber(),
									" of ", cm.sourceId());
						}
						return super.onConsoleMessage(cm);
					}
				});
			}
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!CommonUtils.isNewAdroid()) {
			throw new IllegalStateException("Old androids are not supported anymore!");
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.v2_player);
		screenH = getBaseContext().getResources().getDisplayMetrics().heightPixels;
		screenW = getBaseContext().getResources().getDisplayMetrics().widthPixels;

		// Without a current item there is nothing to play; finish() runs with no
		// postPlaybackAction extra and returns RESULT_CANCELED.
		if (PlayerSession.getCurrentVellevia() == null) {
			if (Logger.LOG) {
				Logger.Log(Player.class, "onCreate", "CurrentVellevia is not set!");
			}
			finish();
		} else {

			// Order matters: the WebView is configured first, the buttons are added to the layout
			// after it so they draw on top, and only then is content loaded.
			addIntentFilters();
			long t = System.currentTimeMillis();

			/**
			 * Initialize the webview
			 */
			initWebView();

			addCloseButtons();

			/**
			 * Load the vellevia
			 */
			loadVellevia();

			if (Logger.LOG) {
				Logger.Log(Player.class, "onCreate", "took: ", System.currentTimeMillis() - t);
			}
			fadeOut(findViewById(R.id.overlay), null);
			if (!PlayerSession.getCurrentVellevia().isPreview() && PlayerSession.getCurrentTransaction() != null) {
				if (PlayerSession.getCurrentTransaction().isIncoming()) {
				}
			}

		}
	}

	private void addCloseButtons() {
		if (PlayerSession.getCurrentVellevia().isPreview()) {
			/**
			 * Add the close button
			 */
			addCloseButton();
		} else {
			addCardButton();
		}
	}

	/**
	 * Runs both on create and after replayVellevia swaps views; each time it fetches the
	 * JavaScript interface singleton for this activity and applies the settings to whichever
	 * WebView currently has the id.
	 */
	private void initWebView() {
		WebView webView = getWebView();

		addLoggerForWebCromeClient();

		setJavascriptInterface(JavaScriptInterface.getInstance(this));

		if (webView != null) {
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDomStorageEnabled(false);
			webView.getSettings().setLoadsImagesAutomatically(true);
			webView.getSettings().setSupportZoom(false);
			webView.getSettings().setBuiltInZoomControls(false);
			webView.getSettings().setUseWideViewPort(true);

			// Page script reaches the JavaScript interface through the global name "Android".
			webView.addJavascriptInterface(getJavascriptInterface(), "Android");

			getJavascriptInterface().setContext(getApplicationContext());
			webView.clearCache(true);
			webView.getSettings().setAllowContentAccess(true);
			webView.getSettings().setAllowFileAccess(true);
		}

		// On newer versions, pages loaded from file URLs may not read other file or cross-origin
		// content.
		if (CommonUtils.isAdroidNewerThan16()) {
			initWebViewGreaterThan16();
		}
	}

	@SuppressLint("NewApi")
	private void initWebViewGreaterThan16() {
		WebView webView = getWebView();

		if (webView != null) {
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
	}

	/**
	 * The WebView is hidden while loading; MyReceiver fades it in once a DISMISS broadcast
	 * arrives.
	 */
	private void loadVellevia() {
		PlayerSession.getCurrentGipht();

		/**
		 * Get the index file url
		 */
		String content = PlayerSession.getCurrentIndexFile();

		WebView webView = getWebView();
		if (webView != null) {
			webView.setVisibility(View.GONE);
			webView.loadUrl(content);

			if (PlayerSession.getCustomDataString() != null) {
				if (Logger.LOG) {
					Logger.Log(getClass(), "onResumeNew", "javascript: data=", PlayerSession.getCustomDataString());
				}
				// For a custom data string {"a":1} this loads javascript:(function() { data=
				// {"a":1}; })(), setting a global data variable for the page.
				webView.loadUrl("javascript:(function() {    data= " + PlayerSession.getCustomDataString() + ";   })()");
			}
		}
	}

	@Override
	protected void _onResume() {
		PushNotificationsManager.get().muteNotifcationSound();
		super._onResume();
		resumeVellevia();
	}

	@Override
	public final void _onPause() {
		super._onPause();
		pauseVellevia();
		PushNotificationsManager.get().unmuteNotifcationSound();
	}

	@Override
	public final void _onDestroy() {
		super._onDestroy();

		if (receiver != null) {
			try {
				unregisterReceiver(receiver);
			} catch (Exception e) {
				if (Logger.LOG) {
					Logger.report(this.getClass(), "_onDestroy", e);
				}
			}
		}

		System.gc();

		getLayout().removeView(close_button_rel);

		getLayout().removeView(close_button);

		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(accelerationListener);

		stopVellevia();
		PushNotificationsManager.get().unmuteNotifcationSound();
	}

	/**
	 * Runs on the UI thread. It stops playback, marks the session as a replay and builds a fresh
	 * WebView with the old view's layout params and id. The black page and backgrounds stop a
	 * white flash during the swap.
	 */
	protected synchronized void replayVellevia(final boolean animated) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				stopVellevia();

				PlayerSession.setReplay(true);

				final WebView newWebView = new WebView(getActivity());
				newWebView.setLayoutParams(Player.this.getWebView().getLayoutParams());
				newWebView.setId(Player.this.getWebView().getId());

				Player.this.findViewById(R.id.layout).setBackgroundColor(Color.BLACK);
				newWebView.setBackgroundColor(Color.BLACK);
				newWebView.loadData("<html><body bgcolor=\"black\"></body></html>", null, null);

				final WebView toRemove = getWebView();

				final Runnable replaceWebView = new Runnable() {
					@Override
					public void run() {
						// removeAllViews also drops the buttons, which is why addCloseButtons runs
						// again after initWebView.
						Player.this.getLayout().removeAllViews();
						toRemove.destroy();
						Player.this.getLayout().addView(newWebView);
						initWebView();
						addCloseButtons();
						loadVellevia();

						if (animated) {
							newWebView.setAlpha(0.1f);
							newWebView.animate().alpha(1f).setDuration(400).start();
						}
					}
				};

				// Animated: the old view fades to 0.1 alpha over 400 ms, the swap runs when that
				// ends, and the new view fades from 0.1 to 1 over another 400 ms.
				if (animated) {
					toRemove.animate().alpha(0.1f).setDuration(400).setListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
						}

						@Override
						public void onAnimationRepeat(Animator animation) {
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							replaceWebView.run();

						}

						@Override
						public void onAnimationCancel(Animator animation) {
						}
					}).start();
				} else {
					replaceWebView.run();
				}
			}
		});
	}

	/**
	 * Sound errors are only logged, so resuming never fails the lifecycle callback.
	 */
	protected synchronized void resumeVellevia() {
		if (Logger.LOG) {
			Logger.Log(getClass(), "resumeVellevia", "begin");
		}

		try {
			SoundEngine.sharedEngine().unmute();
			SoundEngine.sharedEngine().resumeSound();

		} catch (Exception e) {
			if (Logger.LOG) {
				Logger.report(this.getClass(), "resumeVellevia", e);
			}
		}
		System.gc();
	}

	/**
	 * Paused first and then muted, the reverse of resumeVellevia.
	 */
	protected synchronized void pauseVellevia() {
		if (Logger.LOG) {
			Logger.Log(getClass(), "pauseVellevia", "begin");
		}

		try {
			SoundEngine.sharedEngine().pauseSound();
			SoundEngine.sharedEngine().mute();
		} catch (Exception e) {
			if (Logger.LOG) {
				Logger.report(this.getClass(), "pauseVellevia", e);
			}
		}
		System.gc();
	}

	/**
	 * Tears down sensors, the sound meter, the shared sound engine (stopped, then purged) and the
	 * JavaScript interface. The engine and interface steps each have their own try, so a failure
	 * in one does not skip the other.
	 */
	protected synchronized void stopVellevia() {
		if (Logger.LOG) {
			Logger.Log(getClass(), "stopVellevia", "begin");
		}

		if (jsInterface != null) {
			jsInterface.unregisterAccelerometer();
		}

		if (soundMeter != null) {
			soundMeter.stop();
		}

		try {
			SoundEngine.sharedEngine().stopSound();
			SoundEngine.purgeSharedEngine();
		} catch (Exception e) {
			if (Logger.LOG) {
				Logger.report(this.getClass(), "stopVellevia", e);
			}
		}

		try {
			if (jsInterface != null) {
				jsInterface.onStop();
			}
		} catch (Exception e) {
			if (Logger.LOG) {
				Logger.report(this.getClass(), "stopVellevia", e);
			}
		}
		System.gc();
	}

	/**
	 * Reacts only to DISMISS, fading in the WebView that loadVellevia left hidden.
	 */
	public class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Logger.LOG) {
				Logger.Log(Player.this.getClass(), "MyReceiver#onReceive", "Action: ", intent.getAction());
			}
			if (intent.getAction().equals(JavaScriptInterface.DISMISS)) {
				CommonUtils.fadeInSlow(getWebView(), getActivity());
			}
		}
	};

	@Override
	public final boolean _onKeyDown(int keyCode, android.view.KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			final WebView wv = getWebView();

			if (wv != null) {
				wv.setVisibility(View.GONE);
				wv.stopLoading();
				wv.loadData("", "text/html", "utf-8");
			}

			if (jsInterface != null) {
				jsInterface.unregisterAccelerometer();
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (event.isLongPress()) {
				return true;
			}
		}
		return super._onKeyDown(keyCode, event);
	}

	/**
	 * Keeps the latest x, y and z acceleration readings in the fields below.
	 */
	private final SensorEventListener accelerationListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int acc) {
		}

		public void onSensorChanged(SensorEvent event) {
			x = (float) event.values[0];
			y = (float) event.values[1];
			z = (float) event.values[2];

			if (Logger.LOG) {
			}
		}
	};

	/**
	 * Guarded by synchronized(this); showCard sets it, and only RESULT_OK or replay clear it.
	 */
	private boolean isShowingCard = false;

	protected float x;
	protected float y;
	protected float z;
	protected ImageView card_button;
	protected ImageView close_button_rel;

	/**
	 * Uses the first accelerometer the sensor manager lists, sampled at game rate.
	 */
	public final void registerAccelerometer() {
		SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		Sensor accel = sm.getSensorList(android.hardware.Sensor.TYPE_ACCELEROMETER).get(0);
		sm.registerListener(accelerationListener, accel, SensorManager.SENSOR_DELAY_GAME);
	}

	/**
	 * The flag stops a second tap from opening another card. Playback pauses before the card or
	 * the post-playback action is shown.
	 */
	public void showCard() {
		synchronized (this) {
			if (isShowingCard) {
				return;
			}

			isShowingCard = true;
		}

		// Playback stays paused while the card is shown
		pauseVellevia();

		final String postPlaybackAction = extras().getString("postPlaybackAction");
		if (CommonUtils.isEmptyOrNull(postPlaybackAction)) {

			// Stays true when no item is current, so the preview card is chosen and the buttons
			// are hidden.
			boolean isPreview = true;
			if (PlayerSession.getCurrentVellevia() != null && !PlayerSession.getCurrentVellevia().isPreview()) {
				isPreview = false;
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						if (close_button != null) {
							close_button.setVisibility(View.GONE);
						}

						if (close_button_rel != null) {
							close_button_rel.setVisibility(View.GONE);
						}

						if (card_button != null) {
							card_button.setVisibility(View.GONE);
						}
					}
				});
			}

			Intent in = new Intent(this, isPreview ? ActCardGenericPreviews.class : ActCardGeneric.class);
			ActivitiesRouter.copyOriginalUrl(this, in);
			// Request code 10 is the one _onActivityResult handles.
			startActivityForResult(in, 10);
		} else {
			AppUrlHandler.get().gotoUrl(postPlaybackAction, this);
		}
	}

	@Override
	protected void _onActivityResult(int requestCode, int resultCode, Intent data) {
		super._onActivityResult(requestCode, resultCode, data);
		if (requestCode == 10) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (close_button != null) {
						close_button.setVisibility(View.VISIBLE);
					}

					if (close_button_rel != null) {
						close_button_rel.setVisibility(View.VISIBLE);
					}

					if (card_button != null) {
						card_button.setVisibility(View.VISIBLE);
					}
				}
			});
			switch (resultCode) {
			case RESULT_OK:
				resumeVellevia();
				synchronized (this) {
					isShowingCard = false;
				}
				break;
			case RESULT_REPLY_VELLEVIA:
				ConversationRow transactionData = PlayerSession.getCurrentTransaction();

				VelleviaSharedPreferences.resetRecipients();
				try {
					if (transactionData.getOtherUser() != null) {
						VelleviaSharedPreferences.setCurrentSingleConversationUserId(transactionData.getOtherUser()
								.getId(), transactionData.getThreadId());
					}

					// A recipient limit error is reported and the flow still goes on to the store.
					VelleviaSharedPreferences.addRecipient(getActivity(), transactionData.getOtherUser());
				} catch (LimitedNumberOfRecipientsException e) {
					if (Logger.LOG) {
						Logger.report(this.getClass(), "_onActivityResult", e);
					}

					BugHandler.sendException(e);
				}

				ActivitiesRouter.gotoStore(this);

				break;
			case RESULT_REPLAY_PINNATA:

				replay(false);
				break;
			case RESULT_CANCELED:
				finish();
				break;
			}
		}
	}

	/**
	 * Shows the buttons, rebuilds the WebView and clears the card flag, so the card can be opened
	 * again.
	 */
	public void replay(final boolean animated) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (close_button != null) {
					close_button.setVisibility(View.VISIBLE);
				}

				if (close_button_rel != null) {
					close_button_rel.setVisibility(View.VISIBLE);
				}

				if (card_button != null) {
					card_button.setVisibility(View.VISIBLE);
				}
			}
		});
		replayVellevia(animated);
		synchronized (this) {
			isShowingCard = false;
		}
	}

	/**
	 * Two views share one spot: close_button shows the image and the transparent close_button_rel,
	 * added later and so on top, takes the taps and finishes.
	 */
	private void addCloseButton() {
		close_button = new ImageView(this);
		close_button.setImageResource(R.drawable.v3_close_vellevia);

		close_button_rel = new ImageView(this);
		close_button_rel.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		close_button_rel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		final int topRightWidthHeight = getResources().getDimensionPixelSize(
				R.dimen.v2_send_vellevia_buttons_close_width_height);

		final int closeMarginTop = getResources().getDimensionPixelSize(
				R.dimen.v2_send_vellevia_buttons_select_friend_wrapper_close_margin_top);
		final int closeMarginRight = getResources().getDimensionPixelSize(
				R.dimen.v2_send_vellevia_buttons_select_friend_customize_wrapper_margin_left);
		RelativeLayout.LayoutParams l = null;
		// setMargins takes left, top, right, bottom: portrait puts closeMarginTop on top and
		// closeMarginRight on the right; landscape moves to the bottom-right corner with
		// closeMarginTop on the right and closeMarginRight on the bottom, and rotates the image 90
		// degrees.
		if (PlayerSession.getCurrentVellevia().isPortrait()) {
			l = new RelativeLayout.LayoutParams(topRightWidthHeight,
					getResources().getDimensionPixelSize(R.dimen.v2_send_vellevia_buttons_close_width_height));
			l.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			l.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			l.setMargins(0, closeMarginTop, closeMarginRight, 0);

			RelativeLayout.LayoutParams l2 = new RelativeLayout.LayoutParams(topRightWidthHeight,
					getResources().getDimensionPixelSize(R.dimen.v2_send_vellevia_buttons_close_width_height));
			l2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			l2.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			l2.setMargins(0, closeMarginTop, closeMarginRight, 0);
			close_button_rel.setLayoutParams(l2);
		} else {
			l = new RelativeLayout.LayoutParams(topRightWidthHeight,
					getResources().getDimensionPixelSize(R.dimen.v2_send_vellevia_buttons_close_width_height));
			l.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			l.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			l.setMargins(0, 0, closeMarginTop, closeMarginRight);

			RelativeLayout.LayoutParams l2 = new RelativeLayout.LayoutParams(topRightWidthHeight,
					getResources().getDimensionPixelSize(R.dimen.v2_send_vellevia_buttons_close_width_height));
			l2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			l2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			l2.setMargins(0, 0, closeMarginTop, closeMarginRight);
			close_button_rel.setLayoutParams(l2);

			close_button.setRotation(90);
		}

		close_button.setLayoutParams(l);
		getLayout().addView(close_button);
		getLayout().addView(close_button_rel);
	}

	/**
	 * The button is 80 units square, converted by UiUtils.toAndroidLength, at the bottom edge. It
	 * sits on the right with the portrait image for portrait items or older Android versions,
	 * otherwise on the left with the landscape image.
	 */
	private void addCardButton() {
		card_button = new ImageView(this);
		card_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCard();
			}
		});

		card_button.setScaleType(ImageView.ScaleType.FIT_XY);

		RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(UiUtils.toAndroidLength(80),
				UiUtils.toAndroidLength(80));
		l.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		if (PlayerSession.getCurrentVellevia().isPortrait() || CommonUtils.isAndroidOlderThan11()) {
			card_button.setImageResource(R.drawable.v3_open_card);
			card_button.setScaleType(ImageView.ScaleType.FIT_XY);
			l.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else {
			card_button.setImageResource(R.drawable.v3_open_landscape_card);
			l.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		}

		card_button.setLayoutParams(l);
		getLayout().addView(card_button);
	}

	@Override
	public void onNormeZoEvent(NormeZoEventTypes eventType, Bundle bundle) {
		NormeZo.reportEventResult(eventType, NormeZoEventResult.CANCELED_BY_DEVELOPER);
	}
}
