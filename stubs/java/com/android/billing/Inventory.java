/*
 * Stand-in for com.android.billing.Inventory, what the Google Play store owns and lists for the
 * user. The stand-in IabHelper returns it empty: nothing in the app can add a purchase.
 */
package com.android.billing;

public class Inventory {

	Inventory() {
	}

	/**
	 * Always false: the stand-in store owns nothing for the user.
	 */
	public boolean hasPurchase(String sku) {
		return false;
	}

	/**
	 * Always null: the stand-in store owns nothing for the user.
	 */
	public Purchase getPurchase(String sku) {
		return null;
	}

	/**
	 * Always null: the stand-in store lists no product.
	 */
	public SkuDetails getSkuDetails(String sku) {
		return null;
	}
}
