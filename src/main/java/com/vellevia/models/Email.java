/*
 * Represents an email address as a ContactInfo whose network is "email". getType turns the numeric
 * type code into a localized label, falling back to the "other" label.
 */
package com.vellevia.models;

import com.vellevia.android.R;
import com.vellevia.android.base.VelleviaApplication;

public class Email extends ContactInfo {
	
	/**
	 * The arguments are reordered for ContactInfo, which takes the type first and the address
	 * second.
	 */
	public Email(String emailAddress, int contactType, int timesUsed, String friendDBId) {
		super(contactType, emailAddress, timesUsed, friendDBId);
	}

	@Override
	public String getNetwork() {
		return "email";
	}

	@Override
	public String getType() {
		// Codes outside 1 to 4, such as 0 or 5, keep this default "other" label, the same label
		// that code 3 selects.
		String result = VelleviaApplication.get().getString(R.string.v3_4_email_type_other);
		
		switch (this.type) {
		case 1:
			result = VelleviaApplication.get().getString(R.string.v3_4_email_type_home);
			break;
			
		case 2:
			result = VelleviaApplication.get().getString(R.string.v3_4_email_type_work);
			break;
			
		case 3:
			result = VelleviaApplication.get().getString(R.string.v3_4_email_type_other);
			break;
			
		case 4:
			result = VelleviaApplication.get().getString(R.string.v3_4_email_type_mobile);
			break;
			
		default:
			break;
		}
		
		
		return result;
	}

	@Override
	public String toString() {
		return "Email [type=" + this.type + ", data=" + this.networkId + ", timesUsed=" + this.timesUsed + "]";
	}
}
