/*
 * Shows one vellevia's overview inside an ActSendVellevia46 host: a background image, description
 * and status text, one row per customization built by RowFactory, and a send button. setModel
 * stores the model, and loadModel fills the views only once onViewCreated has looked them up, so
 * the rows appear whichever of the two happens first. A global layout listener compares the host's
 * pager height with the first height it measured; when the pager shrinks it hides the chrome
 * around the rows, and when it grows back it restores it. The shared isKeyboardVisible flag makes
 * each of these transitions run once. send runs a chain of checks (connectivity, pending audio
 * recording, recipients, required customizations), may then ask for Facebook publish permission,
 * and finally either opens payments or starts a SendVelleviaTask.
 */
package com.vellevia.android.vellevia_overview;

import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.widget.LikeView;
import com.vellevia.android.BroadcastMessageHelper;
import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.ConnectivityReceiver;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.Dialogs;
import com.vellevia.android.base.tools.FacebookCustomUtility;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.custom_views.ButtonWithProgressIndicator;
import com.vellevia.android.custom_views.LazyLoadingImageViewWithCorner;
import com.vellevia.android.custom_views.LimitedEditTextWIthEraseAndCheckButton;
import com.vellevia.android.custom_views.LimitedTextViewWIthEraseAndCheckButton;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.ifs.OnPostConnectHandler;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowAbstractModel;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowAudio;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowCard;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowList;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowNumber;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowPhoto;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowText;
import com.vellevia.android.tasks.SendVelleviaTask;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.LightContact;
import com.vellevia.models.LightVellevia;
import com.vellevia.models.UpdateProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Also serves as the click listener for the preview, background, overlay and send views, and as
 * the host's key-down handler so that Back closes the customization dialog before anything else.
 */
