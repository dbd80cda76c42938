/*
 * Shows a page asking the user to share through one chosen app, then launches that app with
 * optional text. parseBundle reads the target package, an app type id and the text from the params
 * bundle. configurePage uses the app type to pick header, body and icon resources and the style
 * type id to pick buttons and colors. Clicks go to share, feedback or remind-later handlers.
 * Sharing reports a positive result and starts the app for a result; an OK result is reported
 * again. parseBundle must run first, since the resource helpers switch on appType and a null enum
 * in a switch throws NullPointerException.
 */
package com.normezo.view.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.normezo.R;
import com.normezo.sdk.NormeZo;
import com.normezo.sdk.NormeZoAdvancedListener;
import com.normezo.sdk.NormeZoConfiguration;
import com.normezo.sdk.NormeZoGeneralCons;
import com.normezo.view.base.NormeZoActivity;
import com.normezo.view.util.NormeZoUtils;

/**
 * Holds the parsed share target between parseBundle, configurePage and the click and result
 * callbacks; all three fields stay unset until parseBundle runs.
 */
final class NormeZoShareAppPage extends NormeZoRulePageBase {

	/**
	 * Tags the share launch in onShareAppClick so onActivityResult can pick out its reply; both
	 * sides must use this same constant.
	 */
	private static final int SHARE_APP_REQUEST_CODE = 1;

	/**
	 * Package of the app to launch; parseBundle treats null or empty as invalid.
	 */
	private String appPackageToUse;
	private String textToShare;
	/**
	 * Chooses the per-app colors and top icon in the getDefault helpers.
	 */
	private NormeZoGeneralCons.NormeZoAppType appType;

	public NormeZoShareAppPage(Bundle params, NormeZoAdvancedListener.NormeZoEventTypes eventType) {
		super(params, eventType , (byte) 2);
	}

	@Override
	public boolean parseBundle() {
		// Starts true and is only ever cleared, so one failed check makes the result false while
		// the later checks still run and log.
		boolean validData = true;

        Bundle params = getParams();
        // A null or empty bundle skips every read, leaves all fields unset and returns false.
        if(params != null && !params.isEmpty()) {
            if(params.containsKey("TR_INTENT_APP_PACKAGE_NAME_PARAM")) {
                this.appPackageToUse = params.getString("TR_INTENT_APP_PACKAGE_NAME_PARAM");
            }
            // Covers both a missing key, where the field stays null, and a key holding an empty
            // string.
            if(TextUtils.isEmpty(this.appPackageToUse)) {
                validData = false;
                Log.e("NormeZo" , "ShareAppEvent - no app package was provided");
            }

            // A missing type key marks the data invalid without logging, unlike the unknown-id
            // case below.
            if(params.containsKey("TR_INTENT_APP_TYPE_PARAM")) {
		        int appTypeId = params.getInt("TR_INTENT_APP_TYPE_PARAM");
		        this.appType = NormeZoGeneralCons.NormeZoAppType.getById(appTypeId);
                // A null result from getById means the id matched no app type; the id is logged so
                // bad input can be traced.
                if(appType == null) {
		            Log.e("NormeZo", "ShareAppEvent - Unknown app type with id - " + appTypeId);
                    validData = false;
                }
            } else {
                validData = false;
            }

            // The share text is optional; if absent, textToShare stays null and a null EXTRA_TEXT
            // is attached when sharing.
            if(params.containsKey("TR_INTENT_TEXT_TO_SHARE_PARAM")) {
		        this.textToShare = params.getString("TR_INTENT_TEXT_TO_SHARE_PARAM");
            }
        } else {
            validData = false;
            Log.e("NormeZo","ShareAppEvent - Please make sure that params bundle exists in the intent");
        }

		return validData;
	}
	
