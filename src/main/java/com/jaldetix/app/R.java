package com.jaldetix.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060037;
    public static int colorPrimaryDark = 0x7f060038;
    public static int iconBackground = 0x7f060084;
    public static int notification_icon_color = 0x7f060260;
    public static int splashscreen_background = 0x7f060271;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_images_chatbg = 0x7f080091;
    public static int assets_images_offlineillustration = 0x7f080092;
    public static int assets_images_onboarding_slide1 = 0x7f080093;
    public static int assets_images_onboarding_slide2 = 0x7f080094;
    public static int assets_images_onboarding_slide3 = 0x7f080095;
    public static int assets_images_onboarding_slide4 = 0x7f080096;
    public static int assets_images_sdslogo = 0x7f080097;
    public static int assets_images_sdslogofull = 0x7f080098;
    public static int assets_images_splashscreen = 0x7f080099;
    public static int ic_launcher_background = 0x7f08011f;
    public static int node_modules_exporouter_assets_error = 0x7f080148;
    public static int node_modules_exporouter_assets_file = 0x7f080149;
    public static int node_modules_exporouter_assets_forward = 0x7f08014a;
    public static int node_modules_exporouter_assets_pkg = 0x7f08014b;
    public static int node_modules_exporouter_assets_sitemap = 0x7f08014c;
    public static int node_modules_exporouter_assets_unmatched = 0x7f08014d;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f08014e;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f08014f;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f080150;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f080151;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f080152;
    public static int notification_icon = 0x7f08015a;
    public static int rn_edit_text_material = 0x7f080167;
    public static int splashscreen_logo = 0x7f08016a;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b0037;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;
    public static int ic_launcher_foreground = 0x7f0f0001;
    public static int ic_launcher_round = 0x7f0f0002;
  }

  public static final class raw {
    private raw() {}

    public static int accepted = 0x7f110000;
    public static int assets_sounds_status_accepted = 0x7f110001;
    public static int assets_sounds_status_entry_done = 0x7f110002;
    public static int assets_sounds_status_entry_done_int_team = 0x7f110003;
    public static int assets_sounds_status_forward_integrated_team = 0x7f110004;
    public static int assets_sounds_status_nsdl_hold = 0x7f110005;
    public static int assets_sounds_status_nsdl_success = 0x7f110006;
    public static int assets_sounds_status_process_integrated_team = 0x7f110007;
    public static int assets_sounds_status_rejected = 0x7f110008;
    public static int entry_done = 0x7f110009;
    public static int entry_done_int_team = 0x7f11000a;
    public static int forward_integrated_team = 0x7f11000c;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 0x7f11000d;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 0x7f11000e;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 0x7f11000f;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 0x7f110010;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 0x7f110011;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 0x7f110012;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 0x7f110013;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 0x7f110014;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 0x7f110015;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 0x7f110016;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 0x7f110017;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 0x7f110018;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 0x7f110019;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f11001a;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 0x7f11001b;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f11001c;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 0x7f11001d;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 0x7f11001e;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 0x7f11001f;
    public static int nsdl_hold = 0x7f110020;
    public static int nsdl_success = 0x7f110021;
    public static int process_integrated_team = 0x7f110022;
    public static int rejected = 0x7f110023;
    public static int sds_alert = 0x7f110024;
    public static int status_accepted = 0x7f110025;
    public static int status_automation = 0x7f110026;
    public static int status_batch_confirmation = 0x7f110027;
    public static int status_cancellation_request = 0x7f110028;
    public static int status_created = 0x7f110029;
    public static int status_dispatched = 0x7f11002a;
    public static int status_entry_done = 0x7f11002b;
    public static int status_entry_done_int_team = 0x7f11002c;
    public static int status_entry_pending = 0x7f11002d;
    public static int status_forward_integrated_team = 0x7f11002e;
    public static int status_nsdl_confirmation = 0x7f11002f;
    public static int status_nsdl_hold = 0x7f110030;
    public static int status_nsdl_success = 0x7f110031;
    public static int status_objection_integrated_team = 0x7f110032;
    public static int status_pan_alloted = 0x7f110033;
    public static int status_pan_allotment = 0x7f110034;
    public static int status_pan_document_cropping = 0x7f110035;
    public static int status_pan_scan_doc_upload = 0x7f110036;
    public static int status_pause = 0x7f110037;
    public static int status_pending = 0x7f110038;
    public static int status_process_integrated_team = 0x7f110039;
    public static int status_qc_batch_creation = 0x7f11003a;
    public static int status_re_update = 0x7f11003b;
    public static int status_rejected = 0x7f11003c;
    public static int status_rejection_upload = 0x7f11003d;
    public static int status_reverification = 0x7f11003e;
    public static int status_staff_verification = 0x7f11003f;
    public static int status_under_verification = 0x7f110040;
    public static int status_upload_in_process = 0x7f110041;
    public static int status_verifier = 0x7f110042;
    public static int wallet_failure = 0x7f110043;
    public static int wallet_success = 0x7f110044;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f12001d;
    public static int expo_splash_screen_resize_mode = 0x7f1200aa;
    public static int expo_splash_screen_status_bar_translucent = 0x7f1200ab;
    public static int gcm_defaultSenderId = 0x7f1200bf;
    public static int google_api_key = 0x7f1200c3;
    public static int google_app_id = 0x7f1200c4;
    public static int google_crash_reporting_api_key = 0x7f1200c5;
    public static int google_storage_bucket = 0x7f1200c6;
    public static int project_id = 0x7f12013c;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f13000a;
    public static int ResetEditText = 0x7f130164;
    public static int Theme_App_SplashScreen = 0x7f130237;
  }
}
