/*
 * Lets the user customize one item chosen by the giphtId extra, then preview it or send it to the
 * recipients held in VelleviaSharedPreferences. onCreate starts the image loads and queues state
 * restoration, and _onResume calls load(). load() takes a cached item or runs LoadingTask, and
 * load(Gipht) passes the result to runBuildGuiTask, which builds the rows on the main thread and
 * then drains runOnVelleviaLoadedQueue. Overlays are tracked by AtomicBoolean flags plus
 * paymentsShown, _closeOverlay closes them in a fixed priority, and blockButtons and blockButtons2
 * gate user actions until enableButtons clears both. Sending runs from send or
 * sendVelleviaUsingSubscription through _sendVellevia, which may first ask for Facebook publish
 * permission or open payments before SendVelleviaTask runs.
 */
package com.vellevia.android.vellevia_overview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.android.billing.IabHelper;
import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.ConnectivityReceiver;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.localstorage.FileStorageManager;
import com.vellevia.android.base.pushnotifications.PushNotificationsManager;
import com.vellevia.android.base.scheduling.Scheduler;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.Dialogs;
import com.vellevia.android.base.tools.FacebookCustomUtility;
import com.vellevia.android.base.tools.InAppPurchasesTools;
import com.vellevia.android.base.tools.JsonBuilder;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaConstants;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.custom_views.ButtonWithProgressIndicator;
import com.vellevia.android.custom_views.DrawableFriendInitials;
import com.vellevia.android.custom_views.LazyLoadingCircularImageViewWithStroke8PixelsTransparent;
import com.vellevia.android.custom_views.LazyLoadingImageView;
import com.vellevia.android.custom_views.LinedEditTextWithCounter;
import com.vellevia.android.custom_views.PanelFriendsFilter;
import com.vellevia.android.custom_views.ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.ifs.OnPostConnectHandler;
import com.vellevia.android.vellevia_premium.PaymentsFragment;
import com.vellevia.android.select_recipients.ActFriends;
import com.vellevia.android.tasks.AsyncWaitingNetworkTask;
import com.vellevia.android.tasks.GetProfileTask;
import com.vellevia.android.tasks.SendVelleviaTask;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.ConversationRow;
import com.vellevia.models.CustomizeDataItem;
import com.vellevia.models.GetProfile;
import com.vellevia.models.Gipht;
import com.vellevia.models.LightContact;
import com.vellevia.models.LightVellevia;
import com.vellevia.models.UpdateProfile;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoAdvancedListener;
import com.normezo.sdk.NormeZoAnnotations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.vellevia.android.base.tools.Logger.LOG;

/**
 * Screen for customizing and sending one vellevia, chosen by the "giphtId" extra. It loads the
 * vellevia, builds one customization row per text, number, list or photo item, and drives the
 * overlays: customization, card editor, recipient selection and payments. It also starts preview
 * and sending. As a recipients listener it keeps the counter in step with the shared recipient
 * list.
 */
@NormeZoAnnotations.NormeZoDontInvokeEventsForListener
public class ActSendVellevia extends BetterActivity implements VelleviaSharedPreferences.RecipientsListener, InAppPurchasesTools.InAppPurchaseHelper, NormeZoAdvancedListener<ActSendVellevia> {
    /**
     * Returned by indexOfFirstMissingCustomizationField when only the voice recording is missing.
     * Other results are row ids, and initCustomizationFields sets each row id to the item's index,
     * so this value stays apart from them as long as there are no more than 100 items.
     */
    private static final int INDEX_OF_AUDIO_CUSTOMIZATION = 100;
    /**
     * Tag placed on a list row's EditText while its text still shows the label.
     * indexOfFirstMissingCustomizationField counts a row carrying it as missing even though its
     * text is not empty, and picking an option clears the tag.
     */
    private static final String NOTHING_SELECTED = "NOTHING_SELECTED";


    /**
     * Holds only text, number and list rows, not photo rows. The unmodifiable wrapper is a view
     * over the live list, so rows added or cleared later show through it.
     */
    public List<LinearLayout> getCustomimzationRows() {
        return Collections.unmodifiableList(customs_texts);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The enum is stored by ordinal and loadState maps it back through values(), so reordering
        // OVERLAY_STATE constants changes what an old bundle restores to.
        outState.putInt("stateBeforePreview", stateBeforePreview.ordinal());
        outState.putBoolean("inPreview", inPreview.get());
        outState.putBoolean("fromEditor", fromEditor.get());
        outState.putString("cardText", getCard().getText().toString());
        // getCustomTexts yields one entry per customize item, including an empty one for each
        // photo and audio item. loadState depends on this when it reads the list by item index.
        outState.putStringArrayList("texts", getCustomTexts());
    }

