/*
 * Shows a user without a plan the two subscription offers, a monthly one
 * (auto_subscription.tier_1_5) and a yearly one (auto_subscription.tier_12_20), then fills in
 * their live store prices and turns taps into purchase requests. onViewCreated fixes sizes,
 * margins and fonts. onStart then wires the click listeners and starts price retrieval through
 * InAppPurchasesTools, passing this fragment as the InAppPurchaseHelper. Each price that arrives
 * resizes its label and lifts it above the base bottom margin set in onViewCreated: 100 for
 * monthly, 135 for yearly. Taps are forwarded to the host's onUpgrade with the matching product
 * id, so the host activity must be a VelleviaPremiumActivity.
 */
package com.vellevia.android.vellevia_premium;

import android.app.Fragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.TextView;

import com.android.billing.IabHelper;
import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.base.tools.InAppPurchasesTools;
import com.vellevia.android.base.tools.InAppPurchasesTools.InAppPurchaseHelper;
import com.vellevia.android.base.tools.InAppPurchasesTools.InAppPurchaseHelper.PAYMENT_METHOD;
import com.vellevia.android.base.tools.InAppPurchasesTools.KindlePurchasingObserver;
import com.vellevia.android.base.tools.InAppPurchasesTools.RetrievePrice;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.tasks.SendVelleviaTask;
import com.vellevia.android.utils.UiUtils;

import java.util.Arrays;
import java.util.List;

public class VelleviaPremiumNoPlanFragment extends Fragment implements InAppPurchaseHelper, OnClickListener {



    @Override
    public void onStart() {
        super.onStart();
        // Listeners are reattached on every start, and the view is always present here because
        // onCreateView returns an inflated layout.
        fixListeners();

        retrieveActualPrices();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent the root's parent-dependent layout attributes are not applied; the
        // fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.v3_vellevia_premium_no_plan_fragment, null);
    }

