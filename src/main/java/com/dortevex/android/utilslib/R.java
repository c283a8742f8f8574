package com.dortevex.android.utilslib;

public final class R {
    public static final class color {
        public static final int html5_colors=0x7f070024;
    }
    public static final class drawable {
        public static final int html5_default_video_poster=0x7f02001d;
        public static final int ic_launcher=0x7f020022;
    }
    public static final class id {
        public static final int error_console=0x7f060077;
        public static final int fullscreen_custom_content=0x7f060076;
        public static final int main_content=0x7f060078;
        public static final int progress_indicator=0x7f060079;
    }
    public static final class layout {
        public static final int html5_custom_screen=0x7f03001a;
        public static final int html5_video_loading_progress=0x7f03001b;
        public static final int main=0x7f03001d;
    }
    public static final class raw {
        public static final int countrycode_org_csv=0x7f050000;
        public static final int countrycode_org_xls=0x7f050001;
    }
    public static final class string {
        public static final int app_name=0x7f0a0005;
        public static final int hello=0x7f0a0004;
        public static final int loading_video=0x7f0a0006;
    }
}
