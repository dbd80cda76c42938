/*
 * Displays the recipients stored in VelleviaSharedPreferences as one row, showing one recipient at
 * a time and rotating through them on a periodic Scheduler task. setModel picks text colors and
 * the trailing icon by mode, forces one update and starts the task. Window focus, attach, detach
 * and recipient callbacks register or remove this listener and start or stop the task. updateModel
 * chooses the contact at iteration modulo the set size, skips it when it is unchanged and already
 * loaded, and otherwise posts it to the widgets when forced or when the row is on screen in a
 * focused activity. loadContact fetches the picture synchronously off the main thread, or hands
 * the URL to the image view when called on it.
 */
package com.vellevia.android.store;

import static com.vellevia.android.base.tools.CommonUtils.getDeviceHeight;
import static com.vellevia.android.base.tools.CommonUtils.getDeviceWidth;
import static com.vellevia.android.base.tools.Logger.LOG;
import static com.vellevia.android.development.DebugUtils.throwIllegalStateInCaseOfDebug;
import static com.vellevia.android.fonts.TypeFaces.createDefaultLight;
import static com.vellevia.android.fonts.TypeFaces.createRobotoCondensedBold;
import static com.vellevia.android.utils.UiUtils.fixFont;
import static com.vellevia.android.utils.UiUtils.fixViewSize;
import static com.vellevia.android.utils.UiUtils.parseMarkdown;
import static com.vellevia.android.utils.UiUtils.toAndroidLength;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.scheduling.Scheduler;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.ObjectHolder;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.custom_views.LazyLoadingCircularImageView;
import com.vellevia.android.custom_views.ProfileLazyLoadingCircularImageView;
import com.vellevia.android.tutorial.TutorialOverlay;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.models.LightContact;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class creates the name selector row showing the current recipients, cycling through them.
 * Its colors depend on the mode: CATEGORY, STORE or SEND.
 * 
 */
public class RowNameSelector47 extends RelativeLayout implements RowFactory.RowViewIf<RowNameSelector47.Model>, View.OnClickListener, VelleviaSharedPreferences.RecipientsListener {
	
	private static final long serialVersionUID = 1633503584181277425L;

	private static final String NONE = "NONE";
	
	/**
	 * Incremented on every update with a non-empty set; its remainder by the set size picks the
	 * shown contact, so successive updates step through the set in its iteration order.
	 */
	private final AtomicInteger iteration = new AtomicInteger(0);
	/**
	 * Last contact picked by updateModel, also used as the lock around that check, so a repeat
	 * pick whose image is already loaded is skipped.
	 */
	private final ObjectHolder<LightContact> PREVIOUS = new ObjectHolder<LightContact>(null);
	
	private View container;
	private TextView textRecipients;
	private TextView textName;
	private ImageView imageMore;
	private ProfileLazyLoadingCircularImageView image;

	private static final int CATEGORY = 0;

	/**
	 * Width and height handed to fixViewSize for the clickable container in init.
	 */
	public static final int WIDTH = 560;
	public static final int HEIGHT = 85;

	/**
	 * Built by the no-argument constructor, which sets CATEGORY mode; the three constants differ
	 * only in mode, and Model.equals treats them as equal.
	 */
	public static final Model MODEL_CATEGORY = new Model();
	
	private static final int STORE = 1;
	public static final Model MODEL_STORE = new Model(STORE);

	private static final int SEND = 2;
	public static final Model MODEL_SEND = new Model(SEND);

	private int position;
	
