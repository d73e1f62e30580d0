package com.raltaro.radio;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int background = 0x7f06001d;

    public static int black = 0x7f060022;

    public static int ic_launcher_background = 0x7f06004d;

    public static int primary = 0x7f060066;

    public static int primary_dark = 0x7f060067;

    public static int purple_200 = 0x7f060070;

    public static int purple_500 = 0x7f060071;

    public static int purple_700 = 0x7f060072;

    public static int splash_background = 0x7f060079;

    public static int surface = 0x7f06007a;

    public static int teal_200 = 0x7f060081;

    public static int teal_700 = 0x7f060082;

    public static int white = 0x7f060087;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher = 0x7f0800c4;

    public static int ic_launcher_background = 0x7f0800c5;

    public static int ic_launcher_foreground = 0x7f0800c6;

    public static int ic_notification = 0x7f0800c7;

    public static int ic_notification_dark = 0x7f0800c8;

    public static int ic_pause = 0x7f0800c9;

    public static int ic_play = 0x7f0800ca;

    public static int ic_radio_white = 0x7f0800cb;

    public static int ic_skip_next = 0x7f0800cc;

    public static int ic_skip_previous = 0x7f0800cd;

    public static int ic_stop = 0x7f0800ce;

    public static int splash_background = 0x7f080142;

    public static int splash_logo_text = 0x7f080143;
  }

  public static final class id {
    private id() {}

    public static int videoView = 0x7f0a012e;
  }

  public static final class layout {
    private layout() {}

    public static int activity_splash = 0x7f0d001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_foreground = 0x7f0e0001;

    public static int ic_launcher_round = 0x7f0e0002;
  }

  public static final class raw {
    private raw() {}

    public static int launcher = 0x7f100001;
  }

  public static final class string {
    private string() {}

    public static int action_cannot_be_undone = 0x7f110029;

    public static int add = 0x7f11002a;

    public static int add_stations_to_favorites = 0x7f11002b;

    public static int add_stations_to_favorites_hint = 0x7f11002c;

    public static int add_to_blacklist = 0x7f11002d;

    public static int add_to_blacklist_desc = 0x7f11002e;

    public static int add_to_favorites = 0x7f11002f;

    public static int add_to_favorites_desc = 0x7f110030;

    public static int add_tracks_hint = 0x7f110031;

    public static int added_to_blacklist = 0x7f110032;

    public static int added_track = 0x7f110033;

    public static int adding_to_blacklist = 0x7f110034;

    public static int admin_desc = 0x7f110035;

    public static int admin_edit_hint = 0x7f110036;

    public static int admin_panel = 0x7f110037;

    public static int all = 0x7f110038;

    public static int all_bitrates = 0x7f110039;

    public static int all_languages = 0x7f11003a;

    public static int all_loaded = 0x7f11003b;

    public static int all_stations_in = 0x7f11003c;

    public static int all_stations_loaded = 0x7f11003d;

    public static int all_stations_reloaded = 0x7f11003e;

    public static int announce_time = 0x7f110040;

    public static int announce_time_desc = 0x7f110041;

    public static int app_name = 0x7f110042;

    public static int auto_hide = 0x7f110043;

    public static int auto_switch = 0x7f110044;

    public static int auto_switch_HTTPS = 0x7f110045;

    public static int auto_switch_all_blocked = 0x7f110046;

    public static int auto_switch_all_stations_blocked = 0x7f110047;

    public static int auto_switch_blacklist_toast = 0x7f110048;

    public static int auto_switch_desc = 0x7f110049;

    public static int auto_switch_frozen_too_many_blacklist = 0x7f11004a;

    public static int auto_switch_interval = 0x7f11004b;

    public static int auto_switch_resumed = 0x7f11004c;

    public static int auto_switch_single_favorite = 0x7f11004d;

    public static int auto_switch_stations = 0x7f11004e;

    public static int auto_switch_stations_favorites = 0x7f11004f;

    public static int auto_switch_title = 0x7f110050;

    public static int auto_switch_when_station = 0x7f110051;

    public static int auto_switch_works_with_favorites = 0x7f110052;

    public static int automatically_switched_to_secure = 0x7f110053;

    public static int average_quality = 0x7f110054;

    public static int back = 0x7f110055;

    public static int bitrate = 0x7f110056;

    public static int bitrate_all = 0x7f110057;

    public static int bitrate_label = 0x7f110058;

    public static int blacklist = 0x7f110059;

    public static int blacklist_add = 0x7f11005a;

    public static int blacklist_add_track = 0x7f11005b;

    public static int blacklist_cleared = 0x7f11005c;

    public static int blacklist_desc = 0x7f11005d;

    public static int blacklist_empty = 0x7f11005e;

    public static int blacklist_purpose = 0x7f11005f;

    public static int blacklist_removed_track = 0x7f110060;

    public static int blacklist_screen_title = 0x7f110061;

    public static int cache = 0x7f110062;

    public static int cache_clear = 0x7f110063;

    public static int cache_clear_error = 0x7f110064;

    public static int cache_folders = 0x7f110065;

    public static int cache_image_cleared = 0x7f110066;

    public static int cache_management = 0x7f110067;

    public static int cache_stats_title = 0x7f110068;

    public static int cancel = 0x7f110070;

    public static int change_fix = 0x7f110072;

    public static int check_announce = 0x7f110073;

    public static int clear = 0x7f110074;

    public static int clear_blacklist_confirm = 0x7f110075;

    public static int clear_blacklist_warning = 0x7f110076;

    public static int clear_history_message = 0x7f110077;

    public static int clear_history_title = 0x7f110078;

    public static int clear_image_cache = 0x7f110079;

    public static int clear_image_cache_desc = 0x7f11007a;

    public static int clear_search = 0x7f11007b;

    public static int close = 0x7f11007c;

    public static int codec = 0x7f11007f;

    public static int confirm_remove_track = 0x7f110092;

    public static int confirm_reset = 0x7f110093;

    public static int confirm_send = 0x7f110094;

    public static int connection_security = 0x7f110095;

    public static int connection_security_desc_HTTP = 0x7f110096;

    public static int connection_security_desc_HTTPS = 0x7f110097;

    public static int copy_url_content_desc = 0x7f110098;

    public static int copy_url_label = 0x7f110099;

    public static int copyright = 0x7f11009a;

    public static int countries = 0x7f11009b;

    public static int create_m3u = 0x7f11009c;

    public static int create_m3u_favorites = 0x7f11009d;

    public static int create_m3u_recent = 0x7f11009e;

    public static int creating_mp3 = 0x7f11009f;

    public static int current_listeners = 0x7f1100a0;

    public static int current_station = 0x7f1100a1;

    public static int data_updated = 0x7f1100a2;

    public static int day_before_yesterday_at = 0x7f1100a3;

    public static int delete = 0x7f1100a7;

    public static int deleted_count = 0x7f1100a8;

    public static int deselect_all = 0x7f1100a9;

    public static int dialog_add = 0x7f1100aa;

    public static int dialog_blacklist = 0x7f1100ab;

    public static int dialog_close = 0x7f1100ac;

    public static int dialog_delete = 0x7f1100ad;

    public static int display_name = 0x7f1100ae;

    public static int done = 0x7f1100af;

    public static int drag_hint = 0x7f1100b0;

    public static int edit = 0x7f1100b2;

    public static int edit_favorites_title = 0x7f1100b3;

    public static int edit_station = 0x7f1100b4;

    public static int empty = 0x7f1100b5;

    public static int enabled_count = 0x7f1100b6;

    public static int enter_correct_name = 0x7f1100b7;

    public static int enter_name = 0x7f1100b8;

    public static int enter_track_name = 0x7f1100b9;

    public static int error = 0x7f1100ba;

    public static int error_back = 0x7f1100bb;

    public static int error_data_update_failed = 0x7f1100bc;

    public static int error_no_stations_found = 0x7f1100ce;

    public static int error_player_not_initialized = 0x7f1100cf;

    public static int error_toast = 0x7f1100d0;

    public static int excellent_quality = 0x7f1100d1;

    public static int failed_open_link = 0x7f110106;

    public static int favorite_format = 0x7f110107;

    public static int favorites = 0x7f110108;

    public static int favorites_empty = 0x7f110109;

    public static int favorites_list_empty = 0x7f11010a;

    public static int filter_error = 0x7f11010b;

    public static int filter_error_with_message = 0x7f11010c;

    public static int fix_name_empty = 0x7f11010d;

    public static int fix_name_updated = 0x7f11010e;

    public static int fix_station_name = 0x7f11010f;

    public static int fixed_label = 0x7f110110;

    public static int fixed_stations = 0x7f110111;

    public static int fixed_stations_desc = 0x7f110112;

    public static int gcm_defaultSenderId = 0x7f110113;

    public static int genre_by_countries = 0x7f110114;

    public static int genre_label = 0x7f110115;

    public static int genres = 0x7f110116;

    public static int genres_all_restored = 0x7f110117;

    public static int genres_organized = 0x7f110118;

    public static int go_back = 0x7f110119;

    public static int good_quality = 0x7f11011a;

    public static int google_api_key = 0x7f11011b;

    public static int google_app_id = 0x7f11011c;

    public static int google_crash_reporting_api_key = 0x7f11011d;

    public static int google_storage_bucket = 0x7f11011e;

    public static int has_entries = 0x7f11011f;

    public static int hide = 0x7f110120;

    public static int history_cleared = 0x7f110121;

    public static int hold_hint = 0x7f110122;

    public static int hours_short = 0x7f110123;

    public static int https_available = 0x7f110124;

    public static int https_connection_error = 0x7f110125;

    public static int https_switch_To_HTTPS = 0x7f110126;

    public static int https_switch_auto = 0x7f110127;

    public static int https_switch_auto_desc = 0x7f110128;

    public static int https_switch_confirm = 0x7f110129;

    public static int https_switch_text = 0x7f11012a;

    public static int https_switch_title = 0x7f11012b;

    public static int https_switched = 0x7f11012c;

    public static int https_switched_redirect = 0x7f11012d;

    public static int https_unavailable = 0x7f11012e;

    public static int https_unavailable_desc = 0x7f11012f;

    public static int icons = 0x7f110130;

    public static int in_blacklist = 0x7f110131;

    public static int information = 0x7f110134;

    public static int landscape_go_to_main = 0x7f110135;

    public static int landscape_mode_icons = 0x7f110136;

    public static int landscape_mode_list = 0x7f110137;

    public static int landscape_select_station = 0x7f110138;

    public static int landscape_switch_mode = 0x7f110139;

    public static int language = 0x7f11013a;

    public static int language_english = 0x7f11013b;

    public static int language_russian = 0x7f11013c;

    public static int language_select = 0x7f11013d;

    public static int language_settings = 0x7f11013e;

    public static int language_settings_desc = 0x7f11013f;

    public static int language_system = 0x7f110140;

    public static int language_system_default = 0x7f110141;

    public static int languages = 0x7f110142;

    public static int last_tracks = 0x7f110143;

    public static int list = 0x7f110144;

    public static int listen_to_stations_to_see = 0x7f110145;

    public static int listened_label = 0x7f110146;

    public static int listening_to = 0x7f110147;

    public static int load = 0x7f110148;

    public static int load_more = 0x7f110149;

    public static int load_more_stations = 0x7f11014a;

    public static int loading = 0x7f11014b;

    public static int loading_additional_stations = 0x7f11014c;

    public static int loading_genres = 0x7f11014d;

    public static int loading_info = 0x7f11014e;

    public static int loading_stations = 0x7f11014f;

    public static int low_quality = 0x7f110150;

    public static int m3u_feature_development = 0x7f11018a;

    public static int main_error_fixing_name = 0x7f11018b;

    public static int main_error_with_message = 0x7f11018c;

    public static int main_fix_pending = 0x7f11018d;

    public static int main_fix_submitted_for_review = 0x7f11018e;

    public static int main_name_already_fixed = 0x7f11018f;

    public static int main_station_name_fixed_to = 0x7f110190;

    public static int main_syncing = 0x7f110191;

    public static int manage_genres = 0x7f110192;

    public static int minimum_bitrate = 0x7f1101af;

    public static int minutes_30 = 0x7f1101b0;

    public static int minutes_30_short = 0x7f1101b1;

    public static int minutes_5 = 0x7f1101b2;

    public static int minutes_5_short = 0x7f1101b3;

    public static int minutes_60 = 0x7f1101b4;

    public static int minutes_60_short = 0x7f1101b5;

    public static int minutes_short = 0x7f1101b6;

    public static int more = 0x7f1101b7;

    public static int mp3_ready = 0x7f1101b8;

    public static int n_a = 0x7f1101b9;

    public static int name_not_changed = 0x7f1101ba;

    public static int navigation_controls_hint = 0x7f1101bb;

    public static int next = 0x7f1101bd;

    public static int next_station_in = 0x7f1101be;

    public static int no_available_genres = 0x7f1101bf;

    public static int no_favorites = 0x7f1101c0;

    public static int no_favorites_howto = 0x7f1101c1;

    public static int no_favorites_howto_title = 0x7f1101c2;

    public static int no_favorites_message = 0x7f1101c3;

    public static int no_favorites_title = 0x7f1101c4;

    public static int no_history = 0x7f1101c5;

    public static int no_internet = 0x7f1101c6;

    public static int no_internet_cached = 0x7f1101c7;

    public static int no_playlist = 0x7f1101c8;

    public static int no_results_for_query = 0x7f1101c9;

    public static int no_stations = 0x7f1101ca;

    public static int no_stations_for_genre = 0x7f1101cb;

    public static int no_stations_found = 0x7f1101cc;

    public static int no_stations_hint = 0x7f1101cd;

    public static int no_stations_in_genre = 0x7f1101ce;

    public static int no_stations_in_genre_from_country = 0x7f1101cf;

    public static int no_stations_short = 0x7f1101d0;

    public static int no_stations_to_switch = 0x7f1101d1;

    public static int no_track_info = 0x7f1101d2;

    public static int no_tracks = 0x7f1101d3;

    public static int now = 0x7f1101d5;

    public static int now_active = 0x7f1101d6;

    public static int now_playing = 0x7f1101d7;

    public static int ok = 0x7f1101d8;

    public static int options = 0x7f1101d9;

    public static int original_name = 0x7f1101da;

    public static int other_apps = 0x7f1101db;

    public static int page_number = 0x7f1101dc;

    public static int page_of = 0x7f1101dd;

    public static int pagination_all_loaded = 0x7f1101de;

    public static int pagination_loaded = 0x7f1101df;

    public static int pagination_tap_load = 0x7f1101e0;

    public static int pause = 0x7f1101e1;

    public static int peak_listeners = 0x7f1101e3;

    public static int play = 0x7f1101e4;

    public static int playback = 0x7f1101e6;

    public static int playlist = 0x7f1101e7;

    public static int previous = 0x7f1101e8;

    public static int privacy_policy = 0x7f1101e9;

    public static int privacy_policy_accept = 0x7f1101ea;

    public static int privacy_policy_accept_text = 0x7f1101eb;

    public static int privacy_policy_accept_text_ru = 0x7f1101ec;

    public static int privacy_policy_accepted = 0x7f1101ed;

    public static int privacy_policy_accepted_at = 0x7f1101ee;

    public static int privacy_policy_content = 0x7f1101ef;

    public static int privacy_policy_decline = 0x7f1101f0;

    public static int privacy_policy_description = 0x7f1101f1;

    public static int privacy_policy_required = 0x7f1101f2;

    public static int privacy_policy_scroll = 0x7f1101f3;

    public static int privacy_policy_status_accepted = 0x7f1101f4;

    public static int privacy_policy_status_not_accepted = 0x7f1101f5;

    public static int privacy_policy_updated = 0x7f1101f6;

    public static int project_id = 0x7f1101f7;

    public static int protocol_label = 0x7f1101f8;

    public static int protocol_not_secure = 0x7f1101f9;

    public static int protocol_secure = 0x7f1101fa;

    public static int radio_stream = 0x7f1101fb;

    public static int recent = 0x7f1101fe;

    public static int recent_empty = 0x7f1101ff;

    public static int remove = 0x7f110200;

    public static int remove_from_blacklist = 0x7f110201;

    public static int remove_from_blacklist_confirm = 0x7f110202;

    public static int remove_from_blacklist_desc = 0x7f110203;

    public static int remove_from_blacklist_title = 0x7f110204;

    public static int remove_from_favorites = 0x7f110205;

    public static int remove_from_favorites_desc = 0x7f110206;

    public static int removed_from_blacklist = 0x7f110207;

    public static int removed_from_blacklist_title = 0x7f110208;

    public static int removed_track = 0x7f110209;

    public static int reset = 0x7f11020a;

    public static int reset_all = 0x7f11020b;

    public static int reset_default = 0x7f11020c;

    public static int reset_genre = 0x7f11020d;

    public static int reset_to_default = 0x7f11020e;

    public static int retry = 0x7f11020f;

    public static int return_to_previous_stations = 0x7f110210;

    public static int save = 0x7f110211;

    public static int save_mp3_text = 0x7f110212;

    public static int search_blacklist_hint = 0x7f110213;

    public static int search_hint = 0x7f110214;

    public static int seconds_short = 0x7f110216;

    public static int secure_connection = 0x7f110217;

    public static int select_all = 0x7f110218;

    public static int select_genres = 0x7f110219;

    public static int self_signed_ok = 0x7f11021b;

    public static int self_signed_recommend = 0x7f11021c;

    public static int self_signed_text = 0x7f11021d;

    public static int self_signed_title = 0x7f11021e;

    public static int send_error = 0x7f11021f;

    public static int send_to_whatsapp = 0x7f110220;

    public static int sending_mp3 = 0x7f110221;

    public static int settings = 0x7f110222;

    public static int settings_add_track = 0x7f110223;

    public static int settings_admin_mode_desc = 0x7f110224;

    public static int settings_back = 0x7f110225;

    public static int settings_cache_cleared = 0x7f110226;

    public static int settings_cache_management = 0x7f110227;

    public static int settings_clear_cache_btn = 0x7f110228;

    public static int settings_delete = 0x7f110229;

    public static int settings_fixed_stations = 0x7f11022a;

    public static int settings_fixed_stations_desc = 0x7f11022b;

    public static int settings_folders = 0x7f11022c;

    public static int settings_guest_mode = 0x7f11022d;

    public static int settings_guest_mode_desc = 0x7f11022e;

    public static int settings_language_changed = 0x7f11022f;

    public static int settings_language_select = 0x7f110230;

    public static int settings_mode_title = 0x7f110231;

    public static int settings_refresh_ui_btn = 0x7f110232;

    public static int settings_sync_cancel = 0x7f110233;

    public static int settings_sync_close = 0x7f110234;

    public static int settings_sync_close_hint = 0x7f110235;

    public static int settings_sync_connecting = 0x7f110236;

    public static int settings_sync_data_source = 0x7f110237;

    public static int settings_sync_database = 0x7f110238;

    public static int settings_sync_format = 0x7f110239;

    public static int settings_sync_progress = 0x7f11023a;

    public static int settings_sync_size = 0x7f11023b;

    public static int settings_sync_start = 0x7f11023c;

    public static int settings_sync_start_hint = 0x7f11023d;

    public static int settings_sync_starting = 0x7f11023e;

    public static int settings_sync_storage = 0x7f11023f;

    public static int settings_sync_wait = 0x7f110240;

    public static int settings_track = 0x7f110241;

    public static int settings_tracks_count = 0x7f110242;

    public static int settings_ui_updated = 0x7f110243;

    public static int settings_unknown_station = 0x7f110244;

    public static int settings_user_fixes = 0x7f110245;

    public static int settings_user_fixes_desc = 0x7f110246;

    public static int share_app_message = 0x7f110247;

    public static int share_label = 0x7f110248;

    public static int share_radio_station = 0x7f110249;

    public static int share_station_text = 0x7f11024a;

    public static int share_stream = 0x7f11024b;

    public static int share_stream_message = 0x7f11024c;

    public static int share_stream_title = 0x7f11024d;

    public static int shared_via_app = 0x7f11024e;

    public static int show = 0x7f11024f;

    public static int showing_items = 0x7f110250;

    public static int sort = 0x7f110253;

    public static int sort_genres = 0x7f110254;

    public static int station_label = 0x7f110258;

    public static int station_not_found = 0x7f110259;

    public static int stations = 0x7f11025a;

    public static int stations_count = 0x7f11025b;

    public static int stations_organized = 0x7f11025c;

    public static int status = 0x7f11025d;

    public static int stop = 0x7f11025f;

    public static int stream_details_title = 0x7f110260;

    public static int stream_info = 0x7f110261;

    public static int stream_info_comment = 0x7f110262;

    public static int stream_info_error = 0x7f110263;

    public static int stream_info_failed = 0x7f110264;

    public static int stream_info_title = 0x7f110265;

    public static int stream_security_title = 0x7f110266;

    public static int stream_status_check_error = 0x7f110267;

    public static int stream_status_failed = 0x7f110268;

    public static int stream_status_offline = 0x7f110269;

    public static int stream_status_online = 0x7f11026a;

    public static int stream_type_label = 0x7f11026b;

    public static int stream_unknown_station = 0x7f11026c;

    public static int stream_url_label = 0x7f11026d;

    public static int subgenre_favorites_count = 0x7f11026e;

    public static int subgenre_mode_all = 0x7f11026f;

    public static int subgenre_mode_favorites = 0x7f110270;

    public static int subgenre_mode_subgenres = 0x7f110271;

    public static int subgenre_total_count = 0x7f110272;

    public static int subgenres_add_favorite = 0x7f110273;

    public static int subgenres_empty = 0x7f110274;

    public static int subgenres_remove_favorite = 0x7f110275;

    public static int subgenres_stations_count = 0x7f110276;

    public static int submit = 0x7f110277;

    public static int submitting = 0x7f110278;

    public static int swipe_hint = 0x7f110279;

    public static int sync_closing = 0x7f11027b;

    public static int sync_connecting = 0x7f11027c;

    public static int sync_data_source = 0x7f11027d;

    public static int sync_database = 0x7f11027e;

    public static int sync_database_title = 0x7f11027f;

    public static int sync_desc = 0x7f110280;

    public static int sync_format = 0x7f110281;

    public static int sync_in_progress = 0x7f110282;

    public static int sync_size = 0x7f110283;

    public static int sync_start = 0x7f110284;

    public static int sync_starting = 0x7f110285;

    public static int sync_storage = 0x7f110286;

    public static int sync_wait = 0x7f110287;

    public static int theme = 0x7f11028a;

    public static int theme_auto = 0x7f11028b;

    public static int theme_dark = 0x7f11028c;

    public static int theme_light = 0x7f11028d;

    public static int toast_added_to_favorites = 0x7f11028e;

    public static int toast_cache_cleared = 0x7f11028f;

    public static int toast_error = 0x7f110290;

    public static int toast_error_fixing = 0x7f110291;

    public static int toast_mp3_created = 0x7f110292;

    public static int toast_mp3_failed = 0x7f110293;

    public static int toast_opening_whatsapp = 0x7f110294;

    public static int toast_removed_from_favorites = 0x7f110295;

    public static int toast_sending_whatsapp = 0x7f110296;

    public static int toast_station_name_fixed = 0x7f110297;

    public static int toast_stream_unavailable = 0x7f110298;

    public static int toast_submitted_for_review = 0x7f110299;

    public static int toast_whatsapp_not_found = 0x7f11029a;

    public static int today_at = 0x7f11029b;

    public static int tools = 0x7f11029c;

    public static int total_stations = 0x7f11029f;

    public static int total_tracks = 0x7f1102a0;

    public static int track_info = 0x7f1102a1;

    public static int track_info_failed = 0x7f1102a2;

    public static int track_info_loading = 0x7f1102a3;

    public static int track_info_loading_stream = 0x7f1102a4;

    public static int track_name = 0x7f1102a5;

    public static int track_name_label = 0x7f1102a6;

    public static int track_removed_from_list = 0x7f1102a7;

    public static int traffic = 0x7f1102a8;

    public static int try_another_genre = 0x7f1102a9;

    public static int ui_refresh = 0x7f1102aa;

    public static int ui_refreshed = 0x7f1102ab;

    public static int unknown_station = 0x7f1102ac;

    public static int unsecure_connection = 0x7f1102ad;

    public static int up_to_20_stations = 0x7f1102ae;

    public static int updated = 0x7f1102af;

    public static int url_copied = 0x7f1102b0;

    public static int user_edit_hint = 0x7f1102b1;

    public static int user_fixes = 0x7f1102b2;

    public static int user_fixes_desc = 0x7f1102b3;

    public static int version = 0x7f1102b4;

    public static int want_reset_genre = 0x7f1102b5;

    public static int want_reset_genre_for_country = 0x7f1102b6;

    public static int website_label = 0x7f1102b7;

    public static int whatsapp_confirm = 0x7f1102b8;

    public static int yesterday_at = 0x7f1102b9;

    public static int you_are_admin = 0x7f1102ba;

    public static int you_are_listening = 0x7f1102bb;

    public static int blacklist_clear_all = 0x7f1102bc;

    public static int blacklist_no_results = 0x7f1102bd;
  }

  public static final class style {
    private style() {}

    public static int Theme_OnlineRadioRadioperviicom = 0x7f12014e;

    public static int Theme_Splash = 0x7f12014f;
  }

  public static final class xml {
    private xml() {}

    public static int automotive_app_desc = 0x7f140000;

    public static int backup_rules = 0x7f140001;

    public static int data_extraction_rules = 0x7f140002;

    public static int file_paths = 0x7f140003;

    public static int network_security_config = 0x7f140004;
  }
}
