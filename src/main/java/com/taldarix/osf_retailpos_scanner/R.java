package com.taldarix.osf_retailpos_scanner;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int LinearLayout1=0x7f080000;
        public static final int action_settings=0x7f080008;
        public static final int badd=0x7f080005;
        public static final int bdelete=0x7f080006;
        public static final int bsend=0x7f080003;
        public static final int bSetup=0x7f080002;
        public static final int lvitems=0x7f080007;
        public static final int tableRow1=0x7f080001;
        public static final int tableRow2=0x7f080004;
    }
    public static final class layout {
        public static final int activity_main_scan=0x7f030000;
    }
    public static final class menu {
        public static final int main_scan=0x7f070000;
    }
    public static final class string {
        public static final int action_settings=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int bsetup=0x7f050002;
        public static final int bno=0x7f050009;
        public static final int bsend=0x7f050003;
        public static final int Bdelete=0x7f050007;
        public static final int byes=0x7f050008;
        public static final int badd=0x7f050006;
        public static final int msgsending=0x7f050004;
        public static final int msgwait=0x7f050005;
        public static final int msgsetupurl=0x7f05000a;
        public static final int msgsetupsend=0x7f05000b;
        public static final int eula=0x7f05000d;
        public static final int updates=0x7f05000c;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
