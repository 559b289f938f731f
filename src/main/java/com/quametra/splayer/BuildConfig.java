package com.quametra.splayer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.quametra.splayer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "google";
  public static final int VERSION_CODE = 550;
  public static final String VERSION_NAME = "1.1.100";
  public static final String ChannelID = "google";
  public static final String ReviewUrl = "https://play.google.com/store/apps/details?id=com.quametra.splayer";
  public static final boolean ENABLE_DEBUG = false;
}
