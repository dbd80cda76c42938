package com.vellevia.android.base;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.vellevia.android.R;
import com.vellevia.android.base.localstorage.FileStorageManager;
import com.vellevia.android.base.routing.AppUrlHandler;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.JsonBuilder;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.LogoutUserException;
import com.vellevia.android.base.tools.Orientation;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.custom_views.ProgressIndicatorView;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.playback.PlayerSession;
import com.vellevia.android.tasks.AsyncWaitingNetworkTask;
import com.vellevia.android.tasks.OpenVelleviaTask;
import com.vellevia.android.tasks.VelleviaAsyncTask;
import com.vellevia.android.tutorial.TutorialDirector;
import com.vellevia.models.ConversationRow;
import com.vellevia.models.DialogModel;
import com.vellevia.models.Gipht;
import com.vellevia.models.LightContact;
import com.vellevia.models.LightVellevia;
import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoAdvancedListener;
import com.normezo.sdk.NormeZoAnnotations;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NormeZoAnnotations.NormeZoDontInvokeEventsForListener
public class ActLoadingPlayer extends BetterActivity implements Orientation.Listener, NormeZoAdvancedListener<ActLoadingPlayer> {

	private Orientation mOrientation;


	private static final String ANIMATOR_PROPERTY_ROTATION = "rotation";

	float Mx1;
	float My1;
	float x;
	float y;

	private static final void throwIllegalStateInCaseOfDebug(Exception ex) {
		DebugUtils.throwIllegalStateInCaseOfDebug(ex);
	}

	private static final void throwIllegalStateInCaseOfDebug(String ex) {
		DebugUtils.throwIllegalStateInCaseOfDebug(ex);
	}

	private String dummyData;

	private LightVellevia vellevia;

	private int velleviaId;
	private String threadId;
	private String transactionId;

	private ConversationRow transactionData;

	private String cardText;
	private String senderName;
	private String senderNetworkId;
	private String senderNetwork;

	/**
	 * String pointing to the fallback action in case something goes wrong
	 */
	private String fallbackAction;

	/**
	 * JSON of a {@link DialogModel} to be set as the on-card-show dialog of
	 * the transaction
	 * 
	 * @see ConversationRow#getOnCardShowDialog()
	 */
	private String postPlaybackDialog;

	/**
	 * {code innerUrl} pointing to the action to execute once the Vellevia
	 * Playback has been completed
	 */
	private String postPlaybackAction;

	/**
	 * Vellevia preview flag
	 */
	private boolean isPreview = false;

	private boolean started = false;

	private boolean isVelleviaLoadCalled = false;

	private final AtomicBoolean transactionLoadCalled = new AtomicBoolean(false);

	private boolean isUnzipCalled = false;

	/**
	 * In debug builds the exception is thrown. In other builds it is reported. A null exception,
	 * as passed by goBack, is not reported. If the fallback URL is handled, the activity stays
	 * open; if it is empty or not handled, the activity finishes.
	 */
	private void onFailureFinishOrFallbackAction(Exception failureException) {
		if (failureException != null)
			if (Logger.LOG)
				throwIllegalStateInCaseOfDebug(failureException);
			else
				BugHandler.sendException(failureException);

		if (!CommonUtils.isEmptyOrNull(fallbackAction)) {
			if (AppUrlHandler.get().gotoUrl(fallbackAction, getActivity()))
				return;
		}
		finish();
	}

	/**
	 * Retirve the needed extras passed to this activity in order to
	 * execute a vellevia
	 * 
	 */
	private void retrieveExtras() {
		fallbackAction = extras().getString("fallback_action");
		postPlaybackDialog = extras().getString("post_playback_dialog");

		postPlaybackAction = extras().getString("postPlaybackAction");

		cardText = extras().getString("card");
		senderName = extras().getString("INTENT_SENDER_NAME");
		senderNetwork = extras().getString("INTENT_SENDER_NETWORK");
		senderNetworkId = extras().getString("INTENT_SENDER_NETWORK_ID");

		transactionId = extras().getString("transaction");
		transactionData = PlayerSession.getCurrentTransaction();

		// These consistency checks throw only in debug builds. Otherwise the session objects are
		// used as they are.
		if (transactionData != null && transactionId != null)
			if (!transactionData.getTransactionId().equals(transactionId))
				throwIllegalStateInCaseOfDebug("Current TransactionData is not the expected one!");

		if (transactionData != null)
			if (!CommonUtils.isEmptyOrNull(postPlaybackDialog))
				try {
					transactionData.setOnCardShowDialog(new DialogModel(new JSONObject(postPlaybackDialog)));
				} catch (Exception ex) {
					BugHandler.sendException(ex);
				}

		dummyData = (String) extras().get("dummy_data");

		velleviaId = extras().getInt("giphtId");

		vellevia = PlayerSession.getCurrentGipht();
		if (vellevia != null && vellevia.getId() != velleviaId)
			throwIllegalStateInCaseOfDebug("Current Vellevia is not the expected one!");

		isPreview = extras().getBoolean("isPreview");

		// Bundle.getInt yields 0 for a missing key. This check therefore matches only when the
		// caller passed Integer.MIN_VALUE explicitly, and it fails only if no transaction is
		// available either.
		if (vellevia == null && velleviaId == Integer.MIN_VALUE)
			if (transactionData == null && transactionId == null)
				onFailureFinishOrFallbackAction(new IllegalStateException("vellevia is missing"));

		if (Logger.LOG)
			Logger.Log(getClass(), "retrieveExtras", "Dummy Data: ", dummyData);
	}

