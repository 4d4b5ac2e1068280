package com.selrilix.game;

public final class R {
    private R() {
    }

    public static final class xml {
        private xml() {
        }

        public static int web_to_app_file_paths = 2131492864;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int web_to_app_splash_background = 2130968598;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131361792;
        public static int WebToAppPostSplashTheme = 2131361811;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131296257;
    }
}
