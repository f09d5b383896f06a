package cc.wellaza.autogps;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int accent = 0x7f050019;

        public static int md_background = 0x7f0502c6;

        public static int md_on_primary = 0x7f0502c7;

        public static int md_on_primary_container = 0x7f0502c8;

        public static int md_on_secondary = 0x7f0502c9;

        public static int md_on_secondary_container = 0x7f0502ca;

        public static int md_on_surface = 0x7f0502cb;

        public static int md_on_surface_variant = 0x7f0502cc;

        public static int md_outline = 0x7f0502cd;

        public static int md_primary = 0x7f0502ce;

        public static int md_primary_container = 0x7f0502cf;

        public static int md_secondary = 0x7f0502d0;

        public static int md_secondary_container = 0x7f0502d1;

        public static int md_surface = 0x7f0502d2;

        public static int md_surface_variant = 0x7f0502d3;

        public static int primary = 0x7f05030d;

        public static int primary_dark = 0x7f05030e;

        public static int white = 0x7f050327;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bubble_bg = 0x7f070083;

        public static int ic_add = 0x7f07009f;

        public static int ic_bell = 0x7f0700a1;

        public static int ic_bookmarks = 0x7f0700a2;

        public static int ic_check_circle = 0x7f0700a9;

        public static int ic_chevron_down = 0x7f0700aa;

        public static int ic_chevron_up = 0x7f0700ab;

        public static int ic_close = 0x7f0700ae;

        public static int ic_compass = 0x7f0700af;

        public static int ic_delete = 0x7f0700b0;

        public static int ic_drag_handle = 0x7f0700b1;

        public static int ic_edit = 0x7f0700b2;

        public static int ic_flag = 0x7f0700b3;

        public static int ic_google = 0x7f0700b4;

        public static int ic_history = 0x7f0700b5;

        public static int ic_home = 0x7f0700b6;

        public static int ic_kakao = 0x7f0700b7;

        public static int ic_more_vert = 0x7f0700c0;

        public static int ic_my_location = 0x7f0700c5;

        public static int ic_naver = 0x7f0700c6;

        public static int ic_notif = 0x7f0700c7;

        public static int ic_pin = 0x7f0700c8;

        public static int ic_refresh = 0x7f0700c9;

        public static int ic_search = 0x7f0700ca;

        public static int ic_settings = 0x7f0700cc;

        public static int ic_star = 0x7f0700cd;

        public static int ic_timer = 0x7f0700ce;
    }

    public static final class font {
        private font() {
        }

        public static int pretendard_medium = 0x7f080000;

        public static int pretendard_regular = 0x7f080001;

        public static int pretendard_semibold = 0x7f080002;
    }

    public static final class id {
        private id() {
        }

        public static int bubbleAddress = 0x7f090067;

        public static int bubbleCopy = 0x7f090068;

        public static int bubbleHint = 0x7f090069;

        public static int bubbleTitle = 0x7f09006a;

        public static int pickerAddress = 0x7f090161;

        public static int pickerCopy = 0x7f090162;
    }

    public static final class layout {
        private layout() {
        }

        public static int favorite_bubble = 0x7f0c002f;

        public static int picker_bubble = 0x7f0c006b;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0e0000;

        public static int ic_launcher_round = 0x7f0e0001;
    }

    public static final class string {
        private string() {
        }

        public static int action_add_bookmark = 0x7f10001d;

        public static int action_cancel = 0x7f10001e;

        public static int action_clear = 0x7f10001f;

        public static int action_close = 0x7f100020;

        public static int action_confirm = 0x7f100021;

        public static int action_delete = 0x7f100022;

        public static int action_favorites = 0x7f100023;

        public static int action_go = 0x7f100024;

        public static int action_home = 0x7f100025;

        public static int action_manage = 0x7f100026;

        public static int action_move = 0x7f100027;

        public static int action_open_dev_settings = 0x7f100028;

        public static int action_open_waiting = 0x7f100029;

        public static int action_recent = 0x7f10002a;

        public static int action_refresh = 0x7f10002b;

        public static int action_save = 0x7f10002c;

        public static int action_save_favorite = 0x7f10002d;

        public static int action_search = 0x7f10002e;

        public static int action_start = 0x7f10002f;

        public static int action_stop = 0x7f100030;

        public static int action_waiting = 0x7f100031;

        public static int address_hint = 0x7f100032;

        public static int app_name = 0x7f100036;

        public static int auto_fill_hint = 0x7f100038;

        public static int auto_fill_run = 0x7f100039;

        public static int auto_fill_save_hint = 0x7f10003a;

        public static int auto_fill_title = 0x7f10003b;

        public static int auto_join_enable = 0x7f10003c;

        public static int auto_join_hint = 0x7f10003d;

        public static int auto_join_manual_confirm = 0x7f10003e;

        public static int auto_join_manual_hint = 0x7f10003f;

        public static int auto_join_notify_hint = 0x7f100040;

        public static int auto_join_notify_only = 0x7f100041;

        public static int auto_join_test = 0x7f100042;

        public static int auto_refresh_enable = 0x7f100043;

        public static int auto_refresh_interval = 0x7f100044;

        public static int auto_refresh_title = 0x7f100045;

        public static int backup_hint = 0x7f100046;

        public static int backup_restore = 0x7f100047;

        public static int backup_save = 0x7f100048;

        public static int backup_title = 0x7f100049;

        public static int bar_autofill = 0x7f10004a;

        public static int bar_bookmarks = 0x7f10004b;

        public static int bar_more = 0x7f10004c;

        public static int bar_watch = 0x7f10004d;

        public static int bar_watch_auto = 0x7f10004e;

        public static int bar_watch_notify = 0x7f10004f;

        public static int bookmark_copy_all = 0x7f100053;

        public static int bookmark_name_label = 0x7f100054;

        public static int bookmark_paste = 0x7f100055;

        public static int bookmark_url_label = 0x7f100056;

        public static int bookmarks_empty = 0x7f100057;

        public static int bookmarks_title = 0x7f100058;

        public static int bubble_addr_loading = 0x7f10005f;

        public static int bubble_addr_unknown = 0x7f100060;

        public static int bubble_copy_addr = 0x7f100061;

        public static int cd_clear_search = 0x7f100073;

        public static int cd_delete = 0x7f100074;

        public static int cd_edit = 0x7f100075;

        public static int cd_move_down = 0x7f100076;

        public static int cd_move_up = 0x7f100077;

        public static int cd_my_location = 0x7f100078;

        public static int cd_recent = 0x7f100079;

        public static int cd_reorder = 0x7f10007a;

        public static int cd_reset_north = 0x7f10007b;

        public static int cd_search = 0x7f10007c;

        public static int cd_settings = 0x7f10007d;

        public static int confirm_delete_message = 0x7f100097;

        public static int easter_egg = 0x7f10009d;

        public static int easter_egg_full = 0x7f10009e;

        public static int favorite_address_label = 0x7f1000a7;

        public static int favorite_bubble_hint = 0x7f1000a8;

        public static int favorite_name_label = 0x7f1000a9;

        public static int favorite_name_title = 0x7f1000aa;

        public static int favorites_delete_title = 0x7f1000ab;

        public static int favorites_empty = 0x7f1000ac;

        public static int favorites_title = 0x7f1000ad;

        public static int hint_latitude = 0x7f1000bd;

        public static int hint_longitude = 0x7f1000be;

        public static int hint_search = 0x7f1000bf;

        public static int manage_delete = 0x7f100116;

        public static int manage_export_clip = 0x7f100117;

        public static int manage_export_file = 0x7f100118;

        public static int manage_import_clip = 0x7f100119;

        public static int manage_import_file = 0x7f10011a;

        public static int msg_addr_copied = 0x7f100136;

        public static int msg_applied = 0x7f100137;

        public static int msg_auto_fill_result = 0x7f100138;

        public static int msg_auto_join_checked = 0x7f100139;

        public static int msg_auto_join_closed = 0x7f10013a;

        public static int msg_auto_join_confirmed = 0x7f10013b;

        public static int msg_auto_join_disabled = 0x7f10013c;

        public static int msg_auto_join_done = 0x7f10013d;

        public static int msg_auto_join_fill_failed = 0x7f10013e;

        public static int msg_auto_join_modal = 0x7f10013f;

        public static int msg_auto_join_next = 0x7f100140;

        public static int msg_auto_join_no_form = 0x7f100141;

        public static int msg_auto_join_notify = 0x7f100142;

        public static int msg_auto_join_open = 0x7f100143;

        public static int msg_auto_join_test = 0x7f100144;

        public static int msg_auto_join_test_disarmed = 0x7f100145;

        public static int msg_auto_join_test_start = 0x7f100146;

        public static int msg_auto_join_timeout = 0x7f100147;

        public static int msg_auto_join_unsure = 0x7f100148;

        public static int msg_backup_restored = 0x7f100149;

        public static int msg_bookmark_copied = 0x7f10014a;

        public static int msg_bookmark_paste_empty = 0x7f10014b;

        public static int msg_bookmark_pasted = 0x7f10014c;

        public static int msg_bookmark_saved = 0x7f10014d;

        public static int msg_exported_clip = 0x7f10014e;

        public static int msg_exported_file = 0x7f10014f;

        public static int msg_favorite_deleted = 0x7f100150;

        public static int msg_favorite_renamed = 0x7f100151;

        public static int msg_favorite_saved = 0x7f100152;

        public static int msg_form_loading = 0x7f100153;

        public static int msg_form_not_found = 0x7f100154;

        public static int msg_import_empty = 0x7f100155;

        public static int msg_imported = 0x7f100156;

        public static int msg_invalid_coords = 0x7f100157;

        public static int msg_locating = 0x7f100158;

        public static int msg_location_permission = 0x7f100159;

        public static int msg_need_dev_option = 0x7f10015a;

        public static int msg_no_results = 0x7f10015b;

        public static int msg_press_back_again = 0x7f10015c;

        public static int msg_search_failed = 0x7f10015d;

        public static int my_info_add = 0x7f10019c;

        public static int my_info_blank_warn = 0x7f10019d;

        public static int my_info_center = 0x7f10019e;

        public static int my_info_center_hint = 0x7f10019f;

        public static int my_info_common = 0x7f1001a0;

        public static int my_info_copy_from = 0x7f1001a1;

        public static int my_info_diag = 0x7f1001a2;

        public static int my_info_hint = 0x7f1001a3;

        public static int my_info_history = 0x7f1001a4;

        public static int my_info_label = 0x7f1001a5;

        public static int my_info_load_form = 0x7f1001a6;

        public static int my_info_save = 0x7f1001a7;

        public static int my_info_title = 0x7f1001a8;

        public static int my_info_value = 0x7f1001a9;

        public static int notif_channel_name = 0x7f1001ad;

        public static int notif_text = 0x7f1001ae;

        public static int notif_title = 0x7f1001af;

        public static int picker_current_location = 0x7f1001b6;

        public static int recent_empty = 0x7f1001ba;

        public static int search_results_title = 0x7f1001be;

        public static int status_idle = 0x7f1001d0;

        public static int status_running = 0x7f1001d1;

        public static int tab_blank = 0x7f1001d4;

        public static int tab_close = 0x7f1001d5;

        public static int tab_new = 0x7f1001d6;

        public static int update_check_failed = 0x7f1001dc;

        public static int update_default_notes = 0x7f1001dd;

        public static int update_downloading = 0x7f1001de;

        public static int update_failed = 0x7f1001df;

        public static int update_install_failed = 0x7f1001e0;

        public static int update_latest = 0x7f1001e1;

        public static int update_need_permission = 0x7f1001e2;

        public static int update_now = 0x7f1001e3;

        public static int update_quit = 0x7f1001e4;

        public static int update_title = 0x7f1001e5;

        public static int watch_title = 0x7f1001e6;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_AutoGPS = 0x7f110225;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 0x7f130000;
    }
}
