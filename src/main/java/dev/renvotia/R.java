package dev.renvotia;

/** Ids of the app's resources. */
public final class R {

    public static final class string {
        public static final int app_name = 2131034112;
        public static final int copy_other_build = 2131034113;
        public static final int copy_version = 2131034114;
        public static final int crash_body = 2131034115;
        public static final int crash_mods = 2131034116;
        public static final int crash_title = 2131034117;
        public static final int fatal_title = 2131034118;
        public static final int hang_body = 2131034119;
        public static final int hang_close = 2131034120;
        public static final int hang_title = 2131034121;
        public static final int hang_wait = 2131034122;
        public static final int hs_build_body = 2131034123;
        public static final int hs_build_play = 2131034124;
        public static final int hs_build_title = 2131034125;
        public static final int import_body = 2131034126;
        public static final int import_checking = 2131034127;
        public static final int import_copying = 2131034128;
        public static final int import_failed = 2131034129;
        public static final int import_pick_folder = 2131034130;
        public static final int import_pick_ipa = 2131034131;
        public static final int import_progress = 2131034132;
        public static final int import_title = 2131034133;
        public static final int logs_saved = 2131034134;
        public static final int mods_about = 2131034135;
        public static final int mods_about_hs = 2131034136;
        public static final int mods_about_no_hs = 2131034137;
        public static final int mods_about_other_build = 2131034138;
        public static final int mods_add = 2131034139;
        public static final int mods_added_many = 2131034140;
        public static final int mods_added_one = 2131034141;
        public static final int mods_apply = 2131034142;
        public static final int mods_apply_failed = 2131034143;
        public static final int mods_applying = 2131034144;
        public static final int mods_cant_open = 2131034145;
        public static final int mods_changed = 2131034146;
        public static final int mods_copying = 2131034147;
        public static final int mods_down = 2131034148;
        public static final int mods_folder = 2131034149;
        public static final int mods_folder_about = 2131034150;
        public static final int mods_folder_change = 2131034151;
        public static final int mods_folder_choose = 2131034152;
        public static final int mods_folder_none = 2131034153;
        public static final int mods_folder_stop = 2131034154;
        public static final int mods_folder_stop_confirm = 2131034155;
        public static final int mods_folder_unreadable = 2131034156;
        public static final int mods_game_already = 2131034157;
        public static final int mods_hyperspace = 2131034158;
        public static final int mods_hyperspace_build = 2131034159;
        public static final int mods_in_folder = 2131034160;
        public static final int mods_is_game = 2131034161;
        public static final int mods_more = 2131034162;
        public static final int mods_no_space = 2131034163;
        public static final int mods_none = 2131034164;
        public static final int mods_not_a_mod = 2131034165;
        public static final int mods_remove = 2131034166;
        public static final int mods_remove_confirm = 2131034167;
        public static final int mods_restart = 2131034168;
        public static final int mods_row_added = 2131034169;
        public static final int mods_row_folder_added = 2131034170;
        public static final int mods_row_folder_updated = 2131034171;
        public static final int mods_row_updated = 2131034172;
        public static final int mods_run_aside = 2131034173;
        public static final int mods_run_body = 2131034174;
        public static final int mods_run_keep = 2131034175;
        public static final int mods_run_title = 2131034176;
        public static final int mods_same_name = 2131034177;
        public static final int mods_status_off = 2131034178;
        public static final int mods_status_pending = 2131034179;
        public static final int mods_title = 2131034180;
        public static final int mods_turn_off = 2131034181;
        public static final int mods_turn_off_confirm = 2131034182;
        public static final int mods_up = 2131034183;
        public static final int mods_updated = 2131034184;
        public static final int other_build_body = 2131034185;
        public static final int other_build_title = 2131034186;
        public static final int pad_act_back = 2131034187;
        public static final int pad_act_back_desc = 2131034188;
        public static final int pad_act_held_desc = 2131034189;
        public static final int pad_act_magnifier = 2131034190;
        public static final int pad_act_pause = 2131034191;
        public static final int pad_act_precision = 2131034192;
        public static final int pad_act_precision_desc = 2131034193;
        public static final int pad_act_reset_zoom = 2131034194;
        public static final int pad_act_right = 2131034195;
        public static final int pad_act_right_desc = 2131034196;
        public static final int pad_act_tap = 2131034197;
        public static final int pad_act_tap_desc = 2131034198;
        public static final int pad_act_turbo = 2131034199;
        public static final int pad_act_turbo_desc = 2131034200;
        public static final int pad_act_zoom_desc = 2131034201;
        public static final int pad_act_zoom_in = 2131034202;
        public static final int pad_act_zoom_out = 2131034203;
        public static final int pad_clear = 2131034204;
        public static final int pad_connected = 2131034205;
        public static final int pad_intro = 2131034206;
        public static final int pad_listen = 2131034207;
        public static final int pad_no_controller = 2131034208;
        public static final int pad_none = 2131034209;
        public static final int pad_reset = 2131034210;
        public static final int pad_title = 2131034211;
        public static final int quit_title = 2131034212;
        public static final int quit_yes = 2131034213;
        public static final int saves_bad_format = 2131034214;
        public static final int saves_confirm = 2131034215;
        public static final int saves_confirm_title = 2131034216;
        public static final int saves_exported = 2131034217;
        public static final int saves_item_mods = 2131034218;
        public static final int saves_item_profile = 2131034219;
        public static final int saves_item_run = 2131034220;
        public static final int saves_item_run_plain = 2131034221;
        public static final int saves_item_settings = 2131034222;
        public static final int saves_none_found = 2131034223;
        public static final int saves_not_a_save = 2131034224;
        public static final int saves_nothing = 2131034225;
        public static final int saves_replace = 2131034226;
        public static final int saves_undo_confirm = 2131034227;
        public static final int saves_undo_yes = 2131034228;
        public static final int set_check_updates = 2131034229;
        public static final int set_check_updates_desc = 2131034230;
        public static final int set_controller = 2131034231;
        public static final int set_controller_desc = 2131034232;
        public static final int set_controls = 2131034233;
        public static final int set_controls_body = 2131034234;
        public static final int set_event_text = 2131034235;
        public static final int set_event_text_desc = 2131034236;
        public static final int set_event_text_large = 2131034237;
        public static final int set_event_text_larger = 2131034238;
        public static final int set_event_text_normal = 2131034239;
        public static final int set_event_zoom = 2131034240;
        public static final int set_event_zoom_desc = 2131034241;
        public static final int set_export = 2131034242;
        public static final int set_files = 2131034243;
        public static final int set_files_desc = 2131034244;
        public static final int set_files_ok = 2131034245;
        public static final int set_files_other = 2131034246;
        public static final int set_graphics = 2131034247;
        public static final int set_haptics = 2131034248;
        public static final int set_haptics_desc = 2131034249;
        public static final int set_import = 2131034250;
        public static final int set_logs = 2131034251;
        public static final int set_logs_desc = 2131034252;
        public static final int set_mag_auto = 2131034253;
        public static final int set_mag_off = 2131034254;
        public static final int set_mag_on = 2131034255;
        public static final int set_magnifier = 2131034256;
        public static final int set_magnifier_desc = 2131034257;
        public static final int set_minimap = 2131034258;
        public static final int set_minimap_desc = 2131034259;
        public static final int set_mods = 2131034260;
        public static final int set_mods_button = 2131034261;
        public static final int set_mods_desc = 2131034262;
        public static final int set_pad_magnetism = 2131034263;
        public static final int set_pad_magnetism_desc = 2131034264;
        public static final int set_pad_map = 2131034265;
        public static final int set_pad_rumble = 2131034266;
        public static final int set_pad_rumble_desc = 2131034267;
        public static final int set_pad_touchpad = 2131034268;
        public static final int set_pad_touchpad_desc = 2131034269;
        public static final int set_play = 2131034270;
        public static final int set_reimport = 2131034271;
        public static final int set_reimport_confirm = 2131034272;
        public static final int set_reimport_yes = 2131034273;
        public static final int set_render = 2131034274;
        public static final int set_render_desc = 2131034275;
        public static final int set_render_fast = 2131034276;
        public static final int set_render_sharp = 2131034277;
        public static final int set_resume = 2131034278;
        public static final int set_resume_desc = 2131034279;
        public static final int set_save_logs = 2131034280;
        public static final int set_saves = 2131034281;
        public static final int set_saves_desc = 2131034282;
        public static final int set_touch = 2131034283;
        public static final int set_two_finger = 2131034284;
        public static final int set_two_finger_desc = 2131034285;
        public static final int set_undo_import = 2131034286;
        public static final int set_updates = 2131034287;
        public static final int set_window_zoom = 2131034288;
        public static final int set_window_zoom_desc = 2131034289;
        public static final int settings_short = 2131034290;
        public static final int settings_title = 2131034291;
        public static final int text_input_title = 2131034292;
        public static final int update_body = 2131034293;
        public static final int update_downloading = 2131034294;
        public static final int update_failed_body = 2131034295;
        public static final int update_failed_title = 2131034296;
        public static final int update_later = 2131034297;
        public static final int update_now = 2131034298;
        public static final int update_skip = 2131034299;
        public static final int update_title = 2131034300;
    }

    public static final class plurals {
        public static final int mods_status_on = 2130968576;
        public static final int mods_status_on_pending = 2130968577;
    }

    public static final class style {
        public static final int AppTheme = 2131099648;
        public static final int SettingsTheme = 2131099649;
    }

    public static final class color {
        public static final int ic_launcher_game_bg = 2130771968;
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2130837504;
        public static final int ic_launcher_foreground = 2130837505;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
        public static final int ic_launcher_game = 2130903041;
    }

    public static final class xml {
        public static final int shortcuts = 2131165184;
    }
}
