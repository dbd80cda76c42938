/*
 * Collects a page's texts, colours, icons and visibility flags and writes them into whichever
 * NormeZo style layout the activity shows. Each setter resolves its value once through text, color
 * or drawable, which prefer the entry the NormeZoPageConf holds under a fixed key and fall back to
 * the given resource, and stores the result in a field. applyTo then reads only those fields, so
 * the setters must run before it, and a setter called after applyTo has no effect until applyTo
 * runs again. The three options share parallel arrays indexed 0 to 2, and the id tables hold 0
 * where no layout has that view.
 */
package com.normezo.view.pages;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.normezo.R;
import com.normezo.sdk.NormeZoConfiguration.NormeZoPageConf;

/**
 * The look a page gives its layout. Each setter takes the value the config gives for the page
 * (NormeZoPageConf texts/colors/images), else the resource; a later call replaces an earlier one.
 * applyTo then sets the views of whichever style layout is shown; ids a layout lacks are skipped.
 */
final class NormeZoStyledPageConfiguration {
	/**
	 * Per-option view ids, indexed like the option arrays below: entry i belongs to option i + 1.
	 * A 0 entry means no layout has that view for that option, and applyTo skips the lookup
	 * instead of calling findViewById(0).
	 */
	private static final int[] OPTION_BTN = {R.id.normeZoOption1Btn, R.id.normeZoOption2Btn, R.id.normeZoOption3Btn};
	/**
	 * Looked up only when the option's button id is absent from the shown layout, so the wrapping
	 * layout then takes the visibility, background and click listener.
	 */
	private static final int[] OPTION_BTN_LAYOUT = {R.id.normeZoOption1BtnLayout, R.id.normeZoOption2BtnLayout, 0};
	private static final int[] OPTION_TXT = {R.id.normeZoOption1BtnTxt, R.id.normeZoOption2BtnTxt, R.id.normeZoOption3BtnTxt};
	private static final int[] OPTION_ICN = {R.id.normeZoOption1BtnIcn, R.id.normeZoOption2BtnIcn, 0};
	private static final int[] OPTION_COLOR_VIEW = {R.id.normeZoOption1ColorView, R.id.normeZoOption2ColorView, R.id.normeZoOption3ColorView};
	/** The separator below option n hides with option n + 1. */
	private static final int[] OPTION_SEPARATOR = {R.id.normeZoOption1BtnSeparator, R.id.normeZoOption2BtnSeparator, 0};

	/**
	 * Null until setTopIconDrawable runs, in which case applyTo leaves the layout's own image in
	 * place.
	 */
	private Drawable topIcon;
	/**
	 * Null leaves options with no pressed colour of their own; see background.
	 */
	private Integer selectionBGColor;
	private CharSequence mainTitle;
	private boolean mainTitleIsBold;
	private CharSequence secondaryTitle;
	private CharSequence optionsSeparatorText;
	private Integer headerBGColor;
	private Integer bodyBGColor;
	private Integer mainTitleTextColor;
	private Integer secondaryTitleTextColor;
	/**
	 * The visibility defaults are true, so a page that never calls the show setters shows
	 * everything. Index 0 of showOptionBtn has no setter and stays true.
	 */
	private boolean showTopIcon = true;
	private boolean option1BtnTextShowIcon = true;
	private final boolean[] showOptionBtn = {true, true, true};
	private final CharSequence[] optionBtnText = new CharSequence[3];
	private final boolean[] optionBtnTextIsBold = new boolean[3];
	private final Integer[] optionBtnBGColor = new Integer[3];
	private final Integer[] optionBtnTextColor = new Integer[3];
	/**
	 * Only two slots: the third option has no icon id (OPTION_ICN[2] is 0), so applyTo never reads
	 * index 2.
	 */
	private final Drawable[] optionBtnDrawable = new Drawable[2];

