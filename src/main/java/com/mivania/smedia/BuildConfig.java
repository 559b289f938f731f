package com.mivania.smedia;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.mivania.smedia";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 500;
  public static final String VERSION_NAME = "1.0.35";
  // Fields from build type: release
  public static final boolean ENABLE_DEBUG = false;
}
