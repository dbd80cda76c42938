/*
 * Builds a home-feed row holding seven friend portraits, one large and six small, between a header
 * and a footer. The constructor inflates the seven-slot layout and lets HomeTemplate35Helper size
 * the container, icon, title and footer. It then fixes the middle section and each slot, and
 * stores the slots in friendSlots. bindModel copies a Model's header, footer and friends into the
 * views, while slot filling, the overflow tile and tap routing come from
 * HomeTemplate35FriendsAbstract.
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

public class HomeTemplate35Friends7Slots extends HomeTemplate35FriendsAbstract<HomeTemplate35Friends7Slots.Model> implements
        RowFactory.RowViewIf<HomeTemplate35Friends7Slots.Model>, View.OnClickListener {

    private static final long serialVersionUID = 6731584109044631102L;

    private final LazyLoadingImageView icon;

    private final TextView headerTitle;

    /**
     * There are seven entries, in slot_1 to slot_7 order. The base class uses index 6 for a "+N"
     * or invite-more tile when the friend count differs from seven.
     */
    private final ProfileLazyLoadingImageView[] friendSlots = new ProfileLazyLoadingImageView[7];

    private final View footer;

    /**
     * 256 plus the base class's headerAndFooterHeight of 135 gives the 391 passed to fixContainer.
     */
    static final int middleSectionHeight = 256;

    private int position;

    public HomeTemplate35Friends7Slots(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // This must precede the lookups below, which only find views once the layout has been
        // inflated into this view.
        LayoutInflater.from(getContext()).inflate(R.layout.v3_5_home_template_friends_7_slots, this, true);
        icon = (LazyLoadingImageView) findViewById(R.id.icon);
        headerTitle = (TextView) findViewById(R.id.header_title);
        footer = findViewById(R.id.footer);
        RelativeLayout container = (RelativeLayout) findViewById(R.id.container);
        TextView footerText = (TextView) findViewById(R.id.footer_text);
        HomeTemplate35Helper.fixContainer(context, 391, container, icon, headerTitle, footer,
                footerText);

        ViewGroup middleSection = (ViewGroup) findViewById(R.id.middle_section);
        UiUtils.fixViewSize(middleSection, 640, middleSectionHeight);

        friendSlots[0] = (ProfileLazyLoadingImageView) findViewById(R.id.slot_1);
        friendSlots[1] = (ProfileLazyLoadingImageView) findViewById(R.id.slot_2);
        friendSlots[2] = (ProfileLazyLoadingImageView) findViewById(R.id.slot_3);
        friendSlots[3] = (ProfileLazyLoadingImageView) findViewById(R.id.slot_4);
        friendSlots[4] = (ProfileLazyLoadingImageView) findViewById(R.id.slot_5);
        friendSlots[5] = (ProfileLazyLoadingImageView) findViewById(R.id.slot_6);
        friendSlots[6] = (ProfileLazyLoadingImageView) findViewById(R.id.slot_7);

        // The counter marks the first slot. Slot 0 is 256 by 256, matching the middle section
        // height, and slots 1 to 6 are 128 by 128. The big width plus three small widths comes to
        // 256 + 3 × 128 = 640, the middle section width.
        int i = 0;
        for (ProfileLazyLoadingImageView slot : friendSlots) {
            if (i == 0) {
                UiUtils.fixViewSize(slot, 256, 256);
            } else {
                UiUtils.fixViewSize(slot, 128, 128);
            }
            i++;
        }
    }

    public HomeTemplate35Friends7Slots(Context context) {
        this(context, null);
    }

    public HomeTemplate35Friends7Slots(Context context, AttributeSet attrs) {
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

    /**
     * The header and footer are set before the slots. With exactly seven friends, as generateModel
     * supplies, every slot shows a friend and no tile replaces slot 6.
     */
    @Override
    protected void bindModel(Model model) {
        HomeTemplate35Helper.setModel((RelativeLayout) findViewById(R.id.container), model);
        HomeTemplate35Helper.setFooterModel(footer, model.getFooter());
        HomeTemplate35Helper.setHeaderTitle(headerTitle, model.getTitle(), model.getTitleTextColor());

        setFriendsIntoSlots(friendSlots, model.getFriends());
    }

    @Override
    protected ProfileLazyLoadingImageView[] getFriendSlots() {
        return friendSlots;
    }

    /**
     * generateModel creates this model only when there are exactly seven friends.
     */
    public static class Model extends HomeTemplate35FriendsAbstract.Model {
        public Model(String icon, LightContact[] friends, String title, String titleTextColor, String footer, String action,
                String actionOnSelectSingleFriend, String eventId, String campaignId) {
            super(icon, friends, title, titleTextColor, footer, action, actionOnSelectSingleFriend, eventId, campaignId);
            // This is checked only when Logger.LOG is on, and any count of seven or more passes.
            // With ten friends, slot 6 would read "+4" (10 - 7 + 1).
            if (Logger.LOG) {
                Assert.assertTrue(getFriends().length >= 7);
            }
        }

        @Override
        public RowFactory.RowModelIf.Type getType() {
            return RowFactory.RowModelIf.Type.HOME_TEMPLATE_FRIENDS_7_SLOTS;
        }

    }
}
