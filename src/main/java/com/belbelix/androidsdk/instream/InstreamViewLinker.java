/*
 * The controller may call setCustomLayout, and calls initialize before rows are needed.
 * createAdView then builds a row, or reuses one, tagging it with an AdViewHolder so later calls
 * bind a new ad without looking the views up again. bind fills the texts and images, hides those
 * with no value, applies the placement's colours and attaches a click listener. handleClick opens
 * the browser through Utils only after the impression is tracked and only once per ad, and sends
 * userWillLeaveApp to the controller first.
 */
package com.belbelix.androidsdk.instream;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbelix.androidsdk.common.AdListenerEvents;
import com.belbelix.androidsdk.debug.AvocarotLogger;
import com.belbelix.androidsdk.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Builds the list row of an in-stream ad. With a layout set through setCustomLayout the app's
 * layout is inflated and the ad is bound to the given view IDs (0 = not in the layout); otherwise a
 * default row is made in code: icon, headline, description and call to action above the creative.
 * The placement's colours are applied, and a click on the row opens the ad.
 */
class InstreamViewLinker {

    /**
     * 0 means not set; a layout ID of 0 selects the row built in code.
     */
    private int mLayoutID = 0;
    private int mContainerID = 0;
    private int mHeadlineID = 0;
    private int mDescriptionID = 0;
    private int mImageID = 0;
    private int mCreativeID = 0;
    private int mActionID = 0;

    private Context mContext;
    /**
     * Starts as an empty reference, so get() returns null before initialize; the weak reference
     * keeps rows from holding the Activity.
     */
    private WeakReference<Activity> mActivity = new WeakReference<Activity>(null);
    private InstreamController mController;

    InstreamViewLinker() {
    }

    void setCustomLayout(int layoutID, int containerID, int headlineID, int descriptionID,
                         int imageID, int creativeID, int actionID) {
        mLayoutID = layoutID;
        mContainerID = containerID;
        mHeadlineID = headlineID;
        mDescriptionID = descriptionID;
        mImageID = imageID;
        mCreativeID = creativeID;
        mActionID = actionID;
    }

    /**
     * Called before ads are fetched. The activity, when given, inflates the rows with its theme and
     * opens the browser on clicks.
     */
    void initialize(Context context, Activity activity, InstreamController controller) {
        mContext = context;
        mActivity = new WeakReference<Activity>(activity);
        mController = controller;
        if (activity != null) {
            // A null activity is not passed on to Utils.
            Utils.setActivity(activity);
        }
    }

    /**
     * Returns the row for the ad, reusing convertView when it is an ad row made here.
     */
    View createAdView(View convertView, InstreamAdFormat ad) {
        final View row;
        final AdViewHolder holder;
        // Only a convertView tagged here is reused. Any other view is ignored and a new row is
        // built, and a tagged row is reused even if setCustomLayout changed the layout since.
        if (convertView != null && convertView.getTag() instanceof AdViewHolder) {
            row = convertView;
            holder = (AdViewHolder) convertView.getTag();
        } else {
            // The activity is preferred so its theme applies. The stored context is the fallback,
            // and it is null if initialize was never called.
            Context context = mActivity.get() != null ? mActivity.get() : mContext;
            if (mLayoutID != 0) {
                // Inflated without a parent, so the layout root's own layout_ attributes are not
                // applied until the list adds the row.
                row = LayoutInflater.from(context).inflate(mLayoutID, null, false);
                // With container ID 0 the whole row is the container. IDs of 0 give null views,
                // and a cast throws ClassCastException when an ID points to a different widget
                // type.
                holder = new AdViewHolder(row,
                        mContainerID != 0 ? row.findViewById(mContainerID) : row,
                        (TextView) find(row, mHeadlineID), (TextView) find(row, mDescriptionID),
                        (ImageView) find(row, mImageID), (ImageView) find(row, mCreativeID),
                        (TextView) find(row, mActionID));
            } else {
                holder = createDefaultRow(context);
                row = holder.row;
            }
            // The tag is what the reuse check above looks for.
            row.setTag(holder);
        }
        // Runs for new and reused rows alike; setText and setImage also apply null values, so a
        // reused row never shows the previous ad's text or images.
        bind(holder, ad);
        return row;
    }

    private static View find(View row, int id) {
        return id != 0 ? row.findViewById(id) : null;
    }

