package cn.com.miretia.hothair;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030001;
        private mipmap() {
        }
    }

    public static final class color {
        public static int brand_launch_background = 0x7f010000;
        private color() {
        }
    }

    public static final class style {
        public static int AppThemeBase = 0x7f040001;
        public static int AppTheme = 0x7f040000;
        public static int LaunchThemeBase = 0x7f040003;
        public static int LaunchTheme = 0x7f040002;
        private style() {
        }
    }

    public static final class drawable {
        public static int brand_h = 0x7f020003;
        public static int brand_launcher_foreground = 0x7f020004;
        public static int brand_splash_empty = 0x7f020005;
        public static int ic_arrow = 0x7f020006;
        public static int ic_explore = 0x7f020007;
        public static int ic_history = 0x7f020008;
        public static int ic_m_add = 0x7f020009;
        public static int ic_m_arrow_back = 0x7f02000a;
        public static int ic_m_calendar_month = 0x7f02000b;
        public static int ic_m_chevron_right = 0x7f02000c;
        public static int ic_m_confirmation_number = 0x7f02000d;
        public static int ic_m_content_cut = 0x7f02000e;
        public static int ic_m_description = 0x7f02000f;
        public static int ic_m_group = 0x7f020010;
        public static int ic_m_history = 0x7f020011;
        public static int ic_m_ios_share = 0x7f020012;
        public static int ic_m_person_add = 0x7f020013;
        public static int ic_m_photo_library = 0x7f020014;
        public static int ic_m_settings = 0x7f020015;
        public static int ic_m_shield = 0x7f020016;
        public static int ic_m_storefront = 0x7f020017;
        public static int ic_orders = 0x7f020018;
        public static int ic_person = 0x7f020019;
        public static int ic_search = 0x7f02001a;
        public static int ic_store = 0x7f02001b;
        private drawable() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f050001;
        public static int backup_rules = 0x7f050000;
        private xml() {
        }
    }
}
