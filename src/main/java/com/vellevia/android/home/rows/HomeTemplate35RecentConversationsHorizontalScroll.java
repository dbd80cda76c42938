/*
 * A home-feed row that lists recent conversation partners as a horizontally scrolling strip of
 * circular avatars with first names, followed by a "New" tile for starting a conversation. A
 * shared static MODEL loads the contacts on an AsyncTask, and an AtomicBoolean keeps to one load
 * at a time; when the load finishes, the model hands itself back to the view that asked for it. A
 * reload runs when the row turns visible and, while the row is attached, whenever the
 * conversations content URI reports a change. bindModel rebuilds every tile from scratch. onClick
 * routes by tag to a single conversation or to friend selection, and the Model hides the row below
 * two contacts.
 */
package com.vellevia.android.home.rows;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.custom_views.ProfileLazyLoadingCircularImageView;
import com.vellevia.android.custom_views.ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.sqlite.Providers;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.LightContact;
import com.vellevia.models.UserSuggestionsResponseV3;

import java.util.concurrent.atomic.AtomicBoolean;

public class HomeTemplate35RecentConversationsHorizontalScroll extends AbstractHomeTemplate<HomeTemplate35RecentConversationsHorizontalScroll.Model> implements RowFactory.RowViewIf<HomeTemplate35RecentConversationsHorizontalScroll.Model>, View.OnClickListener {

    private static final long serialVersionUID = 6731584109044631102L;

    private final TextView headerTitle;
    private final LinearLayout friendsContainer;

    private int position;

    /**
     * The shared instance starts with an empty array, so it stays hidden until a load returns at
     * least two contacts; the second argument is stored as the single-friend action.
     */
    public static final Model MODEL = new Model(new LightContact[0], "tt://giphts", "recent_friends_with_conversations");

    final int 	friendNameTextSize = 26;
    final int 	friendNameMarginTopBottom = 12;
    final int 	friendCircleSize = 120;
    final int 	 middleSectionHeight = 194;
    final int    titleHeight = 42;
    /**
     * In design units: 194 + 42 = 236 for the whole container.
     */
    final int    containerHeight = middleSectionHeight + titleHeight;

    public HomeTemplate35RecentConversationsHorizontalScroll(Context context) {
        this(context, null, 0);
    }

    public HomeTemplate35RecentConversationsHorizontalScroll(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeTemplate35RecentConversationsHorizontalScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);


        LayoutInflater.from(getContext()).inflate(R.layout.v3_5_home_template_suggested_friends_horizontal_scroll, this, true);

        headerTitle = (TextView) findViewById(R.id.header_title);

        // container (Height, Width included)
        UiUtils.fixViewSize((RelativeLayout) findViewById(R.id.container), 640, containerHeight);

        // Height(included)
        UiUtils.fixViewSize(headerTitle, 598, titleHeight);

        // fonts
        UiUtils.fixFont(headerTitle, TypeFaces.createRobotoCondensedBold(context), 30, R.color.v3_333333, context);

        // Pads the title by 8 height units on each side.
        int padding = UiUtils.toAndroidHeightLength(8);
        headerTitle.setAllCaps(true);
        headerTitle.setPadding(padding, 0, padding, 0);
        // The literal 194 matches middleSectionHeight.
        UiUtils.fixViewSize((HorizontalScrollView) findViewById(R.id.scrollview), 640, 194);
        friendsContainer = (LinearLayout) findViewById(R.id.friends_container);

