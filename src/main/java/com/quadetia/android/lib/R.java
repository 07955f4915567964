package com.quadetia.android.lib;

public final class R
{
	public static final class attr
	{
		public static final int customFont = 0x7f010006;
		public static final int entrySummaries = 0x7f010002;
	}

	public static final class color
	{
		public static final int tab_label = 0x7f090013;
	}

	public static final class dimen
	{
		public static final int tab_height = 0x7f0a000f;
		public static final int tab_margin_inside = 0x7f0a0010;
		public static final int tab_margin_outside = 0x7f0a0011;
		public static final int tab_margin_top = 0x7f0a0012;
	}

	public static final class drawable
	{
		public static final int bg_tabs = 0x7f02000f;
		public static final int ic_launcher = 0x7f02006d;
		public static final int wellefen_connect = 0x7f0200e2;
		public static final int tab = 0x7f020198;
		public static final int tab_active = 0x7f020199;
		public static final int tab_down = 0x7f02019a;
		public static final int tab_inactive = 0x7f02019b;
	}

	public static final class id
	{
		public static final int empty_message = 0x7f0f0008;
		public static final int empty_text_container = 0x7f0f0006;
		public static final int empty_title = 0x7f0f0007;
		public static final int featuredStationList = 0x7f0f00fe;
		public static final int icon = 0x7f0f00eb;
		public static final int share_list = 0x7f0f00ea;
		public static final int stationTabHost = 0x7f0f00fb;
		public static final int station_name_text_view = 0x7f0f00fa;
		public static final int station_selected_button = 0x7f0f00f9;
		public static final int text = 0x7f0f00ec;
		public static final int userStationFrame = 0x7f0f00fc;
		public static final int userStationList = 0x7f0f00fd;
	}

	public static final class layout
	{
		public static final int share_list = 0x7f030027;
		public static final int share_list_item = 0x7f030028;
		public static final int station_list_item = 0x7f03002d;
		public static final int station_tab = 0x7f03002e;
		public static final int station_tab_list_dialog = 0x7f03002f;
	}

