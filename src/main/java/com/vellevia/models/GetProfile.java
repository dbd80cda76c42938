/*
 * Builds a profile from the same JSON as UpdateProfile, then attaches the given user id and access
 * token.
 */
package com.vellevia.models;

import org.json.JSONException;
import org.json.JSONObject;

public class GetProfile extends UpdateProfile {

	private static final long serialVersionUID = -7916749672427346027L;

	public GetProfile(JSONObject jsonObject, String uId, String accessToken)
			throws JSONException {
		super(jsonObject);
		setVelleviaId(uId);
		setAccessToken(accessToken);
	}

}
