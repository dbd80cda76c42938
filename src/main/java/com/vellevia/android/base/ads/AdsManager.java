/*
 * Loads Belbelix native ads and serves them as home rows. loadAds creates the SDK client lazily
 * and requests the placement. The listener's adDidLoad wraps each item in a
 * HomeTemplate35General.Model, replaces any equal entry in ADS, and broadcasts ADS_LOADED.
 * getAdForHome serves the first stored ad. onClickAd forwards the click, drops that ad and
 * broadcasts again. shouldShowAds, checked on load and on read, hides ads from logged-in premium
 * users.
 */
package com.vellevia.android.base.ads;

import android.app.Activity;
import android.content.Context;

import com.belbelix.androidsdk.Belbelix;
import com.belbelix.androidsdk.BelbelixCustomListener;
import com.belbelix.androidsdk.custom.BelbelixCustom;
import com.belbelix.androidsdk.custom.CustomAdItem;
import com.vellevia.android.BroadcastMessageHelper;
import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.home.rows.HomeTemplate35General;
import com.vellevia.android.home.rows.HomeTemplateModel;
import com.vellevia.android.utils.RowFactory;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Keeps the loaded home-row ads in ADS and creates a single BelbelixCustom on first use.
 */
public class AdsManager {
    /**
     * Order matters because getAdForHome returns index 0; adDidLoad and getAdForHome lock on this
     * list itself.
     */
    private static final ArrayList<HomeTemplateModel> ADS = new ArrayList<>();

    private static final String BELBELIX_API_KEY = "YOUR_BELBELIX_API_KEY";
    private static BelbelixCustom avocatorCustomAds;

    public enum AD_HOME_POSITION { NONE, TOP, BOTTOM, SCABBLED }

    private static final String BELBELIX_PLACEMENT = "x";
    public static final String BELBELIX_CAMPAIGN_ID = "belbelix";
    public static final AD_HOME_POSITION POSITION = AD_HOME_POSITION.BOTTOM;

    public static boolean ENABLE_ADS = true;

    /**
     * Returns null when ENABLE_ADS is false, which is why loadAds checks ENABLE_ADS before
     * dereferencing the result.
     */
    private static BelbelixCustom initializeAvocarot() {
        if(!ENABLE_ADS){
            return null;
        }

        // The outer check skips the lock once the client exists. The inner check stops two threads
        // that both saw null from calling initWithKey twice.
        if(avocatorCustomAds == null){
            synchronized (AdsManager.class) {
                if (avocatorCustomAds == null) {
                    Belbelix.initWithKey(VelleviaApplication.get(), BELBELIX_API_KEY);
                    avocatorCustomAds = new BelbelixCustom();
                    avocatorCustomAds.setAdListener(new BelbelixCustomListener() {
                        @Override
                        public void userWillLeaveApp() {
                            if(Logger.LOG) Logger.Log(AdsManager.class, "userWillLeaveApp");
                        }

                        @Override
                        public void adDidNotLoad(String s) {
                            if(Logger.LOG) Logger.Log(AdsManager.class, "adDidNotLoad", "reason:", s);
                        }

                        @Override
                        public void adDidFailToLoad(Exception e) {
                        }

                        @Override
                        public void onAdImpression(String s) {
                            if(Logger.LOG) Logger.Log(AdsManager.class, "onAdImpression", "placement:", s);
                        }

                        @Override
                        public void onAdClick(String s) {
                            if(Logger.LOG) Logger.Log(AdsManager.class, "onAdClick", "placement:", s);
                        }

                        @Override
                        public void adDidLoad(CustomAdItem customAdItem) {
                            if(Logger.LOG) Logger.Log(AdsManager.class, "adDidLoad", customAdItem);
                            HomeTemplate35General.Model adSuggestion = new HomeTemplate35General.Model(new AdWrapper(customAdItem));
                            synchronized (ADS){
                                // Removing before adding replaces an equal entry instead of
                                // duplicating it and moves the new model to the end of the list.
                                ADS.remove(adSuggestion);
                                ADS.add(adSuggestion);
                            }
                            BroadcastMessageHelper.sendBroadcastMessage("com.android.vellevia.ADS_LOADED");
                        }
                    });
                }
            }
        }
        return avocatorCustomAds;
    }

    public static void loadAds(Activity activity){
        if(ENABLE_ADS && shouldShowAds()){
            if(Logger.LOG) Logger.Log(AdsManager.class, "loadAds");
            // Each call requests another ad for the same placement; results arrive later through
            // adDidLoad, not as a return value.
            initializeAvocarot().loadAdForPlacement(activity, BELBELIX_PLACEMENT);
        }
    }

    public static RowFactory.RowModelIf getAdForHome() {
        if(Logger.LOG) Logger.Log(AdsManager.class, "getAdForHome");
        synchronized (ADS){
            // Shows at most one ad. A logged-in premium user gets EMPTY even when ads are stored.
            return shouldShowAds() && !ADS.isEmpty() ? ADS.get(0) : RowFactory.RowModelIf.EMPTY;
        }
    }

    public static void onClickAd(HomeTemplate35General.Model model) {
        if(Logger.LOG) Logger.Log(AdsManager.class, "onClickAd");
        // A model without an ad is ignored, so neither the list nor any receiver is touched.
        if(model.getAd() != null) {
            model.getAd().handleClick();
            ADS.remove(model);
            BroadcastMessageHelper.sendBroadcastMessage("com.android.vellevia.ADS_LOADED");
        }
    }

    public static void shuffleAds() {
        if(Logger.LOG) Logger.Log(AdsManager.class, "shuffleAds");
        // Changes which stored ad getAdForHome returns next.
        Collections.shuffle(ADS);
    }

    public static boolean shouldShowAds(){
        Context ctx = VelleviaApplication.get();
        // Logged out gives true, logged in without premium gives true, and only logged in with
        // premium gives false.
        return !VelleviaSharedPreferences.isLoggedIn(ctx) || !VelleviaSharedPreferences.isPremium(ctx);
    }
 }