	@Override
	protected void _onPause() {
		super._onPause();

		// mOrientation may be null when the sensor service could not be opened.
		if (mOrientation != null)
			mOrientation.stopListening();
	}

	@Override
	public void onOrientationChanged(float pitch, float roll) {
		if (Logger.LOG) {
		}
		if (isPreview && getGipht() != null) {
			if (!getGipht().isPortrait()) {
			}
		}
	}

	@Override
	public void finish() {
		// Leaving through finish always reports RESULT_CANCELED to the caller.
		setResult(RESULT_CANCELED);
		super.finish();
	}

	private String getThreadId() {
		return threadId;
	}

	private String getTrasnactionId() {
		return transactionId;
	}

	private ConversationRow getTransaction() {
		return transactionData;
	}

	private LightVellevia getGipht() {
		return vellevia;
	}

	/**
	 * Checks whether resources needs to be downloaded
	 * 
	 * @return true if we need to download resources and false otherwise
	 */
	protected boolean shouldGetResources() {

		boolean needed = false;

		// The first missing local file returns true at once. A malformed resource entry is logged
		// and skipped. If every file exists, or there are no resources, the result is false.
		JSONArray resourcesJSON = getTransaction().getResources();

		if (resourcesJSON != null) {

			for (int i = 0; i < resourcesJSON.length(); i++) {

				try {

					JSONObject resourceJSON = resourcesJSON.getJSONObject(i);
					File file = transactionData.getLocalFileForResource(resourceJSON);
					if (!file.exists()) {
						return true;
					}

				} catch (Exception ex) {
					if (Logger.LOG)
						Logger.report(getClass(), "shouldGetResources", ex);
					else
						BugHandler.sendException(ex);
				}

			}

		}

		return needed;
	}

	/**
	 * Returns true when extraction is needed.
	 */
	protected boolean shouldUnzipDownloaded() {
		return (!VelleviaApplication.isLocalServer() // We are not in test mode
														// and
				|| !FileStorageManager.existsIndex(getGipht()) // OR we have not
																// downloaded
																// before
				|| getGipht().isBundled() // OR the vellevia is BUNDLED
				|| StaticTools.shouldDeleteVelleviaFolders());
	}

	// //////
	// STATES
	// //////

