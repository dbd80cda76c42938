/*
 * Wraps two store billing libraries behind one static API and picks between them on every call
 * from the host's getPaymentMethod(): the Amazon purchasing SDK through KindlePurchasingObserver,
 * or Google billing through IabHelper. All billing state lives on the InAppPurchaseHelper the
 * caller passes in. initializeInAppPaymentsHelper creates that state lazily and then runs a
 * continuation; isPurchased, getPurchase and consume query inventory inside that continuation, and
 * purchase has its own lazy-setup branch before it launches a flow. onUpgrade chains a
 * subscription purchase into verifyPurchase, which sends the store JSON to the server in a network
 * task. stopInAppPaymentsHelper disposes the Google helper and clears it, so the next call builds
 * a fresh one.
 */
package com.vellevia.android.base.tools;

import android.app.Activity;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.android.billing.IabException;
import com.android.billing.IabHelper;
import com.android.billing.IabResult;
import com.android.billing.Inventory;
import com.android.billing.Purchase;
import com.android.billing.SkuDetails;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.ifs.ResultHandler;
import com.vellevia.android.vellevia_premium.VelleviaPremiumActivity;
import com.vellevia.android.tasks.AsyncWaitingNetworkTask;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;

/**
 * Has only static members, compile-time constants and nested types, so it keeps no state of its
 * own between calls.
 */
public class InAppPurchasesTools {
    public static final boolean TESTING = false;
    public static final String TESTING_PRODUCT_ID = "beta.test.vellevia.com";

    /**
     * Supplies the key argument for every IabHelper built here, in both purchase and
     * initializeInAppPaymentsHelper, so those two branches always use the same key.
     */
    public static final String getBase64EncodedPublicKey() {
        return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhNKryt7qlecu2eJSxgXcVb5VNd+TRUC2fY278HSHXkKNKQMcc1lcD+CHR7fRB4Nd7HRTX4OX+/alxnuuKRmI+OBxLSeMq2gcp9H0Z6LlvJ+Hn1FwEBwMnYIlPzYvEGfOmH7uPK8vyNGhDLaG/oESghflewGdvUDEN0KGl+G9kVSRZJfsYC5Ip1UVn35EB+zx5UOV5sZ/lZjBaR09S9kEEwP4+g118mFvimlXCO7boITvvwvhNfd0P9kAiK2S+hzFhOwOnZnWnA3dhSlAVaC0YdkY4yXTQCFUm8xeTlhZFmiAyYw3sZD3BJmNTfXfJ5j/Shss8rNLhv4E13qftE23XwIDAQAB";
    }

    /**
     * Implemented by the host screen. It stores whichever billing object matches
     * getPaymentMethod() and supplies the Activity that purchase flows and observers are bound to.
     * goBack() is the fallback when Google setup fails or a price lookup throws.
     */
    public interface InAppPurchaseHelper {

        IabHelper getInAppPaymentsHelper();
        KindlePurchasingObserver getKindlePurchasingManager();

        void setInAppPaymentsHelper(IabHelper iabHelper);
        void setKindlePurchaseManager(KindlePurchasingObserver kindlePurchaseManager);

        /**
         * Every switch below keys on this value. NONE matches no case except the default in
         * initializeInAppPaymentsHelper, so with NONE the other calls do nothing and never call
         * their callbacks.
         */
        PAYMENT_METHOD getPaymentMethod();

        Activity getActivity();
        void goBack();

        public static enum PAYMENT_METHOD {
            AMAZON,
            GOOGLE,
            NONE
        }
    }

