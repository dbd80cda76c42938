/*
 * Builds a home-feed row with eight equally sized friend portraits between a header and a footer.
 * The constructor inflates the eight-slot layout and has HomeTemplate35Helper size the container,
 * icon, title and footer. It then gives the middle section and all slots fixed sizes, and records
 * the slots in friendSlots. bindModel applies a Model's header, footer and friend list, while
 * HomeTemplate35FriendsAbstract supplies slot filling, the "+N" tile and click routing.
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

public class HomeTemplate35Friends8Slots extends HomeTemplate35FriendsAbstract<HomeTemplate35Friends8Slots.Model> implements
        RowFactory.RowViewIf<HomeTemplate35Friends8Slots.Model>, View.OnClickListener {

    private static final long serialVersionUID = 6731584109044631102L;

    private final LazyLoadingImageView icon;

    private final TextView headerTitle;

    /**
     * Filled in slot_1 to slot_8 order. Index 7 is the slot the base class may turn into a "+N"
     * tile.
     */
    private final ProfileLazyLoadingImageView[] friendSlots = new ProfileLazyLoadingImageView[8];

    private final View footer;

    /**
     * This equals the five-slot row's value, so the container height passed below is also 455,
     * that is 320 plus the 135 of headerAndFooterHeight.
     */
    static final int middleSectionHeight = 320;

    private int position;

    public HomeTemplate35Friends8Slots(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(getContext()).inflate(R.layout.v3_5_home_template_friends_8_slots, this, true);
        icon = (LazyLoadingImageView) findViewById(R.id.icon);
        headerTitle = (TextView) findViewById(R.id.header_title);
        footer = findViewById(R.id.footer);
        RelativeLayout container = (RelativeLayout) findViewById(R.id.container);
        TextView footerText = (TextView) findViewById(R.id.footer_text);
        // 455 is the total row height handed to the helper along with the header and footer views
        // it resizes.
        HomeTemplate35Helper.fixContainer(context, 455, container, icon, headerTitle, footer,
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
        friendSlots[7] = (ProfileLazyLoadingImageView) findViewById(R.id.slot_8);

        // Every slot is 160 by 160, where the other rows enlarge the first slot. Eight such
        // squares have the same area as the 640 by 320 middle section.
        for (ProfileLazyLoadingImageView slot : friendSlots) {
            UiUtils.fixViewSize(slot, 160, 160);
        }
    }

    public HomeTemplate35Friends8Slots(Context context) {
        this(context, null);
    }

    public HomeTemplate35Friends8Slots(Context context, AttributeSet attrs) {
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
     * With ten friends, slots 0 to 6 show friends 0 to 6 and slot 7 becomes a "+3" tile, since 10
     * - 8 + 1 = 3.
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
     * generateModel uses this model for eight or more friends, so on that path the base class's
     * invite-more branch is not reached.
     */
    public static class Model extends HomeTemplate35FriendsAbstract.Model {
        public Model(String icon, LightContact[] friends, String title, String titleTextColor, String footer, String action,
                String actionOnSelectSingleFriend, String eventId, String campaignId) {
            super(icon, friends, title, titleTextColor, footer, action, actionOnSelectSingleFriend, eventId, campaignId);
            // This is checked only when Logger.LOG is on. It covers any count of eight or more,
            // matching the default branch of generateModel.
            if (Logger.LOG) {
                Assert.assertTrue(getFriends().length >= 8);
            }
        }

        @Override
        public RowFactory.RowModelIf.Type getType() {
            return RowFactory.RowModelIf.Type.HOME_TEMPLATE_FRIENDS_8_SLOTS;
        }

    }
}
