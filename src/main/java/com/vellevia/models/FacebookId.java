/*
 * A Facebook id as a ContactInfo with type 0, zero uses and an empty type label.
 */
package com.vellevia.models;

public class FacebookId extends ContactInfo {
	
	public FacebookId(String fbId, String friendDBId) {
		super(0, fbId, 0, friendDBId);
	}
	
	@Override
	public String getNetwork() {
		return "facebook";
	}
	
	@Override
	public String getType() {
		return "";
	}
}
