package de.oblelia.posman;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int amex2h=0x7f020000;
        public static final int blau=0x7f020001;
        public static final int blau2h=0x7f020002;
        public static final int blau4=0x7f020003;
        public static final int blau_hoch=0x7f020004;
        public static final int blau_links=0x7f020005;
        public static final int blau_phoch=0x7f020006;
        public static final int blau_plinks=0x7f020007;
        public static final int blau_prechts=0x7f020008;
        public static final int blau_prunter=0x7f020009;
        public static final int blau_rechts=0x7f02000a;
        public static final int blau_runter=0x7f02000b;
        public static final int cursor=0x7f02000c;
        public static final int gelb=0x7f02000d;
        public static final int gelb2h=0x7f02000e;
        public static final int gelb2v=0x7f02000f;
        public static final int gelb4=0x7f020010;
        public static final int gelbv=0x7f020011;
        public static final int grau=0x7f020012;
        public static final int grau2h=0x7f020013;
        public static final int grauflach=0x7f020014;
        public static final int grauflachja=0x7f020015;
        public static final int grauflachnein=0x7f020016;
        public static final int grauflachx=0x7f020017;
        public static final int graurand=0x7f020018;
        public static final int gruen=0x7f020019;
        public static final int gruen2h=0x7f02001a;
        public static final int gruen2hv=0x7f02001b;
        public static final int gruen4=0x7f02001c;
        public static final int gruenja=0x7f02001d;
        public static final int gruenv=0x7f02001e;
        public static final int ic_launcher=0x7f02001f;
        public static final int master2h=0x7f020020;
        public static final int orange=0x7f020021;
        public static final int orange2h=0x7f020022;
        public static final int orange2hv=0x7f020023;
        public static final int orange4=0x7f020024;
        public static final int poslogo3=0x7f020025;
        public static final int posman=0x7f020026;
        public static final int rand=0x7f020027;
        public static final int rand2=0x7f020028;
        public static final int rot=0x7f020029;
        public static final int rot2h=0x7f02002a;
        public static final int rot2hv=0x7f02002b;
        public static final int rot4=0x7f02002c;
        public static final int rot_links=0x7f02002d;
        public static final int schein100euro2h=0x7f02002e;
        public static final int schein10euro2h=0x7f02002f;
        public static final int schein200euro2h=0x7f020030;
        public static final int schein20euro2h=0x7f020031;
        public static final int schein500euro2h=0x7f020032;
        public static final int schein50euro2h=0x7f020033;
        public static final int schein5euro2h=0x7f020034;
        public static final int scrollbar_vertical_thumb=0x7f020035;
        public static final int scrollbar_vertical_track=0x7f020036;
        public static final int visa2h=0x7f020037;
    }
    public static final class id {
        public static final int action_settings=0x7f080001;
        public static final int mainLayout=0x7f080000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
    }
    public static final class menu {
        public static final int main=0x7f070000;
    }
    public static final class string {
        public static final int action_settings=0x7f050002;
        public static final int app_name=0x7f050000;
        public static final int button_send=0x7f050004;
        public static final int edit_message=0x7f050003;
        public static final int hello_world=0x7f050001;
    }
    public static final class style {
        public static final int scrollbar_bitmap_style=0x7f060000;
    }
}
