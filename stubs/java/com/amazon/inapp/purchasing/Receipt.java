/*
 * Stand-in for com.amazon.inapp.purchasing.Receipt of the Amazon In-App Purchasing API v1.
 * The proof of a purchase. The stand-in PurchasingManager delivers no response, so none is ever made.
 */
package com.amazon.inapp.purchasing;

public class Receipt {

	private Receipt() {
	}

	public String getSku() {
		return null;
	}

	public Item.ItemType getItemType() {
		return null;
	}

	/**
	 * Null here, unlike the library's purchase token.
	 */
	public String getPurchaseToken() {
		return null;
	}

	public SubscriptionPeriod getSubscriptionPeriod() {
		return null;
	}
}
