package com.vellevia.android.base.tools;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import com.vellevia.android.base.ActRouter;
import com.vellevia.android.base.BetterActivity;

final class RatingMarketListener implements View.OnClickListener {
    final SharedPreferences.Editor editor;
    final Context context;
    final String appId;
    final Dialog dialog;

    RatingMarketListener(SharedPreferences.Editor editor, Context context, String appId, Dialog dialog) {
        this.editor = editor;
        this.context = context;
        this.appId = appId;
        this.dialog = dialog;
    }

    public void onClick(View v) {
        // The flag is saved before the store is launched, so the user is not asked again even when
        // opening the store fails.
        editor.putBoolean("dontshowagain", true);
        editor.commit();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appId)));
        } catch (ActivityNotFoundException e) {
            // No app can open store links, so nothing comes on top: leave as the other buttons do.
            dialog.dismiss();
            if (ActRouter.class.isInstance(context)) {
                ActivitiesRouter.gotoHome((BetterActivity) context);
            }
            return;
        }
        dialog.dismiss();
        // Going home is deferred to onResume because the store activity is now on top.
        if (ActRouter.class.isInstance(context)) {
            ((ActRouter)context).setRedirectOnResume("vellevia://home");
        }
    }
}
