/*
 * Contact filter bar that combines a text keyword with a choice from a spinner of
 * LightContact.FILTERS_OTHER and hands the pair, as a ContactFilter, to an
 * OnFilterChangedListener. Only one of the search field and the spinner is shown at a time, and
 * the two buttons swap between them. Every trigger (search action, clearing the text, picking a
 * spinner item, reset) goes through filter(), which stores the new ContactFilter in the single
 * FilterProcedure and schedules it on Scheduler. When it runs, the procedure skips a filter equal
 * to the one last applied. Otherwise it calls the listener with a callback that can interrupt the
 * work once a newer call is scheduled.
 */
package com.vellevia.android.custom_views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.adapters.VelleviaContactFiltersAdapter;
import com.vellevia.android.base.scheduling.Scheduler;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.ObjectHolder;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.exceptions.CheckWhetherProcessShouldBeInterrupted;
import com.vellevia.android.exceptions.InterruptDueToFutureCallException;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.models.LightContact;

public class PanelFriendsFilter extends LinearLayout implements View.OnClickListener {

    public static interface OnFilterChangedListener{
        /**
         * Returns the filter that was actually applied; the procedure stores it as the current one
         * for later duplicate checks.
         */
        public ContactFilter apply(ContactFilter filter, CheckWhetherProcessShouldBeInterrupted interruptListener);
    }

    private OnFilterChangedListener listener = null;
    /**
     * One instance is scheduled every time, so a run uses whichever filter was set last, not the
     * one that was current when it was scheduled.
     */
    private final FilterProcedure FILTER_PROCEDURE = new FilterProcedure();

    private final class FilterProcedure extends Scheduler.APICall {
        final ObjectHolder<ContactFilter> filter = new ObjectHolder<>(null);

        /**
         * The last filter claimed or applied; its own monitor guards the compare-and-set in _run.
         */
        private final ObjectHolder<ContactFilter> currentFilter = new ObjectHolder<>(null);

        private void setFilter(ContactFilter filter) {
            this.filter.set(filter);
        }

        /**
         * With both holders cleared, the next non-null filter cannot match and is always applied.
         */
        public void reset() {
            this.filter.set(null);
            this.currentFilter.set(null);
        }

        @Override
        protected void _run() throws BusinessException {
            // Without a listener a run does nothing, and filter() never schedules one.
            if (listener!=null){
                final ContactFilter filter = this.filter.get();
                synchronized (currentFilter) {
                    // The same reference (including both null) or equality by isEqualTo counts as
                    // already applied; for example, the same spinner item with keyword "ann"
                    // requested twice runs the listener only once.
                    if (filter == currentFilter.get() ||
                            (filter != null && currentFilter.get() != null && filter.isEqualTo(currentFilter.get()))) {
                        return; // this filter has been already applied - no need to apply it again
                    } else {
                        // Claimed before the listener runs, so a concurrent run for the same
                        // filter returns early instead of applying it twice.
                        currentFilter.set(filter);
                    }
                }

                final long start = System.currentTimeMillis();
                // Serialises listener calls between overlapping runs of this procedure.
                synchronized (this) {

                    ContactFilter resultFilter;
                    resultFilter = listener.apply(filter, new CheckWhetherProcessShouldBeInterrupted() {
                        @Override
                        public void check() throws InterruptDueToFutureCallException {
                            // Lets the listener stop partway by calling check(), which throws
                            // InterruptDueToFutureCallException when the inherited check finds a
                            // call scheduled after start.
                            checkIfAnotherFutureCallHasBeenScheduled(start);
                        }
                    });
                    // The listener's returned filter replaces the claimed one, so the next
                    // duplicate test compares against what was really applied.
                    currentFilter.set(resultFilter);
                }
            }
        }
    }

    public PanelFriendsFilter(Context context) {
        super(context);
        init();
    }

