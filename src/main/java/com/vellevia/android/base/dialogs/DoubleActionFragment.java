/*
 * Shows a two-button question dialog whose content comes from one static slot shared by every
 * instance. A caller stores a model with addModel, can check it with hasPending, and must call
 * setModel before onStart, because fix reads the model while styling and filling the views.
 * onStart wires the click listeners and lays out the dialog. A button tap consumes the model and
 * either removes the fragment and routes to the button's action, or first posts the answer through
 * UserCallbackTask and closes only if that succeeds. The answerGiven flag, guarded by the
 * fragment's own monitor, lets one answer through at a time and is cleared for question taps,
 * failed callbacks and offline cancels.
 */
package com.vellevia.android.base.dialogs;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.routing.AppUrlHandler;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.custom_views.ButtonWithProgressIndicator;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.tasks.AsyncWaitingNetworkTask;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.DoubleActionModel;

import java.io.IOException;

public class DoubleActionFragment extends Fragment implements View.OnClickListener {

    /**
     * Replaced only by addModel with a non-null, unconsumed model and never cleared here, so
     * hasPending turns false only through consume().
     */
    private static DoubleActionModel latestDialog = null;

    /*
    * Orientation of the container
    * */
    private boolean isPortrait = true;
    /**
     * Set by the first accepted click and cleared when that click does not end the dialog; every
     * read and write happens inside a block synchronized on this fragment.
     */
    private boolean answerGiven = false;

