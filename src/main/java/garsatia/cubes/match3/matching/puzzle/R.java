package garsatia.cubes.match3.matching.puzzle;

public final class R {
  private R() {}

  public static final class id {
    public static final int iv_enter = 0x7f010000;

    public static final int tv_content = 0x7f010001;

    public static final int tv_title = 0x7f010002;

    public static final int unitySurfaceView = 0x7f010003;

    private id() {}
  }

  public static final class layout {
    public static final int layout_notification = 0x7f020000;

    private layout() {}
  }

  public static final class mipmap {
    public static final int app_icon = 0x7f030000;

    public static final int app_icon_round = 0x7f030001;

    public static final int ic_enter = 0x7f030002;

    public static final int icon_notice = 0x7f030003;

    public static final int icon_notification_bg = 0x7f030004;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 0x7f040000;

    public static final int game_view_content_description = 0x7f040001;

    private string() {}
  }

  public static final class style {
    public static final int BaseUnityTheme = 0x7f050000;

    public static final int UnityThemeSelector = 0x7f050001;

    public static final int UnityThemeSelector_Translucent = 0x7f050002;

    private style() {}
  }
}
