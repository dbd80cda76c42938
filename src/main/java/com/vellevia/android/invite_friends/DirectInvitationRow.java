/*
 * A list row for inviting one contact: it shows the contact's styled name, avatar and every
 * contact info, each with a checkmark that toggles that info's selection. setModel binds a Model
 * to the row. The first contact info fills a fixed row from the inflated layout. Every further
 * info gets a row built in code inside linearData. Selection state lives in the hosting
 * DirectInvitationsActivity, which is read and toggled through casts of getContext(), so the row
 * expects that activity as its context.
 */
package com.vellevia.android.invite_friends;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.ConnectivityReceiver;
import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.base.tools.Dialogs;
import com.vellevia.android.custom_views.ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.utils.CustomTypefaceSpan;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.ContactInfo;
import com.vellevia.models.LightContact;

import java.util.TreeSet;

/**
 * The row is the click listener only for the fixed first row; rows built in code get their own
 * anonymous listeners.
 */
public class DirectInvitationRow extends RelativeLayout implements View.OnClickListener {
    private LinearLayout wrapper;
    private LinearLayout linearFirstRow;
    /**
     * Container that setModel clears and refills with one code-built row per contact info after
     * the first.
     */
    private LinearLayout linearData;
    private TextView textFirstName;
    private TextView textContactInfo;
    /**
     * Checkmark for the first contact info, switched by onClick through
     * onClickContactInfoSelection.
     */
    private ImageView imageCheckFirstContactInfo;
    private ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent imageUser;

