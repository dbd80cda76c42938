/*
 * Shows a support form with name, email, subject and message, pre-filling the first two from
 * stored preferences, and sends it as a support ticket on a background call. A tap on Send locks
 * the form, validates the fields on the UI thread and then schedules the network call. Its result
 * comes back through posts to the main thread, which either unlock the form with the user's text
 * kept or show a success label that reverts after three seconds. Taps anywhere else on the root
 * view only hide the keyboard. The form is registered with the SDK only between onStart and
 * onStop.
 */
package com.vellevia.android.help;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import com.vellevia.android.utils.UiUtils;
import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoFragment;

import java.io.IOException;

public class SupportFragment extends Fragment implements NormeZoFragment, View.OnClickListener {

    /**
     * NormeZo is registered while the fragment is started and unregistered in onStop, so the two
     * calls stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();
        NormeZo.registerFragment(this, getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        NormeZo.unRegisterFragment(this, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Inflating with a null parent means the layout_* attributes on the XML root are not
        // resolved against the container, so the root's sizing is left to whoever attaches the
        // view.
        final View rsl = inflater.inflate(R.layout.v2_5_support_fragment, null);
        return rsl;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) view.findViewById(R.id.fullname)).setText(VelleviaSharedPreferences.getFullName(VelleviaApplication.get()));
        ((TextView) view.findViewById(R.id.email)).setText(VelleviaSharedPreferences.getContactEmail(VelleviaApplication.get()));

        {
        // The intro text first gets the shared 520 by 56 sizing, then its height is overwritten
        // with WRAP_CONTENT so longer copy can grow; swapping these two steps would let the fixed
        // height win.
        View rsl = view.findViewById(R.id.intro_text);
        UiUtils.fixViewSize(rsl, 520, 56);
        rsl.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        ((TextView) rsl).setTypeface(TypeFaces.createDefaultRegular(VelleviaApplication.get()));
        }

        // The four form fields share one size and light font in the default field colour; any
        // field added here should also be added to the id lists in disable and enable.
        int[] ids = {
                R.id.fullname,
                R.id.email,
                R.id.subject,
                R.id.message
        };

        for (int id : ids)
        {
            TextView rsl = (TextView) view.findViewById(id);
            UiUtils.fixViewSize(rsl, 520, 56);
            UiUtils.fixFont(rsl, TypeFaces.createDefaultLight(getActivity()), 34,
                            R.color.v3_support_field_default_textcolor, getActivity());
        }

        {
            // Runs after the loop on purpose: the message box replaces the shared sizing and
            // colour with a MATCH_PARENT height and black text.
            TextView rsl = (TextView) view.findViewById(R.id.message);
            rsl.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            UiUtils.fixFont(rsl, TypeFaces.createDefaultLight(getActivity()), 34,
                            R.color.black, getActivity());
        }

        {
            // Send clicks go to onClick, whose btn_send case does all validation and sending.
            ButtonWithProgressIndicator rsl = (ButtonWithProgressIndicator) view.findViewById(R.id.btn_send);
            rsl.setOnClickListener(this);

            UiUtils.fixViewSize(rsl, 520, 70);
        }

        // The root view takes the same listener so taps outside the fields reach the default
        // branch of onClick and close the keyboard.
        view.setClickable(true);
        view.setOnClickListener(this);
    }

    /**
     * Locks the button and all four fields while a send is in progress; it needs a live view, so
     * it is only called from a click.
     */
    private void disable() {
        View rsl = getView().findViewById(R.id.btn_send);
        rsl.setEnabled(false);
        rsl.setClickable(false);

        for (int i : new int[]{R.id.fullname, R.id.email, R.id.subject, R.id.message})
        {
            getView().findViewById(i).setEnabled(false);
        }
    }

