package com.brinorel.lifecompanion.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.brinorel.lifecompanion";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 69;
  public static final String VERSION_NAME = "0.5.69 (b4c38e5)";
}
