/*
 * Sets up the screen for blocked and muted users by running the base activity setup, then
 * inflating its layout, and records a statistics event on each creation.
 */
package com.vellevia.android.settings;

import android.os.Bundle;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.Statistics;

/**
 * Activity handling user managemnt fragment.
 */
public class ManageBlockedActivity extends BetterActivity {

   /* (non-Javadoc)
    * @see com.vellevia.android.base.BetterActivity#onCreate(android.os.Bundle)
    */
   @Override
   protected void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.v3_2_manage_blocked_activity);
      // Runs after setContentView, so the event is logged only once the layout has been inflated.
      Statistics.onManageUsersShow();
   }
}
