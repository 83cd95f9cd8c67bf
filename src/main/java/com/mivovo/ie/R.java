package com.mivovo.ie;

public final class R {
    private R() { }

    public static final class color {
        private color() { }

        public static int ie_bg = 0x7f050040;
        public static int ie_splash = 0x7f050041;
    }

    public static final class drawable {
        private drawable() { }

        public static int card_dimmer_off = 0x7f070057;
        public static int card_dimmer_on = 0x7f070058;
        public static int card_display_off = 0x7f070059;
        public static int card_display_on = 0x7f07005a;
        public static int card_other_off = 0x7f07005b;
        public static int card_other_on = 0x7f07005c;
        public static int card_relay_off = 0x7f07005d;
        public static int card_relay_on = 0x7f07005e;
        public static int card_stair_off = 0x7f07005f;
        public static int card_stair_on = 0x7f070060;
        public static int ic_tile_power = 0x7f070084;
        public static int splash_blank = 0x7f070093;
        public static int widget_bg = 0x7f070096;
        public static int widget_btn = 0x7f070097;
        public static int widget_btn_on = 0x7f070098;
    }

    public static final class font {
        private font() { }

        public static int ibm_plex_sans_medium = 0x7f080000;
        public static int ibm_plex_sans_regular = 0x7f080001;
        public static int ibm_plex_sans_semibold = 0x7f080002;
        public static int unbounded_bold = 0x7f080003;
        public static int unbounded_semibold = 0x7f080004;
    }

    public static final class id {
        private id() { }

        public static int w_alloff = 0x7f0900d2;
        public static int w_allon = 0x7f0900d3;
        public static int w_name1 = 0x7f0900d4;
        public static int w_name2 = 0x7f0900d5;
        public static int w_name3 = 0x7f0900d6;
        public static int w_name4 = 0x7f0900d7;
        public static int w_off1 = 0x7f0900d8;
        public static int w_off2 = 0x7f0900d9;
        public static int w_off3 = 0x7f0900da;
        public static int w_off4 = 0x7f0900db;
        public static int w_on1 = 0x7f0900dc;
        public static int w_on2 = 0x7f0900dd;
        public static int w_on3 = 0x7f0900de;
        public static int w_on4 = 0x7f0900df;
        public static int w_row1 = 0x7f0900e0;
        public static int w_row2 = 0x7f0900e1;
        public static int w_row3 = 0x7f0900e2;
        public static int w_row4 = 0x7f0900e3;
        public static int w_status = 0x7f0900e4;
        public static int w_title = 0x7f0900e5;
    }

    public static final class layout {
        private layout() { }

        public static int ie_widget = 0x7f0c001e;
    }

    public static final class mipmap {
        private mipmap() { }

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_background = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;
        public static int ic_launcher_monochrome = 0x7f0d0003;
    }

    public static final class string {
        private string() { }

        public static int app_name = 0x7f0e001e;
        public static int tile_all_off = 0x7f0e0088;
        public static int widget_desc = 0x7f0e008d;
        public static int widget_name = 0x7f0e008e;
    }

    public static final class style {
        private style() { }

        public static int Theme_Ie = 0x7f0f012d;
        public static int Theme_Ie_Starting = 0x7f0f012e;
    }

    public static final class xml {
        private xml() { }

        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
        public static int ie_widget_info = 0x7f110002;
        public static int network_security_config = 0x7f110003;
    }
}
