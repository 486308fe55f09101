package com.jalranix.android.smartoffice;

public final class R {
    public static final class array {
        public static final int views_array=0x7f080000;
    }
    public static final class drawable {
        public static final int mainiconhi=0x7f0201a9;
    }
    public static final class id {
        public static final int checkbox_clipboard=0x7f0a0074;
        public static final int checkbox_edit=0x7f0a006e;
        public static final int checkbox_email=0x7f0a006f;
        public static final int checkbox_pdfExport=0x7f0a0073;
        public static final int checkbox_save=0x7f0a0070;
        public static final int checkbox_saveAs=0x7f0a0071;
        public static final int checkbox_upload=0x7f0a0072;
        public static final int config=0x7f0a006a;
        public static final int configLayout=0x7f0a006d;
        public static final int configScroll=0x7f0a006c;
        public static final int view_spinner=0x7f0a006b;
    }
    public static final class layout {
        public static final int file_picker=0x7f030027;
        public static final int term_of_use=0x7f030058;
    }
    public static final class string {
        public static final int buy=0x7f070010;
        public static final int config_clipboard=0x7f07001c;
        public static final int config_edit=0x7f070015;
        public static final int config_email=0x7f070016;
        public static final int config_pdfExport=0x7f07001b;
        public static final int config_save=0x7f070017;
        public static final int config_saveAs=0x7f070018;
        public static final int config_upload=0x7f070019;
        public static final int config_uploadAs=0x7f07001a;
        public static final int error_dialog_title=0x7f070008;
        public static final int error_msg_fatal=0x7f070009;
        public static final int init_error_app=0x7f070004;
        public static final int init_error_license=0x7f070003;
        public static final int init_error_memory=0x7f070001;
        public static final int init_error_threads=0x7f070002;
        public static final int init_error_unknown=0x7f070005;
        public static final int invalid_license=0x7f07000c;
        public static final int more=0x7f07000d;
        public static final int more_activity_term_category=0x7f070021;
        public static final int no_sdcard_detected=0x7f070006;
        public static final int renvaren_error_start=0x7f070000;
        public static final int print_error=0x7f070012;
        public static final int print_error_no_printer=0x7f070013;
        public static final int print_error_not_supported=0x7f070014;
        public static final int processing_screenshot=0x7f07000a;
        public static final int screenshot_error_storage=0x7f07000b;
        public static final int sdcard_shared=0x7f070007;
        public static final int secure_folderEmpty=0x7f07001d;
        public static final int so_editor=0x7f07001f;
        public static final int so_editor_summary=0x7f070020;
        public static final int term=0x7f07001e;
        public static final int trial_ended=0x7f07000e;
        public static final int trial_version=0x7f07000f;
        public static final int tryout=0x7f070011;
    }
    public static final class style {
        public static final int Theme_NoStatusBarShadow=0x7f090000;
    }
    public static final class xml {
        public static final int application_preferences=0x7f050001;
    }
}
