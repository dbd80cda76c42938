/*
 * Shows a swipeable gallery of vellevias to send, taken from the static pinnattas list, and
 * overlays a photo editor and a payments screen on it. onNewIntent drives loading. It looks for
 * the requested id in pinnattas, and if it finds a non-mock entry, or the list was just fetched,
 * it points the pager at it. Otherwise it clears the list, fetches it in the background, refills
 * pinnattas and calls onNewIntent again with reloadedFromFetch set. The inner adapter builds
 * pooled page fragments straight from pinnattas, so every list change must be followed by
 * notifyDataSetChanged. The photoShown and paymentsShown flags record which overlay is up, and the
 * back key checks them in that order.
 */
package com.vellevia.android.vellevia_overview;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.android.billing.IabHelper;
import com.vellevia.android.BroadcastMessageHelper;
import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.ConnectivityReceiver;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.localstorage.FileStorageManager;
import com.vellevia.android.base.pushnotifications.PushNotificationsManager;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.Dialogs;
import com.vellevia.android.base.tools.InAppPurchasesTools;
import com.vellevia.android.base.tools.JsonBuilder;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.ObjectsPool;
import com.vellevia.android.base.tools.VelleviaConstants;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.custom_views.ButtonWithProgressIndicator;
import com.vellevia.android.custom_views.CustomViewPager;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowAbstractModel;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowCard;
import com.vellevia.android.vellevia_overview.rows.VelleviaOverviewCustomizationRowPhoto;
import com.vellevia.android.vellevia_premium.PaymentsFragment;
import com.vellevia.android.store.RowNameSelector47;
import com.vellevia.android.tasks.AsyncWaitingNetworkTask;
import com.vellevia.android.tasks.GetProfileTask;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.ConversationRow;
import com.vellevia.models.GetCategoriesResponse;
import com.vellevia.models.LightVellevia;
import com.vellevia.models.PinnattasGetResponse;
import com.vellevia.models.UpdateProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one ActSendVelleviaFragment46 page per entry of the shared pinnattas list. It overlays a
 * photo editor and a payments screen, and answers the in-app purchase helper calls by delegating
 * to the payments fragment.
 */
