package com.jaldetix.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final String APPLICATION_ID = "com.jaldetix.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 40;
  public static final String VERSION_NAME = "0.4.27";
}
