package com.melrinia.mobile.citizen.efbank;

public final class R {
    private R() {
    }

    public static final class color {
        public static int cdv_splashscreen_background = 2131099691;
        public static int colorAccent = 2131099692;
        public static int colorNotification = 2131099693;
        public static int pushColor = 2131099730;

        private color() {
        }
    }

    public static final class drawable {
        public static int android_robot = 2131230799;
        public static int ic_action_next_item = 2131230811;
        public static int ic_action_previous_item = 2131230812;
        public static int ic_action_remove = 2131230813;
        public static int ic_cdv_splashscreen = 2131230820;
        public static int ic_fp_40px = 2131230821;
        public static int push_ico = 2131230837;

        private drawable() {
        }
    }

    public static final class id {
        public static int buttonPanel = 2131296328;
        public static int cancel_button = 2131296330;
        public static int fingerprint_container = 2131296362;
        public static int fingerprint_description = 2131296363;
        public static int fingerprint_icon = 2131296364;
        public static int spacer = 2131296453;

        private id() {
        }
    }

    public static final class layout {
        public static int fingerprint_dialog = 2131492897;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int root_ru_ca = 2131689473;

        private raw() {
        }
    }

    public static final class string {
        public static int activity_name = 2131755035;
        public static int app_name = 2131755037;
        public static int default_web_client_id = 2131755077;
        public static int firebase_database_url = 2131755083;
        public static int gcm_defaultSenderId = 2131755084;
        public static int google_api_key = 2131755085;
        public static int google_app_id = 2131755086;
        public static int google_crash_reporting_api_key = 2131755087;
        public static int google_storage_bucket = 2131755088;
        public static int launcher_name = 2131755096;
        public static int project_id = 2131755170;

        private string() {
        }
    }

    public static final class style {
        public static int CustomTheme = 2131820713;
        public static int Theme_App_SplashScreen = 2131820804;

        private style() {
        }
    }

    public static final class xml {
        public static int cdv_core_file_provider_paths = 2131951616;
        public static int config = 2131951617;
        public static int network_security_config = 2131951618;
        public static int opener_paths = 2131951619;
        public static int provider_paths = 2131951621;
        public static int sharing_paths = 2131951622;

        private xml() {
        }
    }
}
