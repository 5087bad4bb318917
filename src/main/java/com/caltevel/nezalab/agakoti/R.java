package com.caltevel.nezalab.agakoti;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background=0x7f050035;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg=0x7f07004f;

    public static int dark_bg=0x7f070058;

    public static int ic_bubble_left_right=0x7f070059;

    public static int ic_email_outline=0x7f070060;

    public static int ic_eye=0x7f070061;

    public static int ic_eye_off=0x7f070062;

    public static int ic_key=0x7f070063;

    public static int ic_lock=0x7f070064;

    public static int ic_logout=0x7f070065;

    public static int ic_lucide_activity=0x7f070066;

    public static int ic_lucide_arrow_down_to_line=0x7f070067;

    public static int ic_lucide_arrow_up_to_line=0x7f070068;

    public static int ic_lucide_bell=0x7f070069;

    public static int ic_lucide_bell_dot=0x7f07006a;

    public static int ic_lucide_chevron_right=0x7f07006b;

    public static int ic_lucide_credit_card=0x7f07006c;

    public static int ic_lucide_languages=0x7f07006d;

    public static int ic_lucide_lock_keyhole_open=0x7f07006e;

    public static int ic_lucide_monitor_smartphone=0x7f07006f;

    public static int ic_lucide_shopping_cart=0x7f070070;

    public static int ic_lucide_sliders_horizontal=0x7f070071;

    public static int ic_lucide_smartphone=0x7f070072;

    public static int ic_lucide_sun_moon=0x7f070073;

    public static int ic_lucide_user=0x7f070074;

    public static int ic_mage_home=0x7f070075;

    public static int ic_verified_user=0x7f070076;

    public static int logo=0x7f070077;

    public static int white_logo=0x7f070088;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0c0000;

    public static int ic_launcher_background=0x7f0c0001;

    public static int ic_launcher_foreground=0x7f0c0002;

    public static int ic_launcher_monochrome=0x7f0c0003;

    public static int ic_launcher_round=0x7f0c0004;
  }

  public static final class string {
    private string() {}

    public static int account_banner_expired=0x7f0e001b;

    public static int account_banner_expiring_soon=0x7f0e001c;

    public static int account_banner_expiring_today=0x7f0e001d;

    public static int account_created=0x7f0e001e;

    public static int account_expired=0x7f0e001f;

    public static int account_expired_connect_body=0x7f0e0020;

    public static int account_expired_disconnected_body=0x7f0e0021;

    public static int account_expired_title=0x7f0e0022;

    public static int account_expires_today=0x7f0e0023;

    public static int account_renew=0x7f0e0024;

    public static int allow=0x7f0e0025;

    public static int allow_notifications=0x7f0e0026;

    public static int allowed_devices=0x7f0e0027;

    public static int already_have_account=0x7f0e0028;

    public static int app_name=0x7f0e002c;

    public static int app_version=0x7f0e002d;

    public static int auto=0x7f0e002e;

    public static int auto_select=0x7f0e002f;

    public static int board_phase1=0x7f0e0030;

    public static int board_phase2=0x7f0e0031;

    public static int board_phase3=0x7f0e0032;

    public static int cancel=0x7f0e003a;

    public static int close=0x7f0e003b;

    public static int code_sent_to=0x7f0e003e;

    public static int confirm_address=0x7f0e003f;

    public static int confirm_code=0x7f0e0040;

    public static int confirm_logout=0x7f0e0041;

    public static int confirm_new_password=0x7f0e0042;

    public static int congratulation=0x7f0e0043;

    public static int congratulation_message=0x7f0e0044;

    public static int connect=0x7f0e0045;

    public static int connected=0x7f0e0046;

    public static int connecting=0x7f0e0047;

    public static int continue_text=0x7f0e0048;

    public static int create_account=0x7f0e0049;

    public static int current_plan=0x7f0e004a;

    public static int dark=0x7f0e004b;

    public static int days_left=0x7f0e004c;

    public static int disconnect=0x7f0e004f;

    public static int disconnected=0x7f0e0050;

    public static int disconnecting=0x7f0e0051;

    public static int do_not_allow=0x7f0e0052;

    public static int do_not_have_account=0x7f0e0053;

    public static int download=0x7f0e0054;

    public static int duration_month=0x7f0e0056;

    public static int duration_months=0x7f0e0057;

    public static int duration_year=0x7f0e0058;

    public static int duration_years=0x7f0e0059;

    public static int edit_profile=0x7f0e005a;

    public static int email_or_phone=0x7f0e005b;

    public static int email_taken=0x7f0e005c;

    public static int enable_notifications=0x7f0e005d;

    public static int enter_code=0x7f0e005e;

    public static int enter_email_and_password=0x7f0e005f;

    public static int enter_email_or_phone=0x7f0e0060;

    public static int enter_name=0x7f0e0061;

    public static int enter_password=0x7f0e0062;

    public static int expired=0x7f0e006c;

    public static int expired_message=0x7f0e006d;

    public static int expiry_date=0x7f0e006e;

    public static int explore=0x7f0e006f;

    public static int failed_prepare_vpn=0x7f0e0070;

    public static int forgot_password=0x7f0e0071;

    public static int get_code=0x7f0e0072;

    public static int get_started=0x7f0e0073;

    public static int global=0x7f0e0074;

    public static int good_afternoon=0x7f0e0075;

    public static int good_evening=0x7f0e0076;

    public static int good_morning=0x7f0e0077;

    public static int home=0x7f0e0078;

    public static int hy2_bandwidth=0x7f0e0079;

    public static int hy2_bandwidth_hint=0x7f0e007a;

    public static int hy2_download=0x7f0e007b;

    public static int hy2_upload=0x7f0e007c;

    public static int interrupt_connections=0x7f0e007f;

    public static int invalid_code=0x7f0e0080;

    public static int invalid_credentials=0x7f0e0081;

    public static int invalid_email=0x7f0e0082;

    public static int invalid_email_or_phone=0x7f0e0083;

    public static int invalid_name=0x7f0e0084;

    public static int invalid_phone=0x7f0e0085;

    public static int invite_friends=0x7f0e0086;

    public static int kbps=0x7f0e0087;

    public static int language=0x7f0e0088;

    public static int last_active=0x7f0e0089;

    public static int light=0x7f0e008a;

    public static int logout=0x7f0e008b;

    public static int logout_message=0x7f0e008c;

    public static int manage_devices=0x7f0e00cf;

    public static int max_devices_reached=0x7f0e00d0;

    public static int mbps=0x7f0e00d1;

    public static int miss_match_code=0x7f0e00d2;

    public static int mode=0x7f0e00d3;

    public static int naive_quic=0x7f0e00d4;

    public static int naive_quic_hint=0x7f0e00d5;

    public static int name=0x7f0e00d6;

    public static int new_password=0x7f0e00d8;

    public static int next=0x7f0e00d9;

    public static int no_connection=0x7f0e00da;

    public static int no_devices_found=0x7f0e00db;

    public static int no_location=0x7f0e00dc;

    public static int no_node_available_refresh_first=0x7f0e00dd;

    public static int no_notifications=0x7f0e00de;

    public static int no_rule_set_assets=0x7f0e00df;

    public static int no_user_email=0x7f0e00e0;

    public static int no_user_phone=0x7f0e00e1;

    public static int nodes_refreshed=0x7f0e00e2;

    public static int notifications=0x7f0e00e4;

    public static int notifications_message=0x7f0e00e5;

    public static int notify_message=0x7f0e00e6;

    public static int off=0x7f0e00e7;

    public static int ok=0x7f0e00e8;

    public static int on=0x7f0e00e9;

    public static int online_devices=0x7f0e00ea;

    public static int open_settings=0x7f0e00eb;

    public static int other_plans=0x7f0e00ec;

    public static int password=0x7f0e00ed;

    public static int password_invalid=0x7f0e00ee;

    public static int password_not_match=0x7f0e00ef;

    public static int password_required=0x7f0e00f0;

    public static int pay_alipay=0x7f0e00f1;

    public static int pay_err_auth=0x7f0e00f2;

    public static int pay_err_network=0x7f0e00f3;

    public static int pay_err_order_not_found=0x7f0e00f4;

    public static int pay_err_paytype=0x7f0e00f5;

    public static int pay_err_server=0x7f0e00f6;

    public static int pay_err_shop_invalid=0x7f0e00f7;

    public static int pay_err_shop_not_found=0x7f0e00f8;

    public static int pay_err_too_frequent=0x7f0e00f9;

    public static int pay_wechat=0x7f0e00fa;

    public static int phone_taken=0x7f0e00fb;

    public static int plan_device=0x7f0e00fc;

    public static int plan_devices=0x7f0e00fd;

    public static int preferences=0x7f0e00fe;

    public static int privacy_policy=0x7f0e00ff;

    public static int profile=0x7f0e0100;

    public static int purchase_date=0x7f0e0101;

    public static int purchase_id=0x7f0e0102;

    public static int refresh=0x7f0e0105;

    public static int remaining_days=0x7f0e0106;

    public static int request_failed=0x7f0e0107;

    public static int required_code=0x7f0e0108;

    public static int required_email_or_phone=0x7f0e0109;

    public static int required_name=0x7f0e010a;

    public static int required_password=0x7f0e010b;

    public static int resend_code=0x7f0e010c;

    public static int resend_code_in=0x7f0e010d;

    public static int retry=0x7f0e010e;

    public static int save=0x7f0e010f;

    public static int security=0x7f0e0111;

    public static int select_location=0x7f0e0112;

    public static int session_expired_login_again=0x7f0e0114;

    public static int sign_in=0x7f0e0115;

    public static int sign_up=0x7f0e0116;

    public static int signals=0x7f0e0117;

    public static int stop=0x7f0e011d;

    public static int stopped_successfully=0x7f0e011e;

    public static int store_activated=0x7f0e011f;

    public static int store_balance=0x7f0e0120;

    public static int store_choose_plan=0x7f0e0121;

    public static int store_data_packs=0x7f0e0122;

    public static int store_device_count=0x7f0e0123;

    public static int store_discount=0x7f0e0124;

    public static int store_load_failed=0x7f0e0125;

    public static int store_notice=0x7f0e0126;

    public static int store_order_failed=0x7f0e0127;

    public static int store_paid_refresh=0x7f0e0128;

    public static int store_pay_dialog_body=0x7f0e0129;

    public static int store_pay_dialog_title=0x7f0e012a;

    public static int store_pay_done=0x7f0e012b;

    public static int store_plans_empty=0x7f0e012c;

    public static int store_refresh=0x7f0e012d;

    public static int store_refreshed=0x7f0e012e;

    public static int store_subscription_section=0x7f0e012f;

    public static int store_title=0x7f0e0130;

    public static int store_traffic_gb=0x7f0e0131;

    public static int store_wait_timeout=0x7f0e0132;

    public static int subscription=0x7f0e0133;

    public static int support_attach=0x7f0e0134;

    public static int support_attach_file=0x7f0e0135;

    public static int support_attach_image=0x7f0e0136;

    public static int support_attach_read_failed=0x7f0e0137;

    public static int support_attach_too_large=0x7f0e0138;

    public static int support_attach_too_many=0x7f0e0139;

    public static int support_attach_unsupported=0x7f0e013a;

    public static int support_attach_video=0x7f0e013b;

    public static int support_compressing=0x7f0e013c;

    public static int support_connecting=0x7f0e013d;

    public static int support_conversation=0x7f0e013e;

    public static int support_csat_error=0x7f0e013f;

    public static int support_csat_feedback_placeholder=0x7f0e0140;

    public static int support_csat_question=0x7f0e0141;

    public static int support_csat_submit=0x7f0e0142;

    public static int support_csat_thanks=0x7f0e0143;

    public static int support_empty_message=0x7f0e0144;

    public static int support_empty_title=0x7f0e0145;

    public static int support_error_message=0x7f0e0146;

    public static int support_error_title=0x7f0e0147;

    public static int support_hold_to_talk=0x7f0e0148;

    public static int support_image_load_failed=0x7f0e0149;

    public static int support_keyboard_mode=0x7f0e014a;

    public static int support_mic_denied=0x7f0e014b;

    public static int support_new_conversation=0x7f0e014c;

    public static int support_open_failed=0x7f0e014d;

    public static int support_placeholder=0x7f0e014e;

    public static int support_play_video=0x7f0e014f;

    public static int support_play_voice=0x7f0e0150;

    public static int support_read=0x7f0e0151;

    public static int support_recording_hint=0x7f0e0152;

    public static int support_recording_remaining=0x7f0e0153;

    public static int support_release_to_cancel=0x7f0e0154;

    public static int support_release_to_send=0x7f0e0155;

    public static int support_remove_attachment=0x7f0e0156;

    public static int support_sent=0x7f0e0157;

    public static int support_title=0x7f0e0158;

    public static int support_video_compress_failed=0x7f0e0159;

    public static int support_video_too_long=0x7f0e015a;

    public static int support_voice_failed=0x7f0e015b;

    public static int support_voice_mode=0x7f0e015c;

    public static int support_voice_too_short=0x7f0e015d;

    public static int system=0x7f0e015f;

    public static int to_your_account=0x7f0e0162;

    public static int united_states=0x7f0e0165;

    public static int unnamed_node=0x7f0e0166;

    public static int unsupported_email=0x7f0e0167;

    public static int update_available_title=0x7f0e0168;

    public static int update_download_failed=0x7f0e0169;

    public static int update_downloading=0x7f0e016a;

    public static int update_later=0x7f0e016b;

    public static int update_now=0x7f0e016c;

    public static int update_to_version=0x7f0e016d;

    public static int upload=0x7f0e016e;

    public static int using_cached_nodes=0x7f0e016f;

    public static int verification=0x7f0e0170;

    public static int verify_code=0x7f0e0171;

    public static int vpn_failed_to_start=0x7f0e0172;

    public static int yes=0x7f0e0173;
  }

  public static final class style {
    private style() {}

    public static int Theme_Agakoti=0x7f0f00f8;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths=0x7f110000;
  }
}