    /**
     * Restores what onSaveInstanceState wrote. It runs through addRunOnVelleviaLoaded, so the
     * vellevia and its customization rows already exist. A null bundle leaves everything as built.
     */
    private void loadState(Bundle inState) {
        if (inState != null) {
            // A missing key gives ordinal 0, which is CARD_EDITOR in the current enum order, not
            // NONE.
            stateBeforePreview = OVERLAY_STATE.values()[inState.getInt("stateBeforePreview", 0)];
            inPreview.set(inState.getBoolean("inPreview", false));
            fromEditor.set(inState.getBoolean("fromEditor", false));

            String defaultCardText = inState.getString("cardText", "");
            getCard().setText(defaultCardText);

            // The list is read by item index, with one entry per customize item, the same way
            // getCustomTexts wrote it.
            List<String> texts = inState.getStringArrayList("texts");

            // customization fields
            int i = 0;
            int textFieldIndex = 0; // different from index since photos / voice are not editTexts
            // i walks every item so that it lines up with the saved list. textFieldIndex advances
            // only for text, number and list items, matching the order of customs_texts. Example:
            // for items [text, photo, number], the saved indexes are 0, 1 and 2, and the rows used
            // are customs_texts 0 and 1.
            for (CustomizeDataItem item : getVellevia().getCustomizeDataItems()) {
                int tmpIndex = i;
                i++;

                final String textValue = texts.get(tmpIndex);

                // Photo and audio items have no EditText row, so their saved entries, which are
                // empty, are skipped without moving textFieldIndex.
                if (!item.getType().equals("photo") && !item.getType().equals("audio")) {
                    try {
                        EditText editText = (EditText) customs_texts.get(textFieldIndex++).findViewById(R.id.text);
                        if (!CommonUtils.isEmptyOrNull(textValue)) {
                            editText.setText(textValue);
                            // Clearing the tag makes a restored list value count as chosen, so it
                            // is no longer reported as NOTHING_SELECTED.
                            editText.setTag(null);
                        }
                    }
                    catch (IndexOutOfBoundsException e) {
                        // A row count that does not match the item list is reported and skipped,
                        // not thrown, so the remaining items are still restored.
                        BugHandler.sendExceptionMessage("VelleviaId:", Integer.toString(getVellevia().getId()), e);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept in a field for initCustomizationFields, which inflates each row with it. _onDestroy
        // sets it to null.
        inflater = LayoutInflater.from(this);

        setContentView(R.layout.v2_act_send_vellevia);
        // Registration pairs with the removal in _onDestroy. Until then, every add, remove or
        // reset of a recipient calls updateRecipientsCounter.
        VelleviaSharedPreferences.addRecipientsListener(this);

        // The load timer is keyed by the giphtId. Without that extra, the screen asks to finish.
        if (extras().containsKey("giphtId")) {
            Statistics.startTimerVelleviaCustomizationLoad(extras().getInt("giphtId"));
        } else {
            finish();
        }

        startLoadingAnimation();

        ((LazyLoadingImageView) findViewById(R.id.preview_image)).setCallback(new Callback() {
            @Override
            public void onSuccess() {
                Statistics.stopTimerVelleviaCustomizationLoad(extras().getInt("giphtId"));
                stopLoadingAnimation();
            }

            @Override
            public void onError() {
                stopLoadingAnimation();
            }
        });

        // Both images load the same thumbnail. The foreground copy stays hidden until preview()
        // makes it visible, and resumeFromPreview hides it again.
        String backgroundImage = LightVellevia.getThumbnailFull(extras().getInt("giphtId"));

        ((LazyLoadingImageView) findViewById(R.id.preview_image)).load(backgroundImage, 0);
        ((LazyLoadingImageView) findViewById(R.id.foreground_image)).load(backgroundImage, 0);

        // Card listeners are attached once here. The focus listener that opens the card editor is
        // added later by initCustomizationFields, and only when text rows exist.
        addCardListeners();

        // Deferred until a vellevia is loaded, because restoring texts needs the rows created by
        // initCustomizationFields.
        addRunOnVelleviaLoaded(new Runnable() {
            @Override
            public void run() {
                // savedInstanceState is null on a first start, and loadState then leaves the
                // freshly built rows as they are.
                loadState(savedInstanceState);

                Statistics.onVelleviaOverviewShow(getVellevia().getId());
            }
        });

        // Kindle Fire devices get a 76 by 76 wrapper around a 70 by 70 image. Other devices only
        // fix the image, at 82 by 82.
        if (CommonUtils.isKindleFire()) {
            UiUtils.fixViewSize(findViewById(R.id.selected_recipients_image_wrapper), 76, 76);
            UiUtils.fixViewSize(findViewById(R.id.selected_recipients_image), 70, 70);
        } else {
            // standard sizes
            UiUtils.fixViewSize(findViewById(R.id.selected_recipients_image), 82, 82);
        }

        setFonts();
    }

    /**
     * INVISIBLE, which stopLoadingAnimation uses, hides the animation but keeps its space in the
     * layout, so showing it again does not move other views.
     */
    private void startLoadingAnimation() {
        findViewById(R.id.loading_animation).setVisibility(View.VISIBLE);
    }

    private void stopLoadingAnimation() {
        findViewById(R.id.loading_animation).setVisibility(View.INVISIBLE);
    }

    /**
     * The in-app flow is needed only for a premium vellevia when the stored profile has no active
     * latest subscription. Before anything is loaded (vellevia == null) it is always skipped.
     */
    @Override
    protected boolean shouldSkipInApp() {
        // The subscription check comes first, so a user with an active latest subscription skips
        // the in-app flow before the vellevia is even consulted.
        UpdateProfile profile = VelleviaSharedPreferences.getUserProfile(getActivity());
        return (profile.getLatestActiveSubscription() != null
                && profile.getLatestActiveSubscription().isActive())
                || vellevia == null
                || !vellevia.isPremium();
    }

    /**
     * Initialization is always skipped here; load(Gipht) calls InAppPurchasesTools.onResume once
     * the vellevia is known and shouldSkipInApp() is false.
     */
    @Override
    protected boolean shouldSkipInAppInitialization() {
        return true;
    }

    /**
     * The two overlay-opening buttons get light text on a white background. Play and preview get
     * teal text on white, and send and done get white text on the vellevia background. The last
     * four buttons are 320 wide, and their height is then forced to MATCH_PARENT.
     */
    private void setFonts() {
        {
            UiUtils.fixFont((Button) findViewById(R.id.btn_show_select_friends), TypeFaces.createDefaultLight(getActivity()), 40, R.color.v3_vellevia_overview_button_textcolor, getActivity());
            findViewById(R.id.btn_show_select_friends).setBackgroundResource(R.drawable.v3_button_background_white);
        }
        {
            UiUtils.fixFont((Button) findViewById(R.id.btn_show_customization), TypeFaces.createDefaultLight(getActivity()), 40, R.color.v3_vellevia_overview_button_textcolor, getActivity());
            findViewById(R.id.btn_show_customization).setBackgroundResource(R.drawable.v3_button_background_white);
        }


        for (int btnResId : new int[]{R.id.btn_play, R.id.btn_preview}) {
            ButtonWithProgressIndicator b = (ButtonWithProgressIndicator) findViewById(btnResId);
            UiUtils.fixFont(b, TypeFaces.createDefaultLight(getContext()), 40, R.color.v3_13a89e, getContext());
            b.setBackgroundResource(R.drawable.v3_button_background_white);

            // Width is fixed through UiUtils first. The next line then overrides the height in the
            // layout params directly.
            UiUtils.fixViewSize(b, 320, Integer.MIN_VALUE);
            b.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }


        for (int btnResId : new int[]{R.id.btn_send_vellevia, R.id.btn_done}) {
            ButtonWithProgressIndicator b = (ButtonWithProgressIndicator) findViewById(btnResId);
            UiUtils.fixFont(b, TypeFaces.createDefaultLight(getContext()), 40, R.color.white, getContext());
            b.setBackgroundResource(R.drawable.v3_button_background_vellevia);

            UiUtils.fixViewSize(b, 320, Integer.MIN_VALUE);
            b.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        UiUtils.fixFont(findTextViewById(R.id.description), TypeFaces.createDefaultLight(getContext()), 28, android.R.color.white, getActivity());
        UiUtils.fixFont(findTextViewById(R.id.pricing_description), TypeFaces.createDefaultLight(getContext()), 40, android.R.color.white, getActivity());
        findTextViewById(R.id.modal_title).setTypeface(TypeFaces.createDefaultRegular(getContext()));
        findTextViewById(R.id.selected_recipients_counter_text).setTypeface(TypeFaces.createDefaultRegular(getContext()));
        findTextViewById(R.id.recipients_count_text).setTypeface(TypeFaces.createDefaultRegular(getContext()));
        getCard().setTypeface(TypeFaces.createDefaultRegular(getContext()));
    }

    /**
     * Runs the task at once if a vellevia is loaded, otherwise queues it. runBuildGuiTask drains
     * the queue on the main thread after building the fields. Holding the queue's monitor makes
     * the null check and the enqueue one step.
     */
    private void addRunOnVelleviaLoaded(Runnable runOnVelleviaLoaded) {
        // A Runnable that runs at once here runs on the calling thread, not necessarily the main
        // thread.
        synchronized (runOnVelleviaLoadedQueue) {
            if (vellevia != null) {
                runOnVelleviaLoaded.run();
            } else {
                runOnVelleviaLoadedQueue.add(runOnVelleviaLoaded);
            }
        }
    }

    /**
     * A new intent starts over. The running load is cancelled, the text rows and overlay flags are
     * reset, and vellevia is nulled so that _onResume takes the branch that calls load().
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (LOG) {
            Logger.Log(getClass(), "onNewIntent");
        }
        super.onNewIntent(intent);
        // Cancelling under this monitor matches load() and the other places that touch
        // loadingTask, so a task finishing in between is not cancelled half-way.
        synchronized (this) {
            if (loadingTask != null) {
                loadingTask.cancel(true);
            }
        }
        loadingTask = null;
        // Only the tracking list is cleared here. Views already added to the customization
        // container are not removed by this method.
        customs_texts.clear();

        customizationShown.set(false);
        selectFriendsShown.set(false);
        cardEditorShown.set(false);
        inPreview.set(false);

        vellevia = null;
        isLoading.set(false);

        // Called directly so the reload happens at once, not only on the next lifecycle resume.
        // Because vellevia is null, _onResume goes to the load() branch.
        _onResume();
    }

    @Override
    protected void _onPause() {
        // Releases notifications that _onResume held back, so they are delivered while the screen
        // is not in front.
        PushNotificationsManager.get().firePendingPushNotifications();
        super._onPause();
    }

    @Override
    protected void _onResume() {
        // Push notifications are held back for as long as this screen is resumed, and _onPause and
        // _onDestroy release them.
        PushNotificationsManager.get().blockNotificationsDelivery();

        super._onResume();

        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);

        // fromEditor is set when _onActivityResult receives request code 18. The flag is consumed
        // here so that the photo set by setCustomPhoto and any typed texts survive instead of
        // being rebuilt by load().
        if (fromEditor.get()) {
            fromEditor.set(false);
        } else if (!paymentsShown) {
            synchronized (this) {
                // Same vellevia still loaded, or coming back from preview: the state is kept and
                // only an open card editor is closed.
                if (vellevia != null && (inPreview.get() || vellevia.getId() == extras().getInt("giphtId"))) {
                    // vellevia was already loaded
                    // try restore state
                    if (cardEditorShown.get()) {
                        hideCardEditor(getCard());
                    }
                } else {
                    // The counter is updated from the shared list before the load starts, because
                    // rows and buttons are rebuilt afterwards.
                    updateRecipientsCounter(VelleviaSharedPreferences.getRecipients().size());
                    load();
                }
                // Cleared after either branch, so the next resume compares the loaded id with the
                // intent's giphtId again.
                inPreview.set(false);
            }
        }
    }

    /**
     * Uses the vellevia cached by StaticTools when it is not old and has badges. Otherwise it
     * fetches it with LoadingTask, first cancelling any task already running.
     */
    protected void load() {
        if (LOG) {
            Logger.Log(getClass(), "load");
        }

        // A task still running for an earlier id is dropped, so only one LoadingTask result can
        // reach load(Gipht) for this load() call.
        if (loadingTask != null) {
            if (LOG) {
                Logger.Log(ActSendVellevia.class, "load", "Cancelling loading task??");
            }
            loadingTask.cancel(true);
            loadingTask = null;
        }

        // StaticTools holds vellevias already fetched elsewhere in the app, keyed by id. The local
        // name shadows the field, which load(Gipht) sets.
        final Gipht vellevia = StaticTools.getVelleviaById(getGiphtId());

        if (vellevia != null
                && vellevia.isOld()) {

        }

        // The cached copy is used only when it is not old and its badges are present. Any other
        // cached copy is fetched again over the network.
        if (vellevia != null && !vellevia.isOld() && vellevia.getBadges() != null) {
            // already loaded
            load(vellevia);
        } else {
            loadingTask = new LoadingTask();
            loadingTask.executeIt();
        }

        // initializeCardEditor reads the Y of overlay_buttons_container, so it runs 800 ms later,
        // when that container has been laid out. It parks the card editor at its lowered position.
        getContainerView().postDelayed(new Runnable() {
            @Override
            public void run() {
                initializeCardEditor();
            }
        }, 800);
    }

    /**
     * Applies a loaded vellevia. isLoading is set here and cleared only by onNewIntent, so only
     * the first call per intent gets past the guard.
     */
    public void load(Gipht vellevia) {
        if (LOG) {
            Logger.Log(getClass(), "load(Gipht vellevia)");
        }

        // LOAD_LOCK makes the test and the set one step, so two threads delivering results at the
        // same time cannot both pass.
        synchronized (LOAD_LOCK) {
            if (isLoading.get()) {
                if (LOG) {
                    Logger.Log(getClass(), "load", "Cancel loading task is unacceptable!!!");
                }
                return;
            }
            isLoading.set(true);
        }

        if (vellevia == null) {
            // couldn't be loaded
            finish();
        } else if (this.vellevia != null && this.vellevia.getId() == vellevia.getId()) {
            // there is already one
            stopLoadingAnimation();
        } else {
            // The field is set before the GUI task is posted, because that task and the rows it
            // builds read getVellevia().
            this.vellevia = vellevia;
            runBuildGuiTask(vellevia);

            // This class implements InAppPurchaseHelper, so the instanceof test holds and the call
            // depends only on shouldSkipInApp(), which is now evaluated with the new vellevia.
            if (!shouldSkipInApp() && this instanceof InAppPurchasesTools.InAppPurchaseHelper) {
                InAppPurchasesTools.onResume(this);
            }
        }
    }

    public void runBuildGuiTask(final Gipht vellevia) {
        if (vellevia == null) {
            finish();
        }

        if (LOG) {
            Logger.Log(getClass(), "runBuildGuiTask");
        }

        // The block touches views, so it is posted to the main thread whichever thread load(Gipht)
        // ran on.
        CommonUtils.runOnMainThread(getActivity(), new Runnable() {
            @Override
            public void run() {
                // A premium item first shows the premium price. 400 ms later retrieveActualPrice
                // may replace it with the free-due-to-subscription text.
                if (getVellevia().isPremium()) {
                    setDetails(getVellevia().getDescription(), getResources().getString(R.string.v2_2_price_premium));
                    getContainerView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            retrieveActualPrice();
                        }
                    }, 400);
                } else {
                    setDetails(getVellevia().getDescription(), getResources().getString(R.string.price_free));
                }

                if (getVellevia().isAudio()) {
                    // Default recording limit in milliseconds. A positive maxLength on an audio
                    // item replaces it, and zero or a negative value resets it to 11000. An
                    // unparsable value is reported and keeps whatever limit was set before.
                    // Example: "8000" gives 8000, "0" gives 11000, and "abc" leaves 11000 if no
                    // earlier audio item changed it. When several audio items exist, the last
                    // one's var and limit win.
                    long maximumDuration = 11000; // 11.0 seconds

                    String var = null;
                    for (CustomizeDataItem item : vellevia.getCustomizeDataItems()) {
                        if (item.getType().equals("audio")) {
                            var = item.getVar();

                            try {
                                long tmp = Long.parseLong(item.getMaxLength());
                                if (tmp > 0) {
                                    maximumDuration = tmp;
                                } else {
                                    maximumDuration = 11000;
                                }
                            } catch (Exception e) {
                                BugHandler.sendException(e);
                            }
                        }
                    }
                    // The button gets the limit, the giphtId and the audio var, which together
                    // name the temp audio file that indexOfFirstMissingCustomizationField and
                    // preview() look up.
                    getAudioRecordingButton().initialize(maximumDuration, getGiphtId(), var);
                    getAudioRecordingContainer().setVisibility(View.VISIBLE);
                } else {
                    getAudioRecordingContainer().setVisibility(View.GONE);
                }

                // The rows must exist before the queue is drained, because loadState, one of the
                // queued tasks, indexes customs_texts.
                initCustomizationFields();
                showBottomButtonsAndDetails();

                // Tasks queued by addRunOnVelleviaLoaded while the vellevia was still null run
                // here, in the order they were added.
                while (!runOnVelleviaLoadedQueue.isEmpty()) {
                    Runnable runOnVelleviaLoaded = runOnVelleviaLoadedQueue.poll();
                    if (runOnVelleviaLoaded != null) {
                        runOnVelleviaLoaded.run();
                    }
                }
            }
        });
    }

    public Context getContext() {
        return this;
    }

    public PanelFriendsFilter getFilter() {
        return (PanelFriendsFilter) findViewById(R.id.filter_panel);
    }

    @Override
    protected void _onDestroy() {
        // Undoes the registration made in onCreate, so recipient changes no longer reach a
        // destroyed screen.
        VelleviaSharedPreferences.removeRecipientsListener(this);
        getFilter().setListener(null);
        PushNotificationsManager.get().firePendingPushNotifications();

        // Temp audio and photo files are deleted only when the activity is really finishing. A
        // recreation after a configuration change reports isFinishing() false and keeps them.
        if (isFinishing()) {
            FileStorageManager.deleteTempAudio();
            FileStorageManager.deleteTempPhoto();
        }

        if (loadingTask != null) {
            loadingTask.cancel(true);
            loadingTask = null;
        }

        // Drops the inflater so a late call cannot inflate rows for a destroyed activity.
        inflater = null;

        super._onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        if (LOG) {
            Logger.Log(getClass(), "onDetachedFromWindow");
        }

        // Stops the recipient cycling scheduled in onAttachedToWindow, then drops rows, callbacks
        // and the loaded vellevia.
        if (recipientsRefresh != null) {
            try {
                recipientsRefresh.cancel(true);
            } catch (Exception e) {
                // ignore
            }
            recipientsRefresh = null;
        }

        // Queued tasks are dropped so they cannot run against rows that are cleared next.
        runOnVelleviaLoadedQueue.clear();
        custom_photos.clear();
        customs_texts.clear();

        if (loadingTask != null) {
            try {
                loadingTask.cancel(true);
            } catch (Exception e) {
                // could be already removed
            }
            loadingTask = null;
        }
        onCustomizationShown = null;
        onPostPreview = null;
        onSelectRecipientsShown = null;

        // With vellevia null, a later _onResume takes the load() branch and rebuilds everything.
        vellevia = null;

        runOnVelleviaLoadedQueue.clear();

        subscriptionProposeFragment = null;

        super.onDetachedFromWindow();

    }

    @Override
    public boolean _onKeyDown(int keyCode, KeyEvent event) {
        // Enter and Back are consumed here, and every other key goes to the base class.
        boolean result = true;

        if (LOG) {
            Logger.Log(getClass(), "_onKeyDown");
        }

        // Enter while the card editor is open closes it through the overlay priority in
        // _closeOverlay.
        if (keyCode == KeyEvent.KEYCODE_ENTER && cardEditorShown.get()) {
            closeOverlay(null);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes the topmost layer: payments first, then the card editor, then the
            // customization or recipients overlay. With nothing open, it cancels and leaves.
            if (paymentsShown) {
                hidePayments(null);
            } else if (cardEditorShown.get()) {
                try {
                    getWindow().getDecorView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Both paths reach hideCardEditor, because cardEditorShown is
                                // still set. closeOverlay also collapses the description and
                                // passes the decor view where hideCardEditor(null) passes null.
                                if (custom_photos.isEmpty() && customs_texts.isEmpty()) {
                                    closeOverlay(null);
                                } else {
                                    hideCardEditor(null);
                                }
                            } catch (Exception e) {
                                if (LOG) {
                                    Logger.report(ActSendVellevia.class, "_onKeyDown$", e);
                                }
                            }
                        }
                    }, 200);
                } catch (Exception e) {
                    if (LOG) {
                        Logger.report(ActSendVellevia.class, "_onKeyDown", e);
                    }
                }
            } else if (customizationShown.get() || selectFriendsShown.get()) {
                closeOverlay(null);
            } else {
                // RESULT_CANCELED tells the caller that nothing was sent.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        } else {
            result = super._onKeyDown(keyCode, event);
        }
        return result;
    }

    protected List<LightContact> getRecipients() {
        // The copy is a snapshot, so later changes to the shared recipient list do not show in the
        // returned list.
        return Collections.unmodifiableList(new ArrayList<>(VelleviaSharedPreferences.getRecipients()));
    }

    private Gipht getVellevia() {
        // finish() is requested, but null is still returned, so callers must be sure a vellevia is
        // loaded or must handle null.
        if (vellevia == null) {
            finish(); // nothing has been loaded
        }

        return vellevia;
    }

    private void zoomOutPreview() {
    }

    private void zoomInPreview() {
    }

    public void setDetails(String description, String pricing) {
        if (LOG) {
            Logger.Log(getClass(), "setDetails");
        }

        final String s;

        // Null or empty becomes an empty text. Anything else is trimmed, so " Hello \n" is shown
        // as "Hello".
        if (CommonUtils.isEmptyOrNull(description)) {
            s = "";
        } else {
            s = description.trim();
        }


        String modifiedDescription;
        if (s.endsWith("\n")) {
            modifiedDescription = s.substring(0, s.length() - 1);
        } else {
            modifiedDescription = s;
        }

        // Both texts are written each time, so a later call with a different pricing string
        // replaces the price shown by an earlier one.
        findTextViewById(R.id.description).setText(modifiedDescription);

        findTextViewById(R.id.pricing_description).setText(pricing);
    }

    public boolean hasActiveSubscription() {
        return VelleviaSharedPreferences.hasActiveSubscription(getContext());
    }

    private void retrieveActualPrice() {
        try {
            if (LOG) {
                Logger.Log(getClass(), "retrieveActualPrice");
            }

            if (!getVellevia().isPremium()) {
                // The throw happens only in debug builds; in release a non-premium vellevia leaves
                // the price untouched.
                DebugUtils.throwIllegalStateInCaseOfDebug("retrieveActualPrice() should be called only in case of premium pinnattas");
            } else {
                // The stored profile is checked first. Only when it shows no active subscription
                // is the server asked through GetProfileTask.
                boolean hasActiveSubscription = hasActiveSubscription();
                if (hasActiveSubscription) {
                    setDetails(getVellevia().getDescription(), getString(R.string.v2_send_pinnattas_price_free_due_subscription));
                } else {
                    // The task reads the latest active subscription from the fetched profile. On
                    // an error the price text is left as runBuildGuiTask set it.
                    new GetProfileTask<ActSendVellevia>() {

                        @Override
                        protected boolean shouldRefreshConfigurationProfile() {
                            // Only the profile is fetched; the configuration profile is not
                            // refreshed as part of this call.
                            return false;
                        }

                        @Override
                        protected ActSendVellevia getActivity() {
                            return ActSendVellevia.this;
                        }

                        @Override
                        protected void _onPostExecute(GetProfile result) {
                            super._onPostExecute(result);

                            // An active subscription on the server shows the
                            // free-due-to-subscription text. Otherwise the premium price is
                            // written again.
                            if (!hasError()) {
                                UpdateProfile.ActiveSubscription latestActiveSubscription = result.getLatestActiveSubscription();
                                if (latestActiveSubscription != null && latestActiveSubscription.isActive()) {
                                    setDetails(getVellevia().getDescription(), getString(R.string.v2_send_pinnattas_price_free_due_subscription));
                                } else {
                                    setDetails(getVellevia().getDescription(), getString(R.string.v2_2_price_premium));
                                }
                            }
                        }
                    }.executeIt();
                }
            }
        } catch (Exception e) {
            if (LOG) {
                Logger.report(getClass(), "retrieveActualPrice", e);
            }
        }
    }

    // -1 means nothing is missing
    private int indexOfFirstMissingCustomizationField() {
        if (LOG) {
            Logger.Log(getClass(), "indexOfFirstMissingCustomizationField");
        }

        // Rows are checked in item order before any photo. Example: for items [photo, text] with
        // both empty, the text row's id 1 is returned, even though the photo's item index is 0.
        for (int i = 0; i < customs_texts.size(); i++) {
            LinearLayout lin = customs_texts.get(i);
            EditText editText = (EditText) lin.findViewById(R.id.text);
            // A list row still tagged NOTHING_SELECTED counts as missing even though its text
            // shows the label.
            if (editText.getTag() != null && editText.getTag().equals(NOTHING_SELECTED)) {
                return lin.getId();
            } else if (editText.getText().toString().length() == 0) {
                return lin.getId();
            }
        }

        // photos
        for (int i = 0; i < custom_photos.size(); i++) {
            LinearLayout lin = custom_photos.get(i);
            final String var = (String) lin.getTag();
            // A photo counts as present only when the TRANSFORMED temp photo exists for the row's
            // var, which initCustomizationFields stored as the row's tag.
            if (!FileStorageManager.hasTempPhoto(getGiphtId(), VelleviaConstants.VELLEVIA_PHOTO_TYPE.TRANSFORMED, var)) {
                return lin.getId();
            }
        }

        Gipht vellevia = getVellevia();

        // The audio var was stored as the recording container's tag by initCustomizationFields.
        // Audio is checked last, after every text and photo row.
        if (vellevia != null && vellevia.isAudio() && !FileStorageManager.hasTempAudio(getGiphtId(), (String) getAudioRecordingContainer().getTag())) {
            return INDEX_OF_AUDIO_CUSTOMIZATION;
        }

        return -1;
    }

    private void addCardListeners() {
        getCard().addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The scan is over the text before the change, so an editor whose card already
                // holds a newline is lowered on the next edit.
                for (int i = 0; i < s.length(); i++) {
                    if (s.charAt(i) == '\n' || s.charAt(i) == '\r') {
                        hideCardEditor(getCard());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Walks from the end so that removing a newline does not shift the characters
                // still to be visited. Example: "a\nb" becomes "ab". Replacing inside the Editable
                // calls the watcher again, and that nested pass finds nothing left to remove.
                for (int i = s.length(); i > 0; i--) {
                    if (i <= s.length()) {
                        try {
                            if (s.subSequence(i - 1, i).toString().equals("\n"))
                                s.replace(i - 1, i, "");
                        } catch (Exception e) {
                            // nothing
                        }
                    } else
                        i = s.length();
                }
            }

        });

        // IME action buttons often pass a null event, and then the action is ignored and not
        // consumed. An Enter key event lowers the editor, and any other key event opens it.
        getCard().setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;

                if (event != null) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        hideCardEditor(v);
                        result = true;
                    } else {
                        showCardEditor(v);
                    }
                }

                return result;
            }
        });

        getCard().setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                // Enter is consumed so that it cannot add a line. Back is not consumed, so it
                // reaches _onKeyDown. Any other key asks showCardEditor to open, which it does
                // only while the customization overlay is up.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    hideCardEditor(v);
                    result = true;
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {

                } else {

                    showCardEditor(v);
                }
                return result;
            }
        });

        getCard().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap on the card only raises the keyboard. Opening the editor is left to the
                // focus and key listeners.
                CommonUtils.showKeyboard((Activity) getActivity(), (EditText) getCard());
            }
        });
    }

    private void setCustomPhoto(String customizationDataItemVar) {
        LinearLayout lin = null;
        // Holding this monitor keeps custom_photos from being cleared while the row is searched.
        // The inner lock on the row orders updates to the same row.
        synchronized (this) {
            if (custom_photos == null) {
                return;
            }

            // The row is matched by the var stored as its tag. An unknown var finds no row, and
            // nothing changes.
            for (LinearLayout tmp : custom_photos) {
                if (tmp.getTag() != null && ((String) tmp.getTag()).equals(customizationDataItemVar)) {
                    lin = tmp;
                    break;
                }
            }

            if (lin != null) {
                synchronized (lin) {

                    // The MERGED version is shown in the row, while
                    // indexOfFirstMissingCustomizationField checks for the TRANSFORMED version of
                    // the same var.
                    File mergedPhoto = FileStorageManager.getTempPhoto(getGiphtId(), VelleviaConstants.VELLEVIA_PHOTO_TYPE.MERGED, customizationDataItemVar);

                    // Without a merged photo the label is hidden and the image is cleared with
                    // resource 0.
                    if (mergedPhoto == null || !mergedPhoto.exists()) {
                        lin.findViewById(R.id.text).setVisibility(View.GONE);

                        ((ImageView) lin.findViewById(R.id.photo)).setImageResource(0);
                    } else {
                        Bitmap _mergedBitmap = null;
                        try {
                            FileInputStream mergedStream = new FileInputStream(mergedPhoto);
                            try {
                                _mergedBitmap = BitmapFactory.decodeStream(mergedStream);
                            } finally {
                                CommonUtils.closeQuietly(mergedStream);
                            }

                            // The decoded bitmap is cut to a circle before it is shown, and the
                            // stream is already closed by the finally block.
                            final Bitmap mergedBitmap = CommonUtils.toCircular(_mergedBitmap);

                            lin.findViewById(R.id.text).setVisibility(View.VISIBLE);

                            ((ImageView) lin.findViewById(R.id.photo)).setImageBitmap(mergedBitmap);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    private void hideOtherFieldsIfNeeded(LinearLayout current) {
        // Photo rows are hidden whenever a text row takes focus. The text rows are hidden too when
        // the focused row lies below half the window height. Example: window 1920 px high, row Y
        // 1000 is above 960, so the text rows are hidden.
        current.setVisibility(View.VISIBLE);

        for (LinearLayout l : custom_photos) {
            l.setVisibility(View.GONE);
        }

        if (current.getY() > 0.5f * getWindow().getDecorView().getHeight()) {
            for (LinearLayout l : customs_texts) {
                l.setVisibility(View.GONE);
            }
        }

    }

    private void showAllFields() {
        for (LinearLayout l : customs_texts) {
            // Restores every row hidden by hideOtherFieldsIfNeeded. mock_field takes focus so that
            // no text row keeps it.
            l.setVisibility(View.VISIBLE);

            findViewById(R.id.mock_field).requestFocus();
        }

        for (LinearLayout l : custom_photos) {
            l.setVisibility(View.VISIBLE);
        }
    }

    private void initCustomizationFields() {
        if (LOG) {
            Logger.Log(getClass(), "initCustomizationFields");
        }

        // Rows are built in item order, and each row's id is the item's index. customs_texts
        // receives only text, number and list rows, in that same order.
        ArrayList<CustomizeDataItem> customizeData = getVellevia().getCustomizeDataItems();

        final ArrayList<View> views = new ArrayList<View>();

        // With no items, the customization container is hidden. The card takes focus only when the
        // item has neither audio nor photo.
        if (customizeData.isEmpty()) {
            getCustomizationContainer().setVisibility(View.GONE);
            if (!getVellevia().isAudio() && !getVellevia().isPhoto()) {
                getCard().requestFocusFromTouch();
            }
        } else {
            for (int i = 0; i < customizeData.size(); i++) {
                if (LOG) {
                    Logger.Log(ActSendVellevia.class, "create_customs", "Index:" + i);
                }

                Spinner spinner;

                final CustomizeDataItem customizationDataItem = customizeData.get(i);

                TableRow.LayoutParams p =
                        new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);

                p.leftMargin = getResources().getDimensionPixelSize(R.dimen.v2_send_vellevia_card_lin_margin_left_right);
                p.rightMargin = getResources().getDimensionPixelSize(R.dimen.v2_send_vellevia_card_lin_margin_left_right);

                // An audio item gets no row. The recording container is shown, and its tag holds
                // the var used to find the temp audio file.
                if (customizationDataItem.getType().equals("audio")) {
                    getAudioRecordingContainer().setVisibility(View.VISIBLE);
                    getAudioRecordingContainer().setTag(customizationDataItem.getVar());
                } else if (customizationDataItem.getType().equals("photo")) {
                    final View.OnClickListener showEditorOnClick = new OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // While blockButtons is set, taps on a photo row do nothing, so the
                            // editor cannot open during an animation or a send.
                            if (!blockButtons) {
                                ActivitiesRouter.gotoSendVelleviaPhotoEditor((Activity) getActivity(), getGiphtId(), customizationDataItem);
                            }
                        }
                    };

                    final LinearLayout vi = (LinearLayout) inflater.inflate(R.layout.v2_3_photo_customization_placeholder, null);

                    // The id is the item index, which indexOfFirstMissingCustomizationField
                    // returns. The tag is the var that setCustomPhoto searches for.
                    vi.setId(i);
                    vi.setTag(customizationDataItem.getVar());
                    vi.setClickable(true);


                    vi.setOnClickListener(showEditorOnClick);

                    View takePhoto = ((View) vi.findViewById(R.id.photo));
                    takePhoto.setClickable(true);

                    Point screenSize = new Point();
                    ((Activity) getContext()).getWindowManager().getDefaultDisplay().getSize(screenSize);

                    // The photo area is a square 0.26875 of the screen width. Example: a 1080 px
                    // wide screen gives 290 px.
                    int size = (int) (screenSize.x * 0.26875f);

                    takePhoto.getLayoutParams().width = size;
                    takePhoto.getLayoutParams().height = size;

                    takePhoto.setOnClickListener(showEditorOnClick);

                    getCustomizationContainer().addView(vi, p);
                    custom_photos.add(vi);

                    // Shows any merged photo already saved for this var, for example after the
                    // activity was recreated.
                    setCustomPhoto(customizationDataItem.getVar());
                    TextView text = (TextView) vi.findViewById(R.id.text);
                    UiUtils.fixFont(text, TypeFaces.createDefaultLight(getContext()), 40, R.color.v3_vellevia_overview_customization_field_textcolor, getActivity());
                } else {
                    final LinearLayout vi = (LinearLayout) inflater.inflate(R.layout.v2_placeholder, null);
                    vi.setId(i);
                    // Every non-photo row is inflated with an EditText and a spinner. Only list
                    // rows show the spinner.
                    final LinedEditTextWithCounter text = (LinedEditTextWithCounter) vi.findViewById(R.id.text);
                    text.setTypeface(getCard().getTypeface());
                    spinner = (Spinner) vi.findViewById(R.id.spinner_test);

                    views.add(vi);

                    text.setHint(customizationDataItem.getLabel());

                    UiUtils.fixFont(text, TypeFaces.createDefaultLight(getContext()), 40, R.color.v3_vellevia_overview_customization_field_textcolor, getActivity());
                    // Text rows are single-line without suggestions. A maxLength that is not an
                    // integer throws NumberFormatException out of this method.
                    if (customizationDataItem.getType().equals("text")) {
                        text.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        text.setSingleLine(true);

                        final int maxLength = Integer.parseInt(customizationDataItem.getMaxLength());
                        text.setMaxLength(maxLength);

                        // Not focusable by default, but focusable in touch mode, so a row takes
                        // focus only from a tap and not from focus moving between views.
                        text.setFocusable(false);
                        text.setFocusableInTouchMode(true);
                        text.setOnFocusChangeListener(new OnFocusChangeListener() {

                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    hideOtherFieldsIfNeeded(vi);
                                } else {
                                    showAllFields();
                                }
                            }
                        });

                        // On any editor action the field gives up focus to mock_field and the
                        // keyboard closes. Returning false lets the default action run too.
                        text.setOnEditorActionListener(new OnEditorActionListener() {

                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                                v.clearFocus();
                                findViewById(R.id.mock_field).requestFocus();
                                CommonUtils.hideKeyboard(ActSendVellevia.this.getActivity(), v);
                                return false;
                            }
                        });

                        customs_texts.add(vi);
                        getCustomizationContainer().addView(vi, p);
                    } else if (customizationDataItem.getType().equals("number")) {
                        // Number rows accept digits only and have the same length limit as text
                        // rows.
                        text.setInputType(InputType.TYPE_CLASS_NUMBER);
                        text.setSingleLine(true);
                        final int maxLength = Integer.parseInt(customizationDataItem.getMaxLength());
                        text.setMaxLength(maxLength);

                        text.setOnEditorActionListener(new OnEditorActionListener() {

                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                if (v != null) {
                                    try {
                                        // The value is normalized through Double. Example: "5"
                                        // becomes "5.0", and text that does not parse becomes
                                        // empty, which counts as missing.
                                        v.setText(Double.toString(Double.parseDouble(v.getText().toString())));
                                    } catch (Exception e) {
                                        v.setText("");
                                    }

                                    findViewById(R.id.mock_field).requestFocus();
                                }
                                return false;
                            }
                        });

                        customs_texts.add(vi);
                        getCustomizationContainer().addView(vi, p);
                    } else if (customizationDataItem.getType().equals("list")) {
                        // Options come from the item's default, shaped like ["a","b"]. Brackets
                        // and quotes are stripped and the rest is split on commas, giving a and b.
                        // An option that itself contains a comma would be split into two.
                        final String[] options = customizationDataItem.getDefault().replace("[", "").replace("]", "").replace("\"", "").split(",");

                        text.setText(customizationDataItem.getLabel());
                        // The text shows the label and is tagged as not chosen until an option is
                        // picked.
                        text.setTag(NOTHING_SELECTED);

                        // The collapsed spinner shows the EditText's text, the label or the chosen
                        // option, rather than the option at that position. A tap on it opens the
                        // dropdown.
                        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.v3_placeholder_spinner_text, options) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                TextView row;
                                if (convertView != null) {
                                    row = (TextView) convertView;
                                } else {
                                    row = (TextView) super.getView(position, convertView, parent);
                                }
                                row.setText(text.getText().toString());
                                row.setClickable(true);
                                row.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        spinner.performClick();
                                    }
                                });

                                UiUtils.fixFont(row, TypeFaces.createDefaultLight(getContext()), 40, R.color.v3_vellevia_overview_customization_field_textcolor, getActivity());

                                return row;
                            }

                            @Override
                            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                // in case this is the first
                                if (text.getTag() != null) {
                                    // When the dropdown opens for the first time, the first option
                                    // becomes the value, so opening the list counts as a choice.
                                    text.setText(options[0]);
                                    text.setTag(null);

                                    ((TextView) spinner.findViewById(R.id.spinnerText)).setText(text.getText().toString());
                                }

                                return super.getDropDownView(position, convertView, parent);
                            }
                        };
                        adapter.setDropDownViewResource(R.layout.v2_contact_filter_dropdown_entry);
                        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                            // A Spinner reports its initial selection once after the adapter is
                            // set. That first call is ignored, so the row does not look chosen
                            // before any user action.
                            boolean isFirst = true;

                            @Override
                            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                                if (isFirst) {
                                    isFirst = false;
                                } else {
                                    text.setText(options[position]);
                                    text.setTag(null);
                                    ((TextView) spinner.findViewById(R.id.spinnerText)).setText(text.getText().toString());
                                }

                                findViewById(R.id.mock_field).requestFocus();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {
                                // do nothing
                            }
                        });
                        spinner.setAdapter(adapter);
                        spinner.setOnFocusChangeListener(new OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (LOG) {
                                    Logger.Log(ActSendVellevia.class, "onfocus changed listener");
                                }
                            }
                        });

                        text.setFocusable(false);
                        text.setEnabled(true);
                        text.setClickable(false);

                        // Returning false from onCreateActionMode stops the copy and paste bar
                        // from appearing on the list row's text.
                        text.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

                            @Override
                            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                                return false;
                            }

                            @Override
                            public void onDestroyActionMode(ActionMode mode) {
                            }

                            @Override
                            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                                return false;
                            }

                            @Override
                            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                                return false;
                            }
                        });


                        spinner.setClickable(true);
                        spinner.setOnTouchListener(new OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // While the row still shows its label, a touch selects the first
                                // option before the list opens.
                                if (text.getText().toString().equals(customizationDataItem.getLabel())) {
                                    text.setText(options[0]);
                                    text.setTag(null);

                                    ((TextView) spinner.findViewById(R.id.spinnerText)).setText(text.getText().toString());
                                }

                                spinner.performClick();
                                return false;
                            }
                        });

                        // For list rows, the spinner is visible and the EditText is hidden. The
                        // EditText still holds the value that getCustomTexts and preview() read.
                        spinner.setVisibility(View.VISIBLE);
                        text.setVisibility(View.GONE);

                        customs_texts.add(vi);
                        getCustomizationContainer().addView(vi, p);

                        // The label is written again after the row is added, so the collapsed
                        // spinner starts with it.
                        text.setText(customizationDataItem.getLabel());
                    }
                }
            }

            // After 700 ms the rows have a measured height. When they are shorter than the modal,
            // the scrollable content moves down by a third of the gap and its height shrinks by
            // the whole gap. Example: modal 900 px and fields 600 px give a gap of 300, a Y of 100
            // and a height 300 smaller.
            findViewById(R.id.customization_fields_scrollview).postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        int heightOfCustomizationFields = findViewById(R.id.customization_fields_scrollview).getHeight();
                        int customizationModalHeight = getCustomizationModal().getHeight();

                        if (heightOfCustomizationFields < customizationModalHeight) {
                            getCustomizationModal().getY();


                            float heightDiff = (customizationModalHeight - heightOfCustomizationFields);
                            float newY = heightDiff / 3f;
                            ArrayList<CustomizeDataItem> customizeData = getVellevia().getCustomizeDataItems();

                            Point screenSize = new Point();
                            getWindowManager().getDefaultDisplay().getSize(screenSize);

                            // With three or more items on a screen under 600 px high, the content
                            // stays at the top so that the fields keep all the room.
                            if (customizeData.size() >= 3 && screenSize.y < 600) {
                                newY = 0;
                            }

                            findViewById(R.id.customization_fields_scrollview_scrollable).setY(newY);
                            findViewById(R.id.customization_fields_scrollview_scrollable).getLayoutParams().height -= heightDiff;
                        }
                    } catch (Exception e) {
                        BugHandler.sendException(e);
                    }

                }
            }, 700);
        }

        // The card message is limited to 140 characters.
        getCard().setMaxLength(140);

        // With text rows present, focusing the card opens the card editor over them. Without text
        // rows, showCustomization opens the editor directly.
        if (!customs_texts.isEmpty()) {
            getCard().setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        showCardEditor(v);
                    }
                }
            });
        }
    }

    /**
     * Set while Facebook publish authorization is in progress, so a second send does not start
     * another. The denied, different-user, task-failure and exception paths clear it.
     */
    final AtomicBoolean attemptAuthorizePublish = new AtomicBoolean(false);

    /**
     * blockButtons2 guards against re-entry. In DEBUG builds the purchase is skipped and
     * verification runs at once. On verification, payments are hidden and then the vellevia is
     * sent; on failure, progress stops and buttons are re-enabled.
     */
    public void sendVelleviaUsingSubscription(final InAppPurchasesTools.InAppPurchaseHelper inAppHelper, final String subscriptionId) {
        synchronized (this) {
            // Returns at once while another send or purchase holds blockButtons2. enableButtons
            // and the reset at the end of this method clear it.
            if (blockButtons2) {
                return;
            }
            blockButtons2();
        }

        if (LOG) {
            Logger.Log(SendVelleviaTask.class, "sendVelleviaUsingSubscription", "begin");
        }

        final Runnable onVerifyRunnable = new Runnable() {

            @Override
            public void run() {
                // Once a purchase is verified, shouldShowPayments in _sendVellevia stops offering
                // payments again for this screen, whether or not the build is a debug build.
                isDebugPurchaseCompleted.set(true);
                if (LOG) {
                    Logger.Log(ActSendVellevia.class, "sendVelleviaUsingSubscription#onVerifyRunnable");
                }
                Statistics.onPaymentScreenPaymentCompleted(subscriptionId);

                if (LOG) {
                    Logger.Log(ActSendVellevia.class, "sendVelleviaUsingSubscription#onVerifyRunnable", "hidePayments");
                }

                hidePayments(getContainerView(), new Runnable() {

                    @Override
                    public void run() {
                        if (LOG) {
                            Logger.Log(ActSendVellevia.class, "sendVelleviaUsingSubscription#onVerifyRunnable", "sendVellevia");
                        }
                        // Runs after the slide animations, by which time hidePayments has already
                        // called enableButtons, so the blockButtons check in sendVellevia passes.
                        sendVellevia(getContainerView());
                    }
                });
            }
        };

        final Runnable onFailure = new Runnable() {

            @Override
            public void run() {
                if (LOG) {
                    Logger.Log(ActSendVellevia.class, "sendVelleviaUsingSubscription#onFailure");
                }
                // A failed purchase leaves payments open. Only the progress stops and the buttons
                // become usable again.
                getSendVelleviaButton().stopProgress();
                enableButtons();
            }
        };

        // Debug builds run the verified path without calling the store.
        if (StaticTools.DEBUG) {
            onVerifyRunnable.run();
        } else {
            InAppPurchasesTools.onUpgrade(inAppHelper, this, onVerifyRunnable, onFailure, subscriptionId);
        }

        synchronized (this) {
            // Cleared as soon as onUpgrade returns, so the guard covers only this call, whether or
            // not the purchase has finished by then.
            blockButtons2 = false;
        }
    }

    public synchronized PaymentsFragment getSubscriptionProposeFragment() {
        // Created lazily and attached by replace into the payments placeholder. Every
        // InAppPurchaseHelper method below goes through here, so calling any of them creates the
        // fragment.
        if (subscriptionProposeFragment == null) {
            String tag = PaymentsFragment.class.getSimpleName();

            subscriptionProposeFragment = new PaymentsFragment();
            getFragmentManager().beginTransaction().replace(R.id.payments_placeholder, subscriptionProposeFragment, tag).commit();
        }
        return subscriptionProposeFragment;
    }

    private void showPayments(final View v) {
        synchronized (this) {
            // The check and the set share this monitor, so concurrent calls open payments only
            // once.
            if (paymentsShown) {
                return;
            }
            paymentsShown = true;
        }
        Statistics.onPaymentScreenShow();

        // The main buttons and details slide away first. Only then is the fragment shown, and the
        // placeholder is made visible.
        hideEverything2(v, new Runnable() {

            @Override
            public void run() {
                final PaymentsFragment subscriptionProposeFragment = getSubscriptionProposeFragment();
                getFragmentManager().beginTransaction().show(subscriptionProposeFragment).commit();

                findViewById(R.id.payments_placeholder).setVisibility(View.VISIBLE);

                // When animateShow reports false, the placeholder is hidden again, while
                // paymentsShown stays set until hidePayments runs.
                if (!subscriptionProposeFragment.animateShow()) {
                    findViewById(R.id.payments_placeholder).setVisibility(View.GONE);
                }
            }
        }, "showPayments");
    }

    public boolean hidePayments(View v) {
        // Returns false when payments were not shown, so _onKeyDown and others can call it
        // blindly.
        return hidePayments(v, null);
    }

    public boolean hidePayments(final View v, final Runnable onPostHide) {
        synchronized (this) {
            // Clearing the flag before the UI work lets updateButtonStates and
            // showBottomButtonsAndDetails run again during the restore.
            if (!paymentsShown) {
                return false;
            }
            paymentsShown = false;
        }

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                final PaymentsFragment f = getSubscriptionProposeFragment();

                // The fragment is hidden, not removed, so the same instance is reused by the next
                // showPayments.
                getFragmentManager().beginTransaction().hide(f).commit();

                findViewById(R.id.payments_placeholder).setVisibility(View.GONE);

                f.onPostHide();

                // onPostHide is handed on to showEverything2, so it runs only after both slide-up
                // animations finish.
                showEverything2(v, onPostHide, "hidePayments");

                getSendVelleviaButton().stopProgress();
                enableButtons();
            }
        });
        return true;
    }

    private void blockButtons2() {
        if (LOG) {
            Logger.Log(ActSendVellevia.class, "blockButtons2");
        }

        synchronized (this) {
            // Sets only the flag. Unlike blockButtons(), no view is disabled, so guards that read
            // blockButtons2 are its only effect.
            blockButtons2 = true;
        }
    }

    private void blockButtons() {
        if (LOG) {
            Logger.Log(ActSendVellevia.class, "blockButtons");
        }

        synchronized (this) {
            // The flag is set under this monitor, like every other write to it. The six buttons
            // are then disabled directly, so this method must run on the UI thread.
            blockButtons = true;
        }
        for (int buttonId : new int[]{
                R.id.btn_show_customization,
                R.id.btn_show_select_friends,
                R.id.btn_play,
                R.id.btn_send_vellevia,
                R.id.btn_preview,
                R.id.btn_done}
                ) {
            // Both clickable and enabled are cleared, so neither taps nor key presses reach the
            // buttons.
            findViewById(buttonId).setClickable(false);
            findViewById(buttonId).setEnabled(false);
        }
    }

    private void enableButtons() {
        if (LOG) {
            Logger.Log(ActSendVellevia.class, "enableButtons");
        }
        synchronized (this) {
            // Both flags are cleared at once. The views are re-enabled later on the UI thread, so
            // callers may run on any thread.
            blockButtons = false;
            blockButtons2 = false;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                for (int buttonId : new int[]{
                        R.id.btn_show_customization,
                        R.id.btn_show_select_friends,
                        R.id.btn_play,
                        R.id.btn_send_vellevia,
                        R.id.btn_preview,
                        R.id.btn_done}
                        ) {
                    findViewById(buttonId).setClickable(true);
                    findViewById(buttonId).setEnabled(true);
                }
            }
        });
    }

    public void sendVellevia2(final View trigger) {
        synchronized (this) {
            // Guarded by blockButtons2 rather than blockButtons, so it still works while
            // blockButtons is set.
            if (blockButtons2) {
                return;
            }
        }
        blockButtons2();

        _sendVellevia(trigger);
    }

    public void sendVellevia(final View trigger) {
        if (LOG) {
            Logger.Log(getClass(), "sendVellevia");
        }

        synchronized (this) {
            // A second tap while a send is running is ignored. blockButtons is cleared again by
            // enableButtons.
            if (blockButtons) {
                if (LOG) {
                    Logger.Log(getClass(), "sendVellevia", "It s already blocked, so it will be skipped");
                }
                return;
            }

        }

        // The six action buttons are disabled before the send starts, so no overlay can open while
        // the send runs.
        blockButtons();

        _sendVellevia(trigger);
    }

    private void _sendVellevia(final View trigger) {
        if (LOG) {
            Logger.Log(SendVelleviaTask.class, "sendVellevia", "begin");
        }

        // The handler can be reached from several paths: directly, after Facebook authorization,
        // or after the different-user warning. handled makes sure it sends at most once per
        // _sendVellevia call.
        final OnPostConnectHandler sendVelleviaAction = new OnPostConnectHandler() {
            final AtomicBoolean handled = new AtomicBoolean(false);

            // Payments are needed only for a premium vellevia when the given profile, or the
            // stored one, has no latest subscription. They are never shown again after a completed
            // debug purchase or while already visible.
            private boolean shouldShowPayments(final UpdateProfile profile) {
                boolean result = false;
                // An open payments overlay also suppresses it, so handle() does not open it twice.
                if (!isDebugPurchaseCompleted.get() && !paymentsShown) {
                    UpdateProfile _profile = profile == null ? VelleviaSharedPreferences.getUserProfile(getActivity()) : profile;
                    // A profile given by the Facebook flow is preferred over the stored one.
                    if ((_profile == null || _profile.getLatestActiveSubscription() == null)
                            && getVellevia().isPremium()) {
                        result = true;
                    }
                }
                return result;
            }

            @Override
            public void handle(final UpdateProfile profile) {
                synchronized (handled) {
                    if (handled.get()) {
                        return;
                    }
                    handled.set(true);
                }

                try {
                    if (shouldShowPayments(profile)) {
                        showPayments(trigger);
                    } else {

                        if (LOG) {
                            Logger.Log(SendVelleviaTask.class, "sendVellevia", "SendVelleviaTask");
                        }
                        // The nanoTime value identifies this sending attempt to SendVelleviaTask.
                        final long sendingProcessUID = System.nanoTime();

                        final SendVelleviaTask task = new SendVelleviaTask(getVellevia(), sendingProcessUID) {
                            @Override
                            protected ActSendVellevia getActivity() {
                                return ActSendVellevia.this;
                            }

                            @Override
                            protected String getCardText() {
                                // The card text is read when the task asks for it, so it reflects
                                // the card at sending time rather than when the handler was built.
                                return getActivity().getCard().getText().toString();
                            }

                            @Override
                            protected List<String> getCustomTexts() {
                                return getActivity().getCustomTexts();
                            }

                            @Override
                            protected long getTempAudioLength() {
                                // The duration comes from the recording button and is read when
                                // the task asks for it.
                                return getAudioRecordingButton().getRecordedDuration();
                            }

                            @Override
                            protected void _onPreExecute() {
                                CommonUtils.runOnMainThread(getActivity(), new Runnable() {
                                    @Override
                                    public void run() {
                                        getSendVelleviaButton().startProgress();
                                    }
                                });
                            }

                            @Override
                            protected void _handleResult() {
                                // After a successful send, the progress stops and the button shows
                                // the sent text, then the screen is emptied.
                                stopLoadingAnimation();
                                getSendVelleviaButton().stopProgress();
                                getSendVelleviaButton().setText(getString(R.string.v2_send_pinnattas_vellevia_sent));

                                if (recipientsRefresh != null) {
                                    recipientsRefresh.cancel(true);
                                    recipientsRefresh = null;
                                }
                                // A sent vellevia stops the recipient cycling and hides
                                // everything, starting with whatever overlay is open.
                                hideEverything(null, "sendVellevia");
                            }

                            @Override
                            protected void onNoInternetMessageAndCancel() {
                                // The transaction is logged as cancelled before onFailure restores
                                // the buttons. The no-internet dialog appears only if the
                                // connection is still down.
                                BugHandler.onCancelTransaction("sendVellevia", "no internet");
                                onFailure();
                                if (!ConnectivityReceiver.isConnected()) {
                                    Dialogs.simpleNoInternet(getActivity());
                                }
                            }

                            @Override
                            protected void onFailure() {
                                CommonUtils.runOnMainThread(getActivity(), new Runnable() {

                                    @Override
                                    public void run() {
                                        getSendVelleviaButton().stopProgress();
                                        stopLoadingAnimation();
                                        // The trigger view is made clickable again, because
                                        // onBeforeCall disabled it on its own, apart from
                                        // blockButtons.
                                        trigger.setClickable(true);
                                        enableButtons();
                                        attemptAuthorizePublish.set(false);
                                    }
                                });
                            }

                            @Override
                            protected void onBeforeCall() {
                                CommonUtils.runOnMainThread(getActivity(), new Runnable() {

                                    @Override
                                    public void run() {
                                        // Disables the view that started the send just before the
                                        // network call, in addition to the button lock.
                                        trigger.setClickable(false);
                                    }
                                });
                            }

                            @Override
                            protected String getPreviousTransactionId() {
                                // No earlier transaction id is passed, so each send here is a new
                                // transaction.
                                return null;
                            }

                            @Override
                            protected List<LightContact> getRecipients() {
                                return getActivity().getRecipients();
                            }
                        };
                        task.executeIt();
                    }
                } catch (Exception e) {
                    // something went wrong
                    BugHandler.sendException(e);
                    if (LOG) {
                        Logger.report(getClass(), "handle", e);
                    }

                    // Any exception while showing payments or starting the task re-enables the
                    // buttons and releases the Facebook guard, so the user can try again.
                    enableButtons();
                    attemptAuthorizePublish.set(false);
                }
            }
        };

        CommonUtils.runOnMainThread(getActivity(), new Runnable() {
            @Override
            public void run() {
                // Progress starts before any Facebook permission dialog, so the button shows
                // activity at once.
                getSendVelleviaButton().startProgress();
            }
        });

        boolean hasFacebook = false;
        // One Facebook contact among the recipients is enough to require publish permission first.
        for (LightContact contact : VelleviaSharedPreferences.getRecipients()) {
            if (contact.isFacebook()) {
                hasFacebook = true;
                break;
            }
        }

        if (hasFacebook) {
            synchronized (attemptAuthorizePublish) {
                // A second send started while authorization is still in progress is ignored.
                if (attemptAuthorizePublish.get()) {
                    return;
                }
                attemptAuthorizePublish.set(true);
            }
            // authorizePublish gets the action to run on success, a Runnable for a denied
            // permission and a Runnable for a different Facebook user. The action's handled flag
            // ensures it sends at most once.
            FacebookCustomUtility.authorizePublish(getActivity(), sendVelleviaAction, new Runnable() {
                @Override
                public void run() {
                    // A denied permission is reported and the screen is put back into a state
                    // where sending can be tried again.
                    showInfo(getString(R.string.v2_facebook_publish_permission_denied_title), getString(R.string.v2_facebook_publish_permission_denied_message));

                    getSendVelleviaButton().stopProgress();
                    stopLoadingAnimation();
                    trigger.setClickable(true);
                    enableButtons();
                    attemptAuthorizePublish.set(false);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    attemptAuthorizePublish.set(false);
                    // The user is warned about the different Facebook account, and once the
                    // warning is dismissed the send goes on with the stored profile.
                    showInfo(getString(R.string.v2_warning), getString(R.string.v2_connecting_different_facebook_user_message), new Runnable() {
                        @Override
                        public void run() {
                            UpdateProfile profile = VelleviaSharedPreferences.getUserProfile(getActivity());
                            sendVelleviaAction.handle(profile);
                        }
                    });
                }
            });
        } else {
            // Without Facebook recipients the action runs at once with the stored profile.
            sendVelleviaAction.handle(VelleviaSharedPreferences.getUserProfile(getContext()));
        }
    }

    protected ArrayList<String> getCustomTexts() {
        // Returns one entry per customize item. Photo and audio items give an empty text, and
        // empty fields give an empty text rather than the default that preview() uses. Example:
        // [text "Hi", photo, number ""] gives ["Hi", "", ""].
        Gipht vellevia = getVellevia();

        ArrayList<String> customTexts = new ArrayList<String>();
        if (vellevia != null) {
            int textFieldIndex = 0; // different from index since photos / voice are not editTexts

            for (CustomizeDataItem item : vellevia.getCustomizeDataItems()) {
                if (item.getType().equals("photo")) {
                    customTexts.add("");
                } else if (item.getType().equals("audio")) {
                    customTexts.add("");
                } else {
                    try {
                        EditText editText = (EditText) customs_texts.get(textFieldIndex++).findViewById(R.id.text);
                        final String value = editText.getText().toString();

                        if (value.length() == 0) {
                            customTexts.add("");
                        } else {
                            customTexts.add(value);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        // A missing row still adds an empty entry, so the list keeps one entry per
                        // item.
                        customTexts.add("");

                        BugHandler.sendExceptionMessage("VelleviaId:", Integer.toString(getVellevia().getId()), e);
                    }
                }
            }
        }

        return customTexts;
    }

    private void stopAudioRecording() {
        // The button is passed to its own stop method.
        getAudioRecordingButton().stop(getAudioRecordingButton());
    }

    private AudioRecordingImageButton getAudioRecordingButton() {
        return (AudioRecordingImageButton) findViewById(R.id.audio_recording_image_btn);
    }

    private ButtonWithProgressIndicator getSendVelleviaButton() {
        return (ButtonWithProgressIndicator) findViewById(R.id.btn_send_vellevia);
    }

    // Recording modal
    private ViewGroup getAudioRecordingContainer() {
        return (ViewGroup) findViewById(R.id.record_layout);
    }

    private LinearLayout getCustomizationContainer() {
        return ((LinearLayout) findViewById(R.id.customs_rel));
    }

    private LinedEditTextWithCounter getCard() {
        // The card is the free message EditText, limited to 140 characters by
        // initCustomizationFields.
        return (LinedEditTextWithCounter) findEditTextById(R.id.card);
    }

    private View getDetails() {
        return findViewById(R.id.details);
    }

    private View getCustomizationModal() {
        return findViewById(R.id.customization_modal);
    }

    private View getRecipientsModal() {
        return findViewById(R.id.recipients_modal);
    }

    private int getCustomizationModalTitle() {
        // Titles by case: photo only with no text rows, voice only with no text rows, text rows
        // only, and photo or voice together with text rows or with each other. Example: photo and
        // audio without text rows gives the multiple-pending title. With none of these, the
        // include-message title is used.
        if (getVellevia().isPhoto() && !getVellevia().isAudio() && customs_texts.size() == 0) {
            return R.string.v2_2_send_pinnattas_btn_customize_photo_pending;
        } else if (!getVellevia().isPhoto() && getVellevia().isAudio() && customs_texts.size() == 0) {
            return R.string.v2_2_send_pinnattas_btn_customize_voice_pending;
        } else if (!getVellevia().isPhoto() && !getVellevia().isAudio() && customs_texts.size() > 0) {
            return R.string.v2_2_send_pinnattas_btn_customize_text_pending;
        } else if ((getVellevia().isPhoto() || getVellevia().isAudio()) && customs_texts.size() > 0
                || (getVellevia().isPhoto() && getVellevia().isAudio())) {
            return R.string.v2_2_send_pinnattas_btn_customize_multiple_pending;
        } else {
            return R.string.v2_send_pinnattas_include_message;
        }
    }

    /**
     * _closeOverlay returns which overlay it closed. hideEverything keeps that value in
     * stateBeforePreview, and onSaveInstanceState stores it by ordinal.
     */
    private enum OVERLAY_STATE {
        CARD_EDITOR,
        CUSTOMIZATION,
        SELECT_FRIEND,
        NONE,
        PAYMENTS
    }

    private void updateButtonStates() {
        // Skipped while payments are open, so the hidden buttons are not changed under the
        // payments screen.
        if (!paymentsShown) {
            if (LOG) {
                Logger.Log(getClass(), "updateButtonStates");
            }

            boolean isCustomizationSelected;
            // Nothing missing marks the customization button as selected and dims it to 0.6.
            if (indexOfFirstMissingCustomizationField() < 0) {
                isCustomizationSelected = true;
            } else {
                isCustomizationSelected = false;
            }

            Button btnShowCustomization = ((Button) findViewById(R.id.btn_show_customization));
            btnShowCustomization.setSelected(isCustomizationSelected);
            if (isCustomizationSelected) {
                btnShowCustomization.setAlpha(0.6f);
            } else {
                btnShowCustomization.setAlpha(1.0f);
            }

            // The icon follows the item type, with photo taking precedence over voice and voice
            // over text.
            if (getVellevia().isPhoto()) {
                btnShowCustomization.setCompoundDrawablesWithIntrinsicBounds(R.drawable.v3_photo_customize, 0, 0, 0);
            } else if (getVellevia().isAudio()) {
                btnShowCustomization.setCompoundDrawablesWithIntrinsicBounds(R.drawable.v3_voice_customize, 0, 0, 0);
            } else {
                btnShowCustomization.setCompoundDrawablesWithIntrinsicBounds(R.drawable.v3_text_customize, 0, 0, 0);
            }

            if (isCustomizationSelected) {
                // Without any customization, completion depends only on the card: an empty card
                // keeps the none-pending label.
                if (customs_texts.isEmpty() && !getVellevia().isAudio() && !getVellevia().isPhoto()) {
                    if (CommonUtils.isEmptyOrNull(getCard().getText().toString())) {
                        // no customization fields and the card is empty
                        btnShowCustomization.setText(R.string.v2_2_send_pinnattas_btn_customize_none_pending);
                    } else {
                        btnShowCustomization.setText(R.string.v2_2_send_pinnattas_btn_customize_completed);
                    }
                } else {
                    btnShowCustomization.setText(R.string.v2_2_send_pinnattas_btn_customize_completed);
                }
            } else {
                // there is at least a missing field
                if (getVellevia().isPhoto()) {
                    btnShowCustomization.setText(R.string.v2_2_send_pinnattas_btn_customize_photo_pending);
                } else if (getVellevia().isAudio()) {
                    btnShowCustomization.setText(R.string.v2_2_send_pinnattas_btn_customize_voice_pending);
                } else if (customs_texts.size() > 0) {
                    btnShowCustomization.setText(R.string.v2_2_send_pinnattas_btn_customize_text_pending);
                } else {
                    btnShowCustomization.setText(R.string.v2_2_send_pinnattas_btn_customize_none_pending);
                }
            }

            boolean isSelectedFriendsSelected;
            // The recipients button is dimmed to 0.8 while any recipient is selected. Its label
            // and icon are reset here only when the list is empty, because the cycling task in
            // onAttachedToWindow shows the names otherwise.
            if (!VelleviaSharedPreferences.getRecipients().isEmpty()) {
                isSelectedFriendsSelected = true;
            } else {
                isSelectedFriendsSelected = false;
            }

            Button btn_show_select_friends = (Button) findViewById(R.id.btn_show_select_friends);
            btn_show_select_friends.setSelected(isSelectedFriendsSelected);
            if (isSelectedFriendsSelected) {
                btn_show_select_friends.setAlpha(0.8f);
            } else {
                btn_show_select_friends.setAlpha(1.0f);
            }

            if (VelleviaSharedPreferences.getRecipients().isEmpty()) {
                btn_show_select_friends.setCompoundDrawablesWithIntrinsicBounds(R.drawable.v3_friends_new_send, 0, 0, 0);
                btn_show_select_friends.setText(R.string.v2_send_pinnattas_btn_select_recipients);
            }
        }
    }

    private void showBottomButtonsAndDetails() {
        showBottomButtonsAndDetails(null);
    }

    private void showBottomButtonsAndDetails(final Runnable onComplete) {
        if (!paymentsShown) {
            // Buttons stay blocked for the whole slide-up sequence. enableButtons at the end of it
            // releases them.
            blockButtons();

            if (LOG) {
                Logger.Log(getClass(), "showBottomButtonsAndDetails");
            }

            // The button wrapper slides up first. Its completion starts the details slide, and the
            // details are made visible when their slide begins.
            slideUp(findViewById(R.id.preview_send_buttons_wrapper), null, new Runnable() {
                @Override
                public void run() {
                    slideUp(getDetails(), new Runnable() {

                        @Override
                        public void run() {
                            getDetails().setVisibility(View.VISIBLE);
                        }
                    }, new Runnable() {

                        @Override
                        public void run() {
                            try {
                                updateButtonStates();

                                findViewById(R.id.btn_show_select_friends).setVisibility(View.VISIBLE);
                                findViewById(R.id.btn_show_customization).setVisibility(View.VISIBLE);
                                findViewById(R.id.showDescriptionBtn).setVisibility(View.VISIBLE);
                                findImageViewById(R.id.showDescriptionBtn).setImageResource(R.drawable.v2_2_arrow_new_send_swap);

                                // Without onComplete the description collapses after 7 seconds.
                                if (onComplete != null) {
                                    onComplete.run();
                                } else {
                                    getDetails().postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            hideDescription(getDetails());

                                        }
                                    }, 7000);
                                }

                                // Reached only if every step before it succeeded, because it sits
                                // inside the same try.
                                enableButtons();
                            } catch (Exception e) {
                                BugHandler.sendException(e);
                            }
                        }
                    });
                }
            });
        }
    }

    public synchronized void updateRecipientsCounter(final int count) {
        // While payments are open or buttons are blocked, the counter is not touched. The cycling
        // task and the recipient callbacks call this again later.
        if (paymentsShown
                || blockButtons
                || blockButtons2) {
            return;
        }

        try {
            if (LOG) {
                Logger.Log(getClass(), "updateRecipientsCounter");
            }
            final View selected_recipients_wrapper = findViewById(R.id.selected_recipients_image_wrapper);

            // The animated avatar wrapper is shown only while the recipient overlay is open.
            // Otherwise it is hidden.
            if (selectFriendsShown.get()) {
                final float toY = getResources().getDimensionPixelSize(R.dimen.v2_send_vellevia_buttons_select_friend_wrapper_close_margin_top);
                // The wrapper slides in only on the change from no recipients to some, and slides
                // out only on the change from some to none. Other count changes only update the
                // text.
                if (selected_recipients_wrapper.getVisibility() == View.INVISIBLE && count > 0) {
                    float fromY = findViewById(R.id.recipients_modal).getY();

                    // The view is first placed at toY, and the animation starts from that far
                    // below. Example: toY 200 and modal Y 800 start the slide 600 px lower and end
                    // at toY.
                    TranslateAnimation translate = new TranslateAnimation(
                            0.0f,
                            0.0f,
                            Math.abs(toY - fromY),
                            0.0f);
                    translate.setFillEnabled(true);
                    translate.setFillBefore(true);
                    translate.setFillAfter(true);
                    translate.setDuration(100);
                    translate.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            View selected_recipients_wrapper = findViewById(R.id.selected_recipients_image_wrapper);
                            selected_recipients_wrapper.setY(toY);
                        }
                    });

                    selected_recipients_wrapper.startAnimation(translate);
                    selected_recipients_wrapper.setY(toY);

                    selected_recipients_wrapper.setVisibility(View.VISIBLE);

                    selected_recipients_wrapper.findViewById(R.id.recipients_count_indicator).setVisibility(View.VISIBLE);
                    selected_recipients_wrapper.findViewById(R.id.recipients_count_text).setVisibility(View.VISIBLE);
                    selected_recipients_wrapper.findViewById(R.id.selected_recipients_image).setVisibility(View.VISIBLE);
                } else if (selected_recipients_wrapper.getVisibility() == View.VISIBLE &&
                        count == 0) {
                    float fromY = findViewById(R.id.recipients_modal).getY();

                    // The reverse slide moves from toY down by the same distance, and at its end
                    // the wrapper and its parts become invisible.
                    TranslateAnimation translate = new TranslateAnimation(
                            0.0f,
                            0.0f,
                            0.0f,
                            Math.abs(toY - fromY));
                    translate.setFillEnabled(true);
                    translate.setFillBefore(true);
                    translate.setFillAfter(true);
                    translate.setDuration(100);
                    translate.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            View selected_recipients_wrapper = findViewById(R.id.selected_recipients_image_wrapper);
                            selected_recipients_wrapper.setY(fromY);

                            selected_recipients_wrapper.findViewById(R.id.recipients_count_indicator).setVisibility(View.INVISIBLE);
                            selected_recipients_wrapper.findViewById(R.id.recipients_count_text).setVisibility(View.INVISIBLE);
                            selected_recipients_wrapper.findViewById(R.id.selected_recipients_image).setVisibility(View.INVISIBLE);
                            ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent selected_recipient_image = (ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent) selected_recipients_wrapper.findViewById(R.id.selected_recipients_image);

                            selected_recipients_wrapper.setVisibility(View.INVISIBLE);
                        }
                    });
                    selected_recipients_wrapper.startAnimation(translate);
                    selected_recipients_wrapper.setY(toY);
                }
            } else {
                // With the recipient overlay closed, the wrapper is hidden without animation.
                hideSelectedRecipientsWrapper();
            }

            ((TextView) selected_recipients_wrapper.findViewById(R.id.recipients_count_text)).setText(Integer.toString(count));
        } catch (Exception e) {
            // Any failure only prints a stack trace, so the counter text may not have been
            // updated.
            e.printStackTrace();
        }
    }

    private void hideSelectedRecipientsWrapper() {
        View selected_recipients_wrapper = findViewById(R.id.selected_recipients_image_wrapper);
        // Only a visible wrapper is changed. Its three parts are hidden with it, and
        // updateRecipientsCounter shows them again.
        if (selected_recipients_wrapper.getVisibility() == View.VISIBLE) {
            selected_recipients_wrapper.findViewById(R.id.recipients_count_indicator).setVisibility(View.INVISIBLE);
            selected_recipients_wrapper.findViewById(R.id.recipients_count_text).setVisibility(View.INVISIBLE);
            selected_recipients_wrapper.findViewById(R.id.selected_recipients_image).setVisibility(View.INVISIBLE);

            selected_recipients_wrapper.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Run by resumeFromPreview after the foreground image is hidden. onDetachedFromWindow sets it
     * to null.
     */
    private Runnable onPostPreview;
    private Runnable onSelectRecipientsShown, onCustomizationShown;
    /**
     * Handle of the recipient cycling scheduled in onAttachedToWindow. It is cancelled on detach,
     * on finish and after a successful send.
     */
    private ScheduledFuture recipientsRefresh;

    private LayoutInflater inflater;

    private Gipht vellevia;
    /**
     * The running LoadingTask, or null. load() and onNewIntent cancel it, and the task clears it
     * when it completes.
     */
    private LoadingTask loadingTask;
    private PaymentsFragment subscriptionProposeFragment;
    /**
     * Set by the first load(Gipht) call that gets through and cleared only in onNewIntent.
     */
    private AtomicBoolean isLoading = new AtomicBoolean(false);

    /**
     * Text, number and list rows in item order. getCustomTexts, loadState and preview() rely on
     * that order.
     */
    private final ArrayList<LinearLayout> customs_texts = new ArrayList<LinearLayout>();
    /**
     * Photo rows, each tagged with its item's var.
     */
    private final ArrayList<LinearLayout> custom_photos = new ArrayList<LinearLayout>();

    /**
     * Set by preview() and cleared by _onResume. While set, hideDescription does nothing and
     * _onResume keeps the loaded vellevia.
     */
    final AtomicBoolean inPreview = new AtomicBoolean(false);
    /**
     * Set when request code 18 returns in _onActivityResult and consumed by the next _onResume.
     */
    final AtomicBoolean fromEditor = new AtomicBoolean(false);

    // OVERLAY
    private OVERLAY_STATE stateBeforePreview = OVERLAY_STATE.NONE;

    /**
     * Holds work waiting for the vellevia; see addRunOnVelleviaLoaded and runBuildGuiTask.
     */
    private final ConcurrentLinkedQueue<Runnable> runOnVelleviaLoadedQueue = new ConcurrentLinkedQueue<Runnable>();
    /**
     * Guards only the isLoading check and set in load(Gipht).
     */
    private final Object LOAD_LOCK = new Object();

    /**
     * Set when a purchase is verified. After that, shouldShowPayments returns false for this
     * screen.
     */
    private final AtomicBoolean isDebugPurchaseCompleted = new AtomicBoolean(false);

    /**
     * Read and written under this monitor in showPayments and hidePayments. Many UI methods do
     * nothing while it is set.
     */
    private boolean paymentsShown = false;

    /**
     * Starts set, so the action buttons do not respond until showBottomButtonsAndDetails finishes
     * and calls enableButtons.
     */
    private boolean blockButtons = true;
    private boolean blockButtons2 = false;

    /**
     * The payment methods of InAppPurchaseHelper all delegate to the lazily created
     * PaymentsFragment.
     */
    @Override
    public InAppPurchasesTools.InAppPurchaseHelper.PAYMENT_METHOD getPaymentMethod() {
        return getSubscriptionProposeFragment().getPaymentMethod();
    }

    @Override
    public void setInAppPaymentsHelper(IabHelper inAppPaymentsHelper) {
        getSubscriptionProposeFragment().setInAppPaymentsHelper(inAppPaymentsHelper);
    }

    @Override
    public IabHelper getInAppPaymentsHelper() {
        return getSubscriptionProposeFragment().getInAppPaymentsHelper();
    }

    @Override
    public InAppPurchasesTools.KindlePurchasingObserver getKindlePurchasingManager() {
        return getSubscriptionProposeFragment().getKindlePurchasingManager();
    }

    @Override
    public void setKindlePurchaseManager(InAppPurchasesTools.KindlePurchasingObserver kindlePurchasingObserver) {
        getSubscriptionProposeFragment().setKindlePurchaseManager(kindlePurchasingObserver);
    }

    /**
     * Fetches the vellevia for the current giphtId in the background. It reuses the loaded one
     * when the id matches, and on error or no internet it finishes the screen with
     * RESULT_CANCELED.
     */
    private final class LoadingTask extends AsyncWaitingNetworkTask<Void, Void, Gipht, ActSendVellevia> {

        @Override
        protected boolean isBackground() {
            return true;
        }

        @Override
        protected boolean isCacheable() {
            return true;
        }

        @Override
        protected ActSendVellevia getActivity() {
            return ActSendVellevia.this;
        }

        @Override
        protected Gipht _doInBackground(Void... params) throws IOException, BusinessException {
            final long start = System.currentTimeMillis();

            Gipht gipht;
            // The loaded vellevia is reused when it already has the requested id, so no network
            // call is made.
            if (getActivity().vellevia != null
                    && getActivity().vellevia.getId() == getGiphtId()) {
                gipht = getActivity().vellevia;
            } else {
                gipht = DataHandler.wb_getSingleVellevia(
                        getUid(),
                        getAccessToken(),
                        getGiphtId(), this);
            }

            if (LOG) {
                Logger.Log(ActSendVellevia.class, "LoadingTask#_doInBackground", "took:", System.currentTimeMillis() - start, "ms");
            }
            return gipht;
        }

        @Override
        protected void _onPostExecute(Gipht response) {
            super._onPostExecute(response);
            // Cleared before load(Gipht) runs, so a load() started from there does not cancel a
            // finished task.
            loadingTask = null;

            if (!hasError()) {
                load(response);
            } else {
                // Any error ends the screen with RESULT_CANCELED, since nothing can be customized.
                getActivity().setResult(RESULT_CANCELED);
                getActivity().finish();
            }
        }

        @Override
        protected void onNoInternetMessageAndCancel() {
            // Without internet, the screen also ends with RESULT_CANCELED.
            getActivity().setResult(RESULT_CANCELED);
            getActivity().finish();
        }
    }

    public static int getDuration(Context context, String mediaPath) {
        // A player is created only to read the duration in milliseconds, and it is released at
        // once.
        MediaPlayer mp = MediaPlayer.create(context, Uri.parse(mediaPath));
        int duration = mp.getDuration();
        mp.release();
        return duration;
    }

    @Override
    public void finish() {
        // The exit animation is set before finishing. The recipient cycling is cancelled so it
        // stops updating views of a closing screen.
        overridePendingTransition(R.anim.v2_sider_menu_hide, R.anim.v2_sider_menu_hide);

        if (recipientsRefresh != null) {
            try {
                recipientsRefresh.cancel(true);
            } catch (Exception e) {
                // nothing
            }
            recipientsRefresh = null;
        }
        super.finish();
    }


    /**
     * Moves the view's layout by the same vertical offset as a finished translation, so its real
     * position matches where the animation left it.
     */
    public static class LayoutViewAnimationListener implements Animation.AnimationListener {
        View mView;
        int mModifier;
        Context mContext;

        public LayoutViewAnimationListener(View v, float dY, Context c) {
            mView = v;
            mModifier = (int) dY;
            mContext = c;
        }

        @Override
        public void onAnimationStart(Animation arg0) {
        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            // The offset was truncated to int in the constructor. Example: dY 70.6 moves the view
            // 70 px.
            int[] pos = new int[]{
                    mView.getLeft(),
                    mView.getTop() + mModifier,
                    mView.getRight(),
                    mView.getBottom() + mModifier,

            };
            mView.layout(pos[0], pos[1], pos[2], pos[3]);

        }

        @Override
        public void onAnimationRepeat(Animation arg0) {
        }
    }


    /**
     * Friends list shown in the recipient overlay. It waits 2 seconds before its first load and
     * uses the activity's filter panel.
     */
    public static class ListFragment extends ActFriends.AbstractFriendsListFragment {

        protected ActSendVellevia _getActivity() {
            return (ActSendVellevia) getActivity();
        }

        @Override
        protected int getInitialLoadingDelayInMillis() {
            return 2000;
        }

        @Override
        protected PanelFriendsFilter getFilter() {
            return _getActivity().getFilter();
        }
    }

    @Override
    public void onAddRecipient(LightContact contact) {
        // The counter is refreshed from the shared list rather than from the contact, so its size
        // is the value shown.
        updateRecipientsCounter(VelleviaSharedPreferences.getRecipients().size());
    }

    @Override
    public void onRecipientsChanged() {
        // nothing
    }

    @Override
    public void onRemoveRecipient(LightContact contact) {
        updateRecipientsCounter(VelleviaSharedPreferences.getRecipients().size());
    }

    @Override
    public void onResetRecipients() {
        updateRecipientsCounter(VelleviaSharedPreferences.getRecipients().size());
    }

    protected int getGiphtId() {
        // The id comes from the intent extras, so after onNewIntent it reflects the new intent.
        return extras().getInt("giphtId");
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // periodically cycles through the selected recipients on the select friends button
        recipientsRefresh = Scheduler.schedule(this, new Runnable() {
            // Advances once per run and selects which recipient the button shows.
            int tick = 0;

            @Override
            public void run() {
                // No updates while a send is in progress, so the button keeps its progress
                // display.
                if (getSendVelleviaButton().inProgress()) {
                    return;
                }

                Thread.currentThread().setName("SendVellevia_ATTACH");
                try {
                    tick++;

                    final LightContact[] selected;
                    // The list is copied while holding its monitor, and the copy is used on the UI
                    // thread.
                    synchronized (VelleviaSharedPreferences.getRecipients()) {
                        selected = VelleviaSharedPreferences.getRecipients().toArray(new LightContact[0]);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final Button selectFriendsBtn = (Button) findViewById(R.id.btn_show_select_friends);

                            findViewById(R.id.btn_show_customization).setPadding(UiUtils.toAndroidLength(10), 0, UiUtils.toAndroidLength(10), 0);
                            // With no recipients, the button is reset once. The NO_SELECTED tag
                            // marks that the reset is done, so it is not repeated on each run.
                            if (selected.length == 0) {
                                if (selectFriendsBtn.getTag() == null) {
                                    selectFriendsBtn.setPadding(UiUtils.toAndroidLength(10), 0, UiUtils.toAndroidLength(10), 0);
                                    findViewById(R.id.selected_recipients_counter_background).setVisibility(View.GONE);
                                    findTextViewById(R.id.selected_recipients_counter_text).setVisibility(View.GONE);

                                    findViewById(R.id.selected_recipients_image_wrapper).setVisibility(View.INVISIBLE);

                                    selectFriendsBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.v3_friends_new_send, 0, 0, 0);
                                    selectFriendsBtn.setText(R.string.v2_send_pinnattas_btn_select_recipients);
                                    selectFriendsBtn.setTag("NO_SELECTED");
                                }
                            } else {

                                // The counter badge is shown only while the select-friends button
                                // itself is visible.
                                if (findViewById(R.id.btn_show_select_friends).getVisibility() == View.VISIBLE) {
                                    selectFriendsBtn.setPadding(UiUtils.toAndroidLength(10), 0, UiUtils.toAndroidLength(10), 0);
                                    findViewById(R.id.selected_recipients_counter_background).setVisibility(View.VISIBLE);
                                    findTextViewById(R.id.selected_recipients_counter_text).setVisibility(View.VISIBLE);
                                } else {
                                    selectFriendsBtn.setPadding(UiUtils.toAndroidLength(10), 0, UiUtils.toAndroidLength(10), 0);
                                    findViewById(R.id.selected_recipients_counter_background).setVisibility(View.INVISIBLE);
                                    findTextViewById(R.id.selected_recipients_counter_text).setVisibility(View.INVISIBLE);
                                }

                                findTextViewById(R.id.selected_recipients_counter_text).setText(Integer.toString(selected.length));
                                // Removing the tag lets the reset run again when the list becomes
                                // empty.
                                selectFriendsBtn.setTag(null);

                                // handling the image here
                                updateRecipientsCounter(selected.length);

                                // Otherwise the button shows the recipient at tick modulo the
                                // count. Example: with 3 recipients, ticks 1, 2, 3 and 4 show
                                // indexes 1, 2, 0 and 1.
                                if (selected.length == 0 || tick == 0) {
                                    selectFriendsBtn.setCompoundDrawables(null, null, null, null);
                                    selectFriendsBtn.setText("");
                                } else {
                                    final LightContact current = selected[tick % selected.length];

                                    selectFriendsBtn.setText(Html.fromHtml(current.getFullName()));

                                    ((LazyLoadingCircularImageViewWithStroke8PixelsTransparent) findViewById(R.id.selected_recipients_image)).setTarget(new Target() {
                                        @Override
                                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                                            // While the picture loads, an initials drawable with
                                            // the recipient's color stands in, with 82 dp padding.
                                            Button selectFriendsBtn = (Button) findViewById(R.id.btn_show_select_friends);
                                            Drawable drawable = new DrawableFriendInitials(ActSendVellevia.this.getActivity(), current.getInitials(), current.getBackgroundColor(), UiUtils.toAndroidLength(40));
                                            synchronized (selectFriendsBtn) {
                                                selectFriendsBtn.setCompoundDrawables(drawable, null, null, null);
                                                selectFriendsBtn.setCompoundDrawablePadding(UiUtils.toAndroidLength(82));
                                                selectFriendsBtn.setText(Html.fromHtml(current.getFullName()));
                                            }
                                        }

                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                                            // A loaded picture is taken from the circular image
                                            // view and placed on the button without padding.
                                            Button selectFriendsBtn = (Button) findViewById(R.id.btn_show_select_friends);
                                            synchronized (selectFriendsBtn) {
                                                selectFriendsBtn.setCompoundDrawables(((LazyLoadingCircularImageViewWithStroke8PixelsTransparent) findViewById(R.id.selected_recipients_image)).getDrawable(), null, null, null);
                                                selectFriendsBtn.setCompoundDrawablePadding(0);
                                                selectFriendsBtn.setText(Html.fromHtml(current.getFullName()));
                                            }
                                        }

                                        @Override
                                        public void onBitmapFailed(Drawable arg0) {
                                            // A failed load falls back to the initials drawable,
                                            // as in onPrepareLoad.
                                            Button selectFriendsBtn = (Button) findViewById(R.id.btn_show_select_friends);
                                            Drawable drawable = new DrawableFriendInitials(ActSendVellevia.this.getActivity(), current.getInitials(), current.getBackgroundColor(), UiUtils.toAndroidLength(40));
                                            drawable.setAlpha(7000);
                                            synchronized (selectFriendsBtn) {
                                                selectFriendsBtn.setCompoundDrawables(drawable, null, null, null);
                                                selectFriendsBtn.setCompoundDrawablePadding(UiUtils.toAndroidLength(82));
                                                selectFriendsBtn.setText(Html.fromHtml(current.getFullName()));
                                            }
                                        }
                                    });
                                    ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent selected_recipient_image = ((ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent) findViewById(R.id.selected_recipients_image));
                                    selected_recipient_image.setFriendInitials(current.getBackgroundColor(), current.getInitials());
                                    final String profileImageUrl = current.getProfileImageUrlSmall();
                                    // Loading the small profile image into the image view is what
                                    // calls the target set above.
                                    selected_recipient_image.load(profileImageUrl,
                                            R.drawable.v3_home_friend_circle_placeholder
                                    );
                                }
                            }
                        }
                    });
                } finally {
                    // The thread name set at the start is replaced when the run ends, whether or
                    // not it threw.
                    Thread.currentThread().setName("THREAD_FREE");
                }
            }
        }, 1000, 2000);
    }

    /**
     * Guards sortingFriendsTask, so at most one sort runs at a time.
     */
    private final Object SORTING_LOCK = new Object();
    private AsyncTask<Void, Void, Void> sortingFriendsTask;

    @SuppressLint("NewApi")
    public void sortRecipients(final View v) {
        // The timestamp tags the log lines of this call and measures how long the sort takes.
        final long callId = System.currentTimeMillis();
        if (LOG) {
            Logger.Log(getClass(), "sortRecipients", "#", callId);
        }
        ListFragment fragmentFiends = (ListFragment) getFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragmentFiends != null && fragmentFiends.getListView() != null) {

            // A sort already running makes this call skip sorting, but the list is still scrolled
            // to the top below.
            synchronized (SORTING_LOCK) {
                if (sortingFriendsTask != null) {
                    if (LOG) {
                        Logger.Log(getClass(), "sortRecipients", "#", callId, "sorting in process");
                    }
                    return;
                }
                sortingFriendsTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        Thread.currentThread().setName("ActSendVellevia - sortingFriendsTask");
                        try {
                            ListFragment fragmentFiends = (ListFragment) getFragmentManager().findFragmentById(R.id.fragment_container);
                            if (fragmentFiends != null && fragmentFiends.getListAdapter() != null) {
                                // Moves selected recipients to the top of the list, off the main
                                // thread.
                                fragmentFiends.sortSelectedOnTop();
                            }
                        } finally {
                            Thread.currentThread().setName("THREAD_FREE");
                        }

                        return null;
                    }

                    @Override
                    protected void onCancelled() {
                        if (LOG) {
                            Logger.Log(getClass(), "sortRecipients", "#", callId, " sorting cancelled");
                        }

                        // Clearing the field on cancel or on completion allows the next sort.
                        sortingFriendsTask = null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        if (LOG) {
                            Logger.Log(getClass(), "sortRecipients", "#", callId, " sorting took: ", System.currentTimeMillis() - callId);
                        }

                        sortingFriendsTask = null;
                    }
                };
                sortingFriendsTask.execute();
            }
        }
        // The scroll to the top happens at once, not after the background sort completes.
        if (fragmentFiends != null && fragmentFiends.getListView() != null) {
            fragmentFiends.getListView().setSelection(0);
        }

    }

    /**
     * Runnable run when returning from the preview.
     */
    public void setOnPostPreview(Runnable onPostPreview) {
        this.onPostPreview = onPostPreview;
    }

    /**
     * Run after the recipient modal has slid up.
     */
    public void setOnSelectRecipientsShown(Runnable onSelectRecipientShown) {
        this.onSelectRecipientsShown = onSelectRecipientShown;
    }

    /**
     * Run after the customization modal has slid up, before the title fades in.
     */
    public void setOnCustomizationShown(Runnable onCustomizationShown) {
        this.onCustomizationShown = onCustomizationShown;
    }

    private void initializeCardEditor() {
        if (LOG) {
            Logger.Log(getClass(), "initializeCardEditor");
        }

        final View cardEditorWrapper = findViewById(R.id.card_lin_wrapper);
        // The wrapper starts parked at the lowered position that showCardEditor animates up from.
        final float maxY = getCardEditorMaxY();
        cardEditorWrapper.setY(maxY);
    }

    private float getCardEditorMaxY() {
        // 150 dp above the overlay buttons container. Example: at density 2, with the container at
        // Y 1500, the result is 1200.
        final float maxY = findViewById(R.id.overlay_buttons_container).getY() - CommonUtils.toPixelsFromDP(150, getContext());
        return maxY;
    }

    public void showCardEditor(final View v) {
        if (LOG) {
            Logger.Log(getClass(), "showCardEditor");
        }

        synchronized (this) {
            // The editor opens only inside the customization overlay and only once until
            // hideCardEditor clears the flag.
            if (cardEditorShown.get() || !customizationShown.get()) {
                return;
            }

            cardEditorShown.set(true);
        }

        getCard().setEnabled(true);

        // The title switches to the include-message text. hideCardEditor restores the
        // customization title.
        findTextViewById(R.id.modal_title).setText(R.string.v2_send_pinnattas_include_message);

        final View cardEditorWrapper = findViewById(R.id.card_lin_wrapper);

        final float maxY = getCardEditorMaxY();

        final float minY = getResources().getDimensionPixelSize(R.dimen.v2_send_vellevia_friends_margin_top);

        // only the card can be customized
        if (customs_texts.isEmpty() && !getVellevia().isAudio() && !getVellevia().isPhoto()) {
            // With only the card to customize, the editor jumps to its raised position without
            // animation and the cursor goes to the end of the text.
            findViewById(R.id.card_title).setVisibility(View.GONE);
            cardEditorWrapper.setY(minY);

            CommonUtils.showKeyboard((Activity) getContext(), (EditText) getCard());
            getCard().requestFocusFromTouch();
            getCard().setEnabled(true);
            getCard().setTextIsSelectable(true);
            getCard().setSelection(getCard().getText().length());
        } else {
            // Negative, because the animation moves up. Example: maxY 1200 and minY 100 give
            // -1100.
            final float dY = -Math.abs(minY - maxY);

            cardEditorWrapper.setY(maxY);

            TranslateAnimation translate = new TranslateAnimation(
                    0.0f,
                    0.0f,
                    0.0f,
                    dY);
            translate.setDuration(200);
            translate.setInterpolator(new DecelerateInterpolator());
            translate.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    findViewById(R.id.card_title).setVisibility(View.GONE);
                    findViewById(R.id.customization_fields_scrollview).setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    View cardEditorWrapper = findViewById(R.id.card_lin_wrapper);

                    // The animation does not keep its end position, so the real Y is set to the
                    // raised position when it ends.
                    cardEditorWrapper.setY(minY);

                    getCard().requestFocusFromTouch();

                    CommonUtils.showKeyboard((Activity) getContext(), (EditText) getCard());

                    getCard().requestFocusFromTouch();
                }
            });
            cardEditorWrapper.startAnimation(translate);
        }
    }

    public void hideCardEditor(final View v) {
        hideCardEditor(v, null);
    }

    private void hideCardEditor(final View v, final Runnable onComplete) {
        if (LOG) {
            Logger.Log(getClass(), "hideCardEditor");
        }

        // The check and the clear are one step under the flag's monitor, so two closes cannot both
        // animate.
        synchronized (cardEditorShown) {
            if (!cardEditorShown.get()) {
                return;
            }
            cardEditorShown.set(false);
        }

        // The modal title returns to the one for this item's customization types.
        findTextViewById(R.id.modal_title).setText(getCustomizationModalTitle());

        final View cardEditorWrapper = findViewById(R.id.card_lin_wrapper);

        fixCardTitle();

        // only the card can be customized
        if (customs_texts.isEmpty() && !getVellevia().isAudio() && !getVellevia().isPhoto()) {
            // With only the card to customize, lowering the editor closes the whole customization
            // overlay.
            submitCustomization(v, onComplete);
        } else {
            // Focus moves to the first text row if there is one. Otherwise the keyboard is hidden.
            if (customs_texts.size() > 0) {
                customs_texts.get(0).requestFocus();
            } else {
                CommonUtils.hideKeyboard(getContext(), v);
            }

            final float maxY = getCardEditorMaxY();
            final float minY = getResources().getDimensionPixelSize(R.dimen.v2_send_vellevia_friends_margin_top);

            // Positive, moving down by the same distance showCardEditor moved up.
            final float dY = Math.abs(maxY - minY);

            cardEditorWrapper.setY(minY);

            TranslateAnimation translate = new TranslateAnimation(
                    0.0f,
                    0.0f,
                    0.0f,
                    dY);
            translate.setDuration(200);
            translate.setInterpolator(new DecelerateInterpolator());
            translate.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    fadeIn(findViewById(R.id.customization_fields_scrollview), null);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    View cardEditorWrapper = findViewById(R.id.card_lin_wrapper);

                    // The parked Y is set when the animation ends, and the card title reappears
                    // above the lowered card.
                    cardEditorWrapper.setY(maxY);

                    final View card_title = findViewById(R.id.card_title);
                    card_title.setVisibility(View.VISIBLE);

                    CommonUtils.hideKeyboard((Activity) getActivity(), v);

                    // onComplete runs one second after the animation. hideEverything uses this
                    // wait before it closes the customization modal.
                    getCard().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (onComplete != null) {
                                onComplete.run();
                            }
                        }
                    }, 1000);
                }
            });

            zoomInPreview();

            cardEditorWrapper.startAnimation(translate);
        }
    }

    private void fixCardTitle() {
        String cardText = getCard().getText().toString();
        // A non-empty card shows the completed title. An empty card shows the short title on
        // screens narrower than 481 and the full one otherwise.
        if (!CommonUtils.isEmptyOrNull(cardText)) {
            findTextViewById(R.id.card_title).setText(R.string.v2_send_pinnattas_include_message_closed_completed);
        } else {
            if (CommonUtils.isDeviceWidthLessThan(481, this)) {
                findTextViewById(R.id.card_title).setText(R.string.v2_send_pinnattas_include_message_closed_short);
            }
            else {
                findTextViewById(R.id.card_title).setText(R.string.v2_send_pinnattas_include_message_closed);
            }
        }
    }

    @SuppressLint("NewApi")
    public void showSelectRecipients(View v) {
        if (LOG) {
            Logger.Log(getClass(), "showSelectRecipients");
        }

        // Ignored while buttons are blocked. The flag below prevents a second opening until
        // hideSelectRecipients runs.
        synchronized (this) {
            if (blockButtons) {
                return;
            }
        }

        synchronized (selectFriendsShown) {
            if (selectFriendsShown.get()) {
                return;
            }

            selectFriendsShown.set(true);
        }

        zoomOutPreview();

        if (CommonUtils.isDeviceWidthLessThan(481, this)) {
            findTextViewById(R.id.modal_title).setText(R.string.v2_send_pinnattas_select_friends_title_short);
        } else {
            // The title format takes 10 as its argument.
            findTextViewById(R.id.modal_title).setText(getString(R.string.v2_send_pinnattas_select_friends_title, 10));
        }

        // Fades in the buttons container, then the background, then slides the modal up, and
        // finally fades in the title and runs the callback.
        fadeIn(findViewById(R.id.overlay_buttons_container), new Runnable() {
            @Override
            public void run() {

                fadeIn(findViewById(R.id.overlay_background), null);

                slideUp(getRecipientsModal(), null, new Runnable() {

                    @Override
                    public void run() {
                        fadeIn(findViewById(R.id.modal_title), null);

                        if (onSelectRecipientsShown != null) {
                            onSelectRecipientsShown.run();
                        }
                    }
                });
            }
        });

        // The back button is hidden while the overlay is open and shown again when it closes.
        hideX();
    }

    public void closeOverlay(final View v) {
        if (LOG) {
            Logger.Log(getClass(), "closeOverlay");
        }
        _closeOverlay(v, null, "");
    }

    public OVERLAY_STATE _closeOverlay(final View v, final Runnable onComplete, final String loggingKey) {
        if (LOG) {
            Logger.Log(getClass(), "_closeOverlay", loggingKey);
        }

        // hide Description
        isDescriptionShown = true;
        // Setting the flag first lets hideDescription run its collapse animation, since it acts
        // only while the description counts as shown.
        hideDescription(v);
        // A null view, as passed by the back key, is replaced by the decor view, because
        // submitCustomization needs a window token.
        final View v2;

        if (v == null) {
            // can happen on back
            v2 = getWindow().getDecorView();
        } else {
            v2 = v;
        }

        OVERLAY_STATE result;

        // Only the topmost overlay is closed per call, in this order: payments, card editor,
        // customization, recipients.
        if (paymentsShown) {
            if (LOG) {
                Logger.Log(getClass(), "_closeOverlay", loggingKey, "paymentsShown:", paymentsShown);
            }

            // Payments are not closed here, and onComplete does not run in this case.
            result = OVERLAY_STATE.PAYMENTS;
        } else if (cardEditorShown.get()) {
            if (LOG) {
                Logger.Log(getClass(), "_closeOverlay", loggingKey, "cardEditorShown:", cardEditorShown);
            }
            // Only the card editor closes, and the customization modal under it stays open.
            // hideEverything calls again to close that modal too.
            hideCardEditor(v2, onComplete);
            result = OVERLAY_STATE.CARD_EDITOR;
        } else if (customizationShown.get()) {
            if (LOG) {
                Logger.Log(getClass(), "_closeOverlay", loggingKey, "customizationShown:", customizationShown);
            }
            submitCustomization(v2, onComplete);
            result = OVERLAY_STATE.CUSTOMIZATION;
        } else if (selectFriendsShown.get()) {
            if (LOG) {
                Logger.Log(getClass(), "_closeOverlay", loggingKey, "selectFriendsShown:", selectFriendsShown);
            }
            hideSelectRecipients(v2, onComplete);
            result = OVERLAY_STATE.SELECT_FRIEND;
        } else {
            if (LOG) {
                Logger.Log(getClass(), "_closeOverlay", loggingKey, "ELSE!!");
            }
            // With nothing open, onComplete runs at once on the calling thread.
            if (onComplete != null) {
                onComplete.run();
            }
            result = OVERLAY_STATE.NONE;
        }

        return result;
    }


    public void hideSelectRecipients(final View v) {
        hideSelectRecipients(v, null);
    }

    private void hideSelectRecipients(final View v, final Runnable onComplete) {
        if (LOG) {
            Logger.Log(getClass(), "hideSelectRecipients");
        }

        // The check and the clear happen as one step under the flag's monitor.
        synchronized (selectFriendsShown) {
            if (!selectFriendsShown.get()) {
                return;
            }

            selectFriendsShown.set(false);
        }

        // The button states are refreshed while the modal is still sliding down, so the recipients
        // button already reflects the new selection.
        updateButtonStates();

        CommonUtils.hideKeyboard(this, v);

        zoomInPreview();

        showX();

        findViewById(R.id.modal_title).setVisibility(View.INVISIBLE);

        hideSelectedRecipientsWrapper();

        slideDown(getRecipientsModal(), null, new Runnable() {
            @Override
            public void run() {

                fadeOut(findViewById(R.id.overlay_background), null);

                fadeOut(findViewById(R.id.overlay_buttons_container), new Runnable() {

                    @Override
                    public void run() {
                        // The filter is reset and the list sorted only after the fade-out, so the
                        // list rearranges out of sight.
                        getFilter().reset();
                        sortRecipients(null);
                        findViewById(R.id.overlay_buttons_container).setVisibility(View.INVISIBLE);

                        if (onComplete != null) {
                            onComplete.run();
                        }
                    }
                });

            }
        });
    }

    /**
     * Starts true, so the first hideDescription collapses the description shown by
     * showBottomButtonsAndDetails.
     */
    private boolean isDescriptionShown = true;
    /**
     * Height in dp of the collapsed description above the buttons wrapper.
     */
    private int minDescriptionY = 40;
    /**
     * Distance in dp the description moves when it is shown or hidden.
     */
    private int descriptionDY = 70;
    /**
     * Set while a show or hide animation runs, so a second toggle cannot start another one. It is
     * cleared when the animation ends.
     */
    private boolean showHideDescriptionLock = false;

    public void showDescription(final View v) {

        // Blocked buttons also block this toggle, including during the startup slide-in.
        synchronized (this) {
            if (blockButtons) {
                return;
            }
        }

        if (!paymentsShown) {

            if (LOG) {
                Logger.Log(getClass(), "showDescription");
            }

            final View details = getDetails();

            synchronized (details) {
                // The same button toggles the description: when it is shown, it collapses.
                if (isDescriptionShown) {
                    hideDescription(v);
                } else {
                    synchronized (this) {
                        if (showHideDescriptionLock) {
                            return;
                        }
                        showHideDescriptionLock = true;
                    }

                    findViewById(R.id.description).setVisibility(View.VISIBLE);

                    // Animation start: minDescriptionY dp above the buttons wrapper. Example: at
                    // density 2 with the wrapper at Y 1600, it starts at 1520 and moves up 140 px
                    // to 1380.
                    final float fromY = findViewById(R.id.preview_send_buttons_wrapper).getY() - CommonUtils.toPixelsFromDP(minDescriptionY, getContext());
                    final float collapsedY = findViewById(R.id.preview_send_buttons_wrapper).getY() - CommonUtils.toPixelsFromDP(minDescriptionY + descriptionDY, getContext());
                    // Negative, so the details move up.
                    final float dY = -CommonUtils.toPixelsFromDP(descriptionDY, getContext());

                    // The real Y is set to the start, and fill-after keeps the animated end
                    // position displayed.
                    getDetails().setY(fromY);

                    for (final int resourceId : new int[]{R.id.details}) {
                        final View viewToAnimate = findViewById(resourceId);

                        TranslateAnimation translate = new TranslateAnimation(
                                0.0f,
                                0.0f,
                                0.0f,
                                dY);
                        translate.setDuration(200);
                        translate.setFillEnabled(true);
                        translate.setFillAfter(true);

                        if (resourceId == R.id.details) {
                            translate.setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    findImageViewById(R.id.showDescriptionBtn).setImageResource(R.drawable.v2_2_arrow_new_send_swap);
                                    synchronized (ActSendVellevia.this) {
                                        showHideDescriptionLock = false;
                                        // The shown state becomes true only when the animation
                                        // ends, so a toggle during the animation is refused by the
                                        // lock.
                                        isDescriptionShown = true;
                                    }
                                }
                            });
                        } else {
                            translate.setAnimationListener(new LayoutViewAnimationListener(viewToAnimate, dY, getContext()));
                        }
                        viewToAnimate.startAnimation(translate);
                    }
                }
            }
        }
    }

    public void hideDescription(final View v) {
        // No collapse happens while buttons are blocked or during a preview. Both checks happen
        // under the inPreview monitor that preview() also uses.
        synchronized (inPreview) {
            if (blockButtons) {
                return;
            }

            if (inPreview.get()) {
                return;
            }
        }
        if (!paymentsShown) {
            if (LOG) {
                Logger.Log(getClass(), "hideDescription");
            }
            final View details = getDetails();

            synchronized (details) {
                if (isDescriptionShown) {

                    synchronized (this) {
                        if (showHideDescriptionLock) {
                            return;
                        }
                        showHideDescriptionLock = true;
                    }
                    // Animation start: minDescriptionY plus descriptionDY dp above the wrapper.
                    // Example: at density 2 with the wrapper at Y 1600, it starts at 1380 and
                    // moves down 140 px to 1520.
                    final float shownY = findViewById(R.id.preview_send_buttons_wrapper).getY() - CommonUtils.toPixelsFromDP(minDescriptionY, getContext());
                    final float fromY = findViewById(R.id.preview_send_buttons_wrapper).getY() - CommonUtils.toPixelsFromDP(minDescriptionY + descriptionDY, getContext());
                    // Positive, so the details move down.
                    final float dY = CommonUtils.toPixelsFromDP(descriptionDY, getContext());

                    getDetails().setY(fromY);

                    for (final int resourceId : new int[]{R.id.details})
                    {
                        final View viewToAnimate = findViewById(resourceId);

                        TranslateAnimation translate = new TranslateAnimation(
                                0.0f,
                                0.0f,
                                0.0f,
                                dY);
                        translate.setDuration(200);
                        translate.setFillEnabled(true);
                        translate.setFillAfter(true);

                        if (resourceId == R.id.details) {
                            translate.setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    findImageViewById(R.id.showDescriptionBtn).setImageResource(R.drawable.v2_2_arrow_new_send_default);
                                    synchronized (ActSendVellevia.this) {
                                        showHideDescriptionLock = false;
                                        // Marked hidden only at the end of the animation, and the
                                        // lock is released in the same step.
                                        isDescriptionShown = false;
                                    }
                                }
                            });
                        } else {
                            translate.setAnimationListener(new LayoutViewAnimationListener(viewToAnimate, dY, getContext()));
                        }
                        viewToAnimate.startAnimation(translate);
                    }
                }
            }
        }
    }

    /**
     * Overlay flags. Each is checked and set under its own monitor when an overlay opens, and
     * cleared the same way when it closes.
     */
    private final AtomicBoolean customizationShown = new AtomicBoolean(false);
    private final AtomicBoolean selectFriendsShown = new AtomicBoolean(false);
    private final AtomicBoolean cardEditorShown = new AtomicBoolean(false);

    /**
     * Opens the customization overlay without forcing the card editor open.
     */
    public synchronized void showCustomization(View v) {
        showCustomization(v, false);
    }

    private void showCustomization(final View v, boolean enforceShowCard) {
        synchronized (this) {
            if (LOG) {
                Logger.Log(getClass(), "showCustomization");
            }

            // Before a vellevia is loaded, the call does nothing.
            if (vellevia != null) {
                synchronized (this) {
                    // Needs a loaded vellevia and unblocked buttons, and opens at most once until
                    // submitCustomization.
                    if (blockButtons) {
                        return;
                    }
                }
                synchronized (customizationShown) {
                    if (customizationShown.get()) {
                        return;
                    }
                    customizationShown.set(true);
                }

                findTextViewById(R.id.modal_title).setText(getCustomizationModalTitle());

                // The card stays disabled while the modal opens. showCardEditor enables it again.
                getCard().setEnabled(false);

                zoomOutPreview();

                hideX();

                fadeIn(findViewById(R.id.overlay_buttons_container),
                        new Runnable() {
                            @Override
                            public void run() {

                                fadeIn(findViewById(R.id.overlay_background), null);

                                slideUp(getCustomizationModal(), null
                                        , new Runnable() {


                                            @Override
                                            public void run() {
                                                if (onCustomizationShown != null) {
                                                    onCustomizationShown.run();
                                                }

                                                fadeIn(findViewById(R.id.modal_title), null);

                                                // With only the card to customize, the card editor
                                                // opens straight away.
                                                if (customs_texts.isEmpty() && !getVellevia().isAudio() && !getVellevia().isPhoto()) {
                                                    showCardEditor(v);
                                                } else {
                                                    fixCardTitle();

                                                    if (customs_texts != null) {

                                                        for (LinearLayout l : customs_texts) {
                                                            EditText t = ((EditText) l.findViewById(R.id.text));
                                                            t.clearFocus();
                                                            // Otherwise every text row loses focus and can take
                                                            // it back only from a tap, and mock_field then holds
                                                            // focus, so no keyboard opens by itself.
                                                            t.setFocusable(false);
                                                            t.setFocusableInTouchMode(true);
                                                        }
                                                    }


                                                    findViewById(R.id.mock_field).requestFocusFromTouch();
                                                }
                                            }
                                        });
                            }
                        });
            }
        }
    }

    public synchronized void submitCustomization(final View v) {
        submitCustomization(v, null);
    }

    /**
     * v must not be null, because its window token is used to hide the keyboard. _closeOverlay
     * passes the decor view in place of null.
     */
    private synchronized void submitCustomization(final View v, final Runnable onComplete) {
        if (LOG) {
            Logger.Log(getClass(), "submitCustomization");
        }

        synchronized (customizationShown) {
            if (!customizationShown.get()) {
                // it is possible that the submission happens more than once.
                return;
            }

            customizationShown.set(false);
        }

        // The description collapses, and the customization button state is refreshed from the
        // values just entered.
        hideDescription(v);

        updateButtonStates();

        final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // A recording or playback still running is stopped when the overlay closes.
        if (getVellevia().isAudio()) {
            stopAudioRecording();
        }

        for (LinearLayout im : customs_texts) {
            final EditText title = (EditText) im.findViewById(R.id.text);
            title.clearFocus();
        }

        findViewById(R.id.mock_field).requestFocus();

        showX();

        findViewById(R.id.modal_title).setVisibility(View.INVISIBLE);

        zoomInPreview();

        // Rows hidden while a field had focus are shown again before the modal slides away.
        showAllFields();

        slideDown(getCustomizationModal(), null, new Runnable() {

            @Override
            public void run() {
                // The background disappears at once when the slide ends, and the buttons container
                // fades out before onComplete runs.
                findViewById(R.id.overlay_background).setVisibility(View.GONE);

                fadeOut(findViewById(R.id.overlay_buttons_container), new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.overlay_buttons_container).setVisibility(View.INVISIBLE);

                        if (onComplete != null) {
                            onComplete.run();
                        }
                    }
                });
            }
        });
    }

    public void send(View v) {
        if (LOG) {
            Logger.Log(getClass(), "send");
        }
        // The index is computed first, but recipients take precedence: with none selected, the
        // recipient overlay opens even if fields are also missing.
        int index = indexOfFirstMissingCustomizationField();
        if (getRecipients().size() == 0) {
            showSelectRecipients(v);
        } else if (index >= 0) {
            showCustomization(v);
        } else {
            sendVellevia(v);
        }
    }

    @Override
    protected void _onActivityResult(int requestCode, int resultCode, Intent data) {
        super._onActivityResult(requestCode, resultCode, data);
        // Request code 19 ends this screen with RESULT_OK and the original intent.
        if (requestCode == 19) {
            getActivity().setResult(RESULT_OK, getIntent());
            getActivity().finish();
        } else if (requestCode == 18) {
            // fromEditor is set whatever the result code, so the next _onResume keeps the current
            // state.
            fromEditor.set(true);

            // On RESULT_OK, the returned photo_var extra names the row whose photo is refreshed.
            if (resultCode == RESULT_OK) {
                String photoVar = data.getExtras().getString("photo_var");

                setCustomPhoto(photoVar);
            }
        } else if (requestCode == 11) {
            // Request code 11 leads to resumeFromPreview.
            resumeFromPreview();
        }

        // After any result, the description is collapsed again.
        isDescriptionShown = true;
        hideDescription(getDetails());
    }

    public void resumeFromPreview() {
        // Buttons become usable first, so the onPostPreview callback can open overlays.
        enableButtons();
        if (LOG) {
            Logger.Log(ActSendVellevia.class, "resumeFromPreview", "showBottomButtonsAndDetails");
        }
        // The foreground copy of the thumbnail shown during preview is hidden again.
        findViewById(R.id.foreground_image).setVisibility(View.GONE);

        if (onPostPreview != null) {
            onPostPreview.run();
        }
    }

    private void showEverything2(View v, final Runnable onComplete, final String loggingKey) {
        if (LOG) {
            Logger.Log(getClass(), "showEverything2", loggingKey);
        }

        // The reverse of hideEverything2: the back button returns, the buttons wrapper and then
        // the details slide up, and the buttons and counter reappear before onComplete.
        showX();

        slideUp(findViewById(R.id.preview_send_buttons_wrapper), null, new Runnable() {
            @Override
            public void run() {
                slideUp(getDetails(), null, new Runnable() {

                    @Override
                    public void run() {
                        findViewById(R.id.selected_recipients_counter_background).setVisibility(View.VISIBLE);
                        findViewById(R.id.selected_recipients_counter_text).setVisibility(View.VISIBLE);

                        findViewById(R.id.btn_show_customization).setVisibility(View.VISIBLE);
                        findViewById(R.id.btn_show_select_friends).setVisibility(View.VISIBLE);
                        if (onComplete != null) {
                            onComplete.run();
                        }
                    }
                });
            }
        });
    }

    private void hideEverything2(View v, final Runnable onComplete, final String loggingKey) {
        if (LOG) {
            Logger.Log(getClass(), "hideEverything2", loggingKey);
        }
        // The counter and the overlay buttons are hidden at once, before the slide animations
        // start.
        findViewById(R.id.selected_recipients_counter_background).setVisibility(View.GONE);
        findViewById(R.id.selected_recipients_counter_text).setVisibility(View.GONE);

        findViewById(R.id.btn_show_customization).setVisibility(View.GONE);
        findViewById(R.id.btn_show_select_friends).setVisibility(View.GONE);
        hideX();

        slideDown(getDetails(), null, new Runnable() {
            @Override
            public void run() {
                if (LOG) {
                    Logger.Log(getClass(), "hideEverything2", loggingKey, "slideDown preview_send_buttons_wrapper");
                }
                // The buttons wrapper slides down only after the details have, and onComplete runs
                // after both.
                slideDown(findViewById(R.id.preview_send_buttons_wrapper), null, onComplete);
            }
        });
        // A voice recording still running is stopped while the screen empties.
        if (getVellevia() != null && getVellevia().isAudio()) {
            stopAudioRecording();
        }

    }

    private void hideEverything(final Runnable onComplete, final String loggingKey) {

        final View v = findViewById(R.id.btn_preview);

        if (LOG) {
            Logger.Log(getClass(), "hideEverything", "_closeOverlay", loggingKey);
        }
        // The state of the overlay that was closed is kept in stateBeforePreview, which
        // onSaveInstanceState saves.
        stateBeforePreview = _closeOverlay(v, null, loggingKey);
        // When the card editor was closed, a second close takes down the customization modal under
        // it, and hideEverything2 waits for that through onComplete. In the card-only case
        // hideCardEditor has already submitted, so the second close finds nothing open and runs
        // onComplete at once.
        if (stateBeforePreview == OVERLAY_STATE.CARD_EDITOR) {
            if (LOG) {
                Logger.Log(getClass(), "hideEverything", "_closeOverlay again since previous was the card", loggingKey);
            }
            _closeOverlay(v, new Runnable() {
                @Override
                public void run() {
                    if (LOG) {
                        Logger.Log(getClass(), "hideEverything", "hideEverything2", loggingKey);
                    }
                    hideEverything2(v, onComplete, loggingKey);
                }
            }, loggingKey);
        } else {
            if (LOG) {
                Logger.Log(getClass(), "hideEverything", "hideEverything2", loggingKey);
            }
            // For any other state, hideEverything2 starts at once, without waiting for the close
            // animations.
            hideEverything2(v, onComplete, loggingKey);
        }

    }

    private void hideX() {
        // Back button visibility. hideX is used while an overlay is open or the screen is emptied,
        // and showX when it is restored.
        findViewById(R.id.btn_back).setVisibility(View.INVISIBLE);
    }

    private void showX() {
        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
    }

    public void preview(View v) {
        // Without a connection, only the no-internet dialog appears.
        if (ConnectivityReceiver.isConnected()) {
            // The checks and the set share the inPreview monitor with hideDescription.
            synchronized (inPreview) {
                if (blockButtons) {
                    return;
                }

                if (inPreview.get()) {
                    return; // something is wrong, someone clicked twice
                }

                // A recording or playback in progress is stopped, and the preview does not start.
                // A second tap is needed.
                if (getAudioRecordingContainer().getVisibility() == View.VISIBLE) {
                    if (LOG) {
                        Logger.Log(ActSendVellevia.class, "preview", "stop audio recording");
                    }

                    if (getAudioRecordingButton().getStatus().equals(AudioRecordingImageButton.STATUS.RECORDING)
                            || getAudioRecordingButton().getStatus().equals(AudioRecordingImageButton.STATUS.PLAYING)) {
                        getAudioRecordingButton().stop(getAudioRecordingButton());
                        return;
                    }
                }

                // Set before the transaction is built. _onResume clears it after returning from
                // the preview.
                inPreview.set(true);
            }

            Statistics.onVelleviaOverviewPreview(vellevia.getId());
            findViewById(R.id.foreground_image).setVisibility(View.VISIBLE);
            if (LOG) {
                Logger.Log(ActSendVellevia.class, "preview", "hideEverything#onComplete#OpenVelleviaTask");
            }

            // Built per item: photo and audio entries go into resources with their file or a
            // default, and text items go into customTexts.
            JSONArray resources = new JSONArray();
            String cardText = getCard().getText().toString();
            List<String> customTexts = new ArrayList<>();
            Map<String, Long> tempAudioLength = new HashMap<String, Long>();
            int textFieldIndex = 0; // different from index since photos / voice are not editTexts
            for (CustomizeDataItem item : vellevia.getCustomizeDataItems()) {
                try {
                    if (item.getType().equals("photo")) {
                        String url;
                        // A photo without its TRANSFORMED temp file falls back to the default
                        // photo.
                        if (!FileStorageManager.hasTempPhoto(getGiphtId(), VelleviaConstants.VELLEVIA_PHOTO_TYPE.TRANSFORMED, item.getVar())) {
                            url = FileStorageManager.getDefaultPhoto(getContext());
                        } else {
                            url = FileStorageManager.getTempPhotoPath(getGiphtId(), VelleviaConstants.VELLEVIA_PHOTO_TYPE.TRANSFORMED, item.getVar());
                        }

                        // Photo and audio items add an empty text, so customTexts keeps one entry
                        // per item.
                        customTexts.add("");

                        JSONObject jsonEntry = new JSONObject();
                        jsonEntry.put("var", item.getVar());
                        jsonEntry.put("type", item.getType());
                        jsonEntry.put("url", url);

                        resources.put(jsonEntry);
                    } else if (item.getType().equals("audio")) {
                        customTexts.add("");

                        // The temp audio path is replaced by the default audio when nothing is
                        // recorded.
                        String url = FileStorageManager.getTempAudioPath(getGiphtId(), item.getVar());
                        if (!FileStorageManager.hasTempAudio(getGiphtId(), item.getVar())) {
                            url = FileStorageManager.getDefaultAudio(getActivity());
                        }

                        JSONObject jsonEntry = new JSONObject();
                        jsonEntry.put("var", item.getVar());
                        jsonEntry.put("type", item.getType());
                        jsonEntry.put("url", url);

                        if (FileStorageManager.hasTempAudio(getGiphtId(), item.getVar())) {
                            // add with duration
                            final long _tempAudioLength = getAudioRecordingButton().getRecordedDuration();
                            // The recorded duration is added only when a recording exists, and it
                            // is kept per var for the JSON built below.
                            jsonEntry.put("voice1Length", _tempAudioLength);
                            tempAudioLength.put(item.getVar(), _tempAudioLength);
                        }
                        resources.put(jsonEntry);
                    } else {
                        try {
                            EditText editText = (EditText) customs_texts.get(textFieldIndex++).findViewById(R.id.text);
                            final String value = editText.getText().toString();

                            // Unlike getCustomTexts, an empty field is previewed with the item's
                            // default value.
                            if (value.length() == 0) {
                                customTexts.add(item.getDefault());
                            } else {
                                customTexts.add(value);
                            }
                        } catch (IndexOutOfBoundsException e) {
                            customTexts.add("");
                            BugHandler.sendExceptionMessage("VelleviaId:", Integer.toString(getVellevia().getId()), e);
                        }
                    }
                } catch (Exception e) {
                    if (LOG) {
                        Logger.report(ActSendVellevia.class, "OpenVelleviaTask#getTransaction", e);
                    } else {
                        BugHandler.sendException(e);
                    }
                    // Any failure while building the data reports the error, runs _onResume and
                    // abandons the preview.
                    _onResume();
                    return;
                }
            }
            // Old preview folders are removed before the new preview is opened.
            FileStorageManager.deletePreviewFolders();

            // The transaction id has a preview_ prefix and the current time in milliseconds.
            final String trnId = "preview_" + System.currentTimeMillis();
            // Only the first recorded duration found is passed, or 0 when nothing was recorded.
            final String customizationDataJSON = JsonBuilder.constructCustomerDataJSON(getActivity(),
                    vellevia,
                    cardText,
                    customTexts,
                    tempAudioLength.isEmpty() ? 0L : tempAudioLength.values().iterator().next(),
                    VelleviaSharedPreferences.getFullName(getActivity()));
            // A mock conversation row carries the customization JSON and resources to the loading
            // screen.
            final ConversationRow _transactionData = ConversationRow.mockForPreview(trnId, customizationDataJSON, vellevia, resources, true);
            ActivitiesRouter.gotoLoadingVellevia(getActivity(), vellevia, _transactionData, _transactionData.getCustomDataString(), null, null, null, getCard().getText().toString(), true);
        } else {
            // No preview starts without a connection, and no state flag changes.
            Dialogs.simpleNoInternet(getActivity());
        }
    }

    @Override
    public void onNormeZoEvent(NormeZoAdvancedListener.NormeZoEventTypes eventType, Bundle extras) {
        // Every NormeZo event is reported as canceled, so none is acted on while this screen is
        // open.
        NormeZo.reportEventResult(eventType, NormeZoAdvancedListener.NormeZoEventResult.CANCELED_BY_DEVELOPER);
    }
}
