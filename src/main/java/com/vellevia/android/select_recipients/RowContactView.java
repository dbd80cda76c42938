/*
 * A list row that shows one contact while the user picks message recipients: photo, name, network
 * badge, info text and a tick when selected. Model wraps a LightContact and sends selection
 * changes to VelleviaSharedPreferences, which holds the recipient list; its ordering puts selected
 * contacts first. setModel binds a Model to the child views and restarts a repeating task that,
 * for a selected contact that is neither Vellevia nor Facebook, alternates the shown name with the
 * contact's default network id. Touches go through a GestureDetector: a tap toggles selection and
 * rebinds the row. Outside ActSendVellevia, a long press or a horizontal fling on a
 * "vellevia"-provider contact opens the friend profile or shows or hides its button.
 */
package com.vellevia.android.select_recipients;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vellevia.android.R;
import com.vellevia.android.base.scheduling.Scheduler;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.custom_views.ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.exceptions.LimitedNumberOfRecipientsException;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.friend_profile.FriendProfileActivity;
import com.vellevia.android.ifs.Selectable;
import com.vellevia.android.vellevia_overview.ActSendVellevia;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.LightContact;

import java.util.concurrent.ScheduledFuture;

public class RowContactView extends LinearLayout implements RowFactory.RowViewIf<RowContactView.Model> {