    /**
     * Reports ownership through one of two callbacks, either of which may be null. For AMAZON it
     * registers a handler under productId, whose handle maps to ifTrue and handleException to
     * ifFalse, and then requests item data for that single product. For GOOGLE it checks the owned
     * purchases synchronously once setup has finished.
     */
    public static void isPurchased(final InAppPurchaseHelper activity, final String productId, final Runnable ifTrue, final Runnable ifFalse) throws IabException {
        initializeInAppPaymentsHelper(activity, new Runnable() {
            @Override
            public void run() {
                switch (activity.getPaymentMethod()) {
                    case AMAZON: {
                        activity.getKindlePurchasingManager().addResultHanlder(productId, new ResultHandler<String>() {
                            @Override
                            public void handle(String result) {
                                if (ifTrue != null) {
                                    ifTrue.run();
                                }
                            }

                            @Override
                            public void handleException(Exception e) {
                                if (ifFalse != null) {
                                    ifFalse.run();
                                }
                            }
                        });
                        PurchasingManager.initiateItemDataRequest(Collections.singleton(productId));
                    }
                    break;
                    case GOOGLE: {
                        try {
                            // queryInventory(false, null) loads owned purchases without SKU
                            // details. An IabException is rethrown unchecked, so in that case
                            // neither ifTrue nor ifFalse runs.
                            final Inventory inventory = activity.getInAppPaymentsHelper().queryInventory(false, null);
                            if (inventory.hasPurchase(productId)) {
                                if (ifTrue != null) {
                                    ifTrue.run();
                                }
                            } else {
                                if (ifFalse != null) {
                                    ifFalse.run();
                                }
                            }
                        } catch (IabException e) {
                            e.printStackTrace();
                            throw new RuntimeException(e);
                        }
                    }
                    break;
                }
            }
        });
    }

    /**
     * Works for Google only; for AMAZON it goes through the debug-only illegal-state check and
     * never calls resultHandler. handle receives whatever inventory.getPurchase returns, which
     * includes null when nothing is owned for productId.
     */
    private static void getPurchaseToConsume(final InAppPurchaseHelper activity, final String productId, final ResultHandler<Purchase> resultHandler) throws IabException {
        switch (activity.getPaymentMethod()) {
            case AMAZON: {
                DebugUtils.throwIllegalStateInCaseOfDebug("Unsupported getPurchaseToConsume in case of AMAZON");
            }
            break;
            case GOOGLE: {
                initializeInAppPaymentsHelper(activity, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final Inventory inventory = activity.getInAppPaymentsHelper().queryInventory(false, null);
                            Purchase purchase = inventory.getPurchase(productId);
                            resultHandler.handle(purchase);
                        } catch (IabException e) {
                            e.printStackTrace();
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
            break;
        }
    }

    /**
     * Delivers the store's proof of purchase as a string. For GOOGLE this is JSON built from the
     * purchase's original JSON and its signature; for AMAZON it is whatever the observer later
     * passes to the handler registered under productId. All three arguments are asserted non-null
     * before any branch runs.
     */
    public static void getPurchase(final InAppPurchaseHelper activity, final String productId, final ResultHandler<String> resultHandler) throws IabException {
        Assert.assertNotNull("activity is required", activity);
        Assert.assertNotNull("productId is required", productId);
        Assert.assertNotNull("Result Handler is required", resultHandler);


        switch (activity.getPaymentMethod()) {
            case AMAZON: {
                initializeInAppPaymentsHelper(activity, new Runnable() {
                    @Override
                    public void run() {
                        activity.getKindlePurchasingManager().addResultHanlder(productId, resultHandler);
                        PurchasingManager.initiateItemDataRequest(Collections.singleton(productId));
                    }
                });
            }
            break;
            case GOOGLE: {

                initializeInAppPaymentsHelper(activity, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final Inventory inventory = activity.getInAppPaymentsHelper().queryInventory(false, null);
                            Purchase purchase = inventory.getPurchase(productId);
                            // With no purchase, the missing product is only reported, and
                            // resultHandler gets neither handle nor handleException, so a caller
                            // waiting on it hears nothing.
                            if (purchase == null) {
                                BugHandler.sendException(new IllegalStateException("No purchase found for product: " + productId));
                            } else {
                                // This combined string is what verifyPurchase later forwards to
                                // DataHandler.addSubscription.
                                final String storeJSON = JsonBuilder.storeJSON(purchase.getOriginalJson(), purchase.getSignature());
                                if (Logger.LOG) Logger.Log(InAppPurchaseHelper.class, "getPurchase", "storeJSON:", storeJSON);
                                resultHandler.handle(storeJSON);
                            }
                        } catch (IabException e) {
                            e.printStackTrace();
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
            break;
        }
    }

    /**
     * Assumes the IabHelper is already set up; only purchase calls this, and it calls it after
     * setup has succeeded. Both handlers are invoked without null checks, so both must be
     * supplied. 1001 is the request code the flow's activity result comes back under.
     */
    private static <A extends InAppPurchaseHelper> void _purchase(final boolean isSubscription, final A activity, final String productId, final PurchaseResultHandler onPurchased, final PurchaseResultHandler onFailure) {
        if (Logger.LOG) Logger.Log(InAppPurchasesTools.class, "_purchase", "ProductId: ", productId);


        if (isSubscription) {

            // The two branches differ only in which launch method is called; the result handling
            // and logging are the same.
            activity.getInAppPaymentsHelper().launchSubscriptionPurchaseFlow(activity.getActivity(), productId, 1001, new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                    if (result.isSuccess()) {
                        if (Logger.LOG) Logger.Log(InAppPurchasesTools.class, "_purchase", "PURCHASED SUBSCRITPION");
                        onPurchased.handle();
                    } else {
                        if (Logger.LOG) Logger.Log(InAppPurchasesTools.class, "_purchase", "NOT PURCHASED SUBSCRITPION");
                        onFailure.handle();
                    }
                }
            });

        } else {

            activity.getInAppPaymentsHelper().launchPurchaseFlow(activity.getActivity(), productId, 1001, new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase info) {

                    if (result.isSuccess()) {
                        if (Logger.LOG) Logger.Log(InAppPurchasesTools.class, "_purchase", "PURCHASED VELLEVIA");
                        onPurchased.handle();
                    } else {
                        if (Logger.LOG) Logger.Log(InAppPurchasesTools.class, "_purchase", "NOT PURCHASED VELLEVIA");
                        onFailure.handle();
                    }
                }
            });
        }
    }

