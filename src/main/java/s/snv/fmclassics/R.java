package s.snv.fmclassics;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int station_names = 0x7f030000;
        public static int station_types = 0x7f030001;
        public static int station_urls = 0x7f030002;
    }

    public static final class drawable {
        private drawable() {}

        public static int background = 0x7f08004f;
        public static int background_land = 0x7f080050;
        public static int background_land_old = 0x7f080051;
        public static int background_old = 0x7f080052;
        public static int btn_next = 0x7f080057;
        public static int btn_next_active = 0x7f080058;
        public static int btn_next_click = 0x7f080059;
        public static int btn_next_disable = 0x7f08005a;
        public static int btn_pause = 0x7f08005b;
        public static int btn_pause_active = 0x7f08005c;
        public static int btn_pause_click = 0x7f08005d;
        public static int btn_pause_disable = 0x7f08005e;
        public static int btn_play = 0x7f08005f;
        public static int btn_play_active = 0x7f080060;
        public static int btn_play_click = 0x7f080061;
        public static int btn_play_disable = 0x7f080062;
        public static int btn_previous = 0x7f080063;
        public static int btn_previous_active = 0x7f080064;
        public static int btn_previous_click = 0x7f080065;
        public static int btn_previous_disable = 0x7f080066;
        public static int btn_stop = 0x7f08006b;
        public static int btn_stop_active = 0x7f08006c;
        public static int btn_stop_click = 0x7f08006d;
        public static int btn_stop_disable = 0x7f08006e;
        public static int ic_launcher = 0x7f08008a;
        public static int icon_volume = 0x7f08008b;
        public static int menu_about = 0x7f08008c;
        public static int menu_exit = 0x7f08008d;
        public static int menu_facebook = 0x7f08008e;
        public static int menu_radio = 0x7f08008f;
        public static int menu_stations = 0x7f080090;
        public static int menu_twitter = 0x7f080091;
        public static int station_1 = 0x7f08009f;
        public static int station_1_old = 0x7f0800a0;
        public static int station_2 = 0x7f0800a1;
        public static int station_3 = 0x7f0800a2;
        public static int station_4 = 0x7f0800a3;
        public static int station_5 = 0x7f0800a4;
        public static int station_default = 0x7f0800a5;
        public static int station_item_bg = 0x7f0800a6;
        public static int station_item_bg_old = 0x7f0800a7;
        public static int unread_badge = 0x7f0800ab;
    }

    public static final class id {
        private id() {}

        public static int MenuButton = 0x7f090004;
        public static int NextButton = 0x7f090006;
        public static int PauseButton = 0x7f090007;
        public static int PlayButton = 0x7f090008;
        public static int PreviousButton = 0x7f090009;
        public static int RootView = 0x7f09000a;
        public static int StopButton = 0x7f090010;
        public static int about = 0x7f090011;
        public static int adLayout = 0x7f09004b;
        public static int albumTextView = 0x7f09004f;
        public static int artistTextView = 0x7f090058;
        public static int clearMessagesButton = 0x7f090078;
        public static int empty = 0x7f0900a0;
        public static int emptyTextView = 0x7f0900a1;
        public static int exit = 0x7f0900a3;
        public static int facebook = 0x7f0900a6;
        public static int image = 0x7f0900bd;
        public static int list = 0x7f0900cc;
        public static int list_show = 0x7f0900cf;
        public static int load = 0x7f0900d0;
        public static int messageDateTextView = 0x7f0900d4;
        public static int messageImageView = 0x7f0900d5;
        public static int messageLinkButton = 0x7f0900d6;
        public static int messageTextTextView = 0x7f0900d7;
        public static int messageTitleTextView = 0x7f0900d8;
        public static int messagesButton = 0x7f0900d9;
        public static int messagesContainer = 0x7f0900da;
        public static int messagesHeaderTextView = 0x7f0900db;
        public static int messagesScrollView = 0x7f0900dc;
        public static int playbackControls = 0x7f0900f5;
        public static int radio = 0x7f0900fa;
        public static int separator = 0x7f090112;
        public static int stationImageView = 0x7f09012d;
        public static int stations = 0x7f09012e;
        public static int statusTextView = 0x7f09012f;
        public static int tickerImageView = 0x7f090146;
        public static int tickerTextView = 0x7f090147;
        public static int timeTextView = 0x7f090149;
        public static int title = 0x7f09014a;
        public static int titleTextView = 0x7f09014c;
        public static int topButtonsLayout = 0x7f090150;
        public static int trackTextView = 0x7f090152;
        public static int twitter = 0x7f090156;
        public static int unreadMessagesBadge = 0x7f090159;
        public static int view1 = 0x7f09015e;
        public static int vol = 0x7f090166;
        public static int volumebar = 0x7f090167;
        public static int vuMeter = 0x7f090168;
        public static int webView1 = 0x7f090169;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0c001c;
        public static int activity_messages = 0x7f0c001d;
        public static int activity_station_list = 0x7f0c001e;
        public static int activity_webview = 0x7f0c001f;
        public static int item_message = 0x7f0c0023;
        public static int stations_list_item = 0x7f0c002d;
    }

    public static final class menu {
        private menu() {}

        public static int main_menu = 0x7f0d0000;
    }

    public static final class string {
        private string() {}

        public static int admob_publisher_id = 0x7f0f001b;
        public static int app_name = 0x7f0f001d;
        public static int facebook_id = 0x7f0f0040;
        public static int gcm_defaultSenderId = 0x7f0f0042;
        public static int google_api_key = 0x7f0f0043;
        public static int google_app_id = 0x7f0f0044;
        public static int google_crash_reporting_api_key = 0x7f0f0045;
        public static int google_storage_bucket = 0x7f0f0046;
        public static int is_display_ad = 0x7f0f0047;
        public static int menu_about = 0x7f0f0048;
        public static int menu_button = 0x7f0f0049;
        public static int menu_exit = 0x7f0f004a;
        public static int menu_facebook = 0x7f0f004b;
        public static int menu_radio = 0x7f0f004c;
        public static int menu_stations = 0x7f0f004d;
        public static int menu_twitter = 0x7f0f004e;
        public static int messages_icon = 0x7f0f004f;
        public static int project_id = 0x7f0f0050;
        public static int status_buffering = 0x7f0f0053;
        public static int status_connecting = 0x7f0f0054;
        public static int status_error = 0x7f0f0055;
        public static int status_noconnection = 0x7f0f0056;
        public static int status_paused = 0x7f0f0057;
        public static int status_playing = 0x7f0f0058;
        public static int status_ready = 0x7f0f0059;
        public static int status_stopped = 0x7f0f005a;
        public static int twitter_id = 0x7f0f005b;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f100005;
        public static int PlaybackButtonStyle = 0x7f1000ac;
    }
}
