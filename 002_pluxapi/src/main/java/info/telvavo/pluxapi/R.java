package info.telvavo.pluxapi;

public final class R {
    public static final class attr {
    }

    public static final class string {
        public static int action_settings = 2130837504;
        public static int app_name = 2130837505;
    }
}
