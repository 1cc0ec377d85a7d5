package cn.com.miretia.hothair;

public final class R {
    private R() {}
    public static final class drawable {
        public static int brand_h = 2130771968;
        public static int ic_arrow = 2130771969;
        public static int ic_explore = 2130771970;
        public static int ic_history = 2130771971;
        public static int ic_orders = 2130771972;
        public static int ic_person = 2130771973;
        public static int ic_search = 2130771974;
        public static int ic_store = 2130771975;
        private drawable() {}
    }
    public static final class style {
        public static int AppTheme = 2130837504;
        public static int AppThemeBase = 2130837505;
        private style() {}
    }
    public static final class xml {
        public static int backup_rules = 2130903040;
        public static int data_extraction_rules = 2130903041;
        private xml() {}
    }
}
