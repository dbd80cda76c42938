/*
 * An activity that shows the user's premium state inside the subscription_fragment container. It
 * listens for connectivity broadcasts and runs its handler once in onCreate with the current
 * state. When connected, that handler loads the profile; when offline, it shows a no-internet
 * empty screen. A load puts the with-plan fragment in the container when the latest active
 * subscription has not ended yet, and the no-plan fragment otherwise. onUpgrade hands a product id
 * to InAppPurchasesTools; on verification it reloads and shows a confirmation popup.
 */
package com.vellevia.android.vellevia_premium;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.android.billing.IabHelper;
import com.vellevia.android.BroadcastMessageHelper;
import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.ConnectivityReceiver;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.tools.Dialogs;
import com.vellevia.android.base.tools.InAppPurchasesTools;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.tasks.GetProfileTask;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.GetProfile;
import com.vellevia.models.UpdateProfile;

public class VelleviaPremiumActivity extends BetterActivity implements InAppPurchasesTools.InAppPurchaseHelper {
	private UpdateProfile profile;
	private IabHelper inAppPaymentsHelper;
	private InAppPurchasesTools.KindlePurchasingObserver kindlePurchasingManager;
	private UpdateProfile.ActiveSubscription latestSubscription;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The listener is registered before the content view exists but first called below, after
        // setContentView, because it looks up views; _onDestroy unregisters it.
        BroadcastMessageHelper.register(onConnectivityChangedListener);
		setContentView(R.layout.v2_act_subscriptions);
        // Sends the current state through the same path as a broadcast, so a connected start loads
        // the profile immediately.
        onConnectivityChangedListener.onConnectivityChanged(ConnectivityReceiver.isConnected());

		getActivity().setTitle(R.string.vellevia_premium_current_title);
		getActivity().getActionBar().show();

	}

    @Override
    protected void _onDestroy() {
        BroadcastMessageHelper.unregister(onConnectivityChangedListener);
        super._onDestroy();
    }

	/**
	 * Runs on every connected event and after each verified upgrade, and each run replaces the
	 * fragment in the container again.
	 */
	private void load() {
		if(Logger.LOG) Logger.Log(getClass(),"load");
		new GetProfileTask<BetterActivity>() {
			@Override
			protected boolean shouldRefreshConfigurationProfile() {
				return false;
			}

			@Override
			protected BetterActivity getActivity() {
				return VelleviaPremiumActivity.this;
			}

			@Override
			protected void _onPreExecute() {
				super._onPreExecute();
				this.findViewById(R.id.progress).setVisibility(View.VISIBLE);
			}

			@Override
			protected void _onPostExecute(GetProfile profile) {
				super._onPostExecute(profile);
				// On an error or a null profile the container is left as it was, but the progress
				// view is still hidden.
				if (!hasError()) {
					VelleviaPremiumActivity.this.profile = profile;
					if(VelleviaPremiumActivity.this.profile != null) {
						latestSubscription = VelleviaPremiumActivity.this.profile.getLatestActiveSubscription();
						// getEnd is compared with System.currentTimeMillis, so it is read as epoch
						// milliseconds; an end equal to now still counts as a current plan.
						if(latestSubscription != null && latestSubscription.getEnd() >= System.currentTimeMillis()) {
							Statistics.onVelleviaPremiumShowCurrentPlan();
							VelleviaPremiumWithPlanFragment fragment = new VelleviaPremiumWithPlanFragment();
							fragment.setActiveSubscriptionDetails(latestSubscription);
							VelleviaPremiumActivity.this.getFragmentManager().beginTransaction().replace(R.id.subscription_fragment, fragment).commit();
						} else {
							Statistics.onVelleviaPremiumShowSubscriptions();
							VelleviaPremiumNoPlanFragment fragment = new VelleviaPremiumNoPlanFragment();
							VelleviaPremiumActivity.this.getFragmentManager().beginTransaction().replace(R.id.subscription_fragment, fragment).commit();
						}
					}
				}
				this.findViewById(R.id.progress).setVisibility(View.GONE);
			}
		}.executeIt(null);
	}

	@Override
	public void setInAppPaymentsHelper(IabHelper inAppPaymentsHelper) {
		this.inAppPaymentsHelper = inAppPaymentsHelper;
	}

	@Override
	public IabHelper getInAppPaymentsHelper() {
		return inAppPaymentsHelper;
	}

	@Override
	public void setKindlePurchaseManager(InAppPurchasesTools.KindlePurchasingObserver kindlePurchaseManager) {
		this.kindlePurchasingManager = kindlePurchaseManager;
	}

	@Override
	public InAppPurchasesTools.KindlePurchasingObserver getKindlePurchasingManager() {
		return kindlePurchasingManager;
	}

	@Override
	public PAYMENT_METHOD getPaymentMethod() {
		return PAYMENT_METHOD.GOOGLE;
	}

    /**
     * A field initializer, so it exists before onCreate registers and calls it.
     */
    private final BroadcastMessageHelper.OnConnectivityChangedListener onConnectivityChangedListener = new BroadcastMessageHelper.OnConnectivityChangedListener() {
        @Override
        public void onConnectivityChanged(boolean isConnected) {
            if(isConnected) {
                ImageView imageView = findImageViewById(R.id.empty_screen);
                imageView.setVisibility(View.GONE);
                findViewById(R.id.subscription_fragment).setVisibility(View.VISIBLE);
                load();
            } else {
                // Every disconnect event shows the dialog again and hides the subscription
                // container.
                Dialogs.simpleNoInternet(VelleviaPremiumActivity.this.getActivity());
                ImageView imageView = findImageViewById(R.id.empty_screen);
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.no_internet_connection_empty_screen);
                UiUtils.fixViewSize(imageView,561,311);
                findViewById(R.id.subscription_fragment).setVisibility(View.GONE);
            }
        }
    };

    public void onUpgrade(String productId) {
        final Runnable onVerify = new Runnable() {
            @Override
            public void run() {
                // Takes the profile from stored preferences rather than the network; the load that
                // follows fetches it again and replaces the fragment.
                VelleviaPremiumActivity.this.profile = VelleviaSharedPreferences.getUserProfile(VelleviaPremiumActivity.this);
                latestSubscription = profile.getLatestActiveSubscription();
                load();
                // Relies on the stored profile already holding an active subscription, since its
                // plan id is read directly.
                Statistics.onVelleviaPremiumPaymentCompleted(latestSubscription.getPlanId());
                SubscriptionConfirmationPopUpFragment.show(VelleviaPremiumActivity.this);
            }
        };
        InAppPurchasesTools.onUpgrade(this, this, onVerify, null, productId);
    }
}
