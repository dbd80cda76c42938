/*
 * Click handler for the ask-later button: it sets the launch counter to 0 and restarts the
 * first-launch time, then dismisses the dialog and sends an ActRouter context home.
 */
package com.vellevia.android.base.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.vellevia.android.base.ActRouter;
import com.vellevia.android.base.BetterActivity;

final class RatingResetListener implements View.OnClickListener {
    final SharedPreferences.Editor editor;
    final Dialog dialog;
    final Context context;

    RatingResetListener(SharedPreferences.Editor editor, Dialog dialog, Context context) {
        this.editor = editor;
        this.dialog = dialog;
        this.context = context;
    }

    public void onClick(View v) {
        if (editor != null) {
            // The literal keys must match Rating's PREF_COUNTER and PREF_DATE_FIRST_LAUNCH.
            // Counting restarts from zero, so the periodic rule waits until the counter climbs
            // back to a multiple of ten.
            editor.putLong("counter", 0L);
            editor.putLong("firstLaunchDate", System.currentTimeMillis());
            editor.commit();
        }
        dialog.dismiss();
        if (ActRouter.class.isInstance(context)) {
            ActivitiesRouter.gotoHome((BetterActivity) context);
        }
    }
}
