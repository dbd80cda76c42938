/*
 * Runs a phone-book invite screen from an initial fragment and a completed fragment, fed through
 * the static contacts list that callers fill before starting it. With the INTENT_ASK_DIRECT extra,
 * onCreate sends the larger of the email and SMS groups and onResume sends the other. It then
 * waits 2000 ms, reports an unknown result to Statistics and finishes with RESULT_OK. The
 * AtomicBoolean flags keep this state across lifecycle calls, and isPaused makes a showCompleted
 * call made while paused wait for the next resume.
 */
package com.vellevia.android.manual_invite;

import android.content.Intent;
import android.os.Bundle;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.models.LightContact;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An activity for inviting friends from phone book
 *
 */
public class ManualInviteActivity extends BetterActivity {

	
	/**
	 * Only the presence of this key is checked, so any value turns on the automatic send flow; the
	 * completed fragment reads the same key to skip its animation.
	 */
	public static final String INTENT_ASK_DIRECT = "INTENT_ASK_DIRECT";
	
	/**
	 * A list of the friends in the activity list (from the phone and for whom the network interface exists)
	 */
	public static List<LightContact> contacts;
	
	/**
	 * Set even while paused, so onResume can still show the completed page afterwards.
	 */
	private AtomicBoolean isCompleted = new AtomicBoolean(false);
	/**
	 * Starts true, so a showCompleted call from onCreate only records completion and waits for the
	 * first resume.
	 */
	private AtomicBoolean isPaused = new AtomicBoolean(true);
	private AtomicBoolean emailSent = new AtomicBoolean(false);
	private AtomicBoolean smsSent = new AtomicBoolean(false);
	
	/**
	 * Returns true only if there is a matching contact without a profile and an existing corresponding communication app
	 */
	public static boolean shouldShowManualInvite(List<LightContact> contacts){
		boolean result = true;
		
		boolean hasEmailClient = ManualInviteFragmentHashSet.hasEmailClient();
		boolean hasSmsClient = ManualInviteFragmentHashSet.hasSmsClient();
		for (LightContact c : contacts){
			
			// A contact counts if it is neither on Vellevia nor Facebook and its default network
			// has a client: "email" needs an email client, and any other value needs an SMS
			// client. An empty list, or one with no such contact, returns false.
			if (
				!c.isVellevia()
				&&
				!c.isFacebook()
				&&
				( "email".equals(c.getDefaultNetwork()) ? hasEmailClient : hasSmsClient )
				
			) {
				result = true;
				return result;
			}
		}
		
		result = false;
		return result;
	}
	
	@Override
	protected void _onActivityResult(int requestCode, int resultCode, Intent data) {
		super._onActivityResult(requestCode, resultCode, data);
		// The result for request code 19 is only logged; no flag or fragment changes.
		if (requestCode == 19){
			if (resultCode == RESULT_OK) {
				if (Logger.LOG) Logger.Log(getClass(), "_onActivityResult", "RESULT_OK");
			} else {
				if (Logger.LOG) Logger.Log(getClass(), "_onActivityResult", "FAILURE");
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.v3_1_manual_invite_activity);
		
		ManualInviteFragment initial = ((ManualInviteFragment)getFragmentManager().findFragmentById(R.id.initial_fragment));
		ManualInviteCompletedFragment completed = ((ManualInviteCompletedFragment)getFragmentManager().findFragmentById(R.id.completed_fragment));
		
		if (contacts!=null)
		{
			initial.setFriends(contacts);
			getFragmentManager().beginTransaction().hide(completed).commit();
			
			if (getIntent().hasExtra("INTENT_ASK_DIRECT"))
			{
				// The larger group goes first, and a tie (including two empty groups) goes to SMS:
				// 3 emails and 2 phones sends email, while 2 and 2 sends SMS. If the other group
				// is empty, completion is flagged for the next resume.
				if ( initial.getEmailContacts().size() > initial.getPhoneContacts().size() )
				{
					// first email
					initial.sendEmail();
					emailSent.set(true);
					
					if (initial.getPhoneContacts().isEmpty())
						isCompleted.set(true);
				}
				else
				{
					// first sms
					initial.sendSms();
					smsSent.set(true);
					
					if (initial.getEmailContacts().isEmpty())
						isCompleted.set(true);
				}
			}
		}
		else
		{
			showCompleted();
		}
		
	}

	@Override
	protected void _onPause() {
		super._onPause();
		
		isPaused.set(true);
	}

	@Override
	protected void _onResume() {
		super._onResume();
	
		isPaused.set(false);
		
		if (getIntent().hasExtra("INTENT_ASK_DIRECT"))
		{
			// With only one flag set, the other group is sent if it is non-empty; otherwise
			// control falls to the isCompleted check, which onCreate set in that case. With
			// neither or both flags set, the completed page is shown directly.
			if (smsSent.get() && !emailSent.get())
			{
				// should send emails
				ManualInviteFragmentHashSet initial = ((ManualInviteFragmentHashSet)getFragmentManager().findFragmentById(R.id.initial_fragment));
				if (!initial.getEmailContacts().isEmpty())
				{
					initial.sendEmail();
					emailSent.set(true);
					
					getWindow().getDecorView().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							Statistics.onManualInvitationAfterInviteEmailsSent(Statistics.MANUAL_INVITATION_RESULT.UNKNOWN);
							
							showCompleted();
						}
					}, 2000);
					
					// Returning skips the isCompleted check, so only the delayed runnable
					// completes the flow.
					return;
				}
			}
			else if (emailSent.get() && !smsSent.get())
			{
				// should send smses
				ManualInviteFragmentHashSet initial = ((ManualInviteFragmentHashSet)getFragmentManager().findFragmentById(R.id.initial_fragment));
				if (!initial.getPhoneContacts().isEmpty())
				{
					initial.sendSms();
					smsSent.set(true);
					
					getWindow().getDecorView().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							Statistics.onManualInvitationAfterInviteSmsSent(Statistics.MANUAL_INVITATION_RESULT.UNKNOWN);
							
							showCompleted();
						}
					}, 2000);
					
					return;
				}
			}
			else
			{
				// seems as if we should show success page
				showCompleted();
			}
		}
		
		if (isCompleted.get())
			showCompleted();
	}
	
	/**
	 * The flag is set before the paused check, so a deferred call is replayed by onResume. When
	 * the extra is present, the activity finishes with RESULT_OK before the fragment swap.
	 */
	public void showCompleted(){
		isCompleted.set(true);
		
		if (isPaused.get())
			return;
		
		if (getIntent().hasExtra("INTENT_ASK_DIRECT"))
		{
			setResult(RESULT_OK);
			
			finish();
		}
		
		ManualInviteFragment initial = ((ManualInviteFragment)getFragmentManager().findFragmentById(R.id.initial_fragment));
		ManualInviteCompletedFragment completed = ((ManualInviteCompletedFragment)getFragmentManager().findFragmentById(R.id.completed_fragment));
		
		getFragmentManager().beginTransaction()
			.hide(initial)
			.hide(completed)
			.commit();
		
		getFragmentManager().beginTransaction()
			.show(completed)
			.setCustomAnimations(R.anim.v2_3_fade_in_slow, R.anim.v2_fade_out)
			.commit();
		completed.show();
	}

}
