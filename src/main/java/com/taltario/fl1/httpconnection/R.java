package com.taltario.fl1.httpconnection;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f02007f;
    }
    /** String contracts for your application resources.
        This is generated for compile-time checking for all string resources.
        To reference a string, use the syntax: R.string.&lt;name&gt;;
      */
    public static final class string {
        public static final int app_name=0x7f050000;
    }
}