    public PanelFriendsFilter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PanelFriendsFilter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.v2_panel_friends_filters, this, true);

        findViewById(R.id.friends_filter_btn).setOnClickListener(this);
        findViewById(R.id.friends_search_field_btn).setOnClickListener(this);

        getFriendsFilter().setAdapter(new VelleviaContactFiltersAdapter(getContext(), LightContact.FILTERS_OTHER));
        // Start state: first spinner item chosen, search field shown, spinner hidden, and the
        // filter button offered for switching.
        getFriendsFilter().setSelection(0);
        getFriendsSearchField().setVisibility(VISIBLE);
        getFriendsFilter().setVisibility(GONE);
        findViewById(R.id.friends_filter_btn).setVisibility(VISIBLE);

        getFriendsSearchField().setTypeface(TypeFaces.createDefaultLight(getContext()));

        getFriendsSearchField().addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing does not filter; only emptying the field does, which restores results for
                // the spinner choice alone.
                if (s == null || s.length() == 0) {
                    filter();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing here
            }

            @Override
            public void afterTextChanged(Editable s) {
                // do nothing here
            }
        });
        getFriendsSearchField().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The search key filters and closes the keyboard; any other action returns false
                // so the default handling still applies.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    filter();
                    CommonUtils.hideKeyboard(getContext(), v);
                    handled = true;
                }
                return handled;
            }
        });

        getFriendsFilter().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Clearing the keyword first means a spinner pick filters on the category alone.
                // The text change may also reach the empty-text branch above, and the procedure
                // skips the repeat if it is equal to a filter already applied.
                getFriendsSearchField().setText("");
                filter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    public void setListener(OnFilterChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Selects the spinner item equal to defaultFilter by scanning the adapter, then filters; a
     * null or unmatched value changes nothing.
     */
    public void setFilter(LightContact.Filter defaultFilter) {
        if(defaultFilter != null) {
            for (int k = 0; k < getFriendsFilter().getAdapter().getCount(); ++k) {
                LightContact.Filter f = (LightContact.Filter) getFriendsFilter().getItemAtPosition(k);
                if (f.equals(defaultFilter)) {
                    getFriendsFilter().setSelection(k);
                    filter();
                    break;
                }
            }
        }
    }

    private ContactFilter filter(){
        return filter(false);
    }
    /**
     * Builds a ContactFilter from the selected item and the current text, then schedules the
     * procedure. It returns that filter, or null when there is no listener. Passing true clears
     * the procedure's memory, so the filter is applied even if it equals the last one.
     */
    public ContactFilter filter(boolean ensureRunningInNewThread){
        ContactFilter filter = null;
        if (listener != null) {
            if (ensureRunningInNewThread) {
                FILTER_PROCEDURE.reset();
            }
            LightContact.Filter f = (LightContact.Filter) getFriendsFilter().getSelectedItem();
            String keyword = getFriendsSearchField().getText().toString();
            filter = new ContactFilter(f, keyword);
            FILTER_PROCEDURE.setFilter(filter);
            Scheduler.schedule(FILTER_PROCEDURE, 0);
        }
        return filter;
    }

    public void showHideSearchField(View v) {
        if (getFriendsSearchField().getVisibility() == VISIBLE) {
            hideSearchField();
        } else {
            showSearchField();
        }
    }

    private void showSearchField() {
        getFriendsSearchField().setVisibility(VISIBLE);
        getFriendsFilter().setVisibility(GONE);
        findViewById(R.id.friends_filter_btn).setVisibility(VISIBLE);
        // Focus is requested first and the keyboard is shown 100 ms later through a posted
        // runnable, targeting the field that now has focus.
        getFriendsSearchField().requestFocus();
        getFriendsSearchField().postDelayed(new Runnable() {
            @Override
            public void run() {
                final InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(getFriendsSearchField(), 0);
            }
        }, 100);
    }

    private void hideSearchField() {
        findViewById(R.id.friends_search_field_btn).setVisibility(VISIBLE);
        getFriendsSearchField().setVisibility(GONE);
        // Clearing the text here also reaches the TextWatcher, which filters with an empty
        // keyword.
        getFriendsSearchField().setText("");
        getFriendsFilter().setVisibility(VISIBLE);
        findViewById(R.id.friends_filter_btn).setVisibility(GONE);
        final InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) {
            // Closes the keyboard for this view's window; skipped when the service is unavailable.
            keyboard.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    public void showFilteringField(View v) {
        hideSearchField();
        filter();
        // After the switch, the spinner is clicked 100 ms later to open its list of filters.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                getFriendsFilter().performClick();
            }
        }, 100);
    }

    /**
     * Looked up by id on every call; no reference is cached.
     */
    private EditText getFriendsSearchField() {
        return (EditText) findViewById(R.id.friends_search_field);
    }

    private Spinner getFriendsFilter() {
        return (Spinner) findViewById(R.id.friends_filter);
    }

    public LightContact.Filter getSelectedFilter() {
        return (LightContact.Filter) getFriendsFilter().getSelectedItem();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.friends_filter_btn:
                showFilteringField(v);
                break;
            case R.id.friends_search_field_btn:
                // While the field is visible this button submits the keyword; otherwise it reveals
                // the field and shows the keyboard 100 ms later.
                if (getFriendsSearchField().getVisibility() == VISIBLE) {
                    CommonUtils.hideKeyboard(getContext(), v);
                    filter();
                } else {
                    showHideSearchField(v);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CommonUtils.showKeyboard(getContext(), v);
                        }
                    }, 100);
                }
                break;
            default:
                // Only the two buttons register this listener; any other id is reported through
                // DebugUtils.
                DebugUtils.throwIllegalStateInCaseOfDebug("Unsupported onClick for view id:" + v.getId());
        }

    }

    /**
     * Returns the bar to an empty keyword and the first spinner item, then runs a filter.
     */
    public void reset() {
        getFriendsSearchField().setText("");
        getFriendsFilter().setSelection(0);
        filter();
    }

    /**
     * Immutable pair of spinner filter and raw keyword text, used as the request passed to the
     * listener.
     */
    public static class ContactFilter {
        private final LightContact.Filter filter;
        private final String originalKeyword;

        public ContactFilter(LightContact.Filter filter, String originalKeyword) {
            this.filter = filter;
            this.originalKeyword = originalKeyword;
        }

        public String getOriginalKeyword() {
            return originalKeyword;
        }

        public LightContact.Filter getFilter() {
            return filter;
        }

        /**
         * Null-safe equality on both fields: two nulls match and a null never matches a value. So
         * a null keyword and "" differ, while ("", f) equals ("", f) when the filters are equal.
         */
        public boolean isEqualTo(ContactFilter another) {
            return (another != null) &&
                    ((this.originalKeyword == null && another.originalKeyword == null) || (this.originalKeyword != null && another.originalKeyword != null && this.originalKeyword.equals(another.originalKeyword))) &&
                    ((this.filter == null && another.filter == null) || (this.filter != null && another.filter != null && this.filter.equals(another.filter)));
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + " [" + filter + " | " + originalKeyword + "]";
        }
    }
}