    /**
     * Each constructor runs init after super, so the child views exist before setModel is called.
     */
    public DirectInvitationRow(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public DirectInvitationRow(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DirectInvitationRow(final Context context) {
        super(context);
        init();
    }

    /**
     * Inflates the layout and looks up the child views, then applies fonts, sizes and margins
     * given as design numbers to UiUtils helpers.
     */
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With attachToRoot set to true, the inflated children go directly under this
        // RelativeLayout, so findViewById on this view finds them.
        inflater.inflate(R.layout.v3_4_invite_friends_view_phone_email, this, true);

        wrapper = (LinearLayout) findViewById(R.id.linearLayout_invite_friends_view_phone_email);
        linearData = (LinearLayout) findViewById(R.id.linearLayout_invite_friends_view_data);

        linearFirstRow = (LinearLayout) findViewById(R.id.linearLayout_first_row_contact_info);
        // Only this row sends clicks to onClick, where its id picks the matching case.
        linearFirstRow.setOnClickListener(this);

        textFirstName = (TextView) findViewById(R.id.textView_direct_invitation_first_name);
        UiUtils.fixFont(textFirstName, TypeFaces.createDefaultLight(getContext()), 36, R.color.v3_333333, getContext());

        textContactInfo = (TextView) findViewById(R.id.textView_direct_invitation_contactInfo);
        UiUtils.fixFont(textContactInfo, TypeFaces.createDefaultLight(getContext()), 26, R.color.v3_818181, getContext());
        textContactInfo.setPadding(0, UiUtils.toAndroidLength(14), 0, UiUtils.toAndroidLength(14));

        imageUser = (ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent) findViewById(R.id.imageView_invite_friends_user_image);
        UiUtils.fixViewSize(imageUser, 76, 76);
        UiUtils.fixPositionMargin(imageUser, 12, 12, 12, 10);

        imageCheckFirstContactInfo = (ImageView) findViewById(R.id.imageView_direct_invitation_contactInfo);
        // Starts unchecked; setModel sets the real state.
        imageCheckFirstContactInfo.setImageResource(R.drawable.v3_3_invite_friends_checkmark_off);

        UiUtils.fixViewSize(imageCheckFirstContactInfo, 50, 50);
        UiUtils.fixPositionMargin(imageCheckFirstContactInfo, 10, 12, 12, 10);
    }

    /**
     * Set by setModel; onClick reads it, so it has to be set before the first row can be clicked.
     */
    private Model model;

    /**
     * Builds the name, sets the first checkmark from the activity's selection, rebuilds the extra
     * rows and loads the avatar. The context is cast to DirectInvitationsActivity without a check.
     */
    public void setModel(Model model) {
        this.model = model;

        SpannableStringBuilder fullname = new SpannableStringBuilder();
        int spannable_index = fullname.length();
        if (model.getContact().getFirstName() != null && model.getContact().getFirstName().length() > 0) {
            fullname.append(model.getContact().getFirstName());
        }
        // The span begins one past the first name to skip the space. For first "Ann" and last
        // "Lee", the index is 4 and the span covers 4..7, which is "Lee". With no first name, the
        // index is 1 and the text is " Lee".
        spannable_index = fullname.length() + 1;
        if (model.getContact().getLastName() != null && model.getContact().getLastName().length() > 0) {
            Typeface bold_font = TypeFaces.createDefaultRegular(getContext());
            fullname.append(" ");
            fullname.append(model.getContact().getLastName());
            // SPAN_EXCLUSIVE_INCLUSIVE lets text appended later at the span's end take on the same
            // typeface.
            fullname.setSpan(new CustomTypefaceSpan("", bold_font), spannable_index,
                    spannable_index + model.getContact().getLastName().length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        textFirstName.setText(fullname);

        // The checkmark follows the set's first element, which is also the one the loop below puts
        // in the first row, since TreeSet iteration starts with first().
        if (model.getContactinfo() != null && !model.getContactinfo().isEmpty())
        {
            if (((DirectInvitationsActivity) getContext()).isSelected(model.getContactinfo().first())) {
                imageCheckFirstContactInfo.setImageResource(R.drawable.v3_3_invite_friends_checkmark_on);
            } else {
                imageCheckFirstContactInfo.setImageResource(R.drawable.v3_3_invite_friends_checkmark_off);
            }
        } else {
            imageCheckFirstContactInfo.setImageResource(R.drawable.v3_3_invite_friends_checkmark_off);
        }

        // The first contact info fills the fixed first row; every further one gets a row of its own
        boolean firstRow = true;
        if (model.getContactinfo() != null) {
            // Cleared first, because otherwise calling setModel again would stack new rows on
            // those from the previous model.
            linearData.removeAllViews();
            for (ContactInfo contactInfo : model.getContactinfo()) {
                if (!firstRow) {
                    View newRowContactInfo = createnewRowForContactInfo(contactInfo);
                    linearData.addView(newRowContactInfo);
                } else {
                    StringBuilder strBuilder = new StringBuilder();
                    // Facebook entries show a fixed string in place of the type and id.
                    if (contactInfo.getNetwork().equals("facebook")) {
                        strBuilder.append(getContext().getString(R.string.v3_4_direct_invitation_facebook_contact));
                    } else {
                        strBuilder.append(contactInfo.getType())
                                .append(": ")
                                .append(contactInfo.getNetworkId());
                    }
                    strBuilder.append(" ");

                    // The highlight starts after the trailing space, so it covers only the
                    // indicator. For "email: x ", whose length is 9, the span runs from 9 to 9
                    // plus the indicator's length.
                    int startVelleviaSpanIndex = strBuilder.length();

                    // Here only a positive last-invited value counts as already invited, while the
                    // code-built rows test for any nonzero value.
                    if (contactInfo.getLastTimeInvited() > 0)
                    {
                        String indicator = getContext().getString(R.string.v3_4_direct_invitation_already_invited);
                        strBuilder.append(indicator);
                        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(strBuilder.toString());

                        // The color comes from the application's resources, not this view's
                        // context.
                        ForegroundColorSpan fcs = new ForegroundColorSpan(VelleviaApplication.get().getResources().getColor(R.color.vellevia_color));
                        spannableStringBuilder.setSpan(fcs, startVelleviaSpanIndex, indicator.length() + startVelleviaSpanIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                        textContactInfo.setText(spannableStringBuilder);
                    } else
                    {
                        // Plain text when the contact has not been invited; it still ends with the
                        // trailing space.
                        textContactInfo.setText(strBuilder.toString());
                    }


                    // Cleared after the first element so that every later element takes the
                    // code-built row branch.
                    firstRow = false;
                }
            }
        }

        // The avatar loads from the small profile image URL with two drawable resources, and the
        // contact's background color and initials are passed on as well.
        imageUser.load(model.getContact().getProfileImageUrlSmall(), R.drawable.v3_conversations_friend_placeholder, R.drawable.list_no_photo_grey, false);
        imageUser.setFriendInitials(model.getContact().getBackgroundColor(), model.getContact().getInitials());
    }

    /**
     * Builds an extra row of a divider, a horizontal line with the contact text and a checkmark,
     * and then an optional already-invited label. The contactInfo is kept as the row's tag.
     */
    private View createnewRowForContactInfo(final ContactInfo contactInfo) {
        final LinearLayout view = new LinearLayout(getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundResource(R.drawable.linear_direct_invitations);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTag(contactInfo);

        TextView textLine = new TextView(getContext());
        // A height of 1 makes this TextView a divider line whose color comes from its background.
        textLine.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
        textLine.setBackgroundResource(R.color.v3_279d94);
        textLine.setPadding(0,UiUtils.toAndroidLength(14),0,UiUtils.toAndroidLength(14) );

        LinearLayout viewData = new LinearLayout(getContext());
        viewData.setOrientation(LinearLayout.HORIZONTAL);
        // Fixed row height of 88 design units, converted by toAndroidLength.
        viewData.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, UiUtils.toAndroidLength(88)));
        viewData.setGravity(Gravity.CENTER_VERTICAL);

        TextView textContactInfo = new TextView(getContext());
        // A weight of 1 lets the text take the remaining width, which pushes the checkmark to the
        // end.
        textContactInfo.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
        UiUtils.fixFont(textContactInfo, TypeFaces.createDefaultLight(getContext()), 26, R.color.v3_818181, getContext());
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(contactInfo.getType());
        // ": " is added only when the type is non-empty, so an empty type with id "555" shows just
        // "555".
        if (strBuilder.length() > 0)
            strBuilder.append(": ");
        strBuilder.append(contactInfo.getNetworkId());
        textContactInfo.setText(strBuilder);

        final TextView textContactAlready = new TextView(getContext());
        textContactAlready.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
        UiUtils.fixFont(textContactAlready, TypeFaces.createDefaultLight(getContext()), 26, R.color.vellevia_color, getContext());
        // Any nonzero last-invited value shows the label; otherwise it is GONE and takes no space.
        if (contactInfo != null && contactInfo.getLastTimeInvited() != 0)
        {
            textContactAlready.setText(R.string.v3_4_direct_invitation_already_invited);
        } else
        {
            textContactAlready.setVisibility(GONE);
        }

        final ImageView imageCheck = new ImageView(getContext());
        // Same 50-unit size as the first row's checkmark that init sets up.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(UiUtils.toAndroidLength(50), UiUtils.toAndroidLength(50));
        param.setMargins(UiUtils.toAndroidLength(12), UiUtils.toAndroidLength(10), UiUtils.toAndroidLength(12), UiUtils.toAndroidLength(10));
        imageCheck.setLayoutParams(param);

        if (contactInfo != null && ((DirectInvitationsActivity) getContext()).isSelected(contactInfo)) {
            imageCheck.setImageResource(R.drawable.v3_3_invite_friends_checkmark_on);
        } else {
            imageCheck.setImageResource(R.drawable.v3_3_invite_friends_checkmark_off);
        }

        // The whole row is clickable, and unlike the first row this listener does not check
        // connectivity.
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickContactInfoSelection(contactInfo, imageCheck);
            }
        });

        viewData.addView(textContactInfo);
        viewData.addView(imageCheck);

        view.addView(textLine);
        view.addView(viewData);
        view.addView(textContactAlready);

        return view;
    }