public class ActSendVellevia46 extends BetterActivity implements
        InAppPurchasesTools.InAppPurchaseHelper, ViewPager.OnPageChangeListener {


    /**
     * Same as the pinnattas size, since getCount returns the list size.
     */
    public int getAdapterCount() {
        return adapter.getCount();
    }

    /**
     * Opens the friends screen through the router, passing this activity, null and true.
     */
    public void showSelectRecipients() {
        ActivitiesRouter.gotoMyFriends(this, null, true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Refresh current fragment to adapt to the soft keyboard
        if (newConfig.keyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            final Class<ActSendVelleviaFragment46> clazz = ActSendVelleviaFragment46.class;
            // For a position that already has a fragment,
            // FragmentStatePagerAdapter.instantiateItem returns that fragment, so this reaches the
            // visible page. The isInstance test guards the cast and is false for null.
            final Object currentFragment = adapter.instantiateItem(pager, ActSendVellevia46.this.pager.getCurrentItem());
            if (clazz.isInstance(currentFragment)) {
                ((ActSendVelleviaFragment46) currentFragment).onKeyboardHidden();
            }
        }
    }

    public CustomViewPager getViewPager() {
        return pager;
    }

    /**
     * Set in onCreate and used by nearly every method, so none of them may run before onCreate.
     */
    private CustomViewPager pager;
    /**
     * Created in onCreate before the first onNewIntent call, which needs it to notify data
     * changes.
     */
    private VelleviaDesignPagerAdapter adapter;
    /**
     * Recipient selector row. It is hidden while the photo editor is open and disabled by blockUI.
     */
    private RowNameSelector47 rowNameSelector;
    // True while onNewIntent re-runs right after the list was fetched for the intent.
    private boolean reloadedFromFetch;

    final int width = 580;

    /**
     * Static, so its contents outlive this activity and are shared by every instance. The adapter
     * reads it directly, and getItemValue wraps positions modulo its size.
     */
    public static final ArrayList<LightVellevia> pinnattas = new ArrayList<LightVellevia>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keyboard starts hidden and the window resizes rather than pans when it opens, so the
        // pages shrink to fit.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_act_send_vellevia46);

        rowNameSelector = (RowNameSelector47) findViewById(R.id.select_recipients);
        rowNameSelector.setModel(RowNameSelector47.MODEL_SEND);
        pager = (CustomViewPager) findViewById(R.id.pager);
        // The adapter is assigned inline because onNewIntent below needs the field already set.
        pager.setAdapter(adapter = new VelleviaDesignPagerAdapter(
                getFragmentManager()));
        // Keeps up to three pages on each side of the current one alive, which also keeps their
        // fragments out of the pool.
        pager.setOffscreenPageLimit(3);
        pager.setOnPageChangeListener(this);
        pager.setPagingEnabled(true);
        // The launch intent goes through the same loading path as later intents. onNewIntent reads
        // its extras from getIntent().
        onNewIntent(getIntent());
    }


    /**
     * Sets the title from the category id. It first checks the cached categories from StaticTools,
     * then fetches them from the network if there is no cache or no matching category. A
     * non-numeric id such as "abc" throws NumberFormatException before any lookup, which is
     * reported, and the title falls back to the app name.
     */
    private void retrieveCategoryTitleAndSetItInTheActionBar(final String categoryId) {
        try {
            final int _categoryId = Integer.parseInt(categoryId);

//            Try to retrieve categories if available
            final GetCategoriesResponse categories = StaticTools.getCategories();
            if (categories != null) {
                final GetCategoriesResponse.Category _category = categories.getCategoryById(_categoryId);
                if (_category != null) {
                    setTitle(_category.getTitle());
                    return;
                }
            }

//                 If we couldn't find a valid category try to retrieve it manually
            new AsyncWaitingNetworkTask<Void, Void, String, ActSendVellevia46>() {

                @Override
                protected ActSendVellevia46 getActivity() {
                    return ActSendVellevia46.this;
                }

                @Override
                protected String _doInBackground(Void... params) throws IOException, BusinessException {
                    // Runs off the UI thread. getCategoryById can return null for an id the server
                    // does not know.
                    final GetCategoriesResponse categories = DataHandler.wb_getCategories(ActSendVellevia46.this.getUId(), getAccessToken(), false);
                    if (categories != null) {
                        final GetCategoriesResponse.Category _category = categories.getCategoryById(_categoryId);
                        if (_category != null) {
                            return _category.getTitle();
                        }
                    }
                    // An empty string means no category was found; _onPostExecute turns it into
                    // the app name.
                    return "";
                }

                @Override
                protected void _onPostExecute(String result) {
                    super._onPostExecute(result);
                    // When the task reports an error the title is left as it was.
                    if (!hasError()) {
                        if (CommonUtils.isEmptyOrNull(result)) {
                            ActSendVellevia46.this.setTitle(R.string.app_name);
                        } else {
                            ActSendVellevia46.this.setTitle(result);
                        }
                    }
                }
            }.executeIt();


        } catch (NumberFormatException e) {
            BugHandler.sendException(e);
            setTitle(R.string.app_name);
        }
    }

    /**
     * Private String overload. Calls with a resource id still resolve to Activity.setTitle(int).
     */
    private void setTitle(final String categoryName) {
        getActivity().setTitle(categoryName);
    }

    @Override
    protected void _onDestroy() {
        // Pending push notifications are released when the screen is destroyed or paused, and
        // blocked again in _onResume, so deliveries are held only while this screen is in front.
        PushNotificationsManager.get().firePendingPushNotifications();
        super._onDestroy();
    }

    @Override
    protected void _onPause() {
        PushNotificationsManager.get().firePendingPushNotifications();
        super._onPause();
    }

    @Override
    protected void _onResume() {
        super._onResume();
        // Runs after super._onResume, so delivery is blocked only once the base resume steps have
        // finished.
        PushNotificationsManager.get().blockNotificationsDelivery();
    }

    // use to show different category pages
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Copy first, then clear, so a fetch triggered later by another intent is not skipped.
        final boolean justFetched = reloadedFromFetch;
        reloadedFromFetch = false;

        // A missing extra gives id 0. If no entry has that id, the first entry is selected, or a
        // fetch is started.
        final int selectedVelleviaId = getIntent().getIntExtra("giphtId", 0);
        final String searchedCategoryId = getIntent().getStringExtra("category");
        final String searchedCategoryName = getIntent().getStringExtra("category_name");
        final String searchedKeyword = getIntent().getStringExtra("query");

        // delete temporary audio and photo files
        FileStorageManager.deleteTempAudio();
        FileStorageManager.deleteTempPhoto();

        rowNameSelector.startRefreshing();
        LightVellevia preloadedVellevia = null; // set if it is already in memory
        int selectedVelleviaPosition = 0; // default selected vellevia is the first

        // Searched for that vellevia amongst the ones we have in memory
        for (int i = 0; i < pinnattas.size(); i++) {
            final LightVellevia current = pinnattas.get(i);
            // The first match wins. With ids [7, 12, 7] and id 7, position 0 is selected and the
            // later duplicate is ignored.
            if (current.getId() == selectedVelleviaId) {
                selectedVelleviaPosition = i;
                preloadedVellevia = current;
                break;
            }
        }


        final int TIMES_TO_REPEAT = 0;

        // Mock entries count as not loaded, so they trigger a fetch like a missing entry, unless
        // the list was just fetched, in which case the first entry is shown when none matches.
        if (justFetched || (preloadedVellevia != null && !preloadedVellevia.isMock())) {

            //we have in memory the vellevia we looking for
            pinnattas.trimToSize();
            // The list may have changed since the adapter last counted it, for example right after
            // a fetch.
            adapter.notifyDataSetChanged();


//              when there is more than only the selected vellevia in the viewpager gallery
//            Show viewpager padding and paging effect
            if (pinnattas.size() > 1) {
                // With TIMES_TO_REPEAT at 0 this is just the found position: five entries with a
                // match at index 2 select item 2. The 30-unit side padding with clipping off lets
                // neighbouring pages show at the edges.
                pager.setCurrentItem((TIMES_TO_REPEAT * pinnattas.size())
                        + selectedVelleviaPosition);
                pager.setPadding(
                        UiUtils.toAndroidLength(30),
                        UiUtils.toAndroidLength(5),
                        UiUtils.toAndroidLength(30),
                        UiUtils.toAndroidLength(5));
                pager.setClipToPadding(false);
                // With true, clip-to-padding stays false, matching the line above.
                changeFragmentPadding(true);

            } else {
                // A single page gets no side padding. changeFragmentPadding(false) runs after
                // setClipToPadding(false), so clipping ends up on.
                pager.setCurrentItem(selectedVelleviaPosition);
                pager.setPadding(0, 0, 0, 0);
                pager.setClipToPadding(false);
                changeFragmentPadding(false);
            }
            // Notified again after the current item and padding are set, so the pages are rebuilt
            // with the final layout.
            adapter.notifyDataSetChanged();
            // Runs only when shouldSkipInApp is false, that is, no active subscription and at
            // least one premium entry loaded. The class implements InAppPurchaseHelper, so the
            // cast holds.
            if(!shouldSkipInApp() && (this instanceof InAppPurchasesTools.InAppPurchaseHelper)){
                retrieveActualPrice();
                InAppPurchasesTools.onResume((InAppPurchasesTools.InAppPurchaseHelper)this);
            }
        } else {
            // The wanted vellevia is not in memory, or only a mock of it is. The list is cleared
            // and the adapter notified first so the pager shows no stale pages while the fetch
            // runs.
            pinnattas.clear();
            adapter.notifyDataSetChanged();
            // The selected id is passed to executeIt, but _doInBackground uses the captured
            // selectedVelleviaId instead of params.
            new AsyncWaitingNetworkTask<Integer, Void, List<LightVellevia>, ActSendVellevia46>() {
                @Override
                protected boolean isBackground() {
                    return true;
                }

                @Override
                protected ActSendVellevia46 getActivity() {
                    return ActSendVellevia46.this;
                }

                @Override
                protected void _onPreExecute() {
                    super._onPreExecute();
                    // The pager stays hidden, with the progress view shown, until a successful
                    // result makes it visible again. On failure the activity finishes instead.
                    ActSendVellevia46.this.pager.setVisibility(View.GONE);
                    findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
                }

                @Override
                protected List<LightVellevia> _doInBackground(Integer... params) throws IOException, BusinessException {
                    List<LightVellevia> list = null;
                    // With no keyword and no category, only the single vellevia with
                    // selectedVelleviaId is fetched. Otherwise the list for the category and/or
                    // keyword is fetched.
                    if (CommonUtils.isEmptyOrNull(searchedKeyword) && searchedCategoryId == null) {
                        final LightVellevia p = DataHandler.wb_getSingleVellevia(ActSendVellevia46.this.getUId(), getAccessToken(), selectedVelleviaId, null);
                        if (p != null) {
                            // Arrays.asList gives a fixed-size list. It is only read, through
                            // addAll in _onPostExecute.
                            list = Arrays.asList(p);
                        }
                    } else {
                        final PinnattasGetResponse response = DataHandler.wb_getPinnattas(ActSendVellevia46.this.getUId(), getAccessToken(), searchedCategoryId, searchedKeyword, null, null);
                        if (response != null) {
                            list = response.getPinnattas();
                        }
                    }

                    // null when the single fetch or the list response came back null, which leads
                    // to RESULT_CANCELED and finish.
                    return list;
                }

                @Override
                protected void _onPostExecute(List<LightVellevia> result) {
                    super._onPostExecute(result);
                    // Skips all UI work once the activity is destroyed, because the task can
                    // finish after that.
                    if (!ActSendVellevia46.this.destroyed.get()) {
                        // A null or empty result, a task error or a cancellation all end the
                        // activity with RESULT_CANCELED. Only a non-empty list is kept.
                        if (result != null && !hasError() && !isCancelled() && !result.isEmpty()) {
                            pinnattas.clear();
                            pinnattas.addAll(result);
                            pinnattas.trimToSize();
                            ActSendVellevia46.this.pager.setVisibility(View.VISIBLE);
                            findViewById(android.R.id.progress).setVisibility(View.GONE);
                            // The flag must be set before re-entering onNewIntent. It makes that
                            // pass take the in-memory branch even when no entry has the requested
                            // id, in which case position 0 is shown.
                            reloadedFromFetch = true;
                            // The re-entry also runs the title logic a second time, and calls
                            // startRefreshing and the temp file deletion again.
                            ActSendVellevia46.this.onNewIntent(intent);
                        } else {
                            ActSendVellevia46.this.setResult(Activity.RESULT_CANCELED);
                            ActSendVellevia46.this.finish();
                        }
                    }
                }
            }.executeIt(selectedVelleviaId);
        }


//        Set correct title to activity
        String title = null;

        // title is still null here. Category ids are compared as decimal strings, so "19" matches
        // but "019" does not. An unrecognised id that comes with a name uses that name.
        if (title == null && !CommonUtils.isEmptyOrNull(searchedCategoryId)) {
            if (searchedCategoryId.equals(String.valueOf(19))) {
                title = getString(R.string.v4_7_0_activities_router_birthday);
            } else if (searchedCategoryId.equals(String.valueOf(9001))) {
                title = getString(R.string.v4_7_0_activities_router_new);
            } else if (searchedCategoryId.equals(String.valueOf(9002))) {
                title = getString(R.string.v4_7_0_activities_router_popular);
            } else if (searchedCategoryId.equals(String.valueOf(8900))) {
                title = getString(R.string.v4_7_0_activities_router_pinnatta_premium);
            } else if (!CommonUtils.isEmptyOrNull(searchedCategoryName)) {
                title = searchedCategoryName;
            }
        }

        // Covers a category name sent without a category id.
        if (title == null && !CommonUtils.isEmptyOrNull(searchedCategoryName)) {
            title = searchedCategoryName;
        }

        // The keyword is formatted into the results string resource.
        if (title == null && !CommonUtils.isEmptyOrNull(searchedKeyword)) {
            title = getString(R.string.v4_7_0_activities_router_results_for, searchedKeyword);
        }

        // Order of fallbacks: a resolved title, then an async lookup by category id, then the app
        // name. For example, category "42" with no name and no keyword goes to
        // retrieveCategoryTitleAndSetItInTheActionBar.
        if (title != null) {
            setTitle(title);
        } else if (!CommonUtils.isEmptyOrNull(searchedCategoryId)) {
            retrieveCategoryTitleAndSetItInTheActionBar(searchedCategoryId);
        } else {
            setTitle(R.string.app_name);
        }
    }

    // change page margin
    public void changeFragmentPadding(final boolean hasPadding) {
        pager.setPageMargin(UiUtils
                .toAndroidHeightLength(10));
        if (!hasPadding)
            pager.setClipToPadding(true);
        else
            pager.setClipToPadding(false);
    }

    @Override
    protected void _onActivityResult(final int requestCode,
                                     final int resultCode, final Intent data) {
        super._onActivityResult(requestCode, resultCode, data);
        // Any result for request code 19, whatever its result code, ends this activity with
        // RESULT_OK and its current intent.
        if (requestCode == 19) {
            getActivity().setResult(Activity.RESULT_OK, getIntent());
            getActivity().finish();
        }
    }

    @Override
    public boolean _onKeyDown(final int keyCode, final KeyEvent event) {
        // The back key is always consumed here (b becomes true). Other keys go to the base class.
        boolean b = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // if the payments popup is shown then hide it
            if (paymentsShown.get()) {
                hidePayments(null);
            } else if (photoShown.get()) {
                hidePhotoEditor();
            } else {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
            b = true;
        } else {
            b = super._onKeyDown(keyCode, event);
        }

        return b;
    }

    // open a preview of the customized vellevia
    public void preview(final LightVellevia vellevia) {
        if (ConnectivityReceiver.isConnected()) {


            Statistics.onVelleviaOverviewPreview(vellevia.getId());

            JSONArray resources = new JSONArray();
            String cardText = null;
            for (VelleviaOverviewCustomizationRowAbstractModel item : vellevia.getCustomization()) {
                try {
                    switch (item.getType()) {
                        case VELLEVIA_OVERVIEW_CUSTOM_AUDIO:
                            // The temp recording path is computed first and replaced by the
                            // default audio when no temp recording exists for this vellevia id and
                            // var.
                            String url = FileStorageManager.getTempAudioPath(
                                    item.getVelleviaId(), item.getVar());
                            if (!FileStorageManager.hasTempAudio(
                                    item.getVelleviaId(), item.getVar())) {
                                url = FileStorageManager
                                        .getDefaultAudio(getActivity());
                            }
                            JSONObject jsonEntry = new JSONObject();
                            jsonEntry.put("var", item.getVar());
                            jsonEntry.put("type", item.getType());
                            jsonEntry.put("url", url);
                            resources.put(jsonEntry);
                            break;

                        case VELLEVIA_OVERVIEW_CUSTOM_PHOTO:

                            // Only the TRANSFORMED temp photo counts. Without it the default photo
                            // URL is used.
                            if (!FileStorageManager
                                    .hasTempPhoto(
                                            item.getVelleviaId(),
                                            VelleviaConstants.VELLEVIA_PHOTO_TYPE.TRANSFORMED,
                                            item.getVar())) {
                                url = FileStorageManager
                                        .getDefaultPhoto(getActivity());
                            } else
                                url = FileStorageManager
                                        .getTempPhotoPath(
                                                item.getVelleviaId(),
                                                VelleviaConstants.VELLEVIA_PHOTO_TYPE.TRANSFORMED,
                                                item.getVar());

                            JSONObject jsonEntry2 = new JSONObject();
                            jsonEntry2.put("var", item.getVar());
                            jsonEntry2.put("type", item.getType());
                            jsonEntry2.put("url", url);
                            resources.put(jsonEntry2);
                            break;

                        case VELLEVIA_OVERVIEW_CUSTOM_CARD:
                            // With several card rows, the last one's value is kept.
                            cardText = ((VelleviaOverviewCustomizationRowCard.Model) item)
                                    .getUserDefinedValue();
                            break;
                    }

                } catch (Exception e) {
                    // Any failure while building an entry is logged or reported, and preview then
                    // stops. Old preview folders are left and nothing is launched.
                    if (Logger.LOG) {
                        Logger.report(ActSendVellevia.class, "preview", e);
                    } else {
                        BugHandler.sendException(e);
                    }
                    return;
                }
            }

            // clean old files
            FileStorageManager.deletePreviewFolders();

            // Millisecond timestamp, for example "preview_" followed by the current millis, so
            // previews started in different milliseconds get different ids.
            final String trnId = "preview_" + System.currentTimeMillis();

            String customizationDataJSON = JsonBuilder.constructCustomerDataJSON(
                    getActivity(),
                    vellevia,
                    VelleviaSharedPreferences.getFullName(getActivity()));

            ConversationRow _transactionData = ConversationRow.mockForPreview(
                    trnId, customizationDataJSON, vellevia, resources, true);
            // cardText stays null when the vellevia has no card row.
            _transactionData.setCard(cardText);

            ActivitiesRouter.gotoLoadingVellevia(getActivity(), vellevia, _transactionData, _transactionData.getCustomDataString(), null, null, null, _transactionData.getCard(), true);
        } else {
            Dialogs.simpleNoInternet(getActivity());
        }

    }


