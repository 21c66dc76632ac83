package co.galvaza.magala;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f05005d;
        private color() {}
    }

    public static final class id {
        public static int fullscreen_container = 0x7f0800ad;
        public static int webview = 0x7f0801bb;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        private string() {}
    }
}
