/*
 * A static helper; no task runs. It bundles the vellevia and its playback options into a
 * PersonalizedVellevia and hands that to the Player in the caller's activity, on the caller's
 * thread.
 */
package com.vellevia.android.tasks;

import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.tools.Player;
import com.vellevia.models.ConversationRow;
import com.vellevia.models.LightVellevia;
import com.vellevia.models.PersonalizedVellevia;

/**
 * Opens a loaded (downloaded and unzipped) vellevia in the Player.
 */
public final class OpenVelleviaTask {

	/**
	 * Private, so the class is never instantiated.
	 */
	private OpenVelleviaTask() {
	}

	/**
	 * @param transaction
	 *            the received or sent transaction played, or null
	 * @param customData
	 *            the custom data (var to value, as JSON text) the vellevia is played with
	 * @param postPlaybackAction
	 *            the app URL to go to after the playback, or null
	 */
	public static void startVellevia(final ConversationRow transaction, final BetterActivity activity, final LightVellevia vellevia, final String customData,
			final String postPlaybackAction, final boolean isPreview) {
		// The card is taken from the transaction when there is one; a null transaction gives both
		// a null card and a null transaction.
		final PersonalizedVellevia personalized = new PersonalizedVellevia(vellevia, isPreview, customData, transaction == null ? null : transaction.getCard(),
				transaction, postPlaybackAction);
		Player.startPlayback(activity, isPreview, personalized);
	}
}
