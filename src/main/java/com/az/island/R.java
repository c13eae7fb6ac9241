package com.az.island;

public final class R {
    public static final class mipmap { public static final int ic_launcher = 0x7f020000, ic_launcher_fg = 0x7f020001; }
    public static final class color { public static final int icon_bg = 0x7f010000; }
    public static final class string { public static final int app_name = 0x7f030001, a11y_desc = 0x7f030000; }
    public static final class xml { public static final int a11y_config = 0x7f040000; }
}
