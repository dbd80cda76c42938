/*
 * Bridges script calls from the playback web page to native features: sound through SoundEngine,
 * vibration, microphone blow detection, the accelerometer, and loading-screen broadcasts.
 * getInstance keeps one shared instance per Player. The script starts listeners with listenToMic,
 * registerMotion or registerAccelerometer, and onStop or unregisterAccelerometer tears them down.
 * Results go back to the page as "javascript:" URLs loaded into the player's WebView, such as
 * onMicBlow, onMotionChanged and onAccelerometerChanged. The single accelerometer listener reads
 * isMotion to choose between forwarding raw readings and detecting shakes.
 */
package com.vellevia.android.playback;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.webkit.JavascriptInterface;

import com.vellevia.android.base.scheduling.Scheduler;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.Player;
import com.vellevia.android.exceptions.BugHandler;

import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.ScheduledFuture;

import junit.framework.Assert;

/**
 * Implements all the callbacks from the javascript
 *
 */
public class JavaScriptInterface {
	/**
	 * Cached instance returned by getInstance; it is replaced whenever a different Player asks for
	 * one.
	 */
	private static JavaScriptInterface currentJavaScriptInterface;
	
	/**
	 * Non-null while microphone polling is scheduled, which stops listenToMic from starting it
	 * twice; cleared after a blow is detected or in onStop.
	 */
	ScheduledFuture<?> microphoneMonitoringTask = null;
	private SoundMeter soundMeter;
	
	Context context;
	ArrayList<String> files;

	private Sensor sensor;
	private SensorManager sensorManager;

	public  float   cHeight;
	public  float   cWidth;
	private float   mAccelCurrent;
	public 	boolean isLandscape;
	private float   sensitivity;

	/**
	 * x, y, z hold the latest reading and x2, y2, z2 the previous one for shake detection; an
	 * all-zero previous reading means no baseline yet.
	 */
	private float   x, y, z, x2, y2, z2;
	private final Player player;
	/**
	 * Boxed so it can be null: the listener treats null as motion mode and sets it to true.
	 */
	public Boolean  isMotion;

	public void setContext(Context ctx) {
		this.context = ctx;
	}
	
	public static String DISMISS="js_dismiss";
	public static String ERROR_CLOSE="error_close";
	
	private int noOfDelegates;
	
	/**
	 * Replays the current vellevia
	 */
	@JavascriptInterface
	public void replayVellevia() {
		
		if (Logger.LOG){
			Logger.Log(JavaScriptInterface.class, "replayVellevia");
		}
		if (PlayerSession.getCurrentVellevia() != null){
			this.player.replay(true);
		}
		
	}

	/**
	 * Show the current vellevia card
	 */
	@JavascriptInterface
	public void openCard() {
		
		if (Logger.LOG){
			Logger.Log(JavaScriptInterface.class, "openCard");
		}
		
		//Cannot showCard if there is not currently loaded vellevia
		//Also, disabled it when replay mode
		
		if (PlayerSession.getCurrentVellevia() != null && !PlayerSession.isReplay()){
			this.player.showCard();
		}
		
	}

	/**
	 * Vibrate
	 */
	@JavascriptInterface
	public void vibrate() {
		
		if (this.player != null) {
			Vibrator vibrator = (Vibrator) this.player.getSystemService(Context.VIBRATOR_SERVICE);
			
			if (vibrator != null) {
				if (vibrator.hasVibrator()) {
					vibrator.vibrate(500);
				} 
			}
		}
	}
	
	private JavaScriptInterface(Player _player) {
		super();
		// A current vellevia is required; its orientation is read once, here.
		Assert.assertNotNull("Current Vellevia should be defined!",PlayerSession.getCurrentVellevia());
		this.player = _player;
		this.noOfDelegates = 0;
		this.context = player;
		this.isLandscape = !PlayerSession.getCurrentVellevia().isPortrait();
		this.files = new ArrayList<String>();
		// Screen size is copied from Player's static fields once, so later changes are not seen.
		this.cWidth = Player.screenW;
		this.cHeight = Player.screenH;
	}
	
