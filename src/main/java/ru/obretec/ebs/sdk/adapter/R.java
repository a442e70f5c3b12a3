package ru.obretec.ebs.sdk.adapter;

/**
 * Int constants for resources from res folder.
 */
public final class R {

    private R() {
    }

    public static final class string {
        public static int ebs_sdk_adapter__action__cancel = 2131755078;
        public static int ebs_sdk_adapter__action__install = 2131755079;
        public static int ebs_sdk_adapter__app_name = 2131755080;
        public static int ebs_sdk_adapter__install_app_text = 2131755081;

        private string() {
        }
    }
}
