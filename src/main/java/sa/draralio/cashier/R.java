package sa.draralio.cashier;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary=0x7f060036;
    public static int colorPrimaryDark=0x7f060037;
    public static int iconBackground=0x7f060086;
    public static int splashscreen_background=0x7f060326;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_logo=0x7f08007a;
    public static int ic_launcher_background=0x7f08011b;
    public static int node_modules_exporouter_assets_arrow_down=0x7f0801b2;
    public static int node_modules_exporouter_assets_error=0x7f0801b3;
    public static int node_modules_exporouter_assets_file=0x7f0801b4;
    public static int node_modules_exporouter_assets_forward=0x7f0801b5;
    public static int node_modules_exporouter_assets_pkg=0x7f0801b6;
    public static int node_modules_exporouter_assets_sitemap=0x7f0801b7;
    public static int node_modules_exporouter_assets_unmatched=0x7f0801b8;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon=0x7f0801b9;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask=0x7f0801ba;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon=0x7f0801bb;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon=0x7f0801bc;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon=0x7f0801bd;
    public static int rn_edit_text_material=0x7f0801d3;
    public static int splashscreen_logo=0x7f0801e2;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port=0x7f0b0046;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f100000;
    public static int ic_launcher_foreground=0x7f100001;
    public static int ic_launcher_round=0x7f100002;
  }

  public static final class raw {
    private raw() {}

    public static int assets_sounds_appordercancelled=0x7f120000;
    public static int assets_sounds_appordernew=0x7f120001;
    public static int keep=0x7f120003;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign=0x7f120004;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo=0x7f120005;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons=0x7f120006;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather=0x7f120007;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome=0x7f120008;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands=0x7f120009;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular=0x7f12000a;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid=0x7f12000b;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands=0x7f12000c;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular=0x7f12000d;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid=0x7f12000e;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto=0x7f12000f;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation=0x7f120010;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons=0x7f120011;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons=0x7f120012;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons=0x7f120013;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons=0x7f120014;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons=0x7f120015;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial=0x7f120016;
    public static int node_modules_expogooglefonts_ibmplexsans_100thin_ibmplexsans_100thin=0x7f120017;
    public static int node_modules_expogooglefonts_ibmplexsans_100thin_italic_ibmplexsans_100thin_italic=0x7f120018;
    public static int node_modules_expogooglefonts_ibmplexsans_200extralight_ibmplexsans_200extralight=0x7f120019;
    public static int node_modules_expogooglefonts_ibmplexsans_200extralight_italic_ibmplexsans_200extralight_italic=0x7f12001a;
    public static int node_modules_expogooglefonts_ibmplexsans_300light_ibmplexsans_300light=0x7f12001b;
    public static int node_modules_expogooglefonts_ibmplexsans_300light_italic_ibmplexsans_300light_italic=0x7f12001c;
    public static int node_modules_expogooglefonts_ibmplexsans_400regular_ibmplexsans_400regular=0x7f12001d;
    public static int node_modules_expogooglefonts_ibmplexsans_400regular_italic_ibmplexsans_400regular_italic=0x7f12001e;
    public static int node_modules_expogooglefonts_ibmplexsans_500medium_ibmplexsans_500medium=0x7f12001f;
    public static int node_modules_expogooglefonts_ibmplexsans_500medium_italic_ibmplexsans_500medium_italic=0x7f120020;
    public static int node_modules_expogooglefonts_ibmplexsans_600semibold_ibmplexsans_600semibold=0x7f120021;
    public static int node_modules_expogooglefonts_ibmplexsans_600semibold_italic_ibmplexsans_600semibold_italic=0x7f120022;
    public static int node_modules_expogooglefonts_ibmplexsans_700bold_ibmplexsans_700bold=0x7f120023;
    public static int node_modules_expogooglefonts_ibmplexsans_700bold_italic_ibmplexsans_700bold_italic=0x7f120024;
    public static int node_modules_expogooglefonts_ibmplexsansarabic_100thin_ibmplexsansarabic_100thin=0x7f120025;
    public static int node_modules_expogooglefonts_ibmplexsansarabic_200extralight_ibmplexsansarabic_200extralight=0x7f120026;
    public static int node_modules_expogooglefonts_ibmplexsansarabic_300light_ibmplexsansarabic_300light=0x7f120027;
    public static int node_modules_expogooglefonts_ibmplexsansarabic_400regular_ibmplexsansarabic_400regular=0x7f120028;
    public static int node_modules_expogooglefonts_ibmplexsansarabic_500medium_ibmplexsansarabic_500medium=0x7f120029;
    public static int node_modules_expogooglefonts_ibmplexsansarabic_600semibold_ibmplexsansarabic_600semibold=0x7f12002a;
    public static int node_modules_expogooglefonts_ibmplexsansarabic_700bold_ibmplexsansarabic_700bold=0x7f12002b;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f13001f;
    public static int expo_runtime_version=0x7f1300be;
    public static int expo_splash_screen_resize_mode=0x7f1300bf;
    public static int expo_splash_screen_status_bar_translucent=0x7f1300c0;
    public static int react_native_dev_server_ip=0x7f130160;
  }

  public static final class style {
    private style() {}

    public static int AppTheme=0x7f14000d;
    public static int Theme_App_SplashScreen=0x7f140249;
  }
}
