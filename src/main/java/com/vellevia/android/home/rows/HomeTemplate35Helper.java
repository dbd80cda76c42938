/*
 * Shared helpers that size, style, fill and handle taps for the home template rows. Row
 * constructors call fixContainer once to lay out the common container, icon, header and footer.
 * bindModel then calls setModel, setFooterModel and setHeaderTitle, and rows with vellevia slots
 * add setPinnattasModel, which fills each slot through setVelleviaModel. Slot views keep their
 * LightVellevia as the view tag, and row click handlers use that tag to tell a vellevia tap from a
 * row tap. The tap helpers record statistics, mark the suggestion as consumed and navigate,
 * sending any exception to BugHandler instead of letting it escape.
 */
package com.vellevia.android.home.rows;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.routing.AppUrlHandler;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.custom_views.LazyLoadingBadgedVelleviaImageView;
import com.vellevia.android.custom_views.LazyLoadingImageView;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.LightContact;
import com.vellevia.models.LightVellevia;

import java.util.Arrays;
import java.util.List;

public class HomeTemplate35Helper {

    /**
     * setModel looks up this tag to find the optional "new" indicator in a row's layout.
     */
    public static final String TAG_INDICATOR_NEW = "INDICATOR_NEW";

    public static void setHeaderTitle(TextView headerTitle, String title, String color) {
        headerTitle.setText(title);
        // Color.parseColor throws on a string it cannot parse, and any such failure leaves the
        // title black.
        try {
            headerTitle.setTextColor(Color.parseColor(color));
        } catch (Exception e) {
            headerTitle.setTextColor(Color.BLACK);
        }
    }

    public static void setFooterModel(View footer, String content) {
        TextView footerTextView = (TextView) footer.findViewById(R.id.footer_text);
        // A null footer becomes an empty string, so text from an earlier bind does not remain.
        footerTextView.setText(content == null ? "" : content);
    }

    public static void setModel(RelativeLayout container, HomeTemplateModel model) {
        View icon = container.findViewById(R.id.icon);
        // The icon is loaded only when the view is a LazyLoadingImageView and the model has an
        // icon. Otherwise the current image stays, which lets a caller set its own icon
        // afterwards.
        if (LazyLoadingImageView.class.isInstance(icon)) {
            if (model.getIcon() != null) {
                ((LazyLoadingImageView) icon).load(model.getIcon(), null, null);
            }
        }
        View indicatorView = container.findViewWithTag(TAG_INDICATOR_NEW);
        // Layouts without a view carrying the tag skip the indicator entirely.
        if (indicatorView != null) {
            if (model.isNew()) {
                indicatorView.setAlpha(1);
                indicatorView.setVisibility(View.VISIBLE);
                // The indicator starts fully opaque and fades to transparent over 4000 ms, while
                // its visibility stays VISIBLE.
                indicatorView.animate().alpha(0).setDuration(4000).start();
            } else {
                // A model that is not new hides the indicator at once, with no fade.
                indicatorView.setAlpha(0);
                indicatorView.setVisibility(View.GONE);
            }
        }
    }

    public static void fixContainer(Context ctx, int containerHeightIphone, RelativeLayout container, ImageView icon, TextView headerTitle,
                                    View footer, TextView footerText) {
        // All sizes here go through UiUtils in one design scale where the row is 640 wide; only
        // the container height differs between rows.
        UiUtils.fixPositionTopLeft(container, 23, 0);
        UiUtils.fixViewSize(container, 640, containerHeightIphone);
        UiUtils.fixViewSize(icon, 42, 42);
        UiUtils.fixPositionTopLeft(icon, 0, 0);
        // 598 plus the 42-wide icon fills the 640 width.
        UiUtils.fixViewSize(headerTitle, 598, 42);
        UiUtils.fixFont(headerTitle, TypeFaces.createRobotoCondensedBold(ctx), 30, R.color.v3_333333, ctx);
        // Design lengths are converted through toAndroidHeightLength before they are used as
        // padding.
        final int sideMargins = UiUtils.toAndroidHeightLength(8);
        headerTitle.setAllCaps(true);
        headerTitle.setPadding(sideMargins /*left*/, 0 /*top*/, sideMargins /*right*/, 0 /*bottom*/);

        footerText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        UiUtils.fixViewSize(footer, 640, 100);
        // The footer shows at most two lines, and any overflow is cut off with an ellipsis at the
        // end.
        footerText.setMaxLines(2);
        footerText.setEllipsize(TextUtils.TruncateAt.END);
        footerText.setBackgroundResource(R.drawable.shadow_background);
        UiUtils.fixFont(footerText, TypeFaces.createDefaultLight(ctx), 30, R.color.v3_333333, ctx);
        footerText.setAllCaps(false);
        // Both the added spacing and the multiplier are 0.8, which tightens the gap between the
        // two footer lines.
        footerText.setLineSpacing(0.8f /*spacing*/, 0.8f /*multi*/);
        final int sideMargins2 = UiUtils.toAndroidHeightLength(18);
        final int bottomMargins = UiUtils.toAndroidHeightLength(10);
        footerText.setPadding(sideMargins2 /*left*/, 0 /*top*/, sideMargins2 /*right*/, bottomMargins /*bottom*/);
    }

