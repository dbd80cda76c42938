/*
 * Plays short bundled sound effects. Each public method hands one raw resource to a helper, which
 * creates a new player on the application context, starts it on the music stream and releases it
 * once playback completes.
 */
package com.vellevia.android.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.vellevia.android.R;
import com.vellevia.android.base.VelleviaApplication;

public class AudioUtils {
	private static void play(int soundResId) {
		final MediaPlayer mp = MediaPlayer.create(VelleviaApplication.get(), soundResId);
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// No reference to the player is kept, so this callback is the only place it gets freed.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mp != null) {
					mp.release();
				}
			}
		});
		mp.start();
	}

	public static void playPullToRefreshDown() {
		play(R.raw.pull_to_refresh_down);
	}

	public static void playPullToRefreshUp() {
		play(R.raw.pull_to_refresh_up);
	}

	public static void playManualInviteCompleted() {
		play(R.raw.manual_invite_completed);
	}
}
