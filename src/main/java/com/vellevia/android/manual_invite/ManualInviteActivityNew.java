/*
 * Runs the phone-book invite screen over a Set of ContactInfo, whose network is "email" or
 * "phone". Callers fill the static contacts set before launch, and the activity finishes at once
 * if the initial fragment rejects the set. With the INTENT_ASK_DIRECT extra, onCreate sends the
 * larger group, onResume sends the other, and a 2000 ms delayed runnable reports to Statistics and
 * calls showCompleted. The paused and completed flags defer that call until the activity is
 * resumed. The static helpers filter Phone entries and decide whether the user should be told
 * about message charges.
 */
package com.vellevia.android.manual_invite;

import android.content.Intent;
import android.os.Bundle;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.models.ContactInfo;
import com.vellevia.models.Phone;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An activity for inviting friends from phone book
 *
 */
public class ManualInviteActivityNew extends BetterActivity {

	
	/**
	 * shouldInformForChanrges uses this cap: more phones than this means no charge notice.
	 */
	public static final int MAXIMUM_NUMBER_OF_PHONES = 20;
	public static final int MAXIMUM_NUMBER_OF_EMAILS = 20;

	public static final String INTENT_ASK_DIRECT = "INTENT_ASK_DIRECT";
	
	/**
	 * A set of the friends in the activity list (from the phone and for whom the network interface exists)
	 */
	public static Set<ContactInfo> contacts;
	
	private AtomicBoolean isCompleted = new AtomicBoolean(false);
	/**
	 * Starts true, so a showCompleted call from onCreate waits for the first resume.
	 */
	private AtomicBoolean isPaused = new AtomicBoolean(true);
	private AtomicBoolean emailSent = new AtomicBoolean(false);
	private AtomicBoolean smsSent = new AtomicBoolean(false);
	
	/**
	 * Returns true only if there is a contact with an existing corresponding communication app
	 */
	public static boolean shouldShowManualInvite(Set<ContactInfo> contacts){
		boolean result = true;
		
		boolean hasEmailClient = ManualInviteFragmentHashSet.hasEmailClient();
		boolean hasSmsClient = ManualInviteFragmentHashSet.hasSmsClient();
		for (ContactInfo c : contacts){
			
			// Only "email" (needing an email client) and "phone" (needing an SMS client) can
			// match; any other network never does. getNetwork() must be non-null here, and an
			// empty set returns false.
			if (
				c.getNetwork().equals("email")
				?
				hasEmailClient
				:
				c.getNetwork().equals("phone") && hasSmsClient
				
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
		
		setContentView(R.layout.v3_1_manual_invite_activity_new);
		
		ManualInviteFragmentHashSet initial = ((ManualInviteFragmentHashSet)getFragmentManager().findFragmentById(R.id.initial_fragment));
		ManualInviteCompletedFragment completed = ((ManualInviteCompletedFragment)getFragmentManager().findFragmentById(R.id.completed_fragment));
		
		if (contacts!=null)
		{
			// If setFriends returns false, the activity finishes with no fragment change and no
			// send.
			if (!initial.setFriends(contacts))
			{
				finish();
			}
			else
			{
				getFragmentManager().beginTransaction().hide(completed).commit();
				
				if (getIntent().hasExtra("INTENT_ASK_DIRECT"))
				{
					// The larger group is sent first, and a tie goes to SMS. For example, 4 emails
					// and 1 phone sends email now; if the phone group is empty, isCompleted is set
					// so the next resume shows the completed page.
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
		}
		else
		{
			// isPaused is still true here, so this call only sets isCompleted, and _onResume shows
			// the page.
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
			// Exactly one flag set means one group is still pending; it is sent if non-empty, and
			// otherwise control falls through to the isCompleted check. Neither or both set goes
			// straight to showCompleted.
			if (smsSent.get() && !emailSent.get())
			{
				// should send emails
				ManualInviteFragmentHashSet initial = ((ManualInviteFragmentHashSet)getFragmentManager().findFragmentById(R.id.initial_fragment));
				if (!initial.getEmailContacts().isEmpty())
				{
					initial.sendEmail();
					emailSent.set(true);
					
					// The early return below leaves completion to this runnable; if the activity
					// is paused when it fires, showCompleted only records it.
					getWindow().getDecorView().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							Statistics.onManualInvitationAfterInviteEmailsSent(Statistics.MANUAL_INVITATION_RESULT.UNKNOWN);
							
							showCompleted();
						}
					}, 2000);
					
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
	 * The flag is set before the paused check, so onResume can replay the call. With the extra
	 * present, the activity sets RESULT_OK and finishes; then both fragments are hidden and the
	 * completed one is shown with fade animations.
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
		
		ManualInviteFragmentHashSet initial = ((ManualInviteFragmentHashSet)getFragmentManager().findFragmentById(R.id.initial_fragment));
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

	/**
	 * Returns a new set of every entry that is not a Phone; the argument is left unchanged.
	 */
	public static Set<ContactInfo> excludePhones(Set<ContactInfo> _contacts){
		
		Set<ContactInfo> toReturn = new HashSet<ContactInfo>();
		for (ContactInfo contact : _contacts)
		{
			if (!Phone.class.isInstance(contact))
				toReturn.add(contact);
		}
		
		return toReturn;
	}
	
	/**
	 * Counts Phone instances: 0 gives false, 5 gives true, and 21 gives false because it is over
	 * MAXIMUM_NUMBER_OF_PHONES.
	 */
	public static boolean shouldInformForChanrges(Set<ContactInfo> _contacts){
		
		int phoneCounter = 0;
		for (ContactInfo contact : _contacts)
		{
			if (Phone.class.isInstance(contact))
				phoneCounter ++;
		}
		
		return phoneCounter > 0 && phoneCounter <= MAXIMUM_NUMBER_OF_PHONES;
	}
}
