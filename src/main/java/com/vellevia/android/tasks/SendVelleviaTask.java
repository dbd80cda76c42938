/*
 * The send runs in three steps on the background thread. First the custom data is built in one of
 * three ways, chosen by getCustomData and the activity type. Then the user's audio and photo files
 * are read into maps keyed by var, and one wb_addTransactionAudioPhoto call uploads everything. A
 * BugHandler transaction brackets the send: it is stopped on success and cancelled with the
 * exception in _onPostExecute. The run's outgoing folder is removed whatever happens, and sentTo
 * carries the recipients from the background thread to _onPostExecute.
 */
package com.vellevia.android.tasks;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.localstorage.FileStorageManager;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.Dialogs;
import com.vellevia.android.base.tools.JsonBuilder;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.manual_invite.ManualInviteActivityNew;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.android.vellevia_overview.ActSendVellevia;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowAbstractModel;
import com.vellevia.models.ContactInfo;
import com.vellevia.models.Email;
import com.vellevia.models.Gipht;
import com.vellevia.models.LightContact;
import com.vellevia.models.LightVellevia;
import com.vellevia.models.Phone;

/**
 * Sends a vellevia to the recipients: its custom data (the values of its customization vars and
 * the sender's name) and the user's recorded audio and photos. The conversations the server
 * answers with are stored locally.
 * 
 * The screens show the sending on their send button (onBeforeCall, _handleResult, onFailure), so
 * the task runs without the waiting dialog. It is never cancelled with its activity. After a
 * successful send, the recipients are cleared, and recipients reached by e-mail or phone who are
 * not Vellevia users may be invited by hand (unless shouldSkipManualInvitation).
 */
public abstract class SendVelleviaTask extends AsyncWaitingNetworkTask<Void, Void, Void, BetterActivity> {

	/**
	 * Name under which BugHandler's start, stop and cancel calls for this send are matched.
	 */
	private static final String TRANSACTION_NAME = "sendVellevia";

	private final LightVellevia vellevia;

	/**
	 * Keeps this run's outgoing files apart from those of any other send, and names the folder
	 * removed in the finally block.
	 */
	private final long sendingProcessUID;

	/**
	 * Written on the background thread once the send has succeeded and read on the main thread in
	 * _onPostExecute, hence volatile; it stays null when the send fails.
	 */
	private volatile List<LightContact> sentTo;

	/**
	 * @param sendingProcessUID
	 *            the id of this sending run; it names the folder the outgoing files are copied to
	 */
	public SendVelleviaTask(final LightVellevia vellevia, final long sendingProcessUID) {
		this.vellevia = vellevia;
		this.sendingProcessUID = sendingProcessUID;
	}

	/**
	 * The card text goes into the custom data and also sets the card-text flag of the send
	 * statistics.
	 */
	protected abstract String getCardText();

	/**
	 * The texts of the customization items, in item order, for the screen that keeps them itself
	 * (ActSendVellevia).
	 */
	protected List<String> getCustomTexts() {
		return null;
	}

	/**
	 * The length of the recorded audio, for the screen that keeps it itself (ActSendVellevia).
	 */
	protected abstract long getTempAudioLength();

	/**
	 * A non-null id makes the send a reply; it is passed to the server and counted as a reply in
	 * the statistics.
	 */
	protected abstract String getPreviousTransactionId();

	/**
	 * Read once per run; the same list is sent, counted and later offered for manual invitation.
	 * It must not be null, since its size is taken right after the send.
	 */
	protected abstract List<LightContact> getRecipients();

	/**
	 * Runs on the main thread when _doInBackground threw.
	 */
	protected abstract void onFailure();

	/**
	 * Called on the background thread just before the vellevia is sent.
	 */
	protected abstract void onBeforeCall();

	/**
	 * Called on the main thread after a successful send.
	 */
	protected void _handleResult() {
	}

	protected boolean shouldSkipManualInvitation() {
		return false;
	}

	/**
	 * The metadata text sent with the vellevia, or null.
	 */
	protected String getMetadata() {
		return null;
	}

