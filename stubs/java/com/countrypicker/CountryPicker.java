/*
 * Stand-in for com.countrypicker.CountryPicker of the country-picker library (not served by any
 * registry). A fragment with a search field above the list of countries (flag and name); typing
 * filters the list by name or code, and tapping a country tells the listener. The calling codes
 * come from res/raw/phone_prefix, the names from the device locale, the flags from the
 * flag_<code> drawables.
 */
package com.countrypicker;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellevia.android.R;

import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class CountryPicker extends Fragment {

	private static Properties phonePrefixes;
	private static List<Country> allCountries;

	private CountryPickerListener listener;
	private EditText searchEditText;
	private CountryAdapter adapter;

	public CountryPicker() {
	}

	public void setListener(CountryPickerListener listener) {
		this.listener = listener;
	}

	public EditText getSearchEditText() {
		return searchEditText;
	}

	/**
	 * Every country with a calling code, sorted by name.
	 */
	public List<Country> getAllCountries(Context context) {
		return loadCountries(context);
	}

	public Country getCountry(String countryIso, Context context) {
		for (Country country : loadCountries(context)) {
			if (country.code.equalsIgnoreCase(countryIso)) return country;
		}
		return null;
	}

	/**
	 * The calling code of the country with that ISO code, digits only, or null.
	 */
	public static String getPhonePrefixByCountryISO(Context context, String countryIso) {
		if (countryIso == null) return null;
		return loadPhonePrefixes(context).getProperty(countryIso.toUpperCase(Locale.US));
	}

	/**
	 * The calling code of the device locale's country, or null.
	 */
	public static String getLocalPhonePrefix(Context context) {
		return getPhonePrefixByCountryISO(context, Locale.getDefault().getCountry());
	}

	private static synchronized Properties loadPhonePrefixes(Context context) {
		if (phonePrefixes == null) {
			final Properties prefixes = new Properties();
			try {
				final InputStream in = context.getResources().openRawResource(R.raw.phone_prefix);
				try {
					prefixes.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read the phone prefixes", e);
			}
			phonePrefixes = prefixes;
		}
		return phonePrefixes;
	}

	private static synchronized List<Country> loadCountries(Context context) {
		if (allCountries == null) {
			final Properties prefixes = loadPhonePrefixes(context);
			final List<Country> countries = new ArrayList<Country>();
			for (String code : prefixes.stringPropertyNames()) {
				final String name = new Locale("", code).getDisplayCountry();
				countries.add(new Country(code, name.isEmpty() ? code : name, prefixes.getProperty(code)));
			}
			final Collator collator = Collator.getInstance();
			Collections.sort(countries, new Comparator<Country>() {
				@Override
				public int compare(Country a, Country b) {
					return collator.compare(a.name, b.name);
				}
			});
			allCountries = Collections.unmodifiableList(countries);
		}
		return allCountries;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.country_picker, container, false);
		adapter = new CountryAdapter(inflater, loadCountries(inflater.getContext()));

		final ListView listView = (ListView) view.findViewById(R.id.country_picker_listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				if (listener != null) listener.onSelectCountry(adapter.getItem(position));
			}
		});

		searchEditText = (EditText) view.findViewById(R.id.country_picker_search);
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				adapter.filter(s.toString());
			}
		});
		return view;
	}

	private static class CountryAdapter extends BaseAdapter {

		private final LayoutInflater inflater;
		private final List<Country> countries;
		private List<Country> shown;

		CountryAdapter(LayoutInflater inflater, List<Country> countries) {
			this.inflater = inflater;
			this.countries = countries;
			this.shown = countries;
		}

		/**
		 * Keeps the countries whose name contains the text, or whose code is the text.
		 */
		void filter(String text) {
			final String query = text.trim().toLowerCase(Locale.getDefault());
			if (query.isEmpty()) {
				shown = countries;
			} else {
				final List<Country> found = new ArrayList<Country>();
				for (Country country : countries) {
					if (country.name.toLowerCase(Locale.getDefault()).contains(query) || country.code.equalsIgnoreCase(query)) {
						found.add(country);
					}
				}
				shown = found;
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return shown.size();
		}

		@Override
		public Country getItem(int position) {
			return shown.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View row = convertView != null ? convertView : inflater.inflate(R.layout.row, parent, false);
			final Country country = getItem(position);
			((TextView) row.findViewById(R.id.row_title)).setText(country.name);
			final Context context = row.getContext();
			final int flag = context.getResources().getIdentifier("flag_" + country.code.toLowerCase(Locale.US), "drawable", context.getPackageName());
			final ImageView icon = (ImageView) row.findViewById(R.id.row_icon);
			if (flag != 0) {
				icon.setImageResource(flag);
			} else {
				icon.setImageDrawable(null);
			}
			return row;
		}
	}
}