	/**
	 * Handle of the periodic refresh; null while no refresh is scheduled, and stopRefreshing
	 * cancels it and resets it to null.
	 */
	private ScheduledFuture updateTask;
	private TextView textCount;
	private View containerIcon;

	
	public RowNameSelector47(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	public RowNameSelector47(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public RowNameSelector47(Context context) {
		super(context);
		init(null);
	}

	/**
	 * Inflates the layout into this view, makes the container the click target and sizes the
	 * parts; the recipient icon block stays GONE until the first update from updateModel makes it
	 * visible.
	 */
	private void init(AttributeSet attrs) {
		LayoutInflater.from(getContext()).inflate(R.layout.v4_7_row_name_selector, this, true);
		
		container = (RelativeLayout)findViewById(R.id.container);
		container.setOnClickListener(this);
		container.setPadding(0, 0, toAndroidLength(10), 0);
		fixViewSize(container, WIDTH, HEIGHT);

		containerIcon = (RelativeLayout)findViewById(R.id.container_recipients);
		fixViewSize(containerIcon, 85, 85);
		containerIcon.setPadding(toAndroidLength(8), 0, toAndroidLength(8), 0);

		image = (ProfileLazyLoadingCircularImageView)findViewById(R.id.imageView_recipients_image);
		image.setImageResource(R.drawable.vellevia_personalization_no_recipients_icon);
		fixViewSize(image, 85, 85);

		textCount = (TextView)findViewById(R.id.textView_recipients_image_status);
		fixFont(textCount, createRobotoCondensedBold(getContext()),
			20, R.color.white, getContext());
		fixViewSize(textCount, 32, 32);

		textRecipients = (TextView)findViewById(R.id.text_recipients);
		fixFont(textRecipients, createRobotoCondensedBold(getContext()),
			20, R.color.white, getContext());

		textName = (TextView)findViewById(R.id.text_recipients_name);
		fixFont(textName, createDefaultLight(getContext()),
				32, R.color.white, getContext());

		imageMore = (ImageView)findViewById(R.id.image_arrow);		
		imageMore.setImageResource(R.drawable.vellevia_personalization_add_remove_recipients_button);
		fixViewSize(imageMore, 20, 20);
		containerIcon.setVisibility(View.GONE);
	}
	
	@Override
	public void setModel(Model model) {
		this.model = model;
		// SEND mode uses white text and the add/remove image; CATEGORY and STORE both get the grey
		// text colors and the plus sign.
		if (model.getMode() == SEND) {
			fixFont(textRecipients, createRobotoCondensedBold(getContext()),
					20, R.color.white, getContext());
			fixFont(textName, createDefaultLight(getContext()),
					32, R.color.white, getContext());
			
			imageMore.setImageResource(R.drawable.vellevia_personalization_add_remove_recipients_button);
		} else {
			fixFont(textRecipients, createRobotoCondensedBold(getContext()),
					20, R.color.v3_666666, getContext());
			fixFont(textName, createDefaultLight(getContext()),
					32, R.color.v3_333333, getContext());
			
			imageMore.setImageResource(R.drawable.name_selector_plus_sign);
		}
		
		// Forced so the row is filled at once, even before the visibility checks in updateModel
		// would pass; startRefreshing then replaces any task already running.
		updateModel(true);
		
		startRefreshing();
	}

	private Model model;

	/**
	 * @return a picasso bound to the current context
	 */
	protected Picasso getPicasso() {
		final Picasso picasso = Picasso.with(getContext());
		if (LOG) { }
		return picasso;
	}
	
	/**
	 * loads information to the UI
	 * @param contact the contact to be shown
	 */
	private void loadContact(final LightContact contact) {
		final String name = contact.getFirstName();
		final String lastName = contact.getLastName();
		// Wraps the first name in double asterisks so parseMarkdown bolds it, e.g. "Ann" and "Lee"
		// give "**Ann** Lee".
		final String formatedName = String.format("%s%s%s %s",
													"**",
													name,
													"**",
													lastName);
		final String url = contact.getProfileImageUrlLarge();
		
		// Picasso's get() blocks until the image is fetched, so this branch is used only when not
		// on the main thread; the result is then handed to the UI thread by post.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			Bitmap bmp = null;
			if (url != null) {
				try {
					final RequestCreator requestCreator = getPicasso().load(url);
					if (image.getWidth() > 0) {
						// Resized to a square of the view's current width only once the view has
						// been laid out; before that the width is 0 and no resize is requested.
						requestCreator.resize(image.getWidth(), image.getWidth());
					}
					requestCreator.config(Bitmap.Config.RGB_565).transform(LazyLoadingCircularImageView.transormation);
					bmp = requestCreator.get();
				} catch (Exception e) {
				}
			}
			
			// Change the image and textual data on the UI thread
			final Bitmap bmp_ = bmp;
			post(new Runnable() {
				@Override
				public void run() {
					textName.setText(parseMarkdown(getContext(), formatedName));

					image.setImageBitmap(bmp_);
					image.setFriendInitials(contact.getBackgroundColor(), contact.getInitials());
					image.invalidate();
				}
			});

		} else {
			post(new Runnable() {
				@Override
				public void run() {					
					textName.setText(parseMarkdown(getContext(), formatedName));

					if (url == null)
					{
						image.setImageBitmap(null);
						image.setFriendInitials(contact.getBackgroundColor(), contact.getInitials());
						image.invalidate();
					}
					else
					{
						// The initials are blanked and the placeholder set before load, so the
						// previous contact's picture and initials are replaced while the new image
						// loads.
						image.setFriendInitials(android.R.color.transparent, " ");
						image.setImageResource(R.drawable.vellevia_personalization_no_recipients_icon);
						image.load(url, null, null);
						image.setFriendInitials(contact.getBackgroundColor(), contact.getInitials());
						image.invalidate();
					}
				}
			});
		}
	}
	
	/**
	 * This method checks if we should reload the Recipient selector
	 * @param enforce if we should update even though the view may not be visible
	 */
	private void updateModel(boolean enforce) {
		if (LOG) { Logger.Log(getClass(), "updateModel"); }
		// With no recipients the row shows the placeholder and the "no recipient" texts and stops
		// the periodic task, so callbacks must call startRefreshing again to resume rotation.
		final Set<LightContact> recipients = Collections.unmodifiableSet(VelleviaSharedPreferences.getRecipients());
		if (recipients.isEmpty()) {
			this.post(new Runnable() {
				@Override
				public void run() {
					containerIcon.setVisibility(View.VISIBLE);
					textCount.setVisibility(View.GONE);
					image.setFriendInitials(android.R.color.transparent, " ");
					image.setImageResource(R.drawable.vellevia_personalization_no_recipients_icon);
					image.invalidate();
					textName.setText(parseMarkdown(getContext(),
						getResources().getString(R.string.name_selector_store_no_recipient_body)));
					textRecipients.setText(getResources().getString(R.string.v4_7_0_name_selector_no_recipient_title, Integer.valueOf(10)));
				}
			});
			
			stopRefreshing();
		}
		else {
			Logger.Log(getClass(), "updateModel");
			try {
				final int i = iteration.incrementAndGet();
				try {
					int size = recipients.size();
					// With three recipients, successive iteration values 1, 2, 3, 4 pick indexes
					// 1, 2, 0, 1; with one recipient the index is always 0.
					final LightContact contact = recipients.toArray(new LightContact[] { })[i % size];
					
					boolean show;

					synchronized (PREVIOUS) {
						LightContact previousContact = PREVIOUS.get();
						// This early return happens even when enforce is true, so a forced update
						// of the same contact whose image is already loaded changes nothing.
						if (previousContact != null && previousContact.equals(contact) && image.isLoaded()) {
							return;
						}
						PREVIOUS.set(contact);
						
						// here we init if we should show.
						show = true;
					}

					int[] location = new int[2];
					getLocationOnScreen(location);
					
					// The row counts as hidden when its left edge is off the device width or its
					// bottom edge falls outside the device height.
					if (location[0] < 0 || location[0] > getDeviceWidth(getContext())) {
						show = false;
					}
					
					if (location[1] + getHeight() < 0 ||
							location[1] + getHeight() > getDeviceHeight(getContext())) {
						show = false;
					}
		
					// only update the view if it is the active visible
					Activity a = (Activity)getContext();
					if ((a.hasWindowFocus() == false && TutorialOverlay.isShown() == false) || getParent() == null || recipients.isEmpty()) {
						show = false;
					}
					
					// check if the button should update
					if (enforce || show) {
						loadContact(contact);
						
						// Posted after loadContact, so it runs after loadContact's own runnable,
						// and it also sets the title, the recipient count and the icon block
						// visibility.
						post(new Runnable() {
							public void run() {
								final String name = contact.getFirstName();
								final String lastName = contact.getLastName();
								final String formatedName = String.format("%s%s%s %s", "**", name, "**", lastName);
								textName.setText(parseMarkdown(getContext(), formatedName));
								textRecipients.setText(R.string.v4_7_0_name_selector_recipient_title);
								textCount.setText(String.valueOf(recipients.size()));
								textCount.setVisibility(View.VISIBLE);
								containerIcon.setVisibility(View.VISIBLE);
								image.setFriendInitials(contact.getBackgroundColor(), contact.getInitials());
								image.invalidate();
							}
						});
					}
				} catch (Throwable e) {
					// Errors go to throwIllegalStateInCaseOfDebug only when LOG is set; otherwise
					// they are dropped and the row keeps what it last showed.
					if (LOG) { throwIllegalStateInCaseOfDebug(e); }
				} 
			} catch (Throwable e) {
				if (LOG) { throwIllegalStateInCaseOfDebug(e); }
			}
		}
	}
	
	/**
	 * We start a periodic task that refreshes the shown recipient
	 */
	public void startRefreshing() {
		// Cancelling first keeps at most one periodic task per row, even when callbacks call this
		// repeatedly.
		stopRefreshing();
		
        updateTask = Scheduler.schedule(RowNameSelector47.this, new Runnable() {
			// Per-task flag: a run that starts while the previous one is still inside updateModel
			// returns at once instead of running a second update concurrently.
			private final AtomicBoolean inProgress = new AtomicBoolean(false);

			@Override
			public void run() {
				// skip this run while a previous one is still in progress
				synchronized (inProgress) {
					if (inProgress.get()) {
						return;
					}
					inProgress.set(true);
				}
				
				try {
					updateModel(false);
				} finally {
					inProgress.set(false);
				}
			}
		}, 500, 2000);
	}

	/**
	 * We stop any refreshing action
	 */
	public void stopRefreshing() {
		if (updateTask != null) {
			// Passing true lets the Future interrupt an update that is running at that moment.
			updateTask.cancel(true);
			updateTask = null;
		}
	}

	/**
	 * Opens the friends screen to choose recipients
	 */
	@Override
	public void onClick(View view) {
		showDialog();
	}
	
	/**
	 * Opens the friends screen to choose recipients
	 */
	public void showDialog() {
		synchronized (this) {
			ActivitiesRouter.gotoMyFriends((Activity)getContext(), null, true);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		
		// Gaining focus forces an update and resumes listening and rotation; losing it removes the
		// listener and stops the task until focus returns.
		if (hasWindowFocus) {
			updateModel(true);
			VelleviaSharedPreferences.addRecipientsListener(this);
			startRefreshing();
		} else {
			VelleviaSharedPreferences.removeRecipientsListener(this);
			stopRefreshing();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		VelleviaSharedPreferences.addRecipientsListener(this);
		startRefreshing();
	}

	@Override
	protected void onDetachedFromWindow() {
		// The task is stopped before the detach is passed to super, so no further scheduled update
		// runs for the detached view.
		stopRefreshing();
		VelleviaSharedPreferences.removeRecipientsListener(this);
		super.onDetachedFromWindow();
	}

	@Override
	public void onAddRecipient(LightContact recipient) {
		// Adding or removing a recipient only forces an update and does not restart the periodic
		// task.
		updateModel(true);
	}

	@Override
	public void onRemoveRecipient(LightContact recipient) {
		updateModel(true);
	}

	@Override
	public void onResetRecipients() {
		// Restarting is needed here because updateModel stops the task when it last saw an empty
		// set.
		updateModel(true);
		startRefreshing();
	}
	
	@Override
	public void onRecipientsChanged() {
		updateModel(true);
		startRefreshing();
	}

	/**
	 * Carries only the display mode; equals returns true for any Model and hashCode is the class
	 * hash, so all instances count as the same row model whatever their mode, and getId is always
	 * -1.
	 */
	public static class Model implements RowFactory.RowModelIf {
		private static final long serialVersionUID = -7797525430148716393L;

		private int modelMode = CATEGORY;
		
		private Model() {
			modelMode = CATEGORY;
		}

		private Model(int mode) {
			modelMode = mode;
		}

		@Override
		public int hashCode()
		{
			return this.getClass().hashCode();
		}

		@Override
		public boolean equals (Object o)
		{
			if (o instanceof Model)
			{
				return true;
			}
			return super.equals(o);
		}
		
		@Override
		public Type getType() {
			return Type.NAME_SELECTOR;
		}
		
		public int getMode() {
			return modelMode;
		}

		@Override
		public int getId() {
			return -1;
		} 
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
