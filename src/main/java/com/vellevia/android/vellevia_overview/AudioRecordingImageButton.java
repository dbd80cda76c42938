/*
 * A custom view that records one voice clip from the microphone into a temp file keyed by
 * velleviaId and var, plays it back, and draws its own state. Touches on the middle half of the
 * width drive a small state machine in onTouch: record, stop, or play. Once a clip exists, the
 * left and right halves of that band choose between recording again and playing. Two
 * CountDownTimers, each running for maximumDuration in 100 ms ticks, advance recordedDuration and
 * playedDuration, and onDraw turns those into arcs around the left button. A class-level slot
 * holds the one instance currently recording, so starting a new recording stops the previous one;
 * the public initialize must run after construction to set the id, var and maximum.
 */
package com.vellevia.android.vellevia_overview;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.vellevia.android.R;
import com.vellevia.android.base.localstorage.FileStorageManager;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.utils.UiUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Acts as its own touch listener; setOnTouchListener(this) is only called in initialize outside
 * edit mode, so layout previews get no touch handling.
 */
public class AudioRecordingImageButton extends View implements View.OnTouchListener {

	/**
	 * Stroke width in pixels for the rim and progress arcs, and also how far mBounds is inset from
	 * the button square on each side.
	 */
	private static final float PROGRESS_LINE_WIDTH = 4;
	private static final String SOUND_EFFECT_START = "Start.mp3";
	private static final String SOUND_EFFECT_STOP = "Stop.mp3";
	private static final int COLOR_RECORD_BUTTON = Color.parseColor("#c92627");
	private static final int COLOR_RECORDED_DURATION = Color
	        .parseColor("#cacaca");
	private static final int COLOR_RECORDING_BUTTON = Color
	        .parseColor("#20dab9");
	// The "recording progress" color
	private static final int COLOR_RECORDING_PROGRESS = Color
	        .parseColor("#c92627");
	private final static int COLOR_PLAYING_PROGRESS = Color
	        .parseColor("#20dab9");
	private final static int COLOR_PLAY_BUTTON_BG = Color
	        .parseColor("#20dab9");
	private final static int COLOR_PLAY_BUTTON_ARROW = Color
	        .parseColor("#ffffff");
	private final static int COLOR_STOP_BUTTON_BG = Color
	        .parseColor("#20dab9"); // same as the recording button color

	private static final float BUTTON_RATIO = 0.65f;

	/**
	 * Tick interval for both timers; each tick adds exactly this amount to the tracked duration
	 * instead of measuring real elapsed time, so a 10000 ms timer yields about 100 increments.
	 */
	private static final long TICK_DURATION_MILLIS = 100;

	/**
	 * This AudioRecordingImageButton can record voice for only one recording at
	 * a time. This class-level variable holds the instance of the
	 * AudioRecordingImageButton that is currently recording voice.
	 */
	private static AudioRecordingImageButton CURRENTLY_RECORDING_INSTANCE;

	/**
	 * Returns null when no instance is recording; the slot is cleared in stop, in the recorder
	 * error listener, when record fails, and when the recorder timer finishes.
	 */
	public static AudioRecordingImageButton getCurrentlyRecordingInstance() {
		return CURRENTLY_RECORDING_INSTANCE;
	}

	/**
	 * Every callback fires after status has been updated and a redraw requested, so a listener
	 * reading getStatus sees the new state.
	 */
	public interface Listener {
		void onRecordingStarted();

		void onRecordingCompleted();

		void onPlayerStarted();

		void onPlayerCompleted();
	}

	private MediaRecorder mediaRecorder;

	/**
	 * Reused across frames so onDraw allocates no RectF or Path for the arcs, the stop square or
	 * the play triangle.
	 */
	private final RectF mBounds = new RectF();
	private final RectF stopButtonRect = new RectF();
	private final Path playButtonPath = new Path();

	private Paint backgroundPaint;
	private Paint recordindTextPaint;
	private Paint recorderPaint;
	private Paint recorderProgressBackgroundPaint;
	private Paint playerPaint;
	private Paint playerProgressPaint;
	private Paint playerTrianglePaint;
	private Paint stopPaint;

	private CountDownTimer recorderTimer;
	private CountDownTimer playerTimer;
	private MediaPlayer mediaPlayer;

	private Listener listener;

