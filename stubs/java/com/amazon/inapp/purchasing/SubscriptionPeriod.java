/*
 * Stand-in for com.amazon.inapp.purchasing.SubscriptionPeriod of the Amazon In-App Purchasing API v1.
 * The stand-in PurchasingManager delivers no response, so none is ever made.
 */
package com.amazon.inapp.purchasing;

import java.util.Date;

public class SubscriptionPeriod {

	private SubscriptionPeriod() {
	}

	/**
	 * Null here; the library gives the period's start.
	 */
	public Date getStartDate() {
		return null;
	}

	public Date getEndDate() {
		return null;
	}
}