//    -------------------------------------------------------
//    Send Vellevia Using Photo Editor
//    ---------------------------------------------------------


    private ActSendVelleviaPhotoEditorFragment photoeditorFragment;

    /**
     * Creates the editor fragment once and places it in its placeholder. synchronized keeps two
     * callers from creating two. commit is asynchronous, so the fragment may not be attached yet
     * when it is returned.
     */
    public synchronized ActSendVelleviaPhotoEditorFragment getPhotoEditorFragment() {
        if (photoeditorFragment == null) {
            final String tag = ActSendVelleviaPhotoEditorFragment.class.getSimpleName();
            photoeditorFragment = new ActSendVelleviaPhotoEditorFragment();
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.photoeditor_placeholder, photoeditorFragment, tag)
                    .commit();
        }

        return photoeditorFragment;
    }

    /**
     * The action bar, name selector, padding and broadcast changes are posted to the UI thread.
     * The rest runs on the calling thread: dim the pager, load the model into the editor, show it,
     * and set photoShown.
     */
    public void edit(VelleviaOverviewCustomizationRowPhoto.Model photoCustomizationModel) {
        runOnUiThread(new Runnable() {
            public void run() {
                getActionBar().hide();
                hideNameSelector();
                changeFragmentPadding(false);
                BroadcastMessageHelper.sendBroadcastMessage("com.android.vellevia.SHOW_PHOTOBOOTH");
            }
        });



        pager.animate().alpha(0.5f).start();

        // The model must be set before initializeUIFromModel reads it.
        getPhotoEditorFragment().setModel(photoCustomizationModel);
        getFragmentManager()
                .beginTransaction()
                .show(getPhotoEditorFragment())
                .commit();
        getPhotoEditorFragment().initializeUIFromModel();
        getActivity().findViewById(R.id.photoeditor_placeholder).setVisibility(View.VISIBLE);
        // Checked by _onKeyDown, so the next back press closes the editor instead of the activity.
        photoShown.set(true);
        // Runs the editor's background animation with an empty completion callback.
        getPhotoEditorFragment().animateBackground(new Runnable() {
            @Override
            public void run() {
            }
        });

    }

    public final AtomicBoolean photoShown = new AtomicBoolean(false);

    /**
     * Always returns true. runOnUiThread runs the runnable at once on the UI thread and posts it
     * otherwise, so a background caller sees photoShown stay true until the post runs.
     */
    public boolean hidePhotoEditor() {
        showNameSelector();

        pager.animate().alpha(1f).start();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getActionBar().show();
                        showNameSelector();
                        // Restores the multi-page padding state, whatever the list size.
                        changeFragmentPadding(true);
                        BroadcastMessageHelper.sendBroadcastMessage("com.android.vellevia.HIDE_PHOTOBOOTH");
                    }
                });
                final ActSendVelleviaPhotoEditorFragment f = getPhotoEditorFragment();
                getFragmentManager()
                        .beginTransaction()
                        .hide(f)
                        .commit();
                // Placeholder hidden and flag cleared after the hide transaction is committed.
                getActivity().findViewById(R.id.photoeditor_placeholder).setVisibility(View.GONE);
                photoShown.set(false);
            }
        });
        return true;
    }

