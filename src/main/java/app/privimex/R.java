package app.privimex;

public final class R {
  private R() {
  }

  public static final class color {
    public static int ic_launcher_background = 2131034223;
    public static int purple_200 = 2131034888;
    public static int purple_500 = 2131034889;
    public static int purple_700 = 2131034890;
    public static int teal_200 = 2131034903;
    public static int teal_700 = 2131034904;
    public static int white = 2131034909;
    public static int black = 2131034145;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2131165354;
    public static int ic_notification = 2131165362;
    public static int ic_stop = 2131165364;
    public static int andclaw_adaptive_background = 2131165306;
    public static int andclaw_adaptive_foreground = 2131165307;

    private drawable() {
    }
  }

  public static final class id {
    public static int bgVideo = 2131230808;
    public static int loadingOverlay = 2131230951;
    public static int progressBar = 2131231063;
    public static int setupProgress = 2131231100;
    public static int statusPercent = 2131231129;
    public static int statusText = 2131231130;

    private id() {
    }
  }

  public static final class layout {
    public static int loading_overlay = 2131427377;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_foreground = 2131558401;
    public static int ic_launcher_round = 2131558402;

    private mipmap() {
    }
  }

  public static final class raw {
    public static int loading_video = 2131689476;
    public static int third_party_licenses = 2131689477;

    private raw() {
    }
  }

