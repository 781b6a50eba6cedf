package com.drarovia.jsddisplay;

public final class R {

    private R() {}

    /**
     * Mipmap resources
     */
    public static final class mipmap {
        public static int ic_launcher = 0x7f010000;
        public static int ic_launcher_bg = 0x7f010001;

        private mipmap() {}
    }
}