//    ------------------------------------
//    Send Vellevia Using Payments
//    ---------------------------------

    private PaymentsFragment subscriptionProposeFragment;
    private ButtonWithProgressIndicator sendVelleviaButton; //Button responsible to initiate the approve vellevia call
    /**
     * Set under the activity lock in showPayments and cleared the same way in hidePayments.
     * Checked by the back key.
     */
    public final AtomicBoolean paymentsShown = new AtomicBoolean(false);

    /**
     * Lazily creates and attaches the payments fragment, in the same way as
     * getPhotoEditorFragment. Every in-app helper method below goes through it.
     */
    public synchronized PaymentsFragment getSubscriptionProposeFragment() {
        if (subscriptionProposeFragment == null) {
            final String tag = PaymentsFragment.class.getSimpleName();
            subscriptionProposeFragment = new PaymentsFragment();
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.payments_placeholder, subscriptionProposeFragment, tag)
                    .commit();
        }

        return subscriptionProposeFragment;
    }


    /**
     * The check-and-set under the lock lets only the first of several concurrent calls continue. A
     * second call while shown returns at once. sendVelleviaButton must be non-null, because it is
     * dereferenced.
     */
    public void showPayments(final ButtonWithProgressIndicator sendVelleviaButton) {

        synchronized (this) {
            if (paymentsShown.get())
                return;
            paymentsShown.set(true);
        }

        Statistics.onPaymentScreenShow();

        getActionBar().hide();
        // Stored so hidePayments and the purchase callbacks can re-enable it or click it again.
        this.sendVelleviaButton = sendVelleviaButton;
        //Disable the button so they can't hit it again and again
        sendVelleviaButton.setEnabled(false);
        sendVelleviaButton.setClickable(false);

        final PaymentsFragment f = getSubscriptionProposeFragment();
        getFragmentManager()
                .beginTransaction()
                .show(f)
                .commit();
        getActivity().findViewById(R.id.payments_placeholder).setVisibility(View.VISIBLE);

        f.animateShow();
    }

    /**
     * Returns false and does nothing if payments are not shown. Otherwise it clears the flag at
     * once and returns true before the UI work runs, if it was called off the UI thread.
     */
    public boolean hidePayments(final Runnable onPostHide) {

        boolean returnValue = false;
        synchronized (this) {
            if (!paymentsShown.get())
                return returnValue;
            paymentsShown.set(false);
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getActionBar().show();
                final PaymentsFragment f = getSubscriptionProposeFragment();
                getFragmentManager()
                        .beginTransaction()
                        .hide(f)
                        .commit();
                getActivity().findViewById(R.id.payments_placeholder).setVisibility(View.GONE);
                // The payments fragment is told it was hidden before the send button is restored.
                f.onPostHide();
                if (sendVelleviaButton != null) {
                    sendVelleviaButton.stopProgress();
                    sendVelleviaButton.setEnabled(true);
                    sendVelleviaButton.setClickable(true);
                    // onPostHide runs only when showPayments stored a button. Without one it is
                    // silently dropped.
                    if (onPostHide != null) {
                        onPostHide.run();
                    }
                }
            }
        });

        returnValue = true;
        return returnValue;
    }

    /**
     * Set to true each time the verify callback runs, in the debug path as well as after a store
     * purchase. Shown code never resets it.
     */
    public final AtomicBoolean isDebugPurchaseCompleted = new AtomicBoolean(false);

    // Starts the subscription purchase; once verified, the payments screen is hidden and the send button is clicked again
    public void sendVelleviaUsingSubscription(InAppPurchasesTools.InAppPurchaseHelper inAppHelper, final String subscriptionId) {
        // After verification it records statistics, hides payments, and then clicks the stored
        // send button again, so the send resumes once the subscription exists.
        Runnable onVerifyRunnable = new Runnable() {
            @Override
            public void run() {
                isDebugPurchaseCompleted.set(true);
                if (Logger.LOG) {
                    Logger.Log(ActSendVellevia.class, "sendVelleviaUsingSubscription#onVerifyRunnable");
                }
                Statistics.onPaymentScreenPaymentCompleted(subscriptionId);
                if (Logger.LOG) {
                    Logger.Log(ActSendVellevia.class, "sendVelleviaUsingSubscription#onVerifyRunnable", "hidePayments");
                }

                hidePayments(new Runnable() {
                    @Override
                    public void run() {
                        if (Logger.LOG) {
                            Logger.Log(ActSendVellevia.class, "sendVelleviaUsingSubscription#onVerifyRunnable", "sendVellevia");
                        }

                        // Clicks the button stored by the last showPayments call.
                        sendVelleviaButton
                                .performClick();
                    }
                });

            }
        };


        // Failure only restores the send button. The payments screen stays open.
        Runnable onFailure = new Runnable() {
            @Override
            public void run() {
                if (Logger.LOG) {
                    Logger.Log(ActSendVellevia.class, "sendVelleviaUsingSubscription#onFailure");
                }
                sendVelleviaButton.stopProgress();
                sendVelleviaButton.setClickable(true);
                sendVelleviaButton.setEnabled(true);
            }
        };


        // When StaticTools.DEBUG is set, the purchase is treated as verified at once, without
        // going through InAppPurchasesTools.
        if (StaticTools.DEBUG) {
            onVerifyRunnable.run();
        } else {
            InAppPurchasesTools.onUpgrade(inAppHelper, this, onVerifyRunnable, onFailure, subscriptionId);
        }
    }

    //    -----------------------------
