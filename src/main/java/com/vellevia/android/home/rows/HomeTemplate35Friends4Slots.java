/*
 * Home row template showing four friend photos in a row, under a header icon and title and above a
 * footer. The constructor inflates the layout and hands the container and its header and footer
 * views to HomeTemplate35Helper for sizing. It then fixes the middle section at 640 by 160 and
 * each slot at 160 square. bindModel passes the model to the same helper for the container, footer
 * and title, then fills the slots through the superclass's setFriendsIntoSlots. In logging builds,
 * its Model checks that three or four friends were given.
 */
package com.vellevia.android.home.rows;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.custom_views.LazyLoadingImageView;
import com.vellevia.android.custom_views.ProfileLazyLoadingImageView;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.LightContact;

import junit.framework.Assert;

public class HomeTemplate35Friends4Slots extends HomeTemplate35FriendsAbstract<HomeTemplate35Friends4Slots.Model> implements RowFactory.RowViewIf<HomeTemplate35Friends4Slots.Model>, View.OnClickListener {
	
	/**
	 * Used for both the section height and each square slot's side, so the four slots span the
	 * 640-wide section: 4 × 160 = 640.
	 */
	static final int middleSectionHeight = 160;
	private static final long serialVersionUID = 6731584109044631102L;
	/**
	 * Filled in the constructor in slot_1 to slot_4 order, which is the order handed to
	 * setFriendsIntoSlots.
	 */
	private final ProfileLazyLoadingImageView[] friendSlots = new ProfileLazyLoadingImageView[4];
	private final LazyLoadingImageView icon;
	private final TextView headerTitle;
	private final View footer;
	/**
	 * Row index stored for RowFactory.RowViewIf; nothing in this class reads it.
	 */
	private int position;
	
	public HomeTemplate35Friends4Slots(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		LayoutInflater.from(getContext()).inflate(R.layout.v3_5_home_template_friends_4_slots, this, true);
		
		icon = (LazyLoadingImageView) findViewById(R.id.icon);
		headerTitle = (TextView) findViewById(R.id.header_title);
		footer = findViewById(R.id.footer);
		
		RelativeLayout container = (RelativeLayout) findViewById(R.id.container);
		TextView footerText = (TextView) findViewById(R.id.footer_text);
		// The value passed here is the middle section height plus 135 (295 = 160 + 135), the same
		// offset the two-slot template uses.
		HomeTemplate35Helper.fixContainer(context, 295, container, icon, headerTitle, footer, footerText);
		
		UiUtils.fixViewSize((ViewGroup) findViewById(R.id.middle_section), 640, middleSectionHeight);
		
		friendSlots[0] = (ProfileLazyLoadingImageView) findViewById(R.id.slot_1);
		friendSlots[1] = (ProfileLazyLoadingImageView) findViewById(R.id.slot_2);
		friendSlots[2] = (ProfileLazyLoadingImageView) findViewById(R.id.slot_3);
		friendSlots[3] = (ProfileLazyLoadingImageView) findViewById(R.id.slot_4);
		
		for (ProfileLazyLoadingImageView friendSlot : friendSlots) {
			UiUtils.fixViewSize(friendSlot, middleSectionHeight, middleSectionHeight);
		}
	}
	
	public HomeTemplate35Friends4Slots(Context context) {
		// Both shorter constructors chain here with defStyle 0, so inflation and sizing happen
		// only in the three-argument constructor.
		this(context, null, 0);
	}
	
	public HomeTemplate35Friends4Slots(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@Override
	public int getPosition() {
		return position;
	}
	
	@Override
	public void setPosition(int position) {
		this.position = position;
	}
	
	@Override
	public void bindModel(Model model) {
		// The container is bound first, then the footer and the header title.
		HomeTemplate35Helper.setModel((RelativeLayout) findViewById(R.id.container), model);
		
		HomeTemplate35Helper.setFooterModel(footer, model.getFooter());
		HomeTemplate35Helper.setHeaderTitle(headerTitle, model.getTitle(), model.getTitleTextColor());
		
		setFriendsIntoSlots(friendSlots, model.getFriends());
	}
	
	@Override
	protected ProfileLazyLoadingImageView[] getFriendSlots() {
		return friendSlots;
	}
	
	public static class Model extends HomeTemplate35FriendsAbstract.Model {
		
		/**
		 * All arguments go to the shared friends model; the count check runs only when Logger.LOG
		 * is true.
		 */
		public Model(String icon, LightContact[] contacts, String title, String titleTextColor, String footer, String action, String actionOnSelectSingleFriend, String id, String originalId) {
			super(icon, contacts, title, titleTextColor, footer, action, actionOnSelectSingleFriend, id, originalId);
			
			if (Logger.LOG) {
				// Passes for three or four friends; two or five fail with an AssertionFailedError.
				Assert.assertTrue(getFriends().length >= 3 && getFriends().length < 5);
			}
		}
		
		@Override
		public Type getType() {
			return Type.HOME_TEMPLATE_FRIENDS_4_SLOTS;
		}
	}
	
}
