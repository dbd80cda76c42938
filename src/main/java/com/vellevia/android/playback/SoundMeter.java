package com.vellevia.android.playback;

import android.media.MediaRecorder;

import com.vellevia.android.base.tools.Logger;

/**
 * Measures microphone level by recording and discarding the audio.
 */
public class SoundMeter {
    private MediaRecorder mRecorder = null;
    private double mEMA = 0.0;

    private static final double EMA_FILTER = 0.6;

    /**
     * Creates mRecorder and sets audio related params.
     * <p/>
     * Then it starts recording.
     */
    public synchronized void start() {
        if (mRecorder == null) {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // Nothing is kept on disk; only getMaxAmplitude() is read.
            mRecorder.setOutputFile("/dev/null");

            try {
                mRecorder.prepare();
                mRecorder.start();
            } catch (final Exception e) {
                // On failure the recorder stays null, so getAmplitude() returns 0.
                mRecorder.release();
                mRecorder = null;
                if (Logger.LOG) {
                    Logger.report(SoundMeter.class, "start", e);
                }
            }

            mEMA = 0.0;
        }
    }

    /**
     * Stops recording
     */

    public synchronized void stop() {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (final RuntimeException e) {
                if (Logger.LOG) {
                    Logger.report(SoundMeter.class, "stop", e);
                }
            } finally {
                mRecorder.release();
                mRecorder = null;
            }
        }
    }

    /**
     * Gets the amplitude from 0 to 1, regarding the max amplitude, too.
     */
    public double getAmplitude() {
        double result = 0;
        if (mRecorder != null) {
            // getMaxAmplitude() reports the peak since the previous call. Dividing by 32000 lets a
            // full-scale 32767 give about 1.024.
            result = (mRecorder.getMaxAmplitude() / 32000.0);
        } else {
            if (Logger.LOG) {
                Logger.report(SoundMeter.class, "getAmplitude", new IllegalStateException("Mic is null. You shouldn't call me!"));
            }
        }
        return result;
    }

    /**
     * Returns the amplitude, that goes from 0 to 1, regarding the max amplitude, too.
     * <p/>
     * Uses Exponential Moving Average to filter the results.
     */
    public double getAmplitudeEMA() {
        double amp = getAmplitude();
        // New readings weigh 0.6: a previous 0.5 and a new 0.1 give 0.06 + 0.2 = 0.26.
        mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
        return mEMA;
    }
}
