/*
 * Shows the single home notification held in StaticTools as a list row. The text is flattened and
 * cut to two lines, and sits beside either a downloaded photo or a plain icon background; the
 * whole row collapses when there is nothing to show. While the view is attached to a window, an
 * inner broadcast receiver listens for two message types. An "updated" message rebinds the row
 * from StaticTools, and a "reset" message schedules one background fetch that replaces the stored
 * entry. A lock guards the pending fetch handle, and detaching unregisters the receiver and
 * cancels that fetch. Tapping the text records a statistic, follows the entry's action and
 * rebinds.
 */
package com.vellevia.android.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellevia.android.BroadcastMessageHelper;
import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.routing.AppUrlHandler;
import com.vellevia.android.base.scheduling.Scheduler;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.custom_views.ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.tasks.LogoutTask;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.android.utils.UiUtils;

import java.io.IOException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

public class HomeNoticationsView extends LinearLayout implements RowFactory.RowViewIf<HomeNoticationsView.Model>, View.OnClickListener {
	
	private static final long serialVersionUID = -7394345621064560502L;
	
	/**
	 * Shared model instance passed to every bind; it carries no data, because setModel ignores its
	 * argument and reads StaticTools instead.
	 */
	public static HomeNoticationsView.Model MODEL = new HomeNoticationsView.Model();
	
	private ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent photo;
	private TextView text;
	private View icon_background, photo_background;
	private int position;
	/**
	 * Guards updateHomeIncoming, which is written from the receiver, from the scheduled task's
	 * finally block and from onDetachedFromWindow.
	 */
	private final Object updateHomeIncomingLOCK = new Object();
	/**
	 * Handle of the pending reset fetch; null means none is pending, which lets the next reset
	 * message schedule a new one.
	 */
	private ScheduledFuture updateHomeIncoming;
	private final OnHomeNotificationsChanged listener = new OnHomeNotificationsChanged();
	
	public HomeNoticationsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public HomeNoticationsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public HomeNoticationsView(Context context) {
		super(context);
		init();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Registered on each attach and undone in onDetachedFromWindow, so broadcasts reach the
		// view only while it is in a window.
		BroadcastMessageHelper.register(listener.getMessageTypes(), listener);
		// The flag lets onDetachedFromWindow unregister only a receiver that was actually
		// registered.
		listener.registered.set(true);
		
		// Binds once right away so the row reflects whatever entry is already stored, without
		// waiting for a broadcast.
		listener.update();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		if (listener.registered.get()) {
			listener.registered.set(false);
			BroadcastMessageHelper.unregister(listener);
		}
		
		// cancel(true) may interrupt a running fetch; the handle is cleared so a reset received
		// after reattaching can schedule again.
		synchronized (updateHomeIncomingLOCK) {
			if (updateHomeIncoming != null) {
				updateHomeIncoming.cancel(true);
				updateHomeIncoming = null;
			}
		}
		
		super.onDetachedFromWindow();
	}
	
	private void init() {
		// Inflating with attach set to true makes the layout's children children of this
		// LinearLayout, so the findViewById calls below find them.
		LayoutInflater.from(getContext()).inflate(R.layout.v3_home_notifications, this, true);
		setDrawingCacheEnabled(true);
		icon_background = findViewById(R.id.icon_background);
		photo_background = findViewById(R.id.photo_background);
		photo = (ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent) findViewById(R.id.photo);
		text = (TextView) findViewById(R.id.text_home);
		UiUtils.fixFont(text, TypeFaces.createDefaultRegular(getContext()), 28, android.R.color.black, getContext());
		
		View arrow = findViewById(R.id.arrow);
		UiUtils.fixViewSize(arrow, 13, 32);
		((ViewGroup.MarginLayoutParams) arrow.getLayoutParams()).setMargins(UiUtils.toAndroidLength(14), 0, UiUtils.toAndroidLength(14), 0);
		
		//background icon
		UiUtils.fixPositionMargin(icon_background, 30, 24, 0, 30);
		//noinspection SuspiciousNameCombination
		UiUtils.fixPositionTopLeft(icon_background, 24, 30);
		UiUtils.fixViewSize(icon_background, 65, 65);
		UiUtils.fixPositionTopLeft(photo_background, 10, 13);
		UiUtils.fixViewSize(photo_background, 96, 96);
		UiUtils.fixPositionTopLeft(photo, 13, 27);
		UiUtils.fixViewSize(photo, 80, 80);
	}
	
