/*
 * Shows a full-screen tutorial dialog that places hint images over the activity that owns it,
 * chosen by that activity's exact class. The constructor stores a step name, such as one returned
 * by getTutorialStep, and onCreate hides every optional hint image before laying out the images
 * for the owner. show, hide and dismiss keep the static currentStep in line with whether an
 * overlay is up, so isShown reflects the last overlay across all instances. A tap on the
 * container, or a cancel such as the back key, records the step through TutorialDirector and
 * dismisses the dialog, so that step is not offered again.
 */
package com.vellevia.android.tutorial;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vellevia.android.MainActivity;
import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.conversation_single.SingleConversationActivityCursor;
import com.vellevia.android.invite_friends.DirectInvitationsActivity;
import com.vellevia.android.vellevia_overview.ActSendVellevia;
import com.vellevia.android.vellevia_overview.ActSendVellevia46;
import com.vellevia.android.store.CategoryActivity;
import com.vellevia.android.utils.UiUtils;

public class TutorialOverlay extends Dialog implements View.OnClickListener {
    /**
     * Class of the owning activity, compared with equals in onCreate, so a subclass of a listed
     * activity matches no branch and gets only the base layout.
     */
    private final Class ownerType;
    /**
     * Step name that onClick passes to TutorialDirector.afterShowStep; the MainActivity branch of
     * onCreate does not read it and queries the HOME step directly instead.
     */
    private final String step;

    public TutorialOverlay(BetterActivity context, String step)
    {
        super(context);
        setOwnerActivity(context);
        this.ownerType = context.getClass();
        this.step = step;
    }

    /**
     * Shared by all overlays: show sets it to the step, and hide or dismiss clears it, so it holds
     * whatever the last overlay to change it left; null means no overlay is showing.
     */
    public static String currentStep = null;
    /**
     * These evaluate to "MainActivity_HOME" and "MainActivity_STORE", giving MainActivity two
     * distinct steps where getTutorialStep otherwise uses the bare class simple name.
     */
    public static final String MAIN_ACTIVITY_STEP_HOME = MainActivity.class.getSimpleName() + "_HOME";
    public static final String MAIN_ACTIVITY_STEP_STORE = MainActivity.class.getSimpleName() + "_STORE";

    public static boolean isShown()
    {
        return currentStep != null;
    }

    @Override
    public void show() {
        // Set before super.show() so that isShown is already true when onCreate runs during the
        // first show.
        currentStep = step;

        super.show();
    }

    @Override
    public void hide() {
        currentStep = null;

        super.hide();
    }