    private void fixListeners() {
        // Each whole offer box is clickable as well as its button, so a tap anywhere on a box
        // starts the same purchase as the button.
        for (int btnId: new int[]{R.id.btn_upgrade_monthly, R.id.btn_upgrade_yearly, R.id.yearly, R.id.monthly}) {
            getView().findViewById(btnId).setClickable(true);
            getView().findViewById(btnId).setOnClickListener(this);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            UiUtils.fixViewSize(getView().findViewById(R.id.header), 640, 56);
            View facts = getView().findViewById(R.id.facts);
            UiUtils.fixViewSize(facts, 444, 300);
            // Replaces the height fixViewSize just set, so the facts panel fills its parent's
            // height while keeping its fixed width.
            facts.getLayoutParams().height = LayoutParams.MATCH_PARENT;
            MarginLayoutParams factsLayout = (MarginLayoutParams)facts.getLayoutParams();
            factsLayout.leftMargin = UiUtils.toAndroidLength(98);
            View subscriptionBox = getView().findViewById(R.id.monthly);
            UiUtils.fixViewSize(subscriptionBox, 306, 326);
            MarginLayoutParams monthlyLayout = (MarginLayoutParams)subscriptionBox.getLayoutParams();
            monthlyLayout.leftMargin = UiUtils.toAndroidLength(10);
            monthlyLayout.bottomMargin = UiUtils.toAndroidLength(10);
            TextView price = (TextView)subscriptionBox.findViewById(R.id.price);
            // The size is given in raw pixels because toAndroidLength already yields a pixel
            // length, as its use for margins shows.
            price.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtils.toAndroidLength(90));
            price.setTypeface(TypeFaces.createDefaultLight(VelleviaApplication.get()));
            MarginLayoutParams monthlyPriceLayout = (MarginLayoutParams)price.getLayoutParams();
            // These base margins (100 here, 135 for yearly) are re-added in onPriceRetrieve, so
            // both places must change together.
            monthlyPriceLayout.bottomMargin = UiUtils.toAndroidLength(100);
            subscriptionBox = getView().findViewById(R.id.yearly);
            UiUtils.fixViewSize(subscriptionBox, 306, 400);
            MarginLayoutParams yearlyLayout = (MarginLayoutParams)subscriptionBox.getLayoutParams();
            yearlyLayout.rightMargin = UiUtils.toAndroidLength(10);
            yearlyLayout.bottomMargin = UiUtils.toAndroidLength(10);
            TextView yearlyPrice = (TextView)subscriptionBox.findViewById(R.id.price);
            yearlyPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtils.toAndroidLength(90));
            yearlyPrice.setTypeface(TypeFaces.createDefaultLight(VelleviaApplication.get()));
            MarginLayoutParams yearlyPriceLayout = (MarginLayoutParams)yearlyPrice.getLayoutParams();
            yearlyPriceLayout.bottomMargin = UiUtils.toAndroidLength(135);
    }



    private void retrieveActualPrices() {


        if (Logger.LOG)
        Logger.Log(SendVelleviaTask.class, "RetrievePrice#_doInBackground",  "begin");


        // The same two ids are matched in onPriceRetrieve and passed by onClick, so renaming one
        // means changing all three places.
        List<String> additionalSkuList = Arrays.asList("auto_subscription.tier_1_5", "auto_subscription.tier_12_20");
        InAppPurchasesTools.initializeInAppPaymentsHelper(this, new RetrievePrice<VelleviaPremiumNoPlanFragment>(this, additionalSkuList.toArray(new String[0])) {


            @Override
            protected void onError(String errorCode) {
                // A failed query is only reported; the price labels keep the text they had.
                BugHandler.sendException(new Exception("queryInventoryAsync failed. ErrorCode: " + errorCode));
            }


            @Override
            protected void onPriceRetrieve(String productId, String formattedPrice) {
                // Longer formatted prices get a smaller font and are lifted higher in the box
                int fontSizePx;
                int bottomMarginDp;
                // Example: "$4.99" (5 chars) keeps size 90 with no extra lift, "US$14.99" (8
                // chars) gets 60 and +15, and anything of 10 or more chars gets 40 and +25.
                if (formattedPrice.length() < 6) {
                    fontSizePx = 90;
                    bottomMarginDp = 0;
                }
                else if (formattedPrice.length() < 10) {
                    fontSizePx = 60;
                    bottomMarginDp = 15;
                }
                else {
                    fontSizePx = 40;
                    bottomMarginDp = 25;
                }
                // Example: a yearly price of "US$19.99" gives font 60 and a bottom margin of 15 +
                // 135 = 150 before conversion.
                if ("auto_subscription.tier_12_20".equals(productId)) {
                    // Reaches the outer fragment's view because this code runs inside the
                    // anonymous RetrievePrice.
                    View yearlyBox = VelleviaPremiumNoPlanFragment.this.getView().findViewById(R.id.yearly);
                    TextView price = (TextView)yearlyBox.findViewById(R.id.price);
                    price.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtils.toAndroidLength(fontSizePx));
                    price.setText(formattedPrice);
                    MarginLayoutParams priceLayout = (MarginLayoutParams)price.getLayoutParams();
                    priceLayout.bottomMargin = UiUtils.toAndroidLength(bottomMarginDp + 135);
                }
                else if ("auto_subscription.tier_1_5".equals(productId)) {
                    View monthlyBox = VelleviaPremiumNoPlanFragment.this.getView().findViewById(R.id.monthly);
                    TextView price = (TextView)monthlyBox.findViewById(R.id.price);
                    price.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtils.toAndroidLength(fontSizePx));
                    price.setText(formattedPrice);
                    MarginLayoutParams priceLayout = (MarginLayoutParams)price.getLayoutParams();
                    // Monthly base is 100, so a 12-char price ends with 25 + 100 = 125 before
                    // conversion.
                    priceLayout.bottomMargin = UiUtils.toAndroidLength(bottomMarginDp + 100);
                }
            }

        });

    }



    @Override
    public void onClick(View v) {
        // Button and box ids share a case, so both start the same product; any other id does
        // nothing.
        switch (v.getId())  {
            case R.id.btn_upgrade_yearly:
            case R.id.yearly:
                ((VelleviaPremiumActivity)getActivity()).onUpgrade("auto_subscription.tier_12_20");
                break;
            case R.id.btn_upgrade_monthly:
            case R.id.monthly:
                ((VelleviaPremiumActivity)getActivity()).onUpgrade("auto_subscription.tier_1_5");
                break;
            default: break;
        }
    }

    public PAYMENT_METHOD getPaymentMethod() {
        // Always answers GOOGLE, whatever Kindle observer has been set.
        return PAYMENT_METHOD.GOOGLE;
    }
    /**
     * Null until setInAppPaymentsHelper is called; getInAppPaymentsHelper returns it as stored.
     */
    private IabHelper inAppPaymentsHelper;
    public void setInAppPaymentsHelper(IabHelper inappPurchasesHelper) {
        this.inAppPaymentsHelper = inappPurchasesHelper;
    }
    public IabHelper getInAppPaymentsHelper() {
        return inAppPaymentsHelper;
    }
    public void goBack() {
        // Skips navigation when the fragment is no longer attached to an activity.
        if (getActivity() != null)
            ((BetterActivity)getActivity()).goBack();
    }

    /**
     * Null until setKindlePurchaseManager stores one; getKindlePurchasingManager returns it
     * unchanged.
     */
    private KindlePurchasingObserver kindlePurchasingObserver;

    @Override
    public KindlePurchasingObserver getKindlePurchasingManager() {
        return kindlePurchasingObserver;
    }


    public void setKindlePurchaseManager(KindlePurchasingObserver kindlePurchasingManager) {
        this.kindlePurchasingObserver = kindlePurchasingManager;
    }



}
