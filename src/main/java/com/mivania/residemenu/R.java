package com.mivania.residemenu;

public final class R {
    public static final class drawable {
        public static final int shadow=0x7f0800cd;
    }
    public static final class layout {
        public static final int residemenu_custom=0x7f0b0061;
        public static final int residemenu_custom_left_scrollview=0x7f0b0062;
        public static final int residemenu_custom_right_scrollview=0x7f0b0063;
        public static final int residemenu_item=0x7f0b0064;
    }
    public static final class id {
        public static final int iv_background=0x7f0900a4;
        public static final int iv_icon=0x7f0900a5;
        public static final int iv_shadow=0x7f0900a6;
        public static final int layout_left_menu=0x7f0900b1;
        public static final int layout_right_menu=0x7f0900b2;
        public static final int sv_left_menu=0x7f090153;
        public static final int sv_menu_holder=0x7f090154;
        public static final int sv_right_menu=0x7f090155;
        public static final int tv_title=0x7f090174;
    }
    public static final class dimen {
        public static final int residemenu_font_size=0x7f07011b;
    }
}