	@JavascriptInterface
	public synchronized void listenToMic() {
		// Starts polling only when none is running; a second call while polling does nothing.
		if (microphoneMonitoringTask == null) {
			soundMeter = new SoundMeter();
			soundMeter.start();

			microphoneMonitoringTask = Scheduler.schedule(this, new Runnable() {
				@Override
				public synchronized void run() {
					Thread.currentThread().setName("microphoneMonitoringTask");
					try {
						// Fires once the meter's averaged amplitude exceeds 0.35. The meter is
						// stopped and nulled before the page is notified, so later runs skip the
						// check.
						if (soundMeter!=null && soundMeter.getAmplitudeEMA() > 0.35) {
							if (Logger.LOG){
								Logger.Log(JavaScriptInterface.class, "MIC","BLEWWWW ");
							}
							soundMeter.stop();
							soundMeter = null;
							// WebView.loadUrl must run on the main thread, while this check runs
							// on the scheduler's thread.
							CommonUtils.runOnMainThread(player,new Runnable() {
								@Override
								public void run() {
									if (Logger.LOG){
										Logger.Log(JavaScriptInterface.class, "listenToMic","opened UI thread");
									}
									if (player.getWebView() != null) {
										player.getWebView().loadUrl("javascript:onMicBlow();");
									}
								}
							});
							
							// Cancels this task so no further polls run; any exception from
							// cancelling or stopping is ignored.
							try {
								microphoneMonitoringTask.cancel(true);
								
								if(soundMeter!=null)
									soundMeter.stop();
								
								soundMeter=null;
							} catch (Exception e) {
							}

							// Clearing the handle lets a later listenToMic call start a new
							// session.
							microphoneMonitoringTask = null;
						}
					} finally {
						Thread.currentThread().setName("THREAD_FREE");
					}

				}
			}, 1000, 100);
		}
	}

	/**
	 * Runs the page's init script and dismisses the loading screen, on the main thread
	 */
	@JavascriptInterface
	public void cache() {
		CommonUtils.runOnMainThread(player, new Runnable() {
			@Override
			public void run() {
				try {
					if (Logger.LOG){
						Logger.Log(JavaScriptInterface.class, "cache","javascript: init");
					}
					// Runs the page's init and then calls dismissLoadingScreen back through the
					// script's Android object. Any exception, for example from a missing WebView,
					// is swallowed.
					player.getWebView().loadUrl("javascript:init();Android.dismissLoadingScreen();");
					
				} catch (Exception e) {
				}
			}
		});

	}

	/**
	 * Records the file name of a sprite
	 * @param filename the sprite file name
	 */
	@JavascriptInterface
	public void loadSprite(String filename) {

		if (Logger.LOG){
			Logger.Log(this.getClass(), "loadSprite", filename);
		}
		// Names are appended in call order; duplicates are kept.
		files.add(filename);
	}

	/**
	 * Broadcasts a request to dismiss the loading screen
	 */
	@JavascriptInterface
	public void dismissLoadingScreen() {
		// Sends the DISMISS action so any registered receiver can close the loading screen.
		Intent uiIntent = new Intent(DISMISS);
		player.sendBroadcast(uiIntent);
	}
	
	
	@JavascriptInterface
	public void onStop() {
		if (Logger.LOG){
			Logger.Log(this.getClass(), "onStop");
		}
		if(this.timer!=null)
			this.timer.cancel();
		
		// Takes the same lock as listenToMic, so a stop cannot interleave with a start.
		synchronized (this) {
			if (microphoneMonitoringTask != null) {
				microphoneMonitoringTask.cancel(true);
				microphoneMonitoringTask = null;
			}
			if (soundMeter != null) {
				soundMeter.stop();
				soundMeter = null;
			}
		}
		
		// Also releases every SoundEngine sound and effect, not only the sensor listener.
		this.unregisterAccelerometer();
	}
	
	private Timer timer;

	@JavascriptInterface
	public void refreshAccelerometerData(){
		
		if (Logger.LOG){
		}
	}

	@JavascriptInterface
	public void registerMotion(){
		
		if (Logger.LOG){
			Logger.Log(this.getClass(), "registerMotion");
		}
		
		sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
		// Uses the first accelerometer listed; get(0) throws if the device lists none.
		sensor    = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
		
		// Sensor is ready to use
		
		if (CommonUtils.isNewAdroid()){
			sensorManager.registerListener(accelerationListener, sensor, SensorManager.SENSOR_DELAY_GAME);
		}else{
			sensorManager.registerListener(accelerationListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}

		this.isMotion = true;

	}
	
	@JavascriptInterface
	public void registerAccelerometer(float sensitivity) {

		if (Logger.LOG){
			Logger.Log(this.getClass(), "registerAccelerometer", "sensitivity:",sensitivity);
		}

		this.isMotion = false;
		this.sensitivity = sensitivity;
		// Zeroing the previous reading makes the first event after registration the shake baseline
		// instead of a shake.
		this.x2 = this.y2 = this.z2 = this.x = this.y = this.z = this.mAccelCurrent = 0.0f;

		sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
		sensor    = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);

		// Sensor is ready to use
		sensorManager.registerListener(accelerationListener, sensor, SensorManager.SENSOR_DELAY_GAME);

	}

	@JavascriptInterface
	public void unregisterAccelerometer() {

		if (Logger.LOG){
			Logger.Log(this.getClass(), "unregisterAccelerometer");
		}

		// The null check makes repeated calls harmless for the sensor, but the sound engine is
		// purged on every call.
		if (sensorManager != null) {
			sensorManager.unregisterListener(accelerationListener);
			sensorManager = null;
		}

		SoundEngine.sharedEngine().realesAllEffects();
		SoundEngine.sharedEngine().realesAllSounds();
		SoundEngine.purgeSharedEngine();
	}
	