    /**
     * Clicks act only while connected; otherwise a no-internet dialog opens, which requires the
     * context to be an Activity.
     */
    @Override
    public void onClick(View view) {
        if (ConnectivityReceiver.isConnected()) {
            switch (view.getId()) {
                case R.id.linearLayout_first_row_contact_info:
                    // The Model may still hold a null or empty set, so this case is reported
                    // through BugHandler instead of failing.
                    if (model.getContactinfo() != null && !model.getContactinfo().isEmpty()) {
                        ContactInfo contactInfo = model.getContactinfo().first();
                        onClickContactInfoSelection(contactInfo, imageCheckFirstContactInfo);
                    } else {
                        BugHandler.sendEvent("First row does not have contact info!!!!!!");
                    }
                    break;
                default:
                    break;
            }
        } else {
            Dialogs.simpleNoInternet((Activity) getContext());
        }
    }

    /**
     * changeSelectionState's result sets the checkmark: true shows it on and false shows it off.
     * Nothing happens when the context is not a DirectInvitationsActivity.
     */
    private void onClickContactInfoSelection(ContactInfo contactInfo, ImageView imageCheck) {
        if (DirectInvitationsActivity.class.isInstance(getContext())) {
            if (((DirectInvitationsActivity) getContext()).changeSelectionState(contactInfo)) {
                imageCheck.setImageResource(R.drawable.v3_3_invite_friends_checkmark_on);
            } else {
                imageCheck.setImageResource(R.drawable.v3_3_invite_friends_checkmark_off);
            }
        }
    }

    /**
     * Row model keyed by its contact: getId, hashCode and equals all go through contact, so two
     * models for the same contact count as equal whatever their id or contact infos.
     */
    public static class Model implements RowFactory.RowModelIf {
        private static final long serialVersionUID = -7797525430148716933L;

        final int id;
        final LightContact contact;
        final TreeSet<ContactInfo> contactInfo;

        public Model(final int id, final LightContact contact, final TreeSet<ContactInfo> contactInfo) {
            this.id = id;
            this.contact = contact;
            this.contactInfo = contactInfo;
            // A null or empty set is only reported through the debug utility, and construction
            // goes on unless that call throws.
            if(contactInfo == null || contactInfo.isEmpty())
            {
                DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected!! No Contact Infos!!");
            }
        }

        public LightContact getContact() {
            return contact;
        }

        @Override
        public Type getType() {
            return RowFactory.RowModelIf.Type.CONTACT_INVITE;
        }

        public TreeSet<ContactInfo> getContactinfo() {
            return contactInfo;
        }

        @Override
        public int getId() {
            // The id is the contact's hash, so it is the same for every model built for the same
            // contact, but two distinct contacts can share it.
            return contact.hashCode();
        }

        @Override
        public String toString() {
            return contact.getDisplayName();
        }

        @Override
        public int hashCode() {
            return contact.hashCode();
        }

        @Override
        public boolean equals(final Object o) {
            // Objects that are not a Model fall back to Object's identity equality.
            return o instanceof Model ? contact.equals(((Model) o).contact) : super.equals(o);
        }
    }
}
