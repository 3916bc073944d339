package com.prilara.tv;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int bg = 2131034145;
        public static int card = 2131034156;
        public static int cyan = 2131034157;
        public static int gold = 2131034166;
        public static int muted = 2131034181;
        public static int ok = 2131034184;
        public static int text = 2131034205;
    }

    public static final class drawable {
        private drawable() {}

        public static int badge_cyan = 2131165264;
        public static int btn_ghost = 2131165269;
        public static int btn_primary = 2131165270;
        public static int card_bg = 2131165275;
        public static int card_cloud = 2131165276;
        public static int cloud_desk_cover = 2131165277;
        public static int detail_shade = 2131165278;
        public static int field_bg = 2131165279;
        public static int hero_shade = 2131165280;
        public static int ic_launcher_background = 2131165287;
        public static int ic_launcher_foreground = 2131165288;
        public static int ic_remote_mouse_cursor = 2131165289;
        public static int nav_btn = 2131165290;
        public static int pill_cyan = 2131165304;
        public static int plan_card = 2131165305;
        public static int plan_card_on = 2131165306;
        public static int play_chip = 2131165307;
        public static int play_float_bg = 2131165308;
        public static int tv_banner = 2131165312;
    }

    public static final class id {
        private id() {}

        public static int btn_buy = 2131230785;
        public static int btn_trial = 2131230786;
        public static int buy_terms_body = 2131230788;
        public static int buy_terms_cancel = 2131230789;
        public static int buy_terms_check = 2131230790;
        public static int buy_terms_ok = 2131230791;
        public static int cat_box = 2131230792;
        public static int cat_row = 2131230793;
        public static int detail_bill = 2131230805;
        public static int detail_image = 2131230806;
        public static int detail_meta = 2131230807;
        public static int detail_name = 2131230808;
        public static int detail_summary = 2131230809;
        public static int detail_video = 2131230810;
        public static int earn_bal = 2131230813;
        public static int earn_qr = 2131230814;
        public static int earn_url = 2131230815;
        public static int game_cover = 2131230823;
        public static int game_list = 2131230824;
        public static int game_name = 2131230825;
        public static int game_sub = 2131230826;
        public static int hero = 2131230829;
        public static int hero_dots = 2131230830;
        public static int hero_image = 2131230831;
        public static int hero_meta = 2131230832;
        public static int hero_name = 2131230833;
        public static int hero_tag = 2131230834;
        public static int hero_video = 2131230835;
        public static int history_row = 2131230837;
        public static int home_top = 2131230840;
        public static int library_go = 2131230849;
        public static int library_search = 2131230850;
        public static int login_go = 2131230855;
        public static int login_out = 2131230856;
        public static int login_pass = 2131230857;
        public static int login_phone = 2131230858;
        public static int login_qr = 2131230859;
        public static int login_qr_hint = 2131230860;
        public static int login_qr_refresh = 2131230861;
        public static int mine_account = 2131230864;
        public static int mine_earn = 2131230865;
        public static int mine_empty = 2131230866;
        public static int mine_feedback = 2131230867;
        public static int mine_login = 2131230868;
        public static int mine_orders = 2131230869;
        public static int mine_pad = 2131230870;
        public static int mine_plan = 2131230871;
        public static int nav_account = 2131230873;
        public static int nav_earn = 2131230874;
        public static int nav_home = 2131230875;
        public static int nav_library = 2131230876;
        public static int nav_plan = 2131230877;
        public static int nav_recent = 2131230878;
        public static int order_meta = 2131230887;
        public static int order_name = 2131230888;
        public static int page_title = 2131230889;
        public static int park_120 = 2131230891;
        public static int park_240 = 2131230892;
        public static int park_30 = 2131230893;
        public static int park_60 = 2131230894;
        public static int park_bar = 2131230895;
        public static int park_cancel = 2131230896;
        public static int park_end = 2131230897;
        public static int park_resume = 2131230898;
        public static int park_text = 2131230899;
        public static int pay_agree = 2131230900;
        public static int pay_alipay = 2131230901;
        public static int pay_qr = 2131230902;
        public static int pay_status = 2131230903;
        public static int pay_terms = 2131230904;
        public static int pay_title = 2131230905;
        public static int pay_wechat = 2131230906;
        public static int phone_close = 2131230907;
        public static int phone_hint = 2131230908;
        public static int phone_qr = 2131230909;
        public static int phone_title = 2131230910;
        public static int phone_url = 2131230911;
        public static int plan_day = 2131230912;
        public static int plan_hour = 2131230913;
        public static int plan_month = 2131230914;
        public static int plan_new = 2131230915;
        public static int plan_picked = 2131230916;
        public static int plan_wallet = 2131230917;
        public static int play_bar = 2131230918;
        public static int play_cover = 2131230919;
        public static int play_cursor = 2131230920;
        public static int play_desk = 2131230921;
        public static int play_detail = 2131230922;
        public static int play_dock = 2131230923;
        public static int play_exit = 2131230924;
        public static int play_hud = 2131230925;
        public static int play_hud_step = 2131230926;
        public static int play_hud_title = 2131230927;
        public static int play_keys = 2131230928;
        public static int play_mask = 2131230929;
        public static int play_menu = 2131230930;
        public static int play_name = 2131230931;
        public static int play_ops = 2131230932;
        public static int play_pad = 2131230933;
        public static int play_park = 2131230934;
        public static int play_phone = 2131230935;
        public static int play_quit = 2131230936;
        public static int play_retry = 2131230937;
        public static int play_right = 2131230938;
        public static int play_show = 2131230939;
        public static int play_soft_park = 2131230940;
        public static int play_steps = 2131230941;
        public static int play_title = 2131230942;
        public static int play_touch = 2131230943;
        public static int play_type = 2131230944;
        public static int play_web = 2131230945;
        public static int real_cancel = 2131230950;
        public static int real_id = 2131230951;
        public static int real_name = 2131230952;
        public static int real_ok = 2131230953;
        public static int search_history = 2131230967;
        public static int search_row = 2131230970;
        public static int shot = 2131230975;
        public static int shot_list = 2131230976;
        public static int status = 2131230986;
        public static int tile_cloud = 2131231007;
        public static int tile_cloud_v = 2131231008;
        public static int tile_voucher = 2131231009;
        public static int tile_voucher_v = 2131231010;
        public static int tile_wallet = 2131231011;
        public static int tile_wallet_v = 2131231012;
        public static int type_box = 2131231019;
        public static int type_close = 2131231020;
        public static int type_enter = 2131231021;
        public static int type_send = 2131231022;
        public static int voucher_pill = 2131231032;
    }

    public static final class layout {
        private layout() {}

        public static int activity_cloud_plan = 2131427356;
        public static int activity_detail = 2131427357;
        public static int activity_earn = 2131427358;
        public static int activity_login = 2131427359;
        public static int activity_main = 2131427360;
        public static int activity_mine = 2131427361;
        public static int activity_pay = 2131427362;
        public static int activity_play = 2131427363;
        public static int dialog_buy_terms = 2131427365;
        public static int dialog_park = 2131427366;
        public static int dialog_phone_pad = 2131427367;
        public static int dialog_real_name = 2131427368;
        public static int dialog_text = 2131427369;
        public static int item_game = 2131427372;
        public static int item_order = 2131427373;
        public static int item_shot = 2131427374;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class style {
        private style() {}

        public static int Theme_PrilaraTv = 2131624202;
        public static int TvGhost = 2131624212;
        public static int TvNav = 2131624213;
        public static int TvPrimary = 2131624214;
    }
}
