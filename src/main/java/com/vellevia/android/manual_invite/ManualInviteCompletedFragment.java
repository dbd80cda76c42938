/*
 * Shows the invite success page, whose views are sized and placed through UiUtils in layout units
 * and fonts. Any click on the page or its button finishes the host activity. The host activity
 * calls show() once it reveals this fragment; show() plays a sound, fades the picture from 0.2 to
 * full alpha and moves the two title images 10 height units toward each other. It returns early
 * when the host intent carries INTENT_ASK_DIRECT, so the automatic flow finishes without
 * animating.
 */
package com.vellevia.android.manual_invite;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.utils.AudioUtils;
import com.vellevia.android.utils.UiUtils;

import java.lang.reflect.Method;

public class ManualInviteCompletedFragment extends Fragment implements View.OnClickListener{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.v3_1_manual_invites_success, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// any click on the page closes the activity
		view.setOnClickListener(this);
		// setClickable makes the root view consume taps even where no child handles them, so taps
		// anywhere reach onClick.
		view.setClickable(true);
		
		// top bar
		(
			(ViewGroup.MarginLayoutParams)getView().findViewById(R.id.topbar)
					.getLayoutParams()
		).height = UiUtils.getActionBarHeight();
		
		TextView topbarTitle = ((TextView)getView().findViewById(R.id.topbar_title));
		UiUtils.fixFont(topbarTitle, TypeFaces.createDefaultRegular(getActivity()), 36, android.R.color.white, getActivity());
		
		// icon top
		ImageView top = (ImageView)view.findViewById(R.id.title_top);
		// The numbers are width and height in the units UiUtils converts, not raw pixels.
		UiUtils.fixViewSize(top, 228, 71);
		(
			(ViewGroup.MarginLayoutParams)top
			.getLayoutParams()
		).topMargin = UiUtils.toAndroidHeightLength(50);
		
		// icon bottom
		ImageView bottom = (ImageView)view.findViewById(R.id.title_bottom);
		UiUtils.fixViewSize(bottom, 444, 36);
		(
			(ViewGroup.MarginLayoutParams)bottom
			.getLayoutParams()
		).topMargin = UiUtils.toAndroidHeightLength(40);
		
		// icon
		ImageView image = (ImageView)view.findViewById(R.id.image);
		UiUtils.fixViewSize(image, 514, 274);
		// This 0.2 alpha is the starting point that show() animates to 1.
		image.setAlpha(0.2f);
		(
			(ViewGroup.MarginLayoutParams)image
			.getLayoutParams()
		).topMargin = UiUtils.toAndroidHeightLength(70);
		
		TextView text = (TextView)view.findViewById(R.id.text);
		UiUtils.fixFont(text, TypeFaces.createDefaultRegular(getActivity()), 30, R.color.v3_555555, getActivity());
		
		(
			(ViewGroup.MarginLayoutParams)text
			.getLayoutParams()
		).rightMargin = UiUtils.toAndroidLength(100);
		
		(
				(ViewGroup.MarginLayoutParams)text
				.getLayoutParams()
			).leftMargin = UiUtils.toAndroidLength(100);
		
		// the button
		final Button btn_invite = (Button)getView().findViewById(R.id.btn_invite);
		
		(
			(ViewGroup.MarginLayoutParams)btn_invite
				.getLayoutParams()
		).bottomMargin = UiUtils.toAndroidHeightLength(20);
			
		btn_invite.setClickable(true);
		btn_invite.setOnClickListener(this);
		
		UiUtils.fixViewSize(btn_invite, 367, 90);
		UiUtils.fixFont(btn_invite, TypeFaces.createDefaultRegular(getActivity()), 34, android.R.color.white, getActivity());
		
	}

	public void show(){
		// The key string equals ManualInviteActivityNew's constant, so this check works for both
		// host activities.
		if (getActivity()==null || getActivity().getIntent()==null || getActivity().getIntent().hasExtra(ManualInviteActivity.INTENT_ASK_DIRECT))
			return;
		
		AudioUtils.playManualInviteCompleted();
		
		ViewPropertyAnimator anim = getView().findViewById(R.id.image)
				.animate()
					.alpha(1);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(2000);
		anim.setStartDelay(400);
		try{
			// withLayer is looked up by reflection; where the method is missing or fails, the
			// exception is swallowed and the animation runs without a hardware layer.
			Method m = anim.getClass().getMethod("withLayer");
			m.invoke(anim);
		}
		catch(Exception e){
			
		}
		
			
		ImageView title_top = ((ImageView)getView().findViewById(R.id.title_top));
		anim = title_top
				.animate()
					.translationYBy(UiUtils.toAndroidHeightLength(10));
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(2000);
		anim.setStartDelay(400);
		try{
			Method m = anim.getClass().getMethod("withLayer");
			m.invoke(anim);
		}
		catch(Exception e){
			
		}
			
		ImageView title_bottom = ((ImageView)getView().findViewById(R.id.title_bottom));
		anim = title_bottom
				.animate()
					.translationYBy(-UiUtils.toAndroidHeightLength(10));
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(2000);
		anim.setStartDelay(400);
		try{
			Method m = anim.getClass().getMethod("withLayer");
			m.invoke(anim);
		}
		catch(Exception e){
			
		}
			
	}

	@Override
	public void onClick(View v) {
		// The close-button case and the default case both finish the host activity, so every click
		// ends the screen.
		switch (v.getId())
		{
		case R.id.topbar_close_btn:
			getActivity().finish();
			
			break;
		default:
			getActivity().finish();
		}
	}
}
