/*
 * Shows a full-screen subscription confirmation pop-up over a BetterActivity, at most until the
 * user dismisses it. shouldShow sets a preference flag. show checks that flag, finds or creates a
 * full-screen FrameLayout container, and places a new fragment in it. Once the view exists, the
 * fragment hides every part, sizes them from design values, wires both buttons, and plays a
 * chained animation: the black overlay, then the container, ribbons and texts one by one, then the
 * two buttons. The back key or either button clears the flag. It then finishes the host activity,
 * or, when the host is MainActivity, removes the fragment and restores the action bar.
 */
package com.vellevia.android.vellevia_premium;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.vellevia.android.MainActivity;
import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.utils.UiUtils;
import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoFragment;

import java.util.Arrays;

import junit.framework.Assert;

/**
 * 
 * When opened, pop up has focus, user must close it.
 * To do so, use the back button (anywhere)
 * Or, tap on the Vellevia club button
 * Or, tap on the invite friends button
 *
 */
public class SubscriptionConfirmationPopUpFragment extends Fragment implements NormeZoFragment, View.OnClickListener, BetterActivity.OnKeyDownHandler {

	/*
	 * To show the fragment
	 * 1. shouldShow()
	 * 2. show(someActivity)
	 */
	
	/**
	 * Call this to ensure the SubscriptionConfirmationPopUpFragment will be shown when you call <code>show(BetterActivity)</code>
	 */
	public static void shouldShow(){
		VelleviaSharedPreferences.setShouldShowSubscriptionConfirmation(true);
	}
	