	@SuppressLint({ "ResourceAsColor", "CutPasteId" }) 
	@Override
	protected void configurePage(final NormeZoActivity activity) {
		// Page settings looked up by this page's event type; pageConf is passed to each setter
		// along with the default resource.
		NormeZoConfiguration.NormeZoPageConf pageConf = NormeZo.getConf().getUiConfByEventType(getEventType());

        //global config
        NormeZoStyledPageConfiguration conf = new NormeZoStyledPageConfiguration();
        conf.setTopIconDrawable(pageConf,getDefaultTopIconByAppType() , activity);
        conf.setSelectionBGColor(pageConf, R.color.tap_reason_default_selected_color, activity);
        conf.setMainTitle(pageConf, getDefaultMainTitle() , activity ,true);
        conf.setSecondaryTitle(pageConf,activity, getDefaultSecondaryTitle());
        conf.setOption1BtnText(pageConf , activity , R.string.tap_reason_share_app_option_btn);
        conf.setOption1BtnTextIsBold(pageConf.isOption1BtnTextIsBold());
        conf.setHeaderBGColor(pageConf, getDefaultHeaderColor() , activity);
        conf.setBodyBGColor(pageConf , getDefaultBackgroundColor() , activity);

        // A style id outside 1 to 4 matches no case and keeps only the common settings above.
        switch (getStyleTypeId()) {

            // Three buttons (share, feedback, remind later) with white fills and black text;
            // visibility of the second and third follows pageConf.
            case 1 : {
                conf.setShowTopIcon(pageConf.isShowTopIcon());
                conf.setMainTitleTextColor(pageConf, R.color.tap_reason_white, activity);
                conf.setSecondaryTitleTextColor(pageConf, R.color.tap_reason_white, activity);

                //button 1 - Share App
                conf.setOption1BtnBGColor(pageConf, R.color.tap_reason_white, activity);
                conf.setOption1BtnTextColor(pageConf, R.color.tap_reason_black, activity);
                conf.setOption1BtnTextShowIcon(false);

                //button 2 - leave feedback
                conf.setOption2BtnBGColor(pageConf, R.color.tap_reason_white, activity);
                conf.setOption2BtnTextColor(pageConf, R.color.tap_reason_black, activity);
                conf.setOption2BtnText(pageConf, activity, R.string.tap_reason_share_app_leave_feedback);
                conf.setOption2BtnTextIsBold(pageConf.isOption2BtnTextIsBold());
                conf.setShowOption2Btn(pageConf.isShowOption2Btn());

                //button 3 - remind later
                conf.setOption3BtnBGColor(pageConf, R.color.tap_reason_white, activity);
                conf.setOption3BtnTextColor(pageConf, R.color.tap_reason_black, activity);
                conf.setOption3BtnText(pageConf, activity, R.string.tap_reason_share_app_remind_later_option_btn);
                conf.setOption3BtnTextIsBold(pageConf.isOption3BtnTextIsBold());
                conf.setShowOption3Btn(pageConf.isShowOption3Btn());
                break;
            }

            // Two buttons with drawables: share is filled with the app's header color, and remind
            // later has a transparent fill. onClick handles this style through the layout ids.
            case 2 : {
                conf.setShowTopIcon(pageConf.isShowTopIcon());
                conf.setMainTitleTextColor(pageConf, R.color.tap_reason_white, activity);
                conf.setSecondaryTitleTextColor(pageConf, R.color.tap_reason_black, activity);

                //button 1 - share
                conf.setOption1BtnBGColor(pageConf, getDefaultHeaderColor(), activity);
                conf.setOption1BtnTextColor(pageConf, R.color.tap_reason_white, activity);
                // Replaces the plain option 1 text set above with the same string through
                // getDefaultOption1Text, alongside a drawable.
                conf.setOption1BtnDrawable(pageConf, R.drawable.tap_reason_23 , activity);
                conf.setOption1BtnText(pageConf , activity , getDefaultOption1Text());

                //button 2 - remind me later
                conf.setOption2BtnBGColor(pageConf, android.R.color.transparent, activity);
                conf.setOption2BtnTextColor(pageConf, R.color.tap_reason_black, activity);
                conf.setOption2BtnText(pageConf, activity, getDefaultOption2Text());
                conf.setOption2BtnTextIsBold(pageConf.isOption2BtnTextIsBold());
                conf.setOption2BtnDrawable(pageConf, R.drawable.tap_reason_29 , activity);

                conf.setOptionsSeparatorText(pageConf , activity , R.string.tap_reason_options_separator_text);
                break;
            }

            // Same three buttons as style 1, but with fixed named colors per button, a transparent
            // header and a top icon that is always shown.
            case 3: {
                conf.setHeaderBGColor(pageConf , android.R.color.transparent , activity);
                conf.setShowTopIcon(true);
                conf.setMainTitleTextColor(pageConf, R.color.tap_reason_pomegranate_red, activity);
                conf.setSecondaryTitleTextColor(pageConf, R.color.tap_reason_concrete_grey, activity);

                //button 1 - share
                conf.setOption1BtnBGColor(pageConf, R.color.tap_reason_nephritis_green, activity);
                conf.setOption1BtnTextColor(pageConf, R.color.tap_reason_3_btn_style2_btn_text_color, activity);
                conf.setOption1BtnTextShowIcon(false);

                //button 2 - feedback
                conf.setOption2BtnBGColor(pageConf, R.color.tap_reason_orange_orange, activity);
                conf.setOption2BtnTextColor(pageConf, R.color.tap_reason_3_btn_style2_btn_text_color, activity);
                conf.setOption2BtnText(pageConf, activity, R.string.tap_reason_share_app_leave_feedback);
                conf.setOption2BtnTextIsBold(pageConf.isOption2BtnTextIsBold());
                conf.setShowOption2Btn(pageConf.isShowOption2Btn());

                //button 3 - remind me later
                conf.setOption3BtnTextIsBold(pageConf.isOption3BtnTextIsBold());
                conf.setOption3BtnTextColor(pageConf, R.color.tap_reason_3_btn_style2_btn_text_color, activity);
                conf.setOption3BtnText(pageConf, activity, R.string.tap_reason_share_app_remind_later_option_btn);
                conf.setOption3BtnBGColor(pageConf, R.color.tap_reason_midnight_blue_grey, activity);
                conf.setShowOption3Btn(pageConf.isShowOption3Btn());
                break;
            }

            // Two buttons on a white body with a transparent header; the share button's drawable
            // is the app-type icon, so the app's logo moves from the top to the button.
            case 4: {
                conf.setTopIconDrawable(pageConf, R.drawable.tap_reason_pink_heart, activity);
                // Calls setMainTitle again with false instead of true after the common setup.
                conf.setMainTitle(pageConf, getDefaultMainTitle(), activity, false);
                conf.setMainTitleTextColor(pageConf, R.color.tap_reason_black, activity);
                conf.setSecondaryTitleTextColor(pageConf, R.color.tap_reason_black, activity);
                conf.setHeaderBGColor(pageConf, android.R.color.transparent, activity);
                conf.setBodyBGColor(pageConf, R.color.tap_reason_white, activity);

                //button 1 - share
                conf.setOption1BtnTextColor(pageConf, R.color.tap_reason_midnight_blue_grey, activity);
                conf.setOption1BtnDrawable(pageConf, getDefaultTopIconByAppType(), activity);

                //button 2
                conf.setOption2BtnTextColor(pageConf, R.color.tap_reason_midnight_blue_grey, activity);
                conf.setOption2BtnDrawable(pageConf, R.drawable.tap_reason_29, activity);
                conf.setOption2BtnText(pageConf, activity, R.string.tap_reason_rate_dialog_remind_later_option);
                break;
            }
        }

        // Passes the finished configuration to the overload that takes it along with the activity.
        configurePage(activity , conf);
	}

