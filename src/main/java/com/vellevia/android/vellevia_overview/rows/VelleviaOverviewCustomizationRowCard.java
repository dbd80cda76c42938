/*
 * Shows one editable card-message row and keeps its text in a shared Model that several row views
 * may display at once. Inflating the text-row layout in init sets up the field, and setModel then
 * binds a Model and fills the field through updateUI. Each keystroke is copied into the model by
 * the TextWatcher callbacks without notifying anyone. An IME Done, Next or Previous action also
 * publishes the change through the model and then passes the action to an outer listener. The row
 * registers with its model while attached to a window and unregisters on detach, so only live rows
 * are redrawn.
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
 * View the optional card message in the section customization. It uses the text row's layout and
 * model syncing; the label is the hint and the length is the card limit.
 */
public class VelleviaOverviewCustomizationRowCard extends LinearLayout implements
        VelleviaOverviewCustomizationRowIf<VelleviaOverviewCustomizationRowCard.Model>,
        TextView.OnEditorActionListener,
        TextWatcher {

    /**
     * Slot index given by the row list; it is only stored and handed back.
     */
    private int position;
    private LimitedEditTextWIthEraseAndCheckButton textView;
    private Model model;
    /**
     * Outer listener that gets every editor action after this row has handled it, for example to
     * move focus to the next field.
     */
    private TextView.OnEditorActionListener onEditorActionListener;

    public VelleviaOverviewCustomizationRowCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public VelleviaOverviewCustomizationRowCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VelleviaOverviewCustomizationRowCard(Context context) {
        super(context);
        init();
    }

    public LimitedEditTextWIthEraseAndCheckButton getTextView() {
        return textView;
    }

    private void init() {
        // Attaches the inflated children to this LinearLayout, so the field with id text must
        // exist in that layout for the cast below.
        LayoutInflater.from(getContext()).inflate(R.layout.v4_7_vellevia_overview_customization_row_text, this, true);
        textView = (LimitedEditTextWIthEraseAndCheckButton) findViewById(R.id.text);
        // Multi-line with sentence capitalisation; setSingleLine(false) below keeps the field from
        // being forced back to one line.
        textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        textView.setSingleLine(false);
        textView.setHintTextColor(getResources().getColor(R.color.v3_333333));
        UiUtils.fixFont(textView, TypeFaces.createDefaultLight(getContext()), 40, R.color.v3_333333, getContext());
        // The row itself listens to the field, so the model must be set before the user types;
        // with no model, edits stay only in the field.
        textView.setOnEditorActionListener(this);
        textView.addTextChangedListener(this);
    }

    @Override
    public void setModel(Model model) {
        this.model = model;
        // Fills the field before registering, so the row is drawn even if it is never attached; a
        // null model reaches the debug-only throw in updateUI.
        updateUI();
        if (this.model != null) {
            this.model.addRelatedView(this);
        }
    }

    @Override
    public void updateUI() {
        if (model != null) {
            // Limit and hint come from the model, then the text. setText fires the TextWatcher,
            // which writes the same value straight back into the model.
            textView.setMaxTextSize(model.getMaxLength());
            textView.setHint(model.getLabel());
            textView.setText(model.getUserDefinedValue());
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
        // Re-registers after a detach, for example when a recycled row is shown again, so model
        // changes reach it once more.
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

    public void setOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener) {
        this.onEditorActionListener = onEditorActionListener;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
                || actionId == EditorInfo.IME_ACTION_PREVIOUS) {
            // The value is stored first so that listeners reached through onChanged read the final
            // text.
            if (model != null) {
                model.setUserDefinedValue(textView.getText().toString());
                // The row leaves the model's views while onChanged runs, so the model does not
                // call updateUI on this row and reset the text being edited with setText; it
                // rejoins right after.
                model.removeRelatedView(this);
                model.onChanged(this);
                model.addRelatedView(this);
            }
        }
        if (onEditorActionListener != null) {
            onEditorActionListener.onEditorAction(v, actionId, event);
        }
        // Always consumes the action, whatever the outer listener returns, so the field's default
        // IME handling does not run.
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (model != null) {
            // Stores on every change without calling onChanged; other views of the model see the
            // text only after an editor action.
            model.setUserDefinedValue(s.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (model != null) {
            model.setUserDefinedValue(s.toString());
        }
    }

    public static class Model extends VelleviaOverviewCustomizationRowAbstractModel {

        private static final long serialVersionUID = 3391738655124872706L;

        /**
         * The card goes out under this key, as it always has.
         */
        private static final String CARD_VAR = "card";

        /**
         * The card message is limited to 140 characters.
         */
        private static final int MAX_LENGTH = 140;

        private String userDefinedValue;

        public Model(int velleviaId, int position,
                     String label, String defaultValue, boolean isRequired, String userDefinedValue) {
            // The card always uses the fixed CARD_VAR as its variable, so callers pass no variable
            // of their own.
            super(velleviaId, position, label, CARD_VAR, defaultValue, isRequired);
            this.userDefinedValue = userDefinedValue;
        }

        @Override
        public RowFactory.RowModelIf.Type getType() {
            return RowFactory.RowModelIf.Type.VELLEVIA_OVERVIEW_CUSTOM_CARD;
        }

        public int getMaxLength() {
            return MAX_LENGTH;
        }

        public String getUserDefinedValue() {
            return userDefinedValue;
        }

        public void setUserDefinedValue(String userDefinedValue) {
            this.userDefinedValue = userDefinedValue;
        }

        @Override
        public boolean isUserDefinedValueSet() {
            // An empty string counts as not set, the same as null.
            return userDefinedValue != null && userDefinedValue.length() > 0;
        }

        @Override
        public void notifyUIForMissingCustomization() {
            // Locks the view set that addRelatedView and removeRelatedView change, so attach and
            // detach cannot alter it during the loop; only card rows get focus.
            synchronized (relatedViews) {
                for (VelleviaOverviewCustomizationRowIf relatedView : relatedViews) {
                    if (VelleviaOverviewCustomizationRowCard.class.isInstance(relatedView)) {
                        ((VelleviaOverviewCustomizationRowCard) relatedView).getTextView().requestFocus();
                    }
                }
            }
        }
    }
}
