package com.dorlavia.plugin;

public final class R {
    private R() {}
    public static final class attr {
        public static int cardBackgroundColor = 0x7f030097;
        public static int cardCornerRadius = 0x7f030098;
        public static int cardElevation = 0x7f030099;
        public static int cardMaxElevation = 0x7f03009b;
        public static int cardPreventCornerOverlap = 0x7f03009c;
        public static int cardUseCompatPadding = 0x7f03009d;
        public static int contentPadding = 0x7f03013e;
        public static int contentPaddingBottom = 0x7f03013f;
        public static int contentPaddingLeft = 0x7f030141;
        public static int contentPaddingRight = 0x7f030142;
        public static int contentPaddingTop = 0x7f030144;

        private attr() {}
    }
    public static final class color {
        public static int black = 0x7f050039;
        public static int cardview_dark_background = 0x7f050048;
        public static int cardview_light_background = 0x7f050049;
        public static int cardview_shadow_end_color = 0x7f05004a;
        public static int cardview_shadow_start_color = 0x7f05004b;
        public static int dorlavia_webview_title = 0x7f05031c;
        public static int purple_200 = 0x7f050325;
        public static int purple_500 = 0x7f050326;
        public static int purple_700 = 0x7f050327;
        public static int teal_200 = 0x7f050335;
        public static int teal_700 = 0x7f050336;
        public static int white = 0x7f050349;

        private color() {}
    }
    public static final class dimen {
        public static int cardview_compat_inset_shadow = 0x7f06005c;
        public static int cardview_default_elevation = 0x7f06005d;
        public static int cardview_default_radius = 0x7f06005e;

        private dimen() {}
    }
    public static final class drawable {
        public static int close_white = 0x7f0700c2;
        public static int img_dorlavia_close = 0x7f07010d;
        public static int img_dorlavia_logo = 0x7f07010e;

        private drawable() {}
    }
    public static final class id {
        public static int dorlavia_button_frame = 0x7f0801cd;
        public static int dorlavia_container = 0x7f0801ce;
        public static int dorlavia_frame = 0x7f0801cf;
        public static int dorlavia_webview = 0x7f0801d0;
        public static int dorlavia_webview_btn_close = 0x7f0801d1;
        public static int dorlavia_webview_frame = 0x7f0801d2;
        public static int dorlavia_webview_progressbar = 0x7f0801d3;

        private id() {}
    }
    public static final class layout {
        public static int dorlavia_webview = 0x7f0b008d;

        private layout() {}
    }
    public static final class style {
        public static int CardView = 0x7f12011a;
        public static int CardView_Dark = 0x7f12011b;
        public static int CardView_Light = 0x7f12011c;

        private style() {}
    }
    public static final class styleable {
        public static int[] CardView = { 0x0101013f, 0x01010140, 0x7f030097, 0x7f030098, 0x7f030099, 0x7f03009b, 0x7f03009c,
                0x7f03009d, 0x7f03013e, 0x7f03013f, 0x7f030141, 0x7f030142, 0x7f030144 };
        public static int CardView_android_minWidth = 0;
        public static int CardView_android_minHeight = 1;
        public static int CardView_cardBackgroundColor = 2;
        public static int CardView_cardCornerRadius = 3;
        public static int CardView_cardElevation = 4;
        public static int CardView_cardMaxElevation = 5;
        public static int CardView_cardPreventCornerOverlap = 6;
        public static int CardView_cardUseCompatPadding = 7;
        public static int CardView_contentPadding = 8;
        public static int CardView_contentPaddingBottom = 9;
        public static int CardView_contentPaddingLeft = 10;
        public static int CardView_contentPaddingRight = 11;
        public static int CardView_contentPaddingTop = 12;

        private styleable() {}
    }
}
