package net.melleren.statki;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_bg = 2131034165;
        public static int panel = 2131034180;
        public static int sea = 2131034191;
        public static int sonar = 2131034196;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131165277;
        public static int ic_launcher_foreground = 2131165278;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131558428;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Statki = 2131624202;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;
    }
}
