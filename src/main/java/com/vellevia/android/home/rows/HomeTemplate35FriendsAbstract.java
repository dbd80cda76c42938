/*
 * Holds the behaviour shared by the multi-slot friend rows: filling portrait slots from a friend
 * array, turning the last slot into a "+N" or invite-more tile, and routing taps. Subclasses
 * create and size their slots and expose them through getFriendSlots. Once the view is attached,
 * the row and every slot get this view as their click listener. onClick reads the tapped slot's
 * tag, which setFriendsIntoSlots set, to choose between inviting, showing all friends or opening a
 * single friend; a tap elsewhere on the row shows all. The nested Model stores the friends, and
 * its generateModel picks the row model that fits a friend count.
 */
package com.vellevia.android.home.rows;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.routing.AppUrlHandler;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.custom_views.ProfileLazyLoadingImageView;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.models.LightContact;

public abstract class HomeTemplate35FriendsAbstract<M extends HomeTemplate35FriendsAbstract.Model> extends AbstractHomeTemplate<M>
        implements View.OnClickListener {

    /**
     * 128 + 7 = 135. Each subclass's fixContainer height equals its middle section height plus
     * this value, for example 320 + 135 = 455.
     */
    protected final int headerAndFooterHeight = 128 + 7;

    protected final LightContact[] getFriendModels() {
        // While no model is bound this returns an empty array rather than null, so callers can
        // loop without a check.
        return getModel() == null ? new LightContact[0] : getModel().getFriends();
    }

    public HomeTemplate35FriendsAbstract(Context context) {
        this(context, null);
    }

    public HomeTemplate35FriendsAbstract(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeTemplate35FriendsAbstract(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        addOnClickListener();
    }

    private final void addOnClickListener() {
        // handle 'Show All'
        setClickable(true);
        setOnClickListener(this);

        // handle taps on slots
        for (ProfileLazyLoadingImageView slot : getFriendSlots()) {
            slot.setClickable(true);
            slot.setOnClickListener(this);
        }
    }

    /**
     * Slots are filled in order, and the loop stops once every slot holds a friend, so slots[i -
     * 1] stays in range. For example, seven friends and five slots put friends 0 to 4 in slots 0
     * to 4. The overflow branch then turns slot 4 into "+3", since 7 - 5 + 1 counts the two
     * friends not shown plus the one just covered.
     */
    public static void setFriendsIntoSlots(ProfileLazyLoadingImageView[] slots, LightContact[] friends) {
        int i = 0;
        for (LightContact friend : friends) {
            i++;
            ProfileLazyLoadingImageView slot = slots[i - 1];
            slot.setFriendInitials(friend.getBackgroundColor(), friend.getInitials(), friend.getFirstName());
            slot.load(friend.getProfileImageUrlLarge(), null, null);
            slot.setTag(friend);
            if (i >= slots.length) {
                break;
            }
        }

        // When the friend count equals the slot count, every slot keeps its friend. An empty array
        // skips the loop, and only the last slot becomes an invite tile.
        if (friends.length > slots.length) {
            // replace the last slot with a "show all" slot
            ProfileLazyLoadingImageView slot = slots[slots.length - 1];
            slot.load("mock", null, null);
            slot.setTag(SHOW_ALL_TAG);
            // The "+N" tile uses a different setFriendsInitials form, with two resource colours
            // and the "+N" text, and passes no first name.
            slot.setFriendInitials(VelleviaApplication.get().getResources().getColor(R.color.v3_e1e1e1), VelleviaApplication.get()
                    .getResources().getColor(R.color.v3_414141), "+" + (friends.length - slots.length + 1), null);
        } else if (friends.length < slots.length) {
            // replace the last slot with an "invite more" slot
            ProfileLazyLoadingImageView slot = slots[slots.length - 1];
            slot.load(null, R.drawable.invite_more, R.drawable.invite_more);
            slot.setTag(INVITE_MORE_TAG);
            slot.setImageResource(R.drawable.invite_more);
        }
    }

    private static final String INVITE_MORE_TAG = "INVITE_MORE_TAG";

    private static final String SHOW_ALL_TAG = "SHOW_ALL_TAG";

    /**
     * The row's action URL picks the listing page: birthday URLs, current or old, give 0,
     * recently-joined URLs give 1, and anything else gives -1. The special friends listing then
     * opens with this model.
     */
    private final void onShowAll() {
        Statistics.onHomeSuggestionMoreTap(getModel());
        String url = getModel().getAction();
        int pageNumber;
        if (AppUrlHandler.get().isBirthdaysUrl(url) || AppUrlHandler.get().isOldBirthdaysUrl(url)) {
            pageNumber = 0;
        } else if (AppUrlHandler.get().isRecentlyJoinedUrl(url)) {
            pageNumber = 1;
        } else {
            pageNumber = -1;
        }
        ActivitiesRouter.gotoSpecialFriendsListing((BetterActivity) getContext(), pageNumber, getModel());
    }

    @Override
    public final void onClick(View v) {
        StaticTools.setLatestSuggestionTapped(getModel());
        if (ProfileLazyLoadingImageView.class.isInstance(v)) {
            Object tag = v.getTag();
            if (tag != null) {
                if (INVITE_MORE_TAG.equals(tag)) {
                    ActivitiesRouter.gotoFriendsInvite((BetterActivity) getContext());
                } else if (SHOW_ALL_TAG.equals(tag)) {
                    onShowAll();
                } else if (LightContact.class.isInstance(tag)) {
                    LightContact friend = (LightContact) tag;
                    HomeTemplate35Helper.onSingleFriendTap((BetterActivity) getContext(), getModel(), friend);
                }
            }

        } else {
            onShowAll();
        }
    }

    /**
     * This must return the filled slot array, because it is read when the view is attached.
     */
    protected abstract ProfileLazyLoadingImageView[] getFriendSlots();

    public static abstract class Model extends HomeTemplateModel {

        private static final long serialVersionUID = 5343606123443557538L;

        private final LightContact[] friends;
        private final String actionOnSelectSingleFriend;

        public Model(String icon, LightContact[] friends, String title, String titleTextColor, String footer, String action,
                String actionOnSelectSingleFriend, String eventId, String campaignId) {
            super(icon, title, titleTextColor, footer, action, eventId, campaignId);
            this.friends = friends;
            this.actionOnSelectSingleFriend = actionOnSelectSingleFriend;
        }

        public final LightContact[] getFriends() {
            return friends;
        }

        public final String getActionOnSelectSingleFriend() {
            return actionOnSelectSingleFriend;
        }

        public boolean isReminder() {
            return AppUrlHandler.get().isReminderUrl(getAction());
        }

        /**
         * The friend count picks the row: 1 gives the single-friend overlay row, which alone uses
         * mainPicture; 2 gives the two-slot row; 3 or 4 the four-slot row; 5 or 6 the five-slot
         * row; 7 the seven-slot row; and 8 or more the eight-slot row. Six friends thus land in
         * five slots, showing four friends and "+2".
         */
        public static HomeTemplateModel generateModel(String icon, String mainPicture, LightContact[] friends, String title,
                String titleTextColor, String footer, String action, String actionOnSelectSingleFriend, String eventId,
                String campaignId) {
            final HomeTemplateModel result;
            switch (friends.length) {
            case 0:
                // With no friends, null is returned whenever the DebugUtils call returns, so
                // callers must be ready for a null model.
                DebugUtils.throwIllegalStateInCaseOfDebug("You should have at least one friend defined!");
                result = null;
                break;
            case 1:
                result = new HomeTemplate35SingleFriendWithOverlay.Model(icon, mainPicture, friends[0], title, titleTextColor,
                        footer, action, eventId, campaignId);
                break;
            case 2:
                result = new HomeTemplate35Friends2Slots.Model(icon, friends, title, titleTextColor, footer, action,
                        actionOnSelectSingleFriend, eventId, campaignId);
                break;
            case 3:
            case 4:
                result = new HomeTemplate35Friends4Slots.Model(icon, friends, title, titleTextColor, footer, action,
                        actionOnSelectSingleFriend, eventId, campaignId);
                break;
            case 7:
                result = new HomeTemplate35Friends7Slots.Model(icon, friends, title, titleTextColor, footer, action,
                        actionOnSelectSingleFriend, eventId, campaignId);
                break;
            case 5:
            case 6:
                result = new HomeTemplate35Friends5Slots.Model(icon, friends, title, titleTextColor, footer, action,
                        actionOnSelectSingleFriend, eventId, campaignId);
                break;
            default:
                result = new HomeTemplate35Friends8Slots.Model(icon, friends, title, titleTextColor, footer, action,
                        actionOnSelectSingleFriend, eventId, campaignId);
            }
            return result;
        }
    }

}
