/*
 * Stand-in for com.android.billing.Purchase, a Google Play in-app purchase. Only a test in this
 * package can make one (the constructor is package-private).
 */
package com.android.billing;

public class Purchase {

	private final String sku;
	private final String originalJson;
	private final String signature;

	Purchase(String sku, String originalJson, String signature) {
		this.sku = sku;
		this.originalJson = originalJson;
		this.signature = signature;
	}

	String getSku() {
		return sku;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
