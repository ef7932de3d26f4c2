package com.taltario.fl1.lazyloader;

public final class R {
    public static final class drawable {
        public static final int album_save_btn=0x7f02005a;
    }
}
