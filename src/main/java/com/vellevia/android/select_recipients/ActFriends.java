/*
 * Shows the recipient picker: a filter panel on the activity and a list fragment whose cursor
 * adapter shows the contacts from ContactServices. The activity may preset the panel's filter from
 * the "default_filter" extra. The fragment registers as the panel's listener and schedules a first
 * filter run. Each filter change runs a query for the chosen category or keyword and swaps the
 * resulting cursor into the adapter on the UI thread. Broadcasts about friends, registration or
 * Facebook state either requery the list or only redraw its rows, and tapping a row toggles that
 * contact's selection.
 */
package com.vellevia.android.select_recipients;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ListView;

import com.vellevia.android.BroadcastMessageHelper;
import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.scheduling.Scheduler;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.ContactServices;
import com.vellevia.android.base.tools.ContactServices.USER_ENUM_MODE;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.ObjectHolder;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.custom_views.PanelFriendsFilter;
import com.vellevia.android.custom_views.PanelFriendsFilter.ContactFilter;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.exceptions.CheckWhetherProcessShouldBeInterrupted;
import com.vellevia.android.ifs.Selectable;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.android.utils.RowFactory.RowModelIf;
import com.vellevia.models.LightContact;

import java.util.Comparator;
import java.util.concurrent.ScheduledFuture;

