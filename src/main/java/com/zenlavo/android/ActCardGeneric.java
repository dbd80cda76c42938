/*
 * Shows a reply card for the conversation row held by PlayerSession. The card has the sender's
 * photo and name, optional card text, a thumbnail for landscape items, and a reply area with an
 * emoticon grid and a text field. onCreate sets up the window and layout, and onStart sizes and
 * wires every view once; the keyboard methods use the fields that onStart assigns, so they must
 * run after it. Navigation buttons finish the activity with result codes 0, 1, 2 or RESULT_OK.
 * Emoticon and text replies go through SendComment, which on success shows the sent text, plays a
 * sound and finishes the activity after 1000 ms.
 */
package com.zenlavo.android;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.base.tools.Player;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.custom_views.EmoticonView;
import com.vellevia.android.custom_views.LazyLoadingImageView;
import com.vellevia.android.custom_views.ProfileLazyLoadingCircularImageView;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.playback.PlayerSession;
import com.vellevia.android.tasks.SendTransactionCommentTask;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.ConversationRow;
import com.vellevia.models.DialogModel;
import com.vellevia.models.GetEmoticonsResponse;
import com.vellevia.models.LightContact;
import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoAdvancedListener;
import com.normezo.sdk.NormeZoAnnotations;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as the single click listener for every button and as the scroll listener of the emoticon
 * grid; the scroll callbacks drive the visibility of the arrow below the grid.
 */
