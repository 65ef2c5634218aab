package com.raldezo;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class bool {
        public static final int ga_autoActivityTracking=0x7f040000;
        public static final int ga_reportUncaughtExceptions=0x7f040001;
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int calvatix_update_button_bg=0x7f020001;
        public static final int calvatix_update_button_normal_bg=0x7f020002;
        public static final int calvatix_update_button_selected_bg=0x7f020003;
        public static final int calvatix_update_dialog_bg=0x7f020004;
        public static final int calvatix_update_progress_bar=0x7f020005;
        public static final int calvatix_update_progress_bar_bg=0x7f020006;
        public static final int calvatix_update_progress_bg=0x7f020007;
    }
    public static final class integer {
        public static final int ga_dispatchPeriod=0x7f050000;
    }
    public static final class string {
        public static final int ga_trackingId=0x7f030000;
        public static final int app_name=0x7f030001;
        public static final int calvatix_update_title_content_string=0x7f030002;
        public static final int calvatix_update_confirm_button_content_string=0x7f030003;
        public static final int calvatix_update_cancel_button_content_string=0x7f030004;
        public static final int calvatix_update_download_content_string=0x7f030005;
    }
}
