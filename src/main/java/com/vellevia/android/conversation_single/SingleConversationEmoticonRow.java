/*
 * Renders a conversation row that shows an emoticon image, either on the incoming side (image,
 * next to the sender photo) or on the outgoing side (imageOutgoing). init inflates the layout and
 * looks up the row views inherited from the base row, then fixes their sizes, margins and fonts.
 * It also gives each image view a Picasso Target that resizes the view from the loaded bitmap's
 * aspect ratio at a fixed width. _setModel picks the side, loads the emoticon preview or a
 * placeholder, and sets the status icon. _onClick opens the row's emoticon in the EmoticonView of
 * the hosting fragment.
 */
package com.vellevia.android.conversation_single;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.custom_views.EmoticonView;
import com.vellevia.android.custom_views.LazyLoadingImageView;
import com.vellevia.android.custom_views.ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.GetEmoticonsResponse;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class SingleConversationEmoticonRow extends AbstractSingleConversationRow {

    private static final long serialVersionUID = -312934435082528378L;

    /**
     * Width given to both emoticon views, and the base from which their heights are scaled once a
     * bitmap loads.
     */
    private static final int EMOTICON_SIZE = 134;

    /**
     * image shows incoming emoticons and imageOutgoing shows outgoing ones; _setModel makes one
     * visible and hides the other on each call.
     */
    private LazyLoadingImageView image, imageOutgoing;


    /**
     * Container of the sender photo; init sets its left margin, and its height follows the loaded
     * incoming emoticon.
     */
    private RelativeLayout relative_sender;

    public SingleConversationEmoticonRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SingleConversationEmoticonRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SingleConversationEmoticonRow(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        // Attaching with true puts the inflated views under this row, so every findViewById call
        // below depends on this running first.
        LayoutInflater.from(getContext()).inflate(R.layout.v3_single_conversation_row_emoticon, this, true);

        // The row registers itself as its own click and long-click listener.
        setOnClickListener(this);
        setOnLongClickListener(this);

        wrapper = findViewById(R.id.wrapper);
        arrow_incoming = findViewById(R.id.arrow_incoming);
        arrow_outgoing = findViewById(R.id.arrow_outgoing);
        image = (LazyLoadingImageView) findViewById(R.id.image);
        imageOutgoing = (LazyLoadingImageView) findViewById(R.id.image_outgoing);
        incoming_date = (TextView) findViewById(R.id.incoming_date);
        outgoing_date = (TextView) findViewById(R.id.outgoing_date);
        incoming_status = (ImageView) findViewById(R.id.incoming_status);
        outgoing_status = (ImageView) findViewById(R.id.outgoing_status);

        senderImage = (ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent) findViewById(R.id.sender_image);
        relative_sender = (RelativeLayout) findViewById(R.id.sender_image_relative);

        UiUtils.fixViewSize(senderImage, 67, 67);

        UiUtils.fixViewSize(arrow_incoming, 8, Integer.MIN_VALUE);
        UiUtils.fixViewSize(arrow_outgoing, 8, Integer.MIN_VALUE);

        // These casts assume the parent layouts supply MarginLayoutParams; the margins are changed
        // in place on the existing params objects.
        ViewGroup.MarginLayoutParams sender_p = (ViewGroup.MarginLayoutParams) relative_sender.getLayoutParams();
        sender_p.leftMargin = UiUtils.toAndroidLength(22);

        ViewGroup.MarginLayoutParams arrow_in = (ViewGroup.MarginLayoutParams) arrow_incoming.getLayoutParams();
        arrow_in.leftMargin = UiUtils.toAndroidLength(8);

        ViewGroup.MarginLayoutParams arrow_out = (ViewGroup.MarginLayoutParams) arrow_outgoing.getLayoutParams();
        arrow_out.rightMargin = UiUtils.toAndroidLength(8);


        UiUtils.fixViewSize(wrapper, Integer.MIN_VALUE, Integer.MIN_VALUE);
        wrapper.getLayoutParams().width = LayoutParams.MATCH_PARENT;
        wrapper.getLayoutParams().height = LayoutParams.WRAP_CONTENT;

        MarginLayoutParams mlp2 = (MarginLayoutParams) wrapper.getLayoutParams();
        mlp2.setMargins(0, UiUtils.toAndroidLength(34), 0, UiUtils.toAndroidLength(4));

        MarginLayoutParams mlpID = (MarginLayoutParams) incoming_date.getLayoutParams();
        mlpID.setMargins(0, 0, 0, UiUtils.toAndroidLength(34));
        MarginLayoutParams mlpOS = (MarginLayoutParams) outgoing_status.getLayoutParams();
        mlpOS.setMargins(0, 0, 0, UiUtils.toAndroidLength(34));
        MarginLayoutParams mlpIS = (MarginLayoutParams) incoming_status.getLayoutParams();
        mlpIS.setMargins(0, 0, UiUtils.toAndroidLength(22), 0);
        MarginLayoutParams mlpOD = (MarginLayoutParams) outgoing_status.getLayoutParams();
        mlpOD.setMargins(UiUtils.toAndroidLength(22), 0, 0, 0);

        // The width is fixed at EMOTICON_SIZE while the height stays WRAP_CONTENT until the Target
        // below sets an exact height from the bitmap.
        UiUtils.fixViewSize(imageOutgoing, EMOTICON_SIZE, Integer.MIN_VALUE);
        imageOutgoing.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        imageOutgoing.setTarget(new Target() {

            @Override
            public void onPrepareLoad(Drawable arg0) {
            }

            @Override
            public void onBitmapLoaded(Bitmap arg0, Picasso.LoadedFrom arg1) {
                // The float cast avoids integer division. For example, a 200x100 bitmap gives a
                // ratio of 0.5 and a height of (int)(134*0.5) = 67, and a 100x150 bitmap gives
                // (int)(134*1.5) = 201; the int cast truncates any fraction.
                float ratio = (float) arg0.getHeight() / arg0.getWidth();

                int computed_size = (int) (EMOTICON_SIZE * ratio);

                UiUtils.fixViewSize(imageOutgoing, EMOTICON_SIZE, computed_size);

            }

            // The prepare and failure callbacks do nothing, so the view keeps whatever size it
            // already had.
            @Override
            public void onBitmapFailed(Drawable arg0) {
            }
        });

        UiUtils.fixViewSize(image, EMOTICON_SIZE, Integer.MIN_VALUE);
        image.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        image.setTarget(new Target() {

            @Override
            public void onPrepareLoad(Drawable arg0) {
            }

            @Override
            public void onBitmapLoaded(Bitmap arg0, Picasso.LoadedFrom arg1) {
                float ratio = (float) arg0.getHeight() / arg0.getWidth();

                int computed_size = (int) (EMOTICON_SIZE * ratio);

                UiUtils.fixViewSize(image, EMOTICON_SIZE, computed_size);
                // The sender photo container keeps width 67 and takes the emoticon's computed
                // height, so the two line up; only the incoming Target resizes it.
                UiUtils.fixViewSize(relative_sender,67, computed_size);
            }

            @Override
            public void onBitmapFailed(Drawable arg0) {
            }
        });

        UiUtils.fixFont(incoming_date, TypeFaces.createDefaultLight(getContext()), 24,
                        R.color.v3_single_conversation_row_date_textcolor, getContext());
        UiUtils.fixFont(outgoing_date, TypeFaces.createDefaultLight(getContext()), 24,
                        R.color.v3_single_conversation_row_date_textcolor, getContext());

    }

    @Override
    public void _setModel(Model model) {

        // Both views' visibility is set on every call, so an image from an earlier model on the
        // other side never stays visible.
        if (model.isIncoming()) {
            image.setVisibility(View.VISIBLE);
            imageOutgoing.setVisibility(View.GONE);

            GetEmoticonsResponse.Emoticon emoticon = model.getEmoticon();

            // A null emoticon falls back to the side-specific placeholder drawable.
            if (emoticon != null)
                EmoticonView.loadPreview(image, emoticon, R.drawable.qr_placeholder);
            else
                image.setImageResource(R.drawable.qr_placeholder);

            incoming_date.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
        } else {
            image.setVisibility(View.GONE);
            imageOutgoing.setVisibility(View.VISIBLE);

            GetEmoticonsResponse.Emoticon emoticon = model.getEmoticon();

            if (emoticon != null)
                EmoticonView.loadPreview(imageOutgoing, emoticon, R.drawable.qr_placeholder_outgoing);
            else
                imageOutgoing.setImageResource(R.drawable.qr_placeholder_outgoing);

            outgoing_date.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
        }

        // Only the status view for the row's side is touched. A new incoming row gets the "new"
        // icon and any other incoming row hides its status, while an outgoing row shows either the
        // delivered or the sent icon.
        if (model.isIncoming()) {
            if (model.getConversationRow().isNew()) {
                /* When a new message just came in! */
                incoming_status.setImageResource(R.drawable.v3_single_conversation_row_vellevia_status_new);
            } else if (model.getConversationRow().isUnread()) {
                incoming_status.setVisibility(View.INVISIBLE);
            } else {
                incoming_status.setVisibility(View.INVISIBLE);
            }
        } else {
            if (model.getConversationRow().isDelivered()) {
                outgoing_status.setImageResource(R.drawable.v3_single_conversation_row_vellevia_status_delivered);
            } else {
                outgoing_status.setImageResource(R.drawable.v3_single_conversation_row_vellevia_status_sent);
            }
        }

    }

    @Override
    public void _onClick(View v) {
        /* show emoticon view */

        GetEmoticonsResponse.Emoticon em = getModel().getEmoticon();
        if (em != null) {
            /* load the emoticons view on click */
            EmoticonView emoticonView = null;
            // The EmoticonView is only obtained from a SingleConversationFragmentCursor. With any
            // other fragment the DebugUtils call runs, emoticonView stays null, and the click
            // loads nothing.
            if (SingleConversationFragmentCursor.class.isInstance(getConversationFragment())) {
                emoticonView = ((SingleConversationFragmentCursor) getConversationFragment()).getEmoticonView();
            } else {
                DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected!!");
            }

            if (emoticonView != null)
                emoticonView.load(em);

        }
    }

}