    /**
     * Maps appType to a body color resource, falling back to white for any type without a case.
     * For example, WHATSAPP gives tap_reason_whatsapp_bg. A null appType throws here.
     */
    private int getDefaultBackgroundColor() {
        int color = R.color.tap_reason_white;

        switch(appType) {
            case TWITTER:
                color = R.color.tap_reason_twitter_bg;
                break;
            case FACEBOOK:
                color = R.color.tap_reason_facebook_bg;
                break;
            case WHATSAPP:
                color = R.color.tap_reason_whatsapp_bg;
                break;
            case KAKAO:
                color = R.color.tap_reason_kakao_bg;
                break;
            case VK:
                color = R.color.tap_reason_vk_bg;
                break;
            case WECHAT:
                color = R.color.tap_reason_wechat_bg;
                break;
            case KIK:
                color = R.color.tap_reason_kik_bg;
                break;
            case LINE:
                color = R.color.tap_reason_line_bg;
                break;
            case VIBER:
                color = R.color.tap_reason_viber_bg;
                break;
            case SMS:
                color = R.color.tap_reason_sms_bg;
                break;
        }

        return color;
    }

    /**
     * Same mapping as the body color, but to the header and title color resources, also white by
     * default. Style 2 reuses it as the share button fill.
     */
    private int getDefaultHeaderColor() {
        int color = R.color.tap_reason_white;

        switch(appType) {
            case TWITTER:
                color = R.color.tap_reason_twitter_title;
                break;
            case FACEBOOK:
                color = R.color.tap_reason_facebook_title;
                break;
            case WHATSAPP:
                color = R.color.tap_reason_whatsapp_title;
                break;
            case KAKAO:
                color = R.color.tap_reason_kakao_title;
                break;
            case VK:
                color = R.color.tap_reason_vk_title;
                break;
            case WECHAT:
                color = R.color.tap_reason_wechat_title;
                break;
            case KIK:
                color = R.color.tap_reason_kik_title;
                break;
            case LINE:
                color = R.color.tap_reason_line_title;
                break;
            case VIBER:
                color = R.color.tap_reason_viber_title;
                break;
            case SMS:
                color = R.color.tap_reason_sms_title;
                break;
        }

        return color;
    }

    /**
     * The title and button string getters below return fixed resource ids, whatever the app type
     * or style.
     */
    private int getDefaultMainTitle() {
        int defaultMainTitle = R.string.tap_reason_share_app_main_title_text;
        return defaultMainTitle;
    }

    private int getDefaultSecondaryTitle() {
        final int text = R.string.tap_reason_share_app_secondary_title_text;
        return text;
    }

    private int getDefaultOption1Text() {
        final int text = R.string.tap_reason_share_app_option_btn;
        return text;
    }

