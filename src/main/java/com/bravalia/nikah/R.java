package com.bravalia.nikah;

/**
 * Wrapper class for the resources directly referenced in code.
 */
public final class R {
  private R() {}

  public static final class color {
    public static final int black = 0x7f050021;

    public static final int ic_launcher_background = 0x7f05005e;

    public static final int pink = 0x7f050247;

    public static final int purple_200 = 0x7f050250;

    public static final int purple_500 = 0x7f050251;

    public static final int purple_700 = 0x7f050252;

    public static final int teal_200 = 0x7f05025f;

    public static final int teal_700 = 0x7f050260;

    public static final int white = 0x7f050263;

    private color() {}
  }

  public static final class drawable {
    public static final int ic_launcher_foreground = 0x7f070083;

    public static final int logo_white = 0x7f07008b;

    public static final int progressbar_view = 0x7f0700d0;

    private drawable() {}
  }

  public static final class id {
    public static final int loading_view = 0x7f0800ef;

    public static final int lot_anble_animation = 0x7f0800f0;

    public static final int topView = 0x7f0801c2;

    public static final int txt_forgot_pwd = 0x7f0801cc;

    public static final int wv_india_nikah = 0x7f0801e2;

    private id() {}
  }

  public static final class layout {
    public static final int activity_main = 0x7f0b001c;

    public static final int progress_layout = 0x7f0b0063;

    private layout() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f0d0000;

    public static final int ic_launcher_foreground = 0x7f0d0001;

    public static final int ic_launcher_round = 0x7f0d0002;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 0x7f0f001c;

    private string() {}
  }

  public static final class style {
    public static final int Theme_IndiaNikah = 0x7f100201;

    private style() {}
  }

  public static final class xml {
    public static final int network_security_config = 0x7f120000;

    public static final int path_provider = 0x7f120001;

    private xml() {}
  }
}
