package com.brarobex.adbrescue;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int accent = 0x7f0a0000;
        public static int background = 0x7f0a0001;
        public static int idle = 0x7f0a0002;
        public static int knob_fill = 0x7f0a0003;
        public static int line = 0x7f0a0004;
        public static int off = 0x7f0a0005;
        public static int off_wash = 0x7f0a0006;
        public static int on = 0x7f0a0007;
        public static int on_accent = 0x7f0a0008;
        public static int on_wash = 0x7f0a0009;
        public static int press_on_accent = 0x7f0a000a;
        public static int restoring = 0x7f0a000b;
        public static int restoring_wash = 0x7f0a000c;
        public static int surface = 0x7f0a000d;
        public static int switch_fill = 0x7f0a000e;
        public static int switch_line = 0x7f0a000f;
        public static int text = 0x7f0a0010;
        public static int text_dim = 0x7f0a0011;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int bar_height = 0x7f020000;
        public static int bar_width = 0x7f020001;
        public static int body = 0x7f020002;
        public static int dot = 0x7f020003;
        public static int gap = 0x7f020004;
        public static int heading = 0x7f020005;
        public static int logo = 0x7f020006;
        public static int name = 0x7f020007;
        public static int pad = 0x7f020008;
        public static int radius = 0x7f020009;
        public static int row = 0x7f02000a;
        public static int section = 0x7f02000b;
        public static int small = 0x7f02000c;
        public static int tight = 0x7f02000d;
        public static int title = 0x7f02000e;
        public static int touch = 0x7f02000f;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bar = 0x7f030000;
        public static int card = 0x7f030001;
        public static int divider = 0x7f030002;
        public static int dot = 0x7f030003;
        public static int primary = 0x7f030004;
        public static int switch_knob = 0x7f030005;
        public static int switch_track = 0x7f030006;
    }

    public static final class id {
        private id() {
        }

        public static int access = 0x7f040000;
        public static int ask = 0x7f040001;
        public static int autostart = 0x7f040002;
        public static int autostart_note = 0x7f040003;
        public static int autostart_open = 0x7f040004;
        public static int debugging = 0x7f040005;
        public static int debugging_bar = 0x7f040006;
        public static int debugging_value = 0x7f040007;
        public static int detail = 0x7f040008;
        public static int from_computer = 0x7f040009;
        public static int keep = 0x7f04000a;
        public static int keep_bar = 0x7f04000b;
        public static int keep_on = 0x7f04000c;
        public static int keep_value = 0x7f04000d;
        public static int network = 0x7f04000e;
        public static int network_bar = 0x7f04000f;
        public static int network_value = 0x7f040010;
        public static int recent = 0x7f040011;
        public static int service = 0x7f040012;
        public static int service_bar = 0x7f040013;
        public static int service_value = 0x7f040014;
        public static int services = 0x7f040015;
        public static int starts = 0x7f040016;
        public static int starts_bar = 0x7f040017;
        public static int starts_value = 0x7f040018;
        public static int status = 0x7f040019;
        public static int status_dot = 0x7f04001a;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f050000;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f060000;
    }

    public static final class string {
        private string() {
        }

        public static int allow = 0x7f070000;
        public static int app_name = 0x7f070001;
        public static int autostart_failed = 0x7f070002;
        public static int autostart_note = 0x7f070003;
        public static int autostart_title = 0x7f070004;
        public static int boot_start_description = 0x7f070005;
        public static int close = 0x7f070006;
        public static int debugging = 0x7f070007;
        public static int event_back = 0x7f070008;
        public static int event_closed = 0x7f070009;
        public static int event_needs_approval = 0x7f07000a;
        public static int event_needs_wifi = 0x7f07000b;
        public static int event_off = 0x7f07000c;
        public static int event_restarted = 0x7f07000d;
        public static int event_set_up = 0x7f07000e;
        public static int event_still_off = 0x7f07000f;
        public static int event_stopped = 0x7f070010;
        public static int event_turned_on = 0x7f070011;
        public static int event_wireless = 0x7f070012;
        public static int from_computer = 0x7f070013;
        public static int keep_on = 0x7f070014;
        public static int network = 0x7f070015;
        public static int no = 0x7f070016;
        public static int off = 0x7f070017;
        public static int on = 0x7f070018;
        public static int open = 0x7f070019;
        public static int port_closed = 0x7f07001a;
        public static int port_open = 0x7f07001b;
        public static int recent = 0x7f07001c;
        public static int running = 0x7f07001d;
        public static int service = 0x7f07001e;
        public static int starts_with_car = 0x7f07001f;
        public static int status_asking = 0x7f070020;
        public static int status_asking_detail = 0x7f070021;
        public static int status_debugging_off = 0x7f070022;
        public static int status_debugging_off_detail = 0x7f070023;
        public static int status_needs_access = 0x7f070024;
        public static int status_needs_access_detail = 0x7f070025;
        public static int status_no_port = 0x7f070026;
        public static int status_no_port_detail = 0x7f070027;
        public static int status_not_allowed = 0x7f070028;
        public static int status_not_allowed_detail = 0x7f070029;
        public static int status_not_granted = 0x7f07002a;
        public static int status_not_granted_detail = 0x7f07002b;
        public static int status_on = 0x7f07002c;
        public static int status_on_detail = 0x7f07002d;
        public static int status_paused = 0x7f07002e;
        public static int status_paused_detail = 0x7f07002f;
        public static int status_restoring = 0x7f070030;
        public static int stopped = 0x7f070031;
        public static int try_again = 0x7f070032;
        public static int unknown = 0x7f070033;
        public static int yes = 0x7f070034;
    }

    public static final class style {
        private style() {
        }

        public static int Bar = 0x7f080000;
        public static int Base_Rescue = 0x7f080001;
        public static int Card = 0x7f080002;
        public static int Dot = 0x7f080003;
        public static int Primary = 0x7f080004;
        public static int Row = 0x7f080005;
        public static int Service = 0x7f080006;
        public static int Service_Text = 0x7f080007;
        public static int Text = 0x7f080008;
        public static int Text_Command = 0x7f080009;
        public static int Text_Heading = 0x7f08000a;
        public static int Text_Line = 0x7f08000b;
        public static int Text_Name = 0x7f08000c;
        public static int Text_State = 0x7f08000d;
        public static int Text_Sub = 0x7f08000e;
        public static int Text_Title = 0x7f08000f;
        public static int Theme_Rescue = 0x7f080010;
        public static int Toggle = 0x7f080011;
    }

    public static final class xml {
        private xml() {
        }

        public static int boot_start = 0x7f090000;
    }
}
