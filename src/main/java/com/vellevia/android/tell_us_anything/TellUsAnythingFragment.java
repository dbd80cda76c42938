/*
 * Shows a feedback form with name, email, subject and message, and sends it as a support ticket
 * through a scheduled background call. The subject field takes no typing: touching it opens a
 * spinner of fixed options, and the chosen option is copied into the field. Send locks the form,
 * then checks for empty fields, the email format and connectivity, in that order, before
 * scheduling DataHandler.userOpenTicket with the four strings. A failed send unlocks the form with
 * the text kept. A successful send shows a confirmation on the button, then clears the message and
 * unlocks the form.
 */
package com.vellevia.android.tell_us_anything;

import android.app.Fragment;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.ConnectivityReceiver;
import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.base.scheduling.Scheduler;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.Dialogs;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.custom_views.ButtonWithProgressIndicator;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.vellevia_overview.ActSendVellevia;
import com.vellevia.android.utils.UiUtils;
import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoFragment;

import java.io.IOException;

public class TellUsAnythingFragment extends Fragment implements NormeZoFragment,View.OnClickListener{

    /**
     * View references set in onViewCreated; they are null before it runs, so no other method may
     * use them earlier.
     */
    private EditText fullname;
    private EditText email;
    private EditText subject;
    private Spinner subject_options;
    private TextView intro_text;

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister call in onStop, so the fragment is registered with NormeZo
        // only while it is started.
        NormeZo.registerFragment(this, getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        NormeZo.unRegisterFragment(this,getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, the inflater gives no parent layout params to the layout's root; the
        // framework attaches the returned view itself.
        return inflater.inflate(R.layout.v3_tell_us_anything_fragment,null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.fullname = (EditText) view.findViewById(R.id.fullname);
        this.email = (EditText) view.findViewById(R.id.email);
        this.subject = (EditText) view.findViewById(R.id.subject);
        this.subject_options = (Spinner) view.findViewById(R.id.subject_options);
        this.intro_text= (TextView) view.findViewById(R.id.intro_text);

        // Array order is the spinner order: onItemSelected indexes this array by position, so
        // position 3 copies "Other" into the subject field.
        final String[] options = new String[]{"I have a suggestion","I have an idea for a Vellevia","Ι need help","Other"};
        ArrayAdapter<CharSequence> _adapter = new ArrayAdapter<CharSequence>(getActivity(),R.layout.my_spinner_text,options ){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Font and colour are applied only when super.getView builds a new row view; a
                // recycled convertView is returned as is.
                if(convertView==null) {
                    convertView = super.getView(position, convertView, parent);
                    TextView textView = (TextView) convertView;
                    UiUtils.fixFont(textView, TypeFaces.createDefaultLight(getContext()), 40, R.color.v3_vellevia_overview_customization_field_textcolor, getActivity());
                }
                return convertView;
            }
        };

        // Dropdown rows use their own layout, and the getView override above does not style them.
        _adapter.setDropDownViewResource(R.layout.v2_contact_filter_dropdown_entry);
        this.subject_options.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The subject text always comes from the fixed options, because typing into the
                // field is blocked further down.
                subject.setText(options[position]);
                subject.setTag(null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        this.subject_options.setAdapter(_adapter);
        // Only logs, and only when Logger.LOG is set; it does nothing to focus.
        this.subject_options.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(Logger.LOG) {
                    Logger.Log(ActSendVellevia.class, "onfocus changed listener");
                }
            }
        });