	private static CharSequence text(NormeZoPageConf conf, String key, int stringRes, Activity activity) {
		// A null conf, or no entry under the key, falls back to the resource; Activity.getText
		// keeps any styling the string resource carries.
		String text = conf == null ? null : conf.getText(key);
		return text != null ? text : activity.getText(stringRes);
	}

	@SuppressWarnings("deprecation")
	private static int color(NormeZoPageConf conf, String key, int colorRes, Activity activity) {
		Integer color = conf == null ? null : conf.getColor(key);
		// The theme-less Resources.getColor is the deprecated form the annotation quiets; a conf
		// colour, when present, is used as given.
		return color != null ? color : activity.getResources().getColor(colorRes);
	}

	@SuppressWarnings("deprecation")
	private static Drawable drawable(NormeZoPageConf conf, String key, int drawableRes, Activity activity) {
		Bitmap image = conf == null ? null : conf.getImage(key);
		// A conf image is wrapped with the activity's resources so it is scaled for the screen
		// density; otherwise the resource drawable is loaded.
		return image != null ? new BitmapDrawable(activity.getResources(), image) : activity.getResources().getDrawable(drawableRes);
	}

	public void setTopIconDrawable(NormeZoPageConf conf, int drawableRes, Activity activity) {
		this.topIcon = drawable(conf, "topIcon", drawableRes, activity);
	}

	/**
	 * The colour of a pressed option.
	 */
	public void setSelectionBGColor(NormeZoPageConf conf, int colorRes, Activity activity) {
		this.selectionBGColor = color(conf, "selectionColor", colorRes, activity);
	}

	public void setMainTitle(NormeZoPageConf conf, int stringRes, Activity activity, boolean isBold) {
		this.mainTitle = text(conf, "mainTitle", stringRes, activity);
		this.mainTitleIsBold = isBold;
	}

	public void setSecondaryTitle(NormeZoPageConf conf, Activity activity, int stringRes) {
		this.secondaryTitle = text(conf, "secondaryTitle", stringRes, activity);
	}

	public void setOption1BtnText(NormeZoPageConf conf, Activity activity, int stringRes) {
		this.optionBtnText[0] = text(conf, "option1Text", stringRes, activity);
	}

	public void setOption2BtnText(NormeZoPageConf conf, Activity activity, int stringRes) {
		this.optionBtnText[1] = text(conf, "option2Text", stringRes, activity);
	}

	public void setOption3BtnText(NormeZoPageConf conf, Activity activity, int stringRes) {
		this.optionBtnText[2] = text(conf, "option3Text", stringRes, activity);
	}

	/**
	 * The text between the two options of the two-button layouts.
	 */
	public void setOptionsSeparatorText(NormeZoPageConf conf, Activity activity, int stringRes) {
		this.optionsSeparatorText = text(conf, "separatorText", stringRes, activity);
	}

	public void setOption1BtnTextIsBold(boolean isBold) {
		this.optionBtnTextIsBold[0] = isBold;
	}

	public void setOption2BtnTextIsBold(boolean isBold) {
		this.optionBtnTextIsBold[1] = isBold;
	}

	public void setOption3BtnTextIsBold(boolean isBold) {
		this.optionBtnTextIsBold[2] = isBold;
	}

	public void setHeaderBGColor(NormeZoPageConf conf, int colorRes, Activity activity) {
		this.headerBGColor = color(conf, "headerColor", colorRes, activity);
	}

	public void setBodyBGColor(NormeZoPageConf conf, int colorRes, Activity activity) {
		this.bodyBGColor = color(conf, "bodyColor", colorRes, activity);
	}

	public void setShowTopIcon(boolean show) {
		this.showTopIcon = show;
	}

	public void setShowOption2Btn(boolean show) {
		this.showOptionBtn[1] = show;
	}

	public void setShowOption3Btn(boolean show) {
		this.showOptionBtn[2] = show;
	}

	/**
	 * Whether the first option shows its icon.
	 */
	public void setOption1BtnTextShowIcon(boolean show) {
		this.option1BtnTextShowIcon = show;
	}

