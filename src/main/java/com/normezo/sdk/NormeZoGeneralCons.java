/*
 * Defines the intent extra keys SdkController.buildIntent uses to open the page activity, and the
 * messaging apps that share event types refer to by numeric id.
 */
package com.normezo.sdk;

/**
 * Constants shared by the SDK and its pages.
 */
public final class NormeZoGeneralCons {

	/** Intent extras of com.normezo.view.base.NormeZoActivity: the event type id and its arguments. */
	public static final String TR_INTENT_EVENT_TYPE_PARAM = "TR_INTENT_EVENT_TYPE_PARAM";
	public static final String TR_INTENT_EVENT_ARGS_PARAM = "TR_INTENT_EVENT_ARGS_PARAM";

	private NormeZoGeneralCons() {
	}

	/**
	 * The messaging apps a share event can target, with the package used when the config lists
	 * none that is installed.
	 */
	public enum NormeZoAppType {
		TWITTER(1, "com.twitter.android"),
		FACEBOOK(2, "com.facebook.katana"),
		WHATSAPP(3, "com.whatsapp"),
		KAKAO(4, "com.kakao.talk"),
		VK(5, "com.vkontakte.android"),
		WECHAT(6, "com.tencent.mm"),
		KIK(7, "kik.android"),
		LINE(8, "jp.naver.line.android"),
		VIBER(9, "com.viber.voip"),
		SMS(10, "com.android.mms");

		private final int id;
		private final String defaultPackage;

		NormeZoAppType(int id, String defaultPackage) {
			this.id = id;
			this.defaultPackage = defaultPackage;
		}

		public int getId() {
			return this.id;
		}

		public String getDefaultPackage() {
			return this.defaultPackage;
		}

		/**
		 * Null for an unknown id.
		 */
		public static NormeZoAppType getById(int id) {
			// A linear scan over values(); ids 1 to 10 are unique, so getById(3) gives WHATSAPP
			// and getById(0) gives null.
			for (NormeZoAppType type : values()) {
				if (type.id == id) return type;
			}
			return null;
		}
	}
}
