/*
 * Renders a feedback entry in a conversation: a container holding markdown text, a time stamp, an
 * icon and an optional card thumbnail. init inflates the layout and fixes sizes and fonts.
 * _setModel stores the model and highlights new rows with a delayed background transition. It then
 * fills the views and makes the container clickable when the row has an action. _onClick adds two
 * query parameters to that action, opens it through AppUrlHandler from the hosting
 * SingleConversationActivityCursor, and reports a change to the row's thread to StaticTools.
 */
package com.vellevia.android.conversation_single;

import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.routing.AppUrlHandler;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.custom_views.LazyLoadingImageView;
import com.vellevia.android.custom_views.LazyLoadingImageViewWithCorner;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.ConverrsationRowLight;
import com.vellevia.models.LightContact;
import com.vellevia.models.LightVellevia;

public class SingleConversationFeedbackRow extends AbstractSingleConversationRow {

    private static final long serialVersionUID = -312934435082528378L;

    LinearLayout linear;

    LinearLayout linearIndicator;

    TextView textMessage, textMessageSecond, textTime;

    LazyLoadingImageView imageIcon;

    LazyLoadingImageViewWithCorner imageVellevia;

    /**
     * Kept from the last _setModel call so that _onClick can read the row's action.
     */
    private Model model;

    public SingleConversationFeedbackRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SingleConversationFeedbackRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SingleConversationFeedbackRow(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.v3_single_conversation_row_feedback, this, true);

        linear = (LinearLayout) findViewById(R.id.containers);
        linear.setBackgroundResource(R.drawable.v3_single_conversation_feedback_background);
        UiUtils.fixViewSize(linear, 600, Integer.MIN_VALUE);

        textMessage = (TextView) findViewById(R.id.textView_feedback_text);
        imageIcon = (LazyLoadingImageView) findViewById(R.id.imageView_feedback_icon);
        imageVellevia = (LazyLoadingImageViewWithCorner) findViewById(R.id.imageView_feedback_vellevia);

        UiUtils.fixFont(textMessage, TypeFaces.createDefaultLight(getContext()), 24, R.color.v3_919191, getContext());

        UiUtils.fixViewSize(imageIcon, 58, 58);

        UiUtils.fixViewSize(imageVellevia, 138, 54);

        textTime = (TextView) findViewById(R.id.textView_feedback_time);
        UiUtils.fixFont(textTime, TypeFaces.createDefaultLight(getContext()), 24, R.color.v3_919191, getContext());
    }

    @Override
    public void _setModel(Model model) {
        this.model = model;

        ConverrsationRowLight conv = model.getConversationRow();

        // The plain background is reset on every bind, so a transition drawable left by an earlier
        // model does not carry over; a new row then swaps in the transition drawable that
        // hightLightView animates.
        linear.setBackgroundResource(R.drawable.v3_single_conversation_feedback_background);

        if (model.getConversationRow().isNew()) {
            linear.setBackgroundResource(R.drawable.transition_hightlight_feedback);
            // The new flag is cleared at bind time, so a later bind of the same row skips the
            // highlight.
            model.getConversationRow().resetNew();
            hightLightView(linear, model);
        }

        String stringText = null;
        // When "~~" occurs after the first character, the text is split on it and the pieces are
        // joined with nothing between them. For example, "Hello~~world" becomes "Helloworld"
        // before markdown parsing.
        if (conv.getText().indexOf("~~") > 0) {
            String[] splitText = conv.getText().split("~~");

            for (int turn = 0; turn < splitText.length; turn++) {
                if (turn == 0) {
                    stringText = splitText[turn];
                } else {
                    stringText = stringText + splitText[turn];
                }
            }

            textMessage.setText(UiUtils.parseMarkdown(getContext(), stringText));
        } else {
            stringText = conv.getText();

            SpannableStringBuilder spannableString = UiUtils.parseMarkdown(getContext(), stringText);

            textMessage.setText(spannableString);

        }

        // The container gets a click listener only when the row has a non-empty action, and
        // _onClick checks that condition again.
        if (!CommonUtils.isEmptyOrNull(model.getConversationRow().getAction())) {
            linear.setOnClickListener(this);
        }

        textTime.setText(CommonUtils.formatConversationDate(model.getDate(), getContext()));

        String icon = conv.getIcon();

        // An icon equal to this literal empty-data JSON is treated the same as a null icon.
        if (icon != null && !icon.equals("{\"data\":[]}"))
            imageIcon.load(icon, 0);
        else {
            /* Set icon as the other user's profile */
            LightContact contact = conv.getOtherUser();
            imageIcon.load(contact.getProfileImageUrlLarge(), R.drawable.v3_home_friend_circle_placeholder, R.drawable.v3_home_friend_circle_placeholder);
        }

        /* ACTUAL Vellevia */
        int cardId = conv.getVelleviaCardId();

        // A card id of -1 means the row has no Vellevia card, so the card image is hidden.
        if (cardId == -1)
            imageVellevia.setVisibility(View.GONE);
        else {
            imageVellevia.load(LightVellevia.getThumbLarge(cardId), android.R.color.darker_gray);
            imageVellevia.setVisibility(View.VISIBLE);
        }
    }

    private void hightLightView(final View view, final Model model) {
        // new Handler() is bound to the calling thread's Looper, so the runnable runs on that
        // thread about 500 ms later and starts a 1500 ms transition.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                try {

                    // The type check matters because a rebind within the delay resets the
                    // background to the plain drawable, which is not a TransitionDrawable.
                    if (TransitionDrawable.class.isInstance(view.getBackground())) {
                        ((TransitionDrawable) view.getBackground()).startTransition(1500);
                    }
                    model.getConversationRow().resetNew();
                } catch (Exception ex) {
                    // Failures are logged only when Logger.LOG is set and are otherwise ignored.
                    if (Logger.LOG)
                        Logger.report(getClass(), "hightLightView", ex, "It is not that important!");
                }
            }
        }, 500);
    }

    @Override
    public void _onClick(View v) {
        String action = model.getConversationRow().getAction();
        if (!CommonUtils.isEmptyOrNull(action)) {

            // Nothing happens unless the context is a SingleConversationActivityCursor; that
            // activity shows the progress state and is passed to the URL handler.
            if (SingleConversationActivityCursor.class.isInstance(getContext())) {

                SingleConversationActivityCursor _activity = (SingleConversationActivityCursor) getContext();
                _activity.startFeedbackActionProgress();

                // The separator is chosen so the new parameters join any existing query. An action
                // "a" becomes "a?broadcastMessageOnComplete=...&skipManualInvitation=true", while
                // "a?x=1" is followed by "&broadcastMessageOnComplete=..." instead.
                if (!action.contains("?")) {
                    action += "?";
                } else {
                    action += "&";
                }
                action += "broadcastMessageOnComplete=com.android.vellevia.FEEDBACK_ACTION_COMPLETED";

                action += "&";
                action += "skipManualInvitation=true";

                AppUrlHandler.get().gotoUrl(action, _activity);

                // The thread change is reported only for a non-null, non-empty thread id.
                final String threadId = model.getConversationRow().getThreadId();
                if (threadId != null && threadId.length() > 0) {
                    StaticTools.onThreadConversationChange(threadId);
                }

            }

        }
    }
}
