package com.drabera.acetimetracker;

public final class R {

    private R() {
    }

    public static final class color {

        public static int amber = 0x7f05001b;

        public static int black = 0x7f050022;

        public static int blue = 0x7f050023;

        public static int blue_grey = 0x7f050024;

        public static int brown = 0x7f05002b;

        public static int cyan = 0x7f050043;

        public static int dark_amber = 0x7f050044;

        public static int dark_blue = 0x7f050045;

        public static int dark_blue_grey = 0x7f050046;

        public static int dark_brown = 0x7f050047;

        public static int dark_cyan = 0x7f050048;

        public static int dark_deep_orange = 0x7f050049;

        public static int dark_deep_purple = 0x7f05004a;

        public static int dark_green = 0x7f05004b;

        public static int dark_indigo = 0x7f05004c;

        public static int dark_lime = 0x7f05004d;

        public static int dark_orange = 0x7f05004e;

        public static int dark_pink = 0x7f05004f;

        public static int dark_purple = 0x7f050050;

        public static int dark_red = 0x7f050051;

        public static int dark_teal = 0x7f050052;

        public static int dark_yellow = 0x7f050053;

        public static int deep_orange = 0x7f050054;

        public static int deep_purple = 0x7f050055;

        public static int green = 0x7f050084;

        public static int grey = 0x7f050085;

        public static int indigo = 0x7f050088;

        public static int light_amber = 0x7f050089;

        public static int light_blue = 0x7f05008a;

        public static int light_blue_grey = 0x7f05008b;

        public static int light_brown = 0x7f05008c;

        public static int light_cyan = 0x7f05008d;

        public static int light_deep_orange = 0x7f05008e;

        public static int light_deep_purple = 0x7f05008f;

        public static int light_green = 0x7f050090;

        public static int light_indigo = 0x7f050091;

        public static int light_lime = 0x7f050092;

        public static int light_orange = 0x7f050093;

        public static int light_pink = 0x7f050094;

        public static int light_purple = 0x7f050095;

        public static int light_red = 0x7f050096;

        public static int light_teal = 0x7f050097;

        public static int light_yellow = 0x7f050098;

        public static int lime = 0x7f050099;

        public static int orange = 0x7f0503e4;

        public static int pink = 0x7f0503e5;

        public static int purple = 0x7f0503ee;

        public static int red = 0x7f0503ef;

        public static int teal = 0x7f0503fc;

        public static int white = 0x7f050401;

        public static int yellow = 0x7f050402;

        private color() {
        }
    }

    public static final class dimen {

        public static int activity_horizontal_margin = 0x7f060051;

        public static int activity_vertical_margin = 0x7f060052;

        public static int fab_margin = 0x7f060096;

        public static int fragment_horizontal_margin = 0x7f06009a;

        public static int fragment_vertical_margin = 0x7f06009b;

        private dimen() {
        }
    }

    public static final class drawable {

        public static int ace_mark = 0x7f070077;

        public static int acelogo = 0x7f070078;

        public static int acing_gif = 0x7f070079;

        public static int add_entry = 0x7f07007a;

        public static int back_arrow = 0x7f07007d;

        public static int baseline_app_settings_alt_24 = 0x7f07007e;

        public static int baseline_format_list_numbered_24 = 0x7f07007f;

        public static int camera_button_background = 0x7f070088;

        public static int ic_about = 0x7f0700a3;

        public static int ic_account_circle = 0x7f0700a4;

        public static int ic_ace_notification = 0x7f0700a5;

        public static int ic_camera = 0x7f0700ad;

        public static int ic_categories = 0x7f0700ae;

        public static int ic_graph = 0x7f0700b3;

        public static int ic_launcher_background = 0x7f0700b5;

        public static int ic_launcher_foreground = 0x7f0700b6;

        public static int ic_logout = 0x7f0700b7;

        public static int ic_menu_camera = 0x7f0700bb;

        public static int ic_menu_gallery = 0x7f0700bc;

        public static int ic_menu_slideshow = 0x7f0700bd;

        public static int ic_profile = 0x7f0700c6;

        public static int ic_progress = 0x7f0700c7;

        public static int ic_timetracker = 0x7f0700c9;

        public static int logout = 0x7f0700ca;

        public static int plain = 0x7f07014f;

        public static int profile = 0x7f070150;

        public static int round_button_background = 0x7f070151;

        public static int side_nav_bar = 0x7f070152;

        public static int student = 0x7f070153;

        public static int wallpaper = 0x7f070157;

        public static int widget_background = 0x7f070158;

        private drawable() {
        }
    }

    public static final class id {

        public static int editTextStartDate = 0x7f0800c0;

        public static int widget_open_timer = 0x7f080228;

        private id() {
        }
    }

