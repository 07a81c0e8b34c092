package com.velmeno;

public final class R {

	public static final class style {
        public static int style1 = 0x7f070000;
        public static int style2 = 0x7f070001;
    }

    public static final class string {
        public static int string1 = 0x7f060000;
    }

    public static final class drawable {
        public static int drawable1 = 0x7f020000;
        public static int drawable2 = 0x7f020001;
        public static int drawable3 = 0x7f020002;
        public static int drawable4 = 0x7f020003;
        public static int drawable5 = 0x7f020004;
        public static int drawable6 = 0x7f020005;
        public static int drawable7 = 0x7f020006;
        public static int drawable8 = 0x7f020007;
        public static int drawable9 = 0x7f020008;
        public static int drawable10 = 0x7f020009;    
        public static int drawable11 = 0x7f02000a;
        public static int drawable12 = 0x7f02000b;
        public static int drawable13 = 0x7f02000c;
        public static int drawable14 = 0x7f02000d;
        public static int drawable15 = 0x7f02000e;    
    }

    public static final class dimen {
        public static int dimen1 = 0x7f040000;
        public static int dimen2 = 0x7f040001;
    }

    public static final class color {
        public static int color1 = 0x7f030005;
        public static int color2 = 0x7f030004;
        public static int color3 = 0x7f030000;
        public static int color4 = 0x7f030001;
        public static int color5 = 0x7f030002;
        public static int color6 = 0x7f030003;
        public static int color7 = 0x7f03000b;
        public static int color8 = 0x7f03000c;
        public static int color9 = 0x7f030013;    
        public static int color10 = 0x7f030012;
        public static int color11 = 0x7f030010;
        public static int color12 = 0x7f030011;
        public static int color13 = 0x7f03000a;
        public static int color14 = 0x7f030008;
        public static int color15 = 0x7f030009;    
        public static int color16 = 0x7f03000d;
        public static int color17 = 0x7f03000e;
        public static int color18 = 0x7f030014;
        public static int color19 = 0x7f030006;
        public static int color20 = 0x7f030007;    
        public static int color21 = 0x7f03000f;            
    }

    public static final class attr {
    }

    public static final class bool {
        public static int bool1 = 0x7f050000;
        public static int bool2 = 0x7f050001;
    }    
}
