/*
 * Shows the FAQ as an expandable list filled by a background loader that reads
 * DataHandler.getFaq(). The loader flattens the JSON into String arrays: a one-element array is a
 * category header and a two-element array is a question with its answer. The adapter turns each
 * array into one group whose children are the remaining elements, so headers have no children and
 * each question has its answer as its only child. Loader id 0 is used throughout. A connectivity
 * listener restarts that loader when the connection returns and nothing is shown. The expand
 * listener keeps at most one group open.
 */
package com.vellevia.android.help;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellevia.android.BroadcastMessageHelper;
import com.vellevia.android.R;
import com.vellevia.android.base.ConnectivityReceiver;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.ListTagHandler;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.utils.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaqFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<String[]>> {

    /**
     * Reloads only when the connection comes back, the view exists and no FAQ rows are held: an
     * adapter is created and attached if there is none, otherwise emptied, then the progress view
     * is shown and loader 0 is restarted so that a new fetch runs.
     */
    private final BroadcastMessageHelper.OnConnectivityChangedListener onConnectivityChangedListener =
            new BroadcastMessageHelper.OnConnectivityChangedListener() {
                public void onConnectivityChanged(boolean connected) {
                    if (connected && getView() != null && (mAdapter == null || mAdapter.isEmpty())) {
                        if (mAdapter == null) {
                            mAdapter = new FaqAdapter(new ArrayList<String[]>());
                            getListView().setAdapter(mAdapter);
                        }
                        else
                            mAdapter.clear();

                        setListShown(false);
                        getLoaderManager().restartLoader(0, null, FaqFragment.this);
                    }
                }
            };

    /**
     * Swaps the list and the layout's progress view; it relies on getView() being non-null, since
     * getListView() returns null without a view.
     */
    public void setListShown(boolean shown) {
        if (shown) {
            getListView().setVisibility(View.VISIBLE);
            getView().findViewById(android.R.id.progress).setVisibility(View.INVISIBLE);
        } else {
            getListView().setVisibility(View.INVISIBLE);
            getView().findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The loader is set up before the view exists; onCreateLoader ignores the Bundle passed
        // here, so savedInstanceState has no effect on what gets loaded.
        getLoaderManager().initLoader(0, savedInstanceState, this);
        return inflater.inflate(R.layout.v2_5_faq_fragment,null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LoaderManager lm = getLoaderManager();
        Loader<List<String[]>> loader = lm.getLoader(0);
        // When loader 0 already exists, initLoader reuses it and attaches this fragment as its
        // callbacks instead of creating a new loader.
        if (loader != null)
            lm.initLoader(0, null, this);

        ExpandableListView list = getListView();

        if (mAdapter == null) {
            // Starts with an empty adapter so the list has one before data arrives; the adapter
            // copies rows into its own SparseArrays, so the immutable empty list is never written
            // to.
            mAdapter = new FaqAdapter(Collections.<String[]>emptyList());
        }

        list.setGroupIndicator(null);
        list.setAdapter(mAdapter);
        // Kept hidden until onLoadFinished calls setListShown(true) or shows the offline image.
        list.setVisibility(View.GONE);
        list.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // Position of the last expanded group, held by this listener only; -1 means no group
            // has been expanded yet.
            int previousGroup = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                ExpandableListView list = getListView();

                // Expanding group 2 and then group 5 collapses 2 and records 5; expanding the
                // recorded group again skips the collapse.
                if (groupPosition != previousGroup) {
                    list.collapseGroup(previousGroup);
                }

                previousGroup = groupPosition;
            }
        });

        // Paired with the unregister call in onDestroy.
        BroadcastMessageHelper.register(onConnectivityChangedListener);
    }

    @Override
    public Loader<List<String[]>> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored, so every loader this fragment requests is a fresh
        // FaqLoader.
        FaqLoader loader = new FaqLoader(getActivity());
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<String[]>> loader, List<String[]> result) {
        // The list is filled only from a non-null result; FaqLoader returns an empty list on
        // failure, not null.
        if (result != null) {
            mAdapter.setList(result);
            mAdapter.notifyDataSetChanged();
        }

        ImageView emptyView = (ImageView) (getView().findViewById(R.id.empty_screen));

        // When the list is empty and the device is offline, the progress indicator gives way to
        // the no-connection image. When online and empty, the empty list
        // replaces the progress indicator.
        if (mAdapter == null || mAdapter.isEmpty()) {
            if(!ConnectivityReceiver.isConnected())
            {
                emptyView.setVisibility(View.VISIBLE);
                getView().findViewById(android.R.id.progress).setVisibility(View.GONE);;
                emptyView.setImageResource(R.drawable.no_internet_connection_empty_screen);
                UiUtils.fixViewSize(emptyView, 561, 311);

            }

            else
                setListShown(true);

        } else {
            // Data is present, so the offline image is hidden whatever the connection state.
            emptyView.setVisibility(View.GONE);
            setListShown(true);
        }
    }

    @Override
    public void onDestroy() {
        // The listener is removed before teardown so a connectivity change can no longer restart
        // loader 0 while the fragment is being destroyed.
        BroadcastMessageHelper.unregister(onConnectivityChangedListener);
        super.onDestroy();
        getLoaderManager().destroyLoader(0);
    }

    private ExpandableListView getListView() {
        // Returns null when the fragment has no view, so callers without a view check must only
        // run after onViewCreated.
        return getView() == null ? null : (ExpandableListView)getView().findViewById(android.R.id.list);
    }

    @Override
    public void onLoaderReset(Loader<List<String[]>> loader) {
        // After a reset the old rows are dropped and shown as gone, and then loader 0 is restarted
        // to fetch the FAQ again.
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();

        if (getView() != null && getListView() != null)
            getListView().invalidateViews();

        getLoaderManager().restartLoader(0, null, this);
    }

    private FaqAdapter mAdapter;

    private final class FaqAdapter extends BaseExpandableListAdapter {

        /**
         * Group titles keyed by group position, starting at 0 in the order of the loaded list.
         */
        private final SparseArray<String> groups;

        /**
         * Child strings for each group position; a header has an empty list and a question has a
         * single answer.
         */
        private final SparseArray<List<String>> children;

        private final LayoutInflater inflater;

        private FaqAdapter(List<String[]> data) {

            this.groups = new SparseArray<String>();
            this.children = new SparseArray<List<String>>();
            this.inflater = LayoutInflater.from(getActivity());
            setList(data);
        }

        public void setList(List<String[]> data) {
            // Keys run from 0 in data order, so {"Billing"} becomes a group titled "Billing" with
            // no children and {"q", "a"} becomes group "q" with child "a"; this method does not
            // clear, so clear() handles that separately.
            int index = 0;
            for (String[] category : data) {
                groups.append(index, category[0]);
                children.append(index, category.length < 2 ? Collections.<String>emptyList() : Arrays.asList(Arrays.copyOfRange(category, 1, category.length)));
                index++;
            }
        }

        public void clear() {
            groups.clear();
            children.clear();
        }

        private List<String> getChildren(int groupPosiiton) {
            // Positions with no entry yield an empty list, so getChildrenCount returns 0 instead
            // of failing.
            return children.get(groupPosiiton, Collections.<String>emptyList());
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getChildren(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Group 3, child 4 gives 30004; ids stay distinct while a group has fewer than 10000
            // children.
            return groupPosition * 10000 + childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
            final String name = getChild(groupPosition, childPosition).toString();
            TextView tv = (TextView) view;
            if (view == null) {
                // A new row is inflated only when there is no recycled view; a recycled view must
                // already be the answer TextView.
                tv = (TextView)inflater.inflate(R.layout.v2_5_faq_row_answer, null);
            }
            UiUtils.fixFont(tv, TypeFaces.createDefaultLight(getActivity()),34 ,R.color.black, getActivity());
            // Answers are HTML; ListTagHandler handles list tags that Html.fromHtml does not
            // render by itself.
            tv.setText(Html.fromHtml(name, null, new ListTagHandler()));
            // Makes links inside the answer open when tapped.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setBackgroundColor(Color.parseColor("#eeeeee"));
            return tv;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
            // A header whose category id had no title arrives as null and is shown as an empty
            // string.
            final String name = getGroup(groupPosition) == null ? "" : getGroup(groupPosition).toString();

            View divider = view;
            if (divider == null) {
                divider = inflater.inflate(R.layout.v2_5_faq_row_question, null);
            }

            final TextView tv = (TextView)divider.findViewById(R.id.text);
            final ImageView arrow = (ImageView)divider.findViewById(R.id.arrow);
            final View lineTop = divider.findViewById(R.id.line_top);
            final View spaceLeft = divider.findViewById(R.id.space_left);


            // A childless group is a category header: no arrow, no left space and a larger teal
            // title.
            if(getChildrenCount(groupPosition)==0) {
                UiUtils.fixViewSize(lineTop, 460, 2);
                // The header text is clickable so that it takes taps on itself; question text
                // below is not clickable so its taps reach the list and toggle the group.
                tv.setClickable(true);
                arrow.setVisibility(View.INVISIBLE);
                spaceLeft.setVisibility(View.GONE);
                lineTop.setVisibility(View.INVISIBLE);
                UiUtils.fixFont(tv, TypeFaces.createDefaultLight(getActivity()),40 ,R.color.v3_13a89e, getActivity());
            }
            else{
                spaceLeft.setVisibility(View.VISIBLE);
                arrow.setVisibility(View.VISIBLE);
                tv.setClickable(false);
                UiUtils.fixViewSize(arrow, 20, 10);
                // An expanded question gets a grey background and the close arrow; a collapsed one
                // is white with the open arrow.
                if (isExpanded) {
                    UiUtils.fixFont(tv, TypeFaces.createDefaultLight(getActivity()),34 ,R.color.v3_13a89e, getActivity());
                    arrow.setImageResource(R.drawable.v3_faq_arrow_close);
                    divider.setBackgroundColor(Color.parseColor("#eeeeee"));

                }
                else {
                    UiUtils.fixFont(tv, TypeFaces.createDefaultLight(getActivity()) ,34 ,R.color.v3_faq_question_closed_textcolor, getActivity());
                    arrow.setImageResource(R.drawable.v3_faq_arrow_open);
                    divider.setBackgroundColor(Color.WHITE);
                }
            }
            tv.setText(name);
            return divider;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return getChildren(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group 2 gives id 2000; hasStableIds returns false, so the list does not rely on
            // these ids to track rows.
            return groupPosition * 1000;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Answers cannot be selected as list items, although links inside them still respond
            // through the movement method.
            return false;
        }
    }

    private static class FaqLoader extends AsyncTaskLoader<List<String[]>> {

        private static final String JSON_KEY_CATEGORIES = "categories";

        private static final String JSON_KEY_CATEGORY_ID = "category_id";

        private static final String JSON_KEY_FAQS = "faqs";

        private static final String JSON_KEY_CLIENT = "client";

        private static final String JSON_KEY_ID = "id";

        private static final String JSON_KEY_TEXT = "text";

        private static final String JSON_KEY_TITLE = "title";

        private static final String JSON_VALUE_CLIENT_IOS = "iOS";

        public FaqLoader(Context ctx) {
            super(ctx);
        }

        @Override
        public List<String[]> loadInBackground() {
            try {
                // Runs on the loader's background thread; the FAQ JSON comes from
                // DataHandler.getFaq().
                JSONObject json = DataHandler.getFaq();
                List<String[]> list = new ArrayList<String[]>();


                // GET THE LIST OF CATEGORY
                //-----------------------------------------------
                SparseArray<String> categoriesById = new SparseArray<String>();
                // Maps each category id to its title so FAQ entries, which hold only an id, can be
                // given a header.
                JSONArray categories = json.optJSONArray(JSON_KEY_CATEGORIES);
                for (int j = 0; j < categories.length(); j++) {
                    JSONObject categoryJson = categories.getJSONObject(j);
                    int id = categoryJson.getInt(JSON_KEY_ID);
                    String title = categoryJson.getString(JSON_KEY_TITLE);
                    categoriesById.append(id, title);
                }

                // -2 differs from the -1 used for a missing category_id, so the first kept entry
                // always opens with a header.
                int currentCategoryId = -2;
                JSONArray faqs = json.optJSONArray(JSON_KEY_FAQS);
                for (int j = 0; j < faqs.length(); j++) {
                    JSONObject faqJson = faqs.getJSONObject(j);
                    String client = faqJson.optString(JSON_KEY_CLIENT, "");
                    // Entries marked for the iOS client are skipped, and entries without a client
                    // field are kept.
                    if (!client.equals(JSON_VALUE_CLIENT_IOS)) {
                        int categoryId = faqJson.optInt(JSON_KEY_CATEGORY_ID, -1);
                        String question = faqJson.getString(JSON_KEY_TITLE);
                        String answer = faqJson.getString(JSON_KEY_TEXT);

                        // A header is added only when the category changes between consecutive
                        // kept entries, so categories 1, 1, 2, 1 yield headers for 1, 2 and again
                        // 1.
                        if (categoryId != currentCategoryId) {
                            currentCategoryId = categoryId;
                            // An id missing from the categories list gives a null title, which
                            // getGroupView shows as an empty string.
                            String category = categoriesById.get(currentCategoryId);
                            list.add(new String[]{category});
                        }

                        list.add(new String[]{question, answer});
                    }
                }
                return list;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return Collections.emptyList();

        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // No result is cached, so each start runs a new fetch.
            forceLoad();
        }

        @Override
        protected void onStopLoading() {
            super.onStopLoading();
            // Stopping cancels any load that is still running.
            cancelLoad();
        }
    }

}
