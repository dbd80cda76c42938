/*
 * Shows the start date, end date and title of the user's active subscription. onViewCreated fixes
 * the fonts and sizes, and setModel fills the labels from a stored ActiveSubscription. The
 * subscription may arrive before or after the view exists: setActiveSubscriptionDetails stores it
 * and fills the labels at once only when a view is present, and onStart calls setModel again so a
 * value stored earlier still appears. onStart also sets the activity title and shows the action
 * bar.
 */
package com.vellevia.android.vellevia_premium;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.UpdateProfile.ActiveSubscription;

import java.util.Calendar;

public class VelleviaPremiumWithPlanFragment extends Fragment {








    @Override
    public void onStart() {
        super.onStart();
        setModel();
        getActivity().setTitle(R.string.vellevia_premium_current_title);
        getActivity().getActionBar().show();
    }
    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null parent means root attributes that depend on a parent are ignored; the fragment
        // manager attaches the view.
        return inflater.inflate(R.layout.v3_vellevia_premium_with_plan_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Used only as the main container's height.
            int mainContainerHeight = 160;
            UiUtils.fixViewSize(getView().findViewById(R.id.header), 640, 56);

            Typeface light = TypeFaces.createDefaultLight(getActivity());
            Typeface regular = TypeFaces.createDefaultRegular(getActivity());
            // Three styles apply: t3 is light at 30, the day numbers and duration are light at 40,
            // and the remaining labels are regular at 26.
            for (int tResId: new int[]{R.id.t3, R.id.start_day, R.id.start_day_of_week, R.id.start_month, R.id.end_day, R.id.end_day_of_week, R.id.end_month, R.id.duration_days}) {
                TextView t = (TextView)getView().findViewById(tResId);
                t.setTypeface(light);
                if (tResId == R.id.t3) {
                    t.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtils.toAndroidLength(30));
                }
                else if (tResId == R.id.start_day || tResId == R.id.end_day || tResId == R.id.duration_days) {
                    t.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtils.toAndroidLength(40));
                }
                else {
                    // Replaces the light typeface set just above, so only these labels end up
                    // regular.
                    t.setTypeface(regular);
                    t.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtils.toAndroidLength(26));
                }
            }
            MarginLayoutParams marginStartDay = (MarginLayoutParams)getView().findViewById(R.id.start_day).getLayoutParams();
            marginStartDay.topMargin = UiUtils.toAndroidLength(26);
            MarginLayoutParams marginEndDay = (MarginLayoutParams)getView().findViewById(R.id.end_day).getLayoutParams();
            marginEndDay.topMargin = UiUtils.toAndroidLength(26);

            View mainContainer = getView().findViewById(R.id.main_container);
            // The width given here is replaced by MATCH_PARENT on the next line, so only the
            // height of 160 survives.
            UiUtils.fixViewSize(mainContainer, 1, mainContainerHeight);
            mainContainer.getLayoutParams().width = LayoutParams.MATCH_PARENT;

            View textsWrapper = getView().findViewById(R.id.texts_wrapper);
            UiUtils.fixViewSize(textsWrapper, 640, Integer.MIN_VALUE);
            // The height from fixViewSize is overwritten with 60% of the device height, truncated;
            // a 1920-pixel screen gives 1152.
            textsWrapper.getLayoutParams().height = (int)(CommonUtils.getDeviceHeight(getActivity()) * 0.6f);

            UiUtils.fixViewSize(getView().findViewById(R.id.texts), 549, 349);
    }

    private TextView findTextViewById(int id) {
        return ((TextView)getView().findViewById(id));
    }

    private ActiveSubscription latestSubscription;
    public void setActiveSubscriptionDetails(ActiveSubscription _latestSubscription) {
        this.latestSubscription = _latestSubscription;
        // Without a view the lookups would fail, so filling is left to onStart in that case.
        if (getView() != null)
            setModel();
    }
 
    public void setModel() {
        // With no subscription stored, the labels keep their current text.
        if (latestSubscription != null) {
            Calendar cal = Calendar.getInstance();
            // Start and end are read as epoch milliseconds in the default time zone; the day,
            // weekday and month/year shown all come from that one Calendar.
            cal.setTimeInMillis(latestSubscription.getStart());
            findTextViewById(R.id.start_day).setText(Integer.toString(cal.get(Calendar.DATE)));
            findTextViewById(R.id.start_day_of_week).setText(CommonUtils.weekday(cal));
            findTextViewById(R.id.start_month).setText(CommonUtils.shortMonthAndYear(cal));
            // A null title shows as empty text; otherwise it is upper-cased using the default
            // locale.
            findTextViewById(R.id.duration_days).setText(latestSubscription.getTitle() == null ? "" : latestSubscription.getTitle().toUpperCase());
            // A fresh Calendar is used for the end date so nothing carries over from the start
            // date.
            cal = Calendar.getInstance();
            cal.setTimeInMillis(latestSubscription.getEnd());
            findTextViewById(R.id.end_day).setText(Integer.toString(cal.get(Calendar.DATE)));
            findTextViewById(R.id.end_day_of_week).setText(CommonUtils.weekday(cal));
            findTextViewById(R.id.end_month).setText(CommonUtils.shortMonthAndYear(cal));

        }
    }



}