	/**
	 * The custom data (var to value, as JSON text) to send, when the caller has it already; null
	 * to build it from the vellevia's customization.
	 */
	protected String getCustomData() {
		return null;
	}

	@Override
	protected boolean isBackground() {
		return true;
	}

	@Override
	protected Void _doInBackground(final Void... params) throws IOException, BusinessException {
		// Opened before anything can throw; only the success path stops it, and a failure is
		// closed as cancelled in _onPostExecute.
		BugHandler.onStartTransaction(TRANSACTION_NAME);
		final BetterActivity activity = getActivity();
		final String uid = getUid();
		final String accessToken = getAccessToken();
		try {
			LightVellevia toSend = vellevia;
			String customData = getCustomData();
			if (customData != null) {
				// The caller knows only the vellevia's id: its customization comes from the
				// server, and its vars missing from the given data are filled in.
				final Gipht design = DataHandler.wb_getSingleVellevia(uid, accessToken, vellevia.getId(), this);
				// A null answer keeps the given vellevia, so its own customization is used.
				if (design != null) {
					toSend = design;
				}
				JSONObject customDataJSON;
				try {
					customDataJSON = new JSONObject(customData);
				} catch (final JSONException e) {
					BugHandler.sendException(e);
					// A malformed string is reported and replaced by an empty object, so the send
					// goes on rather than failing.
					customDataJSON = new JSONObject();
				}
				customData = JsonBuilder.constructCustomerDataJSON(toSend, customDataJSON, getCardText(), VelleviaSharedPreferences.getFullName(activity));
			} else if (activity instanceof ActSendVellevia) {
				// ActSendVellevia passes its own texts and audio length through getCustomTexts and
				// getTempAudioLength.
				customData = JsonBuilder.constructCustomerDataJSON(activity, toSend, getCardText(), getCustomTexts(), getTempAudioLength(),
						VelleviaSharedPreferences.getFullName(activity));
			} else {
				customData = JsonBuilder.constructCustomerDataJSON(activity, toSend, VelleviaSharedPreferences.getFullName(activity));
			}

			// The recorded audio and photos are copied to this run's folder, so a new recording
			// made meanwhile cannot change what is sent.
			final Map<String, byte[]> audioByVar = new HashMap<String, byte[]>();
			final Map<String, byte[]> photoByVar = new HashMap<String, byte[]>();
			for (final VelleviaOverviewCustomizationRowAbstractModel row : toSend.getCustomization()) {
				final boolean isAudio = row.getType() == RowFactory.RowModelIf.Type.VELLEVIA_OVERVIEW_CUSTOM_AUDIO;
				final boolean isPhoto = row.getType() == RowFactory.RowModelIf.Type.VELLEVIA_OVERVIEW_CUSTOM_PHOTO;
				// Rows left at their default add no file, so the maps hold only vars the user
				// filled in.
				if ((isAudio || isPhoto) && row.isUserDefinedValueSet()) {
					FileStorageManager.initializeOutgoingFilePath(sendingProcessUID, toSend.getId(), row.getVar());
					// Each file is read whole into memory as bytes and kept under the row's var.
					final byte[] file = FileStorageManager.getTempOutgoingFile(sendingProcessUID, toSend.getId(), row.getVar());
					if (isAudio) {
						audioByVar.put(row.getVar(), file);
					} else {
						photoByVar.put(row.getVar(), file);
					}
				}
			}

			JSONObject metadata = null;
			if (getMetadata() != null) {
				try {
					metadata = new JSONObject();
					metadata.put("meta", getMetadata());
				} catch (final JSONException e) {
					BugHandler.sendException(e);
					// When this fails, the vellevia is sent without metadata rather than failing
					// the send.
					metadata = null;
				}
			}

			final List<LightContact> recipients = getRecipients();

			// Called only after all local preparation, so a failure while building the data or
			// reading files never reaches it.
			onBeforeCall();

			// A throw here skips the statistics, sentTo and the stop of the BugHandler
			// transaction; the finally block still runs.
			DataHandler.wb_addTransactionAudioPhoto(VelleviaSharedPreferences.getLocalUser(activity), toSend.getId(), recipients, uid, accessToken, customData,
					audioByVar, photoByVar, getPreviousTransactionId(), null, metadata);

			// Example: three recipients, a reply and an empty card text give (id, 3, true, false).
			Statistics.onVelleviaOverviewSend(toSend.getId(), recipients.size(), getPreviousTransactionId() != null, !CommonUtils.isEmptyOrNull(getCardText()));
			sentTo = recipients;
			BugHandler.onStopTransaction(TRANSACTION_NAME);
			return null;
		} finally {
			// Runs on success and on failure alike, so no copied audio or photo outlives the run.
			FileStorageManager.deleteTempOutgoingFolder(sendingProcessUID);
		}
	}

