package com.evvabex.baixador_yt;

public final class R {
    
    private R() {}

    public static final class drawable {

        private drawable() {}

        public static int ic_launcher_background = 2131165277;

        public static int ic_launcher_foreground = 2131165278;

        public static int launch_background = 2131165279;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131492864;
    }

    public static final class style {

        private style() {}

        public static int LaunchTheme = 2131689633;

        public static int NormalTheme = 2131689634;
    }

    public static final class xml {

        private xml() {}

        public static int caminhos_arquivo = 2131820544;
    }
}
