package com.example;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 2130837506;

    public static int purple_200 = 2130837511;

    public static int purple_500 = 2130837512;

    public static int purple_700 = 2130837513;

    public static int teal_200 = 2130837514;

    public static int teal_700 = 2130837515;

    public static int white = 2130837518;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2130968583;

    public static int ic_launcher_foreground = 2130968584;

    public static int ic_reversi_neon_fg_1779717360919 = 2130968585;

    public static int img_fox_inari_1780145036408 = 2130968586;

    public static int img_grid_slider_1780144982747 = 2130968587;

    public static int img_idol_v404_1779836545741 = 2130968588;

    public static int img_mech_goliath_1780144897932 = 2130968589;

    public static int img_nanite_healer_1780144966647 = 2130968590;

    public static int img_neko_empress_1779836506642 = 2130968591;

    public static int img_neko_maid_1780145019644 = 2130968592;

    public static int img_netrunner_ghost_1780144912411 = 2130968593;

    public static int img_samurai_jin_1779836527680 = 2130968594;

    public static int img_shadow_rei_1780144949621 = 2130968595;

    public static int img_tech_bunny_1780144931283 = 2130968596;

    public static int img_time_emperor_1780145000338 = 2130968597;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;

    public static int ic_launcher_round = 2131230721;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131296257;
  }

  public static final class style {
    private style() {}

    public static int Theme_MyApplication = 2131361802;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131492864;

    public static int data_extraction_rules = 2131492865;
  }
}
