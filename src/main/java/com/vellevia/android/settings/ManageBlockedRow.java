/*
 * Shows one blocked or muted user as a list row: an avatar, a status icon and the user's name.
 * Tapping the row opens that user's profile. The row inflates and sizes its own child views when
 * constructed, and setModel later fills them from a Model that wraps a LightContact. onClick reads
 * the model stored by setModel, so setModel must run before the row can be tapped. Model reports
 * the MANAGE_BLOCKED_VIEW type to RowFactory and bases equality and hashing on its contact only.
 */
package com.vellevia.android.settings;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.custom_views.LazyLoadingCircularImageView;
import com.vellevia.android.custom_views.ProfileLazyLoadingCircularImageView;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.friend_profile.FriendProfileActivity;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.LightContact;

/**
 * Row showing a blocked or muted user.
 */
public class ManageBlockedRow extends LinearLayout implements View.OnClickListener {
    /**
     * Row model object.
     */
    public static class Model implements RowFactory.RowModelIf {

        private static final long serialVersionUID = -7797525430148716393L;

        final LightContact contact;
        /**
         * The fragment sets this to the contact's hash for real rows and to Integer.MIN_VALUE for
         * its placeholder.
         */
        final int id;

        public Model(int id, final LightContact contact) {
            this.id = id;
            this.contact = contact;
        }

        /**
         * Gets the contact.
         * 
         * @return the contact
         */
        public LightContact getContact() {
            return contact;
        }

        /* (non-Javadoc)
         * @see com.vellevia.android.utils.RowFactory.RowModelIf#getType()
         */
        public Type getType() {
            return Type.MANAGE_BLOCKED_VIEW;
        }

        public int getId() {
            return id;
        }

        public String toString() {
            return contact.getDisplayName();
        }

        /**
         * Checks if is selected.
         * 
         * @param ctx the ctx
         * @return true, if is selected
         */
        public boolean isSelected(final Context ctx) {
            return false;
        }

        @Override
        public int hashCode() {
            // Hashes the contact alone to stay consistent with equals. Two models with different
            // ids but equal contacts are equal and share a hash.
            return contact.hashCode();
        }

        @Override
        public boolean equals(final Object o) {
            if (o instanceof Model) {
                return this.contact.equals(((Model) o).contact);
            } else {
                // Object identity is used here; it is false because this is a Model and o is not,
                // and that includes a null o.
                return super.equals(o);
            }
        }
    }

    /**
     * Instantiates a new blocked row.
     * 
     * @param context the context
     */
    public ManageBlockedRow(final Context context) {
        super(context);
        init();
    }

    /**
     * Instantiates a new blocked row.
     * 
     * @param context the context
     * @param attrs the attrs
     */
    public ManageBlockedRow(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Init view.
     */
    private void init() {

        // Attaching to this row makes the inflated views its children, which the findViewById
        // calls below and in setModel rely on.
        LayoutInflater.from(getContext()).inflate(R.layout.v3_layout_listview_manage_blocked, this, true);
        // The whole row is the click target, not a single child view.
        this.setOnClickListener(this);

        TextView textView = (TextView) this.findViewById(R.id.textView_layout_list_manage_block);
        LazyLoadingCircularImageView image = (LazyLoadingCircularImageView) this.findViewById(R.id.imageView_layout_list_manage_block);
        ImageView imageView = (ImageView) this.findViewById(R.id.imageView_layout_list_manage_status);
        RelativeLayout relative = (RelativeLayout) this.findViewById(R.id.relativeLayout_layout_list_manage_block);

        UiUtils.fixViewSize(image, 120, 120);
        UiUtils.fixViewSize(imageView, 30, 30);
        // The avatar and its container get the same 120 size, and the status icon gets 30.
        UiUtils.fixViewSize(relative, 120, 120);

        UiUtils.fixPositionTopLeft(relative, Integer.MIN_VALUE, UiUtils.toAndroidLength(20));

        UiUtils.fixFont(textView, TypeFaces.createDefaultLight(getContext()), 40, R.color.v3_2_manage_block_user_name, getContext());
        UiUtils.fixViewSize(textView, 168, 168);
        // Runs after fixViewSize so the width ends up as MATCH_PARENT and the text fills the rest
        // of the row, while the other size set by fixViewSize stays.
        textView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
        // Horizontal padding of 15 on the left and 20 on the right goes through toAndroidLength,
        // with no vertical padding; the next line centres the name vertically.
        textView.setPadding(UiUtils.toAndroidLength(15), 0, UiUtils.toAndroidLength(20), 0);
        textView.setGravity(Gravity.CENTER_VERTICAL);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this.getContext(), FriendProfileActivity.class);
        // The profile screen gets the contact id as text under "actionId"; for example, id 42 is
        // sent as "42".
        intent.putExtra("actionId", String.valueOf(model.getContact().getId()));
        this.getContext().startActivity(intent);
    }

    /**
     * The model.
     */
    private Model model;

    /**
     * Sets the model.
     * 
     * @param model the new model
     */
    public void setModel(final Model model) {
        this.model = model;

        // The avatar view must be a ProfileLazyLoadingCircularImageView for this cast to succeed,
        // even though init reads it only as its LazyLoadingCircularImageView base type.
        ProfileLazyLoadingCircularImageView image = (ProfileLazyLoadingCircularImageView) findViewById(R.id.imageView_layout_list_manage_block);
        // Loads the large profile image and passes two drawables: a circle placeholder and a grey
        // no-photo image.
        image.load(model.getContact().getProfileImageUrlLarge(), R.drawable.v3_home_friend_circle_placeholder, R.drawable.list_no_photo_grey);
        // Sets the contact's initials and their background color on the avatar.
        image.setFriendInitials(model.getContact().getBackgroundColor(), model.getContact().getInitials());

        final TextView textView = (TextView) findViewById(R.id.textView_layout_list_manage_block);
        // Null or empty names become "", so the text never shows "null". For example, first name
        // "Ana" with a null last name gives "Ana " with a trailing space.
        String firstName = "";
        String lastName = "";
        if (!CommonUtils.isEmptyOrNull(model.getContact().getFirstName())) {
            firstName = model.getContact().getFirstName();
        }
        if (!CommonUtils.isEmptyOrNull(model.getContact().getLastName())) {
            lastName = model.getContact().getLastName();
        }
        // Html.fromHtml decodes entities such as &amp; to &. %s then takes each result's plain
        // text, so no styling reaches the TextView.
        textView.setText(String.format("%s %s", Html.fromHtml(firstName), Html.fromHtml(lastName)));

        final ImageView user_status = (ImageView) this.findViewById(R.id.imageView_layout_list_manage_status);

        // A blocked contact shows the block icon. Any contact not blocked gets the mute icon, so a
        // user who is both blocked and muted shows only the block icon.
        if (model.getContact().getBlockedStatus()) {
            user_status.setImageResource(R.drawable.v3_2_0_manage_blocked_muted_users_block_indication);
        } else {
            user_status.setImageResource(R.drawable.v3_2_0_manage_users_mute_indication);
        }
    }

}
