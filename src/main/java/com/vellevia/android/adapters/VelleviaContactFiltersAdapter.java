/*
 * Shows contact filters in a spinner, replacing each row's text with the filter's localized name
 * both in the closed spinner and in its drop-down list.
 */
package com.vellevia.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.models.LightContact;

import java.util.List;

/**
 * Spinner adapter over contact filters. Each filter is shown by its name resource, in the light
 * face; the items stay LightContact.Filter, so the selection can be read back as one.
 */
public class VelleviaContactFiltersAdapter extends ArrayAdapter<LightContact.Filter> {

	public VelleviaContactFiltersAdapter(Context ctx, List<LightContact.Filter> filters) {
		super(ctx, R.layout.v2_contact_filter_dropdown, filters);
		setDropDownViewResource(R.layout.v2_contact_filter_dropdown_entry);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ArrayAdapter inflates or reuses the row and fills it from toString, and bind then
		// overwrites that text; the layout's root must therefore be a TextView for the cast.
		return bind(position, (TextView) super.getView(position, convertView, parent));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bind(position, (TextView) super.getDropDownView(position, convertView, parent));
	}

	/**
	 * Shared by both view methods so the closed spinner and the drop-down rows read the same.
	 */
	private TextView bind(int position, TextView row) {
		row.setText(getContext().getString(getItem(position).getNameResourceId()));
		row.setTypeface(TypeFaces.createDefaultLight(getContext()));
		return row;
	}
}
