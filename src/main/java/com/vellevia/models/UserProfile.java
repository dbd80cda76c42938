/*
 * Holds the form's profile fields behind plain accessors and derives first name, last name and
 * initials from the single full-name field. validate checks the fields in a fixed order and
 * reports only the first problem, as an enum value that carries its message resource. The
 * initials' background colour is read from the stored local user, not from these fields, which is
 * why it needs a Context.
 */
package com.vellevia.models;

import java.util.Date;

import android.content.Context;

import com.vellevia.android.R;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.ContactServices;
import com.vellevia.android.base.tools.LogoutUserException;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;

/**
 * The profile as the signup and account forms edit it: full name, e-mail, password, date of birth,
 * gender and photo.
 */
public class UserProfile {

	/**
	 * What validate finds wrong first, with the message that tells the user.
	 */
	public enum VALIDATION_ERROR {
		/**
		 * NONE carries 0 instead of a message resource.
		 */
		NONE(0), INVALID_NAME(R.string.v2_name_empty), INVALID_PASSWORD(R.string.v2_password_error), INVALID_AGE(R.string.v2_age_error), INVALID_EMAIL(
				R.string.v2_email_error);

		private final int stringResourceId;

		private VALIDATION_ERROR(final int stringResourceId) {
			this.stringResourceId = stringResourceId;
		}

		public int getStringResourceId() {
			return stringResourceId;
		}
	}

	private String fullname;
	private String email;
	private String password;
	private Date birthDate;
	/**
	 * Starts true, so a profile whose gender is never set counts as male.
	 */
	private boolean male = true;
	private byte[] photo;

	public String getFullname() {
		return fullname;
	}

	public void setFullname(final String fullname) {
		this.fullname = fullname;
	}

	/**
	 * The first word of the full name; "" when there is none.
	 */
	public String getFirstName() {
		// nullToEmpty and trim run first, so a null or padded name is split as text; index 0 and
		// index 1 assume splitNames always returns at least two elements.
		return ContactServices.splitNames(CommonUtils.nullToEmpty(fullname).trim())[0];
	}

	/**
	 * The full name after its first word; "" when there is none.
	 */
	public String getLastName() {
		return ContactServices.splitNames(CommonUtils.nullToEmpty(fullname).trim())[1];
	}

	/**
	 * The upper-cased first letters of the first and last names.
	 */
	public String getInitials() {
		// Example: "ann marie smith" gives first name "ann" and last name "marie smith", so the
		// initials are "AM"; a one-word name gives one letter, and an empty name gives "".
		final String firstName = getFirstName();
		final String lastName = getLastName();
		final StringBuilder initials = new StringBuilder();
		if (firstName.length() > 0) {
			initials.append(Character.toUpperCase(firstName.charAt(0)));
		}
		if (lastName.length() > 0) {
			initials.append(Character.toUpperCase(lastName.charAt(0)));
		}
		return initials.toString();
	}

	/**
	 * The colour the user's initials are shown on: the one the user has as a contact.
	 */
	public int getBackgroundColor(final Context ctx) {
		try {
			return VelleviaSharedPreferences.getLocalUser(ctx).getBackgroundColor();
		} catch (final LogoutUserException e) {
			return ctx.getResources().getColor(R.color.vellevia_color);
		}
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(final Date birthDate) {
		this.birthDate = birthDate;
	}

	public boolean isMale() {
		return male;
	}

	public void setMale(final boolean male) {
		this.male = male;
	}

	public byte[] getPhoto() {
		return photo;
	}

	public void setPhoto(final byte[] photo) {
		this.photo = photo;
	}

	/**
	 * Checks the full name, the password (when one is set), the date of birth (which may not be in
	 * the future) and last the e-mail, so a form without an e-mail can accept INVALID_EMAIL.
	 */
	public VALIDATION_ERROR validate() {
		final VALIDATION_ERROR error;
		// The name is trimmed before the check, so surrounding spaces alone neither pass nor fail
		// it.
		if (!CommonUtils.isValidFullName(CommonUtils.nullToEmpty(fullname).trim())) {
			error = VALIDATION_ERROR.INVALID_NAME;
		} else if (password != null && password.length() == 0) {
			error = VALIDATION_ERROR.INVALID_PASSWORD;
		} else if (birthDate != null && birthDate.after(new Date())) {
			error = VALIDATION_ERROR.INVALID_AGE;
		} else if (!CommonUtils.isValidEmail(email)) {
			error = VALIDATION_ERROR.INVALID_EMAIL;
		} else {
			error = VALIDATION_ERROR.NONE;
		}
		return error;
	}
}
