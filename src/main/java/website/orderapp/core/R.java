package website.orderapp.core;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_notification = 0x7f04001c;
    }

    public static final class xml {
        private xml() {}
        public static int shared_paths = 0x7f0d0001;
        public static int orderapp_network_security_config = 0x7f0d0000;
    }
}
