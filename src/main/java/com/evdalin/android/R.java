package com.evdalin.android;

public final class R {
    private R() {}

    public static final class font {
        public static final int azeret_mono_bold = 2131230720;

        private font() {}
    }

    public static final class string {
        public static final int app_name = 2131623964;

        private string() {}
    }
}
