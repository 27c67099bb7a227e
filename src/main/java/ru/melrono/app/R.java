package ru.melrono.app;

public final class R {
  private R() {}

  public static final class color {
    public static int melrono_accent = 0x7f0502ef;
    public static int melrono_bg = 0x7f0502f0;
    public static int white = 0x7f050307;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f070090;
    public static int ic_launcher_foreground = 0x7f070091;
    public static int ic_notification = 0x7f070099;
    private drawable() {}
  }

  public static final class id {
    public static int swipe = 0x7f0801ae;
    public static int webview = 0x7f0801ee;
    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;
    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001c;
    public static int channel_events = 0x7f0f002b;
    public static int channel_events_desc = 0x7f0f002c;
    public static int no_connection = 0x7f0f009d;
    public static int notif_feed_approved = 0x7f0f009e;
    public static int notif_feed_rejected = 0x7f0f009f;
    public static int notif_likes_text = 0x7f0f00a0;
    public static int notif_likes_title = 0x7f0f00a1;
    public static int notif_update_text = 0x7f0f00a2;
    public static int notif_update_title = 0x7f0f00a3;
    public static int notif_video_failed = 0x7f0f00a4;
    public static int notif_video_ready = 0x7f0f00a5;
    public static int update_action = 0x7f0f00b2;
    public static int update_allow_install = 0x7f0f00b3;
    public static int update_available_msg = 0x7f0f00b4;
    public static int update_available_title = 0x7f0f00b5;
    public static int update_download_failed = 0x7f0f00b6;
    public static int update_downloading = 0x7f0f00b7;
    public static int update_downloading_toast = 0x7f0f00b8;
    public static int update_install_failed = 0x7f0f00b9;
    public static int update_later = 0x7f0f00ba;
    public static int update_need_permission = 0x7f0f00bb;
    private string() {}
  }

  public static final class style {
    public static int Theme_Melrono = 0x7f100274;
    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f120000;
    private xml() {}
  }
}
