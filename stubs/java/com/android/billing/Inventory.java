/*
 * Stand-in for com.android.billing.Inventory, what the Google Play store owns and lists for the
 * user. The stand-in IabHelper returns it empty. Only a test in this package may add a purchase
 * (addPurchase is package-private): nothing in the app can.
 */
package com.android.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	Inventory() {
	}

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	/**
	 * Always null: the stand-in store lists no product.
	 */
	public SkuDetails getSkuDetails(String sku) {
		return null;
	}
}
