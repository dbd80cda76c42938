/*
 * Restyles the platform SearchView's internal children after construction: each one is looked up
 * by its "android:id/..." resource name, then backgrounds and icons are swapped, the query text
 * gets a gray hint and the app's font, and the search buttons are tinted light gray. All of this
 * runs in one try block, so a failing step skips every step after it and is only reported when
 * logging is on. The two search-button lookups have their own try, so one failing does not skip
 * the other.
 */
package com.vellevia.android.search;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.utils.UiUtils;

public class VelleviaSearchView extends SearchView {

	public VelleviaSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public VelleviaSearchView(Context context) {
		super(context);
		init();
	}

	private void init() {
		try{
			setBackgroundResource(R.drawable.texfield_searchview_holo_light);
			// getIdentifier returns 0 when the platform defines no view with that name.
			int searchPlateId = getContext().getResources().getIdentifier("android:id/search_plate", null, null);
			View searchPlate = findViewById(searchPlateId);
			searchPlate.setBackgroundResource(R.drawable.texfield_searchview_holo_light);

			String identifier = "android:id/search_voice_btn";
			int searchImgId = getResources().getIdentifier(identifier, null, null);
			View micView = findViewById(searchImgId);
			// instanceof is false for null, so a missing mic image is skipped here, but getParent
			// below still needs micView.
			if(micView instanceof ImageView) {
				ImageView voice_image = (ImageView) micView;
				voice_image.setImageResource(R.drawable.ic_voice_search);
			}

			// The mic's parent gets the same background as the search plate.
			ViewParent sp = micView.getParent();
			if(sp instanceof View) {
				View spv = (View)sp;
				spv.setBackgroundResource(R.drawable.texfield_searchview_holo_light);
			}

			identifier = "android:id/search_mag_icon";
			searchImgId = getResources().getIdentifier(identifier, null, null);
			View mag = findViewById(searchImgId);
			if(mag instanceof ImageView) {
				ImageView mag_image = (ImageView) mag;
				mag_image.setImageResource(R.drawable.v3_menu_search_icon);
			}
			
			identifier = "android:id/search_close_btn";
			searchImgId = getResources().getIdentifier(identifier, null, null);
			View close = findViewById(searchImgId);
			if(close instanceof ImageView) {
				ImageView xImgView = (ImageView) close;
				xImgView.setImageResource(R.drawable.ic_clear_search_api_holo_light);
			}

			
			// Get the text view
			int id = getContext().getResources().getIdentifier(
					"android:id/search_src_text", null, null);
			// The cast assumes the query field is a TextView.
			TextView tv = (TextView) findViewById(id);

			tv.setHintTextColor(getResources().getColor(
					android.R.color.darker_gray));

			UiUtils.fixFont(
					tv,
					TypeFaces.createDefaultRegular(getContext()),
					30,
					android.R.color.black, getContext());

			// Get the search button
			String[] searchButtonIds = { "android:id/search_button",
					"android:id/search_go_btn" };

			// Each button is handled in its own try, so one failing lookup still lets the other be
			// tinted.
			for (String id2 : searchButtonIds) {

				try {
					identifier = id2;
					searchImgId = getResources().getIdentifier(identifier, null,
							null);
					View searchStupidImage = (View) findViewById(searchImgId);
					if (searchStupidImage instanceof ImageView)
						((ImageView) searchStupidImage)
						.setColorFilter(Color.LTGRAY);
				} catch (Exception e) {
					if (Logger.LOG)
						Logger.report(getClass(), "init", e);
				}
			}
		}catch(Exception e){
			if(Logger.LOG)Logger.report(getClass(), "init", e);
		}

	}
}
