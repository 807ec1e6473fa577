package rs.rallavio;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. */

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black=0x7f050021;
        public static int ic_launcher_background=0x7f050036;
        public static int player_window=0x7f050045;
        public static int purple_200=0x7f05004e;
        public static int purple_500=0x7f05004f;
        public static int purple_700=0x7f050050;
        public static int teal_200=0x7f05005d;
        public static int teal_700=0x7f05005e;
        public static int white=0x7f050063;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_logo_dark=0x7f07005d;
        public static int ic_memory_saving=0x7f07005e;
        public static int ic_notification=0x7f07005f;
        public static int keyboard_text_background=0x7f070060;
    }

    public static final class id {
        private id() {}

        public static int button_0=0x7f080068;
        public static int button_1=0x7f080069;
        public static int button_2=0x7f08006a;
        public static int button_3=0x7f08006b;
        public static int button_4=0x7f08006c;
        public static int button_5=0x7f08006d;
        public static int button_6=0x7f08006e;
        public static int button_7=0x7f08006f;
        public static int button_8=0x7f080070;
        public static int button_9=0x7f080071;
        public static int button_a=0x7f080072;
        public static int button_alt=0x7f080073;
        public static int button_b=0x7f080074;
        public static int button_c=0x7f080075;
        public static int button_cm=0x7f080076;
        public static int button_ctrl=0x7f080077;
        public static int button_d=0x7f080078;
        public static int button_down=0x7f080079;
        public static int button_e=0x7f08007a;
        public static int button_f=0x7f08007b;
        public static int button_g=0x7f08007c;
        public static int button_h=0x7f08007d;
        public static int button_i=0x7f08007e;
        public static int button_j=0x7f08007f;
        public static int button_k=0x7f080080;
        public static int button_kb=0x7f080081;
        public static int button_l=0x7f080082;
        public static int button_left=0x7f080083;
        public static int button_m=0x7f080084;
        public static int button_n=0x7f080085;
        public static int button_o=0x7f080086;
        public static int button_p=0x7f080087;
        public static int button_q=0x7f080088;
        public static int button_r=0x7f080089;
        public static int button_right=0x7f08008a;
        public static int button_s=0x7f08008b;
        public static int button_space=0x7f08008c;
        public static int button_t=0x7f08008d;
        public static int button_u=0x7f08008e;
        public static int button_up=0x7f08008f;
        public static int button_v=0x7f080090;
        public static int button_w=0x7f080091;
        public static int button_x=0x7f080092;
        public static int button_y=0x7f080093;
        public static int button_z=0x7f080094;
        public static int keyboard=0x7f0800f0;
        public static int keyboard_text=0x7f0800f1;
        public static int placeholder=0x7f080118;
        public static int toolbar=0x7f08016f;
        public static int topLevel=0x7f080171;
    }

    public static final class layout {
        private layout() {}

        public static int keyboard=0x7f0b001f;
        public static int keyboard_bar=0x7f0b0020;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher=0x7f0c0000;
        public static int ic_launcher_foreground=0x7f0c0001;
        public static int ic_launcher_round=0x7f0c0002;
    }

    public static final class string {
        private string() {}

        public static int allow_portrait=0x7f0d001b;
        public static int allow_portrait_unavailable=0x7f0d001c;
        public static int app_name=0x7f0d0020;
        public static int auto_scale=0x7f0d0021;
        public static int back=0x7f0d0022;
        public static int bug_tracker_url=0x7f0d0023;
        public static int cache_cleared=0x7f0d0024;
        public static int cache_cleared_some_left=0x7f0d0025;
        public static int close=0x7f0d002d;
        public static int copied=0x7f0d0030;
        public static int copy_details=0x7f0d0031;
        public static int crashed=0x7f0d0032;
        public static int crashed_game=0x7f0d0033;
        public static int crashed_gl_context=0x7f0d0034;
        public static int detail_abi=0x7f0d0037;
        public static int detail_android=0x7f0d0038;
        public static int detail_crash=0x7f0d0039;
        public static int detail_device=0x7f0d003a;
        public static int detail_gpu=0x7f0d003b;
        public static int detail_line=0x7f0d003c;
        public static int detail_ram=0x7f0d003d;
        public static int detail_screen=0x7f0d003e;
        public static int detail_settings=0x7f0d003f;
        public static int detail_soc=0x7f0d0040;
        public static int detail_version=0x7f0d0041;
        public static int detail_webview=0x7f0d0042;
        public static int error_code=0x7f0d0044;
        public static int game_not_found=0x7f0d0045;
        public static int game_running=0x7f0d0046;
        public static int game_running_channel=0x7f0d0047;
        public static int game_running_tap=0x7f0d0048;
        public static int get_webview=0x7f0d0049;
        public static int launcher_offline=0x7f0d004c;
        public static int launcher_url=0x7f0d004d;
        public static int load_failed_back=0x7f0d004e;
        public static int load_failed_certificate=0x7f0d004f;
        public static int load_failed_certificate_date=0x7f0d0050;
        public static int load_failed_certificate_revoked=0x7f0d0051;
        public static int load_failed_no_connection=0x7f0d0052;
        public static int load_failed_not_a_game=0x7f0d0053;
        public static int load_failed_other=0x7f0d0054;
        public static int load_failed_proxy=0x7f0d0055;
        public static int load_failed_retry=0x7f0d0056;
        public static int load_failed_security=0x7f0d0057;
        public static int load_failed_status=0x7f0d0058;
        public static int load_failed_title=0x7f0d0059;
        public static int loading_compiling=0x7f0d005a;
        public static int loading_percent=0x7f0d005b;
        public static int loading_preparing=0x7f0d005c;
        public static int loading_title=0x7f0d005d;
        public static int loading_waiting=0x7f0d005e;
        public static int logo_description=0x7f0d005f;
        public static int low_ram=0x7f0d0060;
        public static int memory_saving_notice=0x7f0d00a3;
        public static int no_webview=0x7f0d00a5;
        public static int open_url=0x7f0d00a7;
        public static int or=0x7f0d00a8;
        public static int partial_redraw=0x7f0d00a9;
        public static int player_no_movie=0x7f0d00aa;
        public static int previous_game_notice=0x7f0d00ab;
        public static int purchases_unavailable=0x7f0d00ac;
        public static int renderer_notice=0x7f0d00af;
        public static int report_bug=0x7f0d00b0;
        public static int report_busy=0x7f0d00b1;
        public static int report_character=0x7f0d00b2;
        public static int report_close=0x7f0d00b3;
        public static int report_description=0x7f0d00b4;
        public static int report_description_hint=0x7f0d00b5;
        public static int report_description_needed=0x7f0d00b6;
        public static int report_description_required=0x7f0d00b7;
        public static int report_failed=0x7f0d00b8;
        public static int report_game=0x7f0d00b9;
        public static int report_game_unknown=0x7f0d00ba;
        public static int report_network=0x7f0d00bb;
        public static int report_problem=0x7f0d00bc;
        public static int report_prompt_sent=0x7f0d00bd;
        public static int report_reason=0x7f0d00be;
        public static int report_reason_black_screen=0x7f0d00bf;
        public static int report_reason_crashed=0x7f0d00c0;
        public static int report_reason_graphics=0x7f0d00c1;
        public static int report_reason_input=0x7f0d00c2;
        public static int report_reason_other=0x7f0d00c3;
        public static int report_reason_slow=0x7f0d00c4;
        public static int report_reason_sound=0x7f0d00c5;
        public static int report_reason_wont_start=0x7f0d00c6;
        public static int report_rejected=0x7f0d00c7;
        public static int report_send=0x7f0d00c8;
        public static int report_sending=0x7f0d00c9;
        public static int report_sent=0x7f0d00ca;
        public static int report_sent_plain=0x7f0d00cb;
        public static int report_title=0x7f0d00cc;
        public static int report_wait=0x7f0d00cd;
        public static int scroll_down=0x7f0d00ce;
        public static int scroll_up=0x7f0d00cf;
        public static int select_a_swf=0x7f0d00d1;
        public static int settings=0x7f0d00d3;
        public static int smooth_motion=0x7f0d00d4;
        public static int softer_edges=0x7f0d00d6;
        public static int starting_game=0x7f0d00d7;
        public static int three_finger_gesture_notice=0x7f0d00df;
        public static int try_again=0x7f0d00e2;
        public static int unsupported_device=0x7f0d00e3;
        public static int unsupported_device_cpu=0x7f0d00e4;
        public static int unsupported_device_gpu=0x7f0d00e5;
        public static int url=0x7f0d00e6;
        public static int work_in_progress_warning=0x7f0d00e7;
    }

    public static final class style {
        private style() {}

        public static int Theme_Rallavio=0x7f0e010e;
        public static int Theme_Rallavio_Player=0x7f0e010f;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules=0x7f100000;
        public static int data_extraction_rules=0x7f100001;
        public static int game_mode_config=0x7f100002;
    }
}