	private static final String NONE = "NONE";
	/**
	 * Passed to UiUtils.fixViewSize both as the row height in onAttachedToWindow and as each side
	 * of the square friend-profile button.
	 */
	public static final int ROW_HEIGHT_IN_IOS_PIXELS = 95;
	private static final int MAX_CLICK_DURATION = 200;
	/**
	 * Written on each touch-down by the gesture listener.
	 */
	private long startClickTime;
	private static final long serialVersionUID = 1633503584181277425L;
	/**
	 * Only stored and returned, for RowFactory's row interface.
	 */
	private int position;
	@Override
	public int getPosition() {
		return position;
	}
	@Override
	public void setPosition(int position) {
		this.position = position;
	}
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}
	@Override
	public void setClickable(boolean clickable) {
		super.setClickable(clickable);
	}
	public RowContactView(Context context,AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init(attrs);
	}
	public RowContactView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public RowContactView(Context context) {
		super(context);
		init(null);
	}

	/**
	 * Row data for one contact; selection state lives with the contact and the shared recipient
	 * list, not in this object.
	 */
	public static class Model implements RowFactory.RowModelIf, Selectable,Comparable<RowContactView.Model>{

		private static final long serialVersionUID = -7797525430148716393L;

		final int id;
		final LightContact contact;
		/**
		 * Tracks whether the swipe-revealed friend-profile button is showing, which is separate
		 * from recipient selection.
		 */
		private boolean selected;

		public Model(int id ,LightContact contact) {
			this.id = id;
			this.contact = contact;
			this.selected=false;
		}

		public LightContact getContact () {
			return contact;
		}

		/**
		 * Falls back to NONE when no contact is set.
		 */
		public String toString () {
			return this.getContact() == null ? NONE : this.getContact().toString();
		}

		@Override
		public Type getType() {
			return Type.CONTACT;
		}
		@Override
		public int getId() {
			return this.id;
		}
		@Override
		public boolean isSelectable() {
			boolean isFull = VelleviaSharedPreferences.isRecipientsFull();
			return !isFull;
		}
		public boolean isProfileSelected(){
			return selected;
		}
		public void setFProfileSelected(boolean selected){
			this.selected=selected;
		}

		/**
		 * Reads the contact's own flag, not the profile flag kept in this Model.
		 */
		@Override
		public boolean isSelected() {
			return getContact().isSelected();
		}

		/**
		 * A limit failure shows a toast, using the exception's error code as a string resource
		 * formatted with the maximum count, and is then rethrown so callers can skip their
		 * follow-up work.
		 */
		public void setSelected(Context ctx, boolean selected) throws LimitedNumberOfRecipientsException{
			try{
				if(selected) {
					VelleviaSharedPreferences.addRecipient(ctx, this.getContact());
				} else {
					VelleviaSharedPreferences.removeRecipient(this.getContact());
				}
			} catch(LimitedNumberOfRecipientsException e){
				Toast.makeText(ctx, ctx.getString((Integer) e.getErrorCode(), e.getMaximumNumberOfRecipients()),Toast.LENGTH_SHORT ).show();
				throw e;
			}
		}

		/**
		 * Selected contacts sort first: if this one is selected and another is not, the result is
		 * -1 and this row comes before it.
		 */
		@Override
		public int compareTo(Model another) {
			int comp;
			boolean aSelected = VelleviaSharedPreferences.isSelected(contact);
			boolean bSelected = VelleviaSharedPreferences.isSelected(another.contact);

			if (aSelected && !bSelected) {
				// the first is selected, i.e. it is smaller
				comp = -1;
			} else if (!aSelected && bSelected) {
				comp = 1;
			} else {
				// ok, both selected or both not selected, so compare based on
				// the contacts
				comp = this.getContact().compareTo(another.getContact());	
				if(comp==0){
					// Ties on the contact's natural order fall back to hash codes, then Vellevia
					// id, provider and id in turn.
					comp= another.getContact().hashCode()-this.getContact().hashCode();
					if (comp==0){
						comp=this.getContact().getVelleviaId().compareTo(another.getContact().getVelleviaId());
						if (comp==0){
							comp=this.getContact().getProvider().compareTo(another.getContact().getProvider());
						
							if (comp==0){
								comp=this.getContact().getId().compareTo(another.getContact().getId());
							}
						
						}
					}
				}
			}
			return comp;
		}

		/**
		 * hashCode and equals both depend only on the contact, so two Models with equal contacts
		 * are equal whatever their ids; a non-Model argument falls back to identity comparison.
		 */
		@Override
		public int hashCode() {
			return contact.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if(o instanceof Model) {
				return this.contact.equals(((Model) o).contact);
			} else {
				return super.equals(o);
			}
		}

	}

	private ImageView topFriendIndicator;
	private TextView infoText;
	private TextView firstName;
	private TextView lastname;
	private Model model;
	private  ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent image;
	private ImageView friendProfile;
	private ImageView networkIndicator;
	/**
	 * Handle of the repeating name task; written under synchronized(this) in the start and stop
	 * methods.
	 */
	private volatile ScheduledFuture updateNameTask;
	/**
	 * Created once per view and reused across rebinds; it reads getModel() on each run, so it
	 * follows whichever model is currently bound.
	 */
	private volatile Runnable UPDATE_NAME;
	private static final int UPDATE_NAME_PERIOD = 4000;
	
	private View tick;
	GestureDetector myGestureDetector;

	/**
	 * Swallows any error so detaching the view never fails because of the name task.
	 */
	private void cancelLoadingTask() {
		try{
			stopUpdateNameTask();
		} catch(Exception e){
			// ignore
		}
	}

	/**
	 * Stopping the task here keeps the scheduler from updating this row's text after it has left
	 * the window.
	 */
	protected void onDetachedFromWindow() {
		cancelLoadingTask();
		super.onDetachedFromWindow();
	}

	public Model getModel() {
		return this.model;
	}

	/**
	 * Always stops the previous task first, so at most one name task runs per view, then starts a
	 * new one only when the contact qualifies.
	 */
	private void startUpdateNameTaskIfNeeded(){
		stopUpdateNameTask();
		synchronized (this) {
			
			// Only a selected contact that is neither a Vellevia nor a Facebook contact gets the
			// periodic name swap; for everyone else the task stays stopped.
			if (!model.getContact().isVellevia() && !model.getContact().isFacebook() && model.getContact().isSelected()){

				if (UPDATE_NAME == null){
					UPDATE_NAME = new Runnable() {

						@Override
						public void run() {
							// Each run toggles the text: if the first name does not already show
							// the network id and the contact is still selected, it shows the id
							// with an empty last name; the next run finds the id already shown and
							// restores the real names.
							String currentFirstName = firstName.getText().toString();
							if (getModel().getContact().getDefaultNetowrkId() != null && !currentFirstName.equals(getModel().getContact().getDefaultNetowrkId()) && getModel().isSelected()){
								firstName.setText(getModel().getContact().getDefaultNetowrkId());
								lastname.setText("");
							} else {
								firstName.setText(CommonUtils.isEmptyOrNull(getModel().getContact().getFirstName()) ? "" : String.format("%s ", Html.fromHtml(getModel().getContact().getFirstName())));
								lastname.setText(CommonUtils.isEmptyOrNull(getModel().getContact().getLastName()) ? "" : Html.fromHtml(getModel().getContact().getLastName()));
							}
							
							// After deselection the run restores the names, then cancels its own
							// task.
							if (!getModel().isSelected())
								stopUpdateNameTask();
						}

					};
					
				}
				// UPDATE_NAME_PERIOD is passed as both timing arguments; the body hands
				// UPDATE_NAME to the main thread, and the Activity cast means the row must be
				// created with an Activity context.
				updateNameTask = Scheduler.schedule(this, new Runnable() {

					@Override
					public void run() {
						// The thread gets a name for the length of the run and is renamed in
						// finally; errors are logged and reported rather than thrown out of the
						// scheduler.
						Thread.currentThread().setName("UpdateNameTask");
						try {
							CommonUtils.runOnMainThread((Activity) getContext(), UPDATE_NAME);
						} catch (Exception e) {
							if (Logger.LOG) Logger.report(RowContactView.class, "updateNameTask#run", e);
							BugHandler.sendException(e);
						} finally {
							Thread.currentThread().setName("THREAD_FREE");
						}
					}

				}, UPDATE_NAME_PERIOD, UPDATE_NAME_PERIOD);
			}
		}
	}
	
	/**
	 * cancel(true) may interrupt a run in progress; the field is cleared so the next start finds
	 * no task.
	 */
	private void stopUpdateNameTask(){
		synchronized (this) {
			try {
				if (updateNameTask != null){
					updateNameTask.cancel(true);
					updateNameTask = null;
				}
			} catch (Exception e) {
				if (Logger.LOG) Logger.report(getClass(), "setModel", e);
				BugHandler.sendException(e);
			}
		}
	}
	
	@Override
	public void setModel(final Model model) {

		if(Logger.LOG) Logger.Log(this.getClass(), "setModel", model.getContact().getInfoText() + " " + model.getContact().getProfileImageUrlSmall()+" " +model.getContact().getFirstName());
		this.model = model;

		// The image is reloaded unless the view's latest URL equals the new small profile URL, so
		// rebinding the same contact does not load the same picture again.
		boolean mustLoadImage = true;
		if (this.image.getLatestUrl() != null && model.getContact() != null){
			String newUrl = model.getContact().getProfileImageUrlSmall();

			// skip reloading when the same image is already shown
			if (newUrl != null && image!=null && image.getLatestUrl()!=null && image.getLatestUrl().equals(newUrl)) {
				mustLoadImage = false;
			}
		}

		if (mustLoadImage) {
			String profileImageUrl = this.model.getContact().getProfileImageUrlSmall();
			image.load(profileImageUrl, R.drawable.v3_home_friend_circle_placeholder,R.drawable.list_no_photo_grey, false);
		}

		image.setFriendInitials(model.getContact().getBackgroundColor(), model.getContact().getInitials());

		// The badge is chosen from this view's selected state, not the model's.
		networkIndicator.setImageResource(CommonUtils.getNetworkIndicator(model.getContact(), this.isSelected()));
		networkIndicator.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps the badge's space, so the layout does not shift between
		// top and other contacts.
		if ( model.getContact().getTop()>0){
			topFriendIndicator.setVisibility(View.VISIBLE);
		} else {
			topFriendIndicator.setVisibility(View.INVISIBLE);	
		}

		firstName.setText(CommonUtils.isEmptyOrNull(model.getContact().getFirstName()) ? "" : Html.fromHtml(model.getContact().getFirstName()+" "));
		lastname.setText(CommonUtils.isEmptyOrNull(model.getContact().getLastName()) ? "" : Html.fromHtml((model.getContact().getLastName())));
		
		
		// Restores the swipe-revealed button from the model flag, so it stays shown after the row
		// is rebound.
		if (model != null && model.isProfileSelected()){
			friendProfile.setVisibility(View.VISIBLE);
		} else {
			friendProfile.setVisibility(View.GONE);
		}
		
		// Runs after the names are set, so the task starts from the real names.
		startUpdateNameTaskIfNeeded();

		if (Logger.LOG) Logger.Log(RowContactView.class, "setModel", model.getContact().getInfoText());

		if (CommonUtils.isEmptyOrNull(model.getContact().getInfoText())){
			infoText.setVisibility(View.GONE);
		} else {
			infoText.setVisibility(View.VISIBLE);
			infoText.setText(model.getContact().getInfoText());
		}

		

		// Selected rows show the tick, a tinted background and a coloured name; both branches pass
		// size 34 to fixFont and differ only in colour and background.
		if(model.isSelected()) {
			this.findViewById(R.id.tic).setVisibility(View.VISIBLE);
			this.setBackgroundColor(Color.parseColor("#ccf3f3f2"));	
			UiUtils.fixFont(firstName, TypeFaces.createDefaultLight(getContext()), 34, R.color.v3_13a89e, getContext());
			UiUtils.fixFont(lastname, TypeFaces.createDefaultRegular(getContext()), 34, R.color.v3_13a89e, getContext());
		} else {
			this.findViewById(R.id.tic).setVisibility(View.INVISIBLE);
			this.setBackgroundResource(R.color.v3_contact_default);
			UiUtils.fixFont(firstName, TypeFaces.createDefaultLight(getContext()), 34, R.color.v3_contact_name_textcolor, getContext());
			UiUtils.fixFont(lastname, TypeFaces.createDefaultRegular(getContext()), 34, R.color.v3_contact_name_textcolor, getContext());
		}
	}
	
	/**
	 * Must run before setModel, which uses every view field looked up here.
	 */
	private void init (AttributeSet attrs) {
		LayoutInflater.from(getContext()).inflate(R.layout.v3_row_contact,this,true);
		myGestureDetector = new GestureDetector(getContext(), new MyGestureDetector());

		this.image = (ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent) this.findViewById(R.id.image);
		this.networkIndicator = (ImageView) this.findViewById(R.id.network_indicator);
		this.topFriendIndicator = (ImageView) this.findViewById(R.id.top_friend_indicator);
		this.friendProfile = (ImageView) this.findViewById(R.id.imageView_friend_profile);
		this.firstName = (TextView) this.findViewById(R.id.firstName);
		this.lastname = (TextView) this.findViewById(R.id.lastName);
		this.infoText = (TextView) this.findViewById(R.id.infoText);
		this.tick = this.findViewById(R.id.tic);
		UiUtils.fixViewSize(friendProfile, ROW_HEIGHT_IN_IOS_PIXELS,ROW_HEIGHT_IN_IOS_PIXELS);
		friendProfile.setBackgroundResource(R.color.v3_2_friend_profile_cta_vellevia_cyan);
        // Opens FriendProfileActivity with the contact id as "actionId", then slides the button
        // 400 to the right and hides it.
        friendProfile.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                   Intent intent = new Intent(getContext(), FriendProfileActivity.class);
                   intent.putExtra("actionId", model.getContact().getId());
                   getContext().startActivity(intent);
                   
                   if (friendProfile.getVisibility() != View.GONE) {
                       TranslateAnimation anim = new TranslateAnimation(0, 400, 0, 0);
                       anim.setDuration(1500);
                       friendProfile.setAnimation(anim);
                       friendProfile.setVisibility(View.GONE);
                   }
            }
        });
		// Kindle Fire devices get a smaller photo, 70 instead of 82 on each side.
		if(CommonUtils.isKindleFire()) {
			UiUtils.fixViewSize(image, 70,70);	
		}
		else {
			UiUtils.fixViewSize(image, 82,82);
		}

		UiUtils.fixViewSize(tick, 40,40);
		UiUtils.fixViewSize(topFriendIndicator, 25,24);
		UiUtils.fixViewSize(networkIndicator, 22,22);
		firstName.setTypeface(TypeFaces.createDefaultLight(getContext()));
		lastname.setTypeface(TypeFaces.createDefaultRegular(getContext()));
		infoText.setTypeface(TypeFaces.createDefaultLight(getContext()));
	}
	/**
	 * Fixes the row height and forces full width; getLayoutParams() is read only here because a
	 * view has layout params once it is attached to a parent.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		UiUtils.fixViewSize(this, Integer.MIN_VALUE,ROW_HEIGHT_IN_IOS_PIXELS);

		getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
	}

	/**
	 * If the recipient limit is hit, the exception leaves before the name task is restarted.
	 */
	public void select() throws LimitedNumberOfRecipientsException {
		this.model.setSelected(getContext(), true);
		startUpdateNameTaskIfNeeded();
	}

	/**
	 * Every touch goes to the gesture detector, and its result is returned as this view's answer.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {

		return myGestureDetector.onTouchEvent(e);
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			startClickTime = System.currentTimeMillis();
			return true;
		}
		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
			// Outside the send screen, a long press on a Vellevia contact highlights the row and
			// opens the friend profile.
			if(!(getContext().getClass().equals(ActSendVellevia.class)) && model.getContact().isVellevia()){
				setBackgroundResource(R.drawable.v3_conversations_row_swap);

			}
			if(!(getContext().getClass().equals(ActSendVellevia.class)) &&  "vellevia".equals(model.getContact().getProvider()) ){

				Intent intent =new Intent(getContext(), FriendProfileActivity.class);
				intent.putExtra("actionId", model.getContact().getId());
				getContext().startActivity(intent);

			}
		}

		/**
		 * Toggles recipient selection and rebinds so tick, colours and name task follow; on the
		 * limit exception the row is not rebound and the toast from setSelected is the only
		 * feedback.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			try {
				model.setSelected(getContext(), !model.isSelected());
				setModel(model);
			} catch (LimitedNumberOfRecipientsException e1) {
				e1.printStackTrace();
			}
			boolean b = super.onSingleTapUp(e);
			return b;
		}

		/**
		 * Returns false on every path; it only shows or hides the friend-profile button.
		 */
		@Override
		public boolean onFling(MotionEvent firstEvent, MotionEvent velocityEvent, float velocityX, float velocityY) {

			try {
				if (getContext().getClass().equals(ActSendVellevia.class)) {
					return false;
				}

				// Thresholds come from ViewConfiguration, so they scale with screen density.
				ViewConfiguration vc = ViewConfiguration.get(getContext());
				int swipeMinDistance = vc.getScaledPagingTouchSlop();
				// slop to determine this action as horizontal motion or not
				int swipeMaxOffPath = vc.getScaledTouchSlop();
				int swipeThresholdVelocity = vc.getScaledMinimumFlingVelocity() / 2; // needs to be considered as a move only if the x velocity is higher than this

				// Vertical drift larger than the touch slop means a scroll rather than a
				// horizontal swipe, and Vellevia-provider contacts are the only ones that react.
				if (Math.abs(firstEvent.getY() - velocityEvent.getY()) > swipeMaxOffPath) return false;
				if (!"vellevia".equals(model.getContact().getProvider())) return false;


                // A leftward swipe longer than the paging slop, faster than half the minimum fling
                // velocity, slides the button in; the mirror rightward swipe slides it out, and
                // the model flag follows either way.
                if (firstEvent.getX() - velocityEvent.getX() > swipeMinDistance && Math.abs(velocityX) > swipeThresholdVelocity) {
                    if (friendProfile.getVisibility() != View.VISIBLE) {
                        TranslateAnimation anim = new TranslateAnimation(400, 0, 0, 0);
                        anim.setDuration(300);
                        friendProfile.startAnimation(anim);
                        friendProfile.setVisibility(View.VISIBLE);
                        model.setFProfileSelected(true);

                    }
                } else if (velocityEvent.getX() - firstEvent.getX() > swipeMinDistance && Math.abs(velocityX) > swipeThresholdVelocity) {
                    if (friendProfile.getVisibility() != View.GONE) {
                        TranslateAnimation anim = new TranslateAnimation(0, 400, 0, 0);
                        anim.setDuration(1000);
                        friendProfile.setAnimation(anim);
                        friendProfile.setVisibility(View.GONE);
                        model.setFProfileSelected(false);
                    }
                }
            } catch (Exception e) {
                // ignore
            }
			return false;
		}
	}
}
