package com.fennonia.BananaTextLite;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fennonia.BananaTextLite";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "armv7";
  public static final int VERSION_CODE = 2018122422;
  public static final String VERSION_NAME = "0.6.6";
}
