/*
 * Sets the screen's content layout on creation and records a Statistics show event on each
 * onCreate, so a recreated activity, for example after rotation, records it again.
 */
package com.vellevia.android.tell_us_anything;

import android.os.Bundle;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.Statistics;

public class TellUsAnythingActivity extends BetterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v3_tell_us_anything_activity);
        Statistics.onTellUsAnythingShow();
    }

}