        // Non-focusable and non-clickable so the field never takes keyboard input, but still
        // enabled so disable() and enable() can toggle it like the other fields.
        this.subject.setFocusable(false);
        this.subject.setEnabled(true);
        this.subject.setClickable(false);
        // onCreateActionMode returns false, so the text selection action mode never starts and no
        // copy or paste menu appears on the subject.
        this.subject.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });
        this.subject.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each touch event on the subject opens the spinner dropdown instead. Returning
                // false leaves the event unconsumed.
                subject_options.performClick();
                return false;
            }
        });

        //we may have previously saved the fullname and/or email of the user
        fullname.setText(VelleviaSharedPreferences.getFullName(VelleviaApplication.get()));
        email.setText(VelleviaSharedPreferences.getContactEmail(VelleviaApplication.get()));

        UiUtils.fixViewSize(intro_text,520,100);
        // Set after the sizing call, so the height passed there (100) is replaced and the intro
        // text takes the height it needs.
        intro_text.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        UiUtils.fixFont(intro_text, TypeFaces.createDefaultLight(getActivity()),30, android.R.color.black, getActivity());

        // The four inputs get the same size and font. The message field is changed after the loop,
        // so the loop must come first.
        Integer[] ids = new Integer[]{R.id.fullname,R.id.email,R.id.subject,R.id.message};
        TextView tmp;
        for(int id : ids) {
            tmp = (TextView) view.findViewById(id);
            UiUtils.fixViewSize(tmp, 520, 56);
            UiUtils.fixFont(tmp, TypeFaces.createDefaultLight(getActivity()), 34, R.color.v3_support_field_default_textcolor, getActivity());
        }

        tmp = (TextView) view.findViewById(R.id.message);
        // Overrides the loop's height so the message box fills its parent. Its text colour becomes
        // black instead of the default field colour.
        tmp.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        UiUtils.fixFont(tmp, TypeFaces.createDefaultLight(getActivity()), 34, R.color.black, getActivity());

        ButtonWithProgressIndicator button = (ButtonWithProgressIndicator) view.findViewById(R.id.btn_send);
        button.setOnClickListener(this);
        // The send button gets its own width and height (520 by 70) rather than the input size.
        UiUtils.fixViewSize(button, 520, 70);

        //prevent invisible clicks to be passed through
        view.setClickable(true);
        // Root-view clicks reach onClick's default branch, which hides the keyboard.
        view.setOnClickListener(this);
}

    /**
     * Locks the send button and all four inputs while a send is being checked or is in flight. It
     * needs getView() to be non-null.
     */
    private void disable() {
        View v = getView().findViewById(R.id.btn_send);
        v.setEnabled(false);
        v.setClickable(false);
        int[] ids = new int[]{R.id.fullname,R.id.email,R.id.subject,R.id.message};
        for(int id : ids) {
            getView().findViewById(id).setEnabled(false);
        }
    }

    /**
     * Reverses disable(). Every path out of a send attempt that does not reach success calls it,
     * directly or after the network call.
     */
    public void  enable(){
        View v = getView().findViewById(R.id.btn_send);
        v.setEnabled(true);
        v.setClickable(true);
        int[] ids = new int[]{R.id.fullname,R.id.email,R.id.subject,R.id.message};
        for(int id : ids) {
            getView().findViewById(id).setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        // Two cases: the send button, and any other view registered with this listener, which here
        // is the root view.
        switch (v.getId()) {
            case R.id.btn_send: {
                // Locking first means a second tap cannot start another send while the fields are
                // checked or the call runs.
                disable();
                // Values are read from the views at click time and held as finals, so the
                // background call sends this snapshot even if the fields change later.
                final String fullname = ((TextView) getView().findViewById(R.id.fullname)).getText().toString();
                final String email = ((TextView) getView().findViewById(R.id.email)).getText().toString();
                final String subject = ((TextView) getView().findViewById(R.id.subject)).getText().toString();
                final String message = ((TextView) getView().findViewById(R.id.message)).getText().toString();
                // Any empty field fails first. For example, a filled form with an empty message
                // gets the validation dialog, and the email is never checked.
                if (CommonUtils.isEmptyOrNull(fullname) || CommonUtils.isEmptyOrNull(email) || CommonUtils.isEmptyOrNull(subject) || CommonUtils.isEmptyOrNull(message)) {
                    String errorTitle = getString(R.string.v2_5_support_validation_error_title);
                    String errorBody = getString(R.string.v2_5_support_validation_error_body);
                    Dialogs.showWarningDialog(errorTitle, errorBody, getActivity());
                    enable();

                } else if (!CommonUtils.isValidEmail(email)) {
                    String errorTitle = getString(R.string.v2_5_support_validation_error_title);
                    String errorBody = getString(R.string.v2_email_error);
                    Dialogs.showWarningDialog(errorTitle, errorBody, getActivity());
                    enable();

                } else if (!ConnectivityReceiver.isConnected()) {
                    Dialogs.simpleNoInternet(getActivity());
                    enable();

                } else {
                    final ButtonWithProgressIndicator button = (ButtonWithProgressIndicator) getView().findViewById(R.id.btn_send);
                    // Progress runs until one of the main-thread callbacks below calls
                    // stopProgress.
                    button.startProgress();

                    // Scheduled with a delay of 0. getActivity() returns the hosting activity, or
                    // null once the fragment is detached; the callbacks check for null before
                    // posting to the main thread.
                    Scheduler.schedule(new Scheduler.APICall() {
                        @Override
                        protected BetterActivity getActivity() {
                            return (BetterActivity) TellUsAnythingFragment.this.getActivity();
                        }

                        @Override
                        public void _run() {

                            try {
                                // getUid() and getAccessToken() come from the APICall base. Any
                                // exception goes to the failure branch; only a normal return
                                // reaches the success block.
                                DataHandler.userOpenTicket(getUid(), getAccessToken(), fullname, email, subject, message);

                            } catch (Exception exception) {
                                try {
                                    if (Logger.LOG) {
                                        Logger.report(TellUsAnythingFragment.class, "onClick", exception);
                                    }
                                    // IOException is treated as lost connectivity,
                                    // BusinessException goes to its handler, and anything else is
                                    // reported as a bug.
                                    if (exception instanceof IOException) {
                                        showNoInternetMessageAndCancel();
                                    } else if (exception instanceof BusinessException) {
                                        BusinessException be = (BusinessException) exception;
                                        handleBusinessException(be);
                                    } else {
                                        //bug
                                        BugHandler.sendException(exception);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }
                                // Not sent: the form is given back with the user's text, and no
                                // success is shown.
                                if (getActivity() != null) {
                                    CommonUtils.runOnMainThread(getActivity(), new Runnable() {
                                        @Override
                                        public void run() {
                                            if (getView() != null) {
                                                ((ButtonWithProgressIndicator) getView().findViewById(R.id.btn_send)).stopProgress();
                                                enable();
                                            }
                                        }
                                    });
                                }
                                // Returning here keeps the success block from running after a
                                // failure.
                                return;
                            }
                            try {
                                //if user hasn't navigate to another activity
                                if (getActivity() != null) {
                                    CommonUtils.runOnMainThread(getActivity(), new Runnable() {
                                        @Override
                                        public void run() {
                                            // Exceptions thrown in this runnable are reported to
                                            // BugHandler instead of leaving it.
                                            try {
                                                if (Logger.LOG) {
                                                    Logger.Log(TellUsAnythingFragment.class, "onClick", "finally / run main");
                                                }
                                                ButtonWithProgressIndicator button = (ButtonWithProgressIndicator) getView().findViewById(R.id.btn_send);
                                                button.stopProgress();

                                                // The success text replaces the button label; the
                                                // delayed task below puts the normal send label
                                                // back.
                                                String text = getString(R.string.v2_5_support_send_success);
                                                button.setText(text);

                                                // After 3000 ms (3 s) of showing the success text,
                                                // the message is cleared, the subject reset to the
                                                // selected spinner option, the label
                                                // restored and the form re-enabled. Name and email
                                                // are kept for the next message.
                                                button.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Runs the reset through the activity's main-thread
                                                        // helper, after the delay set below.
                                                        CommonUtils.runOnMainThread(getActivity(), new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {
                                                                    // The subject goes back to the current spinner
                                                                    // option, so text from before the send is
                                                                    // overwritten. With no selection, it becomes an
                                                                    // empty string.
                                                                    Object selected = subject_options.getSelectedItem();
                                                                    ((EditText) getView().findViewById(R.id.subject)).setText(selected == null ? "" : selected.toString());
                                                                    ((EditText) getView().findViewById(R.id.message)).setText("");
                                                                    ButtonWithProgressIndicator button = (ButtonWithProgressIndicator) getView().findViewById(R.id.btn_send);
                                                                    button.setText(getString(R.string.v2_5_support_send));

                                                                    enable();

                                                                } catch (Exception e) {
                                                                    // Errors from the reset are only logged, and only
                                                                    // when Logger.LOG is set.
                                                                    if (Logger.LOG) {
                                                                        Logger.report(TellUsAnythingFragment.class, "onClick#send#postDelayer", e);
                                                                    }
                                                                }
                                                            }
                                                        });
                                                    }
                                                }, 3000);
                                            } catch (Exception e) {
                                                BugHandler.sendException(e);
                                            }
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 0);
                }
            }break;
            default: {
                // Hides the soft keyboard when the user taps outside the inputs.
                CommonUtils.hideKeyboard(getActivity(),getView());
            }break;
        }
    }
}
