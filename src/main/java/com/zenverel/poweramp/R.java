package com.zenverel.poweramp;

/**
 * Generated R class. Do not edit by hand.
 */
public final class R {
    private R() {}

    public static final class id {
        public static final int btnBackDevice = 0x7f08005a;
        public static final int btnRow = 0x7f080068;
        public static final int btnF1 = 0x7f08005d;
        public static final int btnF2 = 0x7f08005e;
        public static final int btnF3 = 0x7f08005f;
        public static final int btnF4 = 0x7f080060;
        public static final int btnF5 = 0x7f080061;
        public static final int btnF6 = 0x7f080062;
        public static final int btnDark = 0x7f08005c;
        public static final int btnLight = 0x7f080064;
        public static final int btnClose = 0x7f08005b;
        public static final int btnUserPresets = 0x7f08006b;
        public static final int btnSaveEq = 0x7f080069;
        public static final int btnResetEq = 0x7f080067;
        public static final int eqCurve = 0x7f0800b4;
        public static final int calProgress = 0x7f08006f;
        public static final int calPercent = 0x7f08006e;
        public static final int btnMeasure = 0x7f080065;
        public static final int planPane = 0x7f08014b;
        public static final int btnApply = 0x7f080058;
        public static final int btnHelp = 0x7f080063;
        public static final int roomCurve = 0x7f08015a;
        public static final int mainBody = 0x7f0800f2;
        public static final int limiterPane = 0x7f0800eb;
        public static final int factoryTitle = 0x7f0800b9;
        public static final int btnAutoCal = 0x7f080059;
        public static final int levelText = 0x7f0800ea;
        public static final int statusText = 0x7f0801a2;
        public static final int eqPane = 0x7f0800b5;
        public static final int btnSettings = 0x7f08006a;
        public static final int btnProfile = 0x7f080066;
        public static final int roomPlan = 0x7f08015b;
        public static final int userTitle = 0x7f0801dd;
        public static final int curvePane = 0x7f08008c;
        public static final int videoView = 0x7f0801de;
        public static final int calStatus = 0x7f080070;
        public static final int calBody = 0x7f08006d;
        public static final int roomRoot = 0x7f08015c;
        public static final int topRow1 = 0x7f0801ce;
        public static final int rootLayout = 0x7f08015d;
        public static final int runStateText = 0x7f080160;
        public static final int planTip = 0x7f08014c;
        public static final int levelBar = 0x7f0800e9;
        public static final int topBar = 0x7f0801cc;
        public static final int titleText = 0x7f0801c8;

        private id() {}
    }

    public static final class layout {
        public static final int activity_main = 0x7f0b001c;
        public static final int activity_room_cal = 0x7f0b001d;
        public static final int activity_tutorial = 0x7f0b001e;

        private layout() {}
    }

    public static final class drawable {
        public static final int bg_btn_accent = 0x7f07007a;
        public static final int bg_input = 0x7f07007d;
        public static final int hw_stack = 0x7f070094;
        public static final int buy_p2 = 0x7f070088;
        public static final int buy_p5 = 0x7f07008b;
        public static final int buy_p4 = 0x7f07008a;
        public static final int hw_wiring = 0x7f070096;
        public static final int hw_tripod = 0x7f070095;
        public static final int hw_box = 0x7f070091;
        public static final int buy_p3 = 0x7f070089;
        public static final int buy_p1 = 0x7f070087;
        public static final int pay_qr = 0x7f0700f0;
        public static final int bg_circuit = 0x7f07007b;
        public static final int bg_dialog = 0x7f07007c;
        public static final int hw_fix = 0x7f070092;
        public static final int hw_panel = 0x7f070093;
        public static final int bg_btn = 0x7f070079;
        public static final int bg_panel = 0x7f07007e;

        private drawable() {}
    }

    public static final class raw {
        public static final int welcome_say = 0x7f0f0002;
        public static final int tutorial_video = 0x7f0f0003;
        public static final int connected_say = 0x7f0f0000;
        public static final int not_connected_say = 0x7f0f0001;

