/*
 * Shows the settings menu: it inflates the settings layout, logs a statistics event and sets the
 * screen title.
 */
package com.vellevia.android.settings;

import android.os.Bundle;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.Statistics;

/**
 * Settings menu activity.
 */
public class SettingsActivity extends BetterActivity {

   /* (non-Javadoc)
    * @see com.vellevia.android.base.BetterActivity#onCreate(android.os.Bundle)
    */
   @Override
   protected void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.settings_activity);
      Statistics.onSettingsShow();
      // The title is set last, after the layout and the logging.
      setTitle(R.string.settings_current_title);
   }
}
