/*
 * Keeps one shared ContactListCall, which startCopyingLocalContacts hands to the Scheduler with a
 * delay read from preferences, and which onLogout removes. A run reads the contacts, turns them
 * into JSON and compares its hash with the stored one. It uploads only when the hash differs, then
 * stores the list and hash for the next comparison and the removed-contact test. Each way a run
 * can end records either an attempt time or a delay.
 */
package com.vellevia.android.tasks;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import android.content.Context;

import com.vellevia.android.base.scheduling.Scheduler;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.ContactServices;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.JsonBuilder;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.exceptions.CheckWhetherProcessShouldBeInterrupted;
import com.vellevia.android.exceptions.InterruptDueToFutureCallException;
import com.vellevia.android.exceptions.NoChangesFoundException;
import com.vellevia.models.PhoneContact;

/**
 * Uploads the address book (names, phones and e-mails of the contacts), so the server can tell
 * which contacts use Vellevia; the friends it answers with are stored. The whole list is sent each
 * time, with a flag when contacts were removed since the last upload. An unchanged list is not
 * sent again.
 * 
 * The upload runs on the Scheduler. A new request replaces a pending one and stops a running one
 * at its next check. After a failure the next upload waits a while.
 */
public final class SendContactListTask {

	/**
	 * A single shared instance, so schedule and remove always refer to the same call.
	 */
	private static final ContactListCall CALL = new ContactListCall();

	private SendContactListTask() {
	}

	public static void startCopyingLocalContacts(final Context ctx) {
		if (Logger.LOG) {
			Logger.Log(SendContactListTask.class, "startCopyingLocalContacts", ctx == null ? "" : ctx.getClass().getSimpleName());
		}
		Scheduler.schedule(CALL, VelleviaSharedPreferences.getAdditionalDelayBeforeSendingContactList());
	}

	/**
	 * Drops a pending upload.
	 */
	public static void onLogout() {
		Scheduler.remove(CALL);
	}

	private static final class ContactListCall extends Scheduler.APICall implements CheckWhetherProcessShouldBeInterrupted {

		/**
		 * Set at the start of each run and passed by check to
		 * checkIfAnotherFutureCallHasBeenScheduled. It is volatile because the call hands itself
		 * to ContactServices and DataHandler, which may call check.
		 */
		private volatile long start;

		@Override
		public void check() throws InterruptDueToFutureCallException {
			checkIfAnotherFutureCallHasBeenScheduled(start);
		}

		@Override
		protected void _run() throws BusinessException {
			// Set before anything else, so every check in this run compares against this run's
			// start.
			start = System.currentTimeMillis();
			final Context ctx = getContext();
			// A logged-out user makes the run end with neither an attempt time nor a delay
			// recorded.
			if (!VelleviaSharedPreferences.isLoggedIn(ctx)) {
				return;
			}
			try {
				final List<PhoneContact> contacts = ContactServices.getContacts(ctx, this);
				final String contactsJSON = JsonBuilder.toJSON(contacts);
				// The int hash is widened to long before it is compared with the stored value.
				final long hashCode = contactsJSON.hashCode();
				if (hashCode != VelleviaSharedPreferences.getPreviousContactsHashCode()) {
					// Checked just before the upload, so a call scheduled since this one started
					// stops it before anything is sent.
					check();
					DataHandler.wb_contactList(getUid(), getAccessToken(), contactsJSON, contacts.size(), hasRemovedContacts(contacts), this);
					// Stored only after the upload returns, so a failed upload leaves the old hash
					// in place and the next run sends the list again.
					VelleviaSharedPreferences.setPreviousContacts(contacts, hashCode);
				} else if (Logger.LOG) {
					Logger.Log(SendContactListTask.class, "_run", "the contact list was not changed");
				}
				// The attempt time is recorded both after an upload and when the list was
				// unchanged.
				VelleviaSharedPreferences.setLastContactListUploadAttempt(ctx, System.currentTimeMillis());
			} catch (final NoChangesFoundException e) {
				// Treated like an unchanged list: only the attempt time is recorded.
				VelleviaSharedPreferences.setLastContactListUploadAttempt(ctx, System.currentTimeMillis());
			} catch (final InterruptDueToFutureCallException e) {
				// Rethrown with neither an attempt nor a delay recorded, leaving the upload to the
				// newer call.
				throw e;
			} catch (final IOException e) {
				if (Logger.LOG) {
					Logger.report(SendContactListTask.class, "_run", e);
				}
				// An IOException is swallowed after the delay is recorded, while a
				// BusinessException below also records a delay but is rethrown to the scheduler.
				VelleviaSharedPreferences.delayNextContactListUploadDueToException(e);
			} catch (final BusinessException e) {
				VelleviaSharedPreferences.delayNextContactListUploadDueToException(e);
				throw e;
			}
		}

		/**
		 * True when a contact of the last upload is no longer in the address book.
		 */
		private static boolean hasRemovedContacts(final List<PhoneContact> contacts) {
			// Without a stored list, as on the first upload, nothing counts as removed. E.g.
			// previous ids {1, 2, 3} and current {1, 3}: id 2 is missing, so the result is true;
			// added contacts alone give false.
			final List<PhoneContact> previous = VelleviaSharedPreferences.getPreviousContacts();
			if (previous == null) {
				return false;
			}
			final Set<Long> ids = new HashSet<Long>();
			for (final PhoneContact contact : contacts) {
				ids.add(contact.getContactListId());
			}
			for (final PhoneContact contact : previous) {
				if (!ids.contains(contact.getContactListId())) {
					return true;
				}
			}
			return false;
		}
	}
}
