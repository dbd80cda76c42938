/*
 * Stand-in for com.countrypicker.CountryPickerListener of the country-picker library: told which
 * country the user tapped.
 */
package com.countrypicker;

public interface CountryPickerListener {
	void onSelectCountry(Country country);
}
