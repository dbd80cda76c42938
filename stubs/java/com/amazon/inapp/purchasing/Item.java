/*
 * Stand-in for com.amazon.inapp.purchasing.Item of the Amazon In-App Purchasing API v1.
 * A product that the store lists. The stand-in PurchasingManager delivers no response, so none is ever made.
 */
package com.amazon.inapp.purchasing;

public class Item {

	public enum ItemType {
		/**
		 * Only SUBSCRIPTION here; the library also has CONSUMABLE and ENTITLED.
		 */
		SUBSCRIPTION
	}

	private Item() {
	}

	public String getSku() {
		return null;
	}

	public ItemType getItemType() {
		return null;
	}

	public String getPrice() {
		return null;
	}

	public String getTitle() {
		return null;
	}

	public String getDescription() {
		return null;
	}
}
