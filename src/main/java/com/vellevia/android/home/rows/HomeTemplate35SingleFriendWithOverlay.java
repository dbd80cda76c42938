/*
 * Home-screen row for one friend: a circular profile image with initials, a network icon for
 * friends not on Vellevia, the friend's large profile image as background, an overlay image of the
 * same size, and the first name. The constructor inflates the layout, finds and sizes each child
 * view once, and registers the row as its own click listener. bindModel then fills those views
 * from a Model and can run again on the same instance. A tap records the suggestion, reports it,
 * makes the friend the recipient and follows the model's action URL. The nested Model adds the
 * friend and the overlay to the shared HomeTemplateModel fields.
 */
package com.vellevia.android.home.rows;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.routing.AppUrlHandler;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.custom_views.LazyLoadingCircularImageView;
import com.vellevia.android.custom_views.LazyLoadingImageView;
import com.vellevia.android.custom_views.ProfileLazyLoadingCircularImageView;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.LightContact;

/**
 * The row is typed on its own Model and is its own OnClickListener, so one instance both renders
 * and handles taps.
 */
public class HomeTemplate35SingleFriendWithOverlay extends AbstractHomeTemplate<HomeTemplate35SingleFriendWithOverlay.Model> implements RowFactory.RowViewIf<HomeTemplate35SingleFriendWithOverlay.Model>, View.OnClickListener {

	private static final long serialVersionUID = -709985448349320464L;
	/**
	 * Row index kept for the row factory. It is only stored and returned here and plays no part in
	 * binding or clicks.
	 */
	private int position;

	private final LazyLoadingImageView icon;
	private final TextView headerTitle;
	private final TextView footerText;
	private final TextView textName;
	private final ProfileLazyLoadingCircularImageView friendImage;
	private final LazyLoadingCircularImageView networkIndicator;
	private final LazyLoadingImageView largeBackground;
	private final LazyLoadingImageView largeBackgroundOverlay;
	
	public HomeTemplate35SingleFriendWithOverlay(Context context) {
		this(context, null, 0);
	}

	public HomeTemplate35SingleFriendWithOverlay(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HomeTemplate35SingleFriendWithOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Inflating with attachToRoot true adds the layout's views under this row, which is why
		// the findViewById calls below find them on this view.
		LayoutInflater.from(getContext()).inflate(R.layout.v3_5_home_template_friend_1_with_overlay, this, true);
		
		RelativeLayout container = (RelativeLayout) findViewById(R.id.container);
		View footer = findViewById(R.id.footer);
		icon = (LazyLoadingImageView) findViewById(R.id.icon);
		headerTitle = (TextView) findViewById(R.id.header_title);
		footerText = (TextView) findViewById(R.id.footer_text);
		textName = (TextView) findViewById(R.id.textView_name);
		
		// Shared sizing for the frame these rows have in common, with the value 360: the
		// container, header icon, header title, footer and footer text. It must run after those
		// views are found above.
		HomeTemplate35Helper.fixContainer(getContext(), 360, container, icon, headerTitle, footer, footerText);
		
		friendImage = (ProfileLazyLoadingCircularImageView) findViewById(R.id.friend_image);
		// Child views get fixed sizes once here, and bindModel never resizes them.
		UiUtils.fixViewSize(friendImage, 126, 126);
		
		networkIndicator = (LazyLoadingCircularImageView) findViewById(R.id.network_indicator);
		UiUtils.fixViewSize(networkIndicator, 45, 45);
		
		largeBackground = (LazyLoadingImageView) findViewById(R.id.large_background);
		// The background and the overlay both get 640 by 248, so the overlay matches the
		// background's size exactly.
		UiUtils.fixViewSize(largeBackground, 640, 248);
		
		largeBackgroundOverlay = (LazyLoadingImageView) findViewById(R.id.large_background_overlay);
		UiUtils.fixViewSize(largeBackgroundOverlay, 640, 248);
		
		View middleSection = findViewById(R.id.middle_section);
		UiUtils.fixViewSize(middleSection, 640, 216);
		
		// The light default typeface at size 28 in white is set once, because bindModel changes
		// only the text.
		UiUtils.fixFont(textName, TypeFaces.createDefaultLight(getContext()), 28, R.color.white, getContext());

		// The whole row is the tap target, and onClick below handles it.
		setClickable(true);
		setOnClickListener(this);

	}