	@Override
	protected void _onPostExecute(final Void result) {
		super._onPostExecute(result);
		if (hasError()) {
			// Closes the transaction opened in _doInBackground, with the exception's text as the
			// reason.
			BugHandler.onCancelTransaction(TRANSACTION_NAME, String.valueOf(getException()));
			onFailure();
		} else {
			_handleResult();
			// Cleared only after success, so a failed send leaves the chosen recipients stored.
			VelleviaSharedPreferences.resetRecipients();
			// The task outlives its activity, so the activity may be gone by now; then no
			// invitation is offered.
			if (!shouldSkipManualInvitation() && getActivity() != null) {
				offerManualInvitation(getActivity(), sentTo);
			}
		}
	}

	/**
	 * Recipients reached by e-mail or phone who are not Vellevia users get no notice from the
	 * app: the user is offered to invite them by mail or SMS. A text to a phone may be charged,
	 * so the user is asked before phones are included.
	 */
	private static void offerManualInvitation(final BetterActivity activity, final List<LightContact> recipients) {
		try {
			final Set<ContactInfo> contacts = new HashSet<ContactInfo>();
			for (final LightContact recipient : recipients) {
				// Null entries and recipients who already use Vellevia need no invitation.
				if (recipient == null || recipient.isVellevia()) {
					continue;
				}
				if ("email".equals(recipient.getDefaultNetwork())) {
					contacts.add(new Email(recipient.getDefaultNetowrkId(), 0, 0, recipient.getDbId()));
				} else if ("phone".equals(recipient.getDefaultNetwork())) {
					contacts.add(new Phone(recipient.getDefaultNetowrkId(), 0, 0, recipient.getDbId()));
				}
			}
			if (ManualInviteActivityNew.shouldShowManualInvite(contacts)) {
				// Example: one non-user e-mail and one non-user phone; when charges apply, yes
				// invites both and no invites only the e-mail. When shouldInformForChanrges is
				// false, phones are always left out.
				if (ManualInviteActivityNew.shouldInformForChanrges(contacts)) {
					Dialogs.showYesNoDialog(activity.getString(R.string.v4_7_0_directInvitationsactvitiy_dialog_title),
							activity.getString(R.string.v4_7_0_directInvitationsactvitiy_dialog_body),
							activity.getString(R.string.v4_7_0_directInvitationsactvitiy_dialog_button_yes),
							activity.getString(R.string.v4_7_0_directInvitationsactvitiy_dialog_button_no), new Runnable() {
								@Override
								public void run() {
									ActivitiesRouter.gotoManualInvite(activity, contacts, true);
								}
							}, new Runnable() {
								@Override
								public void run() {
									ActivitiesRouter.gotoManualInvite(activity, ManualInviteActivityNew.excludePhones(contacts), true);
								}
							}, activity);
				} else {
					ActivitiesRouter.gotoManualInvite(activity, ManualInviteActivityNew.excludePhones(contacts), true);
				}
			}
		} catch (final Exception e) {
			if (Logger.LOG) {
				Logger.report(SendVelleviaTask.class, "offerManualInvitation", e);
			}
			BugHandler.sendException(e);
		}
	}
}
