/*
 * Shows up to ten invitees in a two-row grid and sends them one bulk invitation, as an email or as
 * an SMS, through an app outside this one. setFriends sorts a contact set into email and phone
 * recipients, keeping each kind only if some client can handle it. It then picks the larger kind
 * as the mode and builds the grid cells, which refreshFriends draws whenever the view exists. A
 * click on the invite button builds a sendto URI for the chosen kind. askExcludingVellevia then
 * picks or offers a target app and sets the shared completion flag, and a delayed callback tells
 * the hosting activity to show its completed state.
 */
package com.vellevia.android.manual_invite;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.vellevia.android.base.Statistics.MANUAL_INVITATION_RESULT;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.custom_views.ProfileLazyLoadingCircularImageView;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.ContactInfo;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class ManualInviteFragmentHashSet extends Fragment implements OnClickListener {

	private TextView title;
	private TextView subtitle;
	private TextView secondary_text;
	private Button btn_invite;

	/**
	 * Grid cells in display order, holding at most ten entries: positions 0 to 4 fill the first
	 * row and 5 to 9 the second. Rebuilt by setFriends and read by refreshFriends.
	 */
	private final ArrayList<ContactHolder> contacts = new ArrayList<ContactHolder>();
	/**
	 * Recipients that are actually messaged. sendSms reads the phone list, sendEmail reads the
	 * email list, and onClick compares their sizes to pick one.
	 */
	private final ArrayList<ContactInfo> phoneContacts = new ArrayList<ContactInfo>();
	private final ArrayList<ContactInfo> emailContacts = new ArrayList<ContactInfo>();

	private final static String DEFAULT_SMS_CLIENT_PACKAGE_NAME = "com.android.mms";
	private final static String GMAIL_CLIENT_PACKAGE_NAME = "com.google.android.gm";
	private final static String HANGOUT_PACKAGE_NAME = "com.google.android.talk";
	private static final String VIBER_APP_PACKAGE_NAME = "com.viber";
	private static final String WHATS_APP_PACKAGE_NAME = "com.whatsapp";

	private static final String TANGO_APP_PACKAGE_NAME = "com.sgiggle";

	private static final int[] backgroundColors = { Color.parseColor("#fec708"), Color.parseColor("#605ca8"),
			Color.parseColor("#1dccf7"), Color.parseColor("#3cb878"), Color.parseColor("#f7941d"),
			Color.parseColor("#f26522"), Color.parseColor("#db2a2a") };

	/**
	 * True only while attached to an activity whose intent carries the INTENT_ASK_DIRECT extra. In
	 * that case setFriends fills the grid from both recipient kinds.
	 */
	public boolean isDirect() {
		return getActivity() != null && getActivity().getIntent() != null && getActivity().getIntent().hasExtra("INTENT_ASK_DIRECT");
	}

	/**
	 * Set once askExcludingVellevia has launched a target. After that, every contact cell's
	 * isCompleted reports true.
	 */
	private final AtomicBoolean isCompleted = new AtomicBoolean(false);
	/**
	 * Chosen in setFriends and read by ContactHolder.isCompleted to judge contacts by type.
	 */
	private final AtomicBoolean isEmailMode = new AtomicBoolean(false);

	/**
	 * Returns false when no recipient survives filtering, and then the grid lists are left
	 * unchanged. Contacts whose network is neither "email" nor "phone" are dropped, as are those
	 * whose kind has no usable client. The result count covers both kinds, even when only one kind
	 * is shown.
	 */
	public boolean setFriends(Set<ContactInfo> friends) {
		// Locks the rebuild of the three lists. refreshFriends runs after the lock is released.
		synchronized (this) {
			phoneContacts.clear();
			emailContacts.clear();

			final boolean hasEmailClient = hasEmailClient();
			final boolean hasSmsClient = hasSmsClient();
			int countNonVellevia = 0;
			for (final ContactInfo c : friends) {
				if (c.getNetwork().equals("email")) {
					if (hasEmailClient) {
						++countNonVellevia;
						emailContacts.add(c);
					}
				} else if (c.getNetwork().equals("phone")) {
					if (hasSmsClient) {
						++countNonVellevia;
						phoneContacts.add(c);
					}
				}
			}

			// too many recipients of one kind: only the total is kept
			if (emailContacts.size() > 20) {
				countNonVellevia = emailContacts.size();
				emailContacts.clear();
			}

			if (phoneContacts.size() > 20) {
				countNonVellevia = phoneContacts.size();
				phoneContacts.clear();
			}

			// Reached when neither kind has a client, when the set is empty, or when every
			// surviving kind was cleared above for having more than 20 entries.
			if (emailContacts.isEmpty() && phoneContacts.isEmpty()) {
				return false;
			}

			// Strictly greater, so a tie selects phone mode, the same rule onClick uses to choose
			// between email and SMS.
			isEmailMode.set(emailContacts.size() > phoneContacts.size() ? true : false);
			contacts.clear();
			if (isEmailMode.get()) {
				for (final ContactInfo c : emailContacts) {
					// Caps the grid at nine contacts only when more than ten recipients exist.
					// With 15 email recipients, nine cells are added before the break. With
					// exactly 10, all ten fit and no counter cell is needed.
					if (contacts.size() >= 9 && countNonVellevia > 10)
						break;
					ContactHolder holder = new ContactHolder(c);
					contacts.add(holder);
				}
				// In direct mode both kinds fill the grid. Otherwise the smaller kind only counts
				// in the counter, where the first loop already added it.
				if (isDirect()) {
					for (final ContactInfo c : phoneContacts) {
						if (contacts.size() >= 9 && countNonVellevia > 10)
							break;
						ContactHolder holder = new ContactHolder(c);
						contacts.add(holder);
					}
				}
			} else {
				for (final ContactInfo c : phoneContacts) {
					if (contacts.size() >= 9 && countNonVellevia > 10)
						break;
					ContactHolder holder = new ContactHolder(c);
					contacts.add(holder);
				}
				if (isDirect()) {
					for (final ContactInfo c : emailContacts) {
						if (contacts.size() >= 9 && countNonVellevia > 10)
							break;
						ContactHolder holder = new ContactHolder(c);
						contacts.add(holder);
					}
				}
			}

			// Adds a "+N" cell for the recipients not shown. With 15 recipients, 15 - 9 = 6, so
			// the tenth cell reads "+6". Without direct mode, eight emails and five phones count
			// 13 but fill only eight cells, so no counter cell is added.
			if (contacts.size() >= 9 && countNonVellevia > 10) {
				countNonVellevia = countNonVellevia - 9;
				ContactHolder holder = new ContactHolder(countNonVellevia);
				contacts.add(holder);
			}
		}

		// setFriends may run before the view is created; onViewCreated then draws whatever the
		// lists hold at that point.
		if (getView() != null) {
			refreshFriends();
		}

		return true;
	}

	/**
	 * One grid cell: a contact whose counter is 1, or a counter cell with a null contact whose
	 * counter holds the number of hidden recipients.
	 */
	private class ContactHolder implements Serializable {
		private static final long serialVersionUID = -3870101216063108760L;
		private final ContactInfo contact;
		private final int counter;

		@Override
		public String toString() {
			// A counter cell prints as its number in brackets, for example "[6]".
			return contact == null ? "[" + counter + "]" : contact.toString();
		}

		public ContactHolder(ContactInfo contact) {
			this.contact = contact;
			counter = 1;
		}

		public ContactHolder(int counter) {
			this.contact = null;
			this.counter = counter;
		}

		public ContactInfo getContact() {
			return contact;
		}

		public int getCounter() {
			return counter;
		}

		/**
		 * Counter cells are never completed. Contact cells all become completed once an invite was
		 * launched. Before that, a contact counts as completed when its type does not belong to
		 * the current mode.
		 */
		public boolean isCompleted() {
			if (contact == null)
				return false;

			if (isCompleted.get())
				return true;

			// In email mode, only "contactList" and "email" types still count as pending.
			if (isEmailMode.get() && !"contactList".equals(contact.getType()) && !"email".equals(contact.getType()))
				return true;

			// In phone mode, "email", "contactList" and "facebook" types count as completed; any
			// other type stays pending.
			if (!isEmailMode.get() && ("email".equals(contact.getType()) || "contactList".equals(contact.getType()) || contact.getType().equals(
					"facebook")))
				return true;

			return false;
		}
	}

	/**
	 * Sizes passed to UiUtils, which converts them for the screen. A cell is cellSize wide and
	 * cellSize plus fullnameHeight tall.
	 */
	private final int fullnameHeight = 26;
	private final int fullnameFontSize = 24;

	private final int cellSize = 120;
	private final int cellSpace = 16;

	/**
	 * Needs the view to exist, because it calls getView() without a check. It clears both rows and
	 * inflates one item per holder in contacts.
	 */
	public void refreshFriends() {
		final LinearLayout friends_row_1 = (LinearLayout) getView().findViewById(R.id.friends_row_1);
		final LinearLayout friends_row_2 = (LinearLayout) getView().findViewById(R.id.friends_row_2);

		friends_row_1.removeAllViews();
		friends_row_2.removeAllViews();

		// Each row is sized to the cells it holds. With 7 holders, row one is 5 × 120 wide, and
		// row two is min(7 - 5, 5) = 2 cells, so 240 wide. Row two gets width 0 below six holders,
		// because of max(0, …).
		UiUtils.fixViewSize(friends_row_1, 0 + Math.max(0, Math.min(contacts.size(), 5)) * cellSize, cellSize + fullnameHeight);
		UiUtils.fixViewSize(friends_row_2, 0 + Math.max(0, Math.min(contacts.size() - 5, 5)) * cellSize, cellSize + fullnameHeight);

		for (int position = 0; position < contacts.size(); ++position) {
			final ContactHolder holder = contacts.get(position);

			ViewGroup parent = friends_row_1;
			if (position >= 5)
				parent = friends_row_2;

			// The item is inflated without attaching to the row, so the row's layout params are
			// used, and it is added explicitly on the next line.
			final View vv = LayoutInflater.from(getActivity()).inflate(R.layout.v3_1_manual_invite_grid_item, parent, false);
			parent.addView(vv);

			final View v = vv.findViewById(R.id.container);
			final int padding = UiUtils.toAndroidLength(cellSpace);
			v.setPadding(padding, padding, padding, padding);

			final ProfileLazyLoadingCircularImageView image = (ProfileLazyLoadingCircularImageView) v.findViewById(R.id.image);
			final ImageView network = (ImageView) v.findViewById(R.id.network);
			final TextView counter = (TextView) v.findViewById(R.id.counter);
			final View checkmark = v.findViewById(R.id.checkmark);
			final TextView fullname = (TextView) vv.findViewById(R.id.fullname);

			UiUtils.fixViewSize(fullname, cellSize, fullnameHeight);

			UiUtils.fixViewSize(vv, cellSize, cellSize + fullnameHeight);

			// Counter cell: shows the app circle with the "+N" text; the badge and name are hidden
			// but keep their space.
			if (holder.contact == null) {
				v.setVisibility(View.VISIBLE);
				network.setVisibility(View.INVISIBLE);
				counter.setVisibility(View.VISIBLE);
				image.setVisibility(View.VISIBLE);
				fullname.setVisibility(View.INVISIBLE);

				UiUtils.fixViewSize(v, cellSize, cellSize);
				image.setImageResource(R.drawable.v3_vellevia_circle);
				counter.setText(String.format("+%d", holder.counter));
			} else {
				v.setVisibility(View.VISIBLE);
				network.setVisibility(View.VISIBLE);
				counter.setVisibility(View.INVISIBLE);
				image.setVisibility(View.VISIBLE);
				fullname.setVisibility(View.VISIBLE);

				UiUtils.fixFont(fullname, TypeFaces.createDefaultRegular(getActivity()), fullnameFontSize, R.color.v3_333333, getActivity());
				// The label text comes from getFriendDBId, the same value that seeds the initials
				// below.
				fullname.setText(holder.contact.getFriendDBId());

				UiUtils.fixViewSize(v, cellSize, cellSize);

				// The long is cast to int, then reduced modulo 8, and the result picks the
				// initials color.
				int color = (int) holder.contact.getLastTimeInvited() % 8;

				image.setFriendInitials(color, holder.contact.getFriendDBId());

				// Badge by contact type: "facebook" and "email" get their own badge, and every
				// other type gets the phone badge.
				if (holder.contact.getType().equals("facebook"))
					network.setImageResource(R.drawable.v3_1_manual_invites_fb_badge);
				else if ("email".equals(holder.contact.getType()))
					network.setImageResource(R.drawable.v3_1_manual_invites_email_badge);
				else
					network.setImageResource(R.drawable.v3_1_manual_invites_phone_badge);
			}

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; the fragment manager attaches the returned view.
		final View v = inflater.inflate(R.layout.v3_1_manual_invites, null);

		return v;
	}

	// Return list of contacts to invite.
	public List<ContactHolder> getContacts() {
		return contacts;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Sets the text styles and margins, wires the two click targets, then draws the grid with
		// the contacts current at this point.
		super.onViewCreated(view, savedInstanceState);

		// HEADS UP: start initialization of views

		((MarginLayoutParams) getView().findViewById(R.id.topbar).getLayoutParams()).height = UiUtils.getActionBarHeight();

		// The top bar itself was given the action bar height just above; its title and close
		// button are styled inside it.
		final TextView topbar_title = (TextView) getView().findViewById(R.id.topbar_title);

		UiUtils.fixFont(topbar_title, TypeFaces.createDefaultRegular(getActivity()), 36, android.R.color.white, getActivity());

		title = (TextView) getView().findViewById(R.id.title);
		UiUtils.fixFont(title, TypeFaces.createDefaultLight(getActivity()), 44, R.color.v3_333333, getActivity());
		((MarginLayoutParams) title.getLayoutParams()).topMargin = UiUtils.toAndroidHeightLength(35);
		((MarginLayoutParams) title.getLayoutParams()).leftMargin = UiUtils.toAndroidLength(45);
		((MarginLayoutParams) title.getLayoutParams()).rightMargin = UiUtils.toAndroidLength(45);

		subtitle = (TextView) getView().findViewById(R.id.subtitle);
		UiUtils.fixFont(subtitle, TypeFaces.createDefaultLight(getActivity()), 34, android.R.color.black, getActivity());
		((MarginLayoutParams) subtitle.getLayoutParams()).topMargin = UiUtils.toAndroidHeightLength(35);
		((MarginLayoutParams) subtitle.getLayoutParams()).leftMargin = UiUtils.toAndroidLength(45);
		((MarginLayoutParams) subtitle.getLayoutParams()).rightMargin = UiUtils.toAndroidLength(45);

		secondary_text = (TextView) getView().findViewById(R.id.secondary_text);
		UiUtils.fixFont(secondary_text, TypeFaces.createDefaultRegular(getActivity()), 30, R.color.v3_555555, getActivity());
		((MarginLayoutParams) secondary_text.getLayoutParams()).topMargin = UiUtils.toAndroidHeightLength(40);
		((MarginLayoutParams) secondary_text.getLayoutParams()).leftMargin = UiUtils.toAndroidLength(45);
		((MarginLayoutParams) secondary_text.getLayoutParams()).rightMargin = UiUtils.toAndroidLength(45);

		// This fragment handles its clicks, and onClick treats every id other than the close
		// button as an invite tap.
		btn_invite = (Button) getView().findViewById(R.id.btn_invite);
		btn_invite.setClickable(true);
		btn_invite.setOnClickListener(this);
		UiUtils.fixViewSize(btn_invite, 367, 90);
		UiUtils.fixFont(btn_invite, TypeFaces.createDefaultRegular(getActivity()), 34, android.R.color.white, getActivity());

		final View topbar_close_btn = getView().findViewById(R.id.topbar_close_btn);
		topbar_close_btn.setClickable(true);
		topbar_close_btn.setOnClickListener(this);
		UiUtils.getActionBarHeight();
		UiUtils.fixViewSize(topbar_close_btn, 25, 25);
		UiUtils.fixPositionRight(topbar_close_btn, 40);

		final LinearLayout friends_row_1 = (LinearLayout) getView().findViewById(R.id.friends_row_1);
		final LinearLayout friends_row_2 = (LinearLayout) getView().findViewById(R.id.friends_row_2);

		// Vertical margins frame the two grid rows: space above the first row and below the
		// second.
		MarginLayoutParams lp = (MarginLayoutParams) friends_row_1.getLayoutParams();
		lp.topMargin = UiUtils.toAndroidHeightLength(60);

		MarginLayoutParams lp1 = (MarginLayoutParams) friends_row_2.getLayoutParams();
		lp1.bottomMargin = UiUtils.toAndroidHeightLength(60);

		refreshFriends();

		//HEADS UP: end initialization of views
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
	 * Returns the live list, not a copy, so changes made by callers affect what sendSms sends.
	 */
	public ArrayList<ContactInfo> getPhoneContacts() {
		return phoneContacts;
	}

	public ArrayList<ContactInfo> getEmailContacts() {
		return emailContacts;
	}

	/**
	 * Any failure other than a missing activity is caught and logged, so no exception leaves this
	 * method.
	 */
	public void sendEmail() {
		try {
			// Puts all recipients in bcc as a comma-separated list, each encoded. The result looks
			// like "mailto:?bcc=<first>,<second>&subject=<encoded subject>".
			StringBuilder mailto = new StringBuilder("mailto:?bcc=");
			boolean isFirst = true;
			for (final ContactInfo c : emailContacts) {
				if (!isFirst)
					mailto.append(",");

				isFirst = false;

				mailto.append(Uri.encode(c.getNetworkId()));
			}
			mailto.append("&subject=").append(Uri.encode(getSubject()));

			final Uri uri = Uri.parse(mailto.toString());

			final Intent in = new Intent(Intent.ACTION_SENDTO, uri);
			// The body resource is parsed as HTML and sent as rich text in EXTRA_TEXT, since the
			// mailto URI carries only bcc and subject.
			in.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getBody()));
			try {
				// Thrown when no email target remains after filtering; the user is told with a
				// toast.
				askExcludingVellevia(in, "Send mail...", false);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getActivity(), "There is no email client installed.", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			if (Logger.LOG)
				Logger.report(getClass(), "onClick", e);
		}
	}

	/**
	 * Recipients are joined with commas after "smsto:" and are not URI-encoded, unlike the email
	 * addresses.
	 */
	public void sendSms() {
		StringBuilder smsto = new StringBuilder("smsto:");
		boolean isFirst = true;
		for (final ContactInfo c : phoneContacts) {
			if (!isFirst)
				smsto.append(",");
			isFirst = false;

			smsto.append(c.getNetworkId());
		}

		if (Logger.LOG)
			Logger.Log(ManualInviteFragmentHashSet.class, "CC", smsto);

		final Uri uri = Uri.parse(smsto.toString());

		final Intent i = new Intent(Intent.ACTION_SENDTO, uri);
		// The message text travels in the "sms_body" extra read by messaging apps.
		i.putExtra("sms_body", getSms());
		try {
			askExcludingVellevia(i, "Send sms...", true);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getActivity(), "There are no sms clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		// The close button ends the activity; any other clicked view triggers sending.
		switch (v.getId()) {
			case R.id.topbar_close_btn:
				getActivity().finish();
				break;
			default:
				Statistics.onManualInvitationAfterVelleviaTapSendInvites();

				// Uses the same strictly-greater rule as isEmailMode, so equal counts send SMS.
				// The statistics result is recorded as UNKNOWN, because nothing reports back here.
				if (emailContacts.size() > phoneContacts.size()) {
					sendEmail();
					Statistics.onManualInvitationAfterVelleviaEmailsSent(MANUAL_INVITATION_RESULT.UNKNOWN);
				} else {
					sendSms();
					Statistics.onManualInvitationAfterVelleviaSmsSent(MANUAL_INVITATION_RESULT.UNKNOWN);
				}

				// Three seconds after the launch, the host ManualInviteActivity is asked to show
				// its completed state. Any exception is swallowed, including a null activity once
				// the fragment is detached.
				getActivity().getWindow().getDecorView().postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							((ManualInviteActivity) getActivity()).showCompleted();
						} catch (Exception ignored) {
						}
					}
				}, 3000);
				break;
		}
	}

	/**
	 * Lookup order for findPreferredIntent: the email client first, then the stock messaging app,
	 * then the chat app.
	 */
	private static final String[] PACKAGES_PRIORITY = new String[] { GMAIL_CLIENT_PACKAGE_NAME, DEFAULT_SMS_CLIENT_PACKAGE_NAME,
			HANGOUT_PACKAGE_NAME };

	private static boolean isDefaultClient(String packageName) {
		return DEFAULT_SMS_CLIENT_PACKAGE_NAME.equals(packageName) || GMAIL_CLIENT_PACKAGE_NAME.equals(packageName) || HANGOUT_PACKAGE_NAME
				.equals(packageName);
	}

	/**
	 * Matches the three messaging apps by package prefix and this app by exact package name; such
	 * packages are never offered as targets.
	 */
	private static boolean isInvalidClient(String packageName) {
		return (packageName.startsWith(VIBER_APP_PACKAGE_NAME) || packageName.startsWith(WHATS_APP_PACKAGE_NAME) || packageName.startsWith(
				TANGO_APP_PACKAGE_NAME) || VelleviaApplication.get().getPackageName().equals(packageName));
	}

	/**
	 * Walks PACKAGES_PRIORITY in order and returns the first intent pinned to that package, so an
	 * email-client match wins over a stock SMS match. Returns null when nothing matches.
	 */
	private static Intent findPreferredIntent(List<Intent> intents) {
		Intent result = null;
		for (String packageName : PACKAGES_PRIORITY) {
			for (Intent intent2 : intents) {
				if (intent2.getPackage() != null && intent2.getPackage().equals(packageName)) {
					result = intent2;
					break;
				}
			}
			if (result != null)
				break;
		}

		return result;
	}

	/**
	 * Probes with a sample smsto: intent, and returns true at the first resolving activity outside
	 * the excluded packages.
	 */
	public static boolean hasSmsClient() {
		final Context context = VelleviaApplication.get();
		final Uri uri = Uri.parse("smsto:00306666666666");
		final Intent shareIntent = new Intent(Intent.ACTION_SENDTO, uri);
		shareIntent.putExtra(Intent.EXTRA_TEXT, "SAMPLE TEXT");

		try {
			List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(shareIntent, 0);

			if (resInfo.isEmpty())
				return false;

			for (ResolveInfo resolveInfo : resInfo) {
				final String packageName = resolveInfo.activityInfo.packageName;
				if (isInvalidClient(packageName))
					continue;
				return true;
			}

			return false;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * Same probe as hasSmsClient, using a sample mailto: intent.
	 */
	public static boolean hasEmailClient() {
		final Context context = VelleviaApplication.get();
		final Uri uri = Uri.parse("mailto:invite@mail.example?subject=s");
		final Intent shareIntent = new Intent(Intent.ACTION_SENDTO, uri);
		shareIntent.putExtra(Intent.EXTRA_TEXT, "SAMPLE TEXT");

		try {
			List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(shareIntent, 0);

			if (resInfo.isEmpty())
				return false;

			for (ResolveInfo resolveInfo : resInfo) {
				final String packageName = resolveInfo.activityInfo.packageName;
				if (isInvalidClient(packageName))
					continue;
				return true;
			}

			return false;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * Uses Telephony.Sms.getDefaultSmsPackage through reflection. Where that lookup fails, it
	 * falls back to comparing with the stock messaging package. If the call succeeds but returns
	 * null, the result is false and the fallback is not used.
	 */
	private boolean isDefaultSmsClient(String packageName) {
		try {
			Class<?> smsClass = Class.forName("android.provider.Telephony$Sms");
			Method method = smsClass.getMethod("getDefaultSmsPackage", Context.class);
			String defaultPackageName = (String) method.invoke(null, getActivity());

			return (defaultPackageName != null && defaultPackageName.equals(packageName));
		} catch (Exception e) {
			// no default SMS app API: fall back to the stock messaging package
		}

		return DEFAULT_SMS_CLIENT_PACKAGE_NAME.equals(packageName);
	}

	/**
	 * Builds one copy of the intent for each allowed app. It launches the default one directly
	 * when there is one, otherwise the preferred one, and otherwise a chooser. Request code 19 is
	 * used in every case. Throws ActivityNotFoundException when nothing resolves at all.
	 */
	private void askExcludingVellevia(Intent shareIntent, String title, boolean isSms) throws ActivityNotFoundException {
		final ArrayList<Intent> targetedShareIntents = new ArrayList<Intent>();
		final ArrayList<Intent> allShareIntents = new ArrayList<Intent>();

		List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(shareIntent, 0);
		Intent defaultIntent = null;

		if (resInfo.isEmpty())
			throw new ActivityNotFoundException();

		for (ResolveInfo resolveInfo : resInfo) {
			final String packageName = resolveInfo.activityInfo.packageName;

			Logger.Log(getClass(), "askExcludingVellevia", "packageName:", packageName);

			if (isInvalidClient(packageName))
				continue;

			// Each copy keeps the action, data and extras, and is pinned to one package, so
			// startActivityForResult skips the system picker.
			final Intent targetedShareIntent = new Intent(shareIntent.getAction(), shareIntent.getData());
			if (shareIntent.getExtras() != null)
				targetedShareIntent.putExtras(shareIntent.getExtras());
			targetedShareIntent.setPackage(packageName);

			targetedShareIntents.add(targetedShareIntent);
			allShareIntents.add(targetedShareIntent);

			// Stops at the first app the system marks as default or, for SMS, at the system
			// default SMS app; intents after it are not collected.
			if (resolveInfo.isDefault || (isSms && isDefaultSmsClient(packageName))) {
				defaultIntent = targetedShareIntent;
				break;
			}
		}

		if (defaultIntent == null || !targetedShareIntents.isEmpty()) {
			if (defaultIntent == null) {
				// No default was found, so fall back to the fixed priority list.
				defaultIntent = findPreferredIntent(targetedShareIntents);
			}

			if (defaultIntent != null) {
				startActivityForResult(defaultIntent, 19);
			} else {
				if (targetedShareIntents.isEmpty()) {
					// The chooser is built on the first candidate, and the remaining ones are
					// listed as extra initial intents.
					Intent chooserIntent = Intent.createChooser(allShareIntents.remove(0), title);
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allShareIntents.toArray(new Parcelable[] {}));
					startActivityForResult(chooserIntent, 19);
				} else {
					Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), title);
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
					startActivityForResult(chooserIntent, 19);
				}
			}
		} else {
			throw new ActivityNotFoundException();
		}

		// Only reached after a launch call returned; when an exception is thrown above, the
		// completion flag stays false.
		isCompleted.set(true);
	}
}