	@Override
	public void bindModel(Model model) {
		HomeTemplate35Helper.setModel((RelativeLayout) findViewById(R.id.container), model);
		HomeTemplate35Helper.setModel((RelativeLayout) findViewById(R.id.container), model);
		
		HomeTemplate35Helper.setFooterModel(footerText, model.getFooter());
		HomeTemplate35Helper.setHeaderTitle(headerTitle, model.getTitle(), model.getTitleTextColor());

		// The initials and their background colour come from the friend and are set before any
		// image load.
		friendImage.setFriendInitials(model.getFriend().getBackgroundColor(), model.getFriend().getInitials());
		friendImage.load("mock", R.drawable.v3_home_friend_circle_placeholder);
		friendImage.load(model.getFriend().getProfileImageUrlLarge(), R.drawable.v3_home_friend_circle_placeholder,
				R.drawable.v3_home_friend_circle_placeholder, false);
		
		// Visibility is set on both branches so a reused row never keeps the previous friend's
		// indicator. Only friends not on Vellevia show the icon of their default network.
		if (model.getFriend().isVellevia()) {
			networkIndicator.setVisibility(View.GONE);
		} else {
			networkIndicator.setVisibility(View.VISIBLE);
			networkIndicator.setImageResource(CommonUtils.getNetworkIndicatorIcon(model.getFriend().getDefaultNetwork()));
		}

		// The same large profile URL also fills the square background, using the square
		// placeholder rather than the circular one.
		largeBackground.load(model.getFriend().getProfileImageUrlLarge(), R.drawable.v3_home_friend_square_placeholder);
		
		// The overlay is loaded from the model's string with both placeholder arguments null.
		largeBackgroundOverlay.load(model.getOverlay(), null, null);
		
		// Only the first name is shown, not the full name.
		textName.setText(model.getFriend().getFirstName());
	}

	@Override
	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	public int getPosition() {
		return position;
	}

	@Override
	public void onClick(View view) {
		try {
			// model is the field inherited from the base class. It is stored as the latest tapped
			// suggestion before the tap statistics are sent.
			StaticTools.setLatestSuggestionTapped(model);

			Statistics.onHomeSuggestionTap(model);

			// The recipient list is cleared and then given this friend, both before the action URL
			// is followed.
			VelleviaSharedPreferences.resetRecipients();
			VelleviaSharedPreferences.addRecipient(getContext(), model.getFriend());

			AppUrlHandler.get().gotoUrl(model.getAction(), (BetterActivity) getContext());

		} catch (Exception e) {
			if (Logger.LOG) {
				Logger.report(HomeTemplate35SingleFriendWithOverlay.class, "onClick", e);
			}
			BugHandler.sendException(e);
		}
	}

	/**
	 * Adds the friend and the overlay string to the shared fields. The constructor takes overlay
	 * and friend right after icon, which differs from the argument order of the super call.
	 */
	public static class Model extends HomeTemplateModel {

		private static final long serialVersionUID = 1296516003310825984L;
		
		private final LightContact friend;
		private final String overlay;

		public Model(String icon, String overlay, LightContact friend, String title, String titleTextColor, String footer, String action, String id, String campaignId) {
			super(icon, title, titleTextColor, footer, action, id, campaignId);
			this.friend = friend;
			this.overlay = overlay;
		}
		
		public String getOverlay() {
			return overlay;
		}

		public LightContact getFriend() {
			return friend;
		}

		@Override
		public Type getType() {
			// The type reported for this model is HOME_TEMPLATE_FRIEND_SINGLE_BIRTHDAY.
			return Type.HOME_TEMPLATE_FRIEND_SINGLE_BIRTHDAY;
		}

	}
}