    /**
     * Undoes disable on the same five views; the background paths call it only after checking that
     * getView is still non-null.
     */
    public void enable() {
        View rsl = getView().findViewById(R.id.btn_send);
        rsl.setEnabled(true);
        rsl.setClickable(true);

        for (int i : new int[]{R.id.fullname, R.id.email, R.id.subject, R.id.message})
        {
            getView().findViewById(i).setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
        case R.id.btn_send:
            // Locking comes first, and every branch below either calls enable or hands the
            // re-enable to the scheduled call, so the form never stays locked after a failed
            // check.
            disable();
            // The four texts are read here on the UI thread into final locals, so the background
            // call sends this snapshot even if the views change or go away.
            final String fullname = ((TextView) getView().findViewById(R.id.fullname)).getText().toString();
            final String email = ((TextView) getView().findViewById(R.id.email)).getText().toString();
            final String subject = ((TextView) getView().findViewById(R.id.subject)).getText().toString();
            final String message = ((TextView) getView().findViewById(R.id.message)).getText().toString();
            // Each of the four fields must be non-empty; if any one is empty, the generic
            // validation dialog below is shown instead.
            if (!CommonUtils.isEmptyOrNull(fullname) &&
                        !CommonUtils.isEmptyOrNull(email) &&
                        !CommonUtils.isEmptyOrNull(subject) &&
                        !CommonUtils.isEmptyOrNull(message))
            {
                // An email that fails the format check gets its own warning, and the break skips
                // the shared enable at the end, so enable is called here directly.
                if (!CommonUtils.isValidEmail(email))
                {
                    String title = getString(R.string.v2_5_support_validation_error_title);
                    String body = getString(R.string.v2_email_error);
                    Dialogs.showWarningDialog(title, body, getActivity());
                    enable();
                    break;
                }

                // Connectivity is checked before scheduling; when offline, a dialog is shown and
                // control falls through to the enable at the end of the case.
                if (ConnectivityReceiver.isConnected())
                {
                    ButtonWithProgressIndicator rsl = (ButtonWithProgressIndicator) getView().findViewById(
                                    R.id.btn_send);
                    rsl.startProgress();

                    // Scheduled with a delay of 0; the button's progress indicator keeps spinning
                    // until one of the main-thread posts below stops it.
                    Scheduler.schedule(new Scheduler.APICall() {

                        @Override
                        protected BetterActivity getActivity() {
                            return (BetterActivity) SupportFragment.this.getActivity();
                        }

                        @Override
                        public void _run() {
                            try
                            {
                                // Uid and access token come from the APICall base; an exception
                                // from this call takes the failure path and the success block is
                                // skipped.
                                DataHandler.userOpenTicket(getUid(), getAccessToken(),
                                                           fullname,
                                                           email,
                                                           subject,
                                                           message);
                            }
                            catch (Exception e)
                            {
                                try
                                {
                                    if (Logger.LOG) {
                                        Logger.report(SupportFragment.class, "onClick", e);
                                    }
                                    // Failures are sorted by type: IOException shows the
                                    // no-internet message, BusinessException goes to the
                                    // business-error handler, and any other exception is sent to
                                    // BugHandler.
                                    if (e instanceof IOException)
                                    {
                                        showNoInternetMessageAndCancel();
                                    } else if (e instanceof BusinessException)
                                    {
                                        BusinessException be = (BusinessException) e;

                                        handleBusinessException(be);
                                    } else
                                    {
                                        BugHandler.sendException(e);
                                    }
                                }
                                catch (Exception e1)
                                {
                                    e1.printStackTrace();
                                    return;
                                }
                                // Not sent: the form is given back with the user's text, and no
                                // success is shown.
                                if (getActivity() != null)
                                {
                                    // View changes must run on the main thread, and the view check
                                    // covers a fragment whose view was destroyed while the request
                                    // was running.
                                    CommonUtils.runOnMainThread(getActivity(), new Runnable() {

                                        @Override
                                        public void run() {
                                            if (SupportFragment.this.getView() != null)
                                            {
                                                ((ButtonWithProgressIndicator) SupportFragment.this.getView().findViewById(R.id.btn_send)).stopProgress();
                                                SupportFragment.this.enable();
                                            }
                                        }
                                    });
                                }
                                return;
                            }

                            // Reached only when userOpenTicket returned without throwing.
                            try
                            {
                                if (getActivity() != null)
                                {
                                    CommonUtils.runOnMainThread(getActivity(), new Runnable() {

                                        @Override
                                        public void run() {
                                            try
                                            {
                                                if (Logger.LOG) {
                                                    Logger.Log(SupportFragment.class, "onClick", "finally / run main");
                                                }
                                                ButtonWithProgressIndicator rsl = (ButtonWithProgressIndicator) SupportFragment.this.getView()
                                                                                                                        .findViewById(
                                                                                                                                R.id.btn_send);
                                                // The spinner is stopped and the success text
                                                // replaces the button label, while the form stays
                                                // locked until the delayed reset.
                                                rsl.stopProgress();

                                                String message = SupportFragment.this.getString(R.string.v2_5_support_send_success);
                                                rsl.setText(message);
                                                // reset the form a few seconds after showing the success text
                                                rsl.postDelayed(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        // Posted again to the main thread after 3000 ms, so
                                                        // by then the fragment's view may be gone; the
                                                        // surrounding try catches that case and only logs it
                                                        // when logging is on.
                                                        CommonUtils.runOnMainThread(getActivity(), new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                try
                                                                {
                                                                    ((EditText) SupportFragment.this.getView().findViewById(R.id.subject)).setText("");
                                                                    ((EditText) SupportFragment.this.getView().findViewById(R.id.message)).setText("");

                                                                    ButtonWithProgressIndicator rsl = (ButtonWithProgressIndicator) SupportFragment.this.getView()
                                                                                                                                            .findViewById(
                                                                                                                                                            R.id.btn_send);
                                                                    // Puts the normal send label back in place of the
                                                                    // success text before the form is unlocked.
                                                                    rsl.setText(SupportFragment.this.getString(R.string.v2_5_support_send));

                                                                    SupportFragment.this.enable();
                                                                }
                                                                catch (Exception e)
                                                                {
                                                                    if (Logger.LOG) {
                                                                        Logger.report(SupportFragment.class, "onClick#send#postDelayer", e);
                                                                    }
                                                                }
                                                            }
                                                        });
                                                    }
                                                }, 3000);
                                            }
                                            catch (Exception e)
                                            {
                                                // Any failure while showing the success state is
                                                // reported to BugHandler rather than being thrown on
                                                // the main thread.
                                                BugHandler.sendException(e);
                                            }
                                        }
                                    });
                                }
                            }
                            catch (Exception e1)
                            {
                                e1.printStackTrace();
                            }
                        }
                    }, 0);
                    // This break skips the enable below, leaving the form locked until the
                    // scheduled call's result unlocks it.
                    break;
                }
                else
                {
                    Dialogs.simpleNoInternet(getActivity());
                }
            }
            else
            {
                String title = getString(R.string.v2_5_support_validation_error_title);
                String body = getString(R.string.v2_5_support_validation_error_body);
                Dialogs.showWarningDialog(title, body, getActivity());
            }

            enable();
            break;

        default:
            // Every click except Send, which in practice means taps on the root view, hides the
            // soft keyboard.
            CommonUtils.hideKeyboard(getActivity(), getView());
            break;
        }
    }
}
