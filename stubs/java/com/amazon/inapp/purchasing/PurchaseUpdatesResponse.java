/*
 * Stand-in for com.amazon.inapp.purchasing.PurchaseUpdatesResponse of the Amazon In-App Purchasing API v1.
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {

	public enum PurchaseUpdatesRequestStatus {
		SUCCESSFUL,
		FAILED
	}

	private final PurchaseUpdatesRequestStatus status;
	private final Set<String> revokedSkus;
	private final Set<Receipt> receipts;
	private final Offset offset;
	private final boolean more;

	PurchaseUpdatesResponse(PurchaseUpdatesRequestStatus status, Set<String> revokedSkus, Set<Receipt> receipts, Offset offset, boolean more) {
		this.status = status;
		this.revokedSkus = revokedSkus;
		this.receipts = receipts;
		this.offset = offset;
		this.more = more;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return status;
	}

	public Set<String> getRevokedSkus() {
		return revokedSkus;
	}

	public Set<Receipt> getReceipts() {
		return receipts;
	}

	public Offset getOffset() {
		return offset;
	}

	public boolean isMore() {
		return more;
	}
}