@NormeZoAnnotations.NormeZoDontInvokeEventsForListener
public class ActCardGeneric extends BetterActivity  implements View.OnClickListener, NormeZoAdvancedListener<Player>,
        AbsListView.OnScrollListener{
    /**
     * Height in the units that UiUtils converts, used for the text and emoticon toggle buttons and
     * the text field limits; the submit image gets 90 - 25 = 65.
     */
    public static final int KEYBOARD_HEIGHT = 90;
    /**
     * Width in the same converted units, shared by the text button, the submit image and the
     * emoticon toggle button.
     */
    public static final int SHOW_HIDE_BUTTON_WIDTH = 110;
    /**
     * Guards onStart so the view setup runs only once per instance, even though onStart runs every
     * time the activity becomes visible again.
     */
    private final AtomicBoolean INITIALIZED = new AtomicBoolean(false);
    private EditText textfield;
    private ImageView textfield_submit;
    private View textfield_wrapper;
    private GridView emoticons;
    private ImageView imageArrow;

    /**
     * Used as the height of resume_trigger (640 x 340) and subtracted from the screen height in
     * setSizeContent, so changing it moves both.
     */
    int width_triger = 340;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window flags are set before setContentView, so the layout is inflated into a
		// fullscreen, keep-screen-on, RGBA_8888 window.
		super.onCreate(savedInstanceState);
        Statistics.onCardShow();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        getWindow().setFormat(PixelFormat.RGBA_8888);


        // isPortrait returns true in this class, so the landscape layout and the rotation below
        // run only when an override returns false.
        if (isPortrait()) {
            setContentView(R.layout.v3_card_portrait);
        } else {
            setContentView(R.layout.v3_card_landscape);
        }
        // for landscape mode we rotate the interface
        if (!isPortrait()) {
            View root = findViewById(R.id.card_top_level);
            Display display = getWindowManager().getDefaultDisplay();

            Point size = new Point();
            display.getSize(size);

            int originalWidth = size.x;
            int origianlHeight = size.y;

            // Rotating about (w/2, w/2) lines the rotated box up with the screen: for a 1080x1920
            // display the pivot is (540,540), the root becomes 1920 wide by 1080 high, and a 90
            // degree turn maps its corners onto x 0..1080 and y 0..1920.
            root.setPivotX(originalWidth/2);
            root.setPivotY(originalWidth/2);
            root.setRotation(90);

            root.getLayoutParams().width = origianlHeight;
            root.getLayoutParams().height = originalWidth;

        }
	}
    /**
     * Splits the screen between the content area and the thumbnail. It receives true in onStart
     * and whenever the text field hides, and false once the text field and soft keyboard are
     * shown. For example, on a 1920-pixel screen where toAndroidLength(340) is 500, true gives
     * content 960 - 500 = 460 and a full-height thumbnail; false lets content wrap and gives the
     * thumbnail 1920 - 500 = 1420. The layout params are changed in place.
     */
    private  void setSizeContent(boolean setMatch){
        View content = findViewById(R.id.content);
        View  vellevia = findViewById(R.id.vellevia_thumb);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int widthPixels = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        if (!setMatch) {
            content.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            content.setPadding(0,0,0,UiUtils.toAndroidLength(40));
            vellevia.getLayoutParams().height = height - UiUtils.toAndroidLength(width_triger);

        } else {
             content.getLayoutParams().height = height/2 - UiUtils.toAndroidLength(width_triger);
             vellevia.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            content.setPadding(0,0,0,UiUtils.toAndroidLength(40));
        }
    }
	@Override
	protected void onStart() {
		super.onStart();
        // The check and the set happen inside one synchronized block, so only the first caller
        // passes the guard.
        synchronized (INITIALIZED) {
            if (INITIALIZED.get()) {
                return;
            }
            INITIALIZED.set(true);
        }

        // Any exception during setup stops the remaining steps, which can leave the screen partly
        // wired.
        try {

            // initiate the commone layout for the screen
            View resume_trigger = findViewById(R.id.resume_trigger);
            UiUtils.fixViewSize(resume_trigger , 640 , width_triger);

            ProfileLazyLoadingCircularImageView senderPhoto = (ProfileLazyLoadingCircularImageView) findViewById(R.id.sender_photo);
            TextView senderName = findTextViewById(R.id.sender_name);
            TextView cardText = findTextViewById(R.id.card);
            cardText.setMovementMethod(new ScrollingMovementMethod());

            UiUtils.fixViewSize(senderPhoto, 87, 87);
            UiUtils.fixPositionTopLeft(senderPhoto, 40, 20);

            // fix the arrow
            View sender_arrow_left = findViewById(R.id.sender_arrow_left);
            UiUtils.fixViewSize(sender_arrow_left, 7, 20);
            UiUtils.fixPositionTopLeft(sender_arrow_left, 80, 119);

            View cardWrapper = findViewById(R.id.card_wrapper);
            // The height is then forced to WRAP_CONTENT, so the wrapper grows with the card text
            // while its width stays fixed at 480.
            UiUtils.fixViewSize(cardWrapper, 480, Integer.MIN_VALUE);
            cardWrapper.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            UiUtils.fixPositionRight(cardWrapper, 116);
            UiUtils.fixPositionTopLeft(cardWrapper, 40, 125);

            // The initial state has no text field open, so the thumbnail fills its parent.
            setSizeContent(true);

            UiUtils.fixFont(senderName, TypeFaces.createDefaultLight(getActivity()), 30, R.color.v3_card_send_name_textcolor, getActivity());
            UiUtils.fixFont(cardText, TypeFaces.createDefaultLight(getActivity()), 36, R.color.black , getActivity());
            UiUtils.fixFont((TextView) findViewById(R.id.sent_text), TypeFaces.createDefaultLight(getActivity()), 40, R.color.v3_17cabe , getActivity());


            View btn_back = findViewById(R.id.btn_back);
            UiUtils.fixViewSizeAndMarginTopAndLeft(btn_back, 45, 45, 26, 0);
            UiUtils.fixPositionRight(btn_back, 26);


            // keyboard specific stuff
            findViewById(R.id.keyboard);

            imageArrow = (ImageView) findViewById(R.id.imageView_sticker_arrow);
            // The arrow starts hidden. showEmoticonKeyboard shows it, and onScroll hides it once
            // the last emoticon is visible.
            imageArrow.setVisibility(View.INVISIBLE);



            // lets initialize the smilies
            emoticons = (GridView) findViewById(R.id.emoticons);
             emoticons.setOnScrollListener(this);
            ViewGroup.LayoutParams layoutParams = emoticons.getLayoutParams();
            // The height fits two rows of 110 plus three gaps of 30, so with 4 columns only 8
            // emoticons show at once. For example, 10 emoticons make 3 rows, and the third is
            // reached by scrolling.
            layoutParams.height = UiUtils.toAndroidLength(110) * 2 + (UiUtils.toAndroidLength(30)*3);
            emoticons.setLayoutParams(layoutParams);
            emoticons.setNumColumns(4);
            emoticons.setPadding(UiUtils.toAndroidLength(30), UiUtils.toAndroidLength(30) ,UiUtils.toAndroidLength(10), UiUtils.toAndroidLength(30));
            emoticons.setHorizontalSpacing( UiUtils.toAndroidLength(20));
            emoticons.setVerticalSpacing( UiUtils.toAndroidLength(30));

            // getView is overridden without calling super, so the text1 id given to the
            // constructor is not used for binding. Recycled views are reused, and a view is
            // inflated only when convertView is null.
            emoticons.setAdapter(new ArrayAdapter<GetEmoticonsResponse.Emoticon>(getActivity(), R.layout.v2_grid_item_emoticon, android.R.id.text1,  StaticTools.getAllEmoticons().getEmoticons()) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = getActivity().getLayoutInflater().inflate(R.layout.v2_grid_item_emoticon, parent, false);

                    }
                    LazyLoadingImageView image = (LazyLoadingImageView) convertView.findViewById(R.id.image);
                    // The size and preview are applied on every bind, so a recycled cell always
                    // shows the emoticon at its current position.
                    UiUtils.fixViewSize(image, 110 , 110);
                    GetEmoticonsResponse.Emoticon e = getItem(position);
                    EmoticonView.loadPreview(image, e);
                    return convertView;
                }
            });

            emoticons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Sends the emoticon with null text. SendComment._onPreExecute treats the
                    // empty comment as a quick reply and swaps the keyboard for the sending
                    // overlay.
                    GetEmoticonsResponse.Emoticon emoticon =(GetEmoticonsResponse.Emoticon)emoticons.getAdapter().getItem(position);
                    Statistics.onCardSendQuickReply(emoticon);
                    new SendComment(view, getTransaction(), emoticon , null).executeIt();
                }
            });


            // text button stuff, the button that will lead to text form
            View showTextFieldBtn = findViewById(R.id.text_btn);
            UiUtils.fixViewSize(showTextFieldBtn , SHOW_HIDE_BUTTON_WIDTH, KEYBOARD_HEIGHT);
            int paddingTopBottom = UiUtils.toAndroidLength(25);
            int paddingLeftRight = UiUtils.toAndroidLength(33);
            showTextFieldBtn.setPadding(paddingLeftRight , paddingTopBottom , paddingLeftRight, paddingTopBottom);
            showTextFieldBtn.setClickable(true);
            showTextFieldBtn.setOnClickListener(this);

            // text field stuff
            textfield_wrapper = (RelativeLayout) findViewById(R.id.textfield_wrapper);
            textfield = (EditText) findViewById(R.id.textfield);
            textfield_submit = (ImageView) findViewById(R.id.textfield_submit);
            UiUtils.fixFont(textfield, TypeFaces.createDefaultLight(getActivity()), 30, R.color.v3_333333, getActivity());
            UiUtils.fixViewSize(textfield_submit, SHOW_HIDE_BUTTON_WIDTH, KEYBOARD_HEIGHT - 25);

            // The wrapper is at least one keyboard row high and the field grows to at most two
            // rows or 4 lines. LengthFilter(180) cuts off input past 180 characters.
            textfield_wrapper.setMinimumHeight(UiUtils.toAndroidHeightLength(KEYBOARD_HEIGHT));
            textfield.setMaxHeight(UiUtils.toAndroidHeightLength(KEYBOARD_HEIGHT) * 2);
            textfield.setMaxLines(4);
            textfield.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(180)
            });
            textfield_submit.setClickable(true);
            textfield_submit.setOnClickListener(this);


            // button to show/hide the emoticons
            View show_hide_emoticons_btn = findViewById(R.id.show_hide_emoticons_btn);
            UiUtils.fixViewSize(show_hide_emoticons_btn, SHOW_HIDE_BUTTON_WIDTH, KEYBOARD_HEIGHT);
             paddingTopBottom = UiUtils.toAndroidLength(25);
             paddingLeftRight = UiUtils.toAndroidLength(33);
            show_hide_emoticons_btn.setPadding(paddingLeftRight , paddingTopBottom , paddingLeftRight, paddingTopBottom);
            show_hide_emoticons_btn.setClickable(true);
            show_hide_emoticons_btn.setOnClickListener(this);


            // button to repley with a vellevia
            View send_vellevia_btn = findViewById(R.id.send_vellevia_btn);
            UiUtils.fixViewSize(send_vellevia_btn,  420, 90);
            send_vellevia_btn.setClickable(true);
            send_vellevia_btn.setOnClickListener(this);

            // title of repley with vellevia button
            TextView send_vellevia_btn_text = (TextView)findViewById(R.id.send_vellevia_btn_text);
            UiUtils.fixFont(send_vellevia_btn_text,  TypeFaces.createDefaultLight(getActivity()),  30, R.color.white , getActivity());
            send_vellevia_btn_text.setText(R.string.v3_card_reply_with_a_vellevia);

            View replay = findViewById(R.id.replay_btn);
            UiUtils.fixViewSize(replay,  108, 108);

            // show the thumbnail only for a landscape vellevia
            if ( getTransaction() != null &&
                    getTransaction().getVellevia()!= null &&
                    !getTransaction().getVellevia().isPortrait() ){
                    LazyLoadingImageView vellevia_thumb = (LazyLoadingImageView) findViewById(R.id.vellevia_thumb);
                    vellevia_thumb.load(
                            getTransaction().getVellevia().getThumbnailFull(),
                            R.color.transparent);
                    vellevia_thumb.setVisibility(View.VISIBLE);
            } else {
                LazyLoadingImageView vellevia_thumb = (LazyLoadingImageView) findViewById(R.id.vellevia_thumb);
                vellevia_thumb.setVisibility(View.GONE);
            }


            // A preview's transaction has no other user.
            if (getTransaction() != null && getTransaction().getOtherUser() != null) {
                senderPhoto.setFriendInitials(getTransaction().getOtherUser().getBackgroundColor(), getTransaction().getOtherUser().getInitials());
            }
            // getSendProfileImageUrl returns null when there is no transaction, or when the sender
            // is remote and has no other user, so the image may load with a null URL.
            senderPhoto.load(getSendProfileImageUrl(), null, null);

            // With card text, the name gets a colon, as in "Ann:" followed by the text. Without
            // text, the wrapper loses its arrow, background and padding and is fixed at 87, the
            // same height as the photo, so the name lines up with it.
            if (CommonUtils.hasText(getCardText())) {
                senderName.setText(String.format("%s:", getSenderName()));
                cardText.setText(getCardText());
                cardText.setVisibility(View.VISIBLE);
            } else {
                senderName.setText(getSenderName());
                cardText.setVisibility(View.GONE);
                findViewById(R.id.sender_arrow_left).setVisibility(View.GONE);
                findViewById(R.id.card_wrapper).setBackgroundColor(Color.TRANSPARENT);
                UiUtils.fixPositionTopLeft(findViewById(R.id.card_wrapper) , 40 ,125);
                findViewById(R.id.card_wrapper).setPadding(0,0,0,0);

                UiUtils.fixViewSize(findViewById(R.id.card_wrapper), Integer.MIN_VALUE, 87);


               // TODO: smillie only size adjustment, we can remove this if it so ugly on other situation
                UiUtils.fixViewSize(senderName, Integer.MIN_VALUE, 87);
            }
            // add onclick listener
            for (int resId: new int[]{R.id.btn_back, R.id.replay_btn,R.id.resume_trigger, R.id.send_vellevia_btn}) {
                findViewById(resId).setClickable(true);
                findViewById(resId).setOnClickListener(this);
            }


            // show dialog question if we should
            if (getTransaction() != null &&
                    getTransaction().getOnCardShowDialog() != null &&
                !getTransaction().getOnCardShowDialog().isConsumed()   &&
                getTransaction().getOnCardShowDialog().getText() != null &&
                getTransaction().getOnCardShowDialog().getTitle() != null

                    && (getTransaction().getOnCardShowDialog().getText().length()>1 ||getTransaction().getOnCardShowDialog().getTitle().length()>1) ) {

                final DialogModel dialogModel = getTransaction().getOnCardShowDialog();

                // This listener is never removed, so it runs on every global layout. Each run asks
                // the question again unless dialogModel already reports being consumed.
                getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (!dialogModel.isConsumed()) {
                            ActivitiesRouter.askQuestion(getActivity(), dialogModel , isPortrait());
                        }
                    }
                });

            }

        } catch (Exception e) {
            if (Logger.LOG) {
                // Logger.LOG selects the debug handler; in other builds the exception is only
                // reported and the activity stays open.
                DebugUtils.throwIllegalStateInCaseOfDebug(e);
            } else {
                BugHandler.sendException(e);
            }
        }



	}

    /**
     * Result codes: 1 means reply with a vellevia, 0 means close, RESULT_OK means resume, and 2
     * means replay.
     */
    public void replyVellevia(View v) {
        Statistics.onCardReplyWithVellevia();
        setResult(1);
        finish();
    }

    public void close(View v) {
        setResult(0);
        finish();
    }

    public void resumeVellevia(View v) {
        setResult(RESULT_OK);
        finish();
    }

    public void replay(View v) {
            setResult(2);
            finish();
    }

	/**
	 * Both the layout choice in onCreate and the orientation passed to askQuestion come from this
	 * value, so a subclass can change both by overriding it.
	 */
	protected boolean isPortrait() {
		return true;
	}

	
	

	/* ************************************************* */
	/* PRIVATE METHODS */
	/* ************************************************* */

    private ConversationRow getTransaction() {
        // Reads the session on every call rather than caching, so each helper sees the session's
        // current row.
        return PlayerSession.getCurrentTransaction();
    }
	
	private boolean isSenderTheLocalUser() {
		// A null transaction counts as a remote sender, so the name and photo helpers then fall
		// back to empty or null values.
		return getTransaction() != null && !getTransaction().isIncoming();
	}

    private String getCardText() {
        // Returns "" for a null transaction, a null card or an empty card, so callers only need a
        // text check.
        return getTransaction() != null && getTransaction().getCard() != null && getTransaction().getCard().length()!=0 ? getTransaction().getCard() : "";
    }

	private String getSenderName() {
		String s = "";
        try {
            // A local sender takes the name stored in shared preferences; a remote one takes the
            // other user's full name, or "" when there is none. Any exception is reported and ""
            // is returned.
            s = (isSenderTheLocalUser() ? VelleviaSharedPreferences.getFullName(this)
                    : (getTransaction()!=null && getTransaction().getOtherUser()!=null ? getTransaction().getOtherUser().getFullName() : ""));
        } catch (Exception e) {
            BugHandler.sendException(e);
        }
		return s;

	}
	
	private String getSendProfileImageUrl() {
			// Follows the same rule as getSenderName, but returns null instead of "" when there is
			// no transaction or no other user.
			return isSenderTheLocalUser() ? VelleviaSharedPreferences.getProfileImageUrl(this)
					: (getTransaction()==null ? null : (getTransaction().getOtherUser()==null ? null : getTransaction().getOtherUser().getProfileImageUrlSmall()));
	}


    /* ******************************** ************************* */
    /* KEYBOARD OPTIONS LIKE INPUT AND SHOW HIDE */
    /* ******************************** ************************* */
    public boolean isTextCommentVisible() {
        // Reads fields assigned in onStart, so it must not be called before onStart has run.
        return   textfield_wrapper.getVisibility()== View.VISIBLE;
    }

    public boolean isEmoticonKeyboardVisisble() {
        return   emoticons.getVisibility()== View.VISIBLE;
    }

    /**
     * Resets both tab styles before hiding the grid and the arrow, so neither toggle stays
     * highlighted.
     */
    public void hideEmoticonKeyboard() {
        onShowHideKeyboard(false, false);
        emoticons.setVisibility(View.GONE);
        imageArrow.setVisibility(View.GONE);

    }
    /**
     * The open tab gets a white background and no bottom line, and a closed tab gets f4f4f4 and
     * its line. The keyboard container's height is then reset to WRAP_CONTENT so it resizes to
     * whatever is now visible.
     */
    public void onShowHideKeyboard (boolean emoticonShow , boolean textShown)
    {
        if (emoticonShow) {
            findViewById(R.id.show_hide_emoticons_btn).setBackgroundResource(R.color.white); // change bg
            findViewById(R.id.show_hide_emoticons_btn_bottom_line).setVisibility(View.GONE); // no line
        } else {
            findViewById(R.id.show_hide_emoticons_btn).setBackgroundResource(R.color.v3_f4f4f4); // normal
            findViewById(R.id.show_hide_emoticons_btn_bottom_line).setVisibility(View.VISIBLE); // show line
        }

        if (textShown) {
            findViewById(R.id.text_btn).setBackgroundResource(R.color.white); // change bg
            findViewById(R.id.text_btn_bottom_line).setVisibility(View.GONE); // no line
        } else {
            findViewById(R.id.text_btn).setBackgroundResource(R.color.v3_f4f4f4); // normal
            findViewById(R.id.text_btn_bottom_line).setVisibility(View.VISIBLE); // show line
        }

        findViewById(R.id.keyboard).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;


    }
    public void showEmoticonKeyboard() {
        // The text field is closed first, so only one input area is open at a time.
        hideTextCommentField(textfield);
        onShowHideKeyboard(true ,false);
        View show_hide_emoticons_btn = findViewById(R.id.show_hide_emoticons_btn);
        // The grid starts its own height below the toggle button's Y and is animated with a bounce
        // to translationY equal to that Y.
        int expectedY = (int) show_hide_emoticons_btn.getY();
        emoticons.setY(emoticons.getHeight() + expectedY);

        UiUtils.animate(emoticons.animate().setInterpolator(new BounceInterpolator()).translationY(expectedY),10 , 600);
        emoticons.setVisibility(View.VISIBLE);
        imageArrow.setVisibility(View.VISIBLE);

    }


    /**
     * The emoticons are closed first. Focus, the soft keyboard and the smaller content area are
     * applied together in a runnable posted 600 ms after the wrapper appears.
     */
    public void showTextCommentField(View v) {
        hideEmoticonKeyboard();
        onShowHideKeyboard(false, true);
        textfield_wrapper.setVisibility(View.VISIBLE);
        textfield_wrapper.postDelayed(new Runnable() {
            @Override
            public void run() {
                textfield.requestFocus();
                CommonUtils.showKeyboard(getActivity(), textfield);
                setSizeContent(false);
            }
        },600);

    }

    /**
     * v is the view handed to CommonUtils.hideKeyboard. Callers pass the text field or the text
     * button, and the thumbnail is restored to full height.
     */
    public void hideTextCommentField(View v) {
        onShowHideKeyboard(false, false);
        textfield_wrapper.setVisibility(View.GONE);
        CommonUtils.hideKeyboard(getActivity() , v);
        setSizeContent(true);
    }

    @Override
    protected boolean _onKeyDown(int keyCode, KeyEvent event) {
        // The first back press with the text field open switches to the emoticon grid. A back
        // press with the grid open hides it and finishes the activity. Any other key, or back with
        // neither open, returns false so the base class handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // close the text field or the emoticons
            if (isTextCommentVisible()) {
                hideTextCommentField(textfield);
                showEmoticonKeyboard();
                return  true;
            }
            if (isEmoticonKeyboardVisisble()) {
                hideEmoticonKeyboard();
                finish();
                return  true;
            }


        }
        return false;
    }




    @Override
    public void onClick(View v) {
        // Each clickable view is dispatched by id. Navigation ids finish the activity with a
        // result code, and the toggle ids switch between the two input areas.
        switch (v.getId())
        {
            case R.id.btn_back:
                close(v);
                break;
            case R.id.resume_trigger:
                resumeVellevia(v);
                break;

        case R.id.replay_btn:
            replay(v);
            break;

        case R.id.show_hide_emoticons_btn:
            if (isEmoticonKeyboardVisisble()) {
                hideEmoticonKeyboard();
            } else {
                showEmoticonKeyboard();
            }
            break;
        case R.id.text_btn:
            if (isTextCommentVisible()) {
                hideTextCommentField(v);
            } else {
                showTextCommentField(v);
            }
            break;
        case R.id.send_vellevia_btn:
            replyVellevia(v);
            break;
        case R.id.textfield_submit:
            // get text and send it
            final String textComment  = textfield.getText().toString();
            // Empty input only shows a toast and sends nothing.
            if (CommonUtils.isEmptyOrNull(textComment)) {
                Toast.makeText(getActivity(), getString(R.string.v4_7_0_act_card_generic), Toast.LENGTH_LONG).show();
            } else {
                // The field is set to TYPE_NULL while the send is in flight and gets its original
                // type back on both success and error.
                final int inputType = textfield.getInputType();
                textfield.setInputType(InputType.TYPE_NULL);
                new SendComment(v, getTransaction(), null, textComment) {
                    @Override
                    protected void _onPostExecute(ConversationRow result) {
                        // Calling super first keeps SendComment's success handling, which includes
                        // finishing after 1000 ms, ahead of the field reset here.
                        super._onPostExecute(result);
                        if (hasError()) {
                            textfield.setInputType(inputType);
                            textfield.requestFocusFromTouch();
                        } else {
                            Statistics.onCardSendText(textComment);
                            textfield.setInputType(inputType);
                            textfield.setText("");
                        }
                    }
                }.executeIt();
            }
            break;
        }

    }







	/**
	 * Sends a single comment, which is either an emoticon with null text or text with a null
	 * emoticon. The transaction is captured at construction, so a later change in PlayerSession
	 * does not affect this send.
	 */
	private class SendComment extends  SendTransactionCommentTask<ActCardGeneric> {

        private final ConversationRow transaction;
        private final GetEmoticonsResponse.Emoticon emoticon;
        private final String comment;

        public SendComment(View caller, ConversationRow transaction, GetEmoticonsResponse.Emoticon emoticon , String comment) {
            this.transaction     = transaction;
            this.emoticon        = emoticon;
            this.comment         = comment;
        }

		@Override
        protected ActCardGeneric getActivity() {
			return ActCardGeneric.this;
		}

		@Override
		protected boolean isBackground() {
			return true;
		}
		
		@Override
		protected boolean shouldAlertNoInternetConnection() {
			return true;
		}
		

		@Override
		protected ConversationRow getTransaction() {
			return transaction;
		}
		
		@Override
		protected String getThreadId() {
			// Returns null when the captured transaction is null.
			return getTransaction() == null ? null : getTransaction().getThreadId();
		}

		@Override
		protected String getCommentText() {
			return comment;
		}

		@Override
		protected GetEmoticonsResponse.Emoticon getCommentEmoticon() {
			return emoticon;
		}

        @Override
        protected void _onPreExecute() {
            super._onPreExecute();
            // Only quick replies, which have an empty comment, hide both inputs and show the
            // sending overlay; text sends keep the field on screen, disabled through its input
            // type.
            if (CommonUtils.isEmptyOrNull(comment)) {
                hideEmoticonKeyboard();
                hideTextCommentField(textfield);
                findViewById(R.id.keyboard_overlay).setVisibility(View.VISIBLE);
                findViewById(R.id.sending).setVisibility(View.VISIBLE);
                findViewById(R.id.emoticons).setVisibility(View.INVISIBLE);
            }
        }



        @Override
		protected void _onPostExecute(ConversationRow result) {
			super._onPostExecute(result);

			// On success the vellevia list is flagged for refresh, "sent" replaces the keyboard, a
			// sound plays and is released when it completes, and the activity finishes after 1000
			// ms.
			if (!hasError()) {
                VelleviaSharedPreferences.setShouldUpdatePinnattas();
                hideEmoticonKeyboard();
                hideTextCommentField(textfield);
                findViewById(R.id.keyboard_overlay).setVisibility(View.VISIBLE);
                findViewById(R.id.emoticons).setVisibility(View.INVISIBLE);
                findViewById(R.id.sending).setVisibility(View.INVISIBLE );
                findViewById(R.id.sent_text).setVisibility(View.VISIBLE);

                // The player is released in its completion listener, after the sound finishes.
                final  MediaPlayer mediaPlayers = MediaPlayer.create(getActivity(), R.raw.comment_send);
                mediaPlayers.start();
                mediaPlayers.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mediaPlayers.release();
                    }
                });

                // The finish is posted on the decor view 1000 ms later, regardless of whether the
                // sound has ended.
                getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1000);


            }

        }

        @Override
        protected LightContact getotherUser() {
            // Uses the transaction captured at construction, not the session's current row.
            return getTransaction() == null ? null : getTransaction().getOtherUser();
        }


    }

    @Override
    public void onNormeZoEvent(NormeZoEventTypes normeZoEventTypes, Bundle bundle) {
        // Every NormeZo event is reported as cancelled, so none is shown on this screen.
        NormeZo.reportEventResult(normeZoEventTypes, NormeZoEventResult.CANCELED_BY_DEVELOPER);
    }

    /**
     * Only onScroll is needed; the interface requires this method, so it is left empty.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The arrow hides once the last item is visible. For example, with 12 items, the first
        // visible at 8 and 4 visible, 8 + 4 = 12 hides it, while 0 + 8 = 8 shows it.
        if (totalItemCount == firstVisibleItem + visibleItemCount) {
            imageArrow.setVisibility(View.GONE);
        } else {
            imageArrow.setVisibility(View.VISIBLE);
        }
    }
}
