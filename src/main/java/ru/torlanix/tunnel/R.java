package ru.torlanix.tunnel;

public final class R {
  public static final class drawable {
    public static final int ic_tile = 2130771968;
    public static final int ic_vpn_status = 2130771969;
    public static final int tunnel = 2130771970;
  }

  public static final class string {
    public static final int app_version = 2130903040;
  }

  public static final class style {
    public static final int TunnelDialog = 2130837504;
    public static final int TunnelTheme = 2130837505;
    public static final int TunnelTileLaunch = 2130837506;
  }
}
