/*
 * Stand-in for com.amazon.inapp.purchasing.PurchasingManager of the Amazon In-App Purchasing API v1.
 * There is no Amazon store here: requests are accepted and given an id, and no response is ever
 * delivered to the observer, as when the store never answers.
 */
package com.amazon.inapp.purchasing;

import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public final class PurchasingManager {

	private static final AtomicLong requestIds = new AtomicLong();

	private PurchasingManager() {
	}

	/**
	 * Keeps nothing and calls nothing back; the library stores the observer and later calls its
	 * onSdkAvailable.
	 */
	public static void registerObserver(BasePurchasingObserver observer) {
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		return nextRequestId();
	}

	public static String initiatePurchaseRequest(String sku) {
		return nextRequestId();
	}

	public static String initiateGetUserIdRequest() {
		return nextRequestId();
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		return nextRequestId();
	}

	private static String nextRequestId() {
		return String.valueOf(requestIds.incrementAndGet());
	}
}