public class ActFriends extends BetterActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.v2_act_friends);
		getContainerView().setBackgroundColor(Color.parseColor("#f4f7f6"));

		// The preset has to be in place on the panel before the fragment's delayed first filter
		// run, which reads the panel's current filter.
		if (extras().getString("default_filter") != null) {
			getFilter().setFilter(LightContact.decodeFilterForRecipients(extras().getString("default_filter")));
		}
	}

	@Override
	protected boolean skipOverridingFonts() {
		return true;
	}

	@Override
	protected void _onActivityResult(int requestCode, int resultCode, Intent data) {
		super._onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void _onResume() {
		// Redraws the visible rows from the current cursor, so selection states changed while the
		// screen was away show up; the check skips the call while the fragment or its list view is
		// not there yet.
		ListFragment fragmentFiends = (ListFragment) getFragmentManager().findFragmentById(R.id.friends_list);
		if (fragmentFiends != null && fragmentFiends.getListView() != null) {
			((CursorAdapter) fragmentFiends.getListAdapter()).notifyDataSetChanged();
		}
		super._onResume();
	}

	@Override
	public void finish() {
		overridePendingTransition(R.anim.v2_sider_store_details_hide, R.anim.v2_sider_store_details_show);
		super.finish();
	}

	@Override
	protected void _onDestroy() {
		// Detaches the fragment from the panel so a late filter callback cannot reach a destroyed
		// list.
		if (getFilter() != null) {
			getFilter().setListener(null);
		}
		super._onDestroy();
	}

	//------------------- FRAGMENT LOGIC -----------------------
	public static abstract class AbstractFriendsListFragment extends android.app.ListFragment implements
			PanelFriendsFilter.OnFilterChangedListener, AbsListView.OnScrollListener {

		protected abstract PanelFriendsFilter getFilter();
		/**
		 * Created once in onActivityCreated and replaced only through swapCursor, so every requery
		 * path reuses this instance.
		 */
		private FriendsCursorAdapter adapter;
		protected void startProgress() {
			setListShown(false);
		}
		protected void stopProgress() {
			setListShown(true);
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// DO NOTHING
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			CommonUtils.hideKeyboard(getActivity(), view);
		}

		@Override
		public void onDestroyView() {
			// Undoes the registration, listener and scheduled load set up in onActivityCreated, so
			// none of them can touch the list after its view is gone.
			BroadcastMessageHelper.unregister(receiver);
			if (getFilter() != null) {
				getFilter().setListener(null);
			}
			if (loading != null) {
				loading.cancel(true);
			}
			super.onDestroyView();
		}

		/**
		 * Delay before the first filter run; subclasses can override it to change when the list
		 * first loads.
		 */
		protected int getInitialLoadingDelayInMillis() {
			return 100;
		}

		@Override
		public void onResume() {
			super.onResume();

			// Reloads the unfiltered recipient list each time the fragment resumes; swapCursor
			// closes the cursor it replaces.
			Cursor mergeCursor = ContactServices.queryDatabase(USER_ENUM_MODE.SELECT_RECIPIENTS, null);
			adapter.swapCursor(mergeCursor);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			if (Logger.LOG) {
				Logger.Log(getClass(), "onActivityCreated");
			}
			getFilter().setListener(this);
			// The first load applies the panel's filter, which the screen may have preset before
			// this listener was set.
			loading = Scheduler.schedule(this, new Runnable() {
				@Override
				public void run() {
					getFilter().filter(true);
				}
			}, getInitialLoadingDelayInMillis());
			BroadcastMessageHelper.register(this.receiver.getHandledMessageTypes(), this.receiver);

			final ListView listView = this.getListView();
			listView.setOnScrollListener(this);

			// Queried on every call, but only handed to a new adapter when none exists yet.
			Cursor mergeCursor = ContactServices.queryDatabase(USER_ENUM_MODE.SELECT_RECIPIENTS, null);

			if (adapter == null) {
				adapter = new FriendsCursorAdapter(getActivity(), mergeCursor);

				setListAdapter(adapter);
			}
			listView.setHorizontalScrollBarEnabled(false);
			listView.setVerticalScrollBarEnabled(false);
			listView.setSelector(new ColorDrawable(getResources().getColor(R.color.v3_contact_selected_overlay)));
			listView.setDividerHeight(0);
			// Multiple choice lets the selector overlay mark several rows, matching the toggled
			// selection state of the models.
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View rowView, int position, long id) {
					try {

						// The model comes from the adapter's getView path; only models that
						// implement Selectable react to a tap.
						RowFactory.RowModelIf row = (RowFactory.RowModelIf) getListAdapter().getItem(position);
						if (row instanceof Selectable) {
							Selectable s = (Selectable) row;
							// Flips the current state: a selected contact becomes unselected and
							// the reverse.
							boolean isSelected = s.isSelected();
							if (isSelected) {
								s.setSelected(getActivity(), false);
							} else {
								s.setSelected(getActivity(), true);
							}

							// refresh only the clicked row
							if (rowView != null && rowView instanceof RowFactory.RowViewIf) {
								((RowFactory.RowViewIf) rowView).setModel(row);
							}

						}
					} catch (Exception e) {
						if (Logger.LOG) {
							Logger.report(getClass(), "onItemClick", e);
						}
					}
				}
			});
		}

		@Override
		public ContactFilter apply(ContactFilter filter, CheckWhetherProcessShouldBeInterrupted checkWhetherProcessShouldBeInterrupted) {
			// Called by the panel whenever its filter changes; the adapter does the query and
			// swap.
			return adapter.filter(filter, checkWhetherProcessShouldBeInterrupted);
		}

		/**
		 * Built in the constructor so it exists before onActivityCreated registers it and
		 * onDestroyView unregisters it.
		 */
		private final BroadcastMessageReceiver receiver;
		/**
		 * Handle to the delayed first filter run, kept so onDestroyView can cancel it if it has
		 * not run yet.
		 */
		private ScheduledFuture loading;

		public AbstractFriendsListFragment() {
			this.receiver = new BroadcastMessageReceiver();
		}

		private class BroadcastMessageReceiver extends BroadcastReceiver {

			/**
			 * Every action registered for; onReceive only acts on the ones it compares against.
			 */
			public final String HANDLED_BROADCAST_MESSAGES[] = { "com.android.vellevia.RECIPIENT_MULTIPLE_CHANNELS",
					"com.android.vellevia.USER_FRIENDS_CHANGED", "com.android.vellevia.CONNECTIVITY_CHANGED",
					"com.android.vellevia.PHONE_DEREGISTERED", "com.android.vellevia.PHONE_REGISTERED",
					"com.android.vellevia.FACEBOOK_CONNECTED", "com.android.vellevia.FACEBOOK_DISCONNECTED" };

			public String[] getHandledMessageTypes() {
				return HANDLED_BROADCAST_MESSAGES;
			}

			@Override
			public void onReceive(Context ctx, Intent intent) {
				if (Logger.LOG) {
					Logger.Log(getClass(), "onReceive", "Action: ", intent.getAction());
				}
				// Registration and Facebook changes leave the query unchanged and only redraw the
				// rows, with the progress view shown and hidden around the refresh.
				if (intent.getAction().equals("com.android.vellevia.PHONE_DEREGISTERED")
						|| intent.getAction().equals("com.android.vellevia.PHONE_REGISTERED")
						|| intent.getAction().equals("com.android.vellevia.FACEBOOK_DISCONNECTED")
						|| intent.getAction().equals("com.android.vellevia.FACEBOOK_CONNECTED")) {

					if (getActivity() != null) {
						CommonUtils.runOnMainThread(getActivity(), new Runnable() {
							@Override
							public void run() {
								startProgress();
								((BaseAdapter) getListAdapter()).notifyDataSetChanged();
								stopProgress();
							}
						});
					}

				} else {

					// A change in the friend list needs a fresh query; the swap is posted to the
					// UI thread because the adapter belongs to the list view.
					if (intent.getAction().equals("com.android.vellevia.USER_FRIENDS_CHANGED")) {
						Cursor mergeCursor = ContactServices.queryDatabase(USER_ENUM_MODE.SELECT_RECIPIENTS, null);
						if (adapter == null) {
							adapter = new FriendsCursorAdapter(getActivity(), mergeCursor);
							setListAdapter(adapter);
						} else {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										adapter.swapCursor(mergeCursor);
									} catch (Exception e) {
										BugHandler.sendException(e);
									}
								}
							});
						}
					} else {
						// Asks which channel to use for the recipient named by the id and provider
						// extras, but only when that contact is among the stored recipients and
						// has at least one channel.
						if (intent.getAction().equals("com.android.vellevia.RECIPIENT_MULTIPLE_CHANNELS")) {
							String id = intent.getStringExtra("id");
							String provider = intent.getStringExtra("provider");
							if (id != null && provider != null) {
								for (final LightContact contact : VelleviaSharedPreferences.getRecipients()) {
									if (contact.getId().equals(id) && contact.getProvider().equals(provider)) {
										final String options[] = contact.getChannels();
										if (options != null && options.length > 0) {

											// Preselects the channel equal to the contact's
											// default network id, and the first channel when none
											// matches; for example channels [a, b, c] with default
											// b preselect index 1.
											int selctedOption = 0;
											for (int i = 0; i < options.length; i++) {
												if (options[i].equals(contact.getDefaultNetowrkId())) {
													selctedOption = i;
													break;
												}
											}

											new AlertDialog.Builder(getActivity()).setSingleChoiceItems(options, selctedOption, null)
													.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int whichButton) {
															dialog.dismiss();
															// Reads the checked item from the dialog's list,
															// since no item click listener was passed to
															// setSingleChoiceItems.
															int which = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
															if (options != null && which < options.length) {
																try {
																	contact.setDefaultNetowrkId(options[which]);
																} catch (Exception e) {
																	BugHandler.sendException(e);
																}
															}
														}
													}).show();
										}
										// Stops after the first contact matching both id and
										// provider.
										break;
									}
								}
							}
						}
					}
				}
			}

		}

		/**
		 * Orders comparable models by their own compareTo; otherwise only the sign of rhs id minus
		 * lhs id is kept, so ids 3 and 7 give 1 and the higher id sorts first.
		 */
		private final Comparator<RowModelIf> sorting = new Comparator<RowFactory.RowModelIf>() {
			@Override
			public int compare(RowModelIf lhs, RowModelIf rhs) {
				int i = 0;
				if (lhs instanceof Comparable && rhs instanceof Comparable) {
					i = ((Comparable) lhs).compareTo((Comparable) rhs);
				} else {
					i = (rhs.getId() - lhs.getId());
					if (i > 0) {
						i = 1;
					} else {
						if (i < 0) {
							i = -1;
						}
					}
				}
				return i;
			}
		};

		/**
		 * Placeholder model with a mock contact and the lowest int id, used to build a fresh row
		 * view before real data is bound.
		 */
		private final RowContactView.Model MOCK_INSTANCE = new RowContactView.Model(Integer.MIN_VALUE, LightContact.mock());

		private class FriendsCursorAdapter extends CursorAdapter implements Filterable {
			public FriendsCursorAdapter(Context context, Cursor c) {
				super(context, c, false);
			}

			public void bindView(View view, Context context, Cursor cursor) {

			}

			/**
			 * Parses the contact straight from the cursor at this position and builds the row
			 * through RowFactory, passing the empty model when parsing returns null.
			 */
			public View getView(int position, View convertView, ViewGroup parent) {
				LightContact contact = LightContact.parseRow(getCursor(), position);
				return RowFactory.getView(
						contact == null ? RowModelIf.EMPTY : new RowContactView.Model(contact.hashCode(), contact),
						getActivity(), position, convertView, parent);
			}

			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				return RowFactory.getView(MOCK_INSTANCE, getActivity(), cursor.getPosition(), null, parent);
			}

			public Cursor swapCursor(Cursor newCursor) {
				// Closes the replaced cursor unless the same one is passed again, so requeries do
				// not leave cursors open; the closed cursor is still returned by super.
				if (getCursor() != null && getCursor() != newCursor) {
					getCursor().close();
				}

				return super.swapCursor(newCursor);
			}

			public long getItemId(int position) {
				try {
					// Uses the row's _ID when it is numeric, such as "42" giving 42, and otherwise
					// the string's hashCode; 0 means there was no cursor or the position could not
					// be reached.
					if (getCursor() != null && getCursor().moveToPosition(position)) {
						final String id = getCursor().getString(getCursor().getColumnIndex(BaseColumns._ID));

						try {
							return Long.parseLong(id);
						} catch (Exception e) {
							return id.hashCode();
						}
					}
				} catch (Exception e) {
					if (Logger.LOG) {
						DebugUtils.throwIllegalStateInCaseOfDebug(e);
					}
				}

				return 0;
			}

			public ContactFilter filter(ContactFilter filter, CheckWhetherProcessShouldBeInterrupted checkWhetherProcessShouldBeInterrupted) {
				ObjectHolder<ContactFilter> selectedFilter = new ObjectHolder<ContactFilter>(filter);
				String filter_type;
				String keyWord = filter.getOriginalKeyword();
				
				// A non-blank keyword always searches all recipients, whatever the category; for
				// example "ann" with the birthday category runs the SELECT_RECIPIENTS query.
				if (keyWord != null && keyWord.trim().length() != 0) { 
					filter_type = "all";
				} else {
					filter_type = filter.getFilter().getCode();
				}

				Cursor mergCursor;
				if ("all".equals(filter_type)) {
					mergCursor = ContactServices.queryDatabase(USER_ENUM_MODE.SELECT_RECIPIENTS, keyWord);
				} else if ("vellevia".equals(filter_type)) {
					mergCursor = ContactServices.queryDatabase(USER_ENUM_MODE.VELLEVIA_ONLY, keyWord);
				} else if ("recently".equals(filter_type)) {
					mergCursor = ContactServices.queryDatabase(USER_ENUM_MODE.RECENTLY_JOIN, keyWord);
				} else if ("birthday".equals(filter_type)) {
					mergCursor = ContactServices.queryDatabase(USER_ENUM_MODE.BIRTHDAY, keyWord);
				} else {
					mergCursor = ContactServices.queryDatabase(USER_ENUM_MODE.SELECT_RECIPIENTS, keyWord);
				}
				// The query runs on the calling thread, and only the cursor swap is posted to the
				// UI thread.
				final Cursor mergCursorTemp = mergCursor;
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						try {
							adapter.swapCursor(mergCursorTemp);
						} catch (Exception e) {
							BugHandler.sendException(e);
						}
					}
				});

				// Returns the filter it was given.
				return selectedFilter.get();

			}

			public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
				getFilterQueryProvider();
				// Searches with the invitation mode and the constraint text, and moves the list
				// selection to just after the header.
				Cursor mergCursor = ContactServices.queryDatabase(USER_ENUM_MODE.INVITATION_ALL, constraint.toString());
				getListView().setSelectionAfterHeaderView();
				return mergCursor;
			}

		}

		/**
		 * Reruns the panel's current filter, which requeries the list.
		 */
		public void sortSelectedOnTop() {
			getFilter().filter(true);
		}

	}

	public static class ListFragment extends AbstractFriendsListFragment {

		/**
		 * Reads the panel from the host activity, so this fragment needs an ActFriends host.
		 */
		protected PanelFriendsFilter getFilter() {
			return _getActivity().getFilter();
		}

		protected ActFriends _getActivity() {
			return (ActFriends) getActivity();
		}

	}

	public PanelFriendsFilter getFilter() {
		return (PanelFriendsFilter) findViewById(R.id.filter_panel);
	}
}
