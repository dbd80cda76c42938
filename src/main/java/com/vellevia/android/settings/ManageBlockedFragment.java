/*
 * Lists the users that ContactServices returns in BLOCKED_MUTED mode, and shows two styled
 * empty-state texts when there are none. onViewCreated finds the views and attaches an adapter
 * that has no cursor yet. Each onResume runs a fresh query, switches the empty texts on or off,
 * and swaps the new cursor into the adapter, so the list shows changes made while the screen was
 * hidden. The adapter creates each row through RowFactory from a placeholder
 * ManageBlockedRow.Model. bindView then rebinds that row with a model built from the cursor's user
 * columns.
 */
package com.vellevia.android.settings;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.tools.ContactServices;
import com.vellevia.android.custom_views.LazyLoadingCircularImageView;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.LightContact;

/**
 * Frgament handling user management.
 */
public class ManageBlockedFragment extends Fragment {

    /** The adapter. */
    private ManageBlockedAdapter adapter;

    /** The list with users. */
    private ListView list;

    /** The mock instance. */
    private final ManageBlockedRow.Model MOCK_INSTANCE = new ManageBlockedRow.Model(Integer.MIN_VALUE, LightContact.mock());

    /** The text empty1. */
    private TextView textEmpty1;

    /** The text empty2. */
    private TextView textEmpty2;

    /* (non-Javadoc)
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // With a null parent the inflated root is not attached here, and the layout_ attributes on
        // its XML root are not applied.
        return inflater.inflate(R.layout.v3_2_manage_blocked, null);
    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        list = (ListView) view.findViewById(R.id.listView_manage_block);
        textEmpty1 = (TextView) view.findViewById(R.id.textView_manage_users_empty1);
        textEmpty2 = (TextView) view.findViewById(R.id.textView_manage_users_empty2);

        // Both empty-state texts get the default light typeface at size 40, each with its own
        // color resource.
        UiUtils.fixFont(textEmpty1, TypeFaces.createDefaultLight(getActivity()), 40, R.color.v3_2_manage_block_state_empty1, getActivity());
        UiUtils.fixFont(textEmpty2, TypeFaces.createDefaultLight(getActivity()), 40, R.color.v3_2_manage_block_state_empty2, getActivity());

        // Starts with a null cursor, so the list stays empty until onResume supplies the first
        // query result.
        adapter = new ManageBlockedAdapter(getActivity(), null);
        list.setAdapter(adapter);
    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including the first display after onViewCreated, so returning from
        // a profile opened by a row tap shows the updated list.
        Cursor mergeCursor = ContactServices.queryDatabase(ContactServices.USER_ENUM_MODE.BLOCKED_MUTED, null);
        // An empty result shows both empty-state texts, and any rows hide them. The visibility is
        // set again on every resume, so a list that becomes empty or non-empty switches correctly.
        if (mergeCursor.getCount() == 0) {
            textEmpty1.setVisibility(View.VISIBLE);
            textEmpty2.setVisibility(View.VISIBLE);
        } else {
            textEmpty1.setVisibility(View.GONE);
            textEmpty2.setVisibility(View.GONE);
        }
        // changeCursor closes the cursor it replaces, so the cursor from the previous resume is
        // released here.
        adapter.changeCursor(mergeCursor);
    }

    /**
     * List adapter.
     */
    private class ManageBlockedAdapter extends CursorAdapter implements Filterable {

        /**
         * Instantiates a new contact adapter.
         * 
         * @param context the context
         * @param cursor the cursor
         */
        public ManageBlockedAdapter(final Context context, final Cursor cursor) {
            // The third argument turns on auto-requery, so the adapter re-runs its cursor when the
            // underlying content changes.
            super(context, cursor, true);
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        private Context context;

        private LayoutInflater inflater;

        public class ViewHolder {
            public LazyLoadingCircularImageView image;
            public RelativeLayout relative;
            public TextView text;
            public ImageView image1;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
         */
        @Override
        public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {

            // The placeholder model carries the MANAGE_BLOCKED_VIEW type and a mock contact with
            // id Integer.MIN_VALUE. It lets RowFactory build the right kind of row before any real
            // data exists, and bindView later supplies the real contact.
            final RowFactory.RowModelIf row = MOCK_INSTANCE;
            // Passes no view to reuse, only the parent, so a fresh row is created for this
            // position.
            return RowFactory.getView(row, getActivity(), cursor.getPosition(), null, parent);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
         */
        @Override
        public void bindView(final View view, final Context context, final Cursor cursor) {
            final String firstName = cursor.getString(cursor.getColumnIndex("user_firstname"));
            final String lastname = cursor.getString(cursor.getColumnIndex("user_lastname"));
            // Any nonzero value counts as set, so 1 or 2 both give true and only 0 gives false;
            // the muted flag below follows the same rule.
            final boolean blocked = (cursor.getInt(cursor.getColumnIndex("blocked")) == 0) ? false : true;
            final boolean muted = (cursor.getInt(cursor.getColumnIndex("muted")) == 0) ? false : true;

            // The row's _id is passed twice: once read as text and once read as an int.
            final LightContact contact = new LightContact("vellevia", cursor.getString(cursor.getColumnIndex("_id")), lastname, firstName, cursor
                    .getInt(cursor.getColumnIndex("_id")), blocked, muted);
            // The model id comes from the contact's hash. Model equality depends on the contact
            // alone.
            final RowFactory.RowModelIf row = new ManageBlockedRow.Model(contact.hashCode(), contact);
            // Rebinds the recycled row passed in by the adapter; no parent is needed because no
            // new view is created.
            RowFactory.getView(row, getActivity(), cursor.getPosition(), view, null);
        }

    }
}
