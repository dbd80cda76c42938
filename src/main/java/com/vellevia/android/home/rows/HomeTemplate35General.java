/*
 * Renders one home suggestion row with a header, a large image and a footer, for either a regular
 * suggestion or an ad. The constructor inflates the layout and sizes the views through
 * HomeTemplate35Helper and UiUtils. bindModel fills the views from a Model, and the whole row acts
 * as a single click target. Model holds either an image URL with a row action, or an AdWrapper,
 * and both bindModel and onClick branch on whether an ad is present. A tap either reports an ad
 * click and hides the model, or routes the model's action URL.
 */
package com.vellevia.android.home.rows;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.ads.AdWrapper;
import com.vellevia.android.base.ads.AdsManager;
import com.vellevia.android.base.routing.AppUrlHandler;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.custom_views.LazyLoadingImageView;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.android.utils.UiUtils;

public class HomeTemplate35General extends AbstractHomeTemplate<HomeTemplate35General.Model>
        implements RowFactory.RowViewIf<HomeTemplate35General.Model>, View.OnClickListener {

    private static final long serialVersionUID = -709985448349320464L;
    private final LazyLoadingImageView largeImage;
    private final TextView sponsoredIndicator;
    private final LazyLoadingImageView icon;
    private final TextView headerTitle;
    private final View footer;
    /**
     * Set through setPosition and read back through getPosition; nothing else in this class reads
     * it.
     */
    private int position;

    public HomeTemplate35General(Context context) {
        this(context, null);
    }

    public HomeTemplate35General(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeTemplate35General(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(getContext()).inflate(R.layout.v3_5_home_template_general, this, true);
        this.icon = (LazyLoadingImageView) findViewById(R.id.icon);
        this.headerTitle = (TextView) findViewById(R.id.header_title);
        this.sponsoredIndicator = (TextView) findViewById(R.id.header_title_sponsored);
        this.footer = findViewById(R.id.footer);

        RelativeLayout container = (RelativeLayout) findViewById(R.id.container);
        TextView footerText = (TextView) findViewById(R.id.footer_text);
        // Passed to fixContainer as the container height, in the same design units as the 640
        // width used across these rows.
        int homeTemplate35HeightIphone = 342;
        HomeTemplate35Helper.fixContainer(context, homeTemplate35HeightIphone, container, icon, headerTitle, footer, footerText);

        this.largeImage = (LazyLoadingImageView) findViewById(R.id.large_image);
        // The large image is fixed at 640 by 306, so it spans the full row width.
        UiUtils.fixViewSize(largeImage, 640, 306);

        // The sponsored indicator is styled once here; bindModel only toggles its visibility.
        sponsoredIndicator.setAllCaps(true);
        UiUtils.fixFont(sponsoredIndicator, TypeFaces.createRobotoCondensedBold(getContext()), 22, R.color.v3_9c9c9c, context);
        UiUtils.fixPositionRight(sponsoredIndicator, 36);

        // Only the row view gets this listener, so onClick ignores its argument and always acts on
        // the bound model.
        setClickable(true);
        setOnClickListener(this);
    }

    @Override
    public void bindModel(Model model) {
        RelativeLayout container = (RelativeLayout) findViewById(R.id.container);
        HomeTemplate35Helper.setModel(container, model);
        HomeTemplate35Helper.setFooterModel(footer, model.getFooter());
        HomeTemplate35Helper.setHeaderTitle(headerTitle, model.getTitle(), model.getTitleTextColor());
        // An ad model is built with a null icon, so setModel above leaves the icon untouched and
        // the ad icon resource is set here instead. The ad also supplies a ready bitmap rather
        // than a URL to load.
        if (model.isAd()) {
            icon.setImageResource(R.drawable.v4_7_ads_icon);
            largeImage.setImageBitmap(model.getAd().getImage());
            sponsoredIndicator.setVisibility(View.VISIBLE);
            // The ad wrapper receives this row only after all its views are filled.
            model.getAd().bindView(this);
        } else {
            largeImage.load(model.getImage(), R.drawable.v3_home_vellevia_large_thumb_placeholder);
            // This is reset here because a view bound earlier to an ad model would otherwise still
            // show the indicator.
            sponsoredIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public void onClick(View v) {
        // This is recorded before the try block, so the tap is remembered even when the branches
        // below throw.
        StaticTools.setLatestSuggestionTapped(model);
        try {
            Statistics.onHomeSuggestionTap(model);
            // Checks getAd directly, which gives the same result as isAd.
            if (model.getAd() != null) {
                AdsManager.onClickAd(model);
                model.hide();
            } else {
                AppUrlHandler.get().gotoUrl(model.getAction(), (BetterActivity) getContext());
            }

        } catch (Exception e) {
            // Any failure is sent to BugHandler; the local log entry is written only when
            // Logger.LOG is on.
            if (Logger.LOG) {
                Logger.report(HomeTemplate35General.class, "onClick", e);
            }
            BugHandler.sendException(e);
        }
    }

    /**
     * The constructor fixes the row's kind. The first constructor sets an image URL and an action
     * with no ad. The second takes the title, color, footer and ids from the ad, and leaves icon,
     * image and action null.
     */
    public static class Model extends HomeTemplateModel {
        private static final long serialVersionUID = 1296516003310825984L;
        private final String image;
        private AdWrapper ad;

        public Model(String icon, String image, String title, String titleTextColor, String footer, String action, String id, String campaignId) {
            super(icon, title, titleTextColor, footer, action, id, campaignId);
            this.image = image;
        }

        public Model(AdWrapper ad) {
            super(null /*icon*/, ad.getTitle(), ad.getTitleTextColor(), ad.getFooter(), null /*action*/, ad.getId(), ad.getCampaignId());
            this.image = null;
            this.ad = ad;
        }

        public boolean isAd() {
            return getAd() != null;
        }

        public AdWrapper getAd() {
            return ad;
        }

        public String getImage() {
            return image;
        }

        @Override
        public RowFactory.RowModelIf.Type getType() {
            return RowFactory.RowModelIf.Type.HOME_TEMPLATE_SUGGESTION;
        }
    }


}
