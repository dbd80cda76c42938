/*
 * Shows one numeric customization field and keeps what is typed in the nested Model. The row
 * inflates a text layout, limits input to numbers, and registers itself as both the field's
 * editor-action listener and its TextWatcher, so every keystroke copies the text into
 * Model.userDefinedValue. A DONE, NEXT or PREVIOUS action normalises the number, commits it, calls
 * the model's onChanged, and then passes the action on to an optional outside listener. The row
 * joins the model's related views in setModel and on attach, and leaves them on detach;
 * notifyUIForMissingCustomization uses them to focus each attached number field.
 */
package com.vellevia.android.vellevia_overview.rows;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.custom_views.LimitedEditTextWIthEraseAndCheckButton;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.android.utils.UiUtils;

/**
 * View number row in section customization.
 *
 * Only numbers can be entered into the textbox.
 */
public class VelleviaOverviewCustomizationRowNumber extends LinearLayout implements
        VelleviaOverviewCustomizationRowIf<VelleviaOverviewCustomizationRowNumber.Model>,
        TextView.OnEditorActionListener,
        TextWatcher {

    /**
     * Row index as given by setPosition; nothing in this class changes it otherwise.
     */
    private int position;
    private LimitedEditTextWIthEraseAndCheckButton textView;
    private Model model;
    /**
     * Outside listener that receives each editor action after this row has handled it; null means
     * there is none.
     */
    private TextView.OnEditorActionListener onEditorActionListener;

    public VelleviaOverviewCustomizationRowNumber(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public VelleviaOverviewCustomizationRowNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VelleviaOverviewCustomizationRowNumber(Context context) {
        super(context);
        init();
    }

    public LimitedEditTextWIthEraseAndCheckButton getTextView() {
        return textView;
    }

    /**
     * Shared by all three constructors. The layout must contain a view with id text of type
     * LimitedEditTextWIthEraseAndCheckButton, or the cast fails. Registering this row as both
     * listeners is what keeps the model in step with the field.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.v4_7_vellevia_overview_customization_row_text, this, true);
        textView = (LimitedEditTextWIthEraseAndCheckButton) findViewById(R.id.text);
        textView.setInputType(InputType.TYPE_CLASS_NUMBER);
        textView.setSingleLine(false);
        textView.setHintTextColor(getResources().getColor(R.color.v3_333333));
        UiUtils.fixFont(textView, TypeFaces.createDefaultLight(getContext()), 40, R.color.v3_333333, getContext());
        textView.setOnEditorActionListener(this);
        textView.addTextChangedListener(this);
    }

    @Override
    public void setModel(Model model) {
        // Only joins the model's related views and does not fill the field, so updateUI must be
        // called afterwards to show the limit, hint and value.
        this.model = model;
        if(this.model != null){
            this.model.addRelatedView(this);
        }
    }

    @Override
    public void updateUI() {
        if(model != null){
            textView.setMaxTextSize(model.getMaxLength());
            textView.setHint(model.getLabel());
            // Setting the text fires this row's TextWatcher, which writes the same string back
            // into the model.
            textView.setText(model.getUserDefinedValue());

        }else{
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
        // Registering again on attach means a row that was detached and then reattached is reached
        // once more by notifyUIForMissingCustomization.
        if(model != null){
            model.addRelatedView(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if(model != null){
            model.removeRelatedView(this);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Stores the outer listener instead of replacing the field's own listener, so this row's
     * handling always runs first.
     */
    public void setOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener) {
        this.onEditorActionListener = onEditorActionListener;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if(v!=null)
        {
            try {
                // Runs on every editor action, not only the committing ones. For example, "007"
                // parses to 7 and is written back as "7"; the new text also reaches the model
                // through the TextWatcher.
                v.setText(Integer.toString(Integer.parseInt(v.getText().toString())));
            } catch (NumberFormatException e) {
                // empty or out-of-range input is left as typed
            }
        }
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
                || actionId == EditorInfo.IME_ACTION_PREVIOUS) {
            if (model != null){
                model.setUserDefinedValue(textView.getText().toString());
                // The row is removed from the related views while onChanged runs and is added back
                // afterwards, so onChanged never finds this row among them.
                model.removeRelatedView(this);
                model.onChanged(this);
                model.addRelatedView(this);
            }
        }
        if(onEditorActionListener != null){
            onEditorActionListener.onEditorAction(v, actionId, event);
        }

        // Returning true marks the action as consumed, so the TextView does not do its default
        // handling, such as moving focus on NEXT.
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (model != null) {
            // afterTextChanged stores the same string again, so the model holds the latest text
            // even if no editor action ever commits it.
            model.setUserDefinedValue(s.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (model != null) {
            model.setUserDefinedValue(s.toString());
        }
    }

    /**
     * Data for one number row. The value is kept as the raw typed string, not as an int.
     */
    public static class Model extends VelleviaOverviewCustomizationRowAbstractModel {

        private static final long serialVersionUID = -4528624158526100451L;

        private final int maxLength;
        private String userDefinedValue;

        public Model(int velleviaId, int position,
                     String label, String variable, String defaultValue, boolean isRequired, int maxLength, String userDefinedValue) {
            super(velleviaId, position, label, variable, defaultValue, isRequired);
            this.maxLength = maxLength;
            this.userDefinedValue = userDefinedValue;
        }

        @Override
        public RowFactory.RowModelIf.Type getType() {
            return RowFactory.RowModelIf.Type.VELLEVIA_OVERVIEW_CUSTOM_NUMBER;
        }

        public int getMaxLength() {
            return maxLength;
        }

        public String getUserDefinedValue() {
            return userDefinedValue;
        }

        public void setUserDefinedValue(String userDefinedValue) {
            this.userDefinedValue = userDefinedValue;
        }

        @Override
        public boolean isUserDefinedValueSet() {
            // Null and "" count as unset; any other string, even " ", counts as set.
            return userDefinedValue != null && userDefinedValue.length() > 0;
        }

        @Override
        public void notifyUIForMissingCustomization() {
            // Locks relatedViews while iterating. Each attached number row requests focus in turn,
            // and other kinds of related view are skipped.
            synchronized (relatedViews){
                for(VelleviaOverviewCustomizationRowIf relatedView : relatedViews){
                    if(VelleviaOverviewCustomizationRowNumber.class.isInstance(relatedView)){
                        ((VelleviaOverviewCustomizationRowNumber)relatedView).getTextView().requestFocus();
                    }
                }
            }
        }

    }
}