	public void setMainTitleTextColor(NormeZoPageConf conf, int colorRes, Activity activity) {
		this.mainTitleTextColor = color(conf, "mainTitleColor", colorRes, activity);
	}

	public void setSecondaryTitleTextColor(NormeZoPageConf conf, int colorRes, Activity activity) {
		this.secondaryTitleTextColor = color(conf, "secondaryTitleColor", colorRes, activity);
	}

	public void setOption1BtnBGColor(NormeZoPageConf conf, int colorRes, Activity activity) {
		this.optionBtnBGColor[0] = color(conf, "option1BgColor", colorRes, activity);
	}

	public void setOption2BtnBGColor(NormeZoPageConf conf, int colorRes, Activity activity) {
		this.optionBtnBGColor[1] = color(conf, "option2BgColor", colorRes, activity);
	}

	public void setOption3BtnBGColor(NormeZoPageConf conf, int colorRes, Activity activity) {
		this.optionBtnBGColor[2] = color(conf, "option3BgColor", colorRes, activity);
	}

	public void setOption1BtnTextColor(NormeZoPageConf conf, int colorRes, Activity activity) {
		this.optionBtnTextColor[0] = color(conf, "option1TextColor", colorRes, activity);
	}

	public void setOption2BtnTextColor(NormeZoPageConf conf, int colorRes, Activity activity) {
		this.optionBtnTextColor[1] = color(conf, "option2TextColor", colorRes, activity);
	}

	public void setOption3BtnTextColor(NormeZoPageConf conf, int colorRes, Activity activity) {
		this.optionBtnTextColor[2] = color(conf, "option3TextColor", colorRes, activity);
	}

	public void setOption1BtnDrawable(NormeZoPageConf conf, int drawableRes, Activity activity) {
		this.optionBtnDrawable[0] = drawable(conf, "option1Icon", drawableRes, activity);
	}

	public void setOption2BtnDrawable(NormeZoPageConf conf, int drawableRes, Activity activity) {
		this.optionBtnDrawable[1] = drawable(conf, "option2Icon", drawableRes, activity);
	}

