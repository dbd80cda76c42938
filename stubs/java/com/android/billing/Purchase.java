/*
 * Stand-in for com.android.billing.Purchase, a Google Play in-app purchase. The stand-in store
 * makes none (the constructor is private), so no purchase ever exists.
 */
package com.android.billing;

public class Purchase {

	private Purchase() {
	}

	public String getOriginalJson() {
		return null;
	}

	public String getSignature() {
		return null;
	}
}
