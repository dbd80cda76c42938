package com.belbelix.androidsdk.custom;

/**
 * Interface notified by CustomAdFormat once its images are handled
 */
public interface CustomAdFormatListener {
    /**
     * Called once the ad's images leave at least one of icon or image usable.
     */
    void customAdIsReady();
}
