package com.vellevia.android;

/**
 * Generated resource identifiers.
 */
public final class R {

	/**
	 * Attribute arrays and, for each attribute, its index within its array.
	 */
	public static final class styleable {
		/**
		 * Attributes that can be used with a AdsAttrs.
		 * @see #AdsAttrs_adSize
		 * @see #AdsAttrs_adSizes
		 * @see #AdsAttrs_adUnitId
		 */
		public static final int[] AdsAttrs = {
			0x7f010003, 0x7f010004, 0x7f010005
		};
		public static final int AdsAttrs_adSize = 0;
		public static final int AdsAttrs_adSizes = 1;
		public static final int AdsAttrs_adUnitId = 2;
		/**
		 * Attributes that can be used with a CustomView.
		 * @see #CustomView_active
		 * @see #CustomView_color
		 * @see #CustomView_direction
		 * @see #CustomView_icon
		 * @see #CustomView_layout
		 * @see #CustomView_network
		 * @see #CustomView_text
		 * @see #CustomView_textColor
		 * @see #CustomView_textSize
		 * @see #CustomView_underlineColor
		 */
		public static final int[] CustomView = {
			0x7f01003a, 0x7f01003b, 0x7f01003c, 0x7f01003d,
			0x7f01003e, 0x7f01003f, 0x7f010040, 0x7f010041,
			0x7f010042, 0x7f010043
		};
		public static final int CustomView_active = 5;
		public static final int CustomView_color = 0;
		public static final int CustomView_direction = 8;
		public static final int CustomView_icon = 4;
		public static final int CustomView_layout = 9;
		public static final int CustomView_network = 6;
		public static final int CustomView_text = 1;
		public static final int CustomView_textColor = 3;
		public static final int CustomView_textSize = 2;
		public static final int CustomView_underlineColor = 7;
		/**
		 * Attributes that can be used with a MapAttrs.
		 * @see #MapAttrs_cameraBearing
		 * @see #MapAttrs_cameraTargetLat
		 * @see #MapAttrs_cameraTargetLng
		 * @see #MapAttrs_cameraTilt
		 * @see #MapAttrs_cameraZoom
		 * @see #MapAttrs_mapType
		 * @see #MapAttrs_uiCompass
		 * @see #MapAttrs_uiRotateGestures
		 * @see #MapAttrs_uiScrollGestures
		 * @see #MapAttrs_uiTiltGestures
		 * @see #MapAttrs_uiZoomControls
		 * @see #MapAttrs_uiZoomGestures
		 * @see #MapAttrs_useViewLifecycle
		 * @see #MapAttrs_zOrderOnTop
		 */
		public static final int[] MapAttrs = {
			0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009,
			0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d,
			0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011,
			0x7f010012, 0x7f010013
		};
		public static final int MapAttrs_cameraBearing = 1;
		public static final int MapAttrs_cameraTargetLat = 2;
		public static final int MapAttrs_cameraTargetLng = 3;
		public static final int MapAttrs_cameraTilt = 4;
		public static final int MapAttrs_cameraZoom = 5;
		public static final int MapAttrs_mapType = 0;
		public static final int MapAttrs_uiCompass = 6;
		public static final int MapAttrs_uiRotateGestures = 7;
		public static final int MapAttrs_uiScrollGestures = 8;
		public static final int MapAttrs_uiTiltGestures = 9;
		public static final int MapAttrs_uiZoomControls = 10;
		public static final int MapAttrs_uiZoomGestures = 11;
		public static final int MapAttrs_useViewLifecycle = 12;
		public static final int MapAttrs_zOrderOnTop = 13;
		/**
		 * Attributes that can be used with a PullToRefresh.
		 * @see #PullToRefresh_adapterViewBackground
		 * @see #PullToRefresh_headerBackground
		 * @see #PullToRefresh_headerTextColor
		 * @see #PullToRefresh_mode
		 */
		public static final int[] PullToRefresh = {
			0x7f010044, 0x7f010045, 0x7f010046, 0x7f010047
		};
		public static final int PullToRefresh_adapterViewBackground = 0;
		public static final int PullToRefresh_headerBackground = 1;
		public static final int PullToRefresh_headerTextColor = 2;
		public static final int PullToRefresh_mode = 3;
		/**
		 * Attributes that can be used with a StaggeredGridView.
		 * @see #StaggeredGridView_drawSelectorOnTop
		 * @see #StaggeredGridView_itemMargin
		 * @see #StaggeredGridView_numColumns
		 */
		public static final int[] StaggeredGridView = {
			0x7f010000, 0x7f010001, 0x7f010002
		};
		public static final int StaggeredGridView_drawSelectorOnTop = 0;
		public static final int StaggeredGridView_itemMargin = 2;
		public static final int StaggeredGridView_numColumns = 1;
		/**
		 * Attributes that can be used with a StickyListHeadersListView.
		 * @see #StickyListHeadersListView_areHeadersSticky
		 */
		public static final int[] StickyListHeadersListView = {
			0x7f010048
		};
		public static final int StickyListHeadersListView_areHeadersSticky = 0;
		/**
		 * Attributes that can be used with a WalletFragmentOptions.
		 * @see #WalletFragmentOptions_environment
		 * @see #WalletFragmentOptions_fragmentMode
		 * @see #WalletFragmentOptions_fragmentStyle
		 * @see #WalletFragmentOptions_theme
		 */
		public static final int[] WalletFragmentOptions = {
			0x7f010014, 0x7f010015, 0x7f010016, 0x7f010017
		};
		public static final int WalletFragmentOptions_environment = 1;
		public static final int WalletFragmentOptions_fragmentMode = 3;
		public static final int WalletFragmentOptions_fragmentStyle = 2;
		public static final int WalletFragmentOptions_theme = 0;
		/**
		 * Attributes that can be used with a WalletFragmentStyle.
		 * @see #WalletFragmentStyle_buyButtonAppearance
		 * @see #WalletFragmentStyle_buyButtonHeight
		 * @see #WalletFragmentStyle_buyButtonText
		 * @see #WalletFragmentStyle_buyButtonWidth
		 * @see #WalletFragmentStyle_maskedWalletDetailsBackground
		 * @see #WalletFragmentStyle_maskedWalletDetailsButtonBackground
		 * @see #WalletFragmentStyle_maskedWalletDetailsButtonTextAppearance
		 * @see #WalletFragmentStyle_maskedWalletDetailsHeaderTextAppearance
		 * @see #WalletFragmentStyle_maskedWalletDetailsLogoImageType
		 * @see #WalletFragmentStyle_maskedWalletDetailsLogoTextColor
		 * @see #WalletFragmentStyle_maskedWalletDetailsTextAppearance
		 */
		public static final int[] WalletFragmentStyle = {
			0x7f010018, 0x7f010019, 0x7f01001a, 0x7f01001b,
			0x7f01001c, 0x7f01001d, 0x7f01001e, 0x7f01001f,
			0x7f010020, 0x7f010021, 0x7f010022
		};
		public static final int WalletFragmentStyle_buyButtonAppearance = 3;
		public static final int WalletFragmentStyle_buyButtonHeight = 0;
		public static final int WalletFragmentStyle_buyButtonText = 2;
		public static final int WalletFragmentStyle_buyButtonWidth = 1;
		public static final int WalletFragmentStyle_maskedWalletDetailsBackground = 6;
		public static final int WalletFragmentStyle_maskedWalletDetailsButtonBackground = 8;
		public static final int WalletFragmentStyle_maskedWalletDetailsButtonTextAppearance = 7;
		public static final int WalletFragmentStyle_maskedWalletDetailsHeaderTextAppearance = 5;
		public static final int WalletFragmentStyle_maskedWalletDetailsLogoImageType = 10;
		public static final int WalletFragmentStyle_maskedWalletDetailsLogoTextColor = 9;
		public static final int WalletFragmentStyle_maskedWalletDetailsTextAppearance = 4;
		/**
		 * Attributes that can be used with a com_facebook_friend_picker_fragment.
		 * @see #com_facebook_friend_picker_fragment_multi_select
		 */
		public static final int[] com_facebook_friend_picker_fragment = {
			0x7f01002a
		};
		public static final int com_facebook_friend_picker_fragment_multi_select = 0;
		/**
		 * Attributes that can be used with a com_facebook_like_view.
		 * @see #com_facebook_like_view_auxiliary_view_position
		 * @see #com_facebook_like_view_foreground_color
		 * @see #com_facebook_like_view_horizontal_alignment
		 * @see #com_facebook_like_view_object_id
		 * @see #com_facebook_like_view_style
		 */
		public static final int[] com_facebook_like_view = {
			0x7f010035, 0x7f010036, 0x7f010037, 0x7f010038,
			0x7f010039
		};
		public static final int com_facebook_like_view_auxiliary_view_position = 3;
		public static final int com_facebook_like_view_foreground_color = 0;
		public static final int com_facebook_like_view_horizontal_alignment = 4;
		public static final int com_facebook_like_view_object_id = 1;
		public static final int com_facebook_like_view_style = 2;
		/**
		 * Attributes that can be used with a com_facebook_login_view.
		 * @see #com_facebook_login_view_confirm_logout
		 * @see #com_facebook_login_view_fetch_user_info
		 * @see #com_facebook_login_view_login_text
		 * @see #com_facebook_login_view_logout_text
		 */
		public static final int[] com_facebook_login_view = {
			0x7f01002f, 0x7f010030, 0x7f010031, 0x7f010032
		};
		public static final int com_facebook_login_view_confirm_logout = 0;
		public static final int com_facebook_login_view_fetch_user_info = 1;
		public static final int com_facebook_login_view_login_text = 2;
		public static final int com_facebook_login_view_logout_text = 3;
		/**
		 * Attributes that can be used with a com_facebook_picker_fragment.
		 * @see #com_facebook_picker_fragment_done_button_background
		 * @see #com_facebook_picker_fragment_done_button_text
		 * @see #com_facebook_picker_fragment_extra_fields
		 * @see #com_facebook_picker_fragment_show_pictures
		 * @see #com_facebook_picker_fragment_show_title_bar
		 * @see #com_facebook_picker_fragment_title_bar_background
		 * @see #com_facebook_picker_fragment_title_text
		 */
		public static final int[] com_facebook_picker_fragment = {
			0x7f010023, 0x7f010024, 0x7f010025, 0x7f010026,
			0x7f010027, 0x7f010028, 0x7f010029
		};
		public static final int com_facebook_picker_fragment_done_button_background = 6;
		public static final int com_facebook_picker_fragment_done_button_text = 4;
		public static final int com_facebook_picker_fragment_extra_fields = 1;
		public static final int com_facebook_picker_fragment_show_pictures = 0;
		public static final int com_facebook_picker_fragment_show_title_bar = 2;
		public static final int com_facebook_picker_fragment_title_bar_background = 5;
		public static final int com_facebook_picker_fragment_title_text = 3;
		/**
		 * Attributes that can be used with a com_facebook_place_picker_fragment.
		 * @see #com_facebook_place_picker_fragment_radius_in_meters
		 * @see #com_facebook_place_picker_fragment_results_limit
		 * @see #com_facebook_place_picker_fragment_search_text
		 * @see #com_facebook_place_picker_fragment_show_search_box
		 */
		public static final int[] com_facebook_place_picker_fragment = {
			0x7f01002b, 0x7f01002c, 0x7f01002d, 0x7f01002e
		};
		public static final int com_facebook_place_picker_fragment_radius_in_meters = 0;
		public static final int com_facebook_place_picker_fragment_results_limit = 1;
		public static final int com_facebook_place_picker_fragment_search_text = 2;
		public static final int com_facebook_place_picker_fragment_show_search_box = 3;
		/**
		 * Attributes that can be used with a com_facebook_profile_picture_view.
		 * @see #com_facebook_profile_picture_view_is_cropped
		 * @see #com_facebook_profile_picture_view_preset_size
		 */
		public static final int[] com_facebook_profile_picture_view = {
			0x7f010033, 0x7f010034
		};
		public static final int com_facebook_profile_picture_view_is_cropped = 1;
		public static final int com_facebook_profile_picture_view_preset_size = 0;
	};
	public static final class xml {
		public static final int contacts = 0x7f060000;
		public static final int searchable = 0x7f060001;
		public static final int searchable2 = 0x7f060002;
		public static final int syncadapter = 0x7f060003;
	};
	public static final class style {
		public static final int ActionBarTabStyle_Vellevia = 0x7f0c0057;
		public static final int ActionBar_Solid_Vellevia = 0x7f0c0053;
		public static final int ActionBar_Transparent_Vellevia = 0x7f0c0054;
		public static final int ActionButton_CloseMode_Vellevia = 0x7f0c005b;
		public static final int AppBaseTheme = 0x7f0c0004;
		public static final int AppTheme = 0x7f0c0005;
		public static final int CropButton = 0x7f0c0006;
		public static final int DropDownListView_Vellevia = 0x7f0c0056;
		public static final int DropDownNav_Vellevia = 0x7f0c0058;
		public static final int OverFlow = 0x7f0c004e;
		public static final int PopupMenu_Vellevia = 0x7f0c0055;
		public static final int ProgressBar_Vellevia = 0x7f0c005a;
		public static final int SlideUpAnimation = 0x7f0c0038;
		public static final int Theme_Old_Vellevia_Default = 0x7f0c0037;
		public static final int Theme_Vellevia = 0x7f0c004c;
		public static final int Theme_Vellevia_Landing = 0x7f0c0048;
		public static final int Theme_Vellevia_Main = 0x7f0c004a;
		public static final int Theme_Vellevia_NoActionBar = 0x7f0c0049;
		public static final int Theme_Vellevia_NoFitSystemWindows = 0x7f0c004b;
		public static final int Theme_Vellevia_Nobar = 0x7f0c004d;
		public static final int Theme_Vellevia_PopupMenu = 0x7f0c0051;
		public static final int Theme_Vellevia_SlideUp = 0x7f0c0050;
		public static final int Theme_Vellevia_TransparentActionBar = 0x7f0c0047;
		public static final int Theme_Vellevia_Widget = 0x7f0c005c;
		public static final int Theme_Transparent = 0x7f0c004f;
		public static final int Theme_Transparent_Loading = 0x7f0c0052;
		public static final int TitleTextStyle_Vellevia = 0x7f0c0059;
		public static final int WalletFragmentDefaultButtonTextAppearance = 0x7f0c0002;
		public static final int WalletFragmentDefaultDetailsHeaderTextAppearance = 0x7f0c0001;
		public static final int WalletFragmentDefaultDetailsTextAppearance = 0x7f0c0000;
		public static final int WalletFragmentDefaultStyle = 0x7f0c0003;
		public static final int com_facebook_loginview_default_style = 0x7f0c0007;
		public static final int com_facebook_loginview_silver_style = 0x7f0c0008;
		public static final int filters_spinner = 0x7f0c003e;
		public static final int filters_spinner_dropdown_style = 0x7f0c003f;
		public static final int normeZo2BtnStyle2ButtonImg = 0x7f0c0035;
		public static final int normeZo2BtnStyle2ButtonLayout = 0x7f0c0031;
		public static final int normeZo2BtnStyle2ButtonsLayout = 0x7f0c0030;
		public static final int normeZo2BtnStyle2DialogMainLayout = 0x7f0c002a;
		public static final int normeZo2BtnStyle2LeftButtonLayout = 0x7f0c0032;
		public static final int normeZo2BtnStyle2MainImg = 0x7f0c002f;
		public static final int normeZo2BtnStyle2MainImgWrapper = 0x7f0c002e;
		public static final int normeZo2BtnStyle2MainMsgLayout = 0x7f0c002b;
		public static final int normeZo2BtnStyle2MainTitleTxt = 0x7f0c002c;
		public static final int normeZo2BtnStyle2OptionButtonText = 0x7f0c0034;
		public static final int normeZo2BtnStyle2OptionSeparator = 0x7f0c0036;
		public static final int normeZo2BtnStyle2RightButtonLayout = 0x7f0c0033;
		public static final int normeZo2BtnStyle2SecondaryTitleTxt = 0x7f0c002d;
		public static final int normeZo3BtnStyle2BtnColorView = 0x7f0c001a;
		public static final int normeZo3BtnStyle2BtnLayout = 0x7f0c0019;
		public static final int normeZo3BtnStyle2DialogMainLayout = 0x7f0c0016;
		public static final int normeZo3BtnStyle2MainImg = 0x7f0c0017;
		public static final int normeZo3BtnStyle2MainImgWrapper = 0x7f0c001b;
		public static final int normeZo3BtnStyle2MainMsgLayout = 0x7f0c0018;
		public static final int normeZo3BtnStyle2MainTitleTxt = 0x7f0c001c;
		public static final int normeZoDialogBtnLastBtnLayout = 0x7f0c000f;
		public static final int normeZoDialogBtnLayout = 0x7f0c000d;
		public static final int normeZoDialogBtnTxt = 0x7f0c0011;
		public static final int normeZoDialogBtnWithIconTxt = 0x7f0c0012;
		public static final int normeZoDialogMainImg = 0x7f0c0013;
		public static final int normeZoDialogMainTitleTxt = 0x7f0c0014;
		public static final int normeZoDialogPageStyle = 0x7f0c0010;
		public static final int normeZoDialogSecondaryTitleTxt = 0x7f0c0015;
		public static final int normeZoMainMsgLayout = 0x7f0c000e;
		public static final int normeZoPageStyle = 0x7f0c000c;
		public static final int normeZoStyle2ButtonImg = 0x7f0c0027;
		public static final int normeZoStyle2ButtonLayout = 0x7f0c0023;
		public static final int normeZoStyle2ButtonsLayout = 0x7f0c0022;
		public static final int normeZoStyle2DialogBodyLayout = 0x7f0c0020;
		public static final int normeZoStyle2DialogMainHeaderLayout = 0x7f0c001f;
		public static final int normeZoStyle2DialogMainHeaderTxt = 0x7f0c001e;
		public static final int normeZoStyle2DialogPageStyle = 0x7f0c001d;
		public static final int normeZoStyle2LeftButtonLayout = 0x7f0c0024;
		public static final int normeZoStyle2OptionButtonText = 0x7f0c0026;
		public static final int normeZoStyle2OptionSeparatorLayout = 0x7f0c0028;
		public static final int normeZoStyle2OptionSeparatorText = 0x7f0c0029;
		public static final int normeZoStyle2RightButtonLayout = 0x7f0c0025;
		public static final int normeZoStyle2SecondaryHeaderText = 0x7f0c0021;
		public static final int normeZoTextBoldGeneralLayout = 0x7f0c000b;
		public static final int normeZoTextGeneralLayout = 0x7f0c000a;
		public static final int tooltip_bubble_text = 0x7f0c0009;
		public static final int v2_5_button_master = 0x7f0c0045;
		public static final int v2_5_button_secondary = 0x7f0c0044;
		public static final int v2_5_configuration_profile_connect_button = 0x7f0c0043;
		public static final int v2_5_configuration_profile_edit_button = 0x7f0c0042;
		public static final int v2_5_configuration_profile_edittext = 0x7f0c0041;
		public static final int v2_5_configuration_profile_icon = 0x7f0c0040;
		public static final int v2_5_support_field = 0x7f0c003d;
		public static final int v2_button = 0x7f0c003b;
		public static final int v2_button_invert = 0x7f0c003c;
		public static final int v2_connect_network_option = 0x7f0c0039;
		public static final int v2_switch = 0x7f0c0046;
		public static final int v2_title = 0x7f0c003a;
	};
	public static final class string {
		public static final int about_current_title = 0x7f080091;
		public static final int about_url = 0x7f080092;
		public static final int action_settings = 0x7f080153;
		public static final int app_name = 0x7f080020;
		public static final int auth_client_needs_enabling_title = 0x7f080001;
		public static final int auth_client_needs_installation_title = 0x7f080002;
		public static final int auth_client_needs_update_title = 0x7f080003;
		public static final int auth_client_play_services_err_notification_msg = 0x7f080004;
		public static final int auth_client_requested_by_msg = 0x7f080005;
		public static final int auth_client_using_bad_version_title = 0x7f080000;
		public static final int cancel = 0x7f080022;
		public static final int com_facebook_choose_friends = 0x7f080039;
		public static final int com_facebook_dialogloginactivity_ok_button = 0x7f080028;
		public static final int com_facebook_image_download_unknown_error = 0x7f080044;
		public static final int com_facebook_internet_permission_error_message = 0x7f08003d;
		public static final int com_facebook_internet_permission_error_title = 0x7f08003c;
		public static final int com_facebook_like_button_liked = 0x7f08002a;
		public static final int com_facebook_like_button_not_liked = 0x7f080029;
		public static final int com_facebook_loading = 0x7f08003b;
		public static final int com_facebook_loginview_cancel_action = 0x7f080030;
		public static final int com_facebook_loginview_log_in_button = 0x7f08002c;
		public static final int com_facebook_loginview_log_out_action = 0x7f08002f;
		public static final int com_facebook_loginview_log_out_button = 0x7f08002b;
		public static final int com_facebook_loginview_logged_in_as = 0x7f08002d;
		public static final int com_facebook_loginview_logged_in_using_facebook = 0x7f08002e;
		public static final int com_facebook_logo_content_description = 0x7f080031;
		public static final int com_facebook_nearby = 0x7f08003a;
		public static final int com_facebook_picker_done_button_text = 0x7f080038;
		public static final int com_facebook_placepicker_subtitle_catetory_only_format = 0x7f080036;
		public static final int com_facebook_placepicker_subtitle_format = 0x7f080035;
		public static final int com_facebook_placepicker_subtitle_were_here_only_format = 0x7f080037;
		public static final int com_facebook_requesterror_password_changed = 0x7f080040;
		public static final int com_facebook_requesterror_permissions = 0x7f080042;
		public static final int com_facebook_requesterror_reconnect = 0x7f080041;
		public static final int com_facebook_requesterror_relogin = 0x7f08003f;
		public static final int com_facebook_requesterror_web_login = 0x7f08003e;
		public static final int com_facebook_tooltip_default = 0x7f080043;
		public static final int com_facebook_usersettingsfragment_log_in_button = 0x7f080032;
		public static final int com_facebook_usersettingsfragment_logged_in = 0x7f080033;
		public static final int com_facebook_usersettingsfragment_not_logged_in = 0x7f080034;
		public static final int common_google_play_services_enable_button = 0x7f080011;
		public static final int common_google_play_services_enable_text = 0x7f080010;
		public static final int common_google_play_services_enable_title = 0x7f08000f;
		public static final int common_google_play_services_error_notification_requested_by_msg = 0x7f08000a;
		public static final int common_google_play_services_install_button = 0x7f08000e;
		public static final int common_google_play_services_install_text_phone = 0x7f08000c;
		public static final int common_google_play_services_install_text_tablet = 0x7f08000d;
		public static final int common_google_play_services_install_title = 0x7f08000b;
		public static final int common_google_play_services_invalid_account_text = 0x7f080017;
		public static final int common_google_play_services_invalid_account_title = 0x7f080016;
		public static final int common_google_play_services_needs_enabling_title = 0x7f080009;
		public static final int common_google_play_services_network_error_text = 0x7f080015;
		public static final int common_google_play_services_network_error_title = 0x7f080014;
		public static final int common_google_play_services_notification_needs_installation_title = 0x7f080007;
		public static final int common_google_play_services_notification_needs_update_title = 0x7f080008;
		public static final int common_google_play_services_notification_ticker = 0x7f080006;
		public static final int common_google_play_services_unknown_issue = 0x7f080018;
		public static final int common_google_play_services_unsupported_date_text = 0x7f08001b;
		public static final int common_google_play_services_unsupported_text = 0x7f08001a;
		public static final int common_google_play_services_unsupported_title = 0x7f080019;
		public static final int common_google_play_services_update_button = 0x7f08001c;
		public static final int common_google_play_services_update_text = 0x7f080013;
		public static final int common_google_play_services_update_title = 0x7f080012;
		public static final int common_signin_button_text = 0x7f08001d;
		public static final int common_signin_button_text_long = 0x7f08001e;
		public static final int facebook_app_id = 0x7f080149;
		public static final int faq_current_title = 0x7f080093;
		public static final int forgot_password_confirmation_body = 0x7f08009d;
		public static final int forgot_password_confirmation_title = 0x7f08009c;
		public static final int known_issues_current_title = 0x7f080094;
		public static final int manage_users_text_empty1 = 0x7f080156;
		public static final int manage_users_text_empty2 = 0x7f080157;
		public static final int manual_invite_email_body = 0x7f080063;
		public static final int manual_invite_email_subject = 0x7f080062;
		public static final int manual_invite_initial_screen_send_vellevia_button = 0x7f080060;
		public static final int manual_invite_initial_screen_send_vellevia_text1 = 0x7f08005e;
		public static final int manual_invite_initial_screen_send_vellevia_text2 = 0x7f08005f;
		public static final int manual_invite_initial_screen_send_vellevia_title = 0x7f08005d;
		public static final int manual_invite_sms_text = 0x7f080061;
		public static final int manual_invite_success_button = 0x7f08005c;
		public static final int manual_invite_success_text = 0x7f08005b;
		public static final int manual_invite_title = 0x7f08005a;
		public static final int menu_main_title_conversations = 0x7f080071;
		public static final int menu_main_title_invite_friends = 0x7f08006e;
		public static final int menu_main_title_menu = 0x7f08006b;
		public static final int menu_main_title_vellevia_premium = 0x7f08006d;
		public static final int menu_main_title_search = 0x7f080072;
		public static final int menu_main_title_send = 0x7f080070;
		public static final int menu_main_title_settings = 0x7f08006c;
		public static final int menu_main_title_tell_us_anything = 0x7f08006f;
		public static final int my_account_current_title = 0x7f080096;
		public static final int name_selector_store_no_recipient_body = 0x7f080183;
		public static final int no_connection_overlay_text = 0x7f0800a3;
		public static final int no_storage_card = 0x7f080026;
		public static final int not_enough_space = 0x7f080027;
		public static final int phone_confirmation_current_title = 0x7f080099;
		public static final int phone_definition_current_title = 0x7f080098;
		public static final int vellevia_premium_current_title = 0x7f08007e;
		public static final int preparing_card = 0x7f080025;
		public static final int price_free = 0x7f080141;
		public static final int price_free_due_subscription = 0x7f080143;
		public static final int privacy_url = 0x7f080065;
		public static final int rateMsg = 0x7f080145;
		public static final int rateNoThanksButtonText = 0x7f080148;
		public static final int rateOKButtonText = 0x7f080146;
		public static final int rateRemindButtonText = 0x7f080147;
		public static final int rateTitle = 0x7f080144;
		public static final int save = 0x7f080023;
		public static final int saving_image = 0x7f080024;
		public static final int search = 0x7f080021;
		public static final int search_friends_hint = 0x7f080067;
		public static final int search_hint = 0x7f080066;
		public static final int select_recipients_current_title = 0x7f08009f;
		public static final int settings_current_title = 0x7f08007f;
		public static final int settings_help_title = 0x7f080080;
		public static final int settings_notifications_title = 0x7f080081;
		public static final int settings_reset_password_button = 0x7f08008e;
		public static final int settings_reset_password_error_empty_fields = 0x7f08008b;
		public static final int settings_reset_password_error_new_are_not_same = 0x7f08008c;
		public static final int settings_reset_password_error_wrong_current_password = 0x7f08008d;
		public static final int settings_reset_password_field_new1 = 0x7f080089;
		public static final int settings_reset_password_field_new2 = 0x7f08008a;
		public static final int settings_reset_password_field_old = 0x7f080088;
		public static final int settings_reset_password_success_body = 0x7f080090;
		public static final int settings_reset_password_success_title = 0x7f08008f;
		public static final int settings_reset_password_title = 0x7f080087;
		public static final int settings_social_facebook = 0x7f080083;
		public static final int settings_social_instagram = 0x7f080085;
		public static final int settings_social_pinterest = 0x7f080086;
		public static final int settings_social_title = 0x7f080082;
		public static final int settings_social_twitter = 0x7f080084;
		public static final int signup_current_title = 0x7f0800a0;
		public static final int singup_gender_title = 0x7f0800a1;
		public static final int special_friend_listing_birthday_header_text = 0x7f080074;
		public static final int special_friend_listing_birthday_subtitle = 0x7f080075;
		public static final int special_friend_listing_birthday_title = 0x7f080073;
		public static final int special_friend_listing_other_subtitle = 0x7f08007c;
		public static final int special_friend_listing_other_title = 0x7f08007b;
		public static final int special_friend_listing_recently_joined_subtitle = 0x7f080079;
		public static final int special_friend_listing_recently_joined_title = 0x7f080078;
		public static final int special_friend_listing_row_status_birthday = 0x7f080076;
		public static final int special_friend_listing_row_status_birthday_without_age = 0x7f080077;
		public static final int special_friend_listing_row_status_joined = 0x7f08007a;
		public static final int special_friend_listing_row_status_other = 0x7f08007d;
		public static final int support_current_title = 0x7f080095;
		public static final int tab_home_conversations = 0x7f08006a;
		public static final int tab_home_store = 0x7f080069;
		public static final int tab_home_title = 0x7f080068;
		public static final int tap_reason_feedback_dialog_leave_feedback = 0x7f08004a;
		public static final int tap_reason_feedback_dialog_leave_negative_feedback = 0x7f08004b;
		public static final int tap_reason_feedback_dialog_main_title_text = 0x7f08004d;
		public static final int tap_reason_feedback_dialog_remind_later_option = 0x7f08004c;
		public static final int tap_reason_feedback_dialog_secondary_title_text = 0x7f08004e;
		public static final int tap_reason_feedback_send_email_general_feedback = 0x7f080057;
		public static final int tap_reason_feedback_send_email_negative_feedback = 0x7f08004f;
		public static final int tap_reason_feedback_send_email_positive_feedback = 0x7f080050;
		public static final int tap_reason_feedback_send_mail_using_app = 0x7f080058;
		public static final int tap_reason_options_separator_text = 0x7f080056;
	};
}