    @Override
    public void dismiss() {
        // dismiss also runs from onClick, so every tap or cancel path clears currentStep.
        currentStep = null;

        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The no-title feature must be requested before setContentView, which is why that request
        // comes first.
        setContentView(R.layout.v3_tutorial_overlay_dialog);

        // The whole container takes taps, so tapping anywhere on the overlay ends this step.
        findViewById(R.id.container).setClickable(true);
        findViewById(R.id.container).setOnClickListener(this);

        // Outside touches do nothing, but back still cancels; the cancel listener calls
        // onClick(null), so a cancel records the step exactly like a tap, and onClick never reads
        // its view argument.
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onClick(null);
            }
        });

        // The window uses the tutorial_background colour and fills the screen, so hint images can
        // be placed against the parent's edges.
        getWindow().setBackgroundDrawable(new ColorDrawable(getContext().getResources().getColor(R.color.tutorial_background)));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        final ImageView image = (ImageView)findViewById(R.id.image);

        ImageView imageSendSticker = (ImageView)findViewById(R.id.imageView_send_sticker);
        ImageView imageReplyWithText = (ImageView)findViewById(R.id.imageView_reply_with_text);
        ImageView imageReplyVellevia = (ImageView)findViewById(R.id.imageView_reply_with_vellevia);
        ImageView imageFriendProfile = (ImageView)findViewById(R.id.imageView_friend_profile);
        ImageView imageFriendProfileIcon = (ImageView)findViewById(R.id.imageView_friend_profile_icon);
        ImageView imageInviteFilter = (ImageView)findViewById(R.id.imageView_invite_friends_filter);
        ImageView imageInviteSpam = (ImageView)findViewById(R.id.imageView_invite_friends_not_spam);
        ImageView imageInviteSearch = (ImageView)findViewById(R.id.imageView_invite_friends_search);
        ImageView imageInviteTap = (ImageView)findViewById(R.id.imageView_invite_friends_tap_overlay);
        ImageView imageSendingTItlte= (ImageView)findViewById(R.id.imageView_sending_vellevia_title);
        ImageView imageSendingCLoseButton= (ImageView)findViewById(R.id.imageView_sending_vellevia_close_button);
        ImageView imageSendingPersonalTouch= (ImageView)findViewById(R.id.imageView_sending_vellevia_personal_touch);
        ImageView imageSendingPreview= (ImageView)findViewById(R.id.imageView_sending_vellevia_preview);
        ImageView imageSendingRecipients= (ImageView)findViewById(R.id.imageView_sending_vellevia_recipients);
        ImageView imageSendingSendVellevia= (ImageView)findViewById(R.id.imageView_sending_vellevia_send_vellevia);



        // Every optional hint image starts hidden; each owner branch below turns on only the ones
        // it positions, and branches that do not use the shared image hide it as well.
        imageSendSticker.setVisibility(View.GONE);
        imageReplyWithText.setVisibility(View.GONE);
        imageReplyVellevia.setVisibility(View.GONE);
        imageFriendProfile.setVisibility(View.GONE);
        imageFriendProfileIcon.setVisibility(View.GONE);
        imageInviteFilter.setVisibility(View.GONE);
        imageInviteSpam.setVisibility(View.GONE);
        imageInviteSearch.setVisibility(View.GONE);
        imageInviteTap.setVisibility(View.GONE);
        imageSendingTItlte.setVisibility(View.GONE);
        imageSendingCLoseButton.setVisibility(View.GONE);
        imageSendingPersonalTouch.setVisibility(View.GONE);
        imageSendingPreview.setVisibility(View.GONE);
        imageSendingRecipients.setVisibility(View.GONE);
        imageSendingSendVellevia.setVisibility(View.GONE);


        // The branches compare exact classes with equals, unlike hasTutorial, which uses
        // isInstance; an owner that matches none keeps only the views left visible above.
        if (MainActivity.class.equals(ownerType)) {
            // MainActivity picks its image from TutorialDirector: while the HOME step is still due
            // it shows the centred home text, and once HOME is recorded it shows the send text
            // below the action bar.
            if (TutorialDirector.shouldShowStep(MAIN_ACTIVITY_STEP_HOME)) {
                image.setImageResource(R.drawable.v3_tutorial_home_text);

                UiUtils.fixViewSize(image, 600, 588);
                // The layout params are changed in place without a call to setLayoutParams; this
                // runs in onCreate, before the first layout pass reads them.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)image.getLayoutParams();
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            } else {
                image.setImageResource(R.drawable.v3_tutorial_send_vellevia_text);

                UiUtils.fixViewSize(image, 500, 618);

                // Reads the theme's action bar height, where getDimension falls back to 0 if the
                // attribute is absent; recycle releases the TypedArray, so it must come after the
                // read.
                TypedArray styledAttributes = getContext().getTheme().obtainStyledAttributes(
                        new int[] { android.R.attr.actionBarSize });
                int mActionBarSize = (int) styledAttributes.getDimension(0, 0);
                styledAttributes.recycle();


                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)image.getLayoutParams();
                lp.topMargin = mActionBarSize;
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        }

        else if (CategoryActivity.class.equals(ownerType)) {
            // The recipients marker is sized in every CategoryActivity case, but it is positioned
            // and made visible below only when recipients exist.
            UiUtils.fixViewSize(findViewById(R.id.image_selected_recipients),355,44);
            image.setImageResource(R.drawable.v3_tutorial_vellevia_category_text);
            UiUtils.fixViewSize(image, 610, 641);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)image.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);


            // The marker appears only for a non-null, non-empty recipients list, with a top margin
            // equal to the action bar height plus toAndroidLength(85) and a fixed right margin.
            if (VelleviaSharedPreferences.getRecipients()!=null && VelleviaSharedPreferences.getRecipients().size() > 0)
            {
                TypedArray styledAttributes = getContext().getTheme().obtainStyledAttributes(
                        new int[] { android.R.attr.actionBarSize });

                int mActionBarSize=(int) styledAttributes.getDimension(0, 0) + UiUtils.toAndroidLength(85);
                styledAttributes.recycle();

                RelativeLayout.MarginLayoutParams lp2 = (RelativeLayout.MarginLayoutParams)findViewById(R.id.image_selected_recipients).getLayoutParams();


                lp2.topMargin = mActionBarSize;
                lp2.rightMargin = UiUtils.toAndroidLength(70);



                findViewById(R.id.image_selected_recipients).setVisibility(View.VISIBLE);
            }

        }

        else if (ActSendVellevia.class.equals(ownerType)) {
            image.setImageResource(R.drawable.v3_tutorial_vellevia_overview_text);
            UiUtils.fixViewSize(image, 458, 866);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)image.getLayoutParams();
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        else if (SingleConversationActivityCursor.class.equals(ownerType)) {
            // The conversation screen hides the shared image and uses separate callouts: the
            // friend profile at top right, the send-sticker and reply-with-text callouts at bottom
            // left, reply-with-vellevia at bottom right, and the close image below the action bar.
            image.setVisibility(View.GONE);

            UiUtils.fixViewSize(imageFriendProfile, 215, 163);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageFriendProfile.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.topMargin = UiUtils.toAndroidLength(90);
            lp.rightMargin = UiUtils.toAndroidLength(30);
            imageFriendProfile.setLayoutParams(lp);

            imageFriendProfile.setVisibility(View.VISIBLE);

            UiUtils.fixViewSize(imageFriendProfile, 215, 163);

            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams)imageFriendProfile.getLayoutParams();
            lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp2.topMargin = UiUtils.toAndroidLength(90);
            lp2.rightMargin = UiUtils.toAndroidLength(30);
            imageFriendProfile.setLayoutParams(lp2);

            imageFriendProfile.setVisibility(View.VISIBLE);


            UiUtils.fixViewSize(imageSendSticker, 243, 242);

            RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams)imageSendSticker.getLayoutParams();
            lp3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Both bottom-left callouts sit toAndroidLength(90) above the bottom and differ only
            // in left margin, 55 versus 165.
            lp3.bottomMargin = UiUtils.toAndroidLength(90);
            lp3.leftMargin = UiUtils.toAndroidLength(55);
            imageSendSticker.setLayoutParams(lp3);

            imageSendSticker.setVisibility(View.VISIBLE);

            UiUtils.fixViewSize(imageReplyWithText, 281, 154);

            RelativeLayout.LayoutParams lp4 = (RelativeLayout.LayoutParams)imageReplyWithText.getLayoutParams();
            lp4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp4.bottomMargin = UiUtils.toAndroidLength(90);
            lp4.leftMargin = UiUtils.toAndroidLength(165);
            imageReplyWithText.setLayoutParams(lp4);

            imageReplyWithText.setVisibility(View.VISIBLE);

            UiUtils.fixViewSize(imageReplyVellevia, 355, 298);

            RelativeLayout.LayoutParams lp5 = (RelativeLayout.LayoutParams)imageReplyVellevia.getLayoutParams();
            lp5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp5.bottomMargin = UiUtils.toAndroidLength(90);
            lp5.rightMargin = UiUtils.toAndroidLength(20);
            imageReplyVellevia.setLayoutParams(lp5);

            imageReplyVellevia.setVisibility(View.VISIBLE);


            // No other branch in onCreate touches image_close, so this is the only place it is
            // made visible here.
            final View image_close = findViewById(R.id.image_close);
            image_close.setVisibility(View.VISIBLE);

            UiUtils.fixViewSize(image_close, 85, 42);

            RelativeLayout.LayoutParams lp6 = (RelativeLayout.LayoutParams) image_close.getLayoutParams();

            TypedArray styledAttributes = getContext().getTheme().obtainStyledAttributes(
                    new int[] { android.R.attr.actionBarSize });
            int mActionBarSize = (int) styledAttributes.getDimension(0, 0);
            styledAttributes.recycle();

            lp6.topMargin = mActionBarSize;
        }
        else if (DirectInvitationsActivity.class.equals(ownerType)) {
            // The invitation screen uses a filter callout at top right, a search callout at top
            // left, a not-spam callout aligned to both sides at the bottom, and a centred tap
            // callout.
            image.setVisibility(View.GONE);
            UiUtils.fixViewSize(imageInviteFilter, 213, 189);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageInviteFilter.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.topMargin = UiUtils.toAndroidLength(180);
            lp.rightMargin = UiUtils.toAndroidLength(30);
            imageInviteFilter.setLayoutParams(lp);

            imageInviteFilter.setVisibility(View.VISIBLE);

            UiUtils.fixViewSize(imageInviteSpam, 532, 168);

            RelativeLayout.LayoutParams lp2= (RelativeLayout.LayoutParams)imageInviteSpam.getLayoutParams();
            lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp2.bottomMargin = UiUtils.toAndroidLength(90);
            imageInviteSpam.setLayoutParams(lp2);

            imageInviteSpam.setVisibility(View.VISIBLE);

            UiUtils.fixViewSize(imageInviteSearch, 361, 171);
            RelativeLayout.LayoutParams lp3= (RelativeLayout.LayoutParams)imageInviteSearch.getLayoutParams();
            lp3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp3.topMargin = UiUtils.toAndroidLength(90);
            lp3.leftMargin = UiUtils.toAndroidLength(30);
            imageInviteSearch.setLayoutParams(lp3);

            imageInviteSearch.setVisibility(View.VISIBLE);

            UiUtils.fixViewSize(imageInviteTap,492,173);
            RelativeLayout.LayoutParams lp4= (RelativeLayout.LayoutParams)imageInviteTap.getLayoutParams();
            lp4.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp4.bottomMargin = UiUtils.toAndroidLength(90);
            lp4.rightMargin = UiUtils.toAndroidLength(20);
            imageInviteTap.setLayoutParams(lp4);
            imageInviteTap.setVisibility(View.VISIBLE);

        }
        else if (ActSendVellevia46.class.equals(ownerType)) {
            // The sending screen centres the title at the top and the close button at the bottom,
            // and pins the other four callouts to the left or right edge, with margins summed from
            // separate toAndroidLength calls.
            image.setVisibility(View.GONE);

            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;

            UiUtils.fixViewSize(imageSendingTItlte, 451, 53);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageSendingTItlte.getLayoutParams();
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.topMargin = UiUtils.toAndroidLength(20);
            imageSendingTItlte.setLayoutParams(lp);

            imageSendingTItlte.setVisibility(View.VISIBLE);

            UiUtils.fixViewSize(imageSendingCLoseButton, 120, 42);
            RelativeLayout.LayoutParams lp2= (RelativeLayout.LayoutParams)imageSendingCLoseButton.getLayoutParams();
            lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp2.bottomMargin = UiUtils.toAndroidLength(20);

            imageSendingCLoseButton.setLayoutParams(lp2);

            imageSendingCLoseButton.setVisibility(View.VISIBLE);

            UiUtils.fixViewSize(imageSendingPersonalTouch, 397, 114);
            RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) imageSendingPersonalTouch.getLayoutParams();
            // Personal touch, preview and recipients get only horizontal rules, so their vertical
            // position comes from a top margin measured from the parent's top.
            lp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp3.rightMargin = UiUtils.toAndroidLength(50);
            // Each of the three offsets, 90, 350 and 130, is converted on its own and the results
            // are added.
            lp3.topMargin = UiUtils.toAndroidLength(90) + UiUtils.toAndroidLength(350) + UiUtils.toAndroidLength(130);


            imageSendingPersonalTouch.setLayoutParams(lp3);

            imageSendingPersonalTouch.setVisibility(View.VISIBLE);

            UiUtils.fixViewSize(imageSendingPreview, 290, 83);
            RelativeLayout.LayoutParams lp4 = (RelativeLayout.LayoutParams) imageSendingPreview.getLayoutParams();
            lp4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp4.leftMargin = UiUtils.toAndroidLength(113);
            lp4.topMargin = UiUtils.toAndroidLength(220) + UiUtils.toAndroidLength(175);


            imageSendingPreview.setLayoutParams(lp4);

            imageSendingPreview.setVisibility(View.VISIBLE);


            UiUtils.fixViewSize(imageSendingRecipients, 350, 52);
            RelativeLayout.LayoutParams lp5 = (RelativeLayout.LayoutParams) imageSendingRecipients.getLayoutParams();

            lp5.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp5.topMargin = UiUtils.toAndroidLength(150);
            lp5.leftMargin = UiUtils.toAndroidLength(110);


            imageSendingRecipients.setLayoutParams(lp5);

            imageSendingRecipients.setVisibility(View.VISIBLE);


            UiUtils.fixViewSize(imageSendingSendVellevia, 356, 137);
            RelativeLayout.LayoutParams lp6 = (RelativeLayout.LayoutParams) imageSendingSendVellevia.getLayoutParams();

            lp6.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp6.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp6.leftMargin = UiUtils.toAndroidLength(40);
            lp6.bottomMargin= UiUtils.toAndroidLength(52) + UiUtils.toAndroidLength(90);


            imageSendingSendVellevia.setLayoutParams(lp6);

            imageSendingSendVellevia.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Returns the step name for an activity, or null when playback is not required or the activity
     * is not one of the six tutorial screens. MainActivity yields HOME while it is due, then
     * STORE, then null. Any other listed activity yields its simple class name, for example
     * "CategoryActivity", without checking whether that step was already shown.
     */
    public static String getTutorialStep(BetterActivity act) {
        String step = null;
        if (hasTutorial(act)) {
            if (MainActivity.class.isInstance(act)) {
                if (TutorialDirector.shouldShowStep(MAIN_ACTIVITY_STEP_HOME))
                    step = MAIN_ACTIVITY_STEP_HOME;
                else if (TutorialDirector.shouldShowStep(MAIN_ACTIVITY_STEP_STORE))
                    step = MAIN_ACTIVITY_STEP_STORE;
            } else {
                step = act.getClass().getSimpleName();
            }
        }
        return step;
    }

    /**
     * Uses isInstance, so subclasses of the six listed activities also count, and the result is
     * always false while the playback flag is off.
     */
    private static boolean hasTutorial(BetterActivity act)
    {

        boolean result = false;

        if(TutorialDirector.isTutorialPlaybackRequired()) {
            if (MainActivity.class.isInstance(act)) {
                result = true;
            } else if (CategoryActivity.class.isInstance(act)) {
                result = true;
            } else if (ActSendVellevia.class.isInstance(act)) {
                result = true;
            } else if (SingleConversationActivityCursor.class.isInstance(act)) {
                result = true;
            } else if (DirectInvitationsActivity.class.isInstance(act)) {
                result = true;
            } else if (ActSendVellevia46.class.isInstance(act)) {
                result = true;
            }
        }

        return result;



    }


    /**
     * Ignores v, which is null when called from the cancel listener, and records the step before
     * dismissing so that shouldShowStep turns false for it.
     */
    @Override
    public void onClick(View v) {

        TutorialDirector.afterShowStep(step);

        dismiss();
    }
}