    private int getDefaultOption2Text() {
        final int text = R.string.tap_reason_share_app_remind_later_option_btn;
        return text;
    }


    /**
     * Picks the app's icon drawable, with tap_reason_10 for types without a case. configurePage
     * uses it as the top icon and, in style 4, as the share button drawable.
     */
    private int getDefaultTopIconByAppType() {
        int defaultTopIconResourceId = R.drawable.tap_reason_10;

        switch(appType) {
            case TWITTER:
                defaultTopIconResourceId = R.drawable.tap_reason_19;
                break;
            case FACEBOOK:
                defaultTopIconResourceId = R.drawable.tap_reason_facebook_6;
                break;
            case WHATSAPP:
                defaultTopIconResourceId = R.drawable.tap_reason_whatsapp_3;
                break;
            case KAKAO:
                defaultTopIconResourceId = R.drawable.tap_reason_kakao_2;
                break;
            case VK:
                defaultTopIconResourceId = R.drawable.tap_reason_vk_3;
                break;
            case WECHAT:
                defaultTopIconResourceId = R.drawable.tap_reason_wechat_2;
                break;
            case KIK:
                defaultTopIconResourceId = R.drawable.tap_reason_kik_1;
                break;
            case LINE:
                defaultTopIconResourceId = R.drawable.tap_reason_line_2;
                break;
            case VIBER:
                defaultTopIconResourceId = R.drawable.tap_reason_viber_1;
                break;
            case SMS:
                defaultTopIconResourceId = R.drawable.tap_reason_sms_1;
                break;
        }
        return defaultTopIconResourceId;
    }

    @Override
    public void onClick(final NormeZoActivity activity, View v) {
        // The style decides which views carry clicks: styles 1 and 3 compare against the button
        // ids, and every other style compares against the button layout ids.
        final int id = v.getId();

        switch (getStyleTypeId()) {

            case 1:
            case 3: {
                // No break after sharing, so the later id checks still run; they only fire when
                // the id equals those other buttons.
                if (id == R.id.normeZoOption1Btn) { //share app
                    onShareAppClick(activity);
                }

                if (id == R.id.normeZoOption2Btn) { //leave feedback click
                    onLeaveFeedbackClick(activity);
                    // Leaves the switch at once after the feedback handler, skipping the
                    // remind-later check.
                    break;
                }

                if (id == R.id.normeZoOption3Btn) { //remind me later
                    onRemindMeLaterClick(activity);
                }
                break;
            }

            default: {
                // In these styles option 2 is remind later, not feedback, matching the buttons set
                // up for styles 2 and 4.
                if (id == R.id.normeZoOption1BtnLayout) { //share app
                    onShareAppClick(activity);
                }

                if (id == R.id.normeZoOption2BtnLayout) { //remind me later
                    onRemindMeLaterClick(activity);
                }
                break;
            }
        }
    }

	private void onShareAppClick(final NormeZoActivity activity) {
		// The launch intent for the chosen package. A null result is reported as a missing-package
		// error and closes the page without sharing.
		final Intent intent = NormeZoUtils.findIntentForPackage(activity.getPackageManager(),  appPackageToUse);
		if(intent == null) {
			NormeZo.reportEventResult(getEventType() , NormeZoAdvancedListener.NormeZoEventResult.ERROR , NormeZoAdvancedListener.NormeZoEventSubResult.ERROR_APP_PACKAGE_DOESNT_EXIST);
			activity.finish();
		} else {
			// Attaches the parsed share text, which may be null, for the target app to read.
			intent.putExtra(Intent.EXTRA_TEXT, textToShare);

			// The positive result is sent twice, to the SDK report and to notifyEventResult,
			// before the app even starts, so it counts the tap and not a completed share.
			NormeZo.reportEventResult(getEventType() , NormeZoAdvancedListener.NormeZoEventResult.POSITIVE);
			notifyEventResult(getEventType(),NormeZoAdvancedListener.NormeZoEventResult.POSITIVE);

			// Starts the app for a result under SHARE_APP_REQUEST_CODE so the reply comes back to
			// onActivityResult below.
			activity.startActivityForResult(intent, SHARE_APP_REQUEST_CODE);
		}
	}
	
    @Override
    public void onActivityResult(final NormeZoActivity activity , int requestCode, int resultCode, Intent data) {
        // Only replies tagged with SHARE_APP_REQUEST_CODE are handled. RESULT_OK adds a second
        // POSITIVE report with the TRIGGERED_ACTION_RESULT_OK sub-result; any other result code,
        // such as a cancel, reports nothing more here.
        switch (requestCode) {
            case SHARE_APP_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    NormeZo.reportEventResult(getEventType() , NormeZoAdvancedListener.NormeZoEventResult.POSITIVE , NormeZoAdvancedListener.NormeZoEventSubResult.TRIGGERED_ACTION_RESULT_OK);
                }
        }
    }
}
