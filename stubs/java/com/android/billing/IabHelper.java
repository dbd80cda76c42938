/*
 * Stand-in for com.android.billing.IabHelper, the Google Play in-app billing helper.
 * It answers "not paid": set-up succeeds, the inventory has no purchase and no product, every
 * purchase flow ends at once in a failure with no purchase, and consuming fails. No store is
 * contacted and no key is checked.
 */
package com.android.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {

	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean disposed = false;

	public IabHelper(Context context, String base64PublicKey) {
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Set-up succeeds. Like the store's connection, the answer comes later on the main thread,
	 * and not at all once the helper is disposed.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!disposed && listener != null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
				}
			}
		});
	}

	/**
	 * The store owns nothing for this user and lists no product.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		// Nothing is queried; the helper asks the store for purchases and, with querySkuDetails,
		// for product details.
		return new Inventory();
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		failPurchase(listener);
	}

	public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		failPurchase(listener);
	}

	/**
	 * The listener is called at once, on the caller's thread, before the launch call returns; the
	 * helper instead starts the store's purchase screen and reports through handleActivityResult.
	 */
	private void failPurchase(OnIabPurchaseFinishedListener listener) {
		if (listener != null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable."), null);
		}
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!disposed && listener != null) {
					listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable."));
				}
			}
		});
	}

	/**
	 * No purchase screen is ever started, so no result is ever ours.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		disposed = true;
	}
}