public class ActSendVelleviaFragment46 extends Fragment implements android.view.View.OnClickListener,BetterActivity.OnKeyDownHandler{
	public static final boolean ADJUST_PAN_IF_NO_DIALOG=false;
	public static final boolean CUSTOMIZE_USING_DIALOG=false;
	/**
	 * loadModel shows the like button only for a vellevia whose id equals this value.
	 */
	private final static int MAGIC_VELLEVIA_ID=353;
	private LightVellevia vellevia;
	private LazyLoadingImageViewWithCorner vellevia_background;
	private TextView textVelleviaText;
	private TextView textStatus;
	private LinearLayout customListView;
	private LikeView like;
	private ImageView imagePreview;
	private ButtonWithProgressIndicator btnSendVellevia;
	private LinearLayout dialogList;
	/**
	 * Registered in onResume and unregistered in onDestroy. It hides the preview image while the
	 * photo booth is shown and shows it again when the photo booth is hidden.
	 */
	BroadcastReceiver receiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.android.vellevia.SHOW_PHOTOBOOTH")){
				imagePreview.setVisibility(View.GONE);
			}else if(intent.getAction().equals("com.android.vellevia.HIDE_PHOTOBOOTH")){
				imagePreview.setVisibility(View.VISIBLE);
			}
		}
	};
	final int width=640;
	/**
	 * Moves input along the navigable rows when the keyboard action is Done, Next or Previous.
	 * position is this row's index in customizationFields, which is the list returned by
	 * generateCustomizationRowsAndAddThemTo.
	 */
	private class OnCustomizationEditorActionListener implements TextView.OnEditorActionListener{
		final Dialog dialog;
		final List<View> customizationFields;
		final int position;
		public OnCustomizationEditorActionListener(Dialog dialog,List<View> customizationFields,int position) {
			this.dialog=dialog;
			this.customizationFields=customizationFields;
			this.position=position;
		}
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if((actionId == EditorInfo.IME_ACTION_DONE)||(actionId == EditorInfo.IME_ACTION_NEXT)||(actionId == EditorInfo.IME_ACTION_PREVIOUS)) {
				// All three actions go to position+1. For the last row nothing gets focus and
				// notifyCustomizationChanged runs instead; for example, with 3 fields, position 2
				// gives 3>=3.
				if((position+1)>=customizationFields.size()) {
					notifyCustomizationChanged();
				}else{
					View customizationField=customizationFields.get(position+1);
					// Text, number and card rows take focus from touch, so their field becomes the
					// input target. A list row has no editable field, so its text view is clicked
					// instead.
					if(VelleviaOverviewCustomizationRowText.class.isInstance(customizationField)) {
						((VelleviaOverviewCustomizationRowText)customizationField).getTextView().requestFocusFromTouch();
					}else if(VelleviaOverviewCustomizationRowNumber.class.isInstance(customizationField)) {
						((VelleviaOverviewCustomizationRowNumber)customizationField).getTextView().requestFocusFromTouch();
					}else if(VelleviaOverviewCustomizationRowCard.class.isInstance(customizationField)) {
						((VelleviaOverviewCustomizationRowCard)customizationField).getTextView().requestFocusFromTouch();
					}else if(VelleviaOverviewCustomizationRowList.class.isInstance(customizationField)) {
						((VelleviaOverviewCustomizationRowList)customizationField).getTextView().performClick();
					}
				}
				// Returning true consumes the action, so the default IME handling does not also
				// run.
				return true;
			}
			// Any other action falls through to the default handling.
			return false;
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.v4_6_fragment_act_send_vellevia, container, false);
		return rootView;
	}
	/**
	 * Drops the model and clears the background image and the inline rows. The dialog and its row
	 * container are nulled only when the inline views exist; in that case the next
	 * showCustomizationDialog builds a fresh dialog for the new model.
	 */
	public void resetModel() {
		vellevia=null;
		if(vellevia_background!=null&&customListView!=null){
			vellevia_background.setImageBitmap(null);
			customListView.removeAllViews();
			if(dialogList!=null){
				dialogList.removeAllViews();
				dialogList=null;
			}
			if(dialog!=null){
				dialog=null;
			}
		}
	}
	public void setModel(LightVellevia _vellevia) {
		// Switching to a vellevia with a different id clears the old background and rows first.
		if(vellevia!=null&&(vellevia.getId()!=_vellevia.getId())){
			resetModel();
		}
		vellevia=_vellevia;
		// A null model is reported through DebugUtils when Logger.LOG is set and through
		// BugHandler otherwise; loadModel then does nothing.
		if(vellevia!=null){
			// Every call with a model records an overview show for its id, including a repeated
			// call with the same id.
			Statistics.onVelleviaOverviewShow(vellevia.getId());
		}else{
			if(Logger.LOG) {
				DebugUtils.throwIllegalStateInCaseOfDebug("Vellevia should not be null");
			}else{
				BugHandler.sendException(new IllegalStateException("Vellevia should not be null"));
			}
		}
		// Before onViewCreated the views are still null and this does nothing; onViewCreated calls
		// loadModel again once they exist.
		loadModel();
	}
	/**
	 * Rebuilds the rows of the given container from the vellevia's customization list and returns
	 * the rows that take part in IME navigation, in display order.
	 */
	private List<View> generateCustomizationRowsAndAddThemTo(final LinearLayout customListView,boolean shouldBeFocusable) {
		// focusableViews collects rows in display order for IME navigation: editable rows only
		// when shouldBeFocusable is set, plus every list row. editableViews holds the editable
		// fields and is used to pick the Next or Done labels.
		final List<View> focusableViews=new ArrayList<View>();
		final List<LimitedEditTextWIthEraseAndCheckButton> editableViews=new ArrayList<LimitedEditTextWIthEraseAndCheckButton>();
		if(vellevia!=null){
			customListView.removeAllViews();
			for (VelleviaOverviewCustomizationRowAbstractModel model: vellevia.getCustomization()) {
				View toReturn=RowFactory.getView(model, getActivity(), model.getPosition(), null,this.customListView);
				LimitedEditTextWIthEraseAndCheckButton viewToSetFocus=null;
				LimitedTextViewWIthEraseAndCheckButton viewToSetFocusText=null;
				// Card rows end with Done. A card that is the only customization gets a minimum of
				// three lines, so a single-card vellevia shows a three-line box.
				if(VelleviaOverviewCustomizationRowCard.class.isInstance(toReturn)){
					viewToSetFocus=((VelleviaOverviewCustomizationRowCard)toReturn).getTextView();
					viewToSetFocus.setTextButton(EditorInfo.IME_ACTION_DONE, true);
					if(vellevia.getCustomization().size()==1) {
						viewToSetFocus.setMinTexLine(3);
					}
				}else if(VelleviaOverviewCustomizationRowText.class.isInstance(toReturn)){
					// Text and number rows use Next and a one-line minimum.
					viewToSetFocus=((VelleviaOverviewCustomizationRowText)toReturn).getTextView();
					viewToSetFocus.setTextButton(EditorInfo.IME_ACTION_NEXT, false);
					viewToSetFocus.setMinTexLine(1);
				}else if(VelleviaOverviewCustomizationRowNumber.class.isInstance(toReturn)){
					viewToSetFocus=((VelleviaOverviewCustomizationRowNumber)toReturn).getTextView();
					viewToSetFocus.setTextButton(EditorInfo.IME_ACTION_NEXT, false);
					viewToSetFocus.setMinTexLine(1);
				}else if(VelleviaOverviewCustomizationRowList.class.isInstance(toReturn)){
					viewToSetFocusText=((VelleviaOverviewCustomizationRowList)toReturn).getTextView();
				}
				if(viewToSetFocus!=null){
					// Focusable mode: the field can take key focus but not touch-mode focus, and
					// it has no click handler.
					if(shouldBeFocusable){
						editableViews.add(viewToSetFocus);
						focusableViews.add(toReturn);
						viewToSetFocus.setFocusable(true);
						viewToSetFocus.setFocusableInTouchMode(false);
						viewToSetFocus.setOnClickListener(null);
					}else{
						// Not focusable: the field cannot be edited inline, and a click opens the
						// customization dialog instead.
						viewToSetFocus.setFocusable(false);
						viewToSetFocus.setFocusableInTouchMode(false);
						viewToSetFocus.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showCustomizationDialog();
							}
						});
					}
				}else if(viewToSetFocusText!=null){
					// List rows join the navigation list in both modes but never join
					// editableViews, so they do not affect which field gets the Done label.
					focusableViews.add(toReturn);
				}
				customListView.addView(toReturn);
			}
			// The last editable field gets the Done label and every earlier one gets Next. For
			// example, rows text, number, card are labelled Next, Next, Done.
			for(int i=0;i<editableViews.size();i++){
				if((i+1)==editableViews.size()){
					editableViews.get(i).setImeActionLabel(getString(R.string.v4_7_0_done), EditorInfo.IME_ACTION_DONE);
				}else{
					editableViews.get(i).setImeActionLabel(getString(R.string.v4_7_0_next), EditorInfo.IME_ACTION_NEXT);
				}
			}
		}
		// Each navigable row gets a listener that knows its own index, so Done or Next on row i
		// moves to row i+1. The listener captures the dialog field as it is at this moment, which
		// is null until showCustomizationDialog has built the dialog.
		if(!focusableViews.isEmpty()){
			int position=0;
			for (View customizationField: focusableViews) {
				if(VelleviaOverviewCustomizationRowText.class.isInstance(customizationField)){
					((VelleviaOverviewCustomizationRowText)customizationField).setOnEditorActionListener(
							new OnCustomizationEditorActionListener(dialog,focusableViews,position));
				}else if(VelleviaOverviewCustomizationRowNumber.class.isInstance(customizationField)){
					((VelleviaOverviewCustomizationRowNumber)customizationField).setOnEditorActionListener(
							new OnCustomizationEditorActionListener(dialog,focusableViews,position));
				}else if(VelleviaOverviewCustomizationRowCard.class.isInstance(customizationField)){
					((VelleviaOverviewCustomizationRowCard)customizationField).setOnEditorActionListener(
							new OnCustomizationEditorActionListener(dialog,focusableViews,position));
				}else if(VelleviaOverviewCustomizationRowList.class.isInstance(customizationField)){
					((VelleviaOverviewCustomizationRowList)customizationField).setOnEditorActionListener(
							new OnCustomizationEditorActionListener(dialog,focusableViews,position));
				}
				position++;
			}
		}
		// Empty when there is no model.
		return focusableViews;
	}
	private void loadModel() {
		// Needs both a model and the views found in onViewCreated; if either is missing it does
		// nothing.
		if(vellevia!=null){
			if(vellevia_background!=null&&customListView!=null&&like!=null){
				vellevia_background.load(vellevia.getThumbnailSmall(),false);
				// The inline rows are always built focusable, so on this path they never open the
				// dialog.
				generateCustomizationRowsAndAddThemTo(this.customListView,true);
				// Only this one vellevia id shows the like button, with the status text moved left
				// to make room for it.
				if(vellevia.getId()==MAGIC_VELLEVIA_ID){
					like.setObjectId("https://store.vellevia.com/"+vellevia.getId());
					textStatus.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
					like.setVisibility(View.VISIBLE);
				}else{
					textStatus.setGravity(Gravity.CENTER);
					like.setVisibility(View.GONE);
				}
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Registered for the two photo booth actions on every resume, but unregistered only in
		// onDestroy.
		BroadcastMessageHelper.register(new String[]{"com.android.vellevia.SHOW_PHOTOBOOTH","com.android.vellevia.HIDE_PHOTOBOOTH"},receiver);
		if(vellevia!=null){
			// On every resume, after the receiver is registered, each customization model gets
			// onChanged(null).
			for (VelleviaOverviewCustomizationRowAbstractModel model : vellevia.getCustomization()) {
				model.onChanged(null);		
			}
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		BroadcastMessageHelper.unregister(receiver);
	}
	/**
	 * Runs while the keyboard is shown. Photo rows stop taking clicks, and audio rows lose their
	 * recording listener and their button clicks, so neither kind can start input while the user
	 * types.
	 */
	private void removeAudioPhotoFocus(){
		for(int turn=0;turn<customListView.getChildCount();turn++){
			View customizationField=customListView.getChildAt(turn);
			if(VelleviaOverviewCustomizationRowPhoto.class.isInstance(customizationField)){
				((VelleviaOverviewCustomizationRowPhoto)customListView.getChildAt(turn)).setEnableClick(false);
			}else if(VelleviaOverviewCustomizationRowAudio.class.isInstance(customizationField)){
				((VelleviaOverviewCustomizationRowAudio)customListView.getChildAt(turn)).getAudioRecording().setListener(null);
				((VelleviaOverviewCustomizationRowAudio)customListView.getChildAt(turn)).setEnableClickButton(false);
			}
		}
	}
	/**
	 * Runs after the keyboard closes. Text, number and card fields drop focus, and each of the six
	 * row types refreshes through updateUI.
	 */
	private void resetEntriesFocus() {
		for(int turn=0;turn<customListView.getChildCount();turn++){
			View customizationField=customListView.getChildAt(turn);
			if(VelleviaOverviewCustomizationRowText.class.isInstance(customizationField)){
				((VelleviaOverviewCustomizationRowText)customListView.getChildAt(turn)).getTextView().clearFocus();		
				((VelleviaOverviewCustomizationRowText)customListView.getChildAt(turn)).updateUI();		
			}else if(VelleviaOverviewCustomizationRowNumber.class.isInstance(customizationField)){
				((VelleviaOverviewCustomizationRowNumber)customListView.getChildAt(turn)).getTextView().clearFocus();
				((VelleviaOverviewCustomizationRowNumber)customListView.getChildAt(turn)).updateUI();
			}else if(VelleviaOverviewCustomizationRowCard.class.isInstance(customizationField)){	
				((VelleviaOverviewCustomizationRowCard)customListView.getChildAt(turn)).getTextView().clearFocus();
				((VelleviaOverviewCustomizationRowCard)customListView.getChildAt(turn)).updateUI();
			}else if(VelleviaOverviewCustomizationRowList.class.isInstance(customizationField)){	
				((VelleviaOverviewCustomizationRowList)customListView.getChildAt(turn)).getTextView();
				((VelleviaOverviewCustomizationRowList)customListView.getChildAt(turn)).updateUI();
			}else if(VelleviaOverviewCustomizationRowPhoto.class.isInstance(customizationField)){	
				((VelleviaOverviewCustomizationRowPhoto)customListView.getChildAt(turn)).updateUI();
			}else if(VelleviaOverviewCustomizationRowAudio.class.isInstance(customizationField)){	
				((VelleviaOverviewCustomizationRowAudio)customListView.getChildAt(turn)).updateUI();
			}
		}
	}
	@Override
	public void onDestroyView() {
		// Removes the same listener instance that onViewCreated added, before the view is torn
		// down, so later layout passes stop reaching this fragment.
		getView().getViewTreeObserver().removeGlobalOnLayoutListener(onGlobalLayoutListener);		
		super.onDestroyView();
		
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		vellevia_background=(LazyLoadingImageViewWithCorner)view.findViewById(R.id.vellevia_background);
		textVelleviaText=(TextView)view.findViewById(R.id.vellevia_text);	
		btnSendVellevia=(ButtonWithProgressIndicator)view.findViewById(R.id.vellevia_send);
		textStatus=(TextView)view.findViewById(R.id.vellevia_text_status);	
		imagePreview=(ImageView)view.findViewById(R.id.image_preview);
		customListView=(LinearLayout)view.findViewById(R.id.customization);
		like=(LikeView)view.findViewById(R.id.like);
		like.setVisibility(View.GONE);
		View customizationWrapper=view.findViewById(R.id.linear_customization);
		UiUtils.fixViewSize(like,140,40);
		vellevia_background.setTransformation(15,0,0,0,0);
		vellevia_background.setOnClickListener(this);
		View image_relative=view.findViewById(R.id.image_overlay);
		image_relative.setOnClickListener(this);
		// Goes through getOwnerActivity, so the host must be ActSendVellevia46. With more than one
		// page the background is sized 580x350; otherwise it is sized 640x386.
		if(getOwnerActivity().getAdapterCount()>1){
			vellevia_background.setSize(580,350);
		}else{
			vellevia_background.setSize(640, 386);
		}
		vellevia_background.getLayoutParams().height=RelativeLayout.LayoutParams.WRAP_CONTENT;
		customizationWrapper.setPadding(UiUtils.toAndroidLength(15), 0, UiUtils.toAndroidLength(15), 0);
		UiUtils.fixViewSize(btnSendVellevia,640,78);
		btnSendVellevia.setBackgroundResource(R.drawable.v4_7_button_send);
		UiUtils.fixFont(btnSendVellevia,TypeFaces.createDefaultRegular(getActivity()),28,R.color.white,getActivity());
		btnSendVellevia.setText(getString(R.string.v4_7_0_pinnatta_overview_send_pinnatta));	
		btnSendVellevia.setOnClickListener(this);	
		UiUtils.fixViewSize(imagePreview,188,188);
		imagePreview.setOnClickListener(this);
		textVelleviaText.setPadding(UiUtils.toAndroidLength(14),UiUtils.toAndroidLength(20),UiUtils.toAndroidLength(14),UiUtils.toAndroidLength(20));
		UiUtils.fixFont(textVelleviaText, TypeFaces.createDefaultRegular(getActivity()), 28, R.color.white, getActivity());
		// Description and status are set only if the model arrived before the view. A later
		// setModel does not refresh them, because loadModel leaves them alone.
		if(vellevia!=null){
			if(!CommonUtils.isEmptyOrNull(vellevia.getDescription()))
				textVelleviaText.setText(vellevia.getDescription());
			UiUtils.fixFont(textStatus, TypeFaces.createDefaultRegular(getActivity()), 28, R.color.white, getActivity());
			// For a premium vellevia the status shows the premium text, replaced by the
			// subscription text when the stored preferences say the user is premium. Otherwise it
			// shows the free text.
			if(vellevia.isPremium()){
				textStatus.setText(getString(R.string.v4_7_0_pinnatta_overview_status_premium));
				if(VelleviaSharedPreferences.isPremium(getActivity())){
					textStatus.setText(getString(R.string.v4_7_0_pinnatta_overview_status_subscription));
				}
			}else{
				textStatus.setText(getString(R.string.v4_7_0_pinnatta_overview_status_free));
			}	
		}
		loadModel();
		// The pager-height listener is attached last, after every view it toggles has been found.
		getView().getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
	}
	public void notifyCustomizationChanged() {
		if(vellevia!=null){
		}
	}
	/**
	 * Converted with UiUtils.toAndroidLength when the dialog window is sized.
	 */
	private int dialogWidth=580;
	/**
	 * Built lazily by showCustomizationDialog and set back to null by resetModel.
	 */
	private Dialog dialog=null;
	private void showCustomizationDialog(){
		// The dialog is built once and reused; resetModel sets it to null so the next show builds
		// it again for the new vellevia.
		if(dialog==null){
			// The null check is repeated inside the lock, so two callers cannot both build a
			// dialog.
			synchronized (this) {
				if(dialog==null){
					dialog=new Dialog(getActivity());
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.v4_6_dialog_customization);
					dialog.setOnDismissListener(
							new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									// Dismissing runs notifyCustomizationChanged, hides the
									// keyboard for the activity's focused view, then cancels the
									// dialog.
									notifyCustomizationChanged();
									InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
									dialog.cancel();
								}
							});
					dialogList=(LinearLayout)dialog.findViewById(R.id.customization_dialog);
					// The dialog's rows are generated focusable into the dialog's own container.
					// The returned list drives the initial focus and the keyboard check below.
					final List<View> customizationFields=generateCustomizationRowsAndAddThemTo(dialogList,true);
					dialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {
							// On show, the first text, number or card row takes focus. List rows
							// are skipped, so focus lands on an editable field.
							for (View customizationField: customizationFields) {
								if(VelleviaOverviewCustomizationRowText.class.isInstance(customizationField)){
									((VelleviaOverviewCustomizationRowText)customizationField).getTextView().requestFocusFromTouch();
									break;
								}else if(VelleviaOverviewCustomizationRowNumber.class.isInstance(customizationField)){
									((VelleviaOverviewCustomizationRowNumber)customizationField).getTextView().requestFocusFromTouch();
									break;
								}else if(VelleviaOverviewCustomizationRowCard.class.isInstance(customizationField)){
									((VelleviaOverviewCustomizationRowCard)customizationField).getTextView().requestFocusFromTouch();
									break;
								}
							}
						}
					});
					// The window is anchored at the bottom with the converted dialogWidth and a
					// black background at alpha 50 of 255. It resizes with the soft keyboard.
					Window window = dialog.getWindow();
					WindowManager.LayoutParams wlp = window.getAttributes();
					wlp.width=UiUtils.toAndroidLength(dialogWidth);
					wlp.gravity = Gravity.BOTTOM;
					window.setAttributes(wlp);
					final ColorDrawable d=new ColorDrawable(Color.BLACK);
					d.setAlpha(50);
					window.setBackgroundDrawable(d);
					window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
					dialog.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							boolean isEditing=false;
							// isEditing becomes true as soon as any text, number or card field is
							// active in the input method, and then stays true. If none is active,
							// the keyboard counts as gone and the dialog is dismissed.
							for (View customizationField: customizationFields) {
								if(VelleviaOverviewCustomizationRowText.class.isInstance(customizationField)){
									if(isEditing||imm.isActive(((VelleviaOverviewCustomizationRowText)customizationField).getTextView())){
										isEditing=true;
									}else{
										isEditing=false;
									}
								}else if(VelleviaOverviewCustomizationRowNumber.class.isInstance(customizationField)){
									if(isEditing||imm.isActive(((VelleviaOverviewCustomizationRowNumber)customizationField).getTextView())){
										isEditing=true;
									}else{
										isEditing=false;
									}
								}else if(VelleviaOverviewCustomizationRowCard.class.isInstance(customizationField)){
									if(isEditing||imm.isActive(((VelleviaOverviewCustomizationRowCard)customizationField).getTextView())){
										isEditing=true;
									}else{
										isEditing=false;
									}
								}
							}
							if(!isEditing){
								onKeyboardHidden();
							}
						}
					});
				}
			}
		}
		dialog.show();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open dialog and consumes the key. Any other key, or Back with no dialog
		// showing, returns false so the host handles it.
		if(event.getKeyCode()==KeyEvent.KEYCODE_BACK&&(dialog!=null)&&dialog.isShowing()){
			dialog.dismiss();
			return true;
		}
		return false;
	}
	public void onKeyboardHidden(){
		// Called from the dialog's layout check when no field is active.
		if(dialog!=null&&dialog.isShowing()){
			dialog.dismiss();
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.image_preview:
			// Preview needs the host to be ActSendVellevia46; any recording in progress is stopped
			// once the preview is started.
			if(ActSendVellevia46.class.isInstance(getActivity())){
				((ActSendVellevia46)getActivity()).preview(vellevia);
				stopAudioRecording();
			}
			break;
		case R.id.vellevia_background:
		// Tapping the image or its overlay hides the keyboard for whichever view has focus, when
		// the activity and a focused view exist.
		case R.id.image_overlay:
			notifyCustomizationChanged();
			if(getActivity()!=null){
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm!=null&&getActivity().getCurrentFocus()!=null)
					imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
			}
			break;
		case R.id.vellevia_send:			
			// send gets this fragment's own button, so the progress shows on it.
			send(btnSendVellevia);
			break;
		}
	}
	/**
	 * Assumes the host is ActSendVellevia46; any other host makes this cast throw.
	 */
	public ActSendVellevia46 getOwnerActivity() {
		return ((ActSendVellevia46)getActivity());
	}
	private boolean hasPendingAudioRecording(){
		// Checked through the class-wide current recording instance, not through this fragment's
		// rows.
		return AudioRecordingImageButton.getCurrentlyRecordingInstance()!=null;
	}
	private void stopAudioRecording(){
		final AudioRecordingImageButton audioRecordingImageButton=AudioRecordingImageButton.getCurrentlyRecordingInstance();
		if(audioRecordingImageButton!=null){
			audioRecordingImageButton.stop(audioRecordingImageButton);
		}
	}
	/**
	 * Set while a Facebook publish authorization is under way, so repeated taps do not start
	 * another one. It is cleared on denial, when a different Facebook user is connected, on send
	 * failure, and on an exception in handle.
	 */
	private final AtomicBoolean attemptAuthorizePublish=new AtomicBoolean(false);
	/**
	 * Each tap takes the first matching branch. No connection shows a dialog; a running recording
	 * is stopped, and another tap is then needed to send; empty recipients opens recipient
	 * selection; a missing required customization is flagged on its row. Only when every check
	 * passes is the UI blocked and the send started.
	 */
	public void send(final ButtonWithProgressIndicator sendVelleviaButton) {
		if(!ConnectivityReceiver.isConnected()){
			Dialogs.simpleNoInternet(getActivity());
		}else if(hasPendingAudioRecording()){
			stopAudioRecording();
		}else if(VelleviaSharedPreferences.getRecipients().isEmpty()){
			getOwnerActivity().showSelectRecipients();
		}else{
			final VelleviaOverviewCustomizationRowAbstractModel missingCustomization=vellevia.getMissingRequiredCustomization();
			if(missingCustomization==null){
				getOwnerActivity().blockUI();
				final OnPostConnectHandler sendVelleviaAction=new OnPostConnectHandler() {
					// handled lets the action's body run at most once per send call; later
					// invocations of handle return at once.
					final AtomicBoolean handled=new AtomicBoolean(false);
					// Payments are offered only if neither a debug purchase nor the payment screen
					// has happened yet, the vellevia is premium and the profile has no active
					// subscription. A null profile falls back to the stored one, and if that is
					// also null it counts as no subscription.
					private boolean shouldShowPayments(UpdateProfile profile) {
						if(!getOwnerActivity().isDebugPurchaseCompleted.get()&&(!getOwnerActivity().paymentsShown.get())){
							if(profile==null)
								profile=VelleviaSharedPreferences.getUserProfile(getActivity());
							if(((profile==null)||(profile.getLatestActiveSubscription()==null))&&vellevia.isPremium() ){
								return true;
							}
						}
						return false;
					}
					@Override
					public void handle(UpdateProfile profile) {
						synchronized (handled) {
							if(handled.get()) {
								return;
							}else{
								handled.set(true);
							}
						}
						try {
							// Payments are shown instead of sending; the task starts only when
							// payments are not needed.
							if(shouldShowPayments(profile)){	
								getOwnerActivity().showPayments(sendVelleviaButton);
							}else{
								if(ActSendVellevia46.class.isInstance(getActivity())){
									((ActSendVellevia46)getActivity()).getViewPager().setPagingEnabled(false);
								}
								// nanoTime gives the task a per-send id; it is not a wall-clock
								// time.
								long sendingProcessUID=System.nanoTime();
								// The activity is captured once, so the task's getActivity returns
								// this reference rather than whatever the fragment returns later.
								final BetterActivity _activity=(BetterActivity)getActivity();
								new SendVelleviaTask(vellevia,sendingProcessUID) {
									@Override
									protected BetterActivity getActivity() {
										return _activity;
									}
									@Override
									protected String getCardText() {
										// The first card customization supplies the card text;
										// with no card the text is empty.
										for (VelleviaOverviewCustomizationRowAbstractModel customization:vellevia.getCustomization()) {
											if(VelleviaOverviewCustomizationRowCard.Model.class.isInstance(customization)){
												return ((VelleviaOverviewCustomizationRowCard.Model)customization).getUserDefinedValue();
											}
										}
										return "";
									}
									@Override
									protected List<String> getCustomTexts() {
										DebugUtils.throwIllegalStateInCaseOfDebug("IT SHOULD NEVER BE CALLED");
										return Collections.emptyList();
									}
									@Override
									protected long getTempAudioLength() {
										DebugUtils.throwIllegalStateInCaseOfDebug("IT SHOULD NEVER BE CALLED");
										return 0;
									}
									@Override
									protected void _onPreExecute() {
										// Button changes in these callbacks go through
										// runOnMainThread, so they run on the UI thread whichever
										// thread calls back.
										CommonUtils.runOnMainThread(getActivity(), new Runnable(){
											@Override
											public void run() {
												sendVelleviaButton.startProgress();
												sendVelleviaButton.setEnabled(false);
											}});
									}
									@Override
									protected void _handleResult() {
										CommonUtils.runOnMainThread(getActivity(), new Runnable(){
											public void run() {
												sendVelleviaButton.stopProgress();
												UiUtils.fixFont(sendVelleviaButton,TypeFaces.createDefaultRegular(getActivity()),28,R.color.white,getActivity());
												sendVelleviaButton.setText(getString(R.string.v2_send_pinnattas_vellevia_sent));}});
									}
									@Override
									protected void onNoInternetMessageAndCancel() {
										BugHandler.onCancelTransaction("sendVellevia", "no internet");
										// Runs onFailure first to restore the button and the UI.
										// The no-internet dialog is shown only if the connection
										// is still down.
										onFailure();
										if (!ConnectivityReceiver.isConnected())
											Dialogs.simpleNoInternet(getActivity());
									}
									@Override
									protected void onFailure() {
										CommonUtils.runOnMainThread(getActivity(), new Runnable() {
											@Override
											public void run() {
												sendVelleviaButton.stopProgress();
												sendVelleviaButton.setEnabled(true);
												sendVelleviaButton.setClickable(true);
												// Clearing the flag lets a later tap try Facebook
												// authorization again.
												attemptAuthorizePublish.set(false);
												getOwnerActivity().unblockUI();
											}
										});
									}
									@Override
									protected void onBeforeCall() {
										CommonUtils.runOnMainThread(getActivity(), new Runnable() {
											@Override
											public void run() {
												sendVelleviaButton.setEnabled(false);
												sendVelleviaButton.setClickable(false);
											}
										});
									}
									@Override
									protected String getPreviousTransactionId() {
										return null;
									}
									@Override
									protected List<LightContact> getRecipients() {
										// A new list copied from the stored recipients each time
										// the task asks for them.
										return new ArrayList<LightContact>(VelleviaSharedPreferences.getRecipients());
									}
								}.executeIt();
							}
						} catch (Exception e) {
							// Any exception while choosing or starting the send is reported, the
							// authorization flag is cleared and the UI is unblocked.
							BugHandler.sendException(e);
							if(Logger.LOG)Logger.report(getClass(), "handle", e);
							attemptAuthorizePublish.set(false);
							getOwnerActivity().unblockUI();
						}
					}
				};
				// Progress starts before any authorization prompt, so the button shows activity
				// during the Facebook step too.
				CommonUtils.runOnMainThread(getActivity(),new Runnable() {
					@Override
					public void run() {
						sendVelleviaButton.setClickable(false);
						sendVelleviaButton.startProgress();
					}
				});
				// Publish permission is requested only if at least one recipient is a Facebook
				// contact.
				boolean hasFacebook=false;
				for (LightContact contact:VelleviaSharedPreferences.getRecipients()) {
					if(contact.isFacebook()){
						hasFacebook=true;
						break;
					}
				}
				if(hasFacebook){
					synchronized (attemptAuthorizePublish) {
						// A second tap while authorization is pending returns here and leaves the
						// first flow in charge.
						if(attemptAuthorizePublish.get()){
							return;
						}else{
							attemptAuthorizePublish.set(true);
						}
					}
					// authorizePublish gets the send action and two callbacks. The first handles a
					// denied permission: it shows a message and restores the button and the UI.
					// The second handles a different connected Facebook user: it shows a warning
					// and, once the warning is acknowledged, sends with the stored profile.
					FacebookCustomUtility.authorizePublish((BetterActivity)getActivity(),sendVelleviaAction,new Runnable() {
						@Override
						public void run() {
							CommonUtils.runOnMainThread(getActivity(), new Runnable() {
								@Override
								public void run() {
									((BetterActivity)getActivity()).showInfo(getString(R.string.v2_facebook_publish_permission_denied_title), getString(R.string.v2_facebook_publish_permission_denied_message));
									sendVelleviaButton.stopProgress();
									sendVelleviaButton.setEnabled(true);
									sendVelleviaButton.setClickable(true);
									getOwnerActivity().unblockUI();
								}
							});
							attemptAuthorizePublish.set(false);
						}
					},new Runnable() {
						@Override
						public void run() {
							attemptAuthorizePublish.set(false);
							((BetterActivity)getActivity()).showInfo(getString(R.string.v2_warning),getString(R.string.v2_connecting_different_facebook_user_message), new Runnable() {
								@Override
								public void run() {
									UpdateProfile profile=VelleviaSharedPreferences.getUserProfile(getActivity());
									sendVelleviaAction.handle(profile);
								}
							});
						}
					});
					// Sending continues from authorizePublish and its callbacks, not from here.
					return;
				}else{
					// No Facebook recipient, so the send starts at once with the stored profile.
					final UpdateProfile profile=VelleviaSharedPreferences.getUserProfile(getActivity());
					sendVelleviaAction.handle(profile);
				}
			}else{
				// The model of the missing row is told to flag it. For number and text rows the
				// soft keyboard is also toggled, so the user can type the value.
				if(VelleviaOverviewCustomizationRowAudio.Model.class.isInstance(missingCustomization)){
					((VelleviaOverviewCustomizationRowAudio.Model)missingCustomization).notifyUIForMissingCustomization();
				}else if(VelleviaOverviewCustomizationRowPhoto.Model.class.isInstance(missingCustomization)){
					((VelleviaOverviewCustomizationRowPhoto.Model)missingCustomization).notifyUIForMissingCustomization();
				}else if(VelleviaOverviewCustomizationRowList.Model.class.isInstance(missingCustomization)){
					((VelleviaOverviewCustomizationRowList.Model)missingCustomization).notifyUIForMissingCustomization();
				}else if(VelleviaOverviewCustomizationRowNumber.Model.class.isInstance(missingCustomization)){
					((VelleviaOverviewCustomizationRowNumber.Model)missingCustomization).notifyUIForMissingCustomization();
					InputMethodManager imm=(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				}else if(VelleviaOverviewCustomizationRowText.Model.class.isInstance(missingCustomization)){
					((VelleviaOverviewCustomizationRowText.Model)missingCustomization).notifyUIForMissingCustomization();
					InputMethodManager imm=(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				}
			}
		}
	}
	/**
	 * Runs on every layout of the fragment's view. initialHeight keeps the first pager height
	 * seen. For example, if the first height is 1000 and a later one is 600, then 1000>600 and the
	 * keyboard counts as shown.
	 */
	private final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener=new ViewTreeObserver.OnGlobalLayoutListener() {
		int initialHeight=-1;
		@Override
		public void onGlobalLayout() {
			{
				// -1 means no height has been recorded yet; taking the max with -1 simply keeps
				// the pager height.
				if(initialHeight==-1)
					initialHeight=Math.max(initialHeight,getOwnerActivity().getPagerHeight());
			}
			// A pager shorter than its first measured height means the soft keyboard is shown
			if(initialHeight>getOwnerActivity().getPagerHeight()&&(vellevia!=null&&vellevia.getId()==getOwnerActivity().getCurrentVelleviaId())) {
				// Only the page whose vellevia is the host's current one reacts. The flag is
				// checked again under its lock, so the hide work is posted once per transition.
				if(!isKeyboardVisible.get()){
					synchronized (isKeyboardVisible) {
						if(isKeyboardVisible.get()) {
							return;
						}else{
							isKeyboardVisible.set(true);
						}
					}
					// Posted to the view so it runs after this layout pass. It hides the text,
					// status, send button, name selector and action bar, disables photo and audio
					// rows, stops the overlay from stretching to the background's bottom, and
					// calls changeFragmentPadding(false) on the host.
					getView().post(new Runnable() {
						@Override
						public void run() {
							textVelleviaText.setVisibility(View.GONE);
							textStatus.setVisibility(View.GONE);
							btnSendVellevia.setVisibility(View.GONE);
							getOwnerActivity().hideNameSelector();
							getOwnerActivity().getActionBar().hide();
							getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										removeAudioPhotoFocus();	
									}
								});
							final RelativeLayout.LayoutParams ll=(RelativeLayout.LayoutParams) getView().findViewById(R.id.image_overlay).getLayoutParams();
							ll.height=RelativeLayout.LayoutParams.WRAP_CONTENT;
							// Passing 0 removes the ALIGN_BOTTOM rule.
							ll.addRule(RelativeLayout.ALIGN_BOTTOM,0);
							getView().invalidate();
							if(ActSendVellevia46.class.isInstance(getActivity())){
								((ActSendVellevia46)getActivity()).changeFragmentPadding(false);
							}
						}
					});
				}
			}else{
				// The reverse transition runs once when the height is back to at least its first
				// value, or when another vellevia is current. It shows the chrome again, resets
				// translations, refreshes rows through resetEntriesFocus, and re-anchors the
				// overlay to the background's bottom.
				if(isKeyboardVisible.get()){
					synchronized (isKeyboardVisible) {
						if(!isKeyboardVisible.get()) {
							return;
						}else{
							isKeyboardVisible.set(false);
						}
					}
					getView().post(new Runnable() {
						@Override
						public void run() {
							textVelleviaText.setVisibility(View.VISIBLE);
							textStatus.setVisibility(View.VISIBLE);
							btnSendVellevia.setVisibility(View.VISIBLE);
							getOwnerActivity().showNameSelector();
							getOwnerActivity().getActionBar().show();
							
							textStatus.setTranslationY(0);
							btnSendVellevia.setTranslationY(0);
							getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										resetEntriesFocus();
									}
								});
							final RelativeLayout.LayoutParams ll=(RelativeLayout.LayoutParams) getView().findViewById(R.id.image_overlay).getLayoutParams();
							ll.height=RelativeLayout.LayoutParams.MATCH_PARENT;
							// Anchoring to vellevia_background again makes the overlay match the
							// background's height.
							ll.addRule(RelativeLayout.ALIGN_BOTTOM,R.id.vellevia_background);
							getView().invalidate();
							if(ActSendVellevia46.class.isInstance(getActivity())){
								((ActSendVellevia46)getActivity()).changeFragmentPadding(true);
							}
						}
					});
				}
			}
		}
	};
	/**
	 * Shared by the layout listener's two branches. It starts false, which matches the chrome
	 * being visible after onViewCreated.
	 */
	final AtomicBoolean isKeyboardVisible=new AtomicBoolean(false);
}
