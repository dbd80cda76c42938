/*
 * Runs a full-screen welcome screen that offers to play the built-in welcome item. onCreate hides
 * the system UI and the action bar, then onStart sizes and places the background, play and skip
 * views and registers this activity as their click listener. onClick either goes home for skip or
 * starts welcome playback through TutorialDirector and finishes. If anything fails while setting
 * up views in onStart, the user is sent home.
 */
package com.vellevia.android.tutorial;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.utils.UiUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class TutorialWelcome extends BetterActivity implements View.OnClickListener {



	/**
	 * Guards the play path so that only the first tap starts playback, even when both the
	 * background and the play button are tapped before finish takes effect.
	 */
	final AtomicBoolean isClicked = new AtomicBoolean(false);

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// Below API 16 the window flag provides full screen; the system UI flag set after
		// setContentView covers API 16 and later.
		if (Build.VERSION.SDK_INT < 16) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}



		setContentView(R.layout.v3_tutorial_welcome);
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;

            this.getWindow().getDecorView().setSystemUiVisibility(uiOptions);

            if (getActionBar() != null)
                getActionBar().hide();
        
		
	}
	
	@Override
	protected void onStart() {
		try {
			super.onStart();


			ImageView background = findImageViewById(R.id.background);
			if (background != null) {

				UiUtils.fixViewSize(background, 640, 1200);

				background.setClickable(true);
				background.setOnClickListener(this);


				if (background.getLayoutParams() != null) {
					// Centres the background vertically: a device height of 1920 and a converted
					// height of 1800 give a top margin of 60, and a background taller than the
					// device gives a negative margin.
					int height = UiUtils.toAndroidLength(1200);
					int deviceHeight = CommonUtils.getDeviceHeight(getActivity());
					int marginTop = (deviceHeight - height) / 2;

					((ViewGroup.MarginLayoutParams) background.getLayoutParams()).topMargin = marginTop;
				}
			}

			View play_btn = findImageViewById(R.id.play_btn);
			UiUtils.fixViewSize(play_btn, 449, 68);
			UiUtils.fixPositionBottom(play_btn, 30);

			play_btn.setClickable(true);
			play_btn.setOnClickListener(this);

			View skip_btn = findImageViewById(R.id.skip_btn);
			UiUtils.fixViewSize(skip_btn, 136, 118);

			skip_btn.setClickable(true);
			skip_btn.setOnClickListener(this);
            skip_btn.setVisibility(View.GONE);

		} catch (Exception e) {
			// A failure during setup is logged when logging is on, then reported, and the user is
			// sent home rather than left on a half-built screen.
			if (Logger.LOG) {
				Logger.report(getClass(), "onStart", e);
			}
			BugHandler.sendException(e);
			ActivitiesRouter.gotoHome(getActivity());
		}
	}

    @Override
    public void onClick(View v) {
        // Skip goes straight home, while every other registered view (the background and play
        // button) takes the play path.
        switch (v.getId()) {
            case R.id.skip_btn:
                    Statistics.onTutorialWelcomeSkip();

                    ActivitiesRouter.gotoHome(getActivity());

                break;
            default:
                // The flag is checked and set inside the lock so two clicks cannot both pass the
                // check, and a repeat tap breaks out of the switch without doing anything.
                synchronized (this) {


                    if(isClicked.get())
                        break;

                    isClicked.set(true);
                    Statistics.onTutorialWelcomeExperienceFirstVellevia();

                    TutorialDirector.playWelcomeVellevia(getActivity());

                    finish();


                }
                break;
        }
    }
}
