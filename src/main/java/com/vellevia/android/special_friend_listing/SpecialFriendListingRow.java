/*
 * Displays one friend as a list row: a circular avatar with an initials fallback, the display
 * name, a status line that depends on the listing mode, and an icon for the contact's source.
 * Model holds the friend, mode, action and parent home model; setModel binds it to the views
 * inflated in init. A tap passes the friend and the parent model to
 * HomeTemplate35Helper.onSingleFriendTap. Model equality and hashing depend only on the friend,
 * and ordering follows LightContact's natural order.
 */
package com.vellevia.android.special_friend_listing;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.custom_views.ProfileLazyLoadingCircularImageView;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.home.rows.HomeTemplate35FriendsAbstract;
import com.vellevia.android.home.rows.HomeTemplate35Helper;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.LightContact;

import java.util.Comparator;
import java.util.Date;

public class SpecialFriendListingRow extends LinearLayout implements
		View.OnClickListener, RowFactory.RowViewIf<SpecialFriendListingRow.Model> {
	/**
	 * Row data built by the fragment's load; id is the friend's index in the parent model and
	 * becomes the adapter item id. Because equals and hashCode ignore id, mode and action, two
	 * models for the same friend are equal.
	 */
	public static class Model implements RowFactory.RowModelIf, Comparable<Model> {

		private static final long serialVersionUID = -7797525430148716393L;
		final HomeTemplate35FriendsAbstract.Model parentModel;
		final int id;
		final LightContact friend;
		final int mode;
		/**
		 * Copied by the fragment from the parent model's single-friend action, so every row in one
		 * listing has the same value.
		 */
		final String action;

		public Model(int id, LightContact friend, int mode, String action,
				HomeTemplate35FriendsAbstract.Model parentModel) {
			super();
			this.parentModel = parentModel;
			this.id = id;
			this.friend = friend;
			this.mode = mode;
			this.action = action;
		}

		public String getAction() {
			return action;
		}

		/**
		 * @return the friend
		 */
		public LightContact getFriend() {
			return friend;
		}

		public boolean isBirthdayPassed() {
			return mode == SpecialFriendsListingFragmentNew.SPECIAL_FRIEND_LISTING_MODE_BIRTHDAY_PASSED;
		}

		public boolean isRecentlyJoined() {
			return mode == SpecialFriendsListingFragmentNew.SPECIAL_FRIEND_LISTING_MODE_RECENTLY_JOINED;
		}

		/**
		 * comparator
		 */
		public static final Comparator<RowFactory.RowModelIf> COMPARATOR = new Comparator<RowFactory.RowModelIf>() {
			@Override
			public int compare(RowFactory.RowModelIf l, RowFactory.RowModelIf r) {
				if (l instanceof Comparable && r instanceof Comparable) {
					return ((Comparable) l).compareTo(r);
				}
				return 0;
			}
		};

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.vellevia.android.utils.RowFactory.RowModelIf#getType()
		 */
		@Override
		public RowFactory.RowModelIf.Type getType() {
			return RowFactory.RowModelIf.Type.SPECIAL_FRIEND_LISTING_ROW;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.vellevia.android.utils.RowFactory.RowModelIf#getId()
		 */
		@Override
		public int getId() {
			return id;
		}

		public HomeTemplate35FriendsAbstract.Model getParentModel() {
			return parentModel;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// With a null friend the hash is 31 * 1 + 0 = 31; otherwise it is 31 + the friend's
			// hash.
			result = prime * result + ((friend == null) ? 0 : friend.hashCode());
			return result;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Model other = (Model) obj;
			if (friend == null) {
				if (other.friend != null)
					return false;
			} else if (!friend.equals(other.friend))
				return false;
			return true;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		@Override
		public int compareTo(Model anotherModel) {
			// Needs a non-null friend on this model, because the comparison is delegated to
			// LightContact.
			return friend.compareTo(anotherModel.friend);
		}

	}

	private static final long serialVersionUID = -8722708097363037973L;

	/**
	 * The wrapper is 81 by 81 and the inner image 81 - 2 * 4 = 73 by 73, which leaves a 4-unit
	 * ring on each side where the wrapper's circle background shows.
	 */
	private static final int IMAGE_SIZE = 81;
	private static final int IMAGE_STROKE = 4;

	private ProfileLazyLoadingCircularImageView image;
	private TextView fullname;
	private TextView status;

	private View image_wrapper;
	private ImageView imageIndicator;

	/**
	 * Assigned only in setModel; onClick dereferences it, so the row must be bound before it can
	 * be tapped.
	 */
	private Model model;
	private int position;

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Every constructor calls init, so the row has the same children and sizes whether it is
	 * inflated from XML or built in code.
	 */
	public SpecialFriendListingRow(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SpecialFriendListingRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SpecialFriendListingRow(Context context) {
		super(context);
		init();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Fixes the whole row to 640 by 120 each time it is attached.
		UiUtils.fixViewSize(this, 640, 120);
	}

	private void init() {
		// Inflating with attachToRoot true makes the layout's views children of this LinearLayout,
		// so the findViewById calls below find them.
		LayoutInflater.from(getContext()).inflate(
				R.layout.v3_special_friend_listing_row, this, true);

		setOnClickListener(this);

		image_wrapper = findViewById(R.id.image_wrapper);
		imageIndicator = (ImageView) findViewById(R.id.imageView_special_friend_listing);
		// Hidden until setModel finds a provider it recognises.
		imageIndicator.setVisibility(View.INVISIBLE);
		image = (ProfileLazyLoadingCircularImageView) findViewById(R.id.image);

		UiUtils.fixViewSize(image_wrapper, IMAGE_SIZE, IMAGE_SIZE);
		UiUtils.fixViewSize(image, IMAGE_SIZE - (IMAGE_STROKE * 2), IMAGE_SIZE
				- (IMAGE_STROKE * 2));
		UiUtils.fixViewSize(imageIndicator, 30, 30);

		// The wrapper's layout params are cast to RelativeLayout.LayoutParams to center it
		// vertically, so its parent in the row layout must be a RelativeLayout.
		UiUtils.fixPositionTopLeft(image_wrapper, Integer.MIN_VALUE, 26);

		((RelativeLayout.LayoutParams) image_wrapper.getLayoutParams())
				.addRule(RelativeLayout.CENTER_VERTICAL);

		View text_wrapper = findViewById(R.id.text_wrapper);
		text_wrapper.setPadding(14, 0, 14, 0);

		fullname = (TextView) findViewById(R.id.fullname);
		UiUtils.fixFontSize(fullname, 38);

		status = (TextView) findViewById(R.id.status);
		UiUtils.fixFontSize(status, 30);

		View rightSide = findViewById(R.id.right_side);
		UiUtils.fixViewSize(rightSide, 20, 20);
		UiUtils.fixPositionRight(rightSide, 20);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.vellevia.android.utils.RowFactory.RowViewIf#setModel(com.vellevia
	 * .android.utils.RowFactory.RowModelIf)
	 */
	@Override
	public void setModel(Model model) {
		// Every view this method changes is set again on each call, so binding a new model to an
		// existing row replaces the previous friend's image, text and indicator.
		this.model = model;

		fullname.setTypeface(TypeFaces.createDefaultLight(getContext()));
		status.setTypeface(TypeFaces.createDefaultLight(getContext()));

		image_wrapper
				.setBackgroundResource(R.drawable.v3_white_circle);
		// If setting the initials or loading the small profile image throws a
		// NullPointerException, the row shows a transparent image over the placeholder circle
		// background.
		try {
			image.setFriendInitials(model.getFriend().getBackgroundColor(),
					model.getFriend().getInitials());
			image.load(
					model.getFriend().getProfileImageUrlSmall(),
					R.drawable.v3_home_friend_circle_placeholder,
					R.drawable.v3_home_friend_circle_placeholder, true);

		} catch (NullPointerException e) {
			image.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
			image_wrapper
					.setBackgroundResource(R.drawable.v3_home_friend_circle_placeholder);
		}

		// Each case ends with break, so only one status text is written; a mode with no case
		// leaves the status text unchanged.
		switch (model.mode) {
		case SpecialFriendsListingFragmentNew.SPECIAL_FRIEND_LISTING_MODE_BIRTHDAY_PASSED: {
			// getAge and getAgeYear are called before the null check, so they receive null when
			// the friend has no birth date. When the age is hidden, a known date shows the
			// date-only text and an unknown date shows the generic subtitle; an age of 30 shows
			// the text with both the age and the date.
			Date dob = model.getFriend().getDateOfBirth();
			// The age is shown only when it is positive and the birth year isn't 1900
			int age = CommonUtils.getAge(dob);
			int ageYear = CommonUtils.getAgeYear(dob);
			if (age <= 0 || ageYear == 1900) {
				if (dob != null) {
					String bDate = CommonUtils.formatBirthDate(dob);
					status.setText(Html
							.fromHtml(getContext()
									.getString(
											R.string.special_friend_listing_row_status_birthday_without_age,
											bDate)));
					// This break leaves the whole switch, so the generic subtitle below is written
					// only when dob is null.
					break;
				}
				status.setText(R.string.special_friend_listing_other_subtitle);
				break;
			}
			String bDate = CommonUtils.formatBirthDate(dob);
			status.setText(Html.fromHtml(
					getContext().getString(
							R.string.special_friend_listing_row_status_birthday,
							age, bDate)));
			break;
		}

		case SpecialFriendsListingFragmentNew.SPECIAL_FRIEND_LISTING_MODE_OTHER:
			// Without a join date this mode falls back to the generic subtitle.
			if (model.getFriend().getVelleviaJoin() == null) {
				status.setText(R.string.special_friend_listing_other_subtitle);
				break;
			}
			CharSequence joinDate = CommonUtils.formatJoinDate(model.getFriend()
					.getVelleviaJoin());
			status.setText(Html.fromHtml(getContext()
					.getString(
							R.string.special_friend_listing_row_status_other,
							joinDate)));
			break;
		case SpecialFriendsListingFragmentNew.SPECIAL_FRIEND_LISTING_MODE_RECENTLY_JOINED:
			// Unlike the other mode, a missing join date here leaves the status empty.
			if (model.getFriend().getVelleviaJoin() == null) {
				status.setText("");
				break;
			}
			CharSequence joined = CommonUtils.formatJoinDate(model.getFriend()
					.getVelleviaJoin());
			status.setText(Html.fromHtml(
					getContext().getString(
							R.string.special_friend_listing_row_status_joined,
							joined)));
			break;
		}

		// The display name is parsed as HTML, so markup or entities in the name are rendered and
		// not shown literally.
		fullname.setText(Html.fromHtml(model.getFriend().getDisplayName()));

		// The provider is matched by substring and must not be null. Facebook is tested first and
		// uses its own icon helper; contactList, email and phone share the special-friends icon
		// helper; any other provider hides the indicator.
		if (model.getFriend().getProvider().contains("facebook")) {
			imageIndicator.setImageResource(CommonUtils
					.getNetworkIndicatorIcon(model.getFriend().getProvider()));
			imageIndicator.setVisibility(VISIBLE);
		}

		else if (model.getFriend().getProvider().contains("contactList")
				|| model.getFriend().getProvider().contains("email")
				|| model.getFriend().getProvider().contains("phone")) {

			imageIndicator
					.setImageResource(CommonUtils
							.getNetworkIndicatorIconSpecialFriends(model
									.getFriend().getProvider()));
			imageIndicator.setVisibility(VISIBLE);
		} else
			imageIndicator.setVisibility(INVISIBLE);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// The row's context is cast to BetterActivity, so rows must be created with such an
		// activity. Taps on a row with no friend do nothing.
		LightContact contact = model.getFriend();
		if (contact != null)
			HomeTemplate35Helper.onSingleFriendTap(
					(BetterActivity) getContext(), model.getParentModel(), contact);
	}
}