	public static synchronized JavaScriptInterface getInstance(Player _player){
		// Builds a new instance only when there is none or the Player differs; otherwise the
		// existing one is returned with all of its state.
		if (currentJavaScriptInterface == null || currentJavaScriptInterface.player != _player){
			currentJavaScriptInterface = new JavaScriptInterface(_player);
		}
		return currentJavaScriptInterface;
	}

	/* Logs a message coming from the script */
	@JavascriptInterface
	public void log(String msg) {
		
		if (Logger.LOG){
			Logger.Log(this.getClass(), "log", msg);
		}
	}

	@JavascriptInterface
	public void createSound(int ResourceId, String filename, boolean isMusic) {

		if (Logger.LOG){
			Logger.Log(this.getClass(), "createSound","Id:",ResourceId, "  filename:", filename, " music?",isMusic);
		}

		if (isMusic) {
			SoundEngine.sharedEngine().preloadSound(player, ResourceId,
					filename);
		} else {
			SoundEngine.sharedEngine().preloadEffect(player, ResourceId,
					filename);
		}
	}

	/**
	 * Plays a sound
	 * @param ResourceId the sound id
	 * @param Loop the loop value passed to the sound engine for music
	 * @param isMusic whether the sound is music or an effect
	 */
	@JavascriptInterface
	public void playSound(int ResourceId, int Loop, boolean isMusic) {

		if (Logger.LOG){
			Logger.Log(this.getClass(), "playSound","Id:",ResourceId," Loop:",Loop," music?",isMusic);
		}

		try {
			if (isMusic) {
				SoundEngine.sharedEngine().playSound(player, ResourceId, Loop);
			} else {
				SoundEngine.sharedEngine().playEffect(player, ResourceId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* Sets the gain for the sound */
	@JavascriptInterface
	public void setGain(int ResourceId, float gain) {

		if (Logger.LOG){
			Logger.Log(this.getClass(), "setGain:", gain," ResourceId:",ResourceId);
		}

		// The script's gain is scaled down by ten, so a gain of 5 reaches the engine as 0.5.
		SoundEngine.sharedEngine().setGain(ResourceId, gain / 10.0f);
	}

	/*
	 * Pauses the playing sound.
	 */
	@JavascriptInterface
	public void pauseSound(int ResourceId, boolean isMusic) {

		if (Logger.LOG){
			Logger.Log(this.getClass(), "pauseSound","id ",ResourceId," music? ",isMusic);
		}

		SoundEngine.sharedEngine().pauseSound(ResourceId);

	}

	@JavascriptInterface
	public void stopSound(int ResourceId, boolean isMusic) {
		SoundEngine.sharedEngine().stopSound(ResourceId);
	}

	/**
	 * One listener serves both modes; isMotion, read on each event, picks the branch.
	 */
	private final SensorEventListener accelerationListener = new SensorEventListener() {

		public void onAccuracyChanged(Sensor sensor, int acc) {}

		public void onSensorChanged(SensorEvent event) {

			x = event.values[0];
			y = event.values[1];
			z = event.values[2];
			
			if (isMotion == null) {
				isMotion = true;
			}

			// Motion is active
			if (isMotion) {
				if (Logger.LOG){
				}
				try {
					// All three axes are negated, so a reading of (1.5, 0, 9.8) is sent as
					// onMotionChanged(-1.5,-0.0,-9.8).
					final String js = "javascript:onMotionChanged("+ -x +","+ -y +","+ -z +");";
					if(player!=null && player.getWebView()!=null)
						player.getWebView().loadUrl(js);
				} catch (Exception e) {
					BugHandler.sendException(e);
				}
			} else {
			// Accelerometer is Active 
				mAccelCurrent =(float) Math.abs((x - x2) + (y - y2) + (z- z2));
	
				if (Logger.LOG){
				}
				
				// The first reading after registration has no baseline to compare with, so it is
				// only stored.
				if (x2==0 && y2==0 && z2==0) {
					x2 = x;
					y2 = y;
					z2 = z;
					
					if (Logger.LOG){
						Logger.Log(this.getClass(), "onSensorChanged", "first");
					}
				} else {
					if (Logger.LOG){
					}
	
					// Fires when the absolute sum of axis changes exceeds sensitivity - 10. With
					// sensitivity 14 the threshold is 4: going from (0.1, 9.8, 0.2) to (3, 12, 1)
					// gives 2.9 + 2.2 + 0.8 = 5.9, which fires. Changes of opposite sign cancel
					// out.
					if (mAccelCurrent > (sensitivity - 10f)) {
						player.getWebView().loadUrl("javascript:onAccelerometerChanged();");
						if (Logger.LOG){
							Logger.Log(this.getClass(), "onSensorChanged","shaked that thing");
						}
					}
					// The baseline moves on every reading, so each check compares two consecutive
					// readings.
					x2 = x;
					y2 = y;
					z2 = z;
				}
			}
		}
	};
}
