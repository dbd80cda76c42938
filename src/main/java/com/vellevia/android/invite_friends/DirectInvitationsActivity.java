/*
 * Shows the user's contacts in a list that can be filtered to all, Facebook, phone or email
 * entries, and lets the user pick entries and send them invitations. The picked entries live in
 * selectedContactInfo: a row tap toggles one through changeSelectionState, selectAll fills the set
 * on an AsyncTask from a fresh query cursor, and clearSelectedContactInfo empties it.
 * onSelectionChanged then refreshes the invite button on the UI thread. A filter tap sets
 * enableFilter, and onFilterChange compares it with currentFilter, repaints the filter bar and
 * reruns the adapter's Filter, which queries ContactServices with the chosen mode and the search
 * text. invite may first ask for confirmation and for Facebook publish permission, then runs a
 * UserInviteTask that can route to the manual invite screen and clears the selection when it is
 * done.
 */
package com.vellevia.android.invite_friends;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.util.LruCache;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.ContactServices;
import com.vellevia.android.base.tools.Dialogs;
import com.vellevia.android.base.tools.FacebookCustomUtility;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.custom_views.ButtonWithProgressIndicator;
import com.vellevia.android.exceptions.CheckWhetherProcessShouldBeInterrupted;
import com.vellevia.android.exceptions.InterruptDueToFutureCallException;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.ifs.OnPostConnectHandler;
import com.vellevia.android.manual_invite.ManualInviteActivityNew;
import com.vellevia.android.tasks.UserInviteTask;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.ContactInfo;
import com.vellevia.models.Email;
import com.vellevia.models.FacebookId;
import com.vellevia.models.LightContact;
import com.vellevia.models.Phone;
import com.vellevia.models.UpdateProfile;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DirectInvitationsActivity extends BetterActivity implements View.OnClickListener,
		SearchView.OnQueryTextListener {

	/**
	 * Selected entries, written by the UI thread and by the select-all background thread, so most
	 * readers lock on the set itself. One friend can appear several times, for example with a
	 * phone and an email entry; getNumberOfSelectedFriends counts such a friend once.
	 */
	public final HashSet<ContactInfo> selectedContactInfo = new HashSet<ContactInfo>();
	/**
	 * Filter the user asked for. Its value is also the index into the four parallel arrays below.
	 */
	private final AtomicInteger enableFilter = new AtomicInteger(FILTER_ALL);
	/**
	 * Makes the onStart setup run once per activity instance, even when onStart is called again
	 * after onStop.
	 */
	private final AtomicBoolean isStarted = new AtomicBoolean(false);
	/**
	 * Set while a Facebook authorize flow is pending, so repeated taps do not start a second one.
	 */
	private AtomicBoolean isFacebookConnectCalled = new AtomicBoolean(false);
	/**
	 * Filter last applied. It starts at FILTER_UNDEFINED (-1), which matches no filter, so the
	 * first onFilterChange call always goes through.
	 */
	private final AtomicInteger currentFilter = new AtomicInteger(FILTER_UNDEFINED);
	/**
	 * Filter constants are positions in the arrays, e.g. FILTER_PHONE = 2 selects
	 * imageView_filter_phone, the phone icons and textView_filter_phone.
	 */
	private static final int FILTER_ALL = 0;
	private static final int FILTER_FACEBOOK = 1;
	private static final int FILTER_PHONE = 2;
	private static final int FILTER_EMAIL = 3;
	private static final int FILTER_UNDEFINED = -1;
	/**
	 * invite asks for confirmation only above this count of distinct friends: 51 selected friends
	 * trigger the dialog, 50 do not.
	 */
	public static final int LIMIT_OF_CONTACTS_TO_ASK_CONFIRMATION = 50;
	/**
	 * Filter icon view ids, ordered by the filter constants 0 to 3.
	 */
	private static final int[] codeImageFilter = { R.id.imageView_filter_all, R.id.imageView_filter_facebook,
			R.id.imageView_filter_phone, R.id.imageView_filter_email };
	/**
	 * Icons for unselected filters, parallel to codeImageFilter.
	 */
	private static final int[] codeImageIconsOff = { R.drawable.v3_3_invite_friends_all_icon_off,
			R.drawable.v3_3_invite_friends_all_icon_off, R.drawable.v3_3_invite_friends_phone_icon_off,
			R.drawable.v3_3_invite_friends_email_icon_off };
	/**
	 * Icons for the selected filter, parallel to codeImageFilter.
	 */
	private static final int[] codeImageIconsOn = { R.drawable.v3_3_invite_friends_all_icon_on,
			R.drawable.v3_3_invite_friends_all_icon_on, R.drawable.v3_3_invite_friends_phone_icon_on,
			R.drawable.v3_3_invite_friends_email_icon_on };
	/**
	 * Filter label view ids, parallel to codeImageFilter.
	 */
	private static final int[] codeTextViewFilter = { R.id.textView_filter_all, R.id.textView_filter_facebook,
			R.id.textView_filter_phone, R.id.textView_filter_email };
	
	/**
	 * Start time of the latest select-all or clear. A running select-all compares its own start
	 * time with this value and stops as soon as they differ.
	 */
	private AtomicLong lastCallOfBatchSelectDeselect = new AtomicLong(0);

	/**
	 * While select-all runs, this overlay is made visible and consumes every touch, so the list
	 * cannot be changed underneath it.
	 */
	public ImageView getSelectAllBlockOverlay() {
		return (ImageView) findViewById(R.id.progress_selectall_block);
	}

	/**
	 * Shows select-all progress, with its maximum set to the row count of the select-all cursor.
	 */
	public ProgressBar getProgressBarSelectAll() {
		return (ProgressBar) findViewById(R.id.progress_selectall);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// onCreate only sets up the layout and the Facebook connect panel; the filter bar, list
		// and invite button are wired once in onStart.
		super.onCreate(savedInstanceState);
		Statistics.onInviteFriendsShow();

		setContentView(R.layout.v3_4_invite_friends);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		enableFilter.set(FILTER_ALL);

		// facebook
		linearFacebook = (LinearLayout) findViewById(R.id.linearLayout_invite_friends);
		// The connect panel stays hidden until onFilterChange finds the Facebook filter chosen
		// while the account is not connected.
		linearFacebook.setVisibility(View.GONE);
		linearFacebook.setOnClickListener(this);

		imageFacebook = (ImageView) findViewById(R.id.imageView_facebook);
		imageFacebook.setOnClickListener(this);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Screens narrower than 720 px get the compact menu, wider ones the large one. Both are
		// read for an action_search item whose action view is a SearchView.
		int size = CommonUtils.getDeviceWidth(getActivity());
		if (size < 720) {
			getMenuInflater().inflate(R.menu.invite_friends, menu);
		} else {
			getMenuInflater().inflate(R.menu.invite_friends_large, menu);
		}

		MenuItem searchItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		// The platform search button is found by resource name and cast to ImageView so that its
		// icon can be replaced.
		int searchImgId = getResources().getIdentifier("android:id/search_button", null, null);
		ImageView v = (ImageView) searchView.findViewById(searchImgId);
		v.setImageResource(R.drawable.v3_menu_search_icon);
		searchView.setOnQueryTextListener(this);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The select and clear items are handled here; every other item goes to the superclass.
		boolean actionHandled = true;
		switch (item.getItemId()) {
		case R.id.action_select:
			selectAll();
			break;
		case R.id.action_clear:
			clearSelectedContactInfo();
			break;
		default:
			actionHandled = super.onOptionsItemSelected(item);
		}
		return actionHandled;
	}

	private LinearLayout linearFacebook;
	private ImageView imageFacebook;
	private LinearLayout linearFilter;
	private ListView list;
	private ButtonWithProgressIndicator textInvite; // <-- it is button
	/**
	 * Created in onStart, so it is null before that; loadFriendsNow and selectAll check for this.
	 */
	private InvitationFriendsAdapter adapter;
	private SearchView searchView;

	@Override
	protected void onStart() {
		super.onStart();
		// Check and set happen under one lock, so only the first call continues past this block.
		synchronized (isStarted) {
			if (isStarted.get()) {
				return;
			}
			isStarted.set(true);
		}
		// On the first start the adapter is still null, so clearing only empties the set and
		// schedules the delayed button refresh.
		clearSelectedContactInfo();
		linearFilter = (LinearLayout) findViewById(R.id.linearLayout_filters);
		UiUtils.fixViewSize(linearFilter, 640, 88);

		for (int filterTitleResId : codeTextViewFilter) {
			TextView option = (TextView) findViewById(filterTitleResId);
			UiUtils.fixFont(option, TypeFaces.createDefaultLight(getActivity()), 22, R.color.v3_c3c3c3, getActivity());
			option.setGravity(Gravity.CENTER);
			option.setOnClickListener(this);
		}

		// Highlights the icon and label of the enabled filter. On the first start that is
		// FILTER_ALL, index 0. Only the highlighted label gets a color here; the rest keep the
		// color given by fixFont.
		for (int i = 0; i < codeImageFilter.length; i++) {
			ImageView option = (ImageView) findViewById(codeImageFilter[i]);
			if (enableFilter.get() != i) {
				option.setImageResource(codeImageIconsOff[i]);

			} else {
				option.setImageResource(codeImageIconsOn[i]);
				TextView text = (TextView) findViewById(codeTextViewFilter[i]);
				text.setTextColor(getResources().getColor(R.color.vellevia_color));
			}
			option.setOnClickListener(this);
		}

		// The adapter starts without a cursor; rows first appear when _onResume calls
		// loadFriendsNow.
		adapter = new InvitationFriendsAdapter(this, null);

		list = (ListView) findViewById(R.id.listView_invite_friends);
		list.setAdapter(adapter);
		list.setTextFilterEnabled(true);

		textInvite = (ButtonWithProgressIndicator) findViewById(R.id.textView_invite);
		textInvite.setText(getString(R.string.v2_friends_invite_selected_friends));
		UiUtils.fixViewSize(textInvite, 640, 88);
		UiUtils.fixFont(textInvite, TypeFaces.createDefaultLight(getActivity()), 34, R.color.white, getActivity());

		// The selection was just cleared, so the button normally starts hidden and appears once
		// something is selected.
		if (selectedContactInfo.isEmpty()) {
			textInvite.setVisibility(View.GONE);
		} else {
			textInvite.setVisibility(View.VISIBLE);
			textInvite.setEnabled(true);
		}

		textInvite.setOnClickListener(this);
	}

	@Override
	protected void _onResume() {
		super._onResume();
		// Each resume reruns the query with the current filter and search text.
		loadFriendsNow();
	}

	@Override
	public void onClick(View view) {
		// The icon and the label of a filter map to the same constant. A tap on the filter already
		// applied changes nothing, because onFilterChange returns early.
		switch (view.getId()) {
		case R.id.imageView_filter_all:
		case R.id.textView_filter_all:
			enableFilter.set(FILTER_ALL);
			onFilterChange();
			break;
		case R.id.imageView_filter_facebook:
		case R.id.textView_filter_facebook:
			enableFilter.set(FILTER_FACEBOOK);
			onFilterChange();
			break;
		case R.id.imageView_filter_email:
		case R.id.textView_filter_email:
			enableFilter.set(FILTER_EMAIL);
			onFilterChange();
			break;
		case R.id.imageView_filter_phone:
		case R.id.textView_filter_phone:
			enableFilter.set(FILTER_PHONE);
			onFilterChange();
			break;
		case R.id.textView_invite:
			invite(view);
			break;
		case R.id.imageView_facebook:
			facebookConnect();
			break;
		default:
			break;
		}
	}

	/**
	 * Both progress helpers post to the UI thread so that callbacks on any thread may call them.
	 * The spinner is android.R.id.progress, and nothing happens if the layout has none.
	 */
	private void startProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ProgressBar progressBar = (ProgressBar) findViewById(android.R.id.progress);
				if (progressBar != null)
					progressBar.setVisibility(View.VISIBLE);
			}
		});
	}

	private void stopProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ProgressBar progressBar = (ProgressBar) findViewById(android.R.id.progress);
				if (progressBar != null)
					progressBar.setVisibility(View.GONE);
			}
		});
	}

	private void facebookConnect() {
		// The flag is checked and set under a lock. The success callback and the cancel or failure
		// callback both clear it, so the user can try again.
		synchronized (isFacebookConnectCalled) {
			if (isFacebookConnectCalled.get()) {
				// already called connectFacebook
				return;
			}
			isFacebookConnectCalled.set(true);
		}
		// The callbacks are, in order: on start, which shows the spinner; on connect; and on
		// cancel or failure, which hides it.
		FacebookCustomUtility.authorize(getActivity(), new Runnable() {
			@Override
			public void run() {
				startProgress();
			}
		}, new OnPostConnectHandler() {
			@Override
			public void handle(UpdateProfile connectedUserProfile) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onFilterChange();
						stopProgress();
						isFacebookConnectCalled.set(false);
					}
				});
			}
		}, new Runnable() {
			@Override
			public void run() {
				// onCanceled/onFailure
				stopProgress();
				isFacebookConnectCalled.set(false);
			}
		}, true);

	}

	private void onFilterChange() {
		// Compare and update under one lock, so two quick calls cannot both apply the same filter.
		synchronized (currentFilter) {
			if (currentFilter.get() == enableFilter.get()) {
				// no changes
				return;
			}
			currentFilter.set(enableFilter.get());
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < codeImageFilter.length; i++) {
					ImageView option = (ImageView) findViewById(codeImageFilter[i]);
					TextView text = (TextView) findViewById(codeTextViewFilter[i]);
					if (enableFilter.get() != i) {
						option.setImageResource(codeImageIconsOff[i]);
						text.setTextColor(getResources().getColor(R.color.v3_c3c3c3));

					} else {
						option.setImageResource(codeImageIconsOn[i]);
						text.setTextColor(getResources().getColor(R.color.vellevia_color));
					}
				}

				// With the Facebook filter chosen and no stored Facebook connection, the connect
				// panel replaces the list; any other case shows the list.
				if (currentFilter.get() == FILTER_FACEBOOK
						&& !VelleviaSharedPreferences.getFacebookConnected(getActivity())) {
					list.setVisibility(View.GONE);
					linearFacebook.setVisibility(View.VISIBLE);
				} else {
					list.setVisibility(View.VISIBLE);
					linearFacebook.setVisibility(View.GONE);
				}
			}
		});
		// The reload starts right away, not inside the UI runnable above; the query runs
		// asynchronously.
		loadFriendsNow();

	}

	/**
	 * Maps enableFilter to a ContactServices mode. Any unknown value, FILTER_UNDEFINED included,
	 * falls back to INVITATION_ALL. Both the queries and the exclusion flags used to expand local
	 * contacts depend on this mapping.
	 */
	private ContactServices.USER_ENUM_MODE getSelectedFilter() {
		ContactServices.USER_ENUM_MODE usersSelected;
		switch (enableFilter.get()) {
		case FILTER_FACEBOOK:
			usersSelected = ContactServices.USER_ENUM_MODE.INVITATION_FB;
			break;
		case FILTER_PHONE:
			usersSelected = ContactServices.USER_ENUM_MODE.INVITATION_PHONE;
			break;
		case FILTER_EMAIL:
			usersSelected = ContactServices.USER_ENUM_MODE.INVITATION_EMAIL;
			break;
		default:
			usersSelected = ContactServices.USER_ENUM_MODE.INVITATION_ALL;
		}
		return usersSelected;
	}

	/**
	 * Reruns the adapter's Filter with the search view's text, or "" before the search view
	 * exists. The Filter calls runQueryOnBackgroundThread off the UI thread and then swaps the
	 * cursor; the listener hides the spinner.
	 */
	private void loadFriendsNow() {
		startProgress();
		if (adapter != null) {
			adapter.getFilter().filter(
					(searchView != null && searchView.getQuery() != null) ? searchView.getQuery().toString() : "",
					new Filter.FilterListener() {

						@Override
						public void onFilterComplete(int count) {
							if (Logger.LOG)
								Logger.Log(DirectInvitationsActivity.class, "loadFriendsNow", "count:", count);
							stopProgress();
						}

					});
		}
	}

	/**
	 * Membership is decided by ContactInfo equality and hash code.
	 */
	public boolean isSelected(ContactInfo ci) {
		return selectedContactInfo.contains(ci);
	}

	/**
	 * Fields are checked before posting and again inside the runnable, which runs later on the UI
	 * thread.
	 */
	private void onSelectionChanged() {
		if (selectedContactInfo == null || textInvite == null) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// test again on ui thread
				if (selectedContactInfo == null || textInvite == null) {
					return;
				}

				if (selectedContactInfo.isEmpty()) {
					textInvite.setVisibility(View.GONE);
				} else {
					textInvite.setVisibility(View.VISIBLE);

					// Clears a spinner that an earlier invite may have left on the button.
					if (textInvite.inProgress()) {
						textInvite.stopProgress();
					}

					// The plural form and the number shown both come from the distinct friend
					// count. Example: three entries for two friends, one of them with both a phone
					// and an email entry, show 2.
					textInvite
							.setText(getResources().getQuantityString(R.plurals.v2_invite_friends_selected_friends,
									getNumberOfSelectedFriends(), getNumberOfSelectedFriends()));
					textInvite.setEnabled(true);
				}
			}
		});
	}

	/**
	 * Counts the Phone entries in the selection and returns true only for 1 to 20 inclusive; 0 or
	 * 21 give false.
	 */
	public boolean hasAtLeastOneUpToTheManualInvitationLimitPhonesSelected() {
		synchronized (selectedContactInfo) {
			int phones = 0;
			for (ContactInfo ci : selectedContactInfo) {
				if (Phone.class.isInstance(ci)) {
					++phones;
				}
			}
			return phones >= 1 && phones <= 20;
		}
	}

	/**
	 * Collects distinct getFriendDBId values, so several entries of one friend add one to the
	 * count.
	 */
	public int getNumberOfSelectedFriends() {
		synchronized (selectedContactInfo) {
			HashSet<String> friends = new HashSet<String>();
			for (ContactInfo ci : selectedContactInfo) {
				friends.add(ci.getFriendDBId());
			}
			return friends.size();
		}
	}

	/**
	 * Selects every row of the current query on a background thread. It reads from a new cursor
	 * returned by cloneCursor, which uses the same filter and the last search text, so the
	 * adapter's own cursor is not moved. The run stops early when a newer select-all or clear
	 * changes the timestamp, or when the activity is destroyed or finishing.
	 */
	public void selectAll() {
		if (adapter != null) {
			final long calledAt = System.currentTimeMillis();
			lastCallOfBatchSelectDeselect.set(calledAt);
			// check throws, and the exception unwinds the row loop to the catch in doInBackground.
			final CheckWhetherProcessShouldBeInterrupted checkWhetherProcessShouldBeInterrupted = new CheckWhetherProcessShouldBeInterrupted() {
				@Override
				public void check() throws InterruptDueToFutureCallException {
					if ((calledAt != lastCallOfBatchSelectDeselect.get()) || destroyed.get() || isFinishing()) {
						throw new InterruptDueToFutureCallException();
					}
				}
			};
			new AsyncTask<Void, Integer, Void>() {

				@Override
				protected void onPreExecute() {
					// A touch listener that returns true makes the overlay swallow all touches.
					// The invite button is disabled until onPostExecute.
					getSelectAllBlockOverlay().setVisibility(View.VISIBLE);
					getSelectAllBlockOverlay().setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
							return true;
						}
					});
					getProgressBarSelectAll().setVisibility(View.VISIBLE);
					((ButtonWithProgressIndicator) findViewById(R.id.textView_invite)).setEnabled(false);
				}

				@Override
				protected Void doInBackground(Void... params) {
					try {
						Thread.currentThread().setName("Invitation - Select all");
						// This task owns the cursor; the finally block closes it even when the run
						// is interrupted.
						Cursor cursor = adapter.cloneCursor();
						try {
							int progress = 0;
							final int max = cursor.getCount();
							// For an empty result moveToFirst fails and the loop is skipped, but
							// onPostExecute still restores the UI.
							if (cursor.moveToFirst() && (!cursor.isAfterLast())) {
								for (;;) {
									checkWhetherProcessShouldBeInterrupted.check();
									LightContact lc;
									// synchronize on cursor, because when cursor
									// is requested form another thread
									// operations on it, like move to position
									// may influence the oner over, because cursor
									// is not thread safe
									synchronized (cursor) {
										lc = LightContact.parseRow(cursor, cursor.getPosition());
									}
									TreeSet<ContactInfo> cis = null;
									// A local phone contact is expanded by ContactServices with
									// exclude flags taken from the filter. excludePhones is true
									// unless the filter is phone or all, and excludeEmails is true
									// unless it is email or all; under the Facebook filter both
									// are true. A Facebook row gives one FacebookId. Any other
									// provider adds nothing, and only with Logger.LOG set is
									// newUnexpected called.
									if (lc.isLocalPhoneContact()) {
										boolean excludePhones = getSelectedFilter() != ContactServices.USER_ENUM_MODE.INVITATION_PHONE
												&& getSelectedFilter() != ContactServices.USER_ENUM_MODE.INVITATION_ALL;
										boolean excludeEmails = getSelectedFilter() != ContactServices.USER_ENUM_MODE.INVITATION_EMAIL
												&& getSelectedFilter() != ContactServices.USER_ENUM_MODE.INVITATION_ALL;
										cis = ContactServices.getContactInfo(lc, getApplicationContext(), excludePhones,
												excludeEmails);
									} else if (lc.isFacebook()) {
										cis = new TreeSet<ContactInfo>();
										cis.add(new FacebookId(lc.getFacebookId(), lc.getDbId()));
									} else if (Logger.LOG) {
										BusinessException.newUnexpected("Unexpected type of friend's provider!! "
												+ lc.getProvider(), null);
									}
									// Entries that are already selected are absorbed by the set,
									// so running select-all twice adds nothing new.
									if (cis != null) {
										synchronized (selectedContactInfo) {
											selectedContactInfo.addAll(cis);
										}
									}
									++progress;
									// Each row publishes (done, total); onProgressUpdate moves the
									// bar and refreshes the button text.
									publishProgress(progress, max);
									// The loop ends when moveToNext fails or the cursor is past
									// the last row.
									if (!cursor.moveToNext()) {
										break;
									}
									if (cursor.isAfterLast()) {
										break;
									}
								}
							}
						} finally {
							cursor.close();
						}
					} catch (InterruptDueToFutureCallException e) {
						// return null
					} finally {
						// The worker thread carries a descriptive name during the run and "FREE"
						// afterwards.
						Thread.currentThread().setName("FREE");
					}
					return null;
				}

				@Override
				protected void onProgressUpdate(Integer... data) {
					getProgressBarSelectAll().setMax(data[1]);
					getProgressBarSelectAll().setProgress(data[0]);
					onSelectionChanged();
				};

				@Override
				protected void onPostExecute(Void result) {
					// Once the activity is gone, the overlay and progress bar are left as they
					// are.
					if (destroyed.get() || isFinishing()) {
						return;
					}
					getProgressBarSelectAll().setVisibility(View.GONE);
					getSelectAllBlockOverlay().setVisibility(View.GONE);
					((ButtonWithProgressIndicator) findViewById(R.id.textView_invite)).setEnabled(true);
					if (adapter != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (adapter != null) {
									// Redraws the rows so that newly selected entries show as
									// selected.
									adapter.notifyDataSetChanged();
								}
							}
						});
					}
					onSelectionChanged();
				};
			}.execute();
		}
	}

	/**
	 * select and deselect take no lock themselves; changeSelectionState calls them while it holds
	 * the set's lock.
	 */
	private void select(ContactInfo ci) {
		selectedContactInfo.add(ci);
		onSelectionChanged();
	}

	private void deselect(ContactInfo ci) {
		selectedContactInfo.remove(ci);
		onSelectionChanged();
	}

	/**
	 * The timestamp is updated before clearing, so a running select-all stops at its next check
	 * and does not refill the set. After 1 s, onSelectionChanged updates the invite button, if the
	 * container view exists. The method returns true in every case.
	 */
	private boolean clearSelectedContactInfo() {
		final long calledAt = System.currentTimeMillis();
		lastCallOfBatchSelectDeselect.set(calledAt);		
		synchronized (selectedContactInfo) {
			selectedContactInfo.clear();
			if (adapter != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
			try {
				// notify ui about the changes in selected
				if (getContainerView() != null) {
					getContainerView().postDelayed(new Runnable() {
						@Override
						public void run() {
							onSelectionChanged();
						}
					}, 1000);
				}
			} catch (Exception ex) {

			}
			return true;
		}
	}

	/**
	 * Toggles one entry and returns its new state. It touches textInvite directly, so it may only
	 * be called after onStart has set it.
	 */
	public boolean changeSelectionState(ContactInfo ci) {
		synchronized (selectedContactInfo) {
			if (isSelected(ci)) {
				deselect(ci);
			} else {
				select(ci);
			}
			if (selectedContactInfo.isEmpty()) {
				textInvite.setVisibility(View.GONE);
			} else {
				textInvite.setVisibility(View.VISIBLE);
			}
			return isSelected(ci);
		}
	}

	/**
	 * Rows are built by getView from RowFactory models instead of through newView and bindView.
	 * The view type and the item id also come from the model of each position.
	 */
	private class InvitationFriendsAdapter extends CursorAdapter implements Filterable {

		public InvitationFriendsAdapter(Context context, Cursor c) {
			super(context, c, false);
		}

		/**
		 * With CACHE false, getCached returns null and cache and clearCache do nothing, so every
		 * getModel call parses its row again.
		 */
		private final boolean CACHE = false;
		private final LruCache<Integer, RowFactory.RowModelIf> cache = new LruCache<Integer, RowFactory.RowModelIf>(100);
		private void clearCache() {
			if (CACHE) {
				cache.evictAll();
			}
		}

		private RowFactory.RowModelIf getCached(int dbId) {
			if (CACHE) {
				return cache.get(dbId);
			} else {
				return null;
			}
		}

		private void cache(int dbId, RowFactory.RowModelIf rm) {
			if (CACHE) {
				cache.put(dbId, rm);
			}
		}

		/**
		 * Builds the model for a position. A dynamic row whose default network id is a valid email
		 * or phone gives one Email or Phone with zero counters. A local contact is expanded with
		 * the same filter-based exclusions as select-all, and a Facebook row gives a FacebookId. A
		 * null or empty result becomes RowModelIf.EMPTY. The cursor lock serializes reads of the
		 * adapter cursor across threads.
		 */
		private RowFactory.RowModelIf getModel(Cursor cursor, int position) {
			synchronized (cursor) {
				RowFactory.RowModelIf rm = getCached(position);
				if (rm == null) {
					synchronized (cursor) {

						LightContact lc = LightContact.parseRow(cursor, position);
						TreeSet<ContactInfo> cis = null;
						if (lc.isDynamic()) {
							if (CommonUtils.isValidEmail(lc.getDefaultNetowrkId())) {
								cis = new TreeSet<ContactInfo>();
								cis.add(new Email(lc.getDefaultNetowrkId(), 0, 0, lc.getDbId()));
							} else if (CommonUtils.isValidPhone(lc.getDefaultNetowrkId())) {
								cis = new TreeSet<ContactInfo>();
								cis.add(new Phone(lc.getDefaultNetowrkId(), 0, 0, lc.getDbId()));
							}
						} else if (lc.isLocalPhoneContact()) {
							boolean excludePhones = getSelectedFilter() != ContactServices.USER_ENUM_MODE.INVITATION_PHONE
									&& getSelectedFilter() != ContactServices.USER_ENUM_MODE.INVITATION_ALL;
							boolean excludeEmails = getSelectedFilter() != ContactServices.USER_ENUM_MODE.INVITATION_EMAIL
									&& getSelectedFilter() != ContactServices.USER_ENUM_MODE.INVITATION_ALL;
							cis = ContactServices.getContactInfo(lc, getActivity(), excludePhones, excludeEmails);
						} else if (lc.isFacebook()) {
							cis = new TreeSet<ContactInfo>();
							cis.add(new FacebookId(lc.getFacebookId(), lc.getDbId()));
						}
						if (CommonUtils.isEmptyOrNull(cis)) {
							rm = RowFactory.RowModelIf.EMPTY;
						} else {
							// The model id is lc.hashCode(), which getItemId returns.
							rm = new DirectInvitationRow.Model(lc.hashCode(), lc, cis);
						}

					}
				}
				if (rm != null) {
					cache(position, rm);
				}
				return rm;
			}
		}

		@Override
		public int getViewTypeCount() {
			// One view type per RowModelIf.Type, so a recycled view always matches the row's type.
			// EMPTY is reported while there is no cursor.
			return RowFactory.RowModelIf.Type.values().length;
		}

		@Override
		public int getItemViewType(int position) {
			int type;
			if (getCursor() != null) {
				RowFactory.RowModelIf rm = getModel(getCursor(), position);
				type = rm.getType().ordinal();
			} else {
				type = RowFactory.RowModelIf.Type.EMPTY.ordinal();
			}
			return type;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowFactory.RowModelIf rowModelIf = getModel(getCursor(), position);
			return RowFactory.getView(rowModelIf, getActivity(), getCursor().getPosition(), convertView, parent);
		}

		@Override
		public long getItemId(int position) {
			long id;
			if (getCursor() != null) {
				RowFactory.RowModelIf rm = getModel(getCursor(), position);
				id = rm.getId();
			} else {
				id = 0;
			}
			return id;
		}

		/**
		 * Runs a new query with the current filter and the last search constraint, "" when there
		 * is none. The caller owns the cursor and must close it.
		 */
		public Cursor cloneCursor() {
			return ContactServices.queryDatabase(getSelectedFilter(), previousQueryConstraint == null ? "" : previousQueryConstraint.toString());			
		}

		/**
		 * Search constraint recorded by runQueryOnBackgroundThread and reused by cloneCursor.
		 */
		private CharSequence previousQueryConstraint = "";

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			FilterQueryProvider filter = getFilterQueryProvider();
			if (filter != null) {
				return filter.runQuery(constraint);
			}
			previousQueryConstraint = constraint;
			clearCache();
			return ContactServices.queryDatabase(getSelectedFilter(), constraint.toString());
		}

		@Override
		public void bindView(View v, Context context, Cursor c) {

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return null;

		}

	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String keyword) {
		adapter.getFilter().filter(keyword);
		searchView.clearFocus();
		return true;
	}

	/**
	 * Blocks reentry while invite runs. The finally block resets it as soon as invite returns,
	 * which is right after a dialog is shown, not after it is answered.
	 */
	private final AtomicBoolean inviteTapped = new AtomicBoolean(false);	
	public void invite(View v) {
		synchronized (inviteTapped) {
			if (inviteTapped.get()) {
				return;
			}
			inviteTapped.set(true);
		}
		try {
			// An unmodifiable view over the live set, not a copy, so later changes to the
			// selection are visible through it.
			final Set<ContactInfo> contacts = Collections.unmodifiableSet(selectedContactInfo);
			final Runnable onYes = new Runnable() {
				@Override
				public void run() {
					if (Logger.LOG) {

					}
					// The count is captured before sending, so the sent message can still show it
					// after the selection is cleared.
					final int numberOfFriends = getNumberOfSelectedFriends();
					OnPostConnectHandler inviteAction = new OnPostConnectHandler() {

						@Override
						public void handle(UpdateProfile connectedUserProfile) {
							// The task runs in the background and reads the live selection set as
							// its list of contacts to invite.
							new UserInviteTask<DirectInvitationsActivity>() {

								@Override
								protected boolean isBackground() {
									return true;
								}

								@Override
								protected HashSet<ContactInfo> getContactInfoToInvite() {
									return selectedContactInfo;
								}

								@Override
								protected void _onPreExecute() {
									super._onPreExecute();
									CommonUtils.runOnMainThread(getActivity(), new Runnable() {
										@Override
										public void run() {
											textInvite.startProgress();
										}
									});
									// Works on a copy of the selection. When
									// ManualInviteActivityNew says the manual invite screen is
									// needed and shouldInformForChanrges is true, a dialog offers
									// two routes: yes sends every contact there, no sends the set
									// from excludePhones. Without that dialog the excludePhones
									// set is sent directly.
									final Set<ContactInfo> _contacts = new HashSet<ContactInfo>(contacts);
									if (ManualInviteActivityNew.shouldShowManualInvite(_contacts)) {
										if (ManualInviteActivityNew.shouldInformForChanrges(_contacts)) {
											Dialogs
													.showYesNoDialog(
															getString(R.string.v4_7_0_directInvitationsactvitiy_dialog_title),
															getString(R.string.v4_7_0_directInvitationsactvitiy_dialog_body),
															getString(R.string.v4_7_0_directInvitationsactvitiy_dialog_button_yes),
															getString(R.string.v4_7_0_directInvitationsactvitiy_dialog_button_no),
															new Runnable() {
																@Override
																public void run() {
																	ActivitiesRouter.gotoManualInvite(
																			DirectInvitationsActivity.this, _contacts,
																			true);
																}
															}, new Runnable() {
																@Override
																public void run() {
																	ActivitiesRouter.gotoManualInvite(
																			DirectInvitationsActivity.this,
																			ManualInviteActivityNew
																					.excludePhones(_contacts),
																			true);
																}
															}, DirectInvitationsActivity.this);
										} else {
											ActivitiesRouter.gotoManualInvite(DirectInvitationsActivity.this,
													ManualInviteActivityNew.excludePhones(_contacts), true);
										}
									}
								}

								@Override
								protected DirectInvitationsActivity getActivity() {
									return DirectInvitationsActivity.this;
								}

								@Override
								protected void onNoInternetMessageAndCancel() {
									CommonUtils.runOnMainThread(getActivity(), new Runnable() {
										@Override
										public void run() {
											textInvite.stopProgress();
										}
									});

								}

								@Override
								protected void _onPostExecute(Void result) {
									super._onPostExecute(result);
									CommonUtils.runOnMainThread(getActivity(), new Runnable() {
										@Override
										public void run() {
											textInvite.stopProgress();
											textInvite.setEnabled(false);
											textInvite.setText(getResources().getQuantityString(
													R.plurals.v2_invite_friends_invitation_sent, numberOfFriends));
											textInvite.postDelayed(new Runnable() {
												@Override
												public void run() {
													textInvite.setVisibility(View.GONE);
													textInvite.setEnabled(true);
												}
											}, 5000);
										}
									});
									// invititaion is sent:
									clearSelectedContactInfo();
									if (adapter != null) {
										adapter.getCursor().requery();
									}
								};

							}.executeIt();
						}
					};
					// Any FacebookId in the selection requires publish permission before inviting,
					// and a refusal shows an info dialog. Without Facebook entries the invite runs
					// at once with the stored user profile.
					boolean hasFacebookFriends = false;
					for (ContactInfo ci : contacts) {
						if (FacebookId.class.isInstance(ci)) {
							hasFacebookFriends = true;
							break;
						}
					}
					if (hasFacebookFriends) {
						FacebookCustomUtility.authorizePublish(getActivity(), inviteAction, new Runnable() {
							@Override
							public void run() {
								showInfo(getString(R.string.v2_info_title),
										getString(R.string.v2_facebook_publish_permission_denied_message));
							}
						}, null);
					} else {
						inviteAction.handle(VelleviaSharedPreferences.getUserProfile(getActivity()));
					}

				}
			};
			// Above 50 distinct friends a yes/no dialog runs onYes on yes and does nothing on no;
			// otherwise onYes runs at once.
			boolean requestConfirmation = getNumberOfSelectedFriends() > LIMIT_OF_CONTACTS_TO_ASK_CONFIRMATION;
			String warningText = (requestConfirmation) ? getString(R.string.v3_4_invite_warning_many_friends,
					getNumberOfSelectedFriends()) : null;
			if (warningText != null) {
				Dialogs.showYesNoDialog(getString(R.string.v3_4_invite_warning_title), warningText,
						getString(R.string.v3_4_invite_warning_yes), getString(R.string.v3_4_invite_warning_no),
						onYes, null, getActivity());
			} else {
				onYes.run();
			}
		} finally {
			inviteTapped.set(false);
		}

	}
}
