/*
 * Builds a home-feed row that shows up to five friend portraits between a header and a footer,
 * with one large slot followed by four small ones. The constructor inflates the layout and hands
 * the icon, title and footer views to HomeTemplate35Helper for sizing. It then fixes the sizes of
 * the middle section and the slots, and stores the slots in friendSlots in slot order. bindModel
 * later pushes a Model's title, footer and friends into those views, using the slot filling and
 * click handling of HomeTemplate35FriendsAbstract.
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

public class HomeTemplate35Friends5Slots extends HomeTemplate35FriendsAbstract<HomeTemplate35Friends5Slots.Model> implements
        RowFactory.RowViewIf<HomeTemplate35Friends5Slots.Model>, View.OnClickListener {

    private static final long serialVersionUID = 6731584109044631102L;

    private final LazyLoadingImageView icon;

    private final TextView headerTitle;

    /**
     * Index order follows slot_1 to slot_5. The base class fills slots in this order and may turn
     * the last index into a "+N" or invite-more tile.
     */
    private final ProfileLazyLoadingImageView[] friendSlots = new ProfileLazyLoadingImageView[5];

    private final View footer;

    /**
     * Together with the base class's headerAndFooterHeight of 135, this gives the 455 passed to
     * fixContainer below (320 + 135).
     */
    static final int middleSectionHeight = 320;

    private int position;

    public HomeTemplate35Friends5Slots(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflating with attachToRoot true puts the layout's views under this view, so every
        // findViewById call below must come after this line.
        LayoutInflater.from(getContext()).inflate(R.layout.v3_5_home_template_friends_5_slots, this, true);
        icon = (LazyLoadingImageView) findViewById(R.id.icon);
        headerTitle = (TextView) findViewById(R.id.header_title);
        footer = findViewById(R.id.footer);
        RelativeLayout container = (RelativeLayout) findViewById(R.id.container);
        TextView footerText = (TextView) findViewById(R.id.footer_text);
        HomeTemplate35Helper.fixContainer(context, 455, container, icon, headerTitle, footer,
                footerText);

        ViewGroup middleSection = (ViewGroup) findViewById(R.id.middle_section);
        UiUtils.fixViewSize(middleSection, 640, middleSectionHeight);

        friendSlots[0] = (ProfileLazyLoadingImageView) findViewById(R.id.slot_1);
        friendSlots[1] = (ProfileLazyLoadingImageView) findViewById(R.id.slot_2);
        friendSlots[2] = (ProfileLazyLoadingImageView) findViewById(R.id.slot_3);
        friendSlots[3] = (ProfileLazyLoadingImageView) findViewById(R.id.slot_4);
        friendSlots[4] = (ProfileLazyLoadingImageView) findViewById(R.id.slot_5);

        boolean isFirst = true;
        // The first slot gets 320 by 320, equal to middleSectionHeight, and the other four get 160
        // by 160; four small squares cover the same area as the big one.
        for (ProfileLazyLoadingImageView slot : friendSlots) {
            if (isFirst) {
                UiUtils.fixViewSize(slot, 320, 320);
                isFirst = false;
            } else {
                UiUtils.fixViewSize(slot, 160, 160);
            }
        }
    }

    public HomeTemplate35Friends5Slots(Context context) {
        this(context, null);
    }

    public HomeTemplate35Friends5Slots(Context context, AttributeSet attrs) {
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
     * The container, footer and header are set first. setFriendsIntoSlots then fills slots 0 to 4
     * and may overwrite slot 4 with a "+N" or invite-more tile.
     */
    @Override
    public void bindModel(Model model) {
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
     * generateModel creates this model for five or six friends.
     */
    public static class Model extends HomeTemplate35FriendsAbstract.Model {
        public Model(String icon, LightContact[] friends, String title, String titleTextColor, String footer, String action,
                String actionOnSelectSingleFriend, String eventId, String campaignId) {
            super(icon, friends, title, titleTextColor, footer, action, actionOnSelectSingleFriend, eventId, campaignId);
            // The check runs only when Logger.LOG is on and accepts five to seven friends. With
            // seven friends the row would show four friends plus a "+3" tile.
            if (Logger.LOG) {
                Assert.assertTrue(getFriends().length >= 5 && getFriends().length < 8);
            }
        }

        @Override
        public RowFactory.RowModelIf.Type getType() {
            return RowFactory.RowModelIf.Type.HOME_TEMPLATE_FRIENDS_5_SLOTS;
        }

    }
}
