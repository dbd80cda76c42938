/*
 * Counts launches in a preferences file and, when a count matches a trigger, builds and shows a
 * three-button rating dialog whose listeners write the user's answer back to the same file.
 * incrementCounter stamps the first-launch time on the first count and then bumps the counter.
 * showIfNeeded reads the counter and the asked count, passes them to shouldShow and, on a match,
 * calls showRateDialog. showRateDialogNow seeds the preferences and shows the dialog at once. All
 * three buttons share one editor, and once dontshowagain is set, showIfNeeded stops prompting.
 */
package com.vellevia.android.base.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellevia.android.BuildConfig;
import com.vellevia.android.R;
import com.vellevia.android.base.ActRouter;
import com.vellevia.android.base.BetterActivity;

/**
 * Decides when to offer the store-rating dialog, using a launch counter kept in the
 * "vellevia_apprater" preferences. Debug builds never count and never prompt.
 */
public class Rating {

    /**
     * The listener classes write "dontshowagain", "counter" and "firstLaunchDate" as literals, so
     * changing a value here must be matched in those classes.
     */
    private static final String PREF_DATE_FIRST_LAUNCH = "firstLaunchDate";
    private static final String PREF_COUNTER = "counter";
    private static final String PREF_TIMES_ASKED = "asked";
    private static final String PREF_DONT_SHOW_AGAIN = "dontshowagain";

    /**
     * Launch thresholds indexed by asked count. With the table empty, a non-negative asked count
     * never indexes it, and shouldShow uses the periodic rule.
     */
    private static final int[] TIMES_UNTIL_PROMPT = {};
    /**
     * Period of that rule: a prompt is due when (counter - table length) is a multiple of this
     * value.
     */
    private static final int TIMES_UNTIL_PROMPT_AFTER_DEFAULT = 10;

    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final String SHARED_PREFERENCES_KEY = "vellevia_apprater";

    /**
     * Exceptions are caught and are only reported when Logger.LOG is set, so a preferences failure
     * does not reach the caller.
     */
    public static void incrementCounter(Context _context) {
        if (!BuildConfig.DEBUG) {
            try {
                SharedPreferences _preferences = _context.getSharedPreferences(SHARED_PREFERENCES_KEY, 0);
                // A stored 0 means nothing has been counted yet, or the ask-later button has reset
                // the counter, so the current time is recorded as the new first-launch date.
                if (_preferences.getLong(PREF_COUNTER, 0) == 0L) {
                    long _timeNow = System.currentTimeMillis();
                    SharedPreferences.Editor _editor = _preferences.edit();
                    _editor.putLong(PREF_DATE_FIRST_LAUNCH, _timeNow);
                    _editor.commit();
                }
                // Increment counter
                long _counter = _preferences.getLong(PREF_COUNTER, 0) + 1;
                // The counter is reread after the first-launch commit. commit writes
                // synchronously, so both values are stored before this method returns.
                SharedPreferences.Editor _editor = _preferences.edit();
                _editor.putLong(PREF_COUNTER, _counter);
                _editor.commit();
            } catch (Exception e) {
                if (Logger.LOG) {
                    Logger.report(Rating.class, "incrementCounter", e);
                }
            }
        }
    }

    /**
     * Skips the dialog once the user has chosen never or rate-now. The stored counter is raised by
     * one before the check and is not written back: a stored 9 gives 10, which matches (10 % 10 ==
     * 0); a stored 10 gives 11, which does not.
     */
    public static void showIfNeeded(Context _context) {
        if (!BuildConfig.DEBUG) {
            try {
                SharedPreferences _preferences = _context.getSharedPreferences(SHARED_PREFERENCES_KEY, 0);
                if (_preferences.getBoolean(PREF_DONT_SHOW_AGAIN, false)) {
                    // do nothing
                } else {
                    final long counter = _preferences.getLong(PREF_COUNTER, 0) + 1;
                    // The table length is subtracted from the stored asked count. Because the
                    // table is empty, the value passes through unchanged.
                    Long _timesDefaultAsked = _preferences.getLong(PREF_TIMES_ASKED, 0) - TIMES_UNTIL_PROMPT.length;
                    // check triggers and if reach, ask for rating
                    if (shouldShow(counter, _timesDefaultAsked)) {
                        showRateDialog(_context, _preferences.edit());
                    }
                }
            } catch (Exception e) {
                if (Logger.LOG) {
                    Logger.report(Rating.class, "incrementCounter", e);
                }
            }
        } else if (ActRouter.class.isInstance(_context)) {
            // The cast assumes that any ActRouter context is also a BetterActivity.
            ActivitiesRouter.gotoHome((BetterActivity) _context);
        }
    }