    /**
     * Used only by onUpgrade, which passes true so the Google branch launches a subscription flow
     * rather than a one-time purchase.
     */
    private static <A extends InAppPurchaseHelper> void purchaseSubscription(final A activity, final String productId, final PurchaseResultHandler onPurchased, final PurchaseResultHandler onFailure) {
        purchase(true, activity, productId, onPurchased, onFailure);
    }

    public static <A extends InAppPurchaseHelper> void purchase(final A activity, final String productId, final PurchaseResultHandler onPurchased, final PurchaseResultHandler onFailure) {
        purchase(false, activity, productId, onPurchased, onFailure);
    }

    /**
     * For AMAZON the outcome arrives later through the observer, keyed by productId. For GOOGLE
     * the helper is created and set up first if needed, and then the flow is launched. With any
     * other payment method nothing happens.
     */
    private static <A extends InAppPurchaseHelper> void purchase(final boolean isSubscription, final A activity, final String productId, final PurchaseResultHandler onPurchased, final PurchaseResultHandler onFailure) {
        switch (activity.getPaymentMethod()) {
            // Relies on an observer that initializeInAppPaymentsHelper has already stored, because
            // this branch never creates one. Registering a second purchase for the same productId
            // replaces the earlier Handlers entry.
            case AMAZON:
                activity.getKindlePurchasingManager().addHandlers(productId, onPurchased, onFailure);
                PurchasingManager.initiatePurchaseRequest(productId);
                break;
            case GOOGLE:

                // This mirrors the GOOGLE branch of initializeInAppPaymentsHelper, except that a
                // failed setup always calls goBack() and calls neither onPurchased nor onFailure.
                if (activity.getInAppPaymentsHelper() == null) {

                    if (Logger.LOG) Logger.Log(InAppPurchasesTools.class, "purchase", "InAppPurchaseActivity will be initialized");

                    activity.setInAppPaymentsHelper(new IabHelper(activity.getActivity(), getBase64EncodedPublicKey()));

                    activity.getInAppPaymentsHelper().startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        @Override
                        public void onIabSetupFinished(IabResult result) {
                            if (!result.isSuccess()) {
                                activity.goBack();
                            } else {
                                _purchase(isSubscription, activity, productId, onPurchased, onFailure);
                            }
                        }
                    });

                } else {

                    if (Logger.LOG) Logger.Log(InAppPurchaseHelper.class, "purchase", "InAppPurchaseActivity is already initialized");
                    _purchase(isSubscription, activity, productId, onPurchased, onFailure);

                }