	@Override
	public void setModel(HomeNoticationsView.Model model) {
		// The bundled asset is loaded first as a default and is replaced only when the entry has
		// its own image.
		photo.load("file:///android_asset/bundled/vellevia_team.png", false);
		text.setOnClickListener(this);
		
		final UserHomeIncoming userHomeIncoming = StaticTools.getUserHomeIncoming();
		// A null entry, or one with empty text, collapses the row instead of showing a blank box.
		if (userHomeIncoming != null && !userHomeIncoming.isEmpty()) {
			getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			// Newlines become spaces so the text wraps as one paragraph before it is measured for
			// truncation.
			String stringText = userHomeIncoming.getText().replace("\n", " ");
			text.setText(stringText);
			if (text.getLineCount() >= 2) {
				// getLineEnd(1) is the end offset of the second line; if that line ends at offset
				// 70, characters 0 to 67 are kept and "..." is appended.
				int lineEndIndex = text.getLayout().getLineEnd(1);
				String subText = text.getText().subSequence(0, lineEndIndex - 2) + "...";
				text.setText(subText);
			}
			// A non-empty image URL shows the photo and its background and hides the icon;
			// otherwise the icon shows alone.
			if (userHomeIncoming.getImage() != null && userHomeIncoming.getImage().length() > 0) {
				icon_background.setVisibility(GONE);
				photo_background.setVisibility(VISIBLE);
				photo.setVisibility(VISIBLE);
				photo.load(userHomeIncoming.getImage(), false);
			} else {
				icon_background.setVisibility(VISIBLE);
				photo_background.setVisibility(GONE);
				photo.setVisibility(GONE);
			}
			setVisibility(VISIBLE);
			text.setOnClickListener(this);
		} else {
			// A height of 1 together with GONE keeps the collapsed row from taking space in the
			// list.
			getLayoutParams().height = 1;
			setVisibility(GONE);
		}
		
	}
	
	@Override
	public void setPosition(int position) {
		this.position = position;
	}
	
	@Override
	public int getPosition() {
		return position;
	}
	
	@Override
	public void onClick(View view) {
		// The entry is read again at tap time, so the action followed is whatever is stored now.
		final UserHomeIncoming userHomeIncoming = StaticTools.getUserHomeIncoming();
		
		if (userHomeIncoming != null) {
			Statistics.onHomeNotificiationsTap(userHomeIncoming);
			
			// The cast requires the view to be hosted in a BetterActivity; any other context
			// throws ClassCastException.
			AppUrlHandler.get().gotoUrl(userHomeIncoming.getAction(), (BetterActivity) getContext());
			// Rebinding after navigation refreshes the row from whatever StaticTools now holds.
			setModel(MODEL);
		}
	}
	
	/**
	 * Row model whose private constructor means MODEL is the only instance created here; it gives
	 * the row its type and a fixed id of -1.
	 */
	public static class Model implements RowFactory.RowModelIf {
		private Model() {
		}
		
		@Override
		public Type getType() {
			return Type.HOME_NOTIFICATIONS;
		}
		
		@SuppressWarnings("BooleanMethodIsAlwaysInverted")
		public boolean hasData() {
			return StaticTools.getUserHomeIncoming() != null;
		}
		
		@Override
		public int getId() {
			return -1;
		}
	}
	
	/**
	 * Inner class, so it can reach the outer view's lock, fetch handle and setModel.
	 */
	public class OnHomeNotificationsChanged extends BroadcastReceiver {
		private final AtomicBoolean registered = new AtomicBoolean(false);
		
		public String[] getMessageTypes() {
			return new String[] {"com.android.vellevia.HOME_NOTIFICATIONS_UPDATED", "com.android.vellevia.HOME_NOTIFICATIONS_RESET"};
		}
		
		@Override
		public void onReceive(final Context ctx, Intent intent) {
			// Both message types are ignored while the user is logged out.
			if (VelleviaSharedPreferences.isLoggedIn(getContext())) {
				if (intent.getAction().equals("com.android.vellevia.HOME_NOTIFICATIONS_UPDATED")) {
					update();
				} else if (intent.getAction().equals("com.android.vellevia.HOME_NOTIFICATIONS_RESET")) {
					synchronized (updateHomeIncomingLOCK) {
						// Only one fetch runs at a time; reset messages that arrive while one is
						// pending are dropped.
						if (updateHomeIncoming == null) {
							//noinspection ConstantConditions
							updateHomeIncoming = Scheduler.schedule(
								new Scheduler.APICall() {
									@Override
									protected void _run() throws BusinessException {
										try {
											final UserHomeIncoming result = DataHandler.userHomeIncoming(getUid(), getAccessToken());
											// Impressions are counted only for entries that have
											// text.
											if (!result.isEmpty()) {
												Statistics.onHomeNotificiationsImpression(result);
											}
											// The result is stored even when empty, so a reset
											// with no new notification clears the previous one;
											// this task does not rebind the view itself.
											StaticTools.setUserHomeIncoming(result);
										} catch (IOException e) {
											// Network failures are only logged and leave the
											// stored entry unchanged.
											if (Logger.LOG) {
												Logger.report(getClass(), "onReceive", e);
											}
										} catch (BusinessException e) {
											// A business error that demands logout runs LogoutTask
											// with the activity when the context is a
											// BetterActivity, and the activity-free logout
											// otherwise; other business errors are only logged.
											if (e.isEnforceLogout()) {
												if (getContext() != null && BetterActivity.class.isInstance(getContext())) {
													new LogoutTask() {
														@Override
														protected BetterActivity getActivity() {
															return (BetterActivity) getContext();
														}
													}.executeIt();
												} else {
													LogoutTask.logoutWithoutActivity();
												}
											} else {
												if (Logger.LOG) {
													Logger.report(getClass(), "onReceive", e);
												}
											}
										} finally {
											// Clearing the handle in finally, under the same lock,
											// lets the next reset message schedule a fetch
											// whatever the outcome.
											synchronized (updateHomeIncomingLOCK) {
												updateHomeIncoming = null;
											}
										}
									}
								},
								0
							);
						}
					}
				}
			}
		}
		
		/**
		 * Rebinding with MODEL rereads StaticTools, since the model itself holds nothing.
		 */
		private void update() {
			setModel(MODEL);
		}
	}
}