    /**
     * Seeds the first launch one day back (1000*60*60*24 = 86,400,000 ms), sets counter 100 and
     * asked 0, then shows the dialog with a fresh editor. Returns true once the dialog is shown.
     * Returns false in debug builds or when anything throws.
     */
    public static boolean showRateDialogNow(BetterActivity _context) {
        if (!BuildConfig.DEBUG) {
            try {
                SharedPreferences _preferences = _context.getSharedPreferences(SHARED_PREFERENCES_KEY, 0);
                SharedPreferences.Editor _editor = _preferences.edit();
                _editor.putLong(PREF_DATE_FIRST_LAUNCH, System.currentTimeMillis() - (1000 * 60 * 60 * 24));
                _editor.putLong(PREF_COUNTER, 100L);
                _editor.putLong(PREF_TIMES_ASKED, 0L);
                _editor.commit();

                showRateDialog((Context) _context, _preferences.edit());
                return true;
            } catch (Exception e) {
                // Failures, including while the dialog is built, surface only as false and are not
                // logged.
                return false;
            }
        } else if (ActRouter.class.isInstance(_context)) {
            ActivitiesRouter.gotoHome((BetterActivity) _context);
        }
        return false;
    }

    /**
     * Trace with the empty table: timesAsked 0 is not below length 0, so the periodic branch runs.
     * Counter 20 gives (20 - 0) % 10 = 0 and returns true; counter 21 gives 1 and returns false.
     */
    private static boolean shouldShow(long counter, long timesAsked) {
        if (!BuildConfig.DEBUG) {
            if (timesAsked < TIMES_UNTIL_PROMPT.length) {
                if (counter < TIMES_UNTIL_PROMPT[(int) timesAsked]) {
                    return false;
                }
            } else if (((counter - TIMES_UNTIL_PROMPT.length) % TIMES_UNTIL_PROMPT_AFTER_DEFAULT != 0)) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * The dialog is built in code as a vertical layout holding the description and the rate-now,
     * ask-later and never buttons. Each button's listener dismisses the dialog. Cancelling only
     * routes home and writes nothing, so a later trigger can prompt again.
     */
    private static void showRateDialog(final Context _context, final SharedPreferences.Editor _editor) throws Exception {
        if (!BuildConfig.DEBUG) {
            final Dialog dialog = new Dialog(_context);
            // RatingMarketListener uses this package id to build the store link.
            final String appId = "com.vellevia.android";
            dialog.setTitle(R.string.apprate_title);

            LinearLayout ll = new LinearLayout(_context);
            ll.setOrientation(LinearLayout.VERTICAL);

            TextView tv = new TextView(_context);
            tv.setText(R.string.apprate_description);
            // setWidth and setPadding take raw pixels, not density-independent units.
            tv.setWidth(240);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setPadding(4, 0, 4, 10);
            ll.addView(tv);

            Button b1 = new Button(_context);
            b1.setText(R.string.apprate_rate_now);
            b1.setOnClickListener(new RatingMarketListener(_editor, _context, appId, dialog));

            ll.addView(b1);

            Button b2 = new Button(_context);
            b2.setText(R.string.apprate_ask_later);

            b2.setOnClickListener(new RatingResetListener(_editor, dialog, _context));
            ll.addView(b2);

            Button b3 = new Button(_context);
            b3.setText(R.string.apprate_no);
            b3.setOnClickListener(new RatingDisableListener(_editor, dialog, _context));
            ll.addView(b3);

            dialog.setOnCancelListener(new RatingCancelListener(_context));
            // No content view was set earlier, so the layout is added here: its width fills the
            // dialog and its height wraps the content.
            dialog.addContentView(ll, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            dialog.show();
        } else if (ActRouter.class.isInstance(_context)) {
            ActivitiesRouter.gotoHome((BetterActivity) _context);
        }
    }
}
