package com.norrodor.candy.blast.crash.game.notification;

public final class R {
  private R() {}

  public static final class id {
    public static final int iv_enter = 0x7f010000;

    public static final int tv_content = 0x7f010001;

    public static final int tv_title = 0x7f010002;

    private id() {}
  }

  public static final class layout {
    public static final int layout_notification = 0x7f020000;

    private layout() {}
  }

  public static final class mipmap {
    public static final int ic_enter = 0x7f030002;

    public static final int icon_notice = 0x7f030003;

    public static final int icon_notification_bg = 0x7f030004;

    private mipmap() {}
  }
}
