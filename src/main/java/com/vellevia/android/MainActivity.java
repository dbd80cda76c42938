/*
 * Hosts the home, store and conversations fragments behind three action bar tabs and routes the
 * options menu. onCreate builds the tabs unselected and selects one from the intent's tab extra,
 * and onNewIntent repeats that choice; onTabSelected creates or reattaches the tab's fragment in
 * the ActionBar's transaction, while onTabUnselected detaches it. A broadcast listener, registered
 * in onCreate and removed in _onDestroy, refreshes the conversations badge from
 * VelleviaSharedPreferences, which _onResume also rereads. Every lifecycle step checks
 * skipCreation first, because a skipped onCreate leaves no tabs and no counter view.
 */
package com.vellevia.android;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.ReferrerReceiver;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.ads.AdsManager;
import com.vellevia.android.base.localstorage.FileStorageManager;
import com.vellevia.android.base.routing.AppUrlHandler;
import com.vellevia.android.base.scheduling.Scheduler;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.conversations.ConversationsFragment;
import com.vellevia.android.home.HomeFragment;
import com.vellevia.android.store.StoreFragment_4_6;
import com.vellevia.android.tutorial.TutorialOverlay;
import com.vellevia.android.vellevia_premium.SubscriptionConfirmationPopUpFragment;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The main screen: the home feed, the store and the conversations, one action bar tab each. The
 * "tab" extra selects the tab, also on an intent delivered to the running screen. The
 * conversations tab shows the count of new incoming pinnattas and comments.
 */
public class MainActivity extends BetterActivity implements ActionBar.TabListener {

	/**
	 * Used both as the value of EXTRA_TAB and as each tab's tag; selectTab matches them with
	 * equals.
	 */
	public static final String EXTRA_TAB = "tab";
	public static final String TAB_HOME = "home";
	public static final String TAB_STORE = "store";
	public static final String TAB_CONVERSATIONS = "conversations";

	private TextView conversationsCounter;

	/**
	 * Set after the first onPrepareOptionsMenu call, so that only later calls count as the user
	 * showing the menu.
	 */
	private final AtomicBoolean onPrepareOptionsMenuCalled = new AtomicBoolean(false);

	/**
	 * Set only when onCreate got as far as registering, so _onDestroy unregisters exactly once and
	 * never for a skipped creation.
	 */
	private final AtomicBoolean countersListenerRegistered = new AtomicBoolean(false);

