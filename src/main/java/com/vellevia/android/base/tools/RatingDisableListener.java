/*
 * Click handler for the dialog's never button: it sets the dontshowagain flag that showIfNeeded
 * checks, dismisses the dialog and sends an ActRouter context home.
 */
package com.vellevia.android.base.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.vellevia.android.base.ActRouter;
import com.vellevia.android.base.BetterActivity;

final class RatingDisableListener implements View.OnClickListener {
    final SharedPreferences.Editor editor;
    final Dialog dialog;
    final Context context;

    RatingDisableListener(SharedPreferences.Editor editor, Dialog dialog, Context context) {
        this.editor = editor;
        this.dialog = dialog;
        this.context = context;
    }

    public void onClick(View v) {
        // With a null editor nothing is saved, so the dialog closes but later triggers can still
        // prompt.
        if (editor != null) {
            // The key must equal Rating's PREF_DONT_SHOW_AGAIN value.
            editor.putBoolean("dontshowagain", true);
            editor.commit();
        }
        dialog.dismiss();
        if (ActRouter.class.isInstance(context)) {
            ActivitiesRouter.gotoHome((BetterActivity) context);
        }
    }
}
