/*
 * Adapts a nullable Belbelix ad item for the home rows. Display getters read from the item,
 * bindView and handleClick pass through to it, and equality depends only on the wrapped item, so
 * AdsManager can replace an earlier copy of the same ad.
 */
package com.vellevia.android.base.ads;

import android.graphics.Bitmap;
import android.view.View;

import com.belbelix.androidsdk.custom.CustomAdItem;

/**
 * Wraps one Belbelix native ad item. A null item marks the ad as hidden, and most getters then
 * return null.
 */
public class AdWrapper {
    private final CustomAdItem belbelixAd; // may be null (will be hidden then)

    public AdWrapper(CustomAdItem belbelixAd) {
        super();
        this.belbelixAd = belbelixAd;
    }
    public String getTitleTextColor() {
        return null;
    }

    /**
     * The id comes from the item's hashCode, for example "belbelixAd$12345", so two items with
     * equal hash codes share an id.
     */
    public String getId() {
        return belbelixAd == null ? null : "belbelixAd$"+belbelixAd.hashCode();
    }

    public String getCampaignId() {
        return belbelixAd == null ? null : AdsManager.BELBELIX_CAMPAIGN_ID;
    }
    public String getTitle() {
        return belbelixAd.getHeadline();
    }

    /**
     * Both parts null gives null, and a single non-null part is returned as it is. When both are
     * present they are joined with one space, so "Free trial" and "Install" give "Free trial
     * Install".
     */
    public String getFooter() {
        return belbelixAd == null || (belbelixAd.getSubHeadline() == null && belbelixAd.getCTAText() == null)
                ? null
                : belbelixAd.getSubHeadline() == null && belbelixAd.getCTAText() != null
                    ? belbelixAd.getCTAText()
                    : belbelixAd.getSubHeadline() != null && belbelixAd.getCTAText() == null
                        ? belbelixAd.getSubHeadline()
                        : String.format("%s %s", belbelixAd.getSubHeadline(), belbelixAd.getCTAText());
    }

    public Bitmap getIcon() {
        return belbelixAd == null ? null : belbelixAd.getIcon();
    }

    public Bitmap getImage() {
        return belbelixAd == null ? null : belbelixAd.getImage();
    }
    public void bindView(View v) {
        if(belbelixAd != null) {
            belbelixAd.bindView(v);
        }
    }
    public void handleClick() {
        if(belbelixAd != null) {
            belbelixAd.handleClick();
        }
    }

    public boolean isHidden() {
        return belbelixAd == null;
    }

    /**
     * Depends only on the wrapped item, which keeps it consistent with equals. Two hidden wrappers
     * are equal and have hash 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((belbelixAd == null) ? 0 : belbelixAd.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AdWrapper other = (AdWrapper) obj;
        if (belbelixAd == null) {
            if (other.belbelixAd != null)
                return false;
        } else if (!belbelixAd.equals(other.belbelixAd))
            return false;
        return true;
    }
}
