package com.raltatia.gamesbundle;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background=0x7f0600a1;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background=0x7f08012b;
    public static int ic_launcher_foreground=0x7f08012c;
    public static int launch_splash=0x7f080136;
    public static int notification=0x7f08015d;
    public static int splash=0x7f08016d;
    private drawable() {}
  }

  public static final class layout {
    public static int activity_main=0x7f0d001c;
    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0f0000;
    public static int ic_launcher_background=0x7f0f0001;
    public static int ic_launcher_foreground=0x7f0f0002;
    public static int ic_launcher_round=0x7f0f0003;
    private mipmap() {}
  }

  public static final class string {
    public static int admob_app_id=0x7f12001c;
    public static int app_name=0x7f120054;
    public static int com_google_firebase_crashlytics_mapping_file_id=0x7f12006f;
    public static int custom_url_scheme=0x7f12009a;
    public static int default_web_client_id=0x7f12009b;
    public static int facebook_app_id=0x7f1200a0;
    public static int gcm_defaultSenderId=0x7f1200a4;
    public static int google_api_key=0x7f1200a5;
    public static int google_app_id=0x7f1200a6;
    public static int google_crash_reporting_api_key=0x7f1200a7;
    public static int google_storage_bucket=0x7f1200a8;
    public static int package_name=0x7f120104;
    public static int project_id=0x7f12010a;
    public static int title_activity_main=0x7f120114;
    private string() {}
  }

  public static final class style {
    public static int AppTheme=0x7f130029;
    public static int AppTheme_NoActionBar=0x7f13002a;
    public static int AppTheme_NoActionBarLaunch=0x7f13002b;
    private style() {}
  }

  public static final class xml {
    public static int config=0x7f150001;
    public static int file_paths=0x7f150002;
    private xml() {}
  }
}
