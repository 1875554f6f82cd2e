package com.evdetra.delve;

public final class R {
    private R() {
    }

    public static final class color {
        public static int backdrop = 2130771968;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2130837504;
        public static int ic_launcher_foreground = 2130837505;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2130903040;

        private string() {
        }
    }

    public static final class style {
        public static int DelveTheme = 2130968576;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131034112;
        public static int data_extraction_rules = 2131034113;

        private xml() {
        }
    }
}
