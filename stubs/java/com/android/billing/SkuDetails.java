/*
 * Stand-in for com.android.billing.SkuDetails, a Google Play product listing. The stand-in store
 * lists no product, so none is ever made.
 */
package com.android.billing;

public class SkuDetails {

	private final String price;

	SkuDetails(String price) {
		this.price = price;
	}

	public String getPrice() {
		return price;
	}
}
