/*
 * Handles cancelling the rating dialog by sending an ActRouter context home, leaving the rating
 * preferences as they were.
 */
package com.vellevia.android.base.tools;

import android.content.Context;
import android.content.DialogInterface;

import com.vellevia.android.base.ActRouter;
import com.vellevia.android.base.BetterActivity;

final class RatingCancelListener implements DialogInterface.OnCancelListener {
    final Context context;

    RatingCancelListener(Context context) {
        this.context = context;
    }

    public void onCancel(DialogInterface dialog) {
        if (ActRouter.class.isInstance(context)) {
            // The cast assumes the ActRouter context is also a BetterActivity.
            ActivitiesRouter.gotoHome((BetterActivity) context);
        }
    }
}
