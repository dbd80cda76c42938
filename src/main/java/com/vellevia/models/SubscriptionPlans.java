/*
 * Holds only the response status read by the superclass; no plan fields are parsed.
 */
package com.vellevia.models;

import org.json.JSONObject;

/**
 * The premium plans the user can subscribe to.
 */
public class SubscriptionPlans extends HasResponseStatusImpl {

	private static final long serialVersionUID = -4113325722000532405L;

	public SubscriptionPlans(final JSONObject json) {
		super(json);
	}
}