    /**
     * When pinnattas plus more exceed the slots, the last slot becomes a counter. For example, 2
     * slots, 3 pinnattas and more 0 give 3 - 2 + 1 + 0 = 2, counting the vellevia that slot covers
     * plus the one not shown. With 1 vellevia and more 2 the counter is 1 - 2 + 1 + 2 = 2.
     */
    public static void setPinnattasModel(LazyLoadingBadgedVelleviaImageView[] slots, LightVellevia[] pinnattas, int more) {
        // The loop stops at whichever is shorter. With 3 pinnattas and 2 slots only the first two
        // are set, and then the last slot is turned into a counter below.
        for (int i = 0; i < pinnattas.length && i < slots.length; i++) {
            setVelleviaModel(slots[i], pinnattas[i]);
        }
        if (slots.length < pinnattas.length + more) {
            // A null tag marks the counter slot, so row click handlers treat a tap on it as a row
            // tap rather than a vellevia tap.
            slots[slots.length - 1].setTag(null);
            slots[slots.length - 1].setMoreCounter(pinnattas.length - slots.length + 1 + more);
        }
    }

    public static void setVelleviaModel(LazyLoadingBadgedVelleviaImageView velleviaView, LightVellevia vellevia) {
        if (VelleviaSharedPreferences.isPremium(VelleviaApplication.get())) {
            velleviaView.setBadges(false, false, vellevia.isOnSales(), false, false, false);
        } else {
            velleviaView.setBadges(false, vellevia.isPremium(), vellevia.isOnSales(), false, false, false);
        }
        if (VelleviaSharedPreferences.isPremium(VelleviaApplication.get())) {
            velleviaView.setBadges(false, false, false, false, false, false);
        } else {
            velleviaView.setBadges(false, vellevia.isPremium(), false, false, false, false);
        }
        // The slot loads the landscape thumbnail with a placeholder, then keeps the vellevia as
        // its tag for click handling.
        velleviaView.load(vellevia.getThumbLandscape(), R.drawable.v3_home_vellevia_placeholder);
        velleviaView.setTag(vellevia);
    }

    /**
     * Only the vellevia id is passed on, wrapped in a mock vellevia. The view is dimmed to half
     * alpha and restored after 1000 ms as tap feedback.
     */
    public static void onSignleVelleviaTap(final BetterActivity ctx, final View v, HomeTemplateModel model, LightVellevia vellevia) {
        try {
            v.setAlpha(0.5f);
            Statistics.onHomeSuggestionTap(model);
            VelleviaSharedPreferences.setFromSuggestionConsumed();
            List<LightVellevia> pinnattas = Arrays.asList(LightVellevia.mockVellevia(vellevia.getId()));
            // A null related category id is passed on as null rather than as the string "null".
            String categoryId = model.getRelatedCategoryId() == null ? null : model.getRelatedCategoryId().toString();
            String keyword = model.getRelatedKeyword();
            ActivitiesRouter.gotoSendVellevia47(ctx, pinnattas, vellevia.getId(), false, categoryId, keyword, vellevia.getCategory());
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setAlpha(1);
                }
            }, 1000);
        } catch (Exception e) {
            BugHandler.sendException(e);
        }
    }

    public static void onSingleFriendTap(BetterActivity ctx, final HomeTemplate35FriendsAbstract.Model model, final LightContact friend) {
        // The action is built before statistics are recorded, so a failure in buildAction skips
        // both the statistics and the navigation; the exception goes to BugHandler.
        try {
            String action = buildAction(model, friend);
            Statistics.onHomeSuggestionTap(model);
            VelleviaSharedPreferences.setFromSuggestionConsumed();
            AppUrlHandler.get().gotoUrl(action, ctx);
        } catch (Exception e) {
            BugHandler.sendException(e);
        }
    }

    public static String buildAction(HomeTemplate35FriendsAbstract.Model model, LightContact selectedFriend) {
        String threadId = selectedFriend.getUserConversationId();
        String action = model.getActionOnSelectSingleFriend();
        // The conversation shortcut needs both a non-empty conversation id and an action
        // containing "threads". A null action always falls through to the store URL branch.
        if (!CommonUtils.isEmptyOrNull(threadId) && action != null && action.contains("threads")) {
            // So the selected action will be to open the single conversation
            action = AppUrlHandler.buildShowSingleConversationUrl(threadId);
        } else if (action != null) {
            // Otherwise the selected friend is appended to the given action
            action = AppUrlHandler.appendSelectFriends(action, selectedFriend);
        } else {
            // So the selected action will be to open the store for this friend
            action = AppUrlHandler.appendSelectFriends(AppUrlHandler.buildShowStoreUrl(), selectedFriend);
        }
        // For reminder models, a follow-up sendVellevia action is chained after the chosen one. It
        // carries the campaign id and the original suggestion id as metadata.
        if (model.isReminder()) {
            String campaignId = model.getCampaignId();
            String suggestionId = model.getOriginalId();
            String nextAction = "tt://sendVellevia?" +
                    "velleviaId=" + 716 + "&" +
                    "customData=" + "{\"text1\":\"hello!\",\"card\":\"\"}&" +
                    "metadata=" + "{\"campaignId\":\"" + campaignId + "\",\"suggestionId\":\"" + suggestionId + "\"}&" +
                    "skipManualInvitation=true";
            // The same selected friend is added to the follow-up before it is attached as the next
            // action.
            nextAction = AppUrlHandler.appendSelectFriends(nextAction, selectedFriend);
            action = AppUrlHandler.appendNextActionToUri(action, nextAction);
        }
        return action;
    }
}
