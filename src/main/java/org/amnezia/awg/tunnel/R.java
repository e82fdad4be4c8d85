package org.amnezia.awg.tunnel;

public final class R {
    public static final class drawable {
        public static final int ic_tile = 0x7f010000;
        public static final int ic_vpn_status = 0x7f010001;
        public static final int tunnel = 0x7f010002;
    }

    public static final class style {
        public static final int TunnelDialog = 0x7f020000;
        public static final int TunnelTheme = 0x7f020001;
        public static final int TunnelTileLaunch = 0x7f020002;
    }

    public static final class string {
        public static final int app_version = 0x7f030000;
    }
}
