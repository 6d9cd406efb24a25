package com.zensalix.app;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int colorAccent = 2131099696;
        public static int colorPrimary = 2131099697;
        public static int colorPrimaryDark = 2131099698;
        public static int ic_launcher_background = 2131099720;
    }
    public static final class drawable {
        private drawable() {}
        public static int splash = 2131230856;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131492892;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131689502;
        public static int custom_url_scheme = 2131689530;
        public static int gcm_defaultSenderId = 2131689543;
        public static int google_api_key = 2131689547;
        public static int google_app_id = 2131689548;
        public static int google_crash_reporting_api_key = 2131689549;
        public static int google_storage_bucket = 2131689550;
        public static int package_name = 2131689555;
        public static int project_id = 2131689556;
        public static int title_activity_main = 2131689559;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755014;
        public static int AppTheme_NoActionBarLaunch = 2131755015;
    }
    public static final class xml {
        private xml() {}
        public static int config = 2131886080;
        public static int device_admin = 2131886081;
        public static int file_paths = 2131886083;
    }
}
