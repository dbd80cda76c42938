/*
 * Runs the welcome screen, where a user signs in either with Facebook or with an email and
 * password. onCreate styles the views, resets the stored contact list and ends any Facebook
 * session. onStart lays out the screen and builds the terms and privacy links. After the first
 * layout it positions the views, and it starts an email check when the intent carries an email.
 * connectWithOther opens the email panel, and connectWithCustom runs one CheckEmailExistanceTask
 * at a time, which routes to signup or calls expandOtherEmail to reveal the password field.
 * collapseOtherEmail and closeConnectWithOther undo these steps in reverse and recompute positions
 * through initialPositions, while checkEmailExistanceTask and previousEmail carry state between
 * the callbacks.
 */
package com.vellevia.android.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.routing.AppUrlHandler;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.FacebookCustomUtility;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.custom_views.LazyLoadingImageView;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.ifs.OnPostConnectHandler;
import com.vellevia.android.tasks.AsyncWaitingNetworkTask;
import com.vellevia.android.tasks.CheckEmailExistanceTask;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.UpdateProfile;
import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoAdvancedListener;
import com.normezo.sdk.NormeZoAnnotations;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@NormeZoAnnotations.NormeZoDontInvokeEventsForListener
public class ActWelcome extends BetterActivity implements NormeZoAdvancedListener<ActWelcome> {
    /**
     * Email check currently running, or null. connectWithCustom starts a new check only while this
     * is null, so a second submit during a running check is dropped. The task sets it back to null
     * when it finishes or is cancelled for lack of internet.
     */
    private CheckEmailExistanceTask checkEmailExistanceTask;
    /**
     * Last email sent by the editor action on the email field. A second action with the same text
     * moves focus to the password field instead of checking again. collapseOtherEmail clears it,
     * so after a collapse the same email is checked once more.
     */
    private String previousEmail;
    /**
     * Shared press feedback. The view dims to half alpha while pressed or hovered and returns to
     * full alpha on any other action. Returning false leaves the event unconsumed, so the view's
     * own touch handling still runs. A release is clicked here and handed on as a cancel.
     */
    public final static View.OnTouchListener SWAP_ON_TOUCH = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_HOVER_MOVE:
                case MotionEvent.ACTION_HOVER_ENTER:
                    v.setAlpha(0.5f);
                    break;
                case MotionEvent.ACTION_UP:
                    v.setAlpha(1f);
                    v.performClick();
                    // Because this listener returns false, the view's own onTouchEvent still runs.
                    // Rewriting the release to a cancel makes it end the press without firing a
                    // second click after the performClick above.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    break;
                default:
                    v.setAlpha(1f);
                    break;
            }
            return false;
        }
    };

    /**
     * A new intent for the running activity empties both fields and closes the email panel, so the
     * screen goes back to its two-button state.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        findTextViewById(R.id.custom_account_email_edit_text).setText("");
        findTextViewById(R.id.custom_account_password_edit_text).setText("");
        closeConnectWithOther();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.v2_act_welcome);
        getWindow().getDecorView().setBackgroundResource(R.color.v3_149a8c);

        // For each signing certificate of the package, a SHA digest of its bytes is Base64-encoded
        // and logged when logging is on. A missing package or digest algorithm is ignored, and
        // setup goes on.
        try{
            PackageInfo info = getPackageManager().getPackageInfo("com.vellevia.android", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                if (Logger.LOG) Logger.Log(ActWelcome.class, "onCreate", " KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }

        initializeMobileAppTracking();

        // Buttons and input fields get the default light typeface at size 40, and the two small
        // texts get it at 28. The two sign-in buttons also get the shared press-dimming listener.
        UiUtils.fixFont((Button)findViewById(R.id.btn_facebook), TypeFaces.createDefaultLight(getActivity()),40, R.color.white,getActivity());
        findViewById(R.id.btn_facebook).setOnTouchListener(SWAP_ON_TOUCH);
        UiUtils.fixFont((Button)findViewById(R.id.btn_other), TypeFaces.createDefaultLight(getActivity()),40, R.color.white,getActivity());
        findViewById(R.id.btn_other).setOnTouchListener(SWAP_ON_TOUCH);
        UiUtils.fixFont((TextView)findViewById(R.id.agree_statement), TypeFaces.createDefaultLight(getActivity()),28, R.color.v3_333333 ,getActivity());
        UiUtils.fixFont((TextView)findViewById(R.id.forgot_password_txt), TypeFaces.createDefaultLight(getActivity()),28, R.color.white ,getActivity());
        UiUtils.fixFont((EditText)findViewById(R.id.custom_account_email_edit_text), TypeFaces.createDefaultLight(getActivity()),40, R.color.white ,getActivity());
        UiUtils.fixFont((EditText)findViewById(R.id.custom_account_password_edit_text), TypeFaces.createDefaultLight(getActivity()),40, R.color.white ,getActivity());

        // Each creation of this screen resets the stored contact list.
        VelleviaSharedPreferences.resetContactList();

        // Any Facebook session is ended before the user chooses how to sign in. A failure is only
        // reported when logging is on, so the screen still finishes loading.
        try {
            FacebookCustomUtility.kill();
            FacebookCustomUtility.logout(this);
        } catch (Exception e) {
            if (Logger.LOG) Logger.report(getClass(), "onCreate",e);
        }
    }

    /**
     * Shown by the email check's pre-execute step and hidden by its post-execute step.
     */
    private void startLoadingAnimation(){
        findViewById(R.id.loading_animation).setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE keeps the indicator's space, so the form does not shift when it
     * hides.
     */
    private void stopLoadingAnimation(){
        findViewById(R.id.loading_animation).setVisibility(View.INVISIBLE);
    }

    /**
     * Runs on every start, so the view setup, link spans and one-shot layout listener below are
     * applied again each time the activity becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ((LazyLoadingImageView)findViewById(R.id.background)).load(String.format("%sv2_welcome_background.jpg","file:///android_asset/bundled/"), 0);

        // On short devices, where CommonUtils.getDeviceHeight gives 340 or less, the logo's top
        // and bottom margins are zeroed. The container drops its BELOW rule, since a rule set to 0
        // is removed, and is pinned to the parent's top instead.
        if (CommonUtils.getDeviceHeight(getActivity())<=340){
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) findViewById(R.id.welcome_image).getLayoutParams();
            mlp.setMargins(mlp.leftMargin, 0, mlp.rightMargin, 0);
            findViewById(R.id.welcome_image).setTop(0);

            RelativeLayout.LayoutParams slp = (RelativeLayout.LayoutParams) findViewById(R.id.container).getLayoutParams();
            slp.addRule(RelativeLayout.BELOW, 0);
            slp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }

        // Attaches the editor-action and text listeners to the email and password fields.
        fixCustomAccountElements();

        // The container is made 90% of the display width, rounded. For example, a 1080 px display
        // gives 972 px.
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        findViewById(R.id.container).getLayoutParams().width = Math.round(size.x * 0.9f);

        final TextView agreeStatement = findTextViewById(R.id.agree_statement);

        final String urlTermsOfServices = "tt://static/termsOfServices";
        final String urlPrivacy = "tt://static/privacy";

        // The format arguments supply the anchor tags. The first opens the terms link, the second
        // closes it, adds " and " and opens the privacy link, and the third closes it, so each
        // link wraps the text the resource places between the arguments.
        final String html = getString(R.string.v4_7_0_act_welcome, "<b><a href=\"" + urlTermsOfServices + "\">", "</a></b> and <b><a href=\"" + urlPrivacy + "\">" , "</a></b>");

        final CharSequence sequence = Html.fromHtml(html);

        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);

        // Each URLSpan is replaced by two spans over the same range. A ClickableSpan sends the
        // address to AppUrlHandler, and a URLSpanNoUnderline keeps the link colour without the
        // underline. The original flags are reused for the launcher so it behaves like the span it
        // replaces at the range edges.
        for(final URLSpan span : urls) {

            final String url = span.getURL();
            int start = strBuilder.getSpanStart(span);
            int end = strBuilder.getSpanEnd(span);
            int flags = strBuilder.getSpanFlags(span);

            ClickableSpan myActivityLauncher = new ClickableSpan() {
                public void onClick(View view) {
                    AppUrlHandler.get().gotoUrl(url, ActWelcome.this);
                }
            };

            strBuilder.removeSpan(span);

            URLSpan noUnderlineSpan = new URLSpanNoUnderline(span.getURL());

            // A tap goes to the first clickable span set at that point, so the launcher goes first.
            strBuilder.setSpan(myActivityLauncher, start, end, flags);
            strBuilder.setSpan(noUnderlineSpan, start, end, 0);
        }

        // LinkMovementMethod is what makes taps on the spans call their onClick.
        agreeStatement.setText(strBuilder);
        agreeStatement.setLinksClickable(true);
        agreeStatement.setMovementMethod(LinkMovementMethod.getInstance());

        // initialPositions reads measured view bounds, which exist only after layout, so this work
        // waits for the first global layout. The listener removes itself at once so it runs a
        // single time per onStart.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                initialPositions();

                // With a preset email, the panel opens, the email is filled in and a check starts.
                // When a password is also given, it is filled in and the password area expands
                // before the check, which then runs with both values. Without an email, the panel
                // is closed.
                String defaultEmail = extras().getString("email");
                String defaultPassword = extras().getString("password");

                if (!CommonUtils.isEmptyOrNull(defaultEmail)){
                    connectWithOther(null);
                    findTextViewById(R.id.custom_account_email_edit_text).setText(defaultEmail);

                    if (!CommonUtils.isEmptyOrNull(defaultPassword)){
                        findTextViewById(R.id.custom_account_password_edit_text).setText(defaultPassword);
                        expandOtherEmail();
                    }

                    connectWithCustom(defaultEmail, defaultPassword);
                }else{
                    closeConnectWithOther();
                }
            }
        });
    }

    @Override
    protected boolean skipOverridingFonts() {
        return true;
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void _onDestroy() {
        super._onDestroy();
    }

    /**
     * A logged-in user is sent straight to home. Otherwise, unless the intent carries a preset
     * email, the panel is closed and both buttons become clickable again, since
     * connectWithFacebook disables its button while authorising.
     */
    @Override
    protected void _onResume() {
        super._onResume();


        if(VelleviaSharedPreferences.isLoggedIn(this)) {
            ActivitiesRouter.gotoHome(getActivity());
        } else {
            if ( extras()==null || !extras().containsKey("email") ) {
                closeConnectWithOther();

                ((Button)findViewById(R.id.btn_other)).setClickable(true);
                ((Button)findViewById(R.id.btn_facebook)).setClickable(true);
            }
        }
    }

    /**
     * Sends the email field's text, possibly empty, to the password-reset request on a background
     * network task. The confirmation dialog appears only when the task reports no error.
     */
    public void forgotPassword(View v){
        final String email = findTextViewById(R.id.custom_account_email_edit_text).getText().toString();

        new AsyncWaitingNetworkTask<String, Void, Void, BetterActivity>(){

            @Override
            protected BetterActivity getActivity() {
                return ActWelcome.this;
            }

            @Override
            protected Void _doInBackground(String... params) throws IOException, BusinessException {
                DataHandler.sessionPasswordRFC(params[0]);
                return null;
            }

            @Override
            protected void _onPostExecute(Void aVoid) {
                super._onPostExecute(aVoid);
                if (!hasError()){
                    ActWelcome.this.showInfo(getString(R.string.forgot_password_confirmation_title),getString(R.string.forgot_password_confirmation_body));
                }
            }
        }.executeIt(email);
    }

    /**
     * The email button is hidden exactly while the panel is open, so the panel is closed only
     * then, after the keyboard is hidden.
     */
    public void reset(View v){
        if (!(findViewById(R.id.btn_other).getVisibility() == View.VISIBLE)){
            CommonUtils.hideKeyboard(this, findViewById(R.id.custom_account_email_edit_text));

            closeConnectWithOther();
        }
    }

    public void showFaq(View v){
        ActivitiesRouter.gotoWelcomeFaq(this);
    }

    /**
     * Height in dp is the height in pixels divided by density. For example, 1280 px at density 2.0
     * is 640 dp, so the logo stays, while 960 px at 2.0 is 480 dp, so the logo fades when the
     * panel opens.
     */
    private boolean shouldHideLogoOnCustomSignIn() {
            return getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().density <= 550;
    }

    /**
     * Opens the email panel by showing its wrapper and fading out the other buttons. Once the
     * email button has faded, the email field appears and the scrollview slides up. v may be null,
     * as in the preset-email path of onStart.
     */
    public void connectWithOther(View v){
        Statistics.onWelcomeCustomEmail(Statistics.WELCOME_CONNECT_EMAIL.SHOW_EMAIL);

        findViewById(R.id.connect_other_wrapper).setVisibility(View.VISIBLE);
        fadeOut(findViewById(R.id.btn_facebook), null);
        fadeOut(findViewById(R.id.more_info_btn),new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.more_info_btn).setVisibility(View.INVISIBLE);
            }
        });
        if (shouldHideLogoOnCustomSignIn()) {
            fadeOut(findViewById(R.id.welcome_image), null);
        }
        // The hint stays blank while the buttons fade and is set again when the slide starts.
        findEditTextById(R.id.custom_account_email_edit_text).setHint("");
        fadeOut(findViewById(R.id.btn_other), new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.btn_other).setVisibility(View.INVISIBLE);
                fadeIn(findViewById(R.id.arrow), null);
                findEditTextById(R.id.custom_account_email_edit_text).requestFocus();

                findViewById(R.id.custom_account_placeholder).setVisibility(View.INVISIBLE);

                RelativeLayout.LayoutParams slp = (RelativeLayout.LayoutParams)findViewById(R.id.scrollview).getLayoutParams();
                RelativeLayout.LayoutParams ilp = (RelativeLayout.LayoutParams)findViewById(R.id.welcome_image).getLayoutParams();

                ilp.topMargin = 0;
                findViewById(R.id.custom_account_email_edit_text).setVisibility(View.VISIBLE);

                // The slide runs from an offset equal to the scrollview's current top margin down
                // to zero. onAnimationEnd then sets the real margin to zero and requests layout,
                // so the final layout matches the last drawn frame.
                TranslateAnimation animation = new TranslateAnimation(0, 0, slp.topMargin, 0);
                animation.setDuration(400);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        findEditTextById(R.id.custom_account_email_edit_text).setHint(R.string.v2_connect_network_email_hint);
                        // The keyboard is requested 50 ms after the slide starts, posted on the
                        // email field that should receive it.
                        findEditTextById(R.id.custom_account_email_edit_text).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CommonUtils.showKeyboard(getActivity(),findEditTextById(R.id.custom_account_email_edit_text));
                            }
                        }, 50);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        RelativeLayout.LayoutParams slp = (RelativeLayout.LayoutParams)findViewById(R.id.scrollview).getLayoutParams();
                        slp.topMargin = 0;
                        findViewById(R.id.scrollview).requestLayout();
                    }
                });
                findViewById(R.id.scrollview).startAnimation(animation);
            }
        });
    }

    /**
     * Back closes the email panel when it is open. Otherwise it ends the whole process with
     * System.exit(0) instead of the usual back navigation. Every other key goes to the base class.
     */
    @Override
    protected boolean _onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (findViewById(R.id.connect_other_wrapper).getVisibility() == View.VISIBLE) {
                    closeConnectWithOther();
                } else {
                    System.exit(0);
                }
                break;
            default:
                handled = super._onKeyDown(keyCode, event);

        }
        return handled;
    }

    /**
     * First collapses the password area if it is open, then restores the button state. It resets
     * other_email to one button height and recomputes positions. When the password area is already
     * hidden, collapseOtherEmail runs this Runnable at once.
     */
    public void closeConnectWithOther(){
        collapseOtherEmail(new Runnable(){

            @Override
            public void run() {
                findViewById(R.id.connect_other_wrapper).setVisibility(View.INVISIBLE);
                findViewById(R.id.custom_account_placeholder).setVisibility(View.GONE);
                if (shouldHideLogoOnCustomSignIn()) {
                    findViewById(R.id.welcome_image).setVisibility(View.VISIBLE);
                }
                findViewById(R.id.btn_other).setVisibility(View.VISIBLE);
                findViewById(R.id.more_info_btn).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_facebook).setVisibility(View.VISIBLE);
                findViewById(R.id.arrow).setVisibility(View.INVISIBLE);
                findViewById(R.id.other_email).getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.v2_welcome_button_height);
                initialPositions();
            }
        });
    }

    /**
     * Guard for initialPositions. A call made while another one is in progress returns at once
     * without changing any margins.
     */
    private boolean initializingPositions=false;

    private void initialPositions(){
        synchronized (this){
            if (initializingPositions){
                return;
            }
            initializingPositions=true;
        }
        // Layout params take pixels, so the logo's top margin is 60 px.
        int welcomeImageMarginTop = 60;

        RelativeLayout.LayoutParams ilp = (RelativeLayout.LayoutParams)findViewById(R.id.welcome_image).getLayoutParams();
        ilp.topMargin = welcomeImageMarginTop;

        // The scrollview's top margin is the gap between the logo's bottom and the agreement's
        // top, less the heights of the agreement, the Facebook button and the email area. For
        // example, |400 - 1200| - 60 - 120 - 120 = 500.
        int scrollviewMarginTop = Math.abs(findViewById(R.id.welcome_image).getBottom() - findViewById(R.id.agree_statement).getTop()) -
                findViewById(R.id.agree_statement).getHeight() - findViewById(R.id.btn_facebook).getHeight() - findViewById(R.id.other_email).getHeight();

        RelativeLayout.LayoutParams slp = (RelativeLayout.LayoutParams)findViewById(R.id.scrollview).getLayoutParams();
        slp.topMargin = scrollviewMarginTop;

        synchronized (this){
            initializingPositions=false;
        }
    }

    /**
     * Submits both fields as typed. It is called by the password field's editor action and by its
     * newline watcher.
     */
    public void checkEmail(View v){
        String emailAddress = findEditTextById(R.id.custom_account_email_edit_text).getText().toString();
        String password = findEditTextById(R.id.custom_account_password_edit_text).getText().toString();
        connectWithCustom(emailAddress, password);
    }

    private void fixCustomAccountElements(){
        EditText customEmailText = findEditTextById(R.id.custom_account_email_edit_text);

        customEmailText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Any edit of the email field collapses the password area, so a changed email is
                // checked again before a password is asked for.
                collapseOtherEmail(null);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The first action on an email checks it without a password. Repeating the action on the
        // same email just moves focus to the password field.
        customEmailText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String emailAddress = findEditTextById(R.id.custom_account_email_edit_text).getText().toString();
                if (previousEmail != null && previousEmail.equals(emailAddress)) {
                    findEditTextById(R.id.custom_account_password_edit_text).requestFocus();
                } else {
                    previousEmail = emailAddress;
                    connectWithCustom(emailAddress, null);
                }
                return true;
            }
        });


        final EditText passwordEditText = findEditTextById(R.id.custom_account_password_edit_text);
        // The password field's editor action always submits both fields and consumes the action.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                checkEmail(v);
                return true;
            }
        });

        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean hasNewLine = false;
                // All newlines are removed in a single replace, so the watcher call it triggers
                // finds none. Example: "ab\ncd" becomes "abcd". Any newline removed also
                // submits the form.
                for (int i=s.length(); i>0; i--){
                    if (s.subSequence(i-1,i).toString().equals("\n")){
                        hasNewLine = true;
                    }
                }
                if (hasNewLine) {
                    s.replace(0, s.length(), s.toString().replace("\n", ""));
                    // The view passed is only a placeholder argument, because checkEmail reads
                    // both fields itself.
                    checkEmail(findEditTextById(R.id.custom_account_password_edit_text));
                }
            }

        });
    }

    /**
     * An invalid email shows a warning and stops. A valid one logs whether this is an email-only
     * or an email-and-password check, then starts a background CheckEmailExistanceTask unless one
     * is already running. The task's callbacks pick the next step: signup when no account exists,
     * or the password field when one exists and no password was given.
     */
    void connectWithCustom(final String emailAddress, final String password) {
        if (CommonUtils.isValidEmail(emailAddress)){
            if (CommonUtils.isEmptyOrNull(password)){
                Statistics.onWelcomeCustomEmail(Statistics.WELCOME_CONNECT_EMAIL.CHECK_EMAIL);
            }else{
                Statistics.onWelcomeCustomEmail(Statistics.WELCOME_CONNECT_EMAIL.CHECK_PASSWORD);
            }
            // The null check and the assignment happen under the activity's lock, so two calls
            // cannot both start a task.
            synchronized (this) {
                if (checkEmailExistanceTask==null) {
                    checkEmailExistanceTask = new CheckEmailExistanceTask() {
                        @Override
                        protected void onNoInternetMessageAndCancel() {
                            // Clearing the field on a no-internet cancel lets a later submit try
                            // again.
                            checkEmailExistanceTask = null;
                        }

                        @Override
                        protected String getEmail() {
                            return emailAddress;
                        }

                        @Override
                        protected String getDefaultPassword() {
                            return password;
                        }

                        @Override
                        protected boolean isBackground() {
                            return true;
                        }

                        @Override
                        protected BetterActivity getActivity() {
                            return ActWelcome.this;
                        }

                        @Override
                        protected Boolean _doInBackground(Void... params) throws IOException, BusinessException {
                            return super._doInBackground(params);
                        }

                        // Shows the loading indicator and scrolls the form to its end before the
                        // network call.
                        @Override
                        protected void _onPreExecute() {
                            super._onPreExecute();

                            startLoadingAnimation();

                            scrollToBottom();
                        }

                        @Override
                        protected void _onPostExecute(Boolean emailExists) {
                            super._onPostExecute(emailExists);

                            stopLoadingAnimation();

                            // Clearing the field here lets the next submit start a new check.
                            checkEmailExistanceTask = null;

                            scrollToBottom();
                        }

                        @Override
                        protected void onMailNotExist() {
                            Statistics.onWelcomeCustomEmail(Statistics.WELCOME_CONNECT_EMAIL.SIGNUP);

                            // The redirect is run through runOnMainThread. It initialises the
                            // preferences, then opens signup with the session id, the email and
                            // the given password, which may be null.
                            CommonUtils.runOnMainThread(getActivity(), new Runnable() {
                                @Override
                                public void run() {
                                    if (Logger.LOG) Logger.Log(getClass(), "_onPostExecute", "Email exists, so I will redirect to ActSignupCustom");
                                    VelleviaSharedPreferences.init(getActivity());
                                    ActivitiesRouter.gotoSignup(getActivity(), getSessionId(), getEmail(), getDefaultPassword());
                                }
                            });
                        }

                        @Override
                        protected void onMailExistsButNoPasswordSpecified() {
                            Statistics.onWelcomeCustomEmail(Statistics.WELCOME_CONNECT_EMAIL.SHOW_PASSWORD);

                            CommonUtils.runOnMainThread(getActivity(), new Runnable() {
                                @Override
                                public void run() {
                                    // If the password field is already visible, submitting without
                                    // a password shows a warning. Otherwise the area expands to
                                    // reveal the field. The keyboard is requested after 500 ms,
                                    // later than the 400 ms expansion.
                                    if (ActWelcome.this.findEditTextById(R.id.custom_account_password_edit_text).getVisibility() == View.VISIBLE) {
                                        ActWelcome.this.showWarningDialog(getString(R.string.v2_welcome_missing_password_warning));
                                    } else {
                                        ActWelcome.this.expandOtherEmail();
                                    }
                                    ActWelcome.this.findEditTextById(R.id.custom_account_password_edit_text).requestFocus();
                                    ActWelcome.this.findEditTextById(R.id.custom_account_password_edit_text).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            CommonUtils.showKeyboard(getActivity(), ActWelcome.this.findEditTextById(R.id.custom_account_password_edit_text));
                                        }
                                    }, 500);
                                    ActWelcome.this.findEditTextById(R.id.custom_account_password_edit_text).requestFocus();
                                }
                            });
                        }
                    };
                    checkEmailExistanceTask.executeIt();
                }
            }
        }else{
            Statistics.onWelcomeCustomEmail(Statistics.WELCOME_CONNECT_EMAIL.CHECK_EMAIL_INVALID);
            showWarningDialog(getString(R.string.v2_email_error));
        }
    }

    /**
     * Acts only while the forgot-password link is visible, which happens once expandOtherEmail has
     * finished. In every other case onComplete runs at once. The expanded height is two button
     * heights plus the link row and a margin, so 120 * 2 + 60 + 20 = 400.
     */
    private void collapseOtherEmail(final Runnable onComplete){
        if (findViewById(R.id.forgot_password).getVisibility()==View.VISIBLE) {
            previousEmail = null;

            final int defaultHeight = getResources().getDimensionPixelSize(R.dimen.v2_welcome_button_height);
            final int expandedHeight = getResources().getDimensionPixelSize(R.dimen.v2_welcome_button_height) * 2 +
                    getResources().getDimensionPixelSize(R.dimen.v2_connect_network_forgot_password) +
                    getResources().getDimensionPixelSize(R.dimen.v2_connect_networks_connect_other_margin);

            findEditTextById(R.id.custom_account_password_edit_text).setVisibility(View.GONE);
            findViewById(R.id.forgot_password).setVisibility(View.GONE);

            findViewById(R.id.other_email).getLayoutParams().height = defaultHeight;
            findViewById(R.id.arrow).setVisibility(View.GONE);
            // With down false and target equal to defaultHeight, each frame computes at most
            // defaultHeight and the clamp lifts it back to defaultHeight. For example, t = 0.5
            // gives 60 and is clamped to 120, so only the 400 ms wait before onAnimationEnd
            // remains.
            DropDownAnim a = new DropDownAnim(findViewById(R.id.other_email), defaultHeight, expandedHeight, defaultHeight, false);
            a.setDuration(400);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    RelativeLayout.LayoutParams ilp = (RelativeLayout.LayoutParams)findViewById(R.id.arrow).getLayoutParams();
                    ilp.topMargin = getResources().getDimensionPixelSize(R.dimen.v2_welcome_arrow_margin_top);

                    findViewById(R.id.arrow).setVisibility(View.VISIBLE);

                    findViewById(R.id.other_email).getLayoutParams().height = defaultHeight;

                    if (onComplete!=null){
                        onComplete.run();
                    }
                }
            });
            findViewById(R.id.other_email).startAnimation(a);
        }else{
            if (onComplete!=null){
                onComplete.run();
            }
        }
    }

    /**
     * Grows other_email from one button height to room for the password field and forgot-password
     * link. At the end it fades in the empty password field, the link and the arrow, with the
     * arrow moved below the email field.
     */
    private void expandOtherEmail(){
        final int defaultHeight = getResources().getDimensionPixelSize(R.dimen.v2_welcome_button_height);
        final int expandedHeight = getResources().getDimensionPixelSize(R.dimen.v2_welcome_button_height)*2 +
                getResources().getDimensionPixelSize(R.dimen.v2_connect_network_forgot_password) +
                getResources().getDimensionPixelSize(R.dimen.v2_connect_networks_connect_other_margin);

        fadeOut(findViewById(R.id.arrow),null);

        // Height is expandedHeight * t, clamped to [default, expanded]. With 120 and 400, t = 0.1
        // gives 40, clamped to 120, then t = 0.5 gives 200 and t = 1 gives 400, so growth starts
        // once t passes 0.3.
        DropDownAnim a = new DropDownAnim(findViewById(R.id.other_email), defaultHeight, expandedHeight, expandedHeight,true);
        a.setDuration(400);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findEditTextById(R.id.custom_account_password_edit_text).setText("");

                fadeIn(findEditTextById(R.id.custom_account_password_edit_text), new Runnable() {
                    @Override
                    public void run() {
                        findEditTextById(R.id.custom_account_password_edit_text).requestFocusFromTouch();
                    }
                });
                fadeIn(findViewById(R.id.forgot_password), null);

                RelativeLayout.LayoutParams ilp = (RelativeLayout.LayoutParams)findViewById(R.id.arrow).getLayoutParams();
                ilp.topMargin = findViewById(R.id.custom_account_email_edit_text).getLayoutParams().height +
                                    getResources().getDimensionPixelSize(R.dimen.v2_welcome_arrow_margin_top);
                fadeIn(findViewById(R.id.arrow), null);
            }
        });
        findViewById(R.id.other_email).startAnimation(a);
    }

    /**
     * Animates a view's layout height. Each frame writes a height into the layout params and
     * requests layout, and willChangeBounds returns true because bounds change on every frame.
     */
    public class DropDownAnim extends Animation
    {
        private final View view;
        /**
         * Lower and upper clamp bounds for every frame's height.
         */
        private final int minHeight;
        private final int maxHeight;
        /**
         * Height reached at t = 1 when growing, or at t = 0 when shrinking.
         */
        private final int targetHeight;
        private final boolean down;

        public DropDownAnim(View view, int minHeight, int maxHeight, int targetHeight, boolean down)
        {
            this.view = view;
            this.minHeight = minHeight;
            this.maxHeight = maxHeight;
            this.targetHeight = targetHeight;
            this.down = down;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            int newHeight;

            if (down) {
                newHeight = (int) (targetHeight * interpolatedTime);
            }else{
                newHeight = (int) (targetHeight * (1-interpolatedTime));
            }

            // Clamping keeps the height inside [minHeight, maxHeight] whatever the target or
            // interpolator gives.
            newHeight = Math.min(Math.max(minHeight, newHeight), maxHeight);

            view.getLayoutParams().height = newHeight;
            view.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight)
        {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds()
        {
            return true;
        }
    }

    /**
     * Posting the scroll delays it until pending layout has run, so fullScroll(FOCUS_DOWN) reaches
     * the real bottom of the form.
     */
    void scrollToBottom(){
        final ScrollView mScrollView = (ScrollView)findViewById(R.id.scrollview);
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                ((ScrollView)findViewById(R.id.scrollview)).fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * For request code 3, an OK result finishes this screen with OK too. A cancel carrying an
     * errorMessage extra shows that message. Every other request code goes to the base class.
     */
    @Override
    protected void _onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode==3){
            if (resultCode== Activity.RESULT_OK){
                setResult(Activity.RESULT_OK);
                finish();
            } else if( resultCode == Activity.RESULT_CANCELED && data != null && data.hasExtra("errorMessage") ) {
                showWarningDialog(data.getStringExtra("errorMessage"));
            }
        }else {
            super._onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * True when the stored access token is null, empty or the literal "no".
     */
    boolean isLoginMode(){
        return CommonUtils.isEmptyOrNull(VelleviaSharedPreferences.getAccessToken(this)) || VelleviaSharedPreferences.getAccessToken(this).equals("no");
    }

    /**
     * The tapped button stays unclickable while Facebook authorises, so repeat taps do nothing.
     * Success and failure both re-enable it, and success passes the profile to onPostConnect.
     */
    public void connectWithFacebook(final View v) {
        Statistics.onWelcomeFacebook(Statistics.WELCOME_FACEBOOK.START);
        v.setClickable(false);
        if (Logger.LOG) Logger.Log(getClass(), "connectWithFb", "begin");
        FacebookCustomUtility.authorize(this, new OnPostConnectHandler() {
            @Override
            public void handle(UpdateProfile updateProfile) {
                Statistics.onWelcomeFacebook(Statistics.WELCOME_FACEBOOK.SUCCESS);
                v.setClickable(true);
                onPostConnect(updateProfile);
            }
        }, new Runnable() {
            @Override
            public void run() {
                Statistics.onWelcomeFacebook(Statistics.WELCOME_FACEBOOK.FAILURE);
                v.setClickable(true);
            }
        });
    }

    @Override
    public void onNormeZoEvent(NormeZoEventTypes normeZoEventType, Bundle eventParameters) {
        // Every NormeZo event is reported back as canceled, so none is shown on this screen.
        NormeZo.reportEventResult(normeZoEventType, NormeZoEventResult.CANCELED_BY_DEVELOPER);
    }

    /**
     * super.updateDrawState applies the link colour and underline, and the underline is then
     * turned off, so links keep their colour without being underlined.
     */
    static class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }
        @Override public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }
}
