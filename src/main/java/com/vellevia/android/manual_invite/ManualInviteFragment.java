/*
 * Shows up to ten invite candidates in a two-row grid and, when the invite button is tapped, opens
 * an SMS or email compose screen addressed to every contact in the larger of two lists. setFriends
 * sorts contacts into phone and email lists (dropping any whose kind of client is not installed),
 * builds the capped grid list and calls refreshFriends once the view exists; onViewCreated styles
 * the layout and renders whatever setFriends already stored. onClick picks the send path with the
 * same size comparison setFriends uses for its mode. askExcludingVellevia then launches either one
 * handler or a chooser, skipping the app's own package and several messaging packages, and sets
 * the shared isCompleted flag that ContactHolder.isCompleted reads.
 */
package com.vellevia.android.manual_invite;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vellevia.android.R;
import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.custom_views.ProfileLazyLoadingCircularImageView;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.LightContact;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ManualInviteFragment extends Fragment implements android.view.View.OnClickListener {

	private static final String	GMAIL_CLIENT_PACKAGE_NAME		= "com.google.android.gm";
	private static final String	DEFAULT_SMS_CLIENT_PACKAGE_NAME	= "com.android.mms";
	private static final String	HANGOUT_PACKAGE_NAME			= "com.google.android.talk";

	private static final String[] PACKAGES_PRIORITY = new String[] { GMAIL_CLIENT_PACKAGE_NAME,
			DEFAULT_SMS_CLIENT_PACKAGE_NAME,
			HANGOUT_PACKAGE_NAME
	};

	private static final String	WHATS_APP_PACKAGE_NAME	= "com.whatsapp";
	private static final String	TANGO_APP_PACKAGE_NAME	= "com.sgiggle";
	private static final String	VIBER_APP_PACKAGE_NAME	= "com.viber";

	/**
	 * True only while attached to an activity whose launching intent carries the
	 * "INTENT_ASK_DIRECT" extra; setFriends then fills the grid from both lists instead of only
	 * the larger one.
	 */
	public boolean isDirect() {
		return getActivity() != null && getActivity().getIntent() != null
				&& getActivity().getIntent().hasExtra("INTENT_ASK_DIRECT");
	}

	public void setFriends(List<LightContact> friends) {

		// The lock covers only the rebuild of the three lists; refreshFriends runs after it is
		// released.
		synchronized (this) {

			phoneContacts.clear();
			emailContacts.clear();

			boolean hasEmailClient = hasEmailClient();
			boolean hasSmsClient = hasSmsClient();

			int countNonVellevia = 0;

			for (LightContact c : friends) {
				// Vellevia members and Facebook contacts are never invited here. Contacts on any
				// network other than "email" go to the SMS list.
				if (!c.isVellevia() && !c.isFacebook()) {

					// A contact whose kind of client is missing on the device is dropped entirely
					// and not counted, so the "+N" cell only reflects contacts that can actually
					// be messaged.
					if ("contactList".equals(c.getDefaultNetwork())) {

						c.getDefaultNetowrkId();

						if (hasSmsClient) {
							countNonVellevia++;
							phoneContacts.add(c);
						}

						continue;
					}

					if ("email".equals(c.getDefaultNetwork())) {

						if (hasEmailClient) {
							countNonVellevia++;
							emailContacts.add(c);
						}

						continue;
					}

					// Any other network:

					if (hasSmsClient) {
						countNonVellevia++;
						phoneContacts.add(c);
					}

				}
			}

			// Priority: Prefer the most contacts:

			isEmailMode.set(emailContacts.size() > phoneContacts.size());

			contacts.clear();

			// Equal list sizes pick phone mode because the comparison is strict; onClick uses the
			// same comparison, so the grid and the send path agree.
			if (isEmailMode.get()) {

				// Take emails:

				for (LightContact c : emailContacts) {
					// At most 10 non-counter cells are ever needed: with 10 or fewer eligible
					// contacts all are taken, otherwise the loop stops at 9 to leave room for the
					// counter cell.
					if (contacts.size() < 9 || countNonVellevia <= 10)
						contacts.add(new ContactHolder(c));
					else
						break;
				}

				// Take phone contacts if it is asked directly:

				if (isDirect())
					for (LightContact c : phoneContacts) {
						// Same cap as above, continuing from whatever the first loop added, so the
						// two loops together never exceed 9 cells once the total is over 10.
						if (contacts.size() < 9 || countNonVellevia <= 10)
							contacts.add(new ContactHolder(c));
						else
							break;
					}

				// If it is not direct, take the count number only:

				else
					countNonVellevia = emailContacts.size() + phoneContacts.size();
			}

			else {

				// Take phone contacts:

				for (LightContact c : phoneContacts) {
					if (contacts.size() < 9 || countNonVellevia <= 10)
						contacts.add(new ContactHolder(c));
					else
						break;
				}

				// Take emails if it is asked directly:

				if (isDirect())
					for (LightContact c : emailContacts) {
						if (contacts.size() < 9 || countNonVellevia <= 10)
							contacts.add(new ContactHolder(c));
						else
							break;
					}

				// If it is not direct, take the count number only:

				else
					countNonVellevia = phoneContacts.size() + emailContacts.size();
			}

			// Add last of 'counter' if applicable:

			if (contacts.size() >= 9 && countNonVellevia > 10) {
				// Example: 15 phone and 2 email contacts give a total of 17; phone mode takes 9,
				// then this cell holds 17 - 9 = 8 and is shown as "+8", making 10 cells in all.
				ContactHolder c = new ContactHolder(countNonVellevia - 9);
				contacts.add(c);
			}

		}

		// Update friends:

		if (getView() != null) {
			// Without a view the rows don't exist yet; onViewCreated renders the stored list
			// later.
			refreshFriends();
		}
	}

	/**
	 * Sizes below are in the design units that UiUtils sizing and font helpers take, not pixels.
	 */
	private final int	fullnameHeight	= 26;
	private final int	fullnameFontSize= 24;
	private final int	cellSize		= 120;
	private final int	cellSpace		= 16;

	/**
	 * Needs a created view; rebuilds both rows from scratch on every call from the current
	 * contacts list.
	 */
	public void refreshFriends() {

		LinearLayout friends_row_1 = (LinearLayout)getView().findViewById(R.id.friends_row_1);
		LinearLayout friends_row_2 = (LinearLayout)getView().findViewById(R.id.friends_row_2);

		friends_row_1.removeAllViews();
		friends_row_2.removeAllViews();

		// Each row is as wide as its cell count; for 7 contacts row one gets 5 × 120 = 600 and row
		// two 2 × 120 = 240, while fewer than 5 contacts make the second factor negative, which
		// max clamps to 0.
		UiUtils.fixViewSize(friends_row_1, Math.max(0,Math.min(contacts.size(),5)* cellSize), cellSize + fullnameHeight);
		UiUtils.fixViewSize(friends_row_2, Math.max(0,Math.min(contacts.size()-5,5)* cellSize), cellSize + fullnameHeight);

		for (int position = 0; position < contacts.size(); position++) {

			final ContactHolder c = contacts.get(position);

			LinearLayout row = position < 5 ? friends_row_1 : friends_row_2;

			// Inflating with attachToRoot false lets the row's layout params apply, and the added
			// view is then fetched back as the row's last child.
			row.addView(LayoutInflater.from(getActivity()).inflate(R.layout.v3_1_manual_invite_grid_item, row, false));

			View item = row.getChildAt(row.getChildCount()-1);

			View container = item.findViewById(R.id.container);

			int innerPadding = UiUtils.toAndroidLength(cellSpace);

			container.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);

			ProfileLazyLoadingCircularImageView image = (ProfileLazyLoadingCircularImageView)container.findViewById(R.id.image);
			ImageView network = (ImageView)container.findViewById(R.id.network);
			TextView counter = (TextView)container.findViewById(R.id.counter);
			container.findViewById(R.id.checkmark);
			TextView fullname = (TextView)item.findViewById(R.id.fullname);

			UiUtils.fixViewSize(fullname, 120, fullnameHeight);

			UiUtils.fixViewSize(item, 120, cellSize + fullnameHeight);

			// A holder without a contact is the trailing "+N" cell: it shows a fixed circle and
			// the counter, with no badge or name.
			if (c.getContact() == null) {

				container.setVisibility(View.VISIBLE);
				network.setVisibility(View.INVISIBLE);
				counter.setVisibility(View.VISIBLE);
				image.setVisibility(View.VISIBLE);
				fullname.setVisibility(View.INVISIBLE);

				UiUtils.fixViewSize(container, 120, 120);

				image.setImageResource(R.drawable.v3_vellevia_circle);
				counter.setText(String.format("+%d", c.getCounter()));

			}

			else {

				container.setVisibility(View.VISIBLE);
				network.setVisibility(View.VISIBLE);
				counter.setVisibility(View.INVISIBLE);
				image.setVisibility(View.VISIBLE);
				fullname.setVisibility(View.VISIBLE);

				UiUtils.fixFont(fullname, TypeFaces.createDefaultRegular(getActivity()), fullnameFontSize, R.color.v3_333333, getActivity());
				fullname.setText(c.getContact().getFirstName());

				UiUtils.fixViewSize(container, 120, 120);

				image.load(c.getContact().getProfileImageUrlLarge(),
						R.drawable.v3_home_friend_circle_placeholder,
						R.drawable.list_no_photo_grey);

				image.setFriendInitials(c.getContact().getBackgroundColor(),c.getContact().getInitials());

				// The badge follows the contact's network, checking isFacebook before the "email"
				// network and treating everything else as phone.
				if (c.getContact().isFacebook())
					network.setImageResource(R.drawable.v3_1_manual_invites_fb_badge);
				else if ("email".equals(c.getContact().getDefaultNetwork()))
					network.setImageResource(R.drawable.v3_1_manual_invites_email_badge);
				else
					network.setImageResource(R.drawable.v3_1_manual_invites_phone_badge);


			}
		}



	}

	/**
	 * One grid cell: either a real contact (counter fixed at 1) or, with a null contact, the
	 * overflow cell whose counter is the number of contacts not shown.
	 */
	private class ContactHolder implements java.io.Serializable {

		private static final long	serialVersionUID	= -3870101216063108760L;

		private final LightContact	contact;
		private final int counter;

		@Override
		public String toString() {
			return contact == null ? "[" + counter + "]" : contact.toString();
		}

		public ContactHolder(LightContact contact) {
			super();
			this.contact = contact;
			this.counter = 1;
		}

		public ContactHolder(int counter) {
			super();
			this.contact = null;
			this.counter = counter;
		}

		public LightContact getContact() {
			return contact;
		}

		public int getCounter() {
			return counter;
		}

		public boolean isCompleted() {
			// False for the counter cell. Otherwise true once any compose screen was launched, or
			// when the contact does not belong to the current mode: in email mode a network other
			// than "contactList" and "email", in phone mode "email", "contactList" or an
			// isFacebook contact.
			return contact == null ? false : (isCompleted.get() || (isEmailMode.get() && !"contactList".equals(contact.getDefaultNetwork()) && !"email".equals(contact.getDefaultNetwork()) || !isEmailMode.get() && ("email".equals(contact.getDefaultNetwork()) || "contactList".equals(contact.getDefaultNetwork()) || contact.isFacebook())));
		}
	}

	/**
	 * Holds at most ten cells, matching the two rows of five in refreshFriends; getContacts
	 * returns this list itself, not a copy.
	 */
	private final ArrayList<ContactHolder> contacts = new ArrayList<ContactHolder>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// Inflated without a parent, so the root's own layout params are not applied here.
		return inflater.inflate(R.layout.v3_1_manual_invites, null);
	}

	public List<ContactHolder> getContacts() {
		return contacts;
	}

	private TextView	title;
	private TextView	subtitle;
	private TextView	secondary_text;
	private Button		btn_invite;

	@Override
	public void onViewCreated(View view,
			Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		((MarginLayoutParams)getView().findViewById(R.id.topbar).getLayoutParams()).height = UiUtils.getActionBarHeight();

		TextView topbar_title = (TextView)getView().findViewById(R.id.topbar_title);
		UiUtils.fixFont(topbar_title, TypeFaces.createDefaultRegular(getActivity()), 36, android.R.color.white, getActivity());

		title = (TextView)getView().findViewById(R.id.title);
		UiUtils.fixFont(title, TypeFaces.createDefaultLight(getActivity()), 44, R.color.v3_333333, getActivity());
		((MarginLayoutParams)title.getLayoutParams()).topMargin = UiUtils.toAndroidHeightLength(35);
		((MarginLayoutParams)title.getLayoutParams()).leftMargin = UiUtils.toAndroidLength(45);
		((MarginLayoutParams)title.getLayoutParams()).rightMargin = UiUtils.toAndroidLength(45);

		subtitle = (TextView)getView().findViewById(R.id.subtitle);
		UiUtils.fixFont(subtitle, TypeFaces.createDefaultLight(getActivity()), 34, android.R.color.black, getActivity());
		((MarginLayoutParams)subtitle.getLayoutParams()).topMargin = UiUtils.toAndroidHeightLength(35);
		((MarginLayoutParams)subtitle.getLayoutParams()).leftMargin = UiUtils.toAndroidLength(45);
		((MarginLayoutParams)subtitle.getLayoutParams()).rightMargin = UiUtils.toAndroidLength(45);

		secondary_text = (TextView)getView().findViewById(R.id.secondary_text);
		UiUtils.fixFont(secondary_text, TypeFaces.createDefaultRegular(getActivity()), 30, R.color.v3_555555, getActivity());
		((MarginLayoutParams)secondary_text.getLayoutParams()).topMargin = UiUtils.toAndroidHeightLength(40);
		((MarginLayoutParams)secondary_text.getLayoutParams()).leftMargin = UiUtils.toAndroidLength(45);
		((MarginLayoutParams)secondary_text.getLayoutParams()).rightMargin = UiUtils.toAndroidLength(45);

		btn_invite = (Button)getView().findViewById(R.id.btn_invite);
		btn_invite.setClickable(true);
		btn_invite.setOnClickListener(this);
		UiUtils.fixViewSize(btn_invite, 367, 90);
		UiUtils.fixFont(btn_invite, TypeFaces.createDefaultRegular(getActivity()), 34, android.R.color.white, getActivity());

		View topbar_close_btn = getView().findViewById(R.id.topbar_close_btn);
		topbar_close_btn.setClickable(true);
		topbar_close_btn.setOnClickListener(this);
		UiUtils.getActionBarHeight();
		UiUtils.fixViewSize(topbar_close_btn, 25, 25);
		UiUtils.fixPositionRight(topbar_close_btn, 40);

		LinearLayout friends_row_1 = (LinearLayout)getView().findViewById(R.id.friends_row_1);
		LinearLayout friends_row_2 = (LinearLayout)getView().findViewById(R.id.friends_row_2);

		MarginLayoutParams friends_row_1_Params = (MarginLayoutParams)friends_row_1.getLayoutParams();
		friends_row_1_Params.topMargin = UiUtils.toAndroidHeightLength(60);

		MarginLayoutParams friends_row_2_Params = (MarginLayoutParams)friends_row_2.getLayoutParams();
		friends_row_2_Params.bottomMargin = UiUtils.toAndroidHeightLength(60);

		// Renders the contacts stored by any earlier setFriends call, now that the rows exist.
		refreshFriends();
	}

	private String getSubject() {
		return getString(R.string.manual_invite_email_subject);
	}
	private String getBody() {
		return getString(R.string.manual_invite_email_body);
	}

	private String getSms() {
		return getString(R.string.manual_invite_sms_text);
	}

	/**
	 * Unlike the grid, these lists keep every eligible contact; the send methods address all of
	 * them, not only the ones displayed.
	 */
	private final ArrayList<LightContact>	phoneContacts	= new ArrayList<LightContact>();
	private final ArrayList<LightContact>	emailContacts	= new ArrayList<LightContact>();

	public ArrayList<LightContact> getPhoneContacts() {
		return phoneContacts;
	}

	public ArrayList<LightContact> getEmailContacts() {
		return emailContacts;
	}

	/**
	 * Any failure while building or launching is logged and otherwise ignored; a missing email
	 * client instead shows a toast.
	 */
	public void sendEmail() {

		try {

			// Addresses go in bcc and each is URI-encoded, so the commas joining them stay
			// separators; an empty list yields "mailto:?bcc=&subject=…".
			StringBuilder mailto = new StringBuilder("mailto:?bcc=");

			boolean isFirst = true;

			for (LightContact c : emailContacts) {
				if (!isFirst)
					mailto.append(",");

				isFirst = false;

				mailto.append(Uri.encode(c.getDefaultNetowrkId()));
			}

			mailto.append("&subject=").append(Uri.encode(getSubject()));

			Uri uri = Uri.parse(mailto.toString());
			Intent mailIntent = new Intent(Intent.ACTION_SENDTO, uri);
			// The HTML body string is converted to styled text before being passed as the compose
			// text.
			mailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getBody()));

			try {
				askExcludingVellevia(mailIntent, "Send mail...",false);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(getActivity(), "There is no email client installed.", Toast.LENGTH_SHORT).show();
			}
		} catch(Exception e) {
			if (Logger.LOG)
				Logger.report(getClass(), "onClick", e);
		}
	}

	public void sendSms() {

		StringBuilder smsto = new StringBuilder("smsto:");

		boolean isFirst = true;

		for (LightContact c : phoneContacts) {
			if (!isFirst)
				smsto.append(",");

			isFirst = false;

			// Numbers are appended without encoding, joined by commas after the "smsto:" scheme.
			smsto.append(c.getDefaultNetowrkId());
		}

		if (Logger.LOG)
			Logger.Log(ManualInviteFragment.class, "### # ###", smsto);

		Uri uri = Uri.parse(smsto.toString());
		Intent i = new Intent(Intent.ACTION_SENDTO, uri);
		i.putExtra( "sms_body", getSms());

		try {
			// Passing true lets the system default SMS app be chosen directly; any exception other
			// than ActivityNotFoundException propagates to onClick.
			askExcludingVellevia(i, "Send sms...",true);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getActivity(), "There are no sms clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {

		// Every id other than the close button, in practice the invite button, takes the default
		// branch.
		switch (v.getId()) {

		case R.id.topbar_close_btn:
			getActivity().finish();

			break;

		default:

			Statistics.onManualInvitationAfterVelleviaTapSendInvites();

			// Same strict comparison as setFriends, so ties send SMS.
			if (emailContacts.size() > phoneContacts.size()) {
				sendEmail();
				Statistics.onManualInvitationAfterVelleviaEmailsSent(Statistics.MANUAL_INVITATION_RESULT.UNKNOWN);
			}
			else {
				sendSms();
				Statistics.onManualInvitationAfterVelleviaSmsSent(Statistics.MANUAL_INVITATION_RESULT.UNKNOWN);
			}

			// After 3000 ms the hosting activity is asked to show its completed state; any
			// exception, such as getActivity returning null after detach or a different host
			// activity, is ignored.
			getActivity().getWindow().getDecorView().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						((ManualInviteActivity)getActivity()).showCompleted();
					} catch (Exception e) {

					}
				}
			}, 3000);

		}

	}

	private final AtomicBoolean isCompleted = new AtomicBoolean(false);
	private final AtomicBoolean isEmailMode = new AtomicBoolean(false);

	// ===============================================================================================================================
	// Detect which applications can handle your intents
	// ===============================================================================================================================
	
	private static
	boolean isDefaultClient(String packageName) {
		// Matches exactly the three package names of PACKAGES_PRIORITY.
		return DEFAULT_SMS_CLIENT_PACKAGE_NAME.equals(packageName) ||
				GMAIL_CLIENT_PACKAGE_NAME.equals(packageName) ||
				HANGOUT_PACKAGE_NAME.equals(packageName);
	}
	
	private static
	boolean isInvalidClient(String packageName) {
		// The three messaging packages are matched by prefix, so their sub-packages are excluded
		// as well; the app's own package must match exactly.
		return packageName.startsWith(VIBER_APP_PACKAGE_NAME) ||
		packageName.startsWith(WHATS_APP_PACKAGE_NAME) ||
		packageName.startsWith(TANGO_APP_PACKAGE_NAME) ||
		VelleviaApplication.get().getPackageName().equals(packageName);
	}
	
	private static 
	Intent findPreferredIntent(List<Intent> intents) {
		// The outer loop runs over the priority list, so the earliest listed package wins
		// regardless of intent order; if handlers for the second and first listed packages both
		// exist, the first is returned. Null when none match.
		for (String packageName : PACKAGES_PRIORITY)
			for (Intent intent : intents)
				if (intent.getPackage() != null && intent.getPackage().equals(packageName))
					return intent;
		
		return null;
	}
	
	public static
	boolean hasSmsClient() {
		boolean hasClient = false;
		
		// Uses the application context, so this static check works even before the fragment is
		// attached.
		Context context = VelleviaApplication.get();
		
		// Probe intent with a sample recipient. Only resolving handlers that survive
		// isInvalidClient count, so the result matches what askExcludingVellevia could launch.
		Uri uri = Uri.parse("smsto:" + "00306666666666");
        Intent shareIntent= new Intent(Intent.ACTION_SENDTO, uri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "SAMPLE TEXT");
        
        try {
        	
        	List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(shareIntent, 0);

        	if (!resInfo.isEmpty())
        		for (ResolveInfo resolveInfo : resInfo) {
        			String packageName = resolveInfo.activityInfo.packageName;
        			if (isInvalidClient(packageName))
        				continue;
        			hasClient = true;
        			break;
        		}
        }
        catch (ActivityNotFoundException e) {}
        
		return hasClient;
	}
	
	public static
	boolean hasEmailClient() {
		
		boolean hasClient = false;
	
		Context context = VelleviaApplication.get();
		
		// Probe intent only; just whether some non-excluded handler resolves it matters, not its
		// recipient or subject.
		Uri uri = Uri.parse("mailto:contact@app.example" + "?subject=" + "s");
        Intent shareIntent= new Intent(Intent.ACTION_SENDTO, uri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "SAMPLE TEXT");
        
        
        try {
        	
        	List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(shareIntent, 0);

        	if (!resInfo.isEmpty())
        		for (ResolveInfo resolveInfo : resInfo) {
        			String packageName = resolveInfo.activityInfo.packageName;
        			if (isInvalidClient(packageName))
        				continue;
        			hasClient = true;
        			break;
        		}
        }
        catch (ActivityNotFoundException e) {}
        
		return hasClient;
	}

	private boolean isDefaultSmsClient(String packageName) {
		boolean result;
		
		try {
			
			// Looked up by reflection because getDefaultSmsPackage is absent on older platform
			// releases.
			Class<?> smsClass = Class.forName("android.provider.Telephony$Sms");
			Method method = smsClass.getMethod("getDefaultSmsPackage", new Class[] {Context.class});
			String defaultPackageName = (String) method.invoke(null, getActivity());
			
			result = defaultPackageName != null && defaultPackageName.equals(packageName);
			
		}
		catch (Exception e) {
			// Any failure, including a missing class or method, falls back to comparing with the
			// fixed SMS package name.
			result = DEFAULT_SMS_CLIENT_PACKAGE_NAME.equals(packageName);
		}

		return result;
	}


	/**
	 * Throws ActivityNotFoundException when nothing resolves the intent or every resolving handler
	 * is excluded, so callers can show their "no client" toast.
	 */
	private void askExcludingVellevia(Intent shareIntent, String title, boolean isSms) throws ActivityNotFoundException  {

		ArrayList<Intent> targetedShareIntents = new ArrayList<Intent>();
		ArrayList<Intent> allShareIntents = new ArrayList<Intent>();
		List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(shareIntent, 0);
		Intent defaultIntent = null;

		if (resInfo.isEmpty())
			throw new ActivityNotFoundException();

		for (ResolveInfo resolveInfo : resInfo) {
			String packageName = resolveInfo.activityInfo.packageName;

			Logger.Log(getClass(), "askExcludingVellevia", "packageName:", packageName);

			if (isInvalidClient(packageName))
				continue;

			// Each copy keeps the action, data and extras but is pinned to one package, so only
			// that app can receive it.
			Intent targetedShareIntent = new Intent(shareIntent.getAction(), shareIntent.getData());

			if (shareIntent.getExtras() != null)
				targetedShareIntent.putExtras(shareIntent.getExtras());

			targetedShareIntent.setPackage(packageName);

			targetedShareIntents.add(targetedShareIntent);
			allShareIntents.add(targetedShareIntent);

			// Scanning stops at the first handler whose ResolveInfo.isDefault is set, so later
			// handlers are never added to the lists.
			if (resolveInfo.isDefault) {
				// Setting the default client...
				defaultIntent = targetedShareIntent;
				break;
			}

			// For SMS, the system default SMS app also ends the scan and is launched without a
			// chooser.
			if (isSms && isDefaultSmsClient(packageName)) {
				defaultIntent = targetedShareIntent;
				break;
			}
		}

		if (defaultIntent == null && targetedShareIntents.isEmpty())
			throw new ActivityNotFoundException();

		// Without an explicit default, the first package in PACKAGES_PRIORITY that has a handler
		// is launched directly.
		if (defaultIntent == null)
			defaultIntent = findPreferredIntent(targetedShareIntents);
		
		if (defaultIntent != null)
			startActivityForResult(defaultIntent, 19);
		
		else if (targetedShareIntents.isEmpty()) {
			Intent chooserIntent = Intent.createChooser(allShareIntents.remove(0), title);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allShareIntents.toArray(new Parcelable[] { }));
			startActivityForResult(chooserIntent, 19);
		}
		
		else {
			// Otherwise a chooser is shown with the first handler as its main intent and the rest
			// as EXTRA_INITIAL_INTENTS; request code 19 is used for every launch.
			Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), title);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] { }));
			startActivityForResult(chooserIntent, 19);
		}

		// Reached only after a launch succeeded; from then on every real contact cell reports
		// completed.
		isCompleted.set(true);
	}
}
