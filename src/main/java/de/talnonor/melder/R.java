package de.talnonor.melder;

public final class R {
    public static final class color {
        public static int bg = 2131034146;
        public static int bg2 = 2131034147;
        public static int panel = 2131034185;
        public static int gold = 2131034167;
        public static int azure = 2131034141;
        public static int text = 2131034207;
        public static int muted = 2131034182;
        public static int faint = 2131034164;
        public static int scrim = 2131034196;
        private color() {}
    }
    public static final class drawable {
        public static int panel_bg = 2131165294;
        public static int btn_primary = 2131165268;
        public static int btn_outline = 2131165267;
        public static int rec_dot = 2131165295;
        public static int ic_launcher_foreground = 2131165279;
        public static int ic_logo = 2131165280;
        private drawable() {}
    }
    public static final class id {
        public static int recDot = 2131230847;
        public static int status = 2131230878;
        public static int timer = 2131230900;
        public static int action = 2131230759;
        public static int sensors = 2131230866;
        public static int settings = 2131230867;
        public static int preview = 2131230843;
        public static int ask = 2131230782;
        public static int yes = 2131230918;
        public static int no = 2131230833;
        public static int upload = 2131230909;
        private id() {}
    }
    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 2131558428;
        private string() {}
    }
    public static final class style {
        public static int Theme_Schwarm = 2131624202;
        public static int Theme_Schwarm_Dialog = 2131624203;
        private style() {}
    }
    private R() {}
}
