package com.brinorel.lifecompanion.android;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f060045;

    private color() {}
  }

  public static final class drawable {
    public static int fms_logo = 0x7f08006c;

    public static int ic_launcher_foreground = 0x7f080075;

    public static int lc_icon = 0x7f080076;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_app_launcher = 0x7f0d0000;

    public static int ic_launcher = 0x7f0d0001;

    private mipmap() {}
  }

  public static final class raw {
    public static int isrg_root_x1 = 0x7f0e0002;

    public static int lets_encrypt_e7 = 0x7f0e0003;

    private raw() {}
  }

  public static final class string {
    public static int about = 0x7f0f001b;

    public static int account = 0x7f0f001c;

    public static int account_locked_out = 0x7f0f001d;

    public static int active_accounts = 0x7f0f001e;

    public static int add_contact = 0x7f0f001f;

    public static int add_event = 0x7f0f0020;

    public static int add_note = 0x7f0f0021;

    public static int add_todo = 0x7f0f0022;

    public static int address = 0x7f0f0023;

    public static int advanced_usage = 0x7f0f0024;

    public static int ai_assistant = 0x7f0f0025;

    public static int ai_thinking = 0x7f0f0026;

    public static int alert_cnt = 0x7f0f0027;

    public static int all_day = 0x7f0f0028;

    public static int all_pro_features = 0x7f0f0029;

    public static int already_have_account = 0x7f0f002a;

    public static int amount_placeholder = 0x7f0f002b;

    public static int amount_sent = 0x7f0f002c;

    public static int annual_interest_rate = 0x7f0f002e;

    public static int annually = 0x7f0f002f;

    public static int app_name = 0x7f0f0030;

    public static int appearance = 0x7f0f0031;

    public static int automatic_verification = 0x7f0f0033;

    public static int automatic_verification_desc = 0x7f0f0034;

    public static int avatar_url = 0x7f0f0035;

    public static int back = 0x7f0f0036;

    public static int back_to_sign_in = 0x7f0f0037;

    public static int benchmark_high = 0x7f0f0038;

    public static int benchmark_low = 0x7f0f0039;

    public static int benchmarks_desc = 0x7f0f003a;

    public static int benchmarks_title = 0x7f0f003b;

    public static int best_performer = 0x7f0f003c;

    public static int birthday = 0x7f0f003d;

    public static int bitcoin_confirmations = 0x7f0f003e;

    public static int biweekly = 0x7f0f003f;

    public static int bullet_item = 0x7f0f0040;

    public static int calculate = 0x7f0f0041;

    public static int cancel = 0x7f0f0049;

    public static int chat_accept = 0x7f0f004a;

    public static int chat_attach_image = 0x7f0f004b;

    public static int chat_block_confirm = 0x7f0f004c;

    public static int chat_block_title = 0x7f0f004d;

    public static int chat_connect = 0x7f0f004e;

    public static int chat_invite = 0x7f0f004f;

    public static int chat_no_connections = 0x7f0f0050;

    public static int chat_no_invites = 0x7f0f0051;

    public static int chat_pending = 0x7f0f0052;

    public static int chat_received = 0x7f0f0053;

    public static int chat_reject = 0x7f0f0054;

    public static int chat_search_placeholder = 0x7f0f0055;

    public static int chat_send_gif = 0x7f0f0056;

    public static int chat_sent = 0x7f0f0057;

    public static int chat_tab_connections = 0x7f0f0058;

    public static int chat_tab_find = 0x7f0f0059;

    public static int chat_tab_invites = 0x7f0f005a;

    public static int chat_type_message = 0x7f0f005b;

    public static int chat_unknown = 0x7f0f005c;

    public static int check_spam = 0x7f0f005d;

    public static int check_your_email = 0x7f0f005e;

    public static int chinese = 0x7f0f005f;

    public static int choose_gallery = 0x7f0f0060;

    public static int city = 0x7f0f0061;

    public static int clear_end = 0x7f0f0062;

    public static int color = 0x7f0f0065;

    public static int coming_soon = 0x7f0f0066;

    public static int company = 0x7f0f0079;

    public static int completed = 0x7f0f007a;

    public static int compound_interest = 0x7f0f007b;

    public static int confirm = 0x7f0f007c;

    public static int confirm_password = 0x7f0f007e;

    public static int contact_full_name_format = 0x7f0f007f;

    public static int contact_initials_format = 0x7f0f0080;

    public static int contact_layout_style = 0x7f0f0081;

    public static int contact_type = 0x7f0f0082;

    public static int contact_type_na = 0x7f0f0083;

    public static int contact_type_personal = 0x7f0f0084;

    public static int contact_type_work = 0x7f0f0085;

    public static int convert_url = 0x7f0f0086;

    public static int copied_to_clipboard = 0x7f0f0087;

    public static int country = 0x7f0f0089;

    public static int country_holidays = 0x7f0f008a;

    public static int create_account = 0x7f0f008b;

    public static int creating_account = 0x7f0f008c;

    public static int crypto_amount_format = 0x7f0f008d;

    public static int crypto_amount_with_symbol = 0x7f0f008e;

    public static int crypto_with_blockchain = 0x7f0f008f;

    public static int currency = 0x7f0f0090;

    public static int currency_conversion_rates = 0x7f0f0091;

    public static int currency_display_format = 0x7f0f0092;

    public static int currency_format = 0x7f0f0093;

    public static int current_age = 0x7f0f0094;

    public static int current_plan = 0x7f0f0095;

    public static int current_savings = 0x7f0f0096;

    public static int daily = 0x7f0f0097;

    public static int dark_mode = 0x7f0f0098;

    public static int dashboard_alerts = 0x7f0f0099;

    public static int dashboard_signals = 0x7f0f009a;

    public static int dashboard_title = 0x7f0f009b;

    public static int days_left = 0x7f0f009c;

    public static int days_left_plural = 0x7f0f009d;

    public static int decimal_format_4 = 0x7f0f009e;

    public static int delete_contact = 0x7f0f00a2;

    public static int delete_note = 0x7f0f00a3;

    public static int delete_todo = 0x7f0f00a4;

    public static int description = 0x7f0f00a5;

    public static int disabled = 0x7f0f00a6;

    public static int discussion_add_image = 0x7f0f00a7;

    public static int discussion_add_member = 0x7f0f00a8;

    public static int discussion_add_members = 0x7f0f00a9;

    public static int discussion_add_new_member_title = 0x7f0f00aa;

    public static int discussion_anonymous = 0x7f0f00ab;

    public static int discussion_by = 0x7f0f00ac;

    public static int discussion_comments = 0x7f0f00ad;

    public static int discussion_connections = 0x7f0f00ae;

    public static int discussion_content_label = 0x7f0f00af;

    public static int discussion_create_btn = 0x7f0f00b0;

    public static int discussion_create_topic = 0x7f0f00b1;

    public static int discussion_find = 0x7f0f00b2;

    public static int discussion_image_attached = 0x7f0f00b3;

    public static int discussion_loading_members = 0x7f0f00b4;

    public static int discussion_make_public = 0x7f0f00b5;

    public static int discussion_members = 0x7f0f00b6;

    public static int discussion_new_topic = 0x7f0f00b7;

    public static int discussion_private_notice = 0x7f0f00b8;

    public static int discussion_remove_member = 0x7f0f00b9;

    public static int discussion_search_email_placeholder = 0x7f0f00ba;

    public static int discussion_send = 0x7f0f00bb;

    public static int discussion_title_label = 0x7f0f00bc;

    public static int discussion_view_attached_image = 0x7f0f00bd;

    public static int discussion_view_image = 0x7f0f00be;

    public static int discussion_write_comment = 0x7f0f00bf;

    public static int dont_have_account = 0x7f0f00c0;

    public static int duplicate_transaction = 0x7f0f00c2;

    public static int edit_contact = 0x7f0f00c3;

    public static int edit_event = 0x7f0f00c4;

    public static int edit_note = 0x7f0f00c5;

    public static int edit_todo = 0x7f0f00c6;

    public static int email = 0x7f0f00c7;

    public static int enable_cloud_sync = 0x7f0f00c8;

    public static int enabled = 0x7f0f00c9;

    public static int end_optional = 0x7f0f00ca;

    public static int english = 0x7f0f00cb;

    public static int enter_url = 0x7f0f00cc;

    public static int error = 0x7f0f00cd;

    public static int ethereum_confirmations = 0x7f0f00ce;

    public static int exchange_rate_api = 0x7f0f00cf;

    public static int failed_start_trial = 0x7f0f00d0;

    public static int fax = 0x7f0f00d4;

    public static int fetching_holidays = 0x7f0f00d5;

    public static int fill_all_fields = 0x7f0f00d6;

    public static int finance_calculators = 0x7f0f00d7;

    public static int finance_calculators_desc = 0x7f0f00d8;

    public static int finance_calculators_title = 0x7f0f00d9;

    public static int finance_fms_desc = 0x7f0f00da;

    public static int finance_fms_full = 0x7f0f00db;

    public static int finance_fms_title = 0x7f0f00dc;

    public static int first_name = 0x7f0f00e4;

    public static int fms_52w = 0x7f0f00e5;

    public static int fms_add_alert = 0x7f0f00e6;

    public static int fms_buy = 0x7f0f00e7;

    public static int fms_comparator = 0x7f0f00e8;

    public static int fms_direction = 0x7f0f00e9;

    public static int fms_max_gain = 0x7f0f00ea;

    public static int fms_sell = 0x7f0f00eb;

    public static int fms_signals_desc = 0x7f0f00ec;

    public static int fms_symbol = 0x7f0f00ed;

    public static int fms_target_price = 0x7f0f00ee;

    public static int fms_type = 0x7f0f00ef;

    public static int fms_value = 0x7f0f00f0;

    public static int forgot_password = 0x7f0f00f1;

    public static int french = 0x7f0f00f2;

    public static int from_last_month = 0x7f0f00f3;

    public static int full_name = 0x7f0f00f4;

    public static int future_value = 0x7f0f00f5;

    public static int gender = 0x7f0f00f6;

    public static int gender_female = 0x7f0f00f7;

    public static int gender_male = 0x7f0f00f8;

    public static int gender_na = 0x7f0f00f9;

    public static int gender_other = 0x7f0f00fa;

    public static int home_phone = 0x7f0f00fe;

    public static int hourly = 0x7f0f00ff;

    public static int how_it_works = 0x7f0f0100;

    public static int how_it_works_step1 = 0x7f0f0101;

    public static int how_it_works_step2 = 0x7f0f0102;

    public static int how_it_works_step3 = 0x7f0f0103;

    public static int how_it_works_step4 = 0x7f0f0104;

    public static int how_it_works_step5 = 0x7f0f0105;

    public static int how_it_works_step6 = 0x7f0f0106;

    public static int import_contacts_confirm = 0x7f0f0107;

    public static int import_contacts_result = 0x7f0f0108;

    public static int import_contacts_result_title = 0x7f0f0109;

    public static int import_phone_contacts = 0x7f0f010a;

    public static int initial_deposit = 0x7f0f010d;

    public static int interest_only = 0x7f0f010e;

    public static int invalid_email = 0x7f0f010f;

    public static int job_title = 0x7f0f0110;

    public static int language = 0x7f0f0111;

    public static int last_name = 0x7f0f0112;

    public static int last_updated = 0x7f0f0113;

    public static int last_updated_label_format = 0x7f0f0114;

    public static int left_in_trial = 0x7f0f0115;

    public static int lifetime_access = 0x7f0f0116;

    public static int loading = 0x7f0f0117;

    public static int loan_amount = 0x7f0f0118;

    public static int loan_mortgage = 0x7f0f0119;

    public static int login_failed = 0x7f0f011a;

    public static int manual_review = 0x7f0f0154;

    public static int manual_review_desc = 0x7f0f0155;

    public static int mark_as_completed = 0x7f0f0156;

    public static int market_bitcoin = 0x7f0f0157;

    public static int market_data_error = 0x7f0f0158;

    public static int market_gold = 0x7f0f0159;

    public static int market_movers_canada = 0x7f0f015a;

    public static int market_movers_china = 0x7f0f015b;

    public static int market_movers_desc = 0x7f0f015c;

    public static int market_movers_title = 0x7f0f015d;

    public static int market_movers_top_buy = 0x7f0f015e;

    public static int market_movers_top_sell = 0x7f0f015f;

    public static int market_movers_us = 0x7f0f0160;

    public static int market_oil = 0x7f0f0161;

    public static int market_overview = 0x7f0f0162;

    public static int market_shanghai = 0x7f0f0163;

    public static int market_shenzhen = 0x7f0f0164;

    public static int market_sp_tsx = 0x7f0f0165;

    public static int maybe_later = 0x7f0f0166;

    public static int minimum_amount = 0x7f0f0167;

    public static int mobile = 0x7f0f0168;

    public static int monthly_calc = 0x7f0f0169;

    public static int monthly_contribution = 0x7f0f016a;

    public static int monthly_payment = 0x7f0f016b;

    public static int monthly_return = 0x7f0f016c;

    public static int months_access = 0x7f0f016d;

    public static int most_traded = 0x7f0f016e;

    public static int native_network_note = 0x7f0f016f;

    public static int new_event = 0x7f0f0171;

    public static int next = 0x7f0f0172;

    public static int nickname = 0x7f0f0173;

    public static int no_contacts_found = 0x7f0f0174;

    public static int no_data = 0x7f0f0175;

    public static int no_holidays = 0x7f0f0176;

    public static int no_notes = 0x7f0f0177;

    public static int no_payment_options = 0x7f0f0178;

    public static int no_payment_to_verify = 0x7f0f0179;

    public static int no_rate_data = 0x7f0f017a;

    public static int no_repeat = 0x7f0f017b;

    public static int no_todos = 0x7f0f017c;

    public static int none = 0x7f0f017d;

    public static int note = 0x7f0f017f;

    public static int note_content = 0x7f0f0180;

    public static int note_tags = 0x7f0f0181;

    public static int ok = 0x7f0f0182;

    public static int other_chains_confirmations = 0x7f0f0183;

    public static int password = 0x7f0f0184;

    public static int password_manager_account_password = 0x7f0f0185;

    public static int password_manager_add_title = 0x7f0f0186;

    public static int password_manager_biometric = 0x7f0f0187;

    public static int password_manager_category = 0x7f0f0188;

    public static int password_manager_desc = 0x7f0f0189;

    public static int password_manager_edit_title = 0x7f0f018a;

    public static int password_manager_enter_pin = 0x7f0f018b;

    public static int password_manager_forgot_pin = 0x7f0f018c;

    public static int password_manager_generate = 0x7f0f018d;

    public static int password_manager_name = 0x7f0f018e;

    public static int password_manager_new_password_optional = 0x7f0f018f;

    public static int password_manager_note = 0x7f0f0190;

    public static int password_manager_password = 0x7f0f0191;

    public static int password_manager_pin_hint = 0x7f0f0192;

    public static int password_manager_reset = 0x7f0f0193;

    public static int password_manager_reset_pin = 0x7f0f0194;

    public static int password_manager_reset_pin_desc = 0x7f0f0195;

    public static int password_manager_setup_pin = 0x7f0f0196;

    public static int password_manager_title = 0x7f0f0197;

    public static int password_manager_unlock = 0x7f0f0198;

    public static int password_manager_url = 0x7f0f0199;

    public static int password_manager_username = 0x7f0f019a;

    public static int password_mismatch = 0x7f0f019b;

    public static int password_no_lowercase = 0x7f0f019c;

    public static int password_no_number = 0x7f0f019d;

    public static int password_no_uppercase = 0x7f0f019e;

    public static int password_required = 0x7f0f019f;

    public static int password_requirement = 0x7f0f01a0;

    public static int password_reset_sent = 0x7f0f01a1;

    public static int password_too_short = 0x7f0f01a2;

    public static int pay_with_crypto = 0x7f0f01a3;

    public static int payment_error = 0x7f0f01a4;

    public static int payment_submission_failed = 0x7f0f01a5;

    public static int payment_submitted = 0x7f0f01a6;

    public static int payment_submitted_desc = 0x7f0f01a7;

    public static int payment_submitted_verifying = 0x7f0f01a8;

    public static int payment_type = 0x7f0f01a9;

    public static int per_month = 0x7f0f01aa;

    public static int per_year = 0x7f0f01ab;

    public static int period_years = 0x7f0f01ac;

    public static int pin_note = 0x7f0f01ad;

    public static int plan_adv_monthly = 0x7f0f01ae;

    public static int plan_adv_paid = 0x7f0f01af;

    public static int plan_adv_yearly = 0x7f0f01b0;

    public static int plan_advanced = 0x7f0f01b1;

    public static int plan_free = 0x7f0f01b2;

    public static int plan_pro = 0x7f0f01b3;

    public static int plan_pro_monthly = 0x7f0f01b4;

    public static int plan_pro_paid = 0x7f0f01b5;

    public static int plan_pro_trial = 0x7f0f01b6;

    public static int plan_pro_yearly = 0x7f0f01b7;

    public static int plan_with_usage = 0x7f0f01b8;

    public static int please_sign_in = 0x7f0f01b9;

    public static int portfolio_account = 0x7f0f01ba;

    public static int portfolio_active_investments = 0x7f0f01bb;

    public static int portfolio_available_cash = 0x7f0f01bc;

    public static int portfolio_book_price = 0x7f0f01bd;

    public static int portfolio_cash_value = 0x7f0f01be;

    public static int portfolio_chart = 0x7f0f01bf;

    public static int portfolio_close = 0x7f0f01c0;

    public static int portfolio_current_holdings = 0x7f0f01c1;

    public static int portfolio_gain = 0x7f0f01c2;

    public static int portfolio_investment_value = 0x7f0f01c3;

    public static int portfolio_name = 0x7f0f01c4;

    public static int portfolio_no_holdings = 0x7f0f01c5;

    public static int portfolio_pct = 0x7f0f01c6;

    public static int portfolio_price = 0x7f0f01c7;

    public static int portfolio_qty = 0x7f0f01c8;

    public static int portfolio_settle_date = 0x7f0f01c9;

    public static int portfolio_subtitle = 0x7f0f01ca;

    public static int portfolio_symbol = 0x7f0f01cb;

    public static int portfolio_title = 0x7f0f01cc;

    public static int portfolio_total_gain_loss = 0x7f0f01cd;

    public static int portfolio_type = 0x7f0f01ce;

    public static int previous = 0x7f0f01cf;

    public static int price = 0x7f0f01d0;

    public static int price_format = 0x7f0f01d1;

    public static int price_with_usd = 0x7f0f01d2;

    public static int principal_amount = 0x7f0f01d3;

    public static int principal_interest = 0x7f0f01d4;

    public static int priority = 0x7f0f01d5;

    public static int priority_high = 0x7f0f01d6;

    public static int priority_low = 0x7f0f01d7;

    public static int priority_medium = 0x7f0f01d8;

    public static int priority_urgent = 0x7f0f01d9;

    public static int pro_desc = 0x7f0f01da;

    public static int pro_feature_benchmarks = 0x7f0f01db;

    public static int pro_feature_devices = 0x7f0f01dc;

    public static int pro_feature_movers = 0x7f0f01dd;

    public static int pro_feature_portfolio = 0x7f0f01de;

    public static int pro_feature_sta = 0x7f0f01df;

    public static int pro_feature_sync = 0x7f0f01e0;

    public static int pro_plan = 0x7f0f01e1;

    public static int pro_price = 0x7f0f01e2;

    public static int pro_title = 0x7f0f01e3;

    public static int pro_trial_btn = 0x7f0f01e4;

    public static int projected_value = 0x7f0f01e5;

    public static int qr_code = 0x7f0f01e6;

    public static int quarterly = 0x7f0f01e7;

    public static int real_time = 0x7f0f01ea;

    public static int refresh_failed = 0x7f0f01eb;

    public static int relationship = 0x7f0f01ec;

    public static int repeat = 0x7f0f01ed;

    public static int reset_email_sent = 0x7f0f01ee;

    public static int reset_password = 0x7f0f01ef;

    public static int reset_password_desc = 0x7f0f01f0;

    public static int result = 0x7f0f01f1;

    public static int retirement_age = 0x7f0f01f2;

    public static int retirement_planner = 0x7f0f01f3;

    public static int return_rate = 0x7f0f01f4;

    public static int save = 0x7f0f01f5;

    public static int save_percent = 0x7f0f01f6;

    public static int savings_calculator = 0x7f0f01f7;

    public static int savings_rate = 0x7f0f01f8;

    public static int search = 0x7f0f01f9;

    public static int search_contacts = 0x7f0f01fa;

    public static int select_country = 0x7f0f01fc;

    public static int select_crypto = 0x7f0f01fd;

    public static int select_placeholder = 0x7f0f01fe;

    public static int semi_annually = 0x7f0f0200;

    public static int send_equivalent_amount = 0x7f0f0201;

    public static int send_payment_instruction = 0x7f0f0202;

    public static int send_reset_link = 0x7f0f0203;

    public static int sending = 0x7f0f0204;

    public static int server_offline = 0x7f0f0205;

    public static int server_unreachable = 0x7f0f0206;

    public static int settings = 0x7f0f0207;

    public static int sign_in = 0x7f0f0208;

    public static int sign_out = 0x7f0f0209;

    public static int sign_up = 0x7f0f020a;

    public static int signed_in_as = 0x7f0f020b;

    public static int signin_first = 0x7f0f020c;

    public static int signin_to_start_trial = 0x7f0f020d;

    public static int signin_to_verify = 0x7f0f020e;

    public static int signing_in = 0x7f0f020f;

    public static int signup_email_sent = 0x7f0f0210;

    public static int signup_failed = 0x7f0f0211;

    public static int signup_success = 0x7f0f0212;

    public static int social_access_denied = 0x7f0f0214;

    public static int social_chat_desc = 0x7f0f0215;

    public static int social_contacts_desc = 0x7f0f0216;

    public static int social_discussions_desc = 0x7f0f0217;

    public static int start = 0x7f0f0218;

    public static int start_free_trial_format = 0x7f0f0219;

    public static int state = 0x7f0f021a;

    public static int status_active = 0x7f0f021e;

    public static int status_expired = 0x7f0f0220;

    public static int status_inactive = 0x7f0f0221;

    public static int step_check_email = 0x7f0f0222;

    public static int step_contact_support = 0x7f0f0223;

    public static int step_try_again = 0x7f0f0224;

    public static int step_wait_blockchain = 0x7f0f0225;

    public static int submit_payment = 0x7f0f0226;

    public static int subscription_choose_plan = 0x7f0f0227;

    public static int subscription_subtitle = 0x7f0f0228;

    public static int subscription_title = 0x7f0f0229;

    public static int sync_backup_desc = 0x7f0f022b;

    public static int sync_failed = 0x7f0f022c;

    public static int sync_frequency = 0x7f0f022d;

    public static int sync_now = 0x7f0f022e;

    public static int sync_settings = 0x7f0f022f;

    public static int sync_status_offline = 0x7f0f0230;

    public static int syncing = 0x7f0f0231;

    public static int tab_calendar = 0x7f0f0233;

    public static int tab_chat = 0x7f0f0234;

    public static int tab_contacts = 0x7f0f0235;

    public static int tab_discussions = 0x7f0f0236;

    public static int tab_finance = 0x7f0f0237;

    public static int tab_fms = 0x7f0f0238;

    public static int tab_notes = 0x7f0f0239;

    public static int tab_settings = 0x7f0f023a;

    public static int tab_social = 0x7f0f023b;

    public static int tab_todo = 0x7f0f023c;

    public static int take_photo = 0x7f0f023d;

    public static int target_currency_format = 0x7f0f023e;

    public static int theme_dark = 0x7f0f0240;

    public static int theme_light = 0x7f0f0241;

    public static int theme_system = 0x7f0f0242;

    public static int title = 0x7f0f0243;

    public static int today = 0x7f0f0244;

    public static int total_balance = 0x7f0f0247;

    public static int total_contributions = 0x7f0f0248;

    public static int total_interest = 0x7f0f0249;

    public static int total_invested = 0x7f0f024a;

    public static int total_payment = 0x7f0f024b;

    public static int trans_cnt = 0x7f0f024c;

    public static int trial_active = 0x7f0f024d;

    public static int trial_days_left = 0x7f0f024e;

    public static int trial_remaining_format = 0x7f0f024f;

    public static int tx_hash = 0x7f0f0250;

    public static int tx_hash_placeholder = 0x7f0f0251;

    public static int unknown_user = 0x7f0f0252;

    public static int upgrade_now = 0x7f0f0253;

    public static int usage_limit_error = 0x7f0f0254;

    public static int usage_limit_reached = 0x7f0f0255;

    public static int usd = 0x7f0f0256;

    public static int usdt_network_note = 0x7f0f0257;

    public static int verification_failed = 0x7f0f0258;

    public static int verification_failed_try_later = 0x7f0f0259;

    public static int verification_timeline_title = 0x7f0f025a;

    public static int verify_payment_again = 0x7f0f025b;

    public static int verifying = 0x7f0f025c;

    public static int version = 0x7f0f025d;

    public static int view_day = 0x7f0f025e;

    public static int view_list = 0x7f0f025f;

    public static int view_month = 0x7f0f0260;

    public static int view_options = 0x7f0f0261;

    public static int view_planner = 0x7f0f0262;

    public static int view_week = 0x7f0f0263;

    public static int view_year = 0x7f0f0264;

    public static int wallet_address = 0x7f0f0265;

    public static int watchlist_actions = 0x7f0f0266;

    public static int watchlist_add = 0x7f0f0267;

    public static int watchlist_add_symbol = 0x7f0f0268;

    public static int watchlist_adj_periods = 0x7f0f0269;

    public static int watchlist_buy_reason = 0x7f0f026a;

    public static int watchlist_buy_signal = 0x7f0f026b;

    public static int watchlist_delete_confirm = 0x7f0f026c;

    public static int watchlist_edit = 0x7f0f026d;

    public static int watchlist_empty = 0x7f0f026e;

    public static int watchlist_exchange = 0x7f0f026f;

    public static int watchlist_market_cap = 0x7f0f0270;

    public static int watchlist_max_gain = 0x7f0f0271;

    public static int watchlist_max_gain_reason = 0x7f0f0272;

    public static int watchlist_my_watchlist = 0x7f0f0273;

    public static int watchlist_name = 0x7f0f0274;

    public static int watchlist_no_analysis = 0x7f0f0275;

    public static int watchlist_no_statistics = 0x7f0f0276;

    public static int watchlist_no_symbols = 0x7f0f0277;

    public static int watchlist_note = 0x7f0f0278;

    public static int watchlist_optional_note = 0x7f0f0279;

    public static int watchlist_perf_21d = 0x7f0f027a;

    public static int watchlist_perf_7d = 0x7f0f027b;

    public static int watchlist_perf_ytd = 0x7f0f027c;

    public static int watchlist_sell_reason = 0x7f0f027d;

    public static int watchlist_sell_signal = 0x7f0f027e;

    public static int watchlist_short_name = 0x7f0f027f;

    public static int watchlist_statistics = 0x7f0f0280;

    public static int watchlist_symbol = 0x7f0f0281;

    public static int watchlist_technical_analysis = 0x7f0f0282;

    public static int watchlist_title = 0x7f0f0283;

    public static int watchlist_update = 0x7f0f0284;

    public static int watchlist_volume = 0x7f0f0285;

    public static int watchlist_watch_list_item = 0x7f0f0286;

    public static int website = 0x7f0f0287;

    public static int weekly = 0x7f0f0288;

    public static int weekly_calc = 0x7f0f0289;

    public static int welcome_back = 0x7f0f028a;

    public static int what_to_do_title = 0x7f0f028b;

    public static int wipe_data = 0x7f0f028c;

    public static int wipe_data_confirm_msg = 0x7f0f028d;

    public static int wipe_data_title = 0x7f0f028e;

    public static int wiping_data_progress = 0x7f0f028f;

    public static int work_phone = 0x7f0f0290;

    public static int worst_performer = 0x7f0f0291;

    public static int yearly_return = 0x7f0f0292;

    public static int years_to_retirement = 0x7f0f0293;

    public static int zip_code = 0x7f0f0294;

    private string() {}
  }

  public static final class style {
    public static int Theme_LifeCompanion = 0x7f10010e;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 0x7f120002;

    private xml() {}
  }
}