	/**
	 * Together with velleviaId, keys the temp audio file in FileStorageManager; null until the
	 * public initialize sets it.
	 */
	private String var;

	/**
	 * PAUSED is handled the same as RECORDED by onTouch and onDraw.
	 */
	public static enum STATUS {
		INITIAL, RECORDING, RECORDED, PLAYING, PAUSED
	};

	/**
	 * Changed by the four on... callbacks, by the temp-file probe in initialize, and by a failed
	 * recorder stop; onTouch dispatch and onDraw both switch on it.
	 */
	private STATUS status = STATUS.INITIAL;

	public String getVar() {
		return var;
	}

	public Listener getListener() {
		return listener;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public STATUS getStatus() {
		return status;
	}

	/**
	 * Milliseconds; the denominator for both progress arcs, overwritten by initialize. Its
	 * starting value differs from the constructors' 10000, so their first call counts as a change,
	 * though the timers are still null then.
	 */
	private long maximumDuration = 100;
	/**
	 * Both counters are read and written from timer callbacks, media listeners and onDraw;
	 * recordedDuration holds milliseconds recorded or the clip length, playedDuration the playback
	 * position in milliseconds.
	 */
	private AtomicLong recordedDuration = new AtomicLong(0);
	private AtomicLong playedDuration = new AtomicLong(0);
	/**
	 * -1 until the public initialize sets it; used with var for every temp-file path and lookup.
	 */
	private int velleviaId = -1;

	/**
	 * Each constructor runs the private initialize with 10000 ms while velleviaId is -1 and var is
	 * null, so the recorder path and temp-file probe use those defaults until the public
	 * initialize repeats them.
	 */
	public AudioRecordingImageButton(Context context) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
		initialize(10000);
	}

