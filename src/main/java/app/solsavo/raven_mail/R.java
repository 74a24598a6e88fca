package app.solsavo.raven_mail;

public final class R {
    private R() {
    }

    public static final class color {
        public static int raven_night = 2131034191;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165285;
        public static int ic_launcher_foreground = 2131165286;
        public static int ic_launcher_monochrome = 2131165287;
        public static int ic_stat_raven = 2131165288;
        public static int launch_background = 2131165289;
        public static int splash_logo = 2131165304;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131624098;
        public static int NormalTheme = 2131624099;

        private style() {
        }
    }

    public static final class xml {
        public static int galeria_paths = 2131755008;

        private xml() {
        }
    }
}