        // Only the row itself gets the listener here; the contact and New tiles receive it in
        // bindModel.
        addOnClickListener();
    }

    @Override public void setPosition(int position) {
        this.position = position;
    }

    @Override public int getPosition() {
        return this.position;
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        if (visibility== View.VISIBLE) {
            // The reload goes through the bound model and passes this view, so the result rebinds
            // this row.
            this.model.recalculate(this);
        }
    };

    @Override protected void onAttachedToWindow() {
        // notifyForDescendants is true, so changes under child URIs also trigger a reload; the
        // matching unregister in onDetachedFromWindow keeps the observer from outliving the
        // attachment.
        getContext().getContentResolver().registerContentObserver(Providers.URI_CONVERSATIONS, true, observer);
        super.onAttachedToWindow();
    }

    @Override protected void onDetachedFromWindow() {
        getContext().getContentResolver().unregisterContentObserver(observer);
        super.onDetachedFromWindow();
    }

    /**
     * The Handler is created on the thread building the view, so onChange is delivered there and
     * the AsyncTask below starts from that thread.
     */
    private final ContentObserver observer = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // The observer reloads the static MODEL, not this.model, and rebinds this view with
            // the result.
            MODEL.recalculate(HomeTemplate35RecentConversationsHorizontalScroll.this);
        }

    };

    @Override
    public void bindModel(Model model) {
        HomeTemplate35Helper.setModel((RelativeLayout) findViewById(R.id.container), model);
        HomeTemplate35Helper.setHeaderTitle(headerTitle, model.getTitle(), model.getTitleTextColor());
        // Clearing first keeps repeated binds from stacking duplicate tiles.
        friendsContainer.removeAllViews();
        // The header uses the argument model, while the tiles come from the field this.model.
        for (LightContact friend : this.model.getFriends()) {

            LinearLayout friendLinear = new LinearLayout(getContext());
            friendLinear.setOrientation(LinearLayout.VERTICAL);

            // The view is added to its parent before it is sized, so it gets the parent's own
            // LayoutParams type; the cast to LinearLayout.LayoutParams below depends on friendView
            // likewise being added to a LinearLayout first.
            friendsContainer.addView(friendLinear);

            UiUtils.fixViewSize(friendLinear, 144, 194);

            // The contact tag is what onClick tests for to open that conversation.
            friendLinear.setTag(friend);
            friendLinear.setClickable(true);
            friendLinear.setOnClickListener(this);

            ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent friendView = new ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent(getContext(), null);

            friendLinear.addView(friendView);

            UiUtils.fixViewSize(friendView, friendCircleSize, friendCircleSize);

            int margin = UiUtils.toAndroidLength(12);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) friendView.getLayoutParams();

            params.setMargins(margin, 0, margin, 0);

            friendView.setFriendInitials(friend.getBackgroundColor(), friend.getInitials());

            friendView.load(
                    friend.getProfileImageUrlLarge(),
                    R.drawable.v3_home_friend_circle_placeholder,
                    R.drawable.list_no_photo_grey,
                    false);

            TextView text = new TextView(getContext());
            friendLinear.addView(text);

            // Converts 26 height units to pixels, which is why the size is applied with
            // COMPLEX_UNIT_PX.
            int height = UiUtils.toAndroidHeightLength(friendNameTextSize);

            UiUtils.fixViewSize(text, 144, 50);

            text.setGravity(Gravity.CENTER);
            text.setTypeface(TypeFaces.createDefaultLight(getContext()));
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, height);
            text.setTextColor(Color.BLACK);
            text.setEllipsize(TextUtils.TruncateAt.END);
            text.setSingleLine(true);

            text.setText(friend.getFirstName());

            // Names longer than 10 characters are cut to 8 plus "...", so "Maximiliano" (11) shows
            // as "Maximili..."; names of 10 or fewer are shown whole.
            if (friend.getFirstName().length()>10) {
                CharSequence subText = text.getText().subSequence(0, 8)+"...";
                text.setText(subText);
            }

            margin = UiUtils.toAndroidLength(12);

            text.setPadding(margin, 0, margin, 0);
        }

        // The New tile is always appended, even when there are no contacts.
        LinearLayout friendLinear = new LinearLayout(getContext());
        friendLinear.setOrientation(LinearLayout.VERTICAL);

        friendsContainer.addView(friendLinear);

        UiUtils.fixViewSize(friendLinear, 144, 194);

        // This string tag is matched with equals in onClick.
        friendLinear.setTag(TAG_NEW_CONVERSATION);
        friendLinear.setClickable(true);
        friendLinear.setOnClickListener(this);

        ProfileLazyLoadingCircularImageView friendView = new ProfileLazyLoadingCircularImageView(getContext(), null);

        friendLinear.addView(friendView);

        UiUtils.fixViewSize(friendView, friendCircleSize, friendCircleSize);

        int margin = UiUtils.toAndroidLength(12);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) friendView.getLayoutParams();

        params.setMargins(margin, 0, margin, 0);

        // A light grey circle with "+" stands in for a photo; no image load is issued for this
        // tile.
        friendView.setFriendInitials(getContext().getResources().getColor(R.color.v3_e1e1e1), "+");


        TextView text = new TextView(getContext());
        friendLinear.addView(text);

        int height = UiUtils.toAndroidHeightLength(friendNameTextSize);

        UiUtils.fixViewSize(text, 144, 50);

        text.setGravity(Gravity.CENTER);
        text.setTypeface(TypeFaces.createDefaultLight(getContext()));
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, height);
        text.setTextColor(Color.BLACK);
        text.setEllipsize(TextUtils.TruncateAt.END);

        text.setText("New");

        margin = UiUtils.toAndroidLength(12);

        text.setPadding(margin, 0, margin, 0);
    }

    /**
     * Reloads the shared MODEL without a view, so the result is stored but nothing is rebound.
     */
    public static final void recalculateModelOnly() {
        MODEL.recalculate(null);
    }

    public static class Model extends HomeTemplateModel {
        private static final long serialVersionUID = 5343606123443557538L;

        private final AtomicBoolean isRecalculating = new AtomicBoolean(false);

        /**
         * Not final: onPostExecute replaces this array after each load.
         */
        private LightContact[] friends;

        private final String actionOnSelectSingleFriend;

        public Model(LightContact[] contacts, String actionOnSelectSingleFriend, String id) {
            // All header fields are null, and the campaign id is fixed.
            super((String)null /* icon */,
                    (String)null /* title */,
                    (String)null /* title color */,
                    (String)null /* footer */,
                    (String)null /* action */, id,
                    "recent_conversations");

            this.friends = contacts;
            this.actionOnSelectSingleFriend = actionOnSelectSingleFriend;
        }

        private void recalculate(final HomeTemplate35RecentConversationsHorizontalScroll viewToUpdate) {
            // only one reload of the recent conversations at a time
            if (this.isRecalculating.compareAndSet(false, true)) {
                new AsyncTask<Void, Void, LightContact[]>() {

                    @Override
                    protected LightContact[] doInBackground(Void... params) {
                        // Runs on the background thread; the assignment to friends happens later
                        // in onPostExecute on the starting thread.
                        return UserSuggestionsResponseV3.getRecentConversationsAsFriendsArray();
                    }

                    @Override
                    protected void onPostExecute(LightContact[] result) {
                        super.onPostExecute(result);
                        // A null result becomes an empty array, so friends is never null after a
                        // load, and isHidden then reports true.
                        Model.this.friends = result!=null ? result : new LightContact[0];
                        // The flag is cleared before rebinding, so a reload triggered by the
                        // rebind can start.
                        Model.this.isRecalculating.set(false);
                        if (viewToUpdate!=null) {
                            viewToUpdate.setModel(Model.this);
                        }
                    }

                    @Override
                    protected void onCancelled() {
                        super.onCancelled();
                        // A cancelled task must also clear the flag, or no later load could ever
                        // start.
                        Model.this.isRecalculating.set(false);
                    }

                }.execute();
            }
        }

        @Override public boolean isHidden() {
            // Zero or one contact hides the row; two or more shows it.
            return this.friends==null || this.friends.length<2;
        }

        public LightContact[] getFriends() {
            return friends;
        }

        public String getActionOnSelectSingleFriend() {
            return actionOnSelectSingleFriend;
        }

        @Override
        public RowFactory.RowModelIf.Type getType() {
            return RowFactory.RowModelIf.Type.HOME_TEMPLATE_FRIENDS_HORIZONTAL_SCROLL;
        }
    }

    public void addOnClickListener() {
        setClickable(true);
        setOnClickListener(this);
    }

    private static final String TAG_NEW_CONVERSATION = "Conversation";

    @Override public void onClick(View v) {
        try {
            StaticTools.setLatestSuggestionTapped(this.model);
            // Checks run in this order: a contact tag, then the New tag, then the header or footer
            // id. Any other view, including one with a null tag, only records the tap above.
            if (LightContact.class.isInstance(v.getTag())) {
                LightContact contact = (LightContact) v.getTag();
                Statistics.onHomeSuggestionTap(this.model);
                ActivitiesRouter.gotoSignleConversation((BetterActivity)getContext(), contact.getUserConversationId());
             } else if (TAG_NEW_CONVERSATION.equals(v.getTag())) {
                Statistics.onHomeSuggestionMoreTap(this.model);
                ActivitiesRouter.gotoSelectFriends((BetterActivity)getContext());
                // Marks in preferences that the conversation is being created from the home
                // screen, after navigation has started.
                VelleviaSharedPreferences.setFromCreateConversationFromHome();
            }else {
                switch(v.getId()) {
                    // Header and footer taps act like the New tile.
                    case R.id.header :
                    case R.id.footer :
                        Statistics.onHomeSuggestionMoreTap(this.model);
                        ActivitiesRouter.gotoSelectFriends((BetterActivity)getContext());
                        VelleviaSharedPreferences.setFromCreateConversationFromHome();
                        return;
                }
            }
        } catch (Exception e){
            // Any failure is sent to BugHandler and the tap is swallowed; there is no Logger check
            // here.
            BugHandler.sendException(e);
        }
    }

}
