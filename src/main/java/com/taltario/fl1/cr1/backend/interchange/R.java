package com.taltario.fl1.cr1.backend.interchange;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f02007f;
        public static final int login_btn_c=0x7f020089;
        public static final int login_fb_btn=0x7f02008a;
        public static final int login_fb_btn1=0x7f02008b;
    }
    public static final class id {
        public static final int LinearLayout2=0x7f080073;
        public static final int ll=0x7f08006f;
        public static final int loginTitle=0x7f080072;
        public static final int mBackgound=0x7f08006d;
        public static final int mIntroduction=0x7f080049;
        public static final int mIntroductionPage=0x7f08006e;
        public static final int mIntroductionTitle=0x7f080048;
        public static final int mLoadingProgressBar = 0x7f080065;
        public static final int mLoginBtn=0x7f080070;
        public static final int mProgressBar=0x7f080062;
        public static final int mRtvLayoutLoadinig = 0x7f080064;
        public static final int main_layout=0x7f08006c;
        public static final int skipButton=0x7f080071;
    }
    public static final class layout {
		public static final int layout_for_signin = 0x7f03001c;
        public static final int introduction_page_item=0x7f030017;
        public static final int layout_signin_activity = 0x7f03001f;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
