/*
 * Adapts layouts drawn on a 640 by 960 pixel reference to the device by writing scaled sizes,
 * margins and text sizes into views; it also toggles the soft keyboard and turns a small markup
 * syntax into styled text. Reference lengths pass through toAndroidLength, which scales by width,
 * before they reach the layout params. Integer.MIN_VALUE comes back from the conversions unscaled,
 * and the margin setters treat it as leave unchanged. parseMarkdown first splits its input into
 * styled segments and only then builds the spans.
 */
package com.vellevia.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.custom_views.ButtonWithProgressIndicator;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.fonts.TypeFaces;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class UiUtils {
	/**
	 * The same two characters both open and close bold in parseMarkdown.
	 */
	public final static String MARKDOWN_BOLD_TAG = "**";
	/**
	 * Either bracket toggles link style, and the two are not matched as pairs, so a ] also starts
	 * a link when no link is open.
	 */
	private final static String MARKDOWN_LINK_ENDING = "]";
	private final static String MARKDOWN_LINK_STARTING = "[";

	/**
	 * Resolves the theme's actionBarSize attribute to whole pixels, giving 0 when the theme
	 * doesn't set it, and recycles the styled attributes once read.
	 */
	public static int getActionBarHeight() {
		// Calculate ActionBar height
		TypedArray styledAttributes = VelleviaApplication.get().getTheme()
				.obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
		int mActionBarSize = (int) styledAttributes.getDimension(0, 0);
		styledAttributes.recycle();

		return mActionBarSize;
	}

	/**
	 * When ctx is an Activity, its window is also marked to keep the keyboard hidden, and that
	 * setting outlasts this call. With a null view, only that mode change happens.
	 */
	public static void hideKeyboard(Context ctx, View v) {
		if (Activity.class.isInstance(ctx)) {
			Activity a = (Activity) ctx;
			a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * Marks an Activity window to show the keyboard, then asks the input method to show it for v.
	 * v is not null-checked here, so it should be the view meant to take input.
	 */
	public static void showKeyboard(Context ctx, View v) {
		if (Activity.class.isInstance(ctx)) {
			Activity a = (Activity) ctx;
			a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, 0);
	}

	/**
	 * Overwrites the width and height of the view's existing layout params in raw pixels and does
	 * not request a layout. Null views are ignored, and missing params reach the debug check only
	 * when logging is on.
	 */
	public static void setViewSize(View v, int androidWidth, int androidHeight) {
		if (v != null) {
			if (v == null) {
				if (Logger.LOG) {
					DebugUtils.throwIllegalStateInCaseOfDebug("NULL VIEW!!!");
				}
			} else {
				if (v.getLayoutParams() == null) {
					if (Logger.LOG) {
						DebugUtils.throwIllegalStateInCaseOfDebug("NULL LAYOUT PARAMS!!!!!");
					}
				} else {
					v.getLayoutParams().width = androidWidth;
					v.getLayoutParams().height = androidHeight;
				}
			}
		}
	}

	/**
	 * Margins are in pixels, and Integer.MIN_VALUE leaves that side as it is. Views whose params
	 * aren't MarginLayoutParams are left untouched.
	 */
	public static void setPosition(View v, int top, int left) {
		if (v != null && v.getLayoutParams() instanceof MarginLayoutParams) {
			MarginLayoutParams layoutParams = (MarginLayoutParams) v.getLayoutParams();
			if (top != Integer.MIN_VALUE) {
				layoutParams.topMargin = top;
			}
			if (left != Integer.MIN_VALUE) {
				layoutParams.leftMargin = left;
			}
		}
	}

	/**
	 * Same skip rule on four sides; for example, (v, 10, Integer.MIN_VALUE, Integer.MIN_VALUE, 0)
	 * changes only the top and bottom margins.
	 */
	public static void setPosition(View v, int top, int left, int right, int bottom) {
		if (v != null && v.getLayoutParams() instanceof MarginLayoutParams) {
			MarginLayoutParams layoutParams = (MarginLayoutParams) v.getLayoutParams();
			if (top != Integer.MIN_VALUE) {
				layoutParams.topMargin = top;
			}
			if (left != Integer.MIN_VALUE) {
				layoutParams.leftMargin = left;
			}
			if (right != Integer.MIN_VALUE) {
				layoutParams.rightMargin = right;
			}
			if (bottom != Integer.MIN_VALUE) {
				layoutParams.bottomMargin = bottom;
			}
		}
	}

	/**
	 * Inverse of toAndroidLength, scaling by 640 over the device width: on a 1080-pixel-wide
	 * screen, 540 becomes 540 * 640 / 1080 = 320. There is no minimum of 1 here, so tiny lengths
	 * can round to 0.
	 */
	public static int toIPhoneLength(int androidLength) {
		int iPhoneLength = androidLength;
		if (androidLength != Integer.MIN_VALUE) {
			int screenWidth = CommonUtils.getDeviceWidth(VelleviaApplication.get());
			iPhoneLength = (int) ((float) iPhoneLength * 640f / screenWidth);
		}

		return iPhoneLength;
	}

	/**
	 * IMPORTANT: considering reference width: 640px and reference height: 960px
	 */
	public static int toAndroidHeightLength(int iPhoneLength) {
		// Scales by device height over 960: on a 1920-pixel-tall screen, 100 becomes 200. The cast
		// truncates, so a positive input is raised to at least 1; for example, 1 on a
		// 480-pixel-tall screen gives 0.5, then 0, then 1.
		int androidLength = iPhoneLength;
		if (iPhoneLength != Integer.MIN_VALUE) {
			int deviceHeightPixels = CommonUtils.getDeviceHeight(VelleviaApplication.get());
			androidLength = (int) (iPhoneLength / 960f * deviceHeightPixels);

			if (iPhoneLength > 0) {
				androidLength = Math.max(1, androidLength);
			}
		}

		return androidLength;
	}

	/**
	 * IMPORTANT: considering reference width: 640px and reference height: 960px
	 */
	public static int toAndroidLength(int iPhoneLength) {
		// Every fix method below uses this width ratio, even for heights. On a 1080-pixel-wide
		// screen, 100 gives 168.75, which truncates to 168, and positive inputs never drop below
		// 1.
		int androidLength = iPhoneLength;
		if (iPhoneLength != Integer.MIN_VALUE) {
			int deviceWidthPixels = CommonUtils.getDeviceWidth(VelleviaApplication.get());
			androidLength = (int) (iPhoneLength / 640f * deviceWidthPixels);

			if (iPhoneLength > 0) {
				androidLength = Math.max(1, androidLength);
			}
		}

		return androidLength;
	}

	/**
	 * Both dimensions use the width ratio, so reference proportions hold and a 200 by 200 box
	 * stays square on any screen.
	 */
	public static void fixViewSize(View v, int iPhoneWidth, int iPhoneHeight) {
		int androidWidth = toAndroidLength(iPhoneWidth);
		int androidHeight = toAndroidLength(iPhoneHeight);
		setViewSize(v, androidWidth, androidHeight);
	}

	/**
	 * The size is written before the params type is checked, so a view without margin params is
	 * still resized. Margins passed as Integer.MIN_VALUE are skipped.
	 */
	public static void fixViewSizeAndMarginTopAndLeft(View v, int iPhoneWidth, int iPhoneHeight, int iPhoneMarginTop, int iPhoneMarginLeft) {
		if (v != null) {
			setViewSize(v, toAndroidLength(iPhoneWidth), toAndroidLength(iPhoneHeight));
			if (v.getLayoutParams() != null && MarginLayoutParams.class.isInstance(v.getLayoutParams())) {
				MarginLayoutParams lp = (MarginLayoutParams) v.getLayoutParams();
				if (iPhoneMarginTop != Integer.MIN_VALUE) {
					lp.topMargin = toAndroidLength(iPhoneMarginTop);
				}
				if (iPhoneMarginLeft != Integer.MIN_VALUE) {
					lp.leftMargin = toAndroidLength(iPhoneMarginLeft);
				}
			} else {
				if (Logger.LOG) {
					DebugUtils.throwIllegalStateInCaseOfDebug("NO MARGIN LAYOUT!!!");
				}
			}
		}
	}

	/**
	 * Relies on toAndroidLength returning Integer.MIN_VALUE unchanged, so setPosition can still
	 * skip that side.
	 */
	public static void fixPositionTopLeft(View v, int iPhoneTop, int iPhoneLeft) {
		setPosition(v, toAndroidLength(iPhoneTop), toAndroidLength(iPhoneLeft));
	}

	public static void fixPositionMargin(View v, int iPhoneTop, int iPhoneLeft, int iPhoneRight, int iPhoneBottom) {
		setPosition(v, toAndroidLength(iPhoneTop), toAndroidLength(iPhoneLeft), toAndroidLength(iPhoneRight), toAndroidLength(iPhoneBottom));
	}

	/**
	 * Unlike the button overload, this always looks up the color resource, so colorResourceId must
	 * be a valid id.
	 */
	public static void fixFont(TextView t, Typeface typeface, int iPhoneFontSizeInPixels, int colorResourceId, Context ctx) {
		if (t != null) {
			t.setTypeface(typeface);
			fixFontSize(t, iPhoneFontSizeInPixels);
			t.setTextColor(ctx.getResources().getColor(colorResourceId));
		}
	}

	/**
	 * A color id of 0 or below keeps the button's current text color.
	 */
	public static void fixFont(ButtonWithProgressIndicator t, Typeface typeface, int iPhoneFontSizeInPixels, int colorResourceId, Context ctx) {
		if (t != null) {
			t.setTypeface(typeface);
			fixFontSize(t, iPhoneFontSizeInPixels);
			if (colorResourceId > 0) {
				t.setTextColor(ctx.getResources().getColor(colorResourceId));
			}
		}
	}

	/**
	 * The width-scaled reference size is cut by 20% when CommonUtils.isKindleFire() holds and by
	 * 5% otherwise, then set in raw pixels so the user's font scale doesn't apply. For example, 30
	 * on a 720-pixel-wide screen gives 33.75, truncated to 33, and 0.95 * 33 truncates to 31
	 * pixels.
	 */
	public static void fixFontSize(TextView t, int iPhoneFontSizeInPixels) {
		if (t != null) {
			if (CommonUtils.isKindleFire()) {
				t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (0.8f * toAndroidLength(iPhoneFontSizeInPixels)));
			} else {
				// we remove 5 percent for texts
				t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (0.95f * toAndroidLength(iPhoneFontSizeInPixels)));
			}
		}
	}

	/**
	 * Same sizing rule as the TextView overload, so any change to one should be made to the other.
	 */
	public static void fixFontSize(ButtonWithProgressIndicator t, int iPhoneFontSizeInPixels) {
		if (t != null) {
			if (CommonUtils.isKindleFire()) {
				t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (0.8f * toAndroidLength(iPhoneFontSizeInPixels)));
			} else {
				// we remove 5 percent for texts
				t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (0.95f * toAndroidLength(iPhoneFontSizeInPixels)));
			}
		}
	}

	/**
	 * The Integer.MIN_VALUE test still works after scaling, because toAndroidLength returns that
	 * value unchanged.
	 */
	public static void fixPositionRight(View v, int iPhoneRight) {
		if (v != null) {
			int right = toAndroidLength(iPhoneRight);
			if (v.getLayoutParams() instanceof MarginLayoutParams) {
				MarginLayoutParams layoutParams = (MarginLayoutParams) v.getLayoutParams();
				if (right != Integer.MIN_VALUE) {
					layoutParams.rightMargin = right;
				}
			}
		}
	}

	/**
	 * Bottom-margin counterpart of fixPositionRight, with the same skip rule.
	 */
	public static void fixPositionBottom(View v, int iPhoneBottom) {
		if (v != null) {
			int bottom = toAndroidLength(iPhoneBottom);
			if (v.getLayoutParams() instanceof MarginLayoutParams) {
				MarginLayoutParams layoutParams = (MarginLayoutParams) v.getLayoutParams();
				if (bottom != Integer.MIN_VALUE) {
					layoutParams.bottomMargin = bottom;
				}
			}
		}
	}

	/**
	 * Sets the delay and duration, then calls withLayer by reflection so the animation draws
	 * through a hardware layer where the animator has that method. If the lookup or call fails,
	 * the animation runs without it.
	 */
	public static void animate(ViewPropertyAnimator animator, int startDelay, int duration) {

		animator.setStartDelay(startDelay);
		animator.setDuration(duration);

		try {
			Method m = animator.getClass().getMethod("withLayer");
			m.invoke(animator);
		} catch (Exception ex) {
			// do nothing, not supported
		}

	}

	/**
	 * Only the LARGE size class combined with one of the listed densities counts as a tablet;
	 * every other size class, XLARGE included, returns false. In the LARGE case the context is
	 * cast to Activity, so it must be one.
	 */
	public static boolean isTabletDevice(Context activityContext) {
		// Verifies if the generalized size of the device is LARGE
		boolean xlarge = ((activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		if (xlarge) { // If large, checks the generalized density against a set of known densities
			DisplayMetrics metrics = new DisplayMetrics();
			Activity activity = (Activity) activityContext;
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// MDPI=160, DEFAULT=160, DENSITY_HIGH=240, DENSITY_MEDIUM=160,
			// DENSITY_TV=213, DENSITY_XHIGH=320
			if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH ||
					metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
					|| metrics.densityDpi == DisplayMetrics.DENSITY_TV || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For "Tap **here** or [help]", the segments are "Tap " plain, "here" bold, " or " plain and
	 * "help" link, with the markers dropped.
	 */
	public static SpannableStringBuilder parseMarkdown(Context context, String stringText) {
		String markup = stringText;

		Typeface regularFont = TypeFaces.createDefaultRegular(context);
		Typeface lightFont = TypeFaces.createDefaultLight(context);

		/*
		 * Loop on whole text Check if actual character is a bracket, if yes
		 * add the text to the list before the bracket, change style, increment
		 * the index by the length of the bracket Loop: quit loop if there is no
		 * more style
		 */
		List<MarkdownSegment> list = new ArrayList<MarkdownSegment>();
		int currStartStyle = -1, newStartStyle = 0;
		int index = 0, validStartStyleIndex = 0;
		newStartStyle = markup.indexOf(MARKDOWN_BOLD_TAG);
		int linkIndex = markup.indexOf(MARKDOWN_LINK_STARTING);

		// The first ** or [ sets the starting style, and any text before it becomes a plain
		// segment. With neither marker present, scanning starts at 0 in plain style.
		if (newStartStyle < 0 && linkIndex < 0) {
			currStartStyle = MarkdownSegment.STYLE_DEFAULT;
		} else if (newStartStyle >= 0 && (linkIndex < 0 || linkIndex > newStartStyle)) {
			// we trigger the bold only if we have a starting tag, before the link
			// starting tag
			if (newStartStyle > 0) {
				list.add(new MarkdownSegment(markup.substring(0, newStartStyle), MarkdownSegment.STYLE_DEFAULT));
			}

			currStartStyle = MarkdownSegment.STYLE_BOLD;
			validStartStyleIndex = newStartStyle + MARKDOWN_BOLD_TAG.length();
		} else if (linkIndex >= 0 && (newStartStyle < 0 || linkIndex < newStartStyle)) {
			if (linkIndex > 0) {
				list.add(new MarkdownSegment(markup.substring(0, linkIndex), MarkdownSegment.STYLE_DEFAULT));
			}

			currStartStyle = MarkdownSegment.STYLE_LINK;
			validStartStyleIndex = linkIndex + MARKDOWN_LINK_STARTING.length();
		} else {
			// Reachable only if both markers started at the same index, which their different
			// first characters rule out.
			throw new IllegalStateException("Unexpected case!!");
		}

		// Each pass emits the text up to the nearest marker in the current style, toggles the
		// style and skips past the marker. An empty input never enters the loop and yields an
		// empty result.
		while (validStartStyleIndex < markup.length()) {
			index = validStartStyleIndex;

			newStartStyle = markup.indexOf(MARKDOWN_BOLD_TAG, index);
			linkIndex = markup.indexOf(MARKDOWN_LINK_STARTING, index);
			int newEndStyle = markup.indexOf(MARKDOWN_LINK_ENDING, index);
			int minlinkIndex = linkIndex < 0 ? newEndStyle : (newEndStyle < 0 ? linkIndex : Math.min(linkIndex, newEndStyle));

			// The tail is always added as plain text, so an unclosed ** or [ leaves its text
			// unstyled: "a **b" gives "a " and "b", both plain.
			if (newStartStyle < 0 && minlinkIndex < 0) {
				list.add(new MarkdownSegment(markup.substring(index), MarkdownSegment.STYLE_DEFAULT));
				break;
			}

			// we trigger the bold only if we have a starting tag, before the
			// link starting tag
			if ((minlinkIndex < 0 && newStartStyle >= 0) || (newStartStyle >= 0 && minlinkIndex > newStartStyle)) {
				list.add(new MarkdownSegment(markup.substring(index, newStartStyle), currStartStyle));

				// A ** met inside a link switches straight to bold rather than back to plain.
				if (currStartStyle == MarkdownSegment.STYLE_BOLD) {
					currStartStyle = MarkdownSegment.STYLE_DEFAULT;
				} else {
					currStartStyle = MarkdownSegment.STYLE_BOLD;
				}

				validStartStyleIndex = newStartStyle + MARKDOWN_BOLD_TAG.length();
			} else if (minlinkIndex >= 0 && (newStartStyle < 0 || minlinkIndex < newStartStyle)) {
				list.add(new MarkdownSegment(markup.substring(index, minlinkIndex), currStartStyle));

				if (currStartStyle == MarkdownSegment.STYLE_LINK) {
					currStartStyle = MarkdownSegment.STYLE_DEFAULT;
				} else {
					currStartStyle = MarkdownSegment.STYLE_LINK;
				}

				// Steps over the one-character bracket.
				validStartStyleIndex = minlinkIndex + "_".length();
			} else {
				throw new IllegalStateException("Unexpected case!!");
			}
		}

		// Bold runs get the regular face and plain runs the light one. Links get the regular face
		// plus an underline and the app's color resource.
		SpannableStringBuilder spannableString = new SpannableStringBuilder();
		for (MarkdownSegment s : list) {
			int startPosition = spannableString.length();
			spannableString.append(s.text);

			if (s.style == MarkdownSegment.STYLE_BOLD) {
				spannableString.setSpan(new CustomTypefaceSpan("", regularFont), startPosition, startPosition + s.text.length(),
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			} else if (s.style == MarkdownSegment.STYLE_LINK) {
				spannableString.setSpan(new UnderlineSpan(), startPosition, startPosition + s.text.length(),
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

				spannableString.setSpan(new ForegroundColorSpan(VelleviaApplication.get().getResources().getColor(R.color.vellevia_color)),
						startPosition, startPosition + s.text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

				spannableString.setSpan(new CustomTypefaceSpan("", regularFont), startPosition, startPosition + s.text.length(),
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			} else {
				spannableString.setSpan(new CustomTypefaceSpan("", lightFont), startPosition, startPosition + s.text.length(),
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
		}

		return spannableString;
	}

	/**
	 * One run of text with a single style. Read in order, the runs spell the input without its
	 * markers, and a run can be empty, as between two adjacent ** tags.
	 */
	private static class MarkdownSegment {
		public static final int STYLE_DEFAULT = 0;
		public static final int STYLE_BOLD = 1;
		public static final int STYLE_LINK = 2;
		private final String text;
		private final int style;

		public MarkdownSegment(String text, int style) {
			this.text = text;
			this.style = style;
		}
	}
}