	private final BroadcastMessageHelper.OnConversationsUpdatedListenerNew countersListener = new BroadcastMessageHelper.OnConversationsUpdatedListenerNew() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The counter is a view, so its update is posted to the UI thread whichever thread
			// delivers the message.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateConversationsCounter();
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v3_activity_main);
		// Logged out: BetterActivity has already sent the user to the welcome screen.
		if (skipCreation()) {
			return;
		}

		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Tabs are added unselected so that no tab, and no fragment, is picked before selectTab
		// applies the intent's choice.
		actionBar.addTab(actionBar.newTab().setText(R.string.tab_home_title).setTag(TAB_HOME).setTabListener(this), false);
		actionBar.addTab(actionBar.newTab().setText(R.string.tab_home_store).setTag(TAB_STORE).setTabListener(this), false);

		final View conversationsTab = getLayoutInflater().inflate(R.layout.tab_with_counter, null);
		((TextView) conversationsTab.findViewById(R.id.title)).setText(R.string.tab_home_conversations);
		// Kept for updateConversationsCounter; it stays null when creation is skipped.
		conversationsCounter = (TextView) conversationsTab.findViewById(R.id.counter);
		actionBar.addTab(actionBar.newTab().setCustomView(conversationsTab).setTag(TAB_CONVERSATIONS).setTabListener(this), false);

		BroadcastMessageHelper.register(countersListener);
		countersListenerRegistered.set(true);

		// ready before the user first opens the quick replies of a conversation
		loadEmoticons();

		// Without a tab extra this selects home.
		selectTab(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so that a later getIntent sees the newest tab extra.
		setIntent(intent);
		if (!skipCreation()) {
			selectTab(intent);
		}
	}

	@Override
	protected void _onResume() {
		super._onResume();
		if (skipCreation()) {
			return;
		}

		updateConversationsCounter();
		SubscriptionConfirmationPopUpFragment.show(this);
		showTutorialIfNeeded();

		// A referrer link stored at install time is opened once.
		final String referrerAction = ReferrerReceiver.peekReferrerAction(this);
		if (referrerAction != null) {
			AppUrlHandler.get().gotoUrl(referrerAction, this);
		}

		AdsManager.loadAds(this);
	}

	@Override
	protected void _onDestroy() {
		if (countersListenerRegistered.getAndSet(false)) {
			BroadcastMessageHelper.unregister(countersListener);
		}
		super._onDestroy();
	}

	/**
	 * Back on the store or conversations tab returns to the home tab first.
	 */
	@Override
	protected boolean _onKeyDown(int keyCode, KeyEvent event) {
		// skipCreation is checked because a skipped screen has no tabs; without it selectTab would
		// find nothing and back would still be swallowed.
		if (keyCode == KeyEvent.KEYCODE_BACK && !skipCreation() && !TAB_HOME.equals(getSelectedTab())) {
			selectTab(TAB_HOME);
			return true;
		}
		return super._onKeyDown(keyCode, event);
	}

	// ////
	// TABS
	// ////

	private void selectTab(Intent intent) {
		final String tab = intent == null ? null : intent.getStringExtra(EXTRA_TAB);
		// A missing intent and a missing extra both mean home.
		selectTab(tab == null ? TAB_HOME : tab);
	}

	private void selectTab(String tabName) {
		final ActionBar actionBar = getActionBar();
		for (int i = 0; i < actionBar.getTabCount(); i++) {
			final ActionBar.Tab tab = actionBar.getTabAt(i);
			// Tags are always set to one of the TAB_ constants, so getTag is non-null here.
			if (tab.getTag().equals(tabName)) {
				// Selecting the current tab again would only trigger onTabReselected, which does
				// nothing, so it is skipped.
				if (actionBar.getSelectedTab() != tab) {
					actionBar.selectTab(tab);
				}
				return;
			}
		}
		// An unknown name leaves the selection unchanged and is only logged.
		if (Logger.LOG) {
			Logger.Log(getClass(), "selectTab", "Unknown tab: ", tabName);
		}
	}

	private String getSelectedTab() {
		final ActionBar.Tab tab = getActionBar().getSelectedTab();
		return tab == null ? null : (String) tab.getTag();
	}

	/**
	 * Each tab keeps its fragment under the tab's name: it is created the first time, then only
	 * attached and detached.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		final String tabName = (String) tab.getTag();
		// The tag lets the fragment manager find a fragment it already holds, so each tab keeps a
		// single instance.
		Fragment fragment = getFragmentManager().findFragmentByTag(tabName);
		if (fragment == null) {
			if (TAB_STORE.equals(tabName)) {
				fragment = new StoreFragment_4_6();
			} else if (TAB_CONVERSATIONS.equals(tabName)) {
				fragment = new ConversationsFragment();
			} else {
				// Any other tag, in practice home, gets the home fragment.
				fragment = new HomeFragment();
			}
			// The ActionBar commits ft after this callback returns, so nothing here commits it.
			ft.add(R.id.fragment_container, fragment, tabName);
		} else {
			ft.attach(fragment);
		}

		if (TAB_STORE.equals(tabName)) {
			Statistics.onStoreShow();
		} else if (TAB_CONVERSATIONS.equals(tabName)) {
			// Example: 3 new items log onConversationsShowHavingNew(3), while 0 logs the
			// zero-count event.
			final int counter = VelleviaSharedPreferences.getTotalNewIncomingPinnattasAndComments(this);
			if (counter > 0) {
				Statistics.onConversationsShowHavingNew(counter);
			} else {
				Statistics.onConversationsShowZeroConter();
			}
		} else {
			Statistics.onHomeShow();
		}

		// During onCreate the screen is not yet resumed; _onResume then shows the tutorial itself.
		if (isResumed()) {
			showTutorialIfNeeded();
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		final Fragment fragment = getFragmentManager().findFragmentByTag((String) tab.getTag());
		if (fragment != null) {
			// Detaching keeps the fragment in the manager, so onTabSelected can reattach it with
			// its state.
			ft.detach(fragment);
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	private void updateConversationsCounter() {
		// Null before onCreate reaches the tab setup, or when creation was skipped.
		if (conversationsCounter != null) {
			final int counter = VelleviaSharedPreferences.getTotalNewIncomingPinnattasAndComments(this);
			if (counter > 0) {
				conversationsCounter.setText(String.valueOf(counter));
				conversationsCounter.setVisibility(View.VISIBLE);
			} else {
				conversationsCounter.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The home step is shown on the home tab, then the store step on the store tab.
	 */
	private void showTutorialIfNeeded() {
		final String step = TutorialOverlay.getTutorialStep(this);
		// Nothing happens once the tutorial has no step left or while an overlay is already up.
		if (step == null || TutorialOverlay.isShown()) {
			return;
		}
		final String selectedTab = getSelectedTab();
		// Example: with the store step pending while home is selected nothing shows; switching to
		// the store tab calls this again from onTabSelected and the overlay appears.
		if ((TutorialOverlay.MAIN_ACTIVITY_STEP_HOME.equals(step) && TAB_HOME.equals(selectedTab))
				|| (TutorialOverlay.MAIN_ACTIVITY_STEP_STORE.equals(step) && TAB_STORE.equals(selectedTab))) {
			new TutorialOverlay(this, step).show();
		}
	}

	// ////
	// MENU
	// ////

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);

		final MenuItem resetCache = menu.findItem(R.id.action_reset_cache);
		if (resetCache != null) {
			// The cache reset entry is visible only in builds where Logger.LOG is on.
			resetCache.setVisible(Logger.LOG);
		}

		final MenuItem search = menu.findItem(R.id.action_search);
		// Returning true from submit tells the SearchView the query is handled here, so it starts
		// no search intent of its own; returning false from change keeps its default handling.
		if (search != null && search.getActionView() instanceof SearchView) {
			((SearchView) search.getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					ActivitiesRouter.gotoSearchResults(MainActivity.this, query);
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					return false;
				}
			});
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The first call builds the bar and is not counted.
		if (onPrepareOptionsMenuCalled.get()) {
			Statistics.onMenuShow();
		}
		onPrepareOptionsMenuCalled.set(true);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_account:
			ActivitiesRouter.gotoConfigureProfile(this);
			return true;
		case R.id.action_settings:
			ActivitiesRouter.gotoSettings(this);
			return true;
		case R.id.action_feedback:
			ActivitiesRouter.gotoTellUsAnything(this);
			return true;
		case R.id.action_friends:
			ActivitiesRouter.gotoMyFriends(this, null, false);
			return true;
		case R.id.action_invite_friends:
			ActivitiesRouter.gotoFriendsInvite(this);
			return true;
		case R.id.action_vellevia_premium:
			ActivitiesRouter.gotoVelleviaPremium(this);
			return true;
		case R.id.action_reset_cache:
			// debug only: drops every downloaded vellevia
			Scheduler.schedule(this, new Runnable() {
				@Override
				public void run() {
					// Using the current time as the cutoff covers every stored file.
					FileStorageManager.deleteFolderAndFilesOlderThan(System.currentTimeMillis(), false);
				}
			}, 0);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
