package expo.modules.sdsads;

public final class BuildConfig {
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final boolean SDS_APP_OPEN_ENABLED = false;
  public static final String SDS_APP_OPEN_ID = "YOUR_APP_OPEN_AD_UNIT_ID";
  public static final String SDS_BANNER_ID = "YOUR_BANNER_AD_UNIT_ID";
  public static final boolean SDS_INTERSTITIAL_ENABLED = false;
  public static final String SDS_INTERSTITIAL_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
  public static final String SDS_NATIVE_ID = "YOUR_NATIVE_AD_UNIT_ID";
  public static final String SDS_REWARDED_ID = "YOUR_REWARDED_AD_UNIT_ID";
  public static final String LIBRARY_PACKAGE_NAME = "expo.modules.sdsads";
}