	/**
	 * Sets the shown layout's views and sends the option clicks to the listener. The header is
	 * normeZoMainHeaderLayout, or normeZoMainMsgLayout in the three-button layouts; the body is
	 * normeZoBodyLayout, or the layout's root.
	 */
	void applyTo(Activity activity, View.OnClickListener listener) {
		// The first of the two ids that exists wins; with neither, or with no header colour set,
		// the header keeps its layout colour.
		View header = activity.findViewById(R.id.normeZoMainHeaderLayout);
		if (header == null) header = activity.findViewById(R.id.normeZoMainMsgLayout);
		if (header != null && this.headerBGColor != null) header.setBackgroundColor(this.headerBGColor);
		View body = activity.findViewById(R.id.normeZoBodyLayout);
		// Layouts without normeZoBodyLayout colour their own root, which is the first child of the
		// content frame that setContentView fills.
		if (body == null) body = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		if (body != null && this.bodyBGColor != null) body.setBackgroundColor(this.bodyBGColor);

		ImageView topImg = (ImageView) activity.findViewById(R.id.normeZoTopImg);
		if (topImg != null) {
			if (this.topIcon != null) topImg.setImageDrawable(this.topIcon);
			// When the layout has a wrapper, the wrapper is hidden instead of the image so the
			// whole block around the icon goes with it.
			View wrapper = activity.findViewById(R.id.normeZoTopImgWrapper);
			(wrapper != null ? wrapper : topImg).setVisibility(this.showTopIcon ? View.VISIBLE : View.GONE);
		}
		setText(activity, R.id.normeZoMainHeaderTxt, this.mainTitle, this.mainTitleTextColor, this.mainTitleIsBold);
		setText(activity, R.id.normeZoSecondaryHeaderTxt, this.secondaryTitle, this.secondaryTitleTextColor, false);

		View separatorLayout = activity.findViewById(R.id.normeZoOptionsSeparatorLayout);
		// A page without separator text hides the whole separator row; setText below then only
		// resets the typeface.
		if (separatorLayout != null) separatorLayout.setVisibility(this.optionsSeparatorText != null ? View.VISIBLE : View.GONE);
		setText(activity, R.id.normeZoOptionsSeparatorTxt, this.optionsSeparatorText, null, false);

		// Each option whose button, or failing that its button layout, is found gets visibility,
		// colours, click listener, text and icon in turn; an option the layout lacks is skipped
		// entirely.
		for (int i = 0; i < 3; i++) {
			View option = activity.findViewById(OPTION_BTN[i]);
			if (option == null && OPTION_BTN_LAYOUT[i] != 0) option = activity.findViewById(OPTION_BTN_LAYOUT[i]);
			if (option == null) continue;
			option.setVisibility(this.showOptionBtn[i] ? View.VISIBLE : View.GONE);
			// Example: at i = 1 the separator under option 1 follows option 2's flag, and at i = 2
			// the one under option 2 follows option 3's, so hiding option 3 leaves no line hanging
			// under option 2.
			if (i > 0 && OPTION_SEPARATOR[i - 1] != 0) {
				View separator = activity.findViewById(OPTION_SEPARATOR[i - 1]);
				if (separator != null) separator.setVisibility(this.showOptionBtn[i] ? View.VISIBLE : View.GONE);
			}
			// A separate colour view, when the layout has one, gets the plain option colour, while
			// the option itself still receives the state-list background on the next line.
			View colorView = activity.findViewById(OPTION_COLOR_VIEW[i]);
			if (colorView != null && this.optionBtnBGColor[i] != null) colorView.setBackgroundColor(this.optionBtnBGColor[i]);
			option.setBackgroundDrawable(background(this.optionBtnBGColor[i], this.selectionBGColor));
			// The same listener is set on every option found, so it has to tell the options apart
			// by the view it receives.
			option.setOnClickListener(listener);
			setText(activity, OPTION_TXT[i], this.optionBtnText[i], this.optionBtnTextColor[i], this.optionBtnTextIsBold[i]);
			// Option 3 has no icon id, so it never gets an icon and optionBtnDrawable's two slots
			// suffice.
			ImageView icon = OPTION_ICN[i] == 0 ? null : (ImageView) activity.findViewById(OPTION_ICN[i]);
			if (icon != null) {
				if (this.optionBtnDrawable[i] != null) icon.setImageDrawable(this.optionBtnDrawable[i]);
				// Option 1 needs both its show flag and a drawable; option 2 shows its icon
				// whenever a drawable was set. With no drawable the icon is hidden, even if the
				// layout supplied an image.
				boolean shown = i == 0 ? this.option1BtnTextShowIcon && this.optionBtnDrawable[0] != null : this.optionBtnDrawable[i] != null;
				icon.setVisibility(shown ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * Missing views are ignored. Null text or colour keeps what the layout set, but the typeface
	 * is always reset, so bold text in the layout turns regular unless isBold is passed.
	 */
	private static void setText(Activity activity, int id, CharSequence text, Integer color, boolean isBold) {
		TextView view = (TextView) activity.findViewById(id);
		if (view == null) return;
		if (text != null) view.setText(text);
		if (color != null) view.setTextColor(color);
		view.setTypeface(isBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
	}

	/**
	 * The option's colour, with the selection colour while pressed.
	 */
	private static Drawable background(Integer color, Integer selectionColor) {
		// StateListDrawable uses the first state set that matches, so the pressed entry goes first
		// and the empty set, which matches every state, goes last as the default.
		StateListDrawable states = new StateListDrawable();
		if (selectionColor != null) {
			states.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(selectionColor));
		}
		// With no option colour the default is ColorDrawable(0), which is fully transparent, so
		// only the pressed colour is ever visible.
		states.addState(new int[0], new ColorDrawable(color != null ? color : 0));
		return states;
	}
}