	public AudioRecordingImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.TRANSPARENT);
		initialize(10000);
	}

	public AudioRecordingImageButton(Context context, AttributeSet attrs,
	        int defStyle) {
		super(context, attrs, defStyle);
		setBackgroundColor(Color.TRANSPARENT);
		initialize(10000);
	}

	/**
	 * Static, so setEnableClick on any instance turns touch actions on or off for every instance
	 * at once.
	 */
	private static boolean isEnableClick = true;
	public static boolean isEnableClick() {
		return isEnableClick;
	}

	public void setEnableClick(boolean isEnableClick) {
		AudioRecordingImageButton.isEnableClick = isEnableClick;
	}

	/**
	 * Only ACTION_UP can be consumed; returning false for other actions lets the view's own touch
	 * handling still receive them.
	 */
	@Override public boolean onTouch(View view, MotionEvent motionEvent) {
		final boolean handled;
		if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
			if (isEnableClick) {
				CommonUtils.hideKeyboard(getContext(), this);
				if (Logger.LOG) {
					Logger.Log(getClass(), "onClick", "status=", status);
				}

				// touches outside the central area do not result in an action
				if (motionEvent.getX() < getWidth() * .25
				        || motionEvent.getX() > getWidth() * .75) {
					// Example: on a 400 px wide view only x between 100 and 300 acts; a tap at x =
					// 50 returns false without consuming the event.
					return false;
				}

				// INITIAL records, RECORDING and PLAYING stop, and RECORDED or PAUSED split the
				// band at the middle: the left half records again into the same temp file, and the
				// right half plays.
				switch (status) {
					case INITIAL:
						record(view);
						break;
					case PLAYING:
					case RECORDING:
						stop(view);
						break;
					case PAUSED:
					case RECORDED:
						// see if the left or right side was clicked
						if (motionEvent.getX() > getWidth() * .5
						        && motionEvent.getX() < getWidth() * .75) {
							// With a 400 px width, x in (200, 300) plays and x in (100, 200)
							// records; x exactly 200 does neither, since both tests are strict.
							play(view);
						}
						else if (motionEvent.getX() < getWidth() * .5
						        && motionEvent.getX() > getWidth() * .25) {
							record(view);
						}
						break;
					default:
						break;
				}
			}
			else {
				// With clicks disabled the tap still closes the soft keyboard and is consumed, but
				// no recording action runs.
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
			}
			handled = true;
		}
		else {
			handled = false;
		}
		return handled;
	}

	/**
	 * Clears the class-level slot under the class lock, the same lock setAsCurrentlyActiveRecorder
	 * holds.
	 */
	private static void resetCurrentlyActiveRecorder() {
		synchronized (AudioRecordingImageButton.class) {
			CURRENTLY_RECORDING_INSTANCE = null;
		}
	}

	/**
	 * Stops whichever instance holds the slot before claiming it; that instance's stop clears the
	 * slot itself, and a failure while stopping it is reported without preventing this instance
	 * from taking the slot.
	 */
	private void setAsCurrentlyActiveRecorder() {
		synchronized (AudioRecordingImageButton.class) {
			// stop the previous recorder, if it was started
			try {
				if (CURRENTLY_RECORDING_INSTANCE != null) {
					CURRENTLY_RECORDING_INSTANCE
					        .stop(CURRENTLY_RECORDING_INSTANCE);
				}
			}
			catch (Exception ex) {
				if (Logger.LOG) {
					DebugUtils.throwIllegalStateInCaseOfDebug(ex);
				}
				else {
					BugHandler.sendException(ex);
				}
			}
			// set this as the currently recording instance
			CURRENTLY_RECORDING_INSTANCE = this;
		}
	}

	/**
	 * Does nothing while already RECORDING. Resets both durations, claims the class slot, builds
	 * and prepares the recorder, then plays the start sound. The recorder and recorderTimer only
	 * start in the sound's completion callback, so status keeps its old value until the sound ends
	 * and the sound itself comes before the captured audio.
	 */
	public void record(final View v) {
		if (Logger.LOG) {
			Logger.Log(getClass(), "record", "status=", status);
		}
		// only start if not already recording
		if (status != STATUS.RECORDING) {
			// Durations are reset before anything can fail, so a failed start leaves both arcs
			// empty.
			recordedDuration.set(0);
			playedDuration.set(0);
			try {
				setAsCurrentlyActiveRecorder();
				initRecorder();
				mediaRecorder.prepare();
				// play a 'record' sound effect, and start the recorder when playback is finished
				final MediaPlayer startMediaPlayer = new MediaPlayer();
				startMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				final AssetFileDescriptor afd = getContext().getAssets().openFd(SOUND_EFFECT_START);
				startMediaPlayer.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				startMediaPlayer.prepare();
				startMediaPlayer.start();
				startMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						if (Logger.LOG) {
							Logger.Log(getClass(), "initialize", "startMediaPlayer#onFinish");
						}
						try {
							startMediaPlayer.release();
							// A failure here is only reported; onRecordingStarted is then skipped,
							// so status keeps its previous value.
							mediaRecorder.start();
							recorderTimer.start();
							onRecordingStarted();
						}
						catch (Exception ex) {
							BugHandler.sendException(ex);
						}
					}
				});

			}
			catch (Exception ex) {
				// Failures while preparing the recorder, opening the asset or playing the start
				// sound release the class slot claimed above.
				DebugUtils.throwIllegalStateInCaseOfDebug(ex);
				AudioRecordingImageButton.resetCurrentlyActiveRecorder();
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Ends any recording or playback when the view leaves the window; in other states stop
		// changes nothing.
		stop(this);
	}

	/**
	 * Acts only in PLAYING or RECORDING. Playback is stopped and released and its timer cancelled
	 * before onPlayerCompleted sets status back to RECORDED.
	 */
	public void stop(View v) {
		if (Logger.LOG) {
			Logger.Log(getClass(), "stop", "status=", status);
		}
		if (status == STATUS.PLAYING) {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
			}
			playerTimer.cancel();
			onPlayerCompleted();
		}
		else if (status == STATUS.RECORDING) {
			try {
				// The slot is cleared first, then the thread sleeps one second before
				// MediaRecorder.stop, so the recorder keeps capturing for one more second after
				// the tap.
				AudioRecordingImageButton.resetCurrentlyActiveRecorder();
				Thread.sleep(1000);
				try {
					mediaRecorder.stop();
				}
				catch (RuntimeException stopFailed) {
					// Nothing usable was written, so the view goes back to its empty state.
					recordedDuration.set(0);
					status = STATUS.INITIAL;
					invalidate();
					// Rethrowing sends the failure to the outer catch, which reports it and shows
					// the failure toast; the finally block still releases the recorder and cancels
					// the timer first, and status stays INITIAL.
					throw stopFailed;
				}
				finally {
					mediaRecorder.release();
					recorderTimer.cancel();
				}
				// Reached only when stop succeeds; sets status to RECORDED.
				onRecordingCompleted();
			}
			catch (Exception ise) {
				
				if (Logger.LOG) {
					DebugUtils.throwIllegalStateInCaseOfDebug(ise);
				}
				else {
					BugHandler.sendException(new Exception("Handled:"
					        + ise.getMessage(), ise));
				}
				// The toast appears for any failure in this block, including an interrupted sleep.
				Toast.makeText(getContext(),
						getContext().getString(R.string.v2_recording_failed), Toast.LENGTH_SHORT).show();
			}
			// The stop sound plays whether or not the recording succeeded.
			try {
				MediaPlayer mPlayer = new MediaPlayer();
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				final AssetFileDescriptor afd = getContext().getAssets().openFd(SOUND_EFFECT_STOP);
				mPlayer.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				mPlayer.prepare();
				mPlayer.start();
			}
			catch (Exception ex) {
				if (Logger.LOG) {
					DebugUtils.throwIllegalStateInCaseOfDebug(ex);
				}
				else {
					BugHandler.sendException(ex);
				}
			}
		}
	}

	/**
	 * Acts only when status is RECORDED. initPlayer prepares the temp file synchronously, then the
	 * timer and player start together and onPlayerStarted switches to PLAYING; any failure leaves
	 * status at RECORDED.
	 */
	public void play(View v) {
		if (Logger.LOG) {
			Logger.Log(getClass(), "play", "status=", status);
		}
		if (status == STATUS.RECORDED) {
			try {
				playedDuration.set(0);
				initPlayer();
				playerTimer.start();
				mediaPlayer.start();
				onPlayerStarted();
			}
			catch (IllegalArgumentException e) {
				// The four expected media exceptions are only printed; anything else is reported
				// to BugHandler.
				e.printStackTrace();
			}
			catch (SecurityException e) {
				e.printStackTrace();
			}
			catch (IllegalStateException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				BugHandler.sendException(new Exception(
				        "Handled:" + e.getMessage(), e));
			}
		}
	}

	/**
	 * Milliseconds: ticks counted while recording, pinned to maximumDuration at the limit, or the
	 * clip length read from the temp file by initialize.
	 */
	public long getRecordedDuration() {
		return recordedDuration.get();
	}

	/**
	 * Builds a fresh MediaRecorder, configured in the order MediaRecorder requires: audio source,
	 * then output format, then encoder and output file. prepare is left to record.
	 */
	private void initRecorder() {
		if (Logger.LOG) {
			Logger.Log(getClass(), "initRecorder");
		}
		if (mediaRecorder != null) {
			mediaRecorder.release();
		}

		mediaRecorder = new MediaRecorder();

		// A recorder error only frees the class slot; status and timers are left as they are.
		mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {

			public void onError(MediaRecorder mr, int what, int extra) {
				AudioRecordingImageButton.resetCurrentlyActiveRecorder();
			}
		});

		mediaRecorder.reset();
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		// Every recording for the same velleviaId and var goes to the same temp file, which
		// initPlayer and initialize read back.
		mediaRecorder.setOutputFile(FileStorageManager.getTempAudioPath(
		        velleviaId, var));
	}

	/**
	 * Synchronized on this instance. Any previous player is stopped and released, ignoring
	 * IllegalStateException because its own completion listener may already have released it. A
	 * new player is then prepared synchronously from the temp file, so an unreadable file surfaces
	 * as an exception from prepare.
	 */
	private synchronized void initPlayer() throws IllegalArgumentException,
	        SecurityException, IllegalStateException, IOException {
		// Stop playback if the player has been initialized previously.
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer.reset();
			}
			catch (IllegalStateException e) {
			}
		}
		File output = FileStorageManager.getTempAudio(velleviaId, var);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setDataSource(output.getAbsolutePath());
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				if (Logger.LOG) {
					Logger.Log(getClass(), "initialize", "mediaPlayer#onFinish");
				}
				try {
					mediaPlayer.stop();
					mediaPlayer.release();
					// The mediaPlayer here is the callback parameter, which shadows the field. On
					// a natural end the played arc snaps to the full recorded length to cover
					// ticks that fell short, and the timer is cancelled so its onFinish does not
					// also fire later.
					playedDuration.set(recordedDuration.get());
					playerTimer.cancel();
					onPlayerCompleted();
				}
				catch (IllegalStateException ise) {
					BugHandler.sendException(new Exception(
					        "Handled:" + ise.getMessage(), ise));
				}
			}
		});
		mediaPlayer.prepare();
	}

	/**
	 * velleviaId and var must be set before the private initialize runs, because initRecorder and
	 * the temp-audio lookup both use them. The constructors run with velleviaId -1 and a null var.
	 */
	public void initialize(long maximumDuration, int velleviaId, String var) {
		this.velleviaId = velleviaId;
		this.var = var;
		// A repeated call with the same maximum keeps the existing timers; a different maximum
		// rebuilds them.
		initialize(maximumDuration);
	}

	/**
	 * Rebuilds every paint on each call. Outside edit mode it also creates a recorder, rebuilds
	 * the timers when the maximum changes, attaches touch handling, and probes the temp file to
	 * choose between RECORDED and INITIAL. The probe is asynchronous, so status can still be
	 * INITIAL right after this returns and become RECORDED once preparation finishes.
	 */
	private void initialize(long maximumDuration) {
		if (Logger.LOG) {
			Logger.Log(getClass(), "initialize", "maximumDuration=",
			        maximumDuration);
		}

		playerTrianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		playerTrianglePaint.setColor(COLOR_PLAY_BUTTON_ARROW);
		playerTrianglePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		playerTrianglePaint.setStrokeWidth(1);
		playerTrianglePaint.setShader(new Shader());
		
		backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backgroundPaint.setStrokeWidth(1);
		backgroundPaint.setShader(new Shader());

		recorderProgressBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		recorderProgressBackgroundPaint.setStyle(Paint.Style.STROKE);
		recorderProgressBackgroundPaint.setStrokeWidth(PROGRESS_LINE_WIDTH);
		recorderProgressBackgroundPaint.setColor(COLOR_RECORDED_DURATION);

		recorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		recorderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		recorderPaint.setStrokeWidth(PROGRESS_LINE_WIDTH);
		recorderPaint.setColor(COLOR_RECORD_BUTTON);

		recordindTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		recordindTextPaint.setTypeface(TypeFaces.createDefaultLight(getContext()));
		recordindTextPaint.setTextSize(UiUtils.toAndroidLength(28));
		recordindTextPaint.setTextAlign(Paint.Align.LEFT);

		playerProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		playerProgressPaint.setStyle(Paint.Style.STROKE);
		playerProgressPaint.setStrokeWidth(PROGRESS_LINE_WIDTH);
		playerProgressPaint.setColor(COLOR_PLAYING_PROGRESS);

		playerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		playerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		playerPaint.setStrokeWidth(PROGRESS_LINE_WIDTH);
		playerPaint.setColor(COLOR_PLAY_BUTTON_BG);

		stopPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		stopPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		stopPaint.setStrokeWidth(PROGRESS_LINE_WIDTH);
		stopPaint.setColor(COLOR_STOP_BUTTON_BG);

		// Layout editors skip everything that touches MediaRecorder, timers and files; only the
		// paints are built there, which is all onDraw needs.
		if (!isInEditMode()) {
			// Creates an unprepared recorder now; record calls initRecorder again, which releases
			// and replaces this one.
			initRecorder();

			// Timers run for the maximum, so a new maximum drops the timers built for the old one
			// (10000 ms from the constructors); they are built again below.
			if (this.maximumDuration != maximumDuration) {
				if (recorderTimer != null) {
					recorderTimer.cancel();
					recorderTimer = null;
				}
				if (playerTimer != null) {
					playerTimer.cancel();
					playerTimer = null;
				}
			}
			this.maximumDuration = maximumDuration;

			// The recorder timer spans maximumDuration, so a recording stops by itself at the
			// limit through onFinish.
			if (recorderTimer == null) {
				recorderTimer = new CountDownTimer(maximumDuration,
				        TICK_DURATION_MILLIS) {
					@Override
					public void onTick(long millisUntilFinished) {
						// Each tick adds a fixed 100 ms and redraws, so with the 10000 ms default
						// the arc grows by about 3.6 degrees per tick.
						incrementRecordedDuration(TICK_DURATION_MILLIS);
					}

					@Override
					public void onFinish() {
						if (Logger.LOG) {
							Logger.Log(getClass(), "initialize",
							        "recorderTimer#onFinish");
						}
						try {
							// At the time limit the recorder is stopped here rather than by
							// stop(), so the class-level slot is freed here too. recordedDuration
							// is pinned to the maximum so the arc closes to a full circle even if
							// ticks were missed.
							AudioRecordingImageButton.resetCurrentlyActiveRecorder();
							recordedDuration.set(AudioRecordingImageButton.this.maximumDuration);
							mediaRecorder.stop();
							mediaRecorder.release();
							// onRecordingCompleted moves status to RECORDED; no stop sound plays
							// on this path, unlike stop().
							onRecordingCompleted();
						}
						catch (IllegalStateException ise) {
							BugHandler.sendException(new Exception("Handled: "
							        + ise.getMessage(), ise));
						}
					}
				};
			}

			// The player timer also spans maximumDuration. For a shorter clip the player's
			// completion listener normally cancels it first, and incrementPlayedDuration caps its
			// progress at recordedDuration in the meantime.
			if (playerTimer == null) {
				playerTimer = new CountDownTimer(maximumDuration,
				        TICK_DURATION_MILLIS) {
					@Override
					public void onTick(long millisUntilFinished) {
						incrementPlayedDuration(TICK_DURATION_MILLIS);
					}

					@Override
					public void onFinish() {
						// If the timer reaches the maximum first, the played arc snaps to the
						// recorded length and status returns to RECORDED.
						playedDuration.set(recordedDuration.get());
						if (Logger.LOG) {
							Logger.Log(getClass(), "initialize",
							        "playerTimer#onFinish");
						}
						onPlayerCompleted();
					}
				};
			}

			// Touch handling is attached only here, so a view in edit mode never reacts to taps.
			setClickable(true);
			this.setOnTouchListener(this);

			// A temp file already on disk for this id and var is prepared only to read its
			// duration, which sets recordedDuration and RECORDED without starting playback.
			if (FileStorageManager.hasTempAudio(velleviaId, var)) {
				try {
					File output = FileStorageManager.getTempAudio(velleviaId,
					        var);
					MediaPlayer tmp = new MediaPlayer();
					tmp.setAudioStreamType(AudioManager.STREAM_MUSIC);
					tmp.setDataSource(output.getAbsolutePath());
					tmp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer mediaPlayer) {
							if (mediaPlayer != null) {
								// getDuration is in milliseconds, the same unit the timers count
								// in. For example, a 4200 ms clip with a 10000 ms maximum draws an
								// arc of ceil(151.2) = 152 degrees.
								recordedDuration.set(mediaPlayer.getDuration());
								status = STATUS.RECORDED;
								mediaPlayer.release();
							}
						}
					});

					tmp.prepareAsync();
				}

				catch (Exception e1) {
					if (Logger.LOG) {
						Logger.report(getClass(), "initialize", e1);
					}
					else {
						BugHandler.sendException(e1);
					}
					// Any failure setting up the probe falls back to an empty INITIAL state.
					recordedDuration.set(0);
					status = STATUS.INITIAL;
				}
			}
			else {
				recordedDuration.set(0);
				status = STATUS.INITIAL;
			}
		}
	}

	/**
	 * The left half holds the record or stop button with its rim and progress arcs inside a square
	 * of side height; the right half holds the play triangle, a stop square or a text label. Every
	 * position is derived from getWidth and getHeight on each frame.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		if (Logger.LOG) {
			Logger.Log(getClass(), "onDraw", "status=", status);
		}
		super.onDraw(canvas);

		if (backgroundPaint == null) {
			// If the paints are missing, initialize runs with 1000 ms, which also becomes
			// maximumDuration for the arcs.
			initialize(1000);
		}

		// Worked example for a 600 x 100 view: MARGIN = 20 and marginLeft = 300 - 100 - 20 = 180,
		// so the left button is centred at (230, 50). buttonSize = 35.75, giving a record circle
		// radius of 35.75 / 1.3 = 27.5.
		int MARGIN = (int) (getWidth() / 30f);

		int height = getHeight();
		float marginLeft = getWidth() / 2 - height - MARGIN;
		float buttonSize = 0.3575f * height;

		// draw the record or stop button in the center
		switch (status) {
			case INITIAL:
			case RECORDED:
			case PAUSED:
				backgroundPaint.setColor(COLOR_RECORD_BUTTON);
				canvas.drawCircle(height / 2 + marginLeft, height / 2,
				        buttonSize / 1.3f, backgroundPaint);
				break;
			case RECORDING:
				backgroundPaint.setColor(COLOR_STOP_BUTTON_BG);
				// The stop square has side 1.3 * buttonSize and is centred on the same point:
				// 46.475 px for a height of 100.
				float left = height / 2 + marginLeft - (1.3f * buttonSize / 2);
				float right = left + (1.3f * buttonSize);
				float top = height / 2 - (1.3f * buttonSize / 2);
				float bottom = top + (1.3f * buttonSize);
				canvas.drawRect(left, top, right, bottom, backgroundPaint);
				break;
			case PLAYING:
				backgroundPaint.setColor(COLOR_RECORD_BUTTON);
				canvas.drawCircle(height / 2 + marginLeft, height / 2,
				        buttonSize / 1.3f, backgroundPaint);
				break;
			default:
				break;
		}

		// A height-sized square at marginLeft, inset by the stroke width on each side: (184, 4,
		// 276, 96) in the 600 x 100 example.
		mBounds.set(PROGRESS_LINE_WIDTH + marginLeft,
		        PROGRESS_LINE_WIDTH + 0,
		        height + marginLeft - PROGRESS_LINE_WIDTH,
		        height - PROGRESS_LINE_WIDTH);

		// draw the background "rim" if recording or not started
		if (status == STATUS.RECORDING || status == STATUS.INITIAL) {
			canvas.drawArc(mBounds, 0, 360, false,
			        recorderProgressBackgroundPaint);
		}

		// draw the recorded duration progress
		float angle = (float) Math.ceil((float) (recordedDuration.get())
		        / maximumDuration * 360);
		if (Logger.LOG) {
			Logger.Log(AudioRecordingImageButton.class, "recording:", angle);
		}
		// Arcs start at -90 (top) and sweep clockwise; with a 10000 ms maximum, 2500 ms recorded
		// gives ceil(90.0) = 90 degrees. The recorded arc uses the rim paint except while
		// recording, when it switches to playerProgressPaint.
		canvas.drawArc(mBounds, -90, angle, false,
		        status != STATUS.RECORDING ? recorderProgressBackgroundPaint
		                : playerProgressPaint);

		// draw the played duration progress (over the recorded progress)
		angle = (float) Math.ceil((float) (playedDuration.get())
		        / maximumDuration * 360);
		if (Logger.LOG) {
			Logger.Log(AudioRecordingImageButton.class, "playing:", angle);
		}
		// Drawn last, so the played arc overlays the recorded arc from the same starting angle.
		canvas.drawArc(mBounds, -90, angle, false, playerProgressPaint);

		// Draw the controller
		marginLeft = getWidth() / 2 + MARGIN;
		height = getHeight();
		int width = getWidth();
		switch (status) {
			case RECORDED:
			case PAUSED:
				// For marginLeft 320 and height 100, the triangle spans x 359.6 to 384.6 and y
				// 33.75 to 66.25, with its tip at the right, inside a circle of radius 32.5
				// centred at (370, 50).
				float rightEdge = 1.005f * marginLeft + height * .63f;
				float leftEdge = 1.005f * marginLeft + height * .38f;
				float middleY = height / 2;
				float topY = middleY - (height * .65f * .25f);
				float adjustedTopY = topY;
				float bottomY = middleY + Math.abs(adjustedTopY - middleY);
				playButtonPath.reset();
				playButtonPath.moveTo(rightEdge, middleY);
				playButtonPath.lineTo(leftEdge, topY);
				playButtonPath.lineTo(leftEdge, bottomY);
				playButtonPath.lineTo(rightEdge, middleY);
				playButtonPath.setFillType(Path.FillType.EVEN_ODD);
				canvas.drawCircle(height / 2 + marginLeft, height / 2, 0.325f
				        * height, playerPaint);
				canvas.drawPath(playButtonPath, playerTrianglePaint);
				break;
			case PLAYING:
				// The stop square has a side of about 0.455 * height and is centred vertically:
				// for height 100 and marginLeft 320, it spans x 347.25 to 392.75 and y 27.25 to
				// 72.75.
				float stopButtonPositionLeft = 0.45499998f;
				float left2, top2, right2, bottom2;
				left2 = marginLeft + (1f - stopButtonPositionLeft) / 2 * height;
				top2 = (1f - stopButtonPositionLeft) / 2 * height;
				bottom2 = top2 + (height * stopButtonPositionLeft);
				right2 = left2 + (height * stopButtonPositionLeft);
				stopButtonRect.set(left2, top2, right2, bottom2);
				canvas.drawRect(stopButtonRect, stopPaint);
				break;
			case RECORDING:
				int alpha = (int) (Math
						.abs(Math.sin(recordedDuration.get() / 1000d)) * 125d + 125d);
				recordindTextPaint.setColor(Color.parseColor("#a1a1a1"));

				// The label steps through the four texts every 400 ms of recorded time: at 1300
				// ms, 1300 / 400 = 3 picks the last entry, and at 1600 ms the index wraps to 0.
				int index_x = (int) (Math.abs(recordedDuration.get() / 400) % RECORDING_TEXTS.length);
				canvas.drawText(RECORDING_TEXTS[index_x], marginLeft, (int) (height / 2 + recordindTextPaint
				        .getTextSize() / 2), recordindTextPaint);
				break;
			default:
				// INITIAL ends up here and shows the string-resource label in the right half.
				recordindTextPaint.setColor(Color.parseColor("#333333"));
				canvas.drawText(getContext().getString(R.string.v4_7_0_audio_recording_image_button), marginLeft,
				        (int) (height / 2 + recordindTextPaint.getTextSize() / 2),
				        recordindTextPaint);
		}
	}
	/**
	 * Indexed by onDraw modulo its length, so the cycling adapts to however many entries it holds.
	 */
	private final String[] RECORDING_TEXTS = {"RECORDING", "RECORDING.", "RECORDING..", "RECORDING..."};

	/**
	 * Called from recorderTimer ticks; there is no cap here, because the timer itself stops at
	 * maximumDuration.
	 */
	private void incrementRecordedDuration(long tickDurationMillis) {
		if (Logger.LOG) {
			Logger.Log(getClass(), "incrementRecordedDuration",
			        "recordedDuration=", recordedDuration);
		}
		recordedDuration.addAndGet(tickDurationMillis);
		invalidate();
	}

	/**
	 * Example: for a 3050 ms clip the ticks reach 3000, then 3100 is capped to 3050, so the played
	 * arc never passes the recorded one.
	 */
	private void incrementPlayedDuration(long tickDurationMillis) {
		if (Logger.LOG) {
			Logger.Log(getClass(), "incrementPlayedDuration",
			        "playedDuration=", playedDuration);
		}
		playedDuration.addAndGet(tickDurationMillis);
		// never let the played duration exceed the recorded duration
		if (playedDuration.get() > recordedDuration.get()) {
			playedDuration.set(recordedDuration.get());
		}
		invalidate();
	}

	/**
	 * Runs from the start sound's completion callback; sets RECORDING before notifying the
	 * listener.
	 */
	private void onRecordingStarted() {
		if (Logger.LOG) {
			Logger.Log(getClass(), "onRecordingStarted");
		}
		status = STATUS.RECORDING;
		invalidate();
		if (this.listener != null) {
			this.listener.onRecordingStarted();
		}
	}

	/**
	 * Reached from a successful stop and from recorderTimer.onFinish.
	 */
	private void onRecordingCompleted() {
		if (Logger.LOG) {
			Logger.Log(getClass(), "onRecordingCompleted");
		}
		status = STATUS.RECORDED;
		invalidate();

		if (this.listener != null) {
			this.listener.onRecordingCompleted();
		}
	}

	private void onPlayerStarted() {
		if (Logger.LOG) {
			Logger.Log(getClass(), "onPlayerStarted");
		}
		status = STATUS.PLAYING;
		invalidate();
		if (this.listener != null) {
			this.listener.onPlayerStarted();
		}
	}

	/**
	 * Reached from stop, the media player's completion listener and playerTimer.onFinish; each of
	 * these returns status to RECORDED.
	 */
	private void onPlayerCompleted() {
		if (Logger.LOG) {
			Logger.Log(getClass(), "onPlayerCompleted");
		}
		status = STATUS.RECORDED;
		invalidate();
		if (this.listener != null) {
			this.listener.onPlayerCompleted();
		}
	}
}
