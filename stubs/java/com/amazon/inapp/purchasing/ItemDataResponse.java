/*
 * Stand-in for com.amazon.inapp.purchasing.ItemDataResponse of the Amazon In-App Purchasing API v1.
 * The stand-in PurchasingManager delivers no response, so none is ever made.
 */
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public class ItemDataResponse {

	public enum ItemDataRequestStatus {
		SUCCESSFUL,
		SUCCESSFUL_WITH_UNAVAILABLE_SKUS,
		FAILED
	}

	private ItemDataResponse() {
	}

	public ItemDataRequestStatus getItemDataRequestStatus() {
		return null;
	}

	public Set<String> getUnavailableSkus() {
		return null;
	}

	/**
	 * Null here; the library returns the listed items keyed by SKU.
	 */
	public Map<String, Item> getItemData() {
		return null;
	}
}
