/*
 * Makes the signed-in user a contact of the fixed provider, passing velleviaId in two argument
 * positions of the contact constructor and null in the others.
 */
package com.vellevia.models;

import java.util.Date;

/**
 * The logged-in user, as a contact: the sender of what the app sends.
 */
public class User extends LightContact {

	private static final long serialVersionUID = -3437788935458066313L;

	private static final String PROVIDER_VELLEVIA = "vellevia";

	public User(final String velleviaId, final String firstName, final String lastName, final String gender, final Date dateOfBirth) {
		super(firstName, lastName, null, PROVIDER_VELLEVIA, velleviaId, null, gender, null, velleviaId, dateOfBirth, null);
	}
}
