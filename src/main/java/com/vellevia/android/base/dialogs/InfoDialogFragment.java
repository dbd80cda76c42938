/*
 * Shows a one-button information dialog with a title, a body and a button caption. setContent
 * stores the texts and the orientation and applies the texts at once if the view exists.
 * onViewCreated applies them again, so content set before or after view creation is shown either
 * way. In landscape, onViewCreated turns the root 90 degrees and swaps its dimensions. The button
 * removes the fragment, and the root consumes every other touch.
 */
package com.vellevia.android.base.dialogs;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.utils.UiUtils;

public class InfoDialogFragment extends Fragment implements View.OnClickListener {

    private boolean isPortrait = true;
    /**
     * These empty strings stay on screen until setContent supplies text.
     */
    private String title = "";
    private String body = "";
    private String buttonCaption = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.v3_dialog_info, null);
        return view;
    }

    /**
     * Runs from both setContent and onViewCreated. Each run reapplies the captions, the sizes and
     * the listeners, replacing the previous ones.
     */
    private void fixCaptions() {
        if (getView() != null) {
            ((TextView) getView().findViewById(R.id.title)).setText(title);
            ((TextView) getView().findViewById(R.id.body)).setText(body);
            ((Button) getView().findViewById(R.id.button)).setText(buttonCaption);

            final int contentWidth = 500;
            final int buttonHeight = 72;
            final int titleFontSize = 48;
            final int bodyFontSize = 36;
            final int buttonFontSize = 36;

            UiUtils.fixViewSize(getView().findViewById(R.id.button), contentWidth, buttonHeight);
            ((TextView) getView().findViewById(R.id.button)).setTypeface(TypeFaces.createDefaultRegular(getActivity()));
            UiUtils.fixFontSize(((TextView) getView().findViewById(R.id.button)), buttonFontSize);

            UiUtils.fixViewSize(getView().findViewById(R.id.body), contentWidth, Integer.MIN_VALUE);
            ((TextView) getView().findViewById(R.id.body)).setTypeface(TypeFaces.createDefaultRegular(getActivity()));
            UiUtils.fixFontSize(((TextView) getView().findViewById(R.id.body)), bodyFontSize);

            UiUtils.fixViewSize(getView().findViewById(R.id.title), contentWidth, Integer.MIN_VALUE);
            ((TextView) getView().findViewById(R.id.title)).setTypeface(TypeFaces.createDefaultRegular(getActivity()));
            UiUtils.fixFontSize(((TextView) getView().findViewById(R.id.title)), titleFontSize);

            // swallow touches so they don't reach views underneath the dialog
            getView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    return true;
                }
            });

            getView().findViewById(R.id.button).setClickable(true);
            getView().findViewById(R.id.button).setOnClickListener(InfoDialogFragment.this);

        }
    }


    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fixCaptions();

        // The orientation only takes effect if setContent ran before the view was created, because
        // later setContent calls refresh the captions but never rotate the view.
        if (!isPortrait) {
            final View root = view;
            final Display display = getActivity().getWindowManager().getDefaultDisplay();
            final Point size = new Point();
            display.getSize(size);
            int originalWidth = size.x;
            int origianlHeight = size.y;

            // Example: on a 1080x1920 display the pivot is (540, 540), and after turning 90
            // degrees about it the root is given width 1920 and height 1080.
            root.setPivotX(originalWidth / 2);
            root.setPivotY(originalWidth / 2);
            root.setRotation(90);

            root.getLayoutParams().width = origianlHeight;
            root.getLayoutParams().height = originalWidth;

        }
    }

    public void setContent(String title, String body, String buttonCaption, boolean isPortrait) {
        this.title = title;
        this.body = body;
        this.buttonCaption = buttonCaption;
        this.isPortrait = isPortrait;
        fixCaptions();
    }

    private void removeFromActivity() {
        // commitAllowingStateLoss lets the removal go ahead even after the activity's state is
        // saved; an attached activity is required here.
        getActivity().getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    @Override
    public void onClick(final View v) {
        // Only the button's id is handled; clicks from any other view do nothing.
        switch (v.getId()) {
            case R.id.button:
                removeFromActivity();
                break;
        }
    }
}
