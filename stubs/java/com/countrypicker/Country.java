/*
 * Stand-in for com.countrypicker.Country of the country-picker library: a country with its ISO
 * 3166 code, its name in the device language and its calling code.
 */
package com.countrypicker;

public class Country {

	final String code;
	final String name;
	private final String phonePrefix;

	Country(String code, String name, String phonePrefix) {
		this.code = code;
		this.name = name;
		this.phonePrefix = phonePrefix;
	}

	/**
	 * The calling code, digits only, e.g. "54".
	 */
	public String getPhonePrefix() {
		return phonePrefix;
	}
}
