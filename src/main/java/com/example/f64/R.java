package com.example.f64;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f050021;
        public static int ic_launcher_background = 0x7f050036;
        public static int purple_200 = 0x7f05004d;
        public static int purple_500 = 0x7f05004e;
        public static int purple_700 = 0x7f05004f;
        public static int teal_200 = 0x7f05005c;
        public static int teal_700 = 0x7f05005d;
        public static int white = 0x7f050062;
        private color() {}
    }

    public static final class drawable {
        public static int cog_animate = 0x7f070058;
        public static int diagnostic = 0x7f070059;
        public static int emmc_ic = 0x7f07005a;
        public static int f64_box = 0x7f07005b;
        public static int f64_logo = 0x7f07005c;
        public static int f64_logo_icon = 0x7f07005d;
        public static int f64_logo_white = 0x7f07005e;
        public static int ic_launcher_background = 0x7f070065;
        public static int ic_launcher_foreground = 0x7f070066;
        public static int search_ic = 0x7f070074;
        public static int start = 0x7f070075;
        public static int stop = 0x7f070076;
        public static int support = 0x7f070077;
        public static int ufs_ic = 0x7f07007b;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int btn_cancel = 0x7f0d001d;
        public static int btn_cancel_op = 0x7f0d001e;
        public static int btn_choose_file = 0x7f0d001f;
        public static int btn_clear_logs = 0x7f0d0020;
        public static int btn_copy_logs = 0x7f0d0021;
        public static int btn_erase_confirm = 0x7f0d0022;
        public static int btn_erase_partition = 0x7f0d0023;
        public static int btn_ok = 0x7f0d0024;
        public static int btn_quick_set = 0x7f0d0025;
        public static int btn_read_partition = 0x7f0d0026;
        public static int btn_safely_power_down = 0x7f0d0027;
        public static int btn_stop = 0x7f0d0028;
        public static int btn_write_partition = 0x7f0d0029;
        public static int chk_auto_reconnect = 0x7f0d0031;
        public static int chk_slow_rw_emmc = 0x7f0d0032;
        public static int chk_slow_rw_ufs = 0x7f0d0033;
        public static int chk_ufs_rx_invert = 0x7f0d0034;
        public static int chk_ufs_tx_invert = 0x7f0d0035;
        public static int fw_update_message = 0x7f0d003b;
        public static int fw_update_title = 0x7f0d003c;
        public static int hint_search_partition = 0x7f0d003d;
        public static int label_connection_parameters = 0x7f0d0040;
        public static int label_device_information = 0x7f0d0041;
        public static int label_diagnostic_tools = 0x7f0d0042;
        public static int label_diff_voltage_params = 0x7f0d0043;
        public static int label_emmc_tools = 0x7f0d0044;
        public static int label_language = 0x7f0d0045;
        public static int label_log_text_size = 0x7f0d0046;
        public static int label_partition_explorer = 0x7f0d0047;
        public static int label_partition_text_size = 0x7f0d0048;
        public static int label_release_notes = 0x7f0d0049;
        public static int label_signal_booster = 0x7f0d004a;
        public static int label_ufs_tools = 0x7f0d004b;
        public static int msg_erase_partition_confirm = 0x7f0d0085;
        public static int msg_write_to_partition = 0x7f0d0086;
        public static int op_erasing = 0x7f0d0089;
        public static int op_reading = 0x7f0d008a;
        public static int op_writing = 0x7f0d008b;
        public static int pin_message = 0x7f0d008c;
        public static int pin_title = 0x7f0d008d;
        public static int settings_title = 0x7f0d0092;
        public static int status_reading_android_info = 0x7f0d0097;
        public static int status_reading_boot_slot = 0x7f0d0098;
        public static int status_reading_lun_partition_tables = 0x7f0d0099;
        public static int status_reading_partition_tables = 0x7f0d009a;
        public static int title_jedec_logs = 0x7f0d009e;
        public static int title_quick_set = 0x7f0d009f;
        private string() {}
    }

    public static final class style {
        public static int Theme_F64 = 0x7f0e010f;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
        public static int locales_config = 0x7f100002;
        private xml() {}
    }

}