	// Called on creation
	@Override
	public void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);

		try {

			retrieveExtras();

			// The loading screen is locked to portrait. Landscape content is signalled by rotating
			// the views instead.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			requestWindowFeature(Window.FEATURE_NO_TITLE);

			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			setContentView(R.layout.actloading);

			if (TutorialDirector.contaisMockVellevia(velleviaId)) {
				getContainerView().setBackgroundResource(R.drawable.v3_welcome_vellevia_image);
			} else {

				if (isPreview) {
				}

				getContainerView().setBackgroundResource(R.color.v2_loading_background);
			}

			// If the sensor service cannot be opened, the failure is reported and mOrientation
			// stays null.
			try {

				// The SENSOR_SERVICE might not be available
				mOrientation = new Orientation((SensorManager) getSystemService(Context.SENSOR_SERVICE), getWindow().getWindowManager());

			} catch (Exception ex) {

				BugHandler.sendException(new IllegalStateException("Unable to open SENSOR_SERVICE", ex));
				throwIllegalStateInCaseOfDebug(ex);
			}

		} catch (Exception ex) {
			onFailureFinishOrFallbackAction(ex);
		}
	}

	protected ProgressIndicatorView getProgressIndicatorView() {
		return (ProgressIndicatorView) findViewById(R.id.progress);
	}

	// Starts the download
	private void download() {
		donwnloadFile.executeIt();
	}

	// Called each time the activity closes
	@Override
	protected void _onDestroy() {
		super._onDestroy();

		stopDownload();
	}

	// Called on resume
	@Override
	public void _onResume() {

		if (Logger.LOG)
			Logger.Log(ActLoadingPlayer.class, "_onResume", "Instance: ", toString());

		super._onResume();

		if (mOrientation != null)
			mOrientation.startListening(this);

		// When PlayerSession already holds a current vellevia, this method starts nothing.
		if (PlayerSession.getCurrentVellevia() == null) {

			// The transaction is fetched from the server when it is missing, or when it is an
			// incoming row that has a dialog whose on-card-show dialog has not been loaded yet. A
			// transaction id is needed to fetch it.
			if ((getTransaction() == null || (getTransaction().hasDialog() && getTransaction().isIncoming() && getTransaction().getOnCardShowDialog() == null))
					&& getTrasnactionId() != null) {

				transactionLoad(getTransaction());

			} else {

				if (getGipht() == null) {

					velleviaLoad();

				} else {

					// _onResume runs on every resume and is also called again from
					// onVelleviaLoaded and transactionLoad once data arrives. The started flag
					// makes the intro animation and the unzip or download begin only once per
					// activity.
					synchronized (this) {
						if (started)
							return;

						started = true;
					}

					animateIntro();

					if (getGipht().isBundled()) {

						if (Logger.LOG)
							Logger.Log(ActLoadingPlayer.class, "DownloadFile#onPostExecute", "I will unzip a bundled!");

						unzip();

					} else {

						houseKeeping();

						download();
					}

				}
			}
		}
	}

	private void houseKeeping() {
	}

	private void animateIntro() {

		if (vellevia == null)
			onFailureFinishOrFallbackAction(new IllegalStateException("No vellevia has been speicfied"));
		else
			try {

				// The progress indicator fades in over 1000 ms and the back buttons over 800 ms.
				// Which back button is shown depends on whether the vellevia is portrait.
				fadeInOneSecond(findViewById(R.id.progress), null, 1000);

				if (!vellevia.isPortrait()) {

					// For landscape pinnattas, once the indicator has faded in, the indicator,
					// progress and progress button rotate 90 degrees over 200 ms. The indicator
					// then fades out.
					fadeInOneSecond(findViewById(R.id.landscapeIndicator), new Runnable() {

						@Override
						public void run() {

							try {

								View landscapeIndicator = findViewById(R.id.landscapeIndicator);

								landscapeIndicator.setRotation(0);

								ObjectAnimator nameAnimator = ObjectAnimator.ofFloat(landscapeIndicator, ANIMATOR_PROPERTY_ROTATION, 90);

								final ObjectAnimator progress = ObjectAnimator.ofFloat(findViewById(R.id.progress), ANIMATOR_PROPERTY_ROTATION, 90);

								ObjectAnimator progress_button = ObjectAnimator.ofFloat(findViewById(R.id.progress_button), ANIMATOR_PROPERTY_ROTATION, 90);

								nameAnimator.setDuration(200);
								progress.setDuration(200);
								progress_button.setDuration(200);

								nameAnimator.start();
								progress.start();
								progress_button.start();

								progress_button.addListener(new Animator.AnimatorListener() {

									@Override
									public void onAnimationStart(Animator paramAnimator) {
									}

									@Override
									public void onAnimationRepeat(Animator paramAnimator) {
									}

									@Override
									public void onAnimationEnd(Animator paramAnimator) {
										fadeOut(findViewById(R.id.landscapeIndicator), null);
									}

									@Override
									public void onAnimationCancel(Animator paramAnimator) {
									}
								});

							} catch (Exception ex) {
								if (Logger.LOG)
									Logger.report(getClass(), "animateIntro", ex);
							}

						}
					}, 800);

					fadeInOneSecond(findViewById(R.id.btn_back_landscape), null, 800);
				} else {
					fadeInOneSecond(findViewById(R.id.btn_back_portrait), null, 800);
				}

			} catch (Exception ex) {
				BugHandler.sendException(ex);
			}
	}

	@Override
	public void onBackPressed() {

		// Cancel the download
		stopDownload();

		super.onBackPressed();
	}

	/**
	 * Stops the download and leaves the loading screen
	 * 
	 * @param v
	 *            params not used
	 */
	@Override
	public void goBack(View v) {

		stopDownload();

		// Remove the content of the vellevia directory
		try {
			// The vellevia folder is removed when the user backs out of loading.
			File oldFile = new File(FileStorageManager.getVelleviaFolder(getGipht().getId()));
			oldFile.delete();
		} catch (Exception ex) {
			BugHandler.sendException(ex);
		}

		onFailureFinishOrFallbackAction(null);
	}

	private void stopDownload() {
		cancelTask(donwnloadFile);
	}

	public synchronized void velleviaLoad() {

		// The fetch runs at most once per activity, even though _onResume can call it more than
		// once.
		if (!isVelleviaLoadCalled) {

			isVelleviaLoadCalled = true;

			new AsyncWaitingNetworkTask<Void, Void, Gipht, ActLoadingPlayer>() {

				@Override
				protected ActLoadingPlayer getActivity() {
					return ActLoadingPlayer.this;
				}

				@Override
				protected Gipht _doInBackground(Void... params) throws IOException, BusinessException {

					return DataHandler.wb_getSingleVellevia(getUid(), getAccessToken(), velleviaId, null);
				}

				@Override
				protected boolean isBackground() {
					return true;
				}

				@Override
				protected void _onPostExecute(Gipht result) {

					super._onPostExecute(result);

					if (!hasError())
						onVelleviaLoaded(result);
					else
						onFailureFinishOrFallbackAction(getException());
				}

			}.executeIt();

		}

	}

	/**
	 * @param result
	 *            {@link LightVellevia} loaded
	 */
	private void onVelleviaLoaded(LightVellevia result) {

		this.vellevia = result;

		velleviaId = vellevia.getId();

		JSONObject dummyJson = null;

		if (CommonUtils.isEmptyOrNull(dummyData)) {

			dummyJson = new JSONObject();

		} else {

			try {

				// Malformed dummy data falls back to an empty JSON object, so playback can still
				// continue.
				dummyJson = new JSONObject(dummyData);

			} catch (JSONException e) {

				throwIllegalStateInCaseOfDebug(e);
				BugHandler.sendException(e);
				dummyJson = new JSONObject();
			}
		}

		String customizationDataJSON = JsonBuilder.constructCustomerDataJSON(vellevia, dummyJson, cardText, senderName);

		try {
			VelleviaSharedPreferences.getLocalUser(getActivity());
		} catch (LogoutUserException ax) {
			if (Logger.LOG)
				Logger.report(getClass(), "onVelleviaLoaded", ax);
		}

		LightContact sender = null;

		// A sender is built only from a name, or from both a network and a network id.
		if (senderName != null || (senderNetwork != null && senderNetworkId != null))
			sender = new LightContact(senderNetwork, senderNetworkId, senderName);

		// A standalone vellevia gets a mock transaction, so playback always works from a
		// ConversationRow.
		transactionData = ConversationRow.mock(sender, customizationDataJSON, result, true);

		PlayerSession.setCurrentGipht(vellevia);
		PlayerSession.setCurrentTransaction(transactionData);

		if (postPlaybackDialog != null)
			try {

				DialogModel onCardShowDialogModel = new DialogModel(new JSONObject(postPlaybackDialog));

				transactionData.setOnCardShowDialog(onCardShowDialogModel);

			} catch (Exception ex) {
				throwIllegalStateInCaseOfDebug(ex);
				BugHandler.sendException(ex);
			}

		// Re-enters _onResume now that getGipht() is no longer null, so the start branch is taken.
		_onResume();
	}

	public synchronized void transactionLoad(final ConversationRow previouslyLoaded) {

		synchronized (transactionLoadCalled) {

			// The transaction is fetched at most once per activity.
			if (transactionLoadCalled.get())
				return;

			transactionLoadCalled.set(true);
		}

		if (Logger.LOG)
			Logger.Log(ActLoadingPlayer.class, "transactionLoad");

		new AsyncWaitingNetworkTask<Void, Void, ConversationRow, ActLoadingPlayer>() {

			@Override
			protected ActLoadingPlayer getActivity() {
				return ActLoadingPlayer.this;
			}

			@Override
			protected boolean isBackground() {
				return true;
			}

			@Override
			protected ConversationRow _doInBackground(Void... params) throws IOException, BusinessException {
				// The other user of the locally held row is passed on to the fetch when there is
				// one.
				return DataHandler.transactionGet(getUid(), getAccessToken(), getThreadId(), getTrasnactionId(), true, previouslyLoaded == null ? null : previouslyLoaded.getOtherUser());
			}

			@Override
			protected void _onPostExecute(ConversationRow result) {
				super._onPostExecute(result);

				if (!hasError() && result != null) {

					// The fetched row replaces the local one, so the card, custom data and
					// resources already held locally are copied onto it first.
					if (previouslyLoaded != null) {
						result.setCard(previouslyLoaded.getCard());
						result.setCustomDataString(previouslyLoaded.getCustomDataString());
						result.setResources(previouslyLoaded.getResources());
					}

					getActivity().transactionData = result;

					// Clearing the dialog flag keeps the re-entered _onResume from taking the
					// transaction-load branch again for a row whose dialog could not be obtained.
					if (result.hasDialog() && result.getOnCardShowDialog() == null)
						getActivity().transactionData.setHasDialogFalse();

					vellevia = result.getVellevia();

					if (vellevia == null)
						onFailureFinishOrFallbackAction(new IllegalStateException("No vellevia has been specified"));
					else {

						velleviaId = vellevia.getId();

						PlayerSession.setCurrentGipht(vellevia);
						PlayerSession.setCurrentTransaction(transactionData);

						if (postPlaybackDialog != null)
							try {

								DialogModel onCardShowDialogModel = new DialogModel(new JSONObject(postPlaybackDialog));

								transactionData.setOnCardShowDialog(onCardShowDialogModel);

							} catch (Exception ex) {
								throwIllegalStateInCaseOfDebug(ex);
								BugHandler.sendException(ex);
							}

						// With the transaction and vellevia now set, re-entering _onResume moves
						// on to the intro and the unzip or download.
						_onResume();

					}

				} else {
					onFailureFinishOrFallbackAction(getException());
				}
			}

		}.executeIt();

	}

	private synchronized void unzip() {

		if (!isUnzipCalled) {

			isUnzipCalled = true;

			if (Logger.LOG)
				Logger.Log(ActLoadingPlayer.class, "DownloadFile#onPostExecute", "I will unzip Vellevia!");

			new unzipFile().executeIt();
		}

	}

	public boolean isActivityDestroyed() {
		return super.isDestroyed();
	}

	/**
	 * There is one download task per activity. Both stopDownload and _onDestroy cancel this same
	 * instance.
	 */
	private final DownloadFile donwnloadFile = new DownloadFile() {
		@Override
		protected ActLoadingPlayer getActivity() {
			return ActLoadingPlayer.this;
		}

	};

	/**
	 * The class is static, so it holds no implicit reference to an activity. Subclasses supply the
	 * activity through getActivity.
	 */
	private static abstract class DownloadFile extends VelleviaAsyncTask<Void, Integer, Void, ActLoadingPlayer> {

		// Saves the current connection(s) in order to be able to cancel them
		private static final ConcurrentHashMap<String, HttpURLConnection> connectionByUrl = new ConcurrentHashMap<String, HttpURLConnection>();
		private static final ConcurrentHashMap<String, Long> progressByUrl = new ConcurrentHashMap<String, Long>();

		@Override
		protected final void _onPreExecute() {
			super._onPreExecute();
		}

		@Override
		protected final Void _doInBackground(Void... temp) throws BusinessException {

			try {

				final long start = System.currentTimeMillis();

				if (Logger.LOG)
					Logger.Log(ActLoadingPlayer.class, "DownloadFile#_doInBackground", "begin");

				try {

					if (Logger.LOG)
						Logger.Log(ActLoadingPlayer.class, "DownloadFile#_doInBackground", "Vellevia#", getActivity().getGipht().getId());

					if (Logger.LOG)
						Logger.Log(ActLoadingPlayer.class, "DownloadFile#_doInBackground", "Vellevia will be downloaded");
					// Download the VELLEVIA
					downloadVellevia();

					if (Logger.LOG)
						Logger.Log(ActLoadingPlayer.class, "DownloadFile#_doInBackground", "Resources will be downloaded");

					// Download the RESOURCES
					downloadResources();

				} finally {
					if (Logger.LOG)
						Logger.Log(ActLoadingPlayer.class, "DownloadFile#_doInBackground", "completed in: ", System.currentTimeMillis() - start, "ms");
				}

			} catch (BusinessException busEx) {
				if (Logger.LOG)
					Logger.report(getClass(), "_doInBackground", busEx);
				else
					BugHandler.sendException(busEx);
				throw busEx;
			} catch (Exception ex) {

				if (Logger.LOG)
					Logger.report(getClass(), "_doInBackground", ex);
				else
					BugHandler.sendException(ex);

				// Non-business failures are wrapped so they leave _doInBackground as unchecked
				// exceptions.
				throw new RuntimeException(ex);
			}

			return null;
		}

		/**
		 * This task requires a connection, so it never runs on the main thread.
		 */
		@Override
		protected final boolean mayRunOnMainThread() {
			return !requiresInternetConnection();
		}

		@Override
		protected final boolean requiresInternetConnection() {
			return true;
		}

		/**
		 * Downloads the Vellevia content
		 * 
		 * @throws IOException
		 *             in case of net
		 */
		private void downloadVellevia() throws IOException, BusinessException {
			if (Logger.LOG)
				Logger.Log(ActLoadingPlayer.class, "DownloadFile#downloadVellevia", "begin");

			// When this flag is set, a cached zip is removed so download() cannot reuse it.
			// Bundled pinnattas are left alone.
			if (StaticTools.shouldDeleteZips())
				if (!getActivity().getGipht().isBundled()) {
					File zipFile = FileStorageManager.getZip(getActivity().getGipht().getId());
					if (zipFile != null && zipFile.exists()) {
						if (Logger.LOG)
							Logger.Log(ActLoadingPlayer.class, "DownloadFile#downloadVellevia", "delete vellevia zip ", zipFile.getAbsolutePath());
						zipFile.delete();
					}
				}

			URL velleviaWebPath = new URL(getActivity().getGipht().getContentPath());

			// Download ZIP file
			download(velleviaWebPath, FileStorageManager.getZip(getActivity().getGipht().getId()));

			if (Logger.LOG)
				Logger.Log(ActLoadingPlayer.class, "DownloadFile#downloadVellevia", "end");
		}

		/**
		 * Downloads vellevia specific resources
		 * 
		 * @throws IOException
		 *             in case of net
		 */
		private void downloadResources() throws IOException, BusinessException {

			if (Logger.LOG)
				Logger.Log(ActLoadingPlayer.class, "DownloadFile#downloadResources", "begin");

			// Define the initial time of this method
			final long start = System.currentTimeMillis();

			// Download RESOURCES
			for (Map.Entry<File, String> resourceEntry : getActivity().getResourceFiles().entrySet()) {

				File fileNew = resourceEntry.getKey();
				String stringUrl = resourceEntry.getValue();

				// Only URLs beginning with "http", which includes https, are fetched, and files
				// already on disk are skipped.
				if (stringUrl.startsWith("http"))
					if (!fileNew.exists())
						download(new URL(stringUrl), fileNew);

			}

			if (Logger.LOG)
				Logger.Log(ActLoadingPlayer.class, "DownloadFile#downloadResources", "end", " it took: ", System.currentTimeMillis() - start, "ms");
		}

		private synchronized void download(URL source, File outputFile) throws IOException, BusinessException {

			String sourceUrl = source.toString();

			HttpURLConnection connection = connectionByUrl.get(sourceUrl);

			// Let's check if a previous process is downloading the same
			// exact resource...
			// If that's the case let's wait my dear man!
			while (connectionByUrl.containsKey(sourceUrl))

				try {

					// If, this is the case, let's get the active
					// connection then!
					final HttpURLConnection loopConnection = connectionByUrl.get(sourceUrl);

					int lenghtOfFile = loopConnection.getContentLength();

					try {
						Thread.sleep(500l);
					} catch (InterruptedException ex) {
						// Swallow it!
						if (Logger.LOG)
							Logger.report(getClass(), "download", ex);
					}

					final Long total = progressByUrl.get(sourceUrl);

					// We move the progress bar to where it should be!
					if (total != null)
						publishProgress((int) (total * 360 / lenghtOfFile), lenghtOfFile, total.intValue());

					if (Logger.LOG)
						Logger.Log(ActLoadingPlayer.class, "download", "wait previous download process to be completed for URL:", sourceUrl);

				} catch (Exception ex) {
					if (Logger.LOG) {
						Logger.report(getClass(), "download", ex, source, " => ", outputFile);
						throwIllegalStateInCaseOfDebug(ex);
					} else
						BugHandler.sendException(ex);
				}

			try {

				// First let's check if the file already exists
				if (!outputFile.exists()) {

					// Open a connection to the given source
					connection = (HttpURLConnection) source.openConnection();

				} else {

					// Open a connection to the given source
					connection = (HttpURLConnection) source.openConnection();

					// An existing file is treated as complete only when its size equals the
					// server's content length. Otherwise it is deleted and downloaded again from
					// the start.
					if (connection.getContentLength() == outputFile.length()) {
						connection.disconnect();
						return;
					} else {
						outputFile.delete();
					}
				}

				// The connection is registered before streaming starts, so any concurrent request
				// for the same URL waits in the loop above instead of writing the same file.
				connectionByUrl.put(sourceUrl, connection);

				try {

					// Create parent folders if needed
					try {

						File parentFolder = new File(outputFile.getParent() + "/");
						if (!parentFolder.isDirectory())
							parentFolder.mkdirs();

					} catch (Exception ex) {
						if (Logger.LOG)
							throwIllegalStateInCaseOfDebug(ex);
						else
							BugHandler.sendException(new IllegalStateException("Error occured while creating folders for the zip files", ex));
					}

					// Used to compute the progress angle
					int lenghtOfFile = connection.getContentLength();

					// Setup the connection read timeout to be 1 minute
					connection.setReadTimeout(1000 * 60);

					// Create input stream from the connection
					InputStream input = new BufferedInputStream(connection.getInputStream());

					try {

						// Create output stream to the local file
						OutputStream output = new FileOutputStream(outputFile);

						try {

							// Each chunk is flushed as soon as it is written, so the file length
							// follows the download progress.
							byte data[] = new byte[1024];

							long total = 0;

							int count;
							while ((count = input.read(data)) != -1) {

								total += count;

								progressByUrl.put(sourceUrl, total);

								// publishing the progress....
								publishProgress((int) (total * 360 / lenghtOfFile), lenghtOfFile, (int) total);

								output.write(data, 0, count);
								output.flush();
							}

						} catch (IOException ex) {

							if (Logger.LOG) {
								Logger.report(getClass(), "download", ex);
								throwIllegalStateInCaseOfDebug(ex);
							} else {
								BugHandler.sendException(new IllegalStateException("Unable to download " + source, ex));
							}

							try {
								// In case of failure in which we might have
								// semi-complete file we want to delete them in order to
								// restart the download
								// from the beginning
								if (outputFile.exists())
									outputFile.delete();
							} catch (Exception ax) {
								if (Logger.LOG) {
									Logger.report(getClass(), "download", ax);
									throwIllegalStateInCaseOfDebug(ax);
								} else {
									BugHandler.sendException(new IllegalStateException("Unable to delete semi-downloaded " + outputFile, ex));
								}
							}

							// FileStorageManager inspects the failure before it is rethrown.
							FileStorageManager.throwNoSpaceLeftExceptionIfNeeded(ex);

							throw ex;

						} finally {
							// flushing output
							output.close();
						}

					} finally {
						// closing streams
						input.close();
					}
				} catch (IOException ex) {

					if (Logger.LOG) {
						Logger.report(getClass(), "download", ex);
						throwIllegalStateInCaseOfDebug(ex);
					} else {
						BugHandler.sendException(new IllegalStateException("Unable to download " + source, ex));
					}

					try {
						// In case of failure in which we might have
						// semi-complete file we want to delete them in order to
						// restart the download
						// from the beginning
						if (outputFile.exists())
							outputFile.delete();
					} catch (Exception e) {
						if (Logger.LOG) {
							Logger.report(getClass(), "download", e);
							throwIllegalStateInCaseOfDebug(e);
						} else {
							BugHandler.sendException(new IllegalStateException("Unable to delete semi-downloaded " + outputFile, ex));
						}
					}

					if (Logger.LOG)
						Logger.report(ActLoadingPlayer.class, "DownloadFile#download", ex);

					// A FileNotFoundException is reported to the user as a memory card problem.
					// Every other IOException becomes a generic retry message.
					if (FileNotFoundException.class.isInstance(ex))
						// If this is the case let's inform the user to check
						// the memory card
						throw BusinessException.newInstance(R.string.v2_CHECK_SD_CARD, "Have you mounted you memory card to your computer?", ex);
					else
						// If this is NOT the case let's inform the user to rety
						throw BusinessException.newUnexpected("Something unexpected occured! Please try again.", ex);

				} finally {
					// We need to disconnect from the given webservice
					connection.disconnect();
				}

			} catch (BusinessException ex) {
				throw ex;
			} catch (Exception ex) {
				BugHandler.sendException(ex);
			} finally {
				// We don't need to keep track of the HttpUrlConnection anymore
				connectionByUrl.remove(sourceUrl);
				progressByUrl.remove(sourceUrl);
			}

		}

		// Called when process gets cancelled
		@Override
		protected final void onCancelled() {
			super.onCancelled();
			cancelDownload();
		}

		/**
		 * Cancels the download by deleting the {@link File}s or
		 * directories that have already been generated
		 */
		private final void cancelDownload() {

			if (Logger.LOG)
				Logger.Log(ActLoadingPlayer.class, "DownloadFile", "cancelDownload");

			try {

				if (FileStorageManager.getVelleviaFolderExists(getActivity().getGipht()))
					FileStorageManager.deleteFolder(FileStorageManager.getVelleviaFolderAsFile(getActivity().getGipht().getId()));

				if (FileStorageManager.getFolderExists(getActivity().getTransaction()))
					FileStorageManager.deleteTranasctionFolder(getActivity().getTransaction());

				if (Logger.LOG)
					Logger.Log(ActLoadingPlayer.class, "DownloadFile|cancelDownload", "Downloading Vellevia was CANCELED");

			} catch (Exception ex) {
				if (Logger.LOG)
					Logger.report(ActLoadingPlayer.class, "DownloadFile|cancelDownload", ex);
			}
		}

		@Override
		public final void onProgressUpdate(Integer... args) {
			// Progress is drawn only while the activity and its indicator view are available.
			if (getActivity() != null)
				// Update the main activity with the current progress(date)
				if (getActivity().getProgressIndicatorView() != null)
					getActivity().getProgressIndicatorView().updateAngle(args[0]);
		}

		@Override
		protected final void _onPostExecute(Void result) {

			if (Logger.LOG)
				Logger.Log(ActLoadingPlayer.class, "DownloadFile#onPostExecute");

			super._onPostExecute(result);

			// On failure, partially created vellevia and transaction folders are removed before
			// leaving the screen.
			if (hasError()) {
				cancelDownload();
				getActivity().goBack();
			} else {
				// Check if I need to unzip
				if (getActivity().shouldUnzipDownloaded()) {

					getActivity().unzip();
				} else {
					if (Logger.LOG)
						Logger.Log(ActLoadingPlayer.class, "DownloadFile#onPostExecute", "I will start Vellevia!");

					// Open this vellevia!
					OpenVelleviaTask.startVellevia(getActivity().getTransaction(), getActivity(), getActivity().getGipht(), getActivity().dummyData, getActivity().postPlaybackAction, getActivity().isPreview);
				}
			}
		}
	}

	// ////////
	// UNZIP //
	// /////////

	private final class unzipFile extends VelleviaAsyncTask<Void, Integer, Boolean, ActLoadingPlayer> {

		protected final String getCustomData() {
			return getActivity().dummyData;
		}

		@Override
		protected ActLoadingPlayer getActivity() {
			return ActLoadingPlayer.this;
		}

		@Override
		protected final Boolean _doInBackground(Void... params) throws BusinessException {

			boolean success = false;

			try {

				// When this flag is set, any earlier extraction is removed so the archive is
				// unpacked again.
				if (StaticTools.shouldDeleteVelleviaFolders()) {
					File folder = FileStorageManager.getVelleviaFolderAsFile(getActivity().getGipht().getId());
					if (folder != null && folder.exists()) {
						if (Logger.LOG)
							Logger.Log(ActLoadingPlayer.class, "DownloadFile#downloadVellevia", "delete Vellevia folder: ", folder.getAbsolutePath());
						FileStorageManager.deleteFolder(folder);
					}
				}

				LightVellevia vellevia = getActivity().getGipht();

				// A bundled vellevia is read from the app's bundle stream. Any other vellevia is
				// read from the downloaded zip.
				if (vellevia.isBundled()) {

					InputStream input = FileStorageManager.tryToOpenFromBundle(vellevia.getContentPath());

					getActivity().unzip(input, FileStorageManager.getVelleviaFolder(getActivity().getGipht().getId()));

				} else {

					getActivity().unzipFile(FileStorageManager.getZip(getActivity().getGipht().getId()), FileStorageManager.getVelleviaFolder(getActivity().getGipht().getId()));

				}

				success = true;

			} catch (Exception ex) {

				{
					// It is important that, on failure, we delete the vellevia folder
					File folder = new File(FileStorageManager.getVelleviaFolder(getActivity().getGipht().getId()));
					if (folder.exists()) {
						if (Logger.LOG)
							Logger.Log(ActLoadingPlayer.class, "DownloadFile#downloadVellevia", "delete Vellevia folder: ", folder.getAbsolutePath(), " due to failure");
						FileStorageManager.deleteFolder(folder);
					}
				}

				{
					// It is important that, on failure, we delete the zip folder
					File zipFile = FileStorageManager.getZip(getActivity().getGipht().getId());
					if (zipFile.exists()) {
						if (Logger.LOG)
							Logger.Log(ActLoadingPlayer.class, "DownloadFile#downloadVellevia", "delete zip: ", zipFile.getAbsolutePath(), " due to failure");
						zipFile.delete();
					}
				}

				if (Logger.LOG)
					Logger.report(ActLoadingPlayer.class, "DownloadFile#downloadVellevia", ex);

				FileStorageManager.throwNoSpaceLeftExceptionIfNeeded(ex);

				BugHandler.sendException(ex);
			}

			return success;
		}

		@Override
		protected final void _onPostExecute(Boolean result) {
			super._onPostExecute(result);

			// The vellevia is started only when extraction succeeded, the task was not cancelled
			// and the activity is still alive.
			if (!hasError() && result) {
				if (!isCancelled()) {
					if (!getActivity().isActivityDestroyed()) {
						OpenVelleviaTask.startVellevia(getActivity().getTransaction(), getActivity(), getActivity().getGipht(), getCustomData(), getActivity().postPlaybackAction, getActivity().isPreview);
					}
				}
			} else {

				try {

					Statistics.onException(null, null, getException());

				} catch (Exception ex) {
					if (Logger.LOG)
						Logger.report(ActLoadingPlayer.class, "unzip#onPostExecute", ex);
				}
				getActivity().goBack();
			}
		}
	}

	/**
	 * Unzips a file from the ZIP location to a given {@code location} destination
	 * 
	 * @param zipFile
	 *            the source ZIP
	 * @param location
	 *            the output location
	 * @throws Exception
	 *             in case an error occurs
	 */
	public final void unzipFile(final File zipFile, final String location) throws Exception {

		// An existing destination is deleted before the folder is recreated, because unzip never
		// overwrites files that already exist.
		System.gc();

		File destination = new File(location);
		if (destination.exists()) {
			FileStorageManager.deleteFolder(destination);
		}

		File destinationDir = new File(location);
		destinationDir.mkdirs();

		final FileInputStream fin = new FileInputStream(zipFile);

		unzip(fin, location);
	}

	public final void unzip(InputStream in, String location) throws FileNotFoundException, IOException {
		ZipInputStream zin = new ZipInputStream(in);

		if (Logger.LOG)
			Logger.Log(ActLoadingPlayer.class, "unzipFile", "Destination: ", location);

		ZipEntry ze = null;

		// We encounter problems with this algorithm with ZIP archives with no folderEntries!
		while ((ze = zin.getNextEntry()) != null) {

			// It means it is NOT a folder
			if (!ze.isDirectory()) {

				final byte[] buffer = new byte[1024];

				// Entries under "__MACOSX" are skipped.
				if (!ze.getName().startsWith("__MACOSX")) {

					final String target = String.format("%s/%s", location, ze.getName());

					// Entries that would be extracted outside of the destination are skipped
					if (!new File(target).getCanonicalPath().startsWith(new File(location).getCanonicalPath() + File.separator)) {
						zin.closeEntry();
						continue;
					}

					// We don't unzip if the same files already exists!
					if (!new File(target).exists()) {

						if (Logger.LOG)
							Logger.Log(ActLoadingPlayer.class, "unzipFile", "Filename: ", ze.getName(), " As: ", location, "/", ze.getName());

						new File(target).getParentFile().mkdirs();

						FileOutputStream fout = new FileOutputStream(target);

						// Each entry is copied in 1024-byte chunks until the entry is exhausted.
						for (int length; (length = zin.read(buffer)) > 0;) {
							fout.write(buffer, 0, length);
						}

						fout.close();

					} else if (Logger.LOG) {
						Logger.Log(ActLoadingPlayer.class, "unzipFile", "SKIP Filename: ", ze.getName(), " As: ", location, "/", ze.getName());
					}
				}

				zin.closeEntry();
			}

		}
		zin.close();
	}

	// ///////////////
	// ACTIVITY RESULT
	// ///////////////

	@Override
	protected void _onActivityResult(int requestCode, int resultCode, Intent data) {
		super._onActivityResult(requestCode, resultCode, data);

		// After either of these results, the activity closes unless a post-playback action was
		// passed.
		if (requestCode == 11 || requestCode == 14) {

			final String postPlaybackAction = extras().getString("postPlaybackAction");
			if (CommonUtils.isEmptyOrNull(postPlaybackAction))
				// Kill ourselves
				finish();
		}
	}

	/**
	 * Maps each resource's local file to its URL. Two resources with the same local file keep the
	 * last URL. A JSON error stops the loop and returns only the entries read so far.
	 */
	private Map<File, String> getResourceFiles() {

		Map<File, String> files = new HashMap<File, String>();

		try {

			ConversationRow transaction = getTransaction();

			if (transaction.getResources() != null)
				for (int i = 0; i < transaction.getResources().length(); i++) {

					JSONObject resourceJSON = transaction.getResources().getJSONObject(i);

					File localFile = transaction.getLocalFileForResource(resourceJSON);
					String url = resourceJSON.getString("url");

					files.put(localFile, url);
				}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return files;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onNormeZoEvent(NormeZoEventTypes paramNormeZoEventTypes, Bundle paramBundle) {
		// Every NormeZo event is answered as cancelled. The class annotation also keeps events
		// from being invoked for this listener.
		NormeZo.reportEventResult(paramNormeZoEventTypes, NormeZoEventResult.CANCELED_BY_DEVELOPER);
	}

}