    /**
     * Null until setModel runs; fix, onClick and UserCallbackTask dereference it.
     */
    private DoubleActionModel model;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's XML layout parameters are not resolved
        // against the container.
        final View view = inflater.inflate(R.layout.v2_5_double_action_dialog, null);
        return view;
    }

    private void fix() {
        // Does nothing once the view or activity is gone; the model getters further down still
        // require setModel to have run.
        if (getView() != null && getActivity() != null) {

            final View modal = getView().findViewById(R.id.modal);
            UiUtils.fixViewSize(modal, 560, 1);
            // Assigned after fixViewSize, so the modal's height follows its content whatever
            // height that call set.
            modal.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            final TextView title = (TextView) getView().findViewById(R.id.title);
            title.setTypeface(TypeFaces.createDefaultRegular(getActivity()));
            UiUtils.fixFontSize(title, 48);
            UiUtils.fixViewSize(title, 450, 1);
            title.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
            layoutParams.leftMargin = UiUtils.toAndroidLength(55);
            // Mirroring the left margin keeps the title's side insets equal.
            layoutParams.rightMargin = layoutParams.leftMargin;

            final TextView question = (TextView) getView().findViewById(R.id.question);
            question.setTypeface(TypeFaces.createDefaultRegular(getActivity()));
            UiUtils.fixFontSize(question, 36);
            UiUtils.fixViewSize(question, 450, 1);
            question.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            layoutParams = (ViewGroup.MarginLayoutParams) question.getLayoutParams();
            layoutParams.leftMargin = UiUtils.toAndroidLength(55);
            layoutParams.rightMargin = layoutParams.leftMargin;

            // Both buttons get the same font and colour; only the outer margin, left for btn_left
            // and right for btn_right, differs.
            for (int btnResId : new int[]{R.id.btn_left, R.id.btn_right}) {
                final ButtonWithProgressIndicator btn = (ButtonWithProgressIndicator) getView().findViewById(btnResId);
                btn.setTypeface(TypeFaces.createDefaultRegular(getActivity()));
                btn.setTextColor(getResources().getColor(R.color.white));
                UiUtils.fixFontSize(btn, 36);
                layoutParams = (ViewGroup.MarginLayoutParams) btn.getLayoutParams();
                if (btnResId == R.id.btn_left)
                    layoutParams.leftMargin = UiUtils.toAndroidLength(20);
                else {
                    layoutParams.rightMargin = UiUtils.toAndroidLength(20);
                }
            }

            final View btn_close = getView().findViewById(R.id.btn_close);
            UiUtils.fixViewSize(btn_close, 40, 40);
            layoutParams = (ViewGroup.MarginLayoutParams) btn_close.getLayoutParams();
            // Negative margins move the close button out past the position its layout would
            // otherwise give it.
            layoutParams.leftMargin = -UiUtils.toAndroidLength(50);
            layoutParams.bottomMargin = -UiUtils.toAndroidLength(20);

            final View buttons_wrapper = getView().findViewById(R.id.buttons_wrapper);
            UiUtils.fixViewSize(buttons_wrapper, 560, 110);

            // Text is filled in only after the styling above, from the model's title, text and two
            // captions.
            final TextView titleText = (TextView) getView().findViewById(R.id.title);
            titleText.setText(model.getTitle());

            final TextView questionText = (TextView) getView().findViewById(R.id.question);
            questionText.setText(model.getText());

            final ButtonWithProgressIndicator btn = (ButtonWithProgressIndicator) getView().findViewById(R.id.btn_left);
            btn.setText(model.getButton1Caption());

            final ButtonWithProgressIndicator btn_ = (ButtonWithProgressIndicator) getView().findViewById(R.id.btn_right);
            btn_.setText(model.getButton2Caption());
        }
    }

    private void addListeners() {
        if (getView() != null) {
            // question_container is registered as well, so its taps reach onClick, which treats
            // them as non-answers.
            for (int btnId : new int[]{R.id.btn_left, R.id.btn_right, R.id.btn_close, R.id.question_container})
                getView().findViewById(btnId).setOnClickListener(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        addListeners();
        // A layout failure does not escape onStart: when Logger.LOG is set it goes to DebugUtils,
        // otherwise it is reported to BugHandler.
        try {
            fix();
        } catch (Exception e) {
            if (Logger.LOG)
                DebugUtils.throwIllegalStateInCaseOfDebug(e);
            else
                BugHandler.sendException(e);
        }
    }

    /**
     * Takes no model argument: it copies whatever latestDialog holds at call time, which may be
     * null.
     */
    public void setModel(final boolean isPortrait) {
        model = latestDialog;
        this.isPortrait = isPortrait;
    }

    private void removeFromActivity() {
        if (getActivity() != null) {
            getActivity()
                    .getFragmentManager()
                    .beginTransaction()
                    .remove(this)
                    .commit();
        }
    }

    /**
     * Posted to the main thread because the task callbacks call it; views that are not
     * ButtonWithProgressIndicator are ignored.
     */
    private void startProgress(View button) {
        if (button instanceof ButtonWithProgressIndicator) {
            final ButtonWithProgressIndicator _button = (ButtonWithProgressIndicator) button;
            CommonUtils.runOnMainThread(getActivity(), new Runnable() {
                @Override
                public void run() {
                    _button.startProgress();
                }
            });
        }
    }

    private void stopProgress(View button) {
        if (button instanceof ButtonWithProgressIndicator) {
            final ButtonWithProgressIndicator _button = (ButtonWithProgressIndicator) button;
            CommonUtils.runOnMainThread(getActivity(), new Runnable() {
                @Override
                public void run() {
                    _button.stopProgress();
                }
            });
        }
    }


    private void handleButton(final ButtonWithProgressIndicator button, String value, final String action) {
        try {
            // The trailing else belongs to this outer if. Example: value "1" with a callback code
            // goes to the network task; an empty value or an empty callback code closes the dialog
            // locally and routes to the action only if it is non-empty.
            if (CommonUtils.isEmptyOrNull(value) || CommonUtils.isEmptyOrNull(model.getCallbackCode()))
                if (!CommonUtils.isEmptyOrNull(action)) {
                    removeFromActivity();
                    AppUrlHandler.get().gotoUrl(action, (BetterActivity) getActivity());
                } else {
                    removeFromActivity();
                }
            else {
                new UserCallbackTask() {
                    @Override
                    protected void _onPreExecute() {
                        startProgress(button);
                        super._onPreExecute();
                    }

                    @Override
                    protected void _onPostExecute(Void result) {
                        stopProgress(button);
                        super._onPostExecute(result);
                        // The dialog closes and the action runs only when the callback succeeded.
                        // After a failure the buttons answer again, so the user can retry or close.
                        if (!hasError()) {
                            removeFromActivity();
                            if (!CommonUtils.isEmptyOrNull(action)) {
                                AppUrlHandler.get().gotoUrl(action, (BetterActivity) getActivity());
                            }
                        } else {
                            // Clearing the flag lets the user tap again to retry or close.
                            synchronized (DoubleActionFragment.this) {
                                answerGiven = false;
                            }
                        }
                    }

                    @Override
                    protected void onNoInternetMessageAndCancel() {
                        // Not sent while offline: the buttons answer again.
                        synchronized (DoubleActionFragment.this) {
                            answerGiven = false;
                        }
                    }
                }.executeIt(value);
            }
        } catch (Exception e) {
            BugHandler.sendException(e);
        }
    }


    @Override
    public void onClick(View v) {
        // Clicks that arrive after the fragment is detached are dropped.
        if (getView() != null && isAdded()) {

            // Claiming the flag atomically before the switch means a second tap on any button, or
            // on close, is ignored until the flag is cleared.
            synchronized (this) {
                if (answerGiven) return;
                answerGiven = true;
            }
            switch (v.getId()) {
                case R.id.question_container:
                    // tapping the question itself is not an answer
                    synchronized (this) {
                        answerGiven = false;
                    }
                    break;
                case R.id.btn_close:
                    // Consumed before acting, so hasPending reports false even if the callback
                    // later fails.
                    model.consume();
                    removeFromActivity();
                    break;
                case R.id.btn_left:
                    model.consume();
                    final String value = model.getButton1Value();
                    final String localAction = model.getButton1Action();
                    // The cast relies on the layout's btn_left and btn_right being
                    // ButtonWithProgressIndicator views, which fix also assumes.
                    handleButton((ButtonWithProgressIndicator) v, value, localAction);
                    break;
                case R.id.btn_right:
                    model.consume();
                    final String value1 = model.getButton2Value();
                    final String localAction1 = model.getButton2Action();
                    handleButton((ButtonWithProgressIndicator) v, value1, localAction1);
                    break;
            }
        }
    }


    /**
     * True only while a stored model exists and has not been consumed.
     */
    public static boolean hasPending() {
        return latestDialog != null && !latestDialog.isConsumed();
    }

    public static void addModel(DoubleActionModel dialog) {
        // Null or already consumed models are ignored, and the previous model stays in place.
        if (dialog != null && !dialog.isConsumed())
            latestDialog = dialog;
    }

    /**
     * Posts the chosen button value to the model's callback code, using the enclosing fragment's
     * activity and model.
     */
    class UserCallbackTask extends AsyncWaitingNetworkTask<String, Void, Void, BetterActivity> {


        @Override
        protected BetterActivity getActivity() {
            return (BetterActivity) DoubleActionFragment.this.getActivity();
        }

        @Override
        protected boolean isBackground() {
            return true;
        }

        @Override
        protected Void _doInBackground(String... params) throws IOException, BusinessException {
            // The value is spliced in unquoted, so it must already be JSON: "1" gives {"answer":
            // 1}, while text needs its own quotes.
            DataHandler.userCallback(getUid(), getAccessToken(), model.getCallbackCode(),
                    "{\"answer\": " + params[0] + "}");
            return null;
        }
    }

}
