/*
 * Adapts the generic card for previews: it hides the keyboard and send-vellevia controls after the
 * base class's onStart, and it takes the orientation from the current vellevia.
 */
package com.zenlavo.android;

import android.view.View;

import com.vellevia.android.R;
import com.vellevia.android.playback.PlayerSession;

/**
 * The card shown after a preview, the sender's own playback before a vellevia is sent. The
 * preview's transaction has no thread and no other user, so the replies (emoticons, text and
 * "reply with a vellevia") are hidden; back, replay and resume stay. A landscape vellevia gets the
 * rotated landscape card.
 */
public class ActCardGenericPreviews extends ActCardGeneric {

    @Override
    protected void onStart() {
        super.onStart();
        // Called after super.onStart, so the base class's start-up runs before these views are
        // hidden.
        findViewById(R.id.keyboard).setVisibility(View.GONE);
        findViewById(R.id.send_vellevia_btn).setVisibility(View.GONE);
    }

    /**
     * Player starts this card also when no vellevia is current; that one stays portrait.
     */
    @Override
    protected boolean isPortrait() {
        // The current vellevia is fetched twice; with none, the card is portrait.
        return PlayerSession.getCurrentVellevia() == null || PlayerSession.getCurrentVellevia().isPortrait();
    }
}
