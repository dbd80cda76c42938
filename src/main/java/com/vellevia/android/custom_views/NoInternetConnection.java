/*
 * Full-width banner that appears while the device is offline and hides itself once connectivity
 * returns. While attached to a window, it registers its listener with BroadcastMessageHelper and
 * at once applies ConnectivityReceiver's current state, so it is correct before any change is
 * broadcast. Detaching unregisters the listener. Tapping the hide button dismisses the banner, and
 * tapping the banner body asks ConnectivityReceiver to check connectivity again.
 */
package com.vellevia.android.custom_views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevia.android.BroadcastMessageHelper;
import com.vellevia.android.R;
import com.vellevia.android.base.ConnectivityReceiver;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.utils.UiUtils;

public class NoInternetConnection extends RelativeLayout implements View.OnClickListener{

    /**
     * A single listener instance, so the same object is passed to register and to unregister; it
     * maps connected to GONE and disconnected to VISIBLE.
     */
    final BroadcastMessageHelper.OnConnectivityChangedListener receiver = new BroadcastMessageHelper.OnConnectivityChangedListener() {
        @Override
        public void onConnectivityChanged(boolean isConnected) {
            if (isConnected) {
                setVisibility(GONE);
            }else {
                setVisibility(VISIBLE);
            }
        }
    };

    TextView text;

    public NoInternetConnection(Context context) {
        super(context);
        init();
    }

    public NoInternetConnection(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NoInternetConnection(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private void init(){
        // attachToRoot is true, so the inflated children become direct children of this layout and
        // the findViewById calls below can reach them.
        LayoutInflater.from(getContext()).inflate(R.layout.v3_no_internet_connection, this, true);
        setId(R.layout.v3_no_internet_connection);
        setBackgroundColor(Color.parseColor("#F2333333"));
        setPadding(UiUtils.toAndroidLength(20), UiUtils.toAndroidLength(30),UiUtils.toAndroidLength(20),UiUtils.toAndroidLength(30));
        text = (TextView)findViewById(R.id.text);
        UiUtils.fixViewSize(findViewById(R.id.hide_btn), 27, 27);
        UiUtils.fixFont(text, TypeFaces.createDefaultLight(getContext()), 34, R.color.white, getContext());
        // Making the root clickable lets taps on the banner itself reach the default branch of
        // onClick; only the root and the hide button get this listener.
        setClickable(true);
        setOnClickListener(this);
        findViewById(R.id.hide_btn).setClickable(true);
        findViewById(R.id.hide_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The hide button only hides the banner until the next connectivity callback shows it
        // again; any other click can only come from the root.
        switch (v.getId()){
            case R.id.hide_btn:
                setVisibility(GONE);
                break;
            default:
                ConnectivityReceiver.checkConnectivity();
                break;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        BroadcastMessageHelper.register(receiver);
        // Pushes the current state at once instead of waiting for the next broadcast, so a banner
        // attached while offline shows straight away.
        receiver.onConnectivityChanged(ConnectivityReceiver.isConnected());
    }

    @Override
    protected void onDetachedFromWindow() {
        // Undoes the registration made in onAttachedToWindow, so each attach is paired with one
        // detach.
        BroadcastMessageHelper.unregister(receiver);
        super.onDetachedFromWindow();
    }

}
