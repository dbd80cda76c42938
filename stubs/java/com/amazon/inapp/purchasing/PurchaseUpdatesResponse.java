/*
 * Stand-in for com.amazon.inapp.purchasing.PurchaseUpdatesResponse of the Amazon In-App Purchasing API v1.
 * The stand-in PurchasingManager delivers no response, so none is ever made.
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {

	public enum PurchaseUpdatesRequestStatus {
		SUCCESSFUL
	}

	private PurchaseUpdatesResponse() {
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return null;
	}

	public Set<String> getRevokedSkus() {
		return null;
	}

	public Set<Receipt> getReceipts() {
		return null;
	}

	public Offset getOffset() {
		return null;
	}

	/**
	 * Always false here; the library says whether more updates follow.
	 */
	public boolean isMore() {
		return false;
	}
}