    private void bind(AdViewHolder holder, final InstreamAdFormat ad) {
        setText(holder.headline, ad.getHeadline());
        setText(holder.description, ad.getSubHeadline());
        setText(holder.action, ad.getCTAText());
        setImage(holder.icon, ad.getIcon());
        setImage(holder.creative, ad.getImage());

        // A background is built only when a background or border colour is given. A border alone
        // gets a transparent fill, and a background alone gets no stroke.
        Integer background = parseColor(ad.getBackgroundColor());
        Integer border = parseColor(ad.getBorderColor());
        if (holder.container != null && (background != null || border != null)) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(background != null ? background : Color.TRANSPARENT);
            if (border != null) {
                // The stroke is 1dp, but never under 1px: density 0.75 gives (int) 1.25 = 1, and
                // density 3 gives 3.
                drawable.setStroke(Math.max(1, dp(1)), border);
            }
            holder.container.setBackgroundDrawable(drawable);
        }
        Integer headlineColor = parseColor(ad.getHeadlineColor());
        if (holder.headline != null && headlineColor != null) {
            holder.headline.setTextColor(headlineColor);
        }
        Integer ctaColor = parseColor(ad.getCTAColor());
        Integer ctaTextColor = parseColor(ad.getCTATextColor());
        if (holder.action != null) {
            if (ctaColor != null) {
                holder.action.setBackgroundColor(ctaColor);
            }
            if (ctaTextColor != null) {
                holder.action.setTextColor(ctaTextColor);
            }
        }

        // The container takes the click; for a custom layout whose container ID is not found, the
        // whole row does.
        View clickable = holder.container != null ? holder.container : holder.row;
        // The listener is replaced on every bind, so a reused row opens the ad it shows now.
        clickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick(ad);
            }
        });
    }

    /**
     * The rule of custom ads: a click counts only after the impression is tracked, and only once.
     */
    private void handleClick(InstreamAdFormat ad) {
        // The impression check comes first. After tracking, the first tap opens the ad and a
        // second tap only logs.
        if (!ad.impressionsTracked()) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.INFO, ad.getRequestID(), "Cannot register Ad click because impression has not been tracked", null);
        } else if (ad.getWasClicked()) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.INFO, ad.getRequestID(), "Can not register more than one click", null);
        } else {
            // The ad is marked before the event and the redirect, so any later tap is refused.
            ad.setWasClicked();
            if (mController != null) {
                mController.sendToAdListener(AdListenerEvents.userWillLeaveApp, null, null, null);
            }
            Utils.redirectToBrowser(ad.getDestinationUrl());
        }
    }

    private AdViewHolder createDefaultRow(Context context) {
        // Layout: a vertical row holding a horizontal top line (a 48dp icon, a text column and the
        // call to action), with the creative at full width below it.
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(8), dp(8), dp(8), dp(8));

        LinearLayout top = new LinearLayout(context);
        top.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        top.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(48)));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(8), 0, dp(8), 0);
        // Width 0 with weight 1 gives the text column all the space the icon and the action leave.
        top.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView headline = new TextView(context);
        headline.setTypeface(Typeface.DEFAULT_BOLD);
        texts.addView(headline);

        TextView description = new TextView(context);
        texts.addView(description);

        TextView action = new TextView(context);
        action.setPadding(dp(8), dp(4), dp(8), dp(4));
        top.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView creative = new ImageView(context);
        // Keeps the creative's aspect ratio while it fills the width.
        creative.setAdjustViewBounds(true);
        creative.setPadding(0, dp(8), 0, 0);
        row.addView(creative, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The default row is its own container, so its background and its clicks cover the whole
        // row.
        return new AdViewHolder(row, row, headline, description, icon, creative, action);
    }

    private int dp(int value) {
        Context context = mActivity.get() != null ? mActivity.get() : mContext;
        // Rounds half up: 8dp at density 2.0 gives (int) 16.5 = 16. With no context, value is
        // returned as pixels.
        return context == null ? value : (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
            // GONE rather than INVISIBLE, so a missing part takes no space in the row.
            view.setVisibility(text != null ? View.VISIBLE : View.GONE);
        }
    }

    private static void setImage(ImageView view, Bitmap bitmap) {
        if (view != null) {
            view.setImageBitmap(bitmap);
            view.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The colour of a "#RRGGBB" string, or null when it is missing or malformed.
     */
    private static Integer parseColor(String color) {
        // Color.parseColor also accepts #AARRGGBB and some colour names, while for example "#F00"
        // throws and gives null here.
        if (color == null) {
            return null;
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, null, "Could not parse colour for Native In-Stream Ad: " + color, null);
            return null;
        }
    }

    /**
     * The views of one ad row; any of them but row may be null.
     */
    private static final class AdViewHolder {
        final View row;
        /**
         * Gets the background and the click; for default rows it is the row itself.
         */
        final View container;
        final TextView headline;
        final TextView description;
        final ImageView icon;
        final ImageView creative;
        final TextView action;

        AdViewHolder(View row, View container, TextView headline, TextView description,
                     ImageView icon, ImageView creative, TextView action) {
            this.row = row;
            this.container = container;
            this.headline = headline;
            this.description = description;
            this.icon = icon;
            this.creative = creative;
            this.action = action;
        }
    }
}
