/*
 * Hosts one conversation thread, whose id arrives as the threadId intent extra, with the message
 * list in the fragment at R.id.chat. The conversation is loaded from the database on the first
 * start and again on each resume. It is stored both here and in
 * ActivitiesRouter.currentConversation, and it decides whether the profile menu item is visible.
 * Between resume and pause the thread id is saved as the visible single conversation in shared
 * preferences. Leaving through home, goBack or finish clears the current conversation.
 */
package com.vellevia.android.conversation_single;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.conversations.ConversationsManager;
import com.vellevia.android.friend_profile.FriendProfileActivity;
import com.vellevia.android.vellevia_premium.SubscriptionConfirmationPopUpFragment;
import com.vellevia.android.sqlite.DatabaseHandler;
import com.vellevia.models.Conversation;

import java.util.concurrent.atomic.AtomicBoolean;

public class SingleConversationActivityCursor extends BetterActivity {
	
	/**
	 * Set on the first onStart, so the loading block there runs once per activity instance even
	 * though onStart repeats after every stop.
	 */
	private final AtomicBoolean STARTED = new AtomicBoolean(false);
	/**
	 * Becomes true after the first onPrepareOptionsMenu, so the initial preparation is not counted
	 * as a menu show.
	 */
	private final AtomicBoolean onPrepareOptionsMenuCalled = new AtomicBoolean(false);
	
	private Conversation conversation ;

	private String threadId;
	private Menu menu ;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
            // Home closes the screen with custom transition animations and clears the router's
            // current conversation.
            finish();
			overridePendingTransition(R.anim.v2_sider_store_details_show, R.anim.v2_sider_store_details_hide);
			ActivitiesRouter.resetCurrentConversation();
			return true;
		case R.id.action_single_converstion:
			Intent intent1 = new Intent(this, FriendProfileActivity.class);
			intent1.putExtra("actionId", conversation.getOtherUser().getId());
			startActivity(intent1);
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void goBack(View v) {
		ActivitiesRouter.resetCurrentConversation();
		super.goBack(v);
	}
	
	public void startFeedbackActionProgress() {
		// Hides the list and starts the fragment's progress; does nothing when no fragment is in
		// R.id.chat.
		SingleConversationFragmentCursor singleConversationFragment = (SingleConversationFragmentCursor) getFragmentManager().findFragmentById(R.id.chat);
		if (singleConversationFragment != null) {
			if (singleConversationFragment.getListView() != null) {
				singleConversationFragment.getListView().setVisibility(View.INVISIBLE);
			}
			singleConversationFragment.startProgress();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v3_conversation_single_cursor);
		
		getActionBar().setHomeButtonEnabled(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		synchronized (STARTED) {
			if (!STARTED.get()) {
				STARTED.set(true);
				// Requires a threadId extra; getExtras() returns null when the intent carries no
				// extras at all.
				threadId = getIntent().getExtras().getString("threadId");
				conversation = DatabaseHandler.loadConversationByThreadId(this, threadId);
				ActivitiesRouter.currentConversation = conversation;
				if (conversation != null) {
					// Clears the conversation's new-message counter, then reports the change
					// through ConversationsManager.
					conversation.resetCounterNew();
				}
				fixMenuItems();
				ConversationsManager.onUserConversationsChanged(getActivity());
			}
		}
	}
	
	public String getThreadId() {
		return threadId;
	}
	
	public Conversation getConversation() {
		return conversation;
	}

	@Override
	protected void _onResume() {
		super._onResume();
		
		VelleviaSharedPreferences.setCurrentSingleConversationUserId(null, null);
		VelleviaSharedPreferences.resetCreateNewConversation();
				
		// Reloads on every resume so that the field and the router hold the latest stored
		// conversation; this local threadId shadows the field.
		String threadId = getIntent().getExtras().getString("threadId");
		conversation = DatabaseHandler.loadConversationByThreadId(this, threadId);
		ActivitiesRouter.currentConversation = conversation;
		fixMenuItems();				

		// Marks this thread as the visible one. _onPause resets it to null.
		VelleviaSharedPreferences.setVisibleSignleConversationCurrentThreadId(threadId);
		
		Statistics.onSingleConversationShow();
		SubscriptionConfirmationPopUpFragment.show(this);
	}
	
	@Override
	public void finish() {
		// Cleared here as well, so any path through finish leaves no current conversation in the
		// router.
		ActivitiesRouter.currentConversation = null;
		super.finish();
	}
	
	@Override
	protected void _onPause() {
		VelleviaSharedPreferences.setVisibleSignleConversationCurrentThreadId(null);
		super._onPause();
	}
	
	@Override
	protected void _onDestroy() {
		// Notifies ConversationsManager before the base teardown, as onStart does on the first
		// start.
		ConversationsManager.onUserConversationsChanged(getActivity());
		super._onDestroy();
	}
	
	private void fixMenuItems() {
		if (menu != null) {
			// The menu may not exist yet, before onCreateOptionsMenu. The profile action is shown
			// only when the other user isVellevia.
			menu.findItem(R.id.action_single_converstion).setVisible(conversation != null && conversation.getOtherUser() != null && conversation.getOtherUser().isVellevia());
		}
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.single_conversation, menu);
        this.menu = menu;
        fixMenuItems();
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (onPrepareOptionsMenuCalled.get()) {
        	Statistics.onMenuShow();
        }
        onPrepareOptionsMenuCalled.set(true);
        return super.onPrepareOptionsMenu(menu);
    }
}
