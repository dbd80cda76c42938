/*
 * Stand-in for com.amazon.inapp.purchasing.GetUserIdResponse of the Amazon In-App Purchasing API v1.
 * The stand-in PurchasingManager delivers no response, so none is ever made.
 */
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {

	public enum GetUserIdRequestStatus {
		/**
		 * Only SUCCESSFUL here; the library also has FAILED.
		 */
		SUCCESSFUL
	}

	private GetUserIdResponse() {
	}

	public GetUserIdRequestStatus getUserIdRequestStatus() {
		return null;
	}

	public String getUserId() {
		return null;
	}
}
