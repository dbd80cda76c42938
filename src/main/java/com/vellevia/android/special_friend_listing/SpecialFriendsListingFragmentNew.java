/*
 * Lists special friends in a ListView. onViewCreated installs an adapter that reads the row model
 * list directly; load fills that list with one row model per friend of the parent model, tells the
 * adapter the data changed and sets the activity title. The activity calls load from onCreate
 * after setContentView, when the fragment's view already exists.
 */
package com.vellevia.android.special_friend_listing;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.vellevia.android.R;
import com.vellevia.android.base.routing.AppUrlHandler;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.home.rows.HomeTemplate35FriendsAbstract;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.models.LightContact;

import java.util.ArrayList;
import java.util.List;

public class SpecialFriendsListingFragmentNew extends Fragment {
	/**
	 * These values come from the activity's "mode" extra and are stored in each row model, where
	 * setModel switches on them.
	 */
	public static final int SPECIAL_FRIEND_LISTING_MODE_BIRTHDAY_PASSED = 0;
	public static final int SPECIAL_FRIEND_LISTING_MODE_RECENTLY_JOINED = 1;
	public static final int SPECIAL_FRIEND_LISTING_MODE_OTHER = -1;

	private int mode = SPECIAL_FRIEND_LISTING_MODE_BIRTHDAY_PASSED;
	/**
	 * load appends to this list without clearing it, so each call adds another full set of rows.
	 */
	private final List<SpecialFriendListingRow.Model> model = new ArrayList<SpecialFriendListingRow.Model>();
	/**
	 * Starts as the show-store URL and is replaced by the parent model's single-friend action in
	 * load.
	 */
	private String tileAction = AppUrlHandler.buildShowStoreUrl();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v3_special_friend_listing_fragment_new,
				container, true);
	}

	private ListView getListView() {
		// getView is null until onCreateView has run, so this is only usable once the view exists.
		return (ListView) getView().findViewById(android.R.id.list);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		getListView().setAdapter(new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return RowFactory.getView(_getItem(position), getActivity(),
						position, convertView, parent);
			}

			private SpecialFriendListingRow.Model _getItem(int position) {
				return model.get(position);
			}

			@Override
			public long getItemId(int position) {
				// The item id is the index load assigned, which matches the position for rows
				// added by a single load call.
				return _getItem(position).getId();
			}

			@Override
			public Object getItem(int position) {
				return _getItem(position);
			}

			@Override
			public int getCount() {
				return model.size();
			}
		});
	}

	public void load(int mode, HomeTemplate35FriendsAbstract.Model parentModel) {
		// Debug builds throw here; otherwise the call returns and the list stays as it was.
		if (parentModel == null) {
			DebugUtils.throwIllegalStateInCaseOfDebug("parentModel is required");
			return;
		}
		this.tileAction = parentModel.getActionOnSelectSingleFriend();
		// Ids restart at 0 on every call: three friends get ids 0, 1 and 2.
		int id = 0;
		for (LightContact friend : parentModel.getFriends()) {
			this.model.add(new SpecialFriendListingRow.Model(id++, friend, mode, this.tileAction, parentModel));
		}
		// Notifies only when the adapter set in onViewCreated is in place, so the list redraws
		// with the new rows.
		if (BaseAdapter.class.isInstance(getListView().getAdapter())) {
			((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
		}
		getActivity().setTitle(parentModel.getTitle());
	}
}
