package com.lk.sdk;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f0201a5;
    }
    public static final class string {
        public static final int app_name=0x7f0802c3;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f09001e;
        public static final int AppTheme=0x7f090009;
        public static final int crash_style_transparent = 0x7f09001f;

    }

}
