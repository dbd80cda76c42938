/*
 * Shows one choice row whose value is picked from a fixed list held in the model's default value.
 * The row displays either the label or the chosen value, and a tap builds a single-choice dialog
 * from getPotentialValues. Picking an item stores the value, redraws this row, notifies the model
 * with this row as the source and then reports IME_ACTION_NEXT to an outer listener. As with the
 * card row, the view registers with the model in setModel and on attach, and unregisters on
 * detach. The model can also open the dialog itself through notifyUIForMissingCustomization.
 */
package com.vellevia.android.vellevia_overview.rows;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.custom_views.LimitedTextViewWIthEraseAndCheckButton;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.android.utils.UiUtils;

/**
 * View the list item in the section customization: one of the values given in the field's
 * default. The row shows the label until a value is picked; a tap opens the choice.
 */
public class VelleviaOverviewCustomizationRowList extends LinearLayout implements
        VelleviaOverviewCustomizationRowIf<VelleviaOverviewCustomizationRowList.Model>,
        View.OnClickListener {

    private int position;
    private LimitedTextViewWIthEraseAndCheckButton textView;
    private Model model;
    /**
     * Not an editor itself; this listener only gets the synthetic Next action after a pick.
     */
    private TextView.OnEditorActionListener onEditorActionListener;

    public VelleviaOverviewCustomizationRowList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public VelleviaOverviewCustomizationRowList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VelleviaOverviewCustomizationRowList(Context context) {
        super(context);
        init();
    }

    public LimitedTextViewWIthEraseAndCheckButton getTextView() {
        return textView;
    }

    private void init() {
        // The inflated layout must contain a view with id text of the limited text view type, or
        // the cast below fails.
        LayoutInflater.from(getContext()).inflate(R.layout.v4_7_vellevia_overview_customization_row_list, this, true);
        textView = (LimitedTextViewWIthEraseAndCheckButton) findViewById(R.id.text);
        UiUtils.fixFont(textView, TypeFaces.createDefaultLight(getContext()), 40, R.color.v3_333333, getContext());
        // Tapping the text, not the whole row, opens the choice.
        textView.setClickable(true);
        textView.setOnClickListener(this);
    }

    @Override
    public void setModel(Model model) {
        this.model = model;
        // Draws before registering; a null model reaches the debug-only throw in updateUI.
        updateUI();
        if (this.model != null) {
            this.model.addRelatedView(this);
        }
    }

    @Override
    public void updateUI() {
        if (model != null) {
            // A value equal to the label counts as unset, so the row then shows the label without
            // the check.
            if (model.isUserDefinedValueSet()) {
                textView.setText(model.getUserDefinedValue());
                textView.showCheck();
            } else {
                textView.setText(model.getLabel());
            }
        } else {
            DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected state where model is null!!");
        }
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration follows the window lifetime, so rows that are off screen are not redrawn by
        // the model.
        if (model != null) {
            model.addRelatedView(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (model != null) {
            model.removeRelatedView(this);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Told with IME_ACTION_NEXT once a value is picked, so the screen moves on to the next field.
     */
    public void setOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener) {
        this.onEditorActionListener = onEditorActionListener;
    }

    @Override
    public void onClick(View v) {
        if (model == null) {
            return;
        }
        // Final so that the dialog callback can index the same array the dialog shows.
        final String[] values = model.getPotentialValues();
        int checked = -1;
        for (int i = 0; i < values.length; i++) {
            // Finds the current pick to pre-check it; with choices Red and Blue and value Blue,
            // checked becomes 1. A null or unknown value leaves -1, so no item is checked.
            if (values[i].equals(model.getUserDefinedValue())) {
                checked = i;
                break;
            }
        }
        new AlertDialog.Builder(getContext())
                .setTitle(model.getLabel())
                .setSingleChoiceItems(values, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismisses first, then stores the value and redraws this row directly
                        // before onChanged, with this row passed as the source.
                        dialog.dismiss();
                        model.setUserDefinedValue(values[which]);
                        updateUI();
                        model.onChanged(VelleviaOverviewCustomizationRowList.this);
                        if (onEditorActionListener != null) {
                            // A synthetic Next action with no KeyEvent, so the outer listener must
                            // accept a null event.
                            onEditorActionListener.onEditorAction(textView, EditorInfo.IME_ACTION_NEXT, null);
                        }
                    }
                })
                .show();
    }

    public static class Model extends VelleviaOverviewCustomizationRowAbstractModel {

        private static final long serialVersionUID = -1956420387127503114L;

        private String userDefinedValue;

        public Model(int velleviaId, int position,
                     String label, String variable, String defaultValue, boolean isRequired, String userDefinedValue) {
            // Unlike the card model, the variable is passed in by the caller.
            super(velleviaId, position, label, variable, defaultValue, isRequired);
            this.userDefinedValue = userDefinedValue;
        }

        @Override
        public RowFactory.RowModelIf.Type getType() {
            return RowFactory.RowModelIf.Type.VELLEVIA_OVERVIEW_CUSTOM_LIST;
        }

        public String getUserDefinedValue() {
            return userDefinedValue;
        }

        public void setUserDefinedValue(String userDefinedValue) {
            this.userDefinedValue = userDefinedValue;
        }

        /**
         * The default holds the values as a JSON-array-like string. Brackets and quotes are
         * stripped and the rest is split on commas, e.g. ["Red","Blue"] gives Red and Blue. An
         * empty default gives one empty value, never an empty array.
         */
        public String[] getPotentialValues() {
            String values = getDefaultValue() == null ? "" : getDefaultValue();
            // Whitespace is kept: ["Red", "Blue"] gives "Red" and " Blue", and the dialog shows
            // the leading space.
            return values.replace("[", "").replace("]", "").replace("\"", "").split(",");
        }

        /**
         * The label is what the row shows before a choice, so it counts as no choice.
         */
        @Override
        public boolean isUserDefinedValueSet() {
            return userDefinedValue != null && userDefinedValue.length() > 0 && !userDefinedValue.equals(getLabel());
        }

        /**
         * Opens the choice on the rows that show this model.
         */
        @Override
        public void notifyUIForMissingCustomization() {
            // Locks the view set shared with add and remove, so the performClick calls run while
            // the lock is held.
            synchronized (relatedViews) {
                for (VelleviaOverviewCustomizationRowIf relatedView : relatedViews) {
                    if (VelleviaOverviewCustomizationRowList.class.isInstance(relatedView)) {
                        ((VelleviaOverviewCustomizationRowList) relatedView).getTextView().performClick();
                    }
                }
            }
        }
    }
}
