/*
 * Stand-in for com.facebook.widget.LikeView of the Facebook Android SDK 3.x (the Like button).
 * There is no Facebook service to like an object on, so it is an empty frame.
 */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class LikeView extends FrameLayout {

	public LikeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setObjectId(String objectId) {
	}
}
