package info.telvavo.pluxapi;

public final class R {

    public static final class attr {
    }

    public static final class color {
        public static final int colorAccent = 0x7f050000;
        public static final int colorPrimary = 0x7f050001;
        public static final int colorPrimaryDark = 0x7f050002;
    }

    public static final class string {
        public static int action_settings = 0x7f020000;
        public static int app_name = 0x7f020001;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f040000;
        public static final int activity_vertical_margin = 0x7f040001;
        public static final int fab_margin = 0x7f040002;
    }

    public static final class id {
        public static final int TimeTextView = 0x7f080005;
        public static final int action_settings = 0x7f08001d;
        public static final int add_schedule_button = 0x7f080013;
        public static final int addressTextView = 0x7f080004;
        public static final int connect_button = 0x7f08000b;
        public static final int description_button = 0x7f08000f;
        public static final int device_address = 0x7f080001;
        public static final int device_name = 0x7f080000;
        public static final int disconnect_button = 0x7f08000c;
        public static final int elapsedTimeTextView = 0x7f080006;
        public static final int get_schedules_button = 0x7f080014;
        public static final int get_time_button = 0x7f080011;
        public static final int listView = 0x7f08001b;
        public static final int nBytes_tv = 0x7f080008;
        public static final int rBO1 = 0x7f080016;
        public static final int rBO2 = 0x7f080017;
        public static final int rBO3 = 0x7f080018;
        public static final int rBO4 = 0x7f080019;
        public static final int reset_button = 0x7f080015;
        public static final int scanBtn = 0x7f08001c;
        public static final int scrollView = 0x7f080002;
        public static final int set_time_button = 0x7f080012;
        public static final int start_button = 0x7f08000d;
        public static final int stateTextView = 0x7f08000a;
        public static final int stop_button = 0x7f08000e;
        public static final int textView2 = 0x7f080003;
        public static final int textView3 = 0x7f080009;
        public static final int textView5 = 0x7f080007;
        public static final int triggerButton = 0x7f08001a;
        public static final int version_button = 0x7f080010;
    }

    public static final class layout {
        public static final int listitem_device = 0x7f030000;
        public static final int main = 0x7f030001;
    }

    public static final class menu {
        public static final int menu_main = 0x7f070000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
    }
}