	/**
	 * Convenience method for showing the pop-up.
	 * 
	 * The pop up is shown IFF
	 * <ol> 
	 * <li>The pop-up wasn't dismissed previously, and </li>
	 * <li> Was requested to be showed (by calling <code>shouldShow()</code> previously) </li>
	 * </ol>
	 * If one of the conditions is missing, nothing happens.
	 * 
	 * The pop up is shown inside a full-screen container added to the activity's content.
	 * 
	 * @param activity The activity used to show the pop up
	 */
	public static void show(BetterActivity activity){
		if (VelleviaSharedPreferences.shouldShowSubscriptionConfirmation()){
			// The class hash code serves as the container id, so repeated calls in one activity
			// find the same container instead of adding another.
			int containerId = SubscriptionConfirmationPopUpFragment.class.hashCode();
			View frame = activity.findViewById(containerId);
			if (frame == null){
				frame = new FrameLayout(activity);
				frame.setId(containerId);
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				activity.addContentView(frame,layoutParams);
			}else{
				// A visible container means the pop-up is already showing, so no second fragment
				// is added.
				if (frame.getVisibility() == View.VISIBLE){
					// Status shared preference is not correct...
					return;
				}
			}
			SubscriptionConfirmationPopUpFragment fragment = new SubscriptionConfirmationPopUpFragment();
			FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
			// replace keeps at most one fragment in the container.
			transaction.replace(containerId,fragment);
			transaction.commit();
		}
	}

	
	@Override
	public void onStart() {
		super.onStart();
		NormeZo.registerFragment(this, getActivity());
	}
	@Override
	public void onStop() {
		super.onStop();
		NormeZo.unRegisterFragment(this, getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null parent leaves the fragment manager to add the view to the
		// container.
		return inflater.inflate(R.layout.v3_subscription_confirmation_pop_up_fragment, null);
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((BetterActivity)activity).addOnKeyDownHandler(this);
		// On first attach the view does not exist yet, because onAttach comes before onCreateView,
		// so setup normally happens in onViewCreated.
		if (getView() != null && getActivity() != null){
			hideEverything();
			fixLayout();
			fixListeners();
			animateShow();
		}
	}
	@Override
	public void onDetach() {
		// Unregisters the key handler added in onAttach so a detached fragment no longer consumes
		// key presses.
		if (getActivity() != null){
			((BetterActivity)getActivity()).removeOnKeyDownHandler(this);
		}
		super.onDetach();
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (getView() != null && getActivity() != null){
			hideEverything();
			fixLayout();
			fixListeners();
			animateShow();
		}
	}
	
	/**
	 * Plays the first animation on the first view. When it ends, recurses on the remaining pairs,
	 * and after the last pair runs onPost. With eight views that is eight animations in sequence,
	 * then onPost. Empty arrays return at once without running onPost. Arrays of different lengths
	 * fail the assertion and reach the catch below.
	 */
	private void animate(final int[] viewResIds, final int[] animationIds, final Runnable onPost){
		if(viewResIds.length == 0){
			return;
		}
		try{
			Assert.assertEquals(viewResIds.length, animationIds.length);
			final int animationId = animationIds[0];
			final int viewResId = viewResIds[0];
			Animation animation = AnimationUtils.loadAnimation(getActivity(), animationId);
			final View view = getView().findViewById(viewResId);
			animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					// Each view was hidden by hideEverything and is revealed only when its own
					// animation starts.
					getView().findViewById(viewResId).setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation_) {
					if(viewResIds.length > 1){
						// Dropping the head pair shortens both arrays by one on each step until
						// one pair is left.
						int[] restViews = Arrays.copyOfRange(viewResIds, 1, viewResIds.length);
						int[] restAnimations = Arrays.copyOfRange(animationIds, 1, animationIds.length);
						animate(restViews,restAnimations,onPost);
					}else if(onPost != null){
						onPost.run();
					}
				}
			});
			view.startAnimation(animation);
		}catch(Exception e){
			// With logging enabled the error goes to DebugUtils; otherwise it is reported through
			// BugHandler.
			if (Logger.LOG){
				DebugUtils.throwIllegalStateInCaseOfDebug(e);
			}else{
				BugHandler.sendException(e);
			}
		}
	}
	
	/**
	 * Hides the root and every part, buttons included, so the show animation reveals them in
	 * order. Each id must exist in the layout, or findViewById returns null and the call throws.
	 */
	private void hideEverything(){
		getView().setVisibility(View.INVISIBLE);
		int[] viewIds = new int[]{R.id.main_container,R.id.ribbon_1,R.id.ribbon2,R.id.text1,R.id.text2,R.id.text3,R.id.text4,R.id.text5,R.id.btn_goto_invite_friends,R.id.btn_goto_vellevia_club};
		for (int resId:viewIds){
			getView().findViewById(resId).setVisibility(View.INVISIBLE);
		}
	}
	
	private void animateShow() {
		// The action bar stays hidden until a dismissal path in a MainActivity host shows it
		// again.
		getActivity().getActionBar().hide();
		
		final View blackOverlay = getView();
		blackOverlay.setVisibility(View.VISIBLE);
		
		Animation blackOverlayAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.v2_5_subscription_confirmation_black_overlay);
		blackOverlayAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				getView().setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {		
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Eight views paired with eight animations; text1 to text4 share one animation,
				// and text5 has its own.
				animate(new int[]{R.id.main_container,R.id.ribbon_1,R.id.ribbon2,R.id.text1,R.id.text2,R.id.text3,R.id.text4,R.id.text5},//view resource ids
						new int[]{R.anim.v2_5_subscription_confirmation_blue_background,R.anim.v2_5_subscription_confirmation_ribbon,R.anim.v2_5_subscription_confirmation_ribbon,R.anim.v2_5_subscription_confirmation_texts_1_to_4,R.anim.v2_5_subscription_confirmation_texts_1_to_4,R.anim.v2_5_subscription_confirmation_texts_1_to_4,R.anim.v2_5_subscription_confirmation_texts_1_to_4,R.anim.v2_5_subscription_confirmation_text_5},//animation resource ids 
						new Runnable(){
							@Override
							public void run() {
								// One Animation instance is started on both buttons, so they
								// appear together.
								Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.v2_5_subscription_confirmation_buttons);
								getView().findViewById(R.id.btn_goto_invite_friends).setVisibility(View.VISIBLE);
								getView().findViewById(R.id.btn_goto_vellevia_club).setVisibility(View.VISIBLE);
								getView().findViewById(R.id.btn_goto_invite_friends).startAnimation(animation);
								getView().findViewById(R.id.btn_goto_vellevia_club).startAnimation(animation);
							}
						});
			}
		});
		blackOverlay.startAnimation(blackOverlayAnimation);
	}
	
	private void fixListeners(){
		for (int btnId:new int[]{R.id.btn_goto_invite_friends,R.id.btn_goto_vellevia_club}){
			View btn = getView().findViewById(btnId);
			// Both buttons share this fragment as listener; onClick tells them apart by id.
			btn.setClickable(true);
			btn.setOnClickListener(this);
		}
	}
	
	private void fixLayout(){
		// 17.25 rounds to 17 design units before conversion to Android length.
		int buttons_margin = UiUtils.toAndroidLength(Math.round(17.25f));
		// Centres the widest text (466) in a 530-wide area: (530 - 466) / 2 = 32.
		int txt_marginLeft = (530 - CommonUtils.max(365,380,466,412)) / 2;
		
		int texts_toTopMargin = 555;
		int textsIntrinsicHeight = 318;
		// Spreads the leftover height over five gaps: (555 - 318) / 5.0 = 47.4, truncated to 47.
		int spaceBetweenTexts = (int) ( (texts_toTopMargin - textsIntrinsicHeight) / 5.0f );
		
		View main_container = getView().findViewById(R.id.main_container);
		// IMPORTANT: the size of the views should be according to the design, inside the frame
		int padding = UiUtils.toAndroidLength(16);
		// Sizes and padding are design units converted through UiUtils; 16 becomes the padding on
		// all four sides.
		UiUtils.fixViewSize(main_container, 599, 922);
		main_container.setPadding(padding, padding, padding, padding);
		
		UiUtils.fixViewSizeAndMarginTopAndLeft(getView().findViewById(R.id.ribbon_1), 536, 179,	   0, 					  0);
		UiUtils.fixViewSizeAndMarginTopAndLeft(getView().findViewById(R.id.ribbon2),  345, 148, 	   105,           			  0);
		UiUtils.fixViewSizeAndMarginTopAndLeft(getView().findViewById(R.id.text1), 	  365, 56,     spaceBetweenTexts, txt_marginLeft);
		UiUtils.fixViewSizeAndMarginTopAndLeft(getView().findViewById(R.id.text2), 	  380, 63,     spaceBetweenTexts, txt_marginLeft);
		UiUtils.fixViewSizeAndMarginTopAndLeft(getView().findViewById(R.id.text3), 	  466, 62,     spaceBetweenTexts, txt_marginLeft);
		UiUtils.fixViewSizeAndMarginTopAndLeft(getView().findViewById(R.id.text4), 	  412, 56,     spaceBetweenTexts, txt_marginLeft);
		UiUtils.fixViewSizeAndMarginTopAndLeft(getView().findViewById(R.id.text5), 	  401, 31,     50, 	   64);
		
		UiUtils.fixViewSize(getView().findViewById(R.id.btn_goto_vellevia_club),265,78);
		// The cast requires the buttons' parent to be a RelativeLayout, or it throws
		// ClassCastException.
		RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams)getView().findViewById(R.id.btn_goto_vellevia_club).getLayoutParams());
		lp.leftMargin = buttons_margin;
		lp.bottomMargin = buttons_margin;
		
		UiUtils.fixViewSize(getView().findViewById(R.id.btn_goto_invite_friends), 265,78);
		RelativeLayout.LayoutParams lp1 = ((RelativeLayout.LayoutParams)getView().findViewById(R.id.btn_goto_invite_friends).getLayoutParams());
		lp1.rightMargin = buttons_margin;
		lp1.bottomMargin = buttons_margin;
		
		// Keep the first ribbon above the main container
		getView().findViewById(R.id.ribbon_1).bringToFront();		
	}

	@Override
	public void onClick(View v) {
		// If clicking on any button, then dismiss
		VelleviaSharedPreferences.setShouldShowSubscriptionConfirmation(false);
		switch(v.getId()){
		case R.id.btn_goto_vellevia_club:
			// The club button removes the fragment before routing to the category.
			getActivity().getFragmentManager().beginTransaction().remove(this).commit();


			ActivitiesRouter.gotoCategory((BetterActivity) getActivity(),8900, null,false);
			// Other hosts are finished outright. MainActivity keeps running, so the fragment is
			// removed and the action bar, hidden in animateShow, is shown again.
			if (!(getActivity() instanceof MainActivity)){
				getActivity().finish();
			}else{
				getActivity().getFragmentManager().beginTransaction().remove(this).commit();
				if (getActivity().getActionBar() != null){
					getActivity().getActionBar().show();
				}
			}
			break;
		case R.id.btn_goto_invite_friends:			
			ActivitiesRouter.gotoFriendsInvite(getActivity());
			if (!(getActivity() instanceof MainActivity)){
				getActivity().finish();
			}else{
				getActivity().getFragmentManager().beginTransaction().remove(this).commit();
				if (getActivity().getActionBar() != null){
					getActivity().getActionBar().show();
				}
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back clears the show flag, so the pop-up stays away until shouldShow is called again.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			VelleviaSharedPreferences.setShouldShowSubscriptionConfirmation(false);
			if (!(getActivity() instanceof MainActivity)){
				getActivity().finish();
			}else{
				getActivity().getFragmentManager().beginTransaction().remove(this).commit();
				if (getActivity().getActionBar() != null){
					getActivity().getActionBar().show();
				}
			}
		}
		// Returns true for every key code, not only back.
		return true;
	}
	
	

}