//    In app purchases methods
//    All methods delegate to the payments fragment
//    ----------------------------------
    @Override
    public InAppPurchasesTools.InAppPurchaseHelper.PAYMENT_METHOD getPaymentMethod() {
        // Each helper method below creates the payments fragment if needed, so calling one
        // attaches that fragment even when payments were never shown.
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
     * Returns false only when there is no active subscription and the list holds at least one
     * premium vellevia. An empty list returns true.
     */
    @Override
    protected boolean shouldSkipInApp() {
        // Example: no subscription and entries [free, premium] returns false. An active
        // subscription returns true whatever is loaded.
        final UpdateProfile profile = VelleviaSharedPreferences.getUserProfile(getActivity());


        boolean skipInApp = true;
        if ((profile.getLatestActiveSubscription() == null || !profile.getLatestActiveSubscription().isActive())) {
            //Check to see if there is a premium vellevia
            for (LightVellevia p : pinnattas) {
                if (p.isPremium()) {
                    skipInApp = false;
                    break;
                }
            }
        }
        return skipInApp;
    }


    @Override
    protected boolean shouldSkipInAppInitialization() {
        // Returns true unconditionally here.
        return true;
    }

    public boolean hasActiveSubscription() {
        return VelleviaSharedPreferences.hasActiveSubscription(getActivity());
    }

    /**
     * Does nothing unless a premium vellevia is loaded. Without an active subscription it
     * refreshes the profile. Exceptions are swallowed and logged only when logging is on.
     */
    private void retrieveActualPrice() {
        try {
            if (Logger.LOG) {
                Logger.Log(getClass(), "retrieveActualPrice");
            }
            boolean hasPremium = false;
            for (LightVellevia p : pinnattas) {
                if (p.isPremium()) {
                    hasPremium = true;
                    break;
                }
            }

            if (!hasPremium) {
                return;
            }

            // Only without an active subscription is the profile re-fetched, with a configuration
            // refresh requested.
            final boolean hasActiveSubscription = hasActiveSubscription();
            if (!hasActiveSubscription) {
                new GetProfileTask<BetterActivity>() {
                    @Override
                    protected boolean shouldRefreshConfigurationProfile() {
                        return true;
                    }

                    @Override
                    protected BetterActivity getActivity() {
                        return ActSendVellevia46.this;
                    }
                }.executeIt();
            }
        } catch (Exception e) {
            // When logging is off the exception is dropped without a report.
            if (Logger.LOG) {
                Logger.report(getClass(), "retrieveActualPrice", e);
            }
        }
    }


    /**
     * Fragment pages backed directly by the static pinnattas list. Fragments come from a pool:
     * getItem takes one and loads a model into it, and destroyItem returns it.
     */
    public class VelleviaDesignPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Builds new fragments with newInstance. reset clears a fragment's model through
         * resetModel.
         */
        private final ObjectsPool<ActSendVelleviaFragment46> pool = new ObjectsPool<ActSendVelleviaFragment46>(0) {

            @Override
            protected ActSendVelleviaFragment46 newInstance() {
                final ActSendVelleviaFragment46 f = new ActSendVelleviaFragment46();
                return f;
            }

            @Override
            protected void reset(ActSendVelleviaFragment46 obj) {
                obj.resetModel();
            }
        };

        public VelleviaDesignPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        /**
         * An empty list yields a mock built with -1, so callers such as getCurrentVelleviaId and
         * onPageSelected still get an object. Positions wrap: with 3 pinnattas, position 4 maps to
         * index 1.
         */
        public LightVellevia getItemValue(final int position) {
            return pinnattas.size() == 0 ? LightVellevia
                    .mockVellevia(-1) : pinnattas.get(position
                    % pinnattas.size());

        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            final Class<ActSendVelleviaFragment46> clazz = ActSendVelleviaFragment46.class;
            final Object currentFragment = instantiateItem(container, position);
            if (clazz.isInstance(currentFragment)) {

            }
        }

        @Override
        public int getCount() {
            // Both branches give the list size, so there is one page per entry and zero pages for
            // an empty list.
            return pinnattas.size() > 1 ? pinnattas.size()
                    : pinnattas.size();
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The fragment goes back to the pool only after the base class has removed it, and a
            // later getItem call may reuse it.
            super.destroyItem(container, position, object);
            if (ActSendVelleviaFragment46.class.isInstance(object)) {
                pool.freeObject((ActSendVelleviaFragment46) object);
            }
        }

        @Override
        public Fragment getItem(final int position) {
            // A pooled fragment is reused with the model for this position. With three entries,
            // position 4 would load index 1.
            final ActSendVelleviaFragment46 fragment = pool.newObject();
            fragment
                    .setModel(getItemValue(position));
            fragment.setRetainInstance(false);
            return fragment;
        }
    }

    @Override
    public void onPageScrollStateChanged(int position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
        // On every scroll callback the soft keyboard is hidden if a view has focus, and any
        // running recording is stopped.
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        if (getCurrentFocus() != null && imm != null)
            // Hide the soft keyboard while paging
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        // Static lookup of the recording in progress, if any; stop is passed the same instance.
        final AudioRecordingImageButton audioRec = AudioRecordingImageButton.getCurrentlyRecordingInstance();
        if (audioRec != null) {
            audioRec.stop(audioRec);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Each customization row of the newly selected vellevia is told it changed, with a null
        // argument.
        final LightVellevia vellevia = adapter.getItemValue(position);
        for (final VelleviaOverviewCustomizationRowAbstractModel model : vellevia.getCustomization()) {
            // Each row model receives onChanged(null).
            model.onChanged(null);
        }

    }

    /**
     * Disables both the selector and the pager; unblockUI re-enables both.
     */
    public void blockUI() {
        rowNameSelector.setEnabled(false);
        pager.setEnabled(false);
    }

    public void unblockUI() {
        rowNameSelector.setEnabled(true);
        pager.setEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Reached only through the framework's back dispatch. The back key itself is consumed by
        // _onKeyDown.
        finish();
        super.onBackPressed();
    }

    public int getPagerHeight() {
        return pager.getHeight();
    }

    public int getCurrentVelleviaId() {
        // With an empty list the adapter returns a mock built with -1, so this yields -1 instead
        // of throwing.
        return adapter.getItemValue(pager.getCurrentItem()).getId();
    }

    public void hideNameSelector() {
        rowNameSelector.setVisibility(View.GONE);
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rowNameSelector.getLayoutParams();
        // Margins are zeroed while hidden and set back to 5 scaled units on each side by
        // showNameSelector.
        lp.setMargins(0, 0, 0, 0);
        rowNameSelector.setLayoutParams(lp);
    }

    public void showNameSelector() {
        rowNameSelector.setVisibility(View.VISIBLE);
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rowNameSelector.getLayoutParams();
        lp.setMargins(UiUtils.toAndroidLength(5), 0, UiUtils.toAndroidLength(5), 0);
        rowNameSelector.setLayoutParams(lp);
    }

}
