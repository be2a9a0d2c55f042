package com.evdalin.till.pipit;

public final class R {
    private R() {}

    public static final class color {
        public static final int ic_launcher_background=0x7f050041;
        private color() {}
    }

    public static final class drawable {
        public static final int ic_launcher_foreground=0x7f07006e;
        public static final int splash=0x7f07007c;
        private drawable() {}
    }

    public static final class layout {
        public static final int activity_main=0x7f0c001c;
        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher=0x7f0d0000;
        public static final int ic_launcher_round=0x7f0d0001;
        private mipmap() {}
    }

    public static final class string {
        public static final int app_name=0x7f0e001c;
        public static final int custom_url_scheme=0x7f0e002f;
        public static final int device_model=0x7f0e0030;
        public static final int package_name=0x7f0e0037;
        public static final int printer_name=0x7f0e0038;
        public static final int terminal_name=0x7f0e003b;
        public static final int title_activity_main=0x7f0e003c;
        private string() {}
    }

    public static final class style {
        public static final int AppTheme=0x7f0f0005;
        public static final int AppTheme_NoActionBar=0x7f0f0006;
        public static final int AppTheme_NoActionBarLaunch=0x7f0f0007;
        private style() {}
    }

    public static final class xml {
        public static final int config=0x7f110000;
        public static final int file_paths=0x7f110001;
        private xml() {}
    }
}
