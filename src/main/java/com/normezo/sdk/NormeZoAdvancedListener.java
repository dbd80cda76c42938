/*
 * Declares the callback for host activities that show events themselves, plus enums used across
 * the SDK. The enums cover event types with their wire ids and target app types, the results an
 * event can end with, and finer sub-results. EventOutcome persists types by id and results by
 * constant name, so changing either breaks reading stored records.
 */
package com.normezo.sdk;

import android.os.Bundle;

/**
 * Implemented by an activity that shows NormeZo events itself. When such an activity is current,
 * an event is handed to onNormeZoEvent instead of opening the NormeZo page, and the activity must
 * report the outcome with NormeZo.reportEventResult.
 */
public interface NormeZoAdvancedListener<T> {

	/**
	 * Share events carry TR_INTENT_APP_PACKAGE_NAME_PARAM, TR_INTENT_APP_TYPE_PARAM and
	 * TR_INTENT_TEXT_TO_SHARE_PARAM; rate and feedback events carry no arguments.
	 */
	void onNormeZoEvent(NormeZoEventTypes eventType, Bundle args);

	/**
	 * The ids are the wire ids of the config ("eventType", "C", "B").
	 */
	enum NormeZoEventTypes {
		/**
		 * The numeric ids are stored as record keys, so changing one orphans that type's stored
		 * outcomes.
		 */
		REQUEST_FOR_RATE_EVENT(1, null),
		FEEDBACK_EVENT(2, null),
		SHARE_APP_TO_TWITTER_EVENT(3, NormeZoGeneralCons.NormeZoAppType.TWITTER),
		SHARE_APP_TO_FACEBOOK_EVENT(4, NormeZoGeneralCons.NormeZoAppType.FACEBOOK),
		SHARE_APP_TO_WHATSAPP_EVENT(5, NormeZoGeneralCons.NormeZoAppType.WHATSAPP),
		SHARE_APP_TO_WECHAT_EVENT(6, NormeZoGeneralCons.NormeZoAppType.WECHAT),
		SHARE_APP_TO_KAKAO_EVENT(7, NormeZoGeneralCons.NormeZoAppType.KAKAO),
		SHARE_APP_TO_VK_EVENT(8, NormeZoGeneralCons.NormeZoAppType.VK),
		SHARE_APP_TO_KIK_EVENT(9, NormeZoGeneralCons.NormeZoAppType.KIK),
		SHARE_APP_TO_LINE_EVENT(10, NormeZoGeneralCons.NormeZoAppType.LINE),
		SHARE_APP_TO_VIBER_EVENT(11, NormeZoGeneralCons.NormeZoAppType.VIBER),
		SHARE_APP_TO_SMS_EVENT(12, NormeZoGeneralCons.NormeZoAppType.SMS);

		private final int id;
		private final NormeZoGeneralCons.NormeZoAppType appType;

		NormeZoEventTypes(int id, NormeZoGeneralCons.NormeZoAppType appType) {
			this.id = id;
			this.appType = appType;
		}

		public int getId() {
			return this.id;
		}

		/**
		 * The messaging app of a share event; null for rate and feedback.
		 */
		public NormeZoGeneralCons.NormeZoAppType getAppType() {
			return this.appType;
		}

		public static boolean isValidType(int id) {
			return getById(id) != null;
		}

		/**
		 * A linear scan over the twelve values; an unknown id gives null, which isValidType turns
		 * into false.
		 */
		public static NormeZoEventTypes getById(int id) {
			for (NormeZoEventTypes type : values()) {
				if (type.id == id) return type;
			}
			return null;
		}
	}

	/**
	 * POSITIVE and NEGATIVE are the user's answers; POSTPONED is "remind me later". DISPLAYED is
	 * reported when a page opens, and the INTERNAL_ values by the SDK itself.
	 */
	enum NormeZoEventResult {
		/**
		 * NONE is the result of a freshly shown event before any answer is reported.
		 */
		NONE,
		POSITIVE,
		NEGATIVE,
		POSTPONED,
		CANCELED_BY_DEVELOPER,
		DISPLAYED,
		DISMISSED_BY_BACK_BUTTON,
		ERROR,
		INTERNAL_ERROR,
		INTERNAL_MANUAL_HANDLING
	}

	enum NormeZoEventSubResult {
		/**
		 * Passed with a result to refine it, and stored by name under "s" in the event's record.
		 */
		ERROR_APP_PACKAGE_DOESNT_EXIST,
		ERROR_MSG_NULL,
		ERROR_ACTIVITY_NOT_FOUND,
		ERROR_OPENNING_ACTIVITY,
		TRIGGERED_ACTION_RESULT_OK
	}
}
