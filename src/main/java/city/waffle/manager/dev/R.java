package city.waffle.manager.dev;

public final class R {
    private R() {}
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131492896;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131820572;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131820593;
        public static int custom_url_scheme = 2131820614;
        public static int default_notification_channel_id = 2131820616;
        public static int default_web_client_id = 2131820617;
        public static int firebase_database_url = 2131820634;
        public static int gcm_defaultSenderId = 2131820636;
        public static int google_api_key = 2131820640;
        public static int google_app_id = 2131820641;
        public static int google_crash_reporting_api_key = 2131820642;
        public static int google_storage_bucket = 2131820643;
        public static int package_name = 2131820756;
        public static int project_id = 2131820762;
        public static int title_activity_main = 2131820775;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131230901;
        public static int ic_launcher_foreground = 2131230902;
        public static int splash = 2131230989;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623937;
        public static int ic_launcher_round = 2131623940;
        public static int ic_launcher_background = 2131623938;
        public static int ic_launcher_foreground = 2131623939;
    }
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131099764;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2131886091;
        public static int AppTheme_NoActionBar = 2131886092;
        public static int AppTheme_NoActionBarLaunch = 2131886093;
    }
    public static final class xml {
        private xml() {}
        public static int config = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;
    }
}