                break;
        }
    }

    /**
     * onSuccessInitialization may be null. For AMAZON, every call builds and registers a fresh
     * observer, stores it in place of the previous one, and runs the continuation at once without
     * waiting for any SDK response. For GOOGLE, an existing helper is reused and the continuation
     * runs synchronously; otherwise it runs only after asynchronous setup succeeds.
     */
    public static void initializeInAppPaymentsHelper(final InAppPurchaseHelper activity, final Runnable onSuccessInitialization) {
        switch (activity.getPaymentMethod()) {
            case AMAZON: {
                final KindlePurchasingObserver kindlePurchasingObserver = new KindlePurchasingObserver(activity.getActivity());

                PurchasingManager.registerObserver(kindlePurchasingObserver);

                activity.setKindlePurchaseManager(kindlePurchasingObserver);

                if (onSuccessInitialization != null) {
                    onSuccessInitialization.run();
                }
            }
            break;
            case GOOGLE: {
                if (activity.getInAppPaymentsHelper() == null) {
                    // The new helper is stored on the host before setup completes, and it stays
                    // stored whether setup succeeds or fails.
                    activity.setInAppPaymentsHelper(new IabHelper(activity.getActivity(), getBase64EncodedPublicKey()));

                    activity.getInAppPaymentsHelper().startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        @Override
                        public void onIabSetupFinished(IabResult result) {
                            // goBack() is called only when a continuation was supplied, so a
                            // failed setup with a null continuation produces no visible effect.
                            if (!result.isSuccess()) {
                                if (onSuccessInitialization != null) {
                                    activity.goBack();
                                }
                            } else {
                                if (onSuccessInitialization != null) {
                                    onSuccessInitialization.run();
                                }
                            }
                        }
                    });
                } else {
                    if (onSuccessInitialization != null) {
                        onSuccessInitialization.run();
                    }
                }
            }
            break;
            // NONE lands here, so the continuation still runs even though no billing object
            // exists.
            default: {
                if (onSuccessInitialization != null) {
                    onSuccessInitialization.run();
                }
            }
        }
    }

    /**
     * Only AMAZON reacts. The user-ID request it starts leads onGetUserIdResponse to begin paging
     * purchase updates from Offset.BEGINNING, so each resume replays the full update history.
     */
    public static void onResume(final InAppPurchaseHelper activity) {
        switch (activity.getPaymentMethod()) {
            case AMAZON: {
                PurchasingManager.initiateGetUserIdRequest();
            }
            break;
        }
    }

    /**
     * Stops all In App Purchases helper used by this activity.
     */
    public static void stopInAppPaymentsHelper(final InAppPurchaseHelper activity) {
        // Only GOOGLE holds a helper that can be disposed. Clearing the reference makes the next
        // initializeInAppPaymentsHelper or purchase call build and set up a new IabHelper.
        switch (activity.getPaymentMethod()) {
            case GOOGLE: {
                if (activity.getInAppPaymentsHelper() != null)
                    activity.getInAppPaymentsHelper().dispose();
                activity.setInAppPaymentsHelper(null);
            }
            break;
        }
    }

    /**
     * Google only. The owned purchase is looked up through getPurchaseToConsume and then consumed
     * asynchronously; for any other payment method, listener is never called.
     */
    public static void consume(final InAppPurchaseHelper activity, final String productId, final IabHelper.OnConsumeFinishedListener listener) throws IabException {
        switch (activity.getPaymentMethod()) {
            case GOOGLE: {
                getPurchaseToConsume(activity, productId, new ResultHandler<Purchase>() {
                    @Override
                    public void handle(Purchase result) {
                        activity.getInAppPaymentsHelper().consumeAsync(result, listener);
                    }

                    @Override
                    public void handleException(Exception e) {
                        e.printStackTrace();
                    }
                });
            }
            break;
        }
    }

    /**
     * Looks up the store proof for subscriptionProductId and registers it with the server through
     * DataHandler.addSubscription, using the uid and access token the task supplies.
     * onPostAddSubscription runs only after that call finishes without error, and it may be null.
     */
    public static void verifyPurchase(final InAppPurchaseHelper inAppHelper, final BetterActivity activity, final String subscriptionProductId, final Runnable onPostAddSubscription) {
        try {
            InAppPurchasesTools.getPurchase(inAppHelper, subscriptionProductId, new ResultHandler<String>() {

                @Override
                public void handle(final String storeDetails) {
                    if (Logger.LOG) Logger.Log(VelleviaPremiumActivity.class, "verifyPurchase", "subscription id:", subscriptionProductId, " storeDetails:", storeDetails);

                    // A null storeDetails skips the server call, so onPostAddSubscription does not
                    // run.
                    if (storeDetails != null) {

                        // The server call is made in _doInBackground. The follow-up in
                        // _onPostExecute runs only when hasError() reports no failure, and it
                        // calls super first so the base task can finish its own post-processing.
                        new AsyncWaitingNetworkTask<Void, Void, Void, BetterActivity>() {
                            @Override
                            protected BetterActivity getActivity() {
                                return activity;
                            }

                            @Override
                            protected Void _doInBackground(Void... params) throws IOException, BusinessException {
                                if (Logger.LOG) Logger.Log(InAppPurchasesTools.class, "verifyPurchase", "handle#Thread#run#addSubscriptionToProfile");
                                DataHandler.addSubscription(getUid(), getAccessToken(), subscriptionProductId, storeDetails);
                                return null;
                            }

                            @Override
                            protected void _onPostExecute(Void result) {
                                super._onPostExecute(result);

                                if (!hasError()) {

                                    if (Logger.LOG) Logger.Log(InAppPurchasesTools.class, "verifyPurchase", "handle#Thread#run#onPostAddSubscription");
                                    if (onPostAddSubscription != null) {
                                        onPostAddSubscription.run();
                                    }
                                }
                            }
                        }.executeIt();
                    }
                }

                @Override
                public void handleException(Exception e) {
                    // A BusinessException is passed to the activity's own handling; any other
                    // exception is only printed.
                    if (e instanceof BusinessException) {
                        activity.handleBusinessException((BusinessException)e);
                    } else {
                        e.printStackTrace();
                    }
                }
            });

        } catch (IabException e) {
            if (Logger.LOG) Logger.report(VelleviaPremiumActivity.class, "verifyPurchase", e);
            BugHandler.sendException(e);
        }
    }

    /**
     * Buys productId as a subscription and then verifies it with the server. On failure, a
     * non-null onFailure ends the chain; with onFailure null, verification is still attempted. For
     * example, if the flow fails but the inventory already holds productId, the subscription is
     * still registered and onVerifyRunnable runs.
     */
    public static void onUpgrade(final InAppPurchaseHelper inAppHelper, final BetterActivity activity, final Runnable onVerifyRunnable, final Runnable onFailure, final String productId) {
        if (Logger.LOG) Logger.Log(VelleviaPremiumActivity.class, "onUpgrade", "subscription:", productId);
        InAppPurchasesTools.purchaseSubscription(inAppHelper, productId, new PurchaseResultHandler() {

            @Override
            public void handle() {
                if (Logger.LOG) Logger.Log(VelleviaPremiumActivity.class, "onUpgrade#purchase#onSuccess");
                verifyPurchase(inAppHelper, activity, productId, onVerifyRunnable);
            }
        }, new PurchaseResultHandler() {

            @Override
            public void handle() {
                if (Logger.LOG) Logger.Log(VelleviaPremiumActivity.class, "onUpgrade#purchase#onFailure");
                if (onFailure != null) {
                    onFailure.run();
                } else {
                    verifyPurchase(inAppHelper, activity, productId, onVerifyRunnable);
                }
            }
        });
    }

    /**
     * Receives the Amazon SDK's asynchronous callbacks for the observer registered in
     * initializeInAppPaymentsHelper. It keeps two maps keyed by product SKU: purchase-flow
     * Handlers added through addHandlers, and string result handlers that onPurchaseResponse feeds
     * with receipt JSON.
     */
    public static class KindlePurchasingObserver extends BasePurchasingObserver {

        private final static String TAG = "IAPPurchasingObserver";

        private boolean rvsProductionMode;
        private String currentUserID;

        private final HashMap<String,Handlers> handlersByProductId;
        private final HashMap<String,ResultHandler<String>> resultHandlerByProductId;

        public KindlePurchasingObserver(Activity iapActivity) {
            super(iapActivity);
            rvsProductionMode = false;
            currentUserID = null;

            handlersByProductId = new HashMap<String,Handlers>();
            resultHandlerByProductId = new HashMap<String,ResultHandler<String>>();
        }

        @Override
        public void onSdkAvailable(final boolean isSandboxMode) {
        }

        /**
         * Only a successful response stores the user ID and starts the purchase-updates paging
         * that onPurchaseUpdatesResponse continues.
         */
        @Override
        public void onGetUserIdResponse(final GetUserIdResponse response) {
            if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
                currentUserID = response.getUserId();
                PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
            }
        }

        /**
         * Only writes log output; no handler in either map is called from here.
         */
        @Override
        public void onItemDataResponse(final ItemDataResponse response) {
            switch (response.getItemDataRequestStatus()) {
                case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                    // Skus that can not be purchased will be here; the available items are logged below as well.
                    for (final String s : response.getUnavailableSkus()) {
                        Log.v(TAG, "Unavailable SKU:" + s);
                    }
                case SUCCESSFUL:
                    final Map<String, Item> items = response.getItemData();
                    for (final String key : items.keySet()) {
                        final Item i = items.get(key);
                        Log.v(TAG, String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", i.getTitle(), i.getItemType(),
                                i.getSku(), i.getPrice(), i.getDescription()));
                    }
                    break;
                case FAILED:
                    Log.v(TAG, "ItemDataRequestStatus: FAILED");
                    break;

            }
        }

        /**
         * Only SUCCESSFUL responses are processed. When a result handler is registered under the
         * receipt's SKU, it receives the JSON built from the receipt, and the entry stays in the
         * map afterwards.
         */
        @Override
        public void onPurchaseResponse(final PurchaseResponse response) {
            final PurchaseResponse.PurchaseRequestStatus status = response.getPurchaseRequestStatus();
            if (status == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
                final Receipt receipt = response.getReceipt();
                final String itemSku = receipt.getSku();
                receipt.getPurchaseToken();
                final Item.ItemType itemType = receipt.getItemType();

                if (resultHandlerByProductId.containsKey(itemSku)) {
                    final ResultHandler<String> resultHandler = resultHandlerByProductId.get(itemSku);

                    final String storeDetails =  JsonBuilder.storeJSON(receipt);
                    resultHandler.handle(storeDetails);
                }

                // Only subscription receipts reach the date check; every other item type falls out
                // of the switch.
                switch (itemType) {
                    case SUBSCRIPTION:
                        final SubscriptionPeriod subscriptionPeriod = receipt.getSubscriptionPeriod();
                        final Date subscriptionStart = subscriptionPeriod.getStartDate();
                        final Date subscriptionEnd = subscriptionPeriod.getEndDate();
                        final Date today = new Date();

                        // Counts as active when start <= today <= end, with both bounds inclusive;
                        // a null end date fails the check.
                        if (subscriptionStart.compareTo(today) <= 0 && subscriptionEnd != null && today.compareTo(subscriptionEnd) <= 0) {
                        }
                        break;
                }
            }
        }

        /**
         * Pages through the purchase history. Each successful page logs its revoked SKUs, and when
         * isMore() is true the next request starts from the offset the page returned, so the chain
         * continues until a page reports no more. A failed page ends the chain.
         */
        @Override
        public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
            switch (response.getPurchaseUpdatesRequestStatus()) {
                case SUCCESSFUL:
                    for (final String sku : response.getRevokedSkus()) {
                        Log.v(TAG, "Revoked Sku:" + sku);
                    }
                    for (final Receipt receipt : response.getReceipts()) {
                        switch (receipt.getItemType()) {
                            default:
                                break;
                        }
                    }
                    final Offset newOffset = response.getOffset();
                    if (response.isMore()) {
                        Log.v(TAG, "Initiating Another Purchase Updates with offset: " + newOffset.toString());
                        PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Pairs the two outcome callbacks for one productId; either may be null and is then
         * skipped. Both onSuccess and onFailure remove the map entry stored under productId after
         * the callback has run.
         */
        private class Handlers {
            final String productId;
            final PurchaseResultHandler onPurchased;
            final PurchaseResultHandler onFailure;

            public Handlers(final String productId, final PurchaseResultHandler onPurchased, final PurchaseResultHandler onFailure) {
                this.productId = productId;
                this.onPurchased = onPurchased;
                this.onFailure = onFailure;
            }

            public void onSuccess() {
                if (onPurchased != null) {
                    onPurchased.handle();
                }
                handlersByProductId.remove(productId);
            }

            public void onFailure() {
                if (onFailure != null) {
                    onFailure.handle();
                }
                handlersByProductId.remove(productId);
            }

        }


        /**
         * HashMap.put replaces any Handlers already registered for the same productId, so only the
         * latest registration is kept.
         */
        public void addHandlers(final String productId, final PurchaseResultHandler onPurchased, final PurchaseResultHandler onFailure) {
            handlersByProductId.put(productId, new Handlers(productId, onPurchased, onFailure));
        }

        public void addResultHanlder(final String productId, final ResultHandler<String> resultHandler) {
        }
    }


    /**
     * A no-argument callback for a purchase outcome. purchase and _purchase call it once for
     * success or once for failure.
     */
    public interface PurchaseResultHandler {
        void handle();
    }

    /**
     * A Runnable that loads SKU details for the given product IDs and reports each price, or an
     * error, to the subclass. It needs a Google helper that is already set up, so it fits as the
     * continuation passed to initializeInAppPaymentsHelper.
     */
    public static abstract class RetrievePrice<A extends InAppPurchaseHelper> implements Runnable {

        private final A activity;
        private final String[] productIds;

        public RetrievePrice(final A activity, final String... productIds) {
            this.activity = activity;
            this.productIds = productIds;
        }

        protected abstract void onError(final String errorMessage);

        protected abstract void onPriceRetrieve(final String productId, final String price);

        @Override
        public void run() {
            try {

                if (Logger.LOG) Logger.Log(InAppPurchasesTools.class, "RetrievePrice", "productIds:");

                for (final String productId : productIds) {
                    if (Logger.LOG) Logger.Log(InAppPurchasesTools.class, "RetrievePrice", "productId: ", productId);
                }

                if (Logger.LOG) Logger.Log(InAppPurchasesTools.class, "RetrievePrice", "-------------------------");

                // Passing true with the ID list makes the query include SKU details for those IDs
                // as well as owned purchases.
                final Inventory inventory = activity.getInAppPaymentsHelper().queryInventory(true, Arrays.asList(productIds));

                // Each ID gets exactly one callback, in order. For example, with IDs "a" and "b"
                // where only "a" is known, onPriceRetrieve("a", its price) runs first and then
                // onError runs for "b".
                for (final String productId : productIds) {

                    final SkuDetails sk = inventory.getSkuDetails(productId);
                    if (sk == null){
                        onError("Inventory does not yet contain product " + productId);
                    } else {
                        onPriceRetrieve(productId, sk.getPrice());
                    }
                }
            } catch (Exception e) {
                if (Logger.LOG) Logger.report(InAppPurchasesTools.class, "RetrievePrice", e);
                activity.goBack();
            }
        }
    }
}