	public static final class string
	{
		public static final int art_cache_usage_summary = 0x7f0d0023;
		public static final int art_cache_usage_summary_usage = 0x7f0d0024;
		public static final int cache_art_category_title = 0x7f0d0038;
		public static final int cache_player_category_title = 0x7f0d0039;
		public static final int cache_usage_title = 0x7f0d003c;
		public static final int debugging_mode_selected = 0x7f0d005d;
		public static final int guts_agreed_to_tos = 0x7f0d00a5;
		public static final int guts_autoplay_off = 0x7f0d00a6;
		public static final int guts_autoplay_on = 0x7f0d00a7;
		public static final int guts_connection_is_failover = 0x7f0d00a8;
		public static final int guts_connection_type = 0x7f0d00a9;
		public static final int guts_context_menu_is_open = 0x7f0d00aa;
		public static final int guts_current_page_id = 0x7f0d00ab;
		public static final int guts_current_page_type = 0x7f0d00ac;
		public static final int guts_current_song_id = 0x7f0d00ad;
		public static final int guts_current_sub_page = 0x7f0d00ae;
		public static final int guts_dBm = 0x7f0d00af;
		public static final int guts_data_source = 0x7f0d00b0;
		public static final int guts_env_info = 0x7f0d00b1;
		public static final int guts_got_stream_key = 0x7f0d00b2;
		public static final int guts_gsm_signal_strength = 0x7f0d00b3;
		public static final int guts_handle_listen_url = 0x7f0d00b4;
		public static final int guts_handle_tinysong_url = 0x7f0d00b5;
		public static final int guts_init = 0x7f0d00b6;
		public static final int guts_is_connected = 0x7f0d00b7;
		public static final int guts_is_connected_or_connecting = 0x7f0d00b8;
		public static final int guts_is_connection_available = 0x7f0d00b9;
		public static final int guts_is_gsm = 0x7f0d00ba;
		public static final int guts_is_premium = 0x7f0d00bb;
		public static final int guts_is_roaming = 0x7f0d00bc;
		public static final int guts_loading_screen_visible = 0x7f0d00bd;
		public static final int guts_low_bitrate_failed = 0x7f0d00be;
		public static final int guts_mobile_id = 0x7f0d00bf;
		public static final int guts_network_state = 0x7f0d00c0;
		public static final int guts_network_type = 0x7f0d00c1;
		public static final int guts_new_state = 0x7f0d00c2;
		public static final int guts_object_favorited = 0x7f0d00c3;
		public static final int guts_object_unfavorited = 0x7f0d00c4;
		public static final int guts_offline_mode_off = 0x7f0d00c5;
		public static final int guts_offline_mode_on = 0x7f0d00c6;
		public static final int guts_options_menu_is_open = 0x7f0d00c7;
		public static final int guts_page_impression = 0x7f0d00c8;
		public static final int guts_payments_billing_information_failed = 0x7f0d00c9;
		public static final int guts_payments_bought_month = 0x7f0d00ca;
		public static final int guts_payments_bought_recurring = 0x7f0d00cb;
		public static final int guts_payments_bought_year = 0x7f0d00cc;
		public static final int guts_payments_cardType = 0x7f0d00cd;
		public static final int guts_payments_country = 0x7f0d00ce;
		public static final int guts_payments_fields = 0x7f0d00cf;
		public static final int guts_payments_order_summary_failed = 0x7f0d00d0;
		public static final int guts_payments_redeem_code_fail = 0x7f0d00d1;
		public static final int guts_payments_redeem_code_success = 0x7f0d00d2;
		public static final int guts_play_all = 0x7f0d00d3;
		public static final int guts_play_song = 0x7f0d00d4;
		public static final int guts_player_prepare_exception = 0x7f0d00d5;
		public static final int guts_player_reported_error = 0x7f0d00d6;
		public static final int guts_player_state_change = 0x7f0d00d7;
		public static final int guts_playlist_created = 0x7f0d00d8;
		public static final int guts_playlist_created_from_queue = 0x7f0d00d9;
		public static final int guts_playlist_created_with_songs = 0x7f0d00da;
		public static final int guts_playlist_deleted = 0x7f0d00db;
		public static final int guts_playlist_renamed = 0x7f0d00dc;
		public static final int guts_playlist_replaced_from_queue = 0x7f0d00dd;
		public static final int guts_playlist_saved = 0x7f0d00de;
		public static final int guts_previous_state = 0x7f0d00df;
		public static final int guts_queue_cleared = 0x7f0d00e0;
		public static final int guts_queue_drawer_is_open = 0x7f0d00e1;
		public static final int guts_radio_feedback = 0x7f0d00e2;
		public static final int guts_repeat_off = 0x7f0d00e3;
		public static final int guts_repeat_on = 0x7f0d00e4;
		public static final int guts_scrobbling_off = 0x7f0d00e5;
		public static final int guts_scrobbling_on = 0x7f0d00e6;
		public static final int guts_search = 0x7f0d00e7;
		public static final int guts_session_id = 0x7f0d00e8;
		public static final int guts_share_performed = 0x7f0d00e9;
		public static final int guts_shuffle_off = 0x7f0d00ea;
		public static final int guts_shuffle_on = 0x7f0d00eb;
		public static final int guts_song_added_to_playlist = 0x7f0d00ec;
		public static final int guts_song_removed_from_playlist = 0x7f0d00ed;
		public static final int guts_song_voted_down = 0x7f0d00ee;
		public static final int guts_song_voted_neutral = 0x7f0d00ef;
		public static final int guts_song_voted_up = 0x7f0d00f0;
		public static final int guts_songs_loaded = 0x7f0d00f1;
		public static final int guts_sort_changed = 0x7f0d00f2;
		public static final int guts_startup_time = 0x7f0d00f3;
		public static final int guts_station_search = 0x7f0d00f4;
		public static final int guts_tos_link_opened = 0x7f0d00f5;
		public static final int guts_trial_ended = 0x7f0d00f6;
		public static final int guts_trial_started = 0x7f0d00f7;
		public static final int guts_trial_status = 0x7f0d00f8;
		public static final int guts_tutorial_completed = 0x7f0d00f9;
		public static final int guts_tutorial_skipped = 0x7f0d00fa;
		public static final int guts_user_id = 0x7f0d00fb;
		public static final int guts_user_login = 0x7f0d00fc;
		public static final int guts_user_logout = 0x7f0d00fd;
		public static final int guts_user_tracking_id = 0x7f0d00fe;
		public static final int guts_uuid = 0x7f0d00ff;
		public static final int guts_wifi_rssi = 0x7f0d0100;
		public static final int wellefen_action_notification_ticker = 0x7f0d010f;
		public static final int wellefen_notification_added_song_to_favorites = 0x7f0d0110;
		public static final int wellefen_notification_added_song_to_my_music = 0x7f0d0111;
		public static final int wellefen_notification_connected = 0x7f0d0112;
		public static final int wellefen_notification_connecting = 0x7f0d0113;
		public static final int wellefen_notification_removed_song_from_favorites = 0x7f0d0114;
		public static final int wellefen_notification_removed_song_from_my_music = 0x7f0d0115;
		public static final int wellefen_notification_set_station_message = 0x7f0d0116;
		public static final int wellefen_notification_set_station_ticker = 0x7f0d0117;
		public static final int wellefen_notification_shuffle_off = 0x7f0d0118;
		public static final int wellefen_notification_shuffle_on = 0x7f0d0119;
		public static final int wellefen_notification_to_change_bt = 0x7f0d011a;
		public static final int wellefen_queue_radio_name = 0x7f0d011b;
		public static final int wellefen_spp_connect_method = 0x7f0d011c;
		public static final int no_stations = 0x7f0d0168;
		public static final int no_stations_message = 0x7f0d0169;
		public static final int notif_song_by_artist = 0x7f0d017f;
		public static final int player_connection_error = 0x7f0d01e6;
		public static final int player_connection_error_skipping = 0x7f0d01e7;
		public static final int player_error = 0x7f0d01e8;
		public static final int player_error_skipping = 0x7f0d01e9;
		public static final int prefs_ad_rotation_time = 0x7f0d0200;
		public static final int prefs_ad_rotation_time_timestamp = 0x7f0d0201;
		public static final int prefs_art_cache_max_bytes = 0x7f0d0203;
		public static final int prefs_auto_connect = 0x7f0d0205;
		public static final int prefs_birthday = 0x7f0d0207;
		public static final int prefs_country = 0x7f0d0209;
		public static final int prefs_date_next_check = 0x7f0d020b;
		public static final int prefs_deviceId = 0x7f0d020c;
		public static final int prefs_email_address = 0x7f0d020e;
		public static final int prefs_enable_art_cache_no_sd_summary = 0x7f0d020f;
		public static final int prefs_enable_art_cache_summary = 0x7f0d0210;
		public static final int prefs_enable_art_cache_title = 0x7f0d0211;
		public static final int prefs_enable_song_cache_no_sd_summary = 0x7f0d0213;
		public static final int prefs_enable_song_cache_summary = 0x7f0d0214;
		public static final int prefs_enable_song_cache_title = 0x7f0d0215;
		public static final int prefs_font_location = 0x7f0d03bb;
		public static final int prefs_hasAcceptedTos = 0x7f0d0218;
		public static final int prefs_isLastFmScrobbleEnabled = 0x7f0d021c;
		public static final int prefs_isLastFmScrobbleFavoriteEnabled = 0x7f0d021d;
		public static final int prefs_isLogging = 0x7f0d021e;
		public static final int prefs_isLoggingVerbose = 0x7f0d021f;
		public static final int prefs_isSimpleLastFmScrobbleEnabled = 0x7f0d0220;
		public static final int prefs_is_anonymous = 0x7f0d0221;
		public static final int prefs_is_art_cache_enabled = 0x7f0d0222;
		public static final int prefs_is_plus = 0x7f0d0223;
		public static final int prefs_is_premium = 0x7f0d0224;
		public static final int prefs_is_recurring = 0x7f0d0225;
		public static final int prefs_is_song_cache_enabled = 0x7f0d0226;
		public static final int prefs_lastUserId = 0x7f0d0227;
		public static final int prefs_lastUsername = 0x7f0d0228;
		public static final int prefs_wellefen_default_radio_tag_id = 0x7f0d022a;
		public static final int prefs_wellefen_default_user_station = 0x7f0d022b;
		public static final int prefs_wellefen_has_paired = 0x7f0d022c;
		public static final int prefs_wellefen_spp_connect_method = 0x7f0d022d;
		public static final int prefs_log_directory = 0x7f0d022e;
		public static final int prefs_log_suffix = 0x7f0d022f;
		public static final int prefs_login_time = 0x7f0d0230;
		public static final int prefs_login_token = 0x7f0d0231;
		public static final int prefs_maxLogCount = 0x7f0d0232;
		public static final int prefs_mobileId = 0x7f0d0233;
		public static final int prefs_name_expires_time = 0x7f0d023c;
		public static final int prefs_name_has_expired = 0x7f0d023d;
		public static final int prefs_name_has_trial_started = 0x7f0d023e;
		public static final int prefs_name_num_plays = 0x7f0d023f;
		public static final int prefs_nook_use_external_sd = 0x7f0d0240;
		public static final int prefs_sendLogs = 0x7f0d024f;
		public static final int prefs_sessionId = 0x7f0d0251;
		public static final int prefs_sex = 0x7f0d0252;
		public static final int prefs_should_use_guts = 0x7f0d0253;
		public static final int prefs_song_cache_max_bytes = 0x7f0d0254;
		public static final int prefs_steal_bluetooth_focus = 0x7f0d0256;
		public static final int prefs_subscription_expires = 0x7f0d025a;
		public static final int prefs_subscription_id = 0x7f0d025b;
		public static final int prefs_userId = 0x7f0d025c;
		public static final int prefs_userTrackingId = 0x7f0d025d;
		public static final int prefs_username = 0x7f0d025e;
		public static final int prefs_wasVip = 0x7f0d025f;
		public static final int sendLogs_title = 0x7f0d02a2;
		public static final int settings_cache_options = 0x7f0d02aa;
		public static final int settings_category_bluetooth_title = 0x7f0d02ad;
		public static final int settings_category_wellefen_summary = 0x7f0d02b1;
		public static final int settings_clear_art_cache_summary = 0x7f0d02b8;
		public static final int settings_clear_art_cache_summary_calculating = 0x7f0d02b9;
		public static final int settings_clear_art_cache_title = 0x7f0d02ba;
		public static final int settings_clear_song_cache_summary = 0x7f0d02bc;
		public static final int settings_clear_song_cache_summary_calculating = 0x7f0d02bd;
		public static final int settings_clear_song_cache_title = 0x7f0d02be;
		public static final int settings_connect_bt_required_summary = 0x7f0d02c0;
		public static final int settings_connect_first_pair_summary = 0x7f0d02c1;
		public static final int settings_connect_to_wellefen_summary = 0x7f0d02c2;
		public static final int settings_connect_to_wellefen_title = 0x7f0d02c3;
		public static final int settings_connected_to_wellefen = 0x7f0d02c4;
		public static final int settings_disconnect_from_wellefen_summary = 0x7f0d02c9;
		public static final int settings_disconnect_from_wellefen_title = 0x7f0d02ca;
		public static final int settings_disconnected_from_wellefen = 0x7f0d02cb;
		public static final int settings_wellefen_auto_connect_message = 0x7f0d02d9;
		public static final int settings_wellefen_auto_connect_title = 0x7f0d02da;
		public static final int settings_wellefen_bt_settings_summary = 0x7f0d02db;
		public static final int settings_wellefen_bt_settings_title = 0x7f0d02dc;
		public static final int settings_wellefen_connecting = 0x7f0d02dd;
		public static final int settings_wellefen_disconnecting = 0x7f0d02de;
		public static final int settings_wellefen_help_summary = 0x7f0d02df;
		public static final int settings_wellefen_help_title = 0x7f0d02e0;
		public static final int settings_wellefen_radio_action_summary = 0x7f0d02e1;
		public static final int settings_wellefen_radio_action_title = 0x7f0d02e2;
		public static final int settings_wellefen_setup_radio_button = 0x7f0d02e3;
		public static final int settings_wellefen_setup_radio_dialog_title = 0x7f0d02e4;
		public static final int settings_wellefen_title = 0x7f0d02e5;
		public static final int settings_steal_bluetooth_focus_disabled_summary = 0x7f0d02f8;
		public static final int settings_steal_bluetooth_focus_enabled_summary = 0x7f0d02f9;
		public static final int settings_steal_bluetooth_focus_title = 0x7f0d02fa;
		public static final int share_button = 0x7f0d0300;
		public static final int song_cache_usage_summary = 0x7f0d030a;
		public static final int song_cache_usage_summary_usage = 0x7f0d030b;
		public static final int toast_radio_disabled = 0x7f0d035a;
		public static final int toast_radio_enabled = 0x7f0d035b;
		public static final int toast_shuffle_disabled = 0x7f0d035f;
		public static final int toast_shuffle_enabled = 0x7f0d0360;
		public static final int unavailable = 0x7f0d0379;
	}

	public static final class style
	{
		public static final int BorderlessDialog = 0x7f0e0000;
	}

	public static final class styleable
	{
		public static final int[] SummaryListPreference =
		{ 0x7f010002 };
		public static final int SummaryListPreference_entrySummaries = 0;
	}

	public static final class xml
	{
		public static final int wellefen_preferences = 0x7f050002;
	}
}