        private raw() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0d0000;

        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 0x7f10001d;
        public static final int pref_title = 0x7f1000c8;
        public static final int bind_uid_hint = 0x7f100023;
        public static final int cancel = 0x7f100033;
        public static final int later = 0x7f100053;
        public static final int close = 0x7f10003a;
        public static final int curve_hidden_tip = 0x7f10003d;
        public static final int reset = 0x7f1000d1;
        public static final int auto_cal = 0x7f10001f;
        public static final int welcome_save = 0x7f100119;
        public static final int first_lang_sub = 0x7f10004a;
        public static final int big_font_label = 0x7f100021;
        public static final int sound_label = 0x7f1000ee;
        public static final int welcome_pref_on = 0x7f100116;
        public static final int theme = 0x7f1000f7;
        public static final int update_go = 0x7f100103;
        public static final int douyin_open_fail = 0x7f10003f;
        public static final int uid_ok = 0x7f1000fe;
        public static final int settings = 0x7f1000eb;
        public static final int warranty_title = 0x7f100113;
        public static final int mic_source = 0x7f100081;
        public static final int status_checking = 0x7f1000f3;
        public static final int room_cal_plan_title = 0x7f1000db;
        public static final int mic_usb = 0x7f100082;
        public static final int next = 0x7f1000c2;
        public static final int version_label = 0x7f100112;
        public static final int mic_builtin = 0x7f100080;
        public static final int room_cal_close = 0x7f1000d3;
        public static final int curve = 0x7f10003c;
        public static final int splash_label = 0x7f1000ef;
        public static final int room_cal_measure = 0x7f1000d7;
        public static final int manual_hardware = 0x7f100066;
        public static final int lang_zh = 0x7f100051;
        public static final int room_cal_remeasure = 0x7f1000dc;
        public static final int update_later = 0x7f100104;
        public static final int help = 0x7f10004c;
        public static final int contact_chen = 0x7f10003b;
        public static final int room_cal_level = 0x7f1000d6;
        public static final int room_cal_curve_title = 0x7f1000d4;
        public static final int preset_flat = 0x7f1000cc;
        public static final int mic_wired = 0x7f100083;
        public static final int update_latest = 0x7f100105;
        public static final int room_cal_need_gate = 0x7f1000d8;
        public static final int dark = 0x7f10003e;
        public static final int manual = 0x7f100065;
        public static final int preset_vocal = 0x7f1000cf;
        public static final int room_cal_title = 0x7f1000e5;
        public static final int lang_en = 0x7f100050;
        public static final int welcome_pref_msg = 0x7f100114;
        public static final int manual_software = 0x7f100067;
        public static final int room_cal_step_hint = 0x7f1000e3;
        public static final int buy_device = 0x7f10002b;
        public static final int room_cal_curve_unit = 0x7f1000d5;
        public static final int preset_clarity = 0x7f1000cb;
        public static final int bind_uid_title = 0x7f100024;
        public static final int welcome_sw_sound = 0x7f10011a;
        public static final int profile = 0x7f1000d0;
        public static final int factory_reset = 0x7f100048;
        public static final int title_sub = 0x7f1000f8;
        public static final int room_cal_sub = 0x7f1000e4;
        public static final int user_preset_name_hint = 0x7f10010e;
        public static final int welcome_pref_title = 0x7f100118;
        public static final int room_cal_reopen = 0x7f1000dd;
        public static final int user_preset_open = 0x7f10010f;
        public static final int effect_applied = 0x7f100040;
        public static final int factory = 0x7f100047;
        public static final int room_cal_status_applied = 0x7f1000df;
        public static final int room_cal_status_done = 0x7f1000e0;
        public static final int update_found_title = 0x7f100102;
        public static final int user_preset = 0x7f100106;
        public static final int effect_off_toast = 0x7f100041;
        public static final int suggest_step1 = 0x7f1000f5;
        public static final int preset_n = 0x7f1000ce;
        public static final int user_preset_load = 0x7f10010c;
        public static final int changelog_title = 0x7f100035;
        public static final int welcome_pref_saved = 0x7f100117;
        public static final int user_preset_close = 0x7f100107;
        public static final int accent_color = 0x7f10001b;
        public static final int save = 0x7f1000e6;
        public static final int bind_uid_confirm = 0x7f100022;
        public static final int light = 0x7f100054;
        public static final int tutorial_empty = 0x7f1000fa;
        public static final int preset_bright = 0x7f1000ca;
        public static final int state_idle = 0x7f1000f0;
        public static final int preset_bass = 0x7f1000c9;
        public static final int load = 0x7f100055;
        public static final int user_preset_saved = 0x7f100111;
        public static final int room_cal_skip = 0x7f1000de;
        public static final int room_cal_need_mic = 0x7f1000d9;
        public static final int factory_reset_msg = 0x7f100049;
        public static final int welcome_pref_off = 0x7f100115;
        public static final int suggest = 0x7f1000f4;
        public static final int tutorial_soon = 0x7f1000fc;
        public static final int update_found_msg = 0x7f100101;
        public static final int room_cal_apply = 0x7f1000d2;
        public static final int suggest_step2 = 0x7f1000f6;
        public static final int uid_invalid = 0x7f1000fd;
        public static final int changelog_items = 0x7f100034;
        public static final int state_run = 0x7f1000f1;
        public static final int preset_loudness = 0x7f1000cd;
        public static final int update_fail = 0x7f100100;
        public static final int room_cal_plan_tip = 0x7f1000da;
        public static final int tutorial_hardware = 0x7f1000fb;
        public static final int room_cal_status_measuring = 0x7f1000e2;
        public static final int user_preset_empty = 0x7f10010b;
        public static final int user_preset_deleted = 0x7f10010a;
        public static final int room_cal_status_idle = 0x7f1000e1;
        public static final int mic_auto = 0x7f10007e;
        public static final int welcome_sw_splash = 0x7f10011b;
        public static final int user_preset_delete = 0x7f100109;
        public static final int back = 0x7f100020;
        public static final int first_lang_title = 0x7f10004b;
        public static final int language = 0x7f100052;
        public static final int mic_bt = 0x7f10007f;
        public static final int tutorial = 0x7f1000f9;
        public static final int update = 0x7f1000ff;
        public static final int user_preset_count = 0x7f100108;
        public static final int user_preset_loaded = 0x7f10010d;
        public static final int user_preset_save = 0x7f100110;

        private string() {}
    }

    public static final class style {
        public static final int Theme_PowerAmp = 0x7f110268;

        private style() {}
    }
}
