package top.elrario.hub;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_aw_cms = 0x7f040015;
        public static int ic_back = 0x7f040016;
        public static int ic_ball = 0x7f040017;
        public static int ic_camera = 0x7f04001e;
        public static int ic_close = 0x7f04001f;
        public static int ic_code = 0x7f040020;
        public static int ic_crm1 = 0x7f040021;
        public static int ic_crm2 = 0x7f040022;
        public static int ic_crm_prod = 0x7f040023;
        public static int ic_evidence = 0x7f040024;
        public static int ic_fan_traffic = 0x7f040025;
        public static int ic_group_dev = 0x7f040027;
        public static int ic_group_prod = 0x7f040028;
        public static int ic_home = 0x7f040029;
        public static int ic_manage = 0x7f04002a;
        public static int ic_pack = 0x7f04002b;
        public static int ic_refresh = 0x7f04002c;
        public static int ic_settings = 0x7f04002d;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }
}
