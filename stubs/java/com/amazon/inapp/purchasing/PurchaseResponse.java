/*
 * Stand-in for com.amazon.inapp.purchasing.PurchaseResponse of the Amazon In-App Purchasing API v1.
 * The stand-in PurchasingManager delivers no response, so none is ever made.
 */
package com.amazon.inapp.purchasing;

public class PurchaseResponse {

	public enum PurchaseRequestStatus {
		/**
		 * Only SUCCESSFUL here; the library also has FAILED, INVALID_SKU and ALREADY_ENTITLED.
		 */
		SUCCESSFUL
	}

	private PurchaseResponse() {
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return null;
	}

	public Receipt getReceipt() {
		return null;
	}
}
