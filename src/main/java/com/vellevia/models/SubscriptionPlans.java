package com.vellevia.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The premium plans the user can subscribe to.
 */
public class SubscriptionPlans extends HasResponseStatusImpl {

	private static final long serialVersionUID = -4113325722000532405L;

	private final List<Plan> plans = new ArrayList<Plan>();

	public SubscriptionPlans(final JSONObject json) {
		super(json);
		final JSONArray data = json.optJSONArray("data");
		if (data != null) {
			for (int i = 0; i < data.length(); i++) {
				final JSONObject plan = data.optJSONObject(i);
				if (plan != null) {
					plans.add(new Plan(plan));
				}
			}
		}
	}

	public List<Plan> getPlans() {
		return Collections.unmodifiableList(plans);
	}

	public static class Plan implements Serializable {

		private static final long serialVersionUID = 2796233693512049849L;

		public final String planId;
		public final String title;
		public final String price;
		public final String period;

		Plan(final JSONObject json) {
			planId = json.optString("planId");
			title = json.optString("title");
			price = json.optString("price");
			period = json.optString("period");
		}
	}
}