  public static final class string {
    public static int app_name = 2131755036;
    public static int bug_report_close = 2131755045;
    public static int bug_report_consent_checkbox = 2131755046;
    public static int bug_report_consent_required = 2131755047;
    public static int bug_report_excluded = 2131755048;
    public static int bug_report_excluded_content_preview = 2131755049;
    public static int bug_report_excluded_conversation = 2131755050;
    public static int bug_report_generate_action = 2131755051;
    public static int bug_report_generated = 2131755052;
    public static int bug_report_generating = 2131755053;
    public static int bug_report_included = 2131755054;
    public static int bug_report_included_app_device_metadata = 2131755055;
    public static int bug_report_included_gateway_logs = 2131755056;
    public static int bug_report_included_gateway_process = 2131755057;
    public static int bug_report_included_session_errors = 2131755058;
    public static int bug_report_last_file = 2131755059;
    public static int bug_report_no_email_app = 2131755060;
    public static int bug_report_presence_none = 2131755061;
    public static int bug_report_presence_present = 2131755062;
    public static int bug_report_send_chooser_title = 2131755063;
    public static int bug_report_send_email = 2131755064;
    public static int bug_report_title = 2131755065;
    public static int codex_login_required_message = 2131755079;
    public static int codex_login_required_title = 2131755080;
    public static int codex_open = 2131755081;
    public static int codex_sign_in = 2131755082;
    public static int codex_start = 2131755083;
    public static int com_google_firebase_crashlytics_mapping_file_id = 2131755084;
    public static int dashboard_apikey_dismiss = 2131755105;
    public static int dashboard_apikey_go_settings = 2131755106;
    public static int dashboard_apikey_required_message = 2131755107;
    public static int dashboard_apikey_required_title = 2131755108;
    public static int dashboard_btn_restart = 2131755109;
    public static int dashboard_btn_start = 2131755110;
    public static int dashboard_btn_stop = 2131755111;
    public static int dashboard_cd_settings = 2131755112;
    public static int dashboard_channels_value = 2131755113;
    public static int dashboard_connector_calendar = 2131755114;
    public static int dashboard_connector_camera = 2131755115;
    public static int dashboard_connector_connect = 2131755116;
    public static int dashboard_connector_connected = 2131755117;
    public static int dashboard_connector_storage = 2131755118;
    public static int dashboard_connectors_title = 2131755119;
    public static int dashboard_label_battery = 2131755120;
    public static int dashboard_label_memory = 2131755121;
    public static int dashboard_log_empty = 2131755122;
    public static int dashboard_log_title = 2131755123;
    public static int dashboard_memory_value = 2131755124;
    public static int dashboard_model_label = 2131755125;
    public static int dashboard_no_channels = 2131755126;
    public static int dashboard_status_error = 2131755127;
    public static int dashboard_status_running = 2131755128;
    public static int dashboard_status_starting = 2131755129;
    public static int dashboard_status_stopped = 2131755130;
    public static int dashboard_status_stopping = 2131755131;
    public static int dashboard_update_action_cooldown = 2131755132;
    public static int dashboard_update_action_done = 2131755133;
    public static int dashboard_update_action_failed = 2131755134;
    public static int dashboard_update_action_manual_exhausted = 2131755135;
    public static int dashboard_update_action_recover = 2131755136;
    public static int dashboard_update_action_retry = 2131755137;
    public static int dashboard_update_failed_cooldown = 2131755138;
    public static int dashboard_update_failed_last_at = 2131755139;
    public static int dashboard_update_failed_reason = 2131755140;
    public static int dashboard_update_failed_title = 2131755141;
    public static int dashboard_update_recovery_done = 2131755142;
    public static int dashboard_update_recovery_failed = 2131755143;
    public static int dashboard_whatsapp_qr_error = 2131755144;
    public static int dashboard_whatsapp_qr_instruction = 2131755145;
    public static int dashboard_whatsapp_qr_title = 2131755146;
    public static int gcm_defaultSenderId = 2131755158;
    public static int google_api_key = 2131755159;
    public static int google_app_id = 2131755160;
    public static int google_crash_reporting_api_key = 2131755161;
    public static int google_storage_bucket = 2131755162;
    public static int notification_action_stop = 2131755330;
    public static int notification_channel_description = 2131755331;
    public static int notification_channel_name = 2131755332;
    public static int notification_error = 2131755333;
    public static int notification_running = 2131755334;
    public static int notification_starting = 2131755335;
    public static int notification_stopped = 2131755336;
    public static int notification_stopping = 2131755337;
    public static int notification_unknown = 2131755338;
    public static int notification_waiting = 2131755339;
    public static int onboarding_apikey_invalid = 2131755351;
    public static int onboarding_apikey_security = 2131755352;
    public static int onboarding_apikey_subtitle = 2131755353;
    public static int onboarding_apikey_title = 2131755354;
    public static int onboarding_bot_token_desc = 2131755355;
    public static int onboarding_btn_done = 2131755356;
    public static int onboarding_btn_next = 2131755357;
    public static int onboarding_btn_previous = 2131755358;
    public static int onboarding_btn_skip = 2131755359;
    public static int onboarding_channel_note = 2131755360;
    public static int onboarding_channel_subtitle = 2131755361;
    public static int onboarding_channel_title = 2131755362;
    public static int onboarding_get_key = 2131755363;
    public static int onboarding_provider_anthropic = 2131755364;
    public static int onboarding_provider_google = 2131755365;
    public static int onboarding_provider_nvidia = 2131755366;
    public static int onboarding_provider_openai = 2131755367;
    public static int onboarding_provider_openai_compatible = 2131755368;
    public static int onboarding_provider_openrouter = 2131755369;
    public static int onboarding_provider_subtitle = 2131755370;
    public static int onboarding_provider_title = 2131755371;
    public static int onboarding_signal_desc = 2131755372;
    public static int onboarding_whatsapp_desc = 2131755373;
    public static int open = 2131755374;
    public static int open_in_browser = 2131755375;
    public static int openclaw_gateway = 2131755376;
    public static int pairing_approve = 2131755377;
    public static int pairing_code_label = 2131755378;
    public static int pairing_deny = 2131755379;
    public static int pairing_notification_channel = 2131755380;
    public static int pairing_notification_text = 2131755381;
    public static int pairing_notification_title = 2131755382;
    public static int pairing_requests_title = 2131755383;
    public static int premium_banner_billing_unavailable = 2131755390;
    public static int premium_banner_buy = 2131755391;
    public static int premium_banner_message = 2131755392;
    public static int premium_banner_title = 2131755393;
    public static int premium_banner_watch_ad = 2131755394;
    public static int premium_dialog_active_cta = 2131755395;
    public static int premium_dialog_active_message = 2131755396;
    public static int premium_dialog_active_title = 2131755397;
    public static int premium_dialog_choose_plan = 2131755398;
    public static int premium_dialog_cta = 2131755399;
    public static int premium_dialog_message = 2131755400;
    public static int premium_dialog_title = 2131755401;
    public static int premium_status_active_desc = 2131755402;
    public static int premium_status_active_title = 2131755403;
    public static int premium_status_desc = 2131755404;
    public static int premium_status_title = 2131755405;
    public static int project_id = 2131755406;
    public static int reward_calendar_claimed_today = 2131755409;
    public static int reward_calendar_completed_all = 2131755410;
    public static int reward_calendar_day_claimed = 2131755411;
    public static int reward_calendar_days_left = 2131755412;
    public static int reward_calendar_days_to_go = 2131755413;
    public static int reward_calendar_title = 2131755414;
    public static int reward_calendar_unlocked = 2131755415;
    public static int reward_calendar_watch_ad = 2131755416;
    public static int settings_about_powered_by = 2131755429;
    public static int settings_about_version = 2131755430;
    public static int settings_api_key = 2131755431;
    public static int settings_api_key_cancel = 2131755432;
    public static int settings_api_key_configured = 2131755433;
    public static int settings_api_key_get_link = 2131755434;
    public static int settings_api_key_hint = 2131755435;
    public static int settings_api_key_not_configured = 2131755436;
    public static int settings_api_key_save = 2131755437;
    public static int settings_api_type = 2131755438;
    public static int settings_app_language = 2131755439;
    public static int settings_auto_start = 2131755440;
    public static int settings_auto_start_desc = 2131755441;
    public static int settings_autostart_codex_desc = 2131755442;
    public static int settings_autostart_codex_title = 2131755443;
    public static int settings_autostart_openclaw_desc = 2131755444;
    public static int settings_autostart_openclaw_title = 2131755445;
    public static int settings_battery_exempted = 2131755446;
    public static int settings_battery_not_exempted = 2131755447;
    public static int settings_battery_optimization = 2131755448;
    public static int settings_bot_restart_notice_message = 2131755449;
    public static int settings_bot_token_dialog_title = 2131755450;
    public static int settings_bot_token_help = 2131755451;
    public static int settings_bot_token_hint = 2131755452;
    public static int settings_bot_token_title = 2131755453;
    public static int settings_brave_search_desc = 2131755454;
    public static int settings_brave_search_get_key = 2131755455;
    public static int settings_brave_search_key = 2131755456;
    public static int settings_brave_search_optional = 2131755457;
    public static int settings_cannot_open = 2131755458;
    public static int settings_cd_back = 2131755459;
    public static int settings_change_provider = 2131755460;
    public static int settings_channel_disconnect_action = 2131755461;
    public static int settings_channel_disconnect_in_progress = 2131755462;
    public static int settings_channel_discord = 2131755463;
    public static int settings_channel_telegram = 2131755464;
    public static int settings_channel_whatsapp = 2131755465;
    public static int settings_channels_restart_hint = 2131755466;
    public static int settings_charge_only = 2131755467;
    public static int settings_charge_only_desc = 2131755468;
    public static int settings_choose_language = 2131755469;
    public static int settings_codex_oauth_signing_in = 2131755470;
    public static int settings_codex_oauth_title = 2131755471;
    public static int settings_codexapp_version_title = 2131755472;
    public static int settings_congrats_confirm = 2131755473;
    public static int settings_congrats_title = 2131755474;
    public static int settings_current_provider = 2131755475;
    public static int settings_custom_webview_url_desc = 2131755476;
    public static int settings_custom_webview_url_placeholder = 2131755477;
    public static int settings_custom_webview_url_title = 2131755478;
    public static int settings_disclaimer = 2131755479;
    public static int settings_discord_desc = 2131755480;
    public static int settings_discord_guild_allowlist_configured = 2131755481;
    public static int settings_discord_guild_allowlist_help = 2131755482;
    public static int settings_discord_guild_allowlist_hint = 2131755483;
    public static int settings_discord_guild_allowlist_not_configured = 2131755484;
    public static int settings_discord_guild_allowlist_title = 2131755485;
    public static int settings_discord_require_mention_desc = 2131755486;
    public static int settings_discord_require_mention_title = 2131755487;
    public static int settings_fake_us_user_ads = 2131755488;
    public static int settings_git_branch = 2131755489;
    public static int settings_gpt54_unlocked_message = 2131755490;
    public static int settings_language_english = 2131755491;
    public static int settings_language_system_default = 2131755492;
    public static int settings_language_zh_hk = 2131755493;
    public static int settings_model_close = 2131755494;
    public static int settings_model_default = 2131755495;
    public static int settings_model_free_warning = 2131755496;
    public static int settings_model_load_error = 2131755497;
    public static int settings_model_loading = 2131755498;
    public static int settings_model_none_found = 2131755499;
    public static int settings_model_restart_hint = 2131755500;
    public static int settings_model_retry = 2131755501;
    public static int settings_model_section_free = 2131755502;
    public static int settings_model_section_paid = 2131755503;
    public static int settings_openai_compatible_base_url = 2131755504;
    public static int settings_openai_compatible_model_id = 2131755505;
    public static int settings_openclaw_doctor_fix = 2131755506;
    public static int settings_openclaw_doctor_fix_failed = 2131755507;
    public static int settings_openclaw_doctor_fix_run = 2131755508;
    public static int settings_openclaw_doctor_fix_running = 2131755509;
    public static int settings_openclaw_doctor_fix_success = 2131755510;
    public static int settings_openclaw_update_action = 2131755511;
    public static int settings_openclaw_update_available_version = 2131755512;
    public static int settings_openclaw_update_current_version = 2131755513;
    public static int settings_openclaw_update_result_incremental = 2131755514;
    public static int settings_openclaw_update_result_reinstall = 2131755515;
    public static int settings_openclaw_update_running = 2131755516;
    public static int settings_openclaw_update_skip_until_next_version = 2131755517;
    public static int settings_oss_licenses_title = 2131755518;
    public static int settings_provider_openai_api = 2131755519;
    public static int settings_provider_openai_codex = 2131755520;
    public static int settings_recovery_install_confirm_message = 2131755521;
    public static int settings_restart_confirm_message = 2131755522;
    public static int settings_restart_confirm_no = 2131755523;
    public static int settings_restart_confirm_yes = 2131755524;
    public static int settings_section_about = 2131755525;
    public static int settings_section_ai = 2131755526;
    public static int settings_section_battery = 2131755527;
    public static int settings_section_channels = 2131755528;
    public static int settings_section_gateway = 2131755529;
    public static int settings_section_language = 2131755530;
    public static int settings_section_tools = 2131755531;
    public static int settings_select_codexapp_version = 2131755532;
    public static int settings_select_model = 2131755533;
    public static int settings_telegram_desc = 2131755534;
    public static int settings_title = 2131755535;
    public static int settings_token_configured = 2131755536;
    public static int settings_token_not_configured = 2131755537;
    public static int settings_view_logs = 2131755538;
    public static int settings_view_logs_desc = 2131755539;
    public static int settings_whatsapp_desc = 2131755540;
    public static int setup_btn_next_step = 2131755541;
    public static int setup_btn_retry = 2131755542;
    public static int setup_btn_select_rootfs = 2131755543;
    public static int setup_btn_start = 2131755544;
    public static int setup_description = 2131755545;
    public static int setup_err_proot = 2131755546;
    public static int setup_err_storage = 2131755547;
    public static int setup_error_default = 2131755548;
    public static int setup_estimate = 2131755549;
    public static int setup_proot_ready = 2131755550;
    public static int setup_proot_unavailable = 2131755551;
    public static int setup_steps_detail = 2131755552;
    public static int setup_storage = 2131755553;
    public static int setup_storage_mb = 2131755554;
    public static int setup_subtitle = 2131755555;
    public static int step_applying_patches = 2131755563;
    public static int step_checking_proot = 2131755564;
    public static int step_complete = 2131755565;
    public static int step_configuring_rootfs = 2131755566;
    public static int step_extracting_nodejs = 2131755567;
    public static int step_extracting_rootfs = 2131755568;
    public static int step_failed = 2131755569;
    public static int step_idle = 2131755570;
    public static int step_installing_chromium = 2131755571;
    public static int step_installing_openclaw = 2131755572;
    public static int step_installing_tools = 2131755573;
    public static int step_onboarding = 2131755574;
    public static int step_verifying = 2131755575;
    public static int welcome_connect_button = 2131755583;
    public static int welcome_connecting = 2131755584;
    public static int welcome_error = 2131755585;
    public static int welcome_free_models = 2131755586;
    public static int welcome_manual_collapse = 2131755587;
    public static int welcome_manual_input = 2131755588;
    public static int welcome_openrouter_desc = 2131755589;
    public static int welcome_subtitle = 2131755590;
    public static int whatsapp_connect_btn = 2131755591;
    public static int whatsapp_connect_desc = 2131755592;
    public static int whatsapp_connect_error = 2131755593;
    public static int whatsapp_connect_title = 2131755594;
    public static int whatsapp_connected = 2131755595;
    public static int whatsapp_qr_loading = 2131755596;
    public static int whatsapp_qr_share = 2131755597;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_PriviMex = 2131821072;
    public static int Theme_AndClaw = 2131821071;

    private style() {
    }
  }

  public static final class xml {
    public static int backup_rules = 2131951616;
    public static int data_extraction_rules = 2131951618;
    public static int file_paths = 2131951619;
    public static int locales_config = 2131951621;

    private xml() {
    }
  }
}
