package ba.tvplatform.app;

public final class R {
    private R() { }

    public static final class drawable {
        private drawable() { }

        public static int king_banner = 2131034199;
        public static int king_icon = 2131034200;
        public static int kt_epg = 2131034201;
        public static int kt_home = 2131034202;
        public static int kt_movie = 2131034203;
        public static int kt_series = 2131034204;
        public static int kt_settings = 2131034205;
        public static int kt_tv = 2131034206;
    }

    public static final class style {
        private style() { }

        public static int AppTheme = 2131492864;
    }

    public static final class xml {
        private xml() { }

        public static int update_paths = 2131623936;
    }
}
