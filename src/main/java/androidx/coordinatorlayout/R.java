package androidx.coordinatorlayout;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int coordinatorLayoutStyle = 0x7f030067;
        public static final int keylines = 0x7f0300a3;
        public static final int layout_anchor = 0x7f0300a7;
        public static final int layout_anchorGravity = 0x7f0300a8;
        public static final int layout_behavior = 0x7f0300a9;
        public static final int layout_dodgeInsetEdges = 0x7f0300aa;
        public static final int layout_insetEdge = 0x7f0300ab;
        public static final int layout_keyline = 0x7f0300ac;
        public static final int statusBarBackground = 0x7f0300f4;

        private attr() {
        }
    }

    public static final class id {
        public static final int bottom = 0x7f090044;
        public static final int end = 0x7f09005a;
        public static final int left = 0x7f090072;
        public static final int none = 0x7f09007c;
        public static final int right = 0x7f090088;
        public static final int start = 0x7f0900a6;
        public static final int top = 0x7f0900bf;

        private id() {
        }
    }

    public static final class style {
        public static final int Widget_Support_CoordinatorLayout = 0x7f0f016b;

        private style() {
        }
    }

    public static final class styleable {
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] CoordinatorLayout = {2130903203, 2130903284};
        public static final int[] CoordinatorLayout_Layout = {16842931, 2130903207, 2130903208, 2130903209, 2130903210, 2130903211, 2130903212};

        private styleable() {
        }
    }
}