    public static final class layout {

        public static int widget_timer = 0x7f0b0073;

        private layout() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 0x7f0d0000;

        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {
        }
    }

    public static final class raw {

        public static int runningdino = 0x7f0f0001;

        private raw() {
        }
    }

    public static final class string {

        public static int about_text = 0x7f10001b;

        public static int action_settings = 0x7f10001c;

        public static int action_sign_in = 0x7f10001d;

        public static int action_sign_in_short = 0x7f10001e;

        public static int already_have_account_login_here = 0x7f10001f;

        public static int app_name = 0x7f100023;

        public static int back_button_description = 0x7f100025;

        public static int bar_todo = 0x7f100026;

        public static int btn_login = 0x7f100032;

        public static int btn_register = 0x7f100033;

        public static int btn_todo = 0x7f100034;

        public static int btn_upload_image = 0x7f100035;

        public static int comp_profile = 0x7f100055;

        public static int edit_category = 0x7f10005a;

        public static int edit_profile_image = 0x7f10005b;

        public static int email = 0x7f10005c;

        public static int email_address = 0x7f10005d;

        public static int end_date = 0x7f10005e;

        public static int end_time = 0x7f10005f;

        public static int enter_end_date = 0x7f100060;

        public static int enter_end_time = 0x7f100061;

        public static int enter_start_time = 0x7f100062;

        public static int enter_your_email_address = 0x7f100063;

        public static int forgot_password = 0x7f10006c;

        public static int gcm_defaultSenderId = 0x7f10006d;

        public static int google_api_key = 0x7f10006e;

        public static int google_app_id = 0x7f10006f;

        public static int google_crash_reporting_api_key = 0x7f100070;

        public static int google_storage_bucket = 0x7f100071;

        public static int hello_blank_fragment = 0x7f100072;

        public static int img_todo = 0x7f100075;

        public static int invalid_password = 0x7f100078;

        public static int invalid_username = 0x7f100079;

        public static int login = 0x7f10007b;

        public static int login_failed = 0x7f10007c;

        public static int logo_description = 0x7f10007d;

        public static int logout = 0x7f10007e;

        public static int menu_gallery = 0x7f1000e5;

        public static int menu_home = 0x7f1000e6;

        public static int menu_slideshow = 0x7f1000e7;

        public static int myprog_category = 0x7f100130;

        public static int myprog_time_spent = 0x7f100131;

        public static int myprog_todo = 0x7f100132;

        public static int navigation_drawer_close = 0x7f100135;

        public static int navigation_drawer_open = 0x7f100136;

        public static int next_day = 0x7f10016b;

        public static int password = 0x7f10013b;

        public static int previous_day = 0x7f10016c;

        public static int profile = 0x7f100141;

        public static int profile_display_name = 0x7f100142;

        public static int profile_email_address = 0x7f100143;

        public static int profile_image = 0x7f100144;

        public static int profile_todo = 0x7f100145;

        public static int profile_upload_profile_picture = 0x7f100146;

        public static int project_id = 0x7f100147;

        public static int prompt_email = 0x7f100148;

        public static int prompt_password = 0x7f100149;

        public static int reg_confirm_password = 0x7f10014c;

        public static int reg_email = 0x7f10014d;

        public static int reg_password = 0x7f10014e;

        public static int reg_todo = 0x7f10014f;

        public static int register = 0x7f100150;

        public static int report_export_failed = 0x7f10016e;

        public static int report_exported = 0x7f10016d;

        public static int save_todo = 0x7f100151;

        public static int start_date = 0x7f100159;

        public static int start_time = 0x7f10015a;

        public static int timetracker = 0x7f10015f;

        public static int title_activity_timetracker = 0x7f100160;

        public static int todo = 0x7f100161;

        public static int total_allocated_time = 0x7f100164;

        public static int up_category = 0x7f100165;

        public static int upload_todo = 0x7f100166;

        public static int username = 0x7f100167;

        public static int welcome = 0x7f100168;

        public static int widget_description = 0x7f100169;

        public static int widget_open_timer = 0x7f10016a;

        private string() {
        }
    }

    public static final class style {

        public static int AppBarOverlay = 0x7f11000b;

        public static int Base_Theme_AceTimeTracker = 0x7f11004b;

        public static int NoActionBar = 0x7f110158;

        public static int PopupOverlay = 0x7f110167;

        public static int SplashTheme = 0x7f110202;

        public static int Theme_AceTimeTracker = 0x7f110299;

        private style() {
        }
    }

    public static final class xml {

        public static int backup_rules = 0x7f130000;

        public static int data_extraction_rules = 0x7f130001;

        public static int file_paths = 0x7f130002;

        public static int timer_widget_info = 0x7f130009;

        private xml() {
        }
    }
}
